/*
 * Collects menu items in insertion order into a list that getItems returns directly, not as a
 * copy.
 */
package info.obsanix.sally4.framing.impl;

import info.obsanix.sally4.docmanager.SallyMenuItem;

import java.util.ArrayList;

public class MenuItemAcceptor
{
	ArrayList<SallyMenuItem> items = new ArrayList<SallyMenuItem>();
	
	void addItem(SallyMenuItem item)
	{
		items.add(item);
	}

	public ArrayList<SallyMenuItem> getItems()
	{
		return items;
	}
	
}
