package info.obsanix.sally4.util;

/**
 * A request that is answered later: accept sends the answer, from any thread.
 */
public interface AsyncAcceptor<Request, Response> {
	public Request getRequest();

	public void accept(Response response);
}
