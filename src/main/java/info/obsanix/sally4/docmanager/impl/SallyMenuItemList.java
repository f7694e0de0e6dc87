package info.obsanix.sally4.docmanager.impl;

import info.obsanix.sally4.docmanager.SallyMenuItem;

import java.util.List;

/**
 * The items a Theo window offers, and the id of that window.
 */
public class SallyMenuItemList {
	String theoID;
	List<SallyMenuItem> items;

	public SallyMenuItemList(String theoID, List<SallyMenuItem> items) {
		this.theoID = theoID;
		this.items = items;
	}

	public String getTheoID() {
		return theoID;
	}

	public List<SallyMenuItem> getItems() {
		return items;
	}
}
