package info.obsanix.sally4.processors;

/**
 * A handler of one kind of object; run answers whether it handled it.
 */
public interface TypedCallback<T> {
	public boolean run(T obj);
}
