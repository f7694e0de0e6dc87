/*
 * Contract for opening and closing windows in a Theo environment and reporting that environment's
 * id.
 */
package info.obsanix.sally4.theo;

public interface Theo {

	public String openNewWindow(String URL, String title, Integer x, Integer y,
			Integer width, Integer height);

	public void closeWindow(String id);

	public String getEnvironmentId();

	public final String environmentID = "environmentid";

}
