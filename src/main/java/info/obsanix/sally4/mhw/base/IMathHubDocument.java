/*
 * Describes a document a client has open: it leads to its user, repository, worker and client
 * objects, and lets callers read its text and current selection and select a range by start and
 * end row and column.
 */
package info.obsanix.sally4.mhw.base;

import info.obsanix.sally.comm.mathhubdocument.GetCurrentSelectionResponse;
import info.obsanix.sally4.framing.SallyFrameMenu;
import info.obsanix.sally4.registration.SallyClient;
import info.obsanix.sally4.theo.Theo;

/**
 * A document of a worker's repository that a client has open.
 */
public interface IMathHubDocument {
	public IMathHubUser getUser();

	public String getWorkerRelativePath();

	public SallyClient getSallyClient();

	public SallyFrameMenu getSallyFrames();

	public Theo getTheo();

	public String getText();

	public GetCurrentSelectionResponse getSelection();

	public void selectText(int start_row, int start_col, int end_row, int end_col);

	public String getAbsolutePath();

	public IMathHubRepository getRepository();

	public IMathHubWorker getWorker();
}
