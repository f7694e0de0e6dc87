package info.obsanix.sally4.docmanager;

/**
 * An entry of a menu shown on a page: its name, and run() does what it offers.
 */
public interface SallyMenuItem {
	public String getName();

	public void run();
}
