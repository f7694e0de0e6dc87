package info.obsanix.sally4.docmanager;

/**
 * Keeps objects under ids that pages can carry, e.g. the state of a window opened on a page.
 */
public interface CallbackManager {
	/**
	 * Keeps the object under a new id and returns the id.
	 */
	public String registerCallback(Object callback);

	/**
	 * The object kept under the id, or null.
	 */
	public <T> T get(String id, Class<T> type);
}
