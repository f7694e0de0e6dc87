package info.obsanix.sally4.planetarybase;

import info.obsanix.sally.comm.planetaryclient.NewService;
import info.obsanix.sally.comm.planetaryclient.RemoveService;
import info.obsanix.sally4.docmanager.SallyDoc;

/**
 * A document of a planetary client.
 */
public interface PlanetaryDoc {
	/**
	 * The registered document of the client.
	 */
	public SallyDoc getPlanetaryDoc();

	public String getDocID();

	public long getUserID();

	public String getDocumentPath();

	/**
	 * Asks the client for the text of the document.
	 */
	public String getDocumentText();

	/**
	 * Announces a service to the client.
	 */
	public void newService(NewService service);

	public void stopService(RemoveService service);

	/**
	 * The suggestions of every handler answer the client's autocomplete requests.
	 */
	public void addAutocompleteHandler(PlanetaryAutocompleteHandler handler);

	public void removeAutocompleteHandler(PlanetaryAutocompleteHandler handler);
}
