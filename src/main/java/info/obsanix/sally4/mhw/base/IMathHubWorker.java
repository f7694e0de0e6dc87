package info.obsanix.sally4.mhw.base;

import info.obsanix.sally4.lmh.factories.LMH;

/**
 * A MathHub worker: one localmh root worked on for one user, known by its mhwid.
 */
public interface IMathHubWorker {
	public String getMHWID();

	public LMH getLmh();
}
