package info.obsanix.sally4.client;

/**
 * The client side of the server: registers documents.
 */
public interface SallyClient {
	/**
	 * Registers a document that speaks the given schemas (e.g. "theo", "frames"); the callback
	 * receives the document once the server has answered.
	 */
	public void registerDocument(String docName, String[] schemas, TypedCallback<SallyDoc> callback);
}
