package info.obsanix.sally4.mhw.base;

import info.obsanix.sally4.os.PathWatchEvent;

/**
 * A build workflow active for one file extension of one repository.
 */
public interface IBuildWorkflow {
	public String getExtension();

	public String getRepositoryId();

	/**
	 * A file with the workflow's extension was created, changed or deleted in its repository.
	 */
	public void changeEvent(PathWatchEvent event);

	public void invalidate();
}
