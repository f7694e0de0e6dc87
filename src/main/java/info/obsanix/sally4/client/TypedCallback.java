package info.obsanix.sally4.client;

/**
 * Receives one object of the given type.
 */
public interface TypedCallback<T> {
	public void run(T obj);
}
