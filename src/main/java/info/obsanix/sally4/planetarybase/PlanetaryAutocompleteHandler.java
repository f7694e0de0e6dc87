package info.obsanix.sally4.planetarybase;

import info.obsanix.sally.comm.planetaryclient.AutocompleteRequest;
import info.obsanix.sally.comm.planetaryclient.AutocompleteResponse;

/**
 * Suggests completions for a planetary client's autocomplete request.
 */
public interface PlanetaryAutocompleteHandler {
	public AutocompleteResponse doAutocomplete(AutocompleteRequest request);
}
