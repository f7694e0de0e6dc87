package info.obsanix.sally4.framing;

/**
 * Shared constants for frame menu implementations.
 */
public interface SallyFrameMenu {
	
	/**
	 * name of the property holding the client queue
	 */
	public static final String clientProperty = "clientQueue";

}
