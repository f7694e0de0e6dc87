package info.obsanix.sally4.mhw.base;

/**
 * Creates the build workflows of one kind (its id) for repositories.
 */
public interface IBuildWorkflowFactory {
	public String getName();

	/**
	 * The keys of BuildWorkflowConfig's parameters that createWorkflow reads.
	 */
	public String[] getParameters();

	public String getId();

	public void createWorkflow(String wname, BuildWorkflowConfig buildWorkflowConfig, IMathHubRepository repository);
}
