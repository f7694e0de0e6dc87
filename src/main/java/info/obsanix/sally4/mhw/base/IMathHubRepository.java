package info.obsanix.sally4.mhw.base;

import java.util.HashMap;

/**
 * A repository of a worker's localmh root, with the build workflows configured and active for its
 * file extensions.
 */
public interface IMathHubRepository {
	public HashMap<String, IBuildWorkflowFactory> getBuildFactories();

	public HashMap<String, BuildWorkflowConfig> getConfiguredWorkflows();

	public void addBuildFactory(IBuildWorkflowFactory newFactory);

	public IBuildWorkflowFactory getBuildFactory(String workflow_id);

	public void removeBuildFactory(IBuildWorkflowFactory newFactory);

	public void addWorkflowConfig(String extension, BuildWorkflowConfig config);

	public void removeWorkflowConfig(String extension);

	public String getRepositoryName();

	public String getAbsolutePath();

	public String getRepositoryid();

	public IBuildWorkflow getWorkflowInstance(String extension);

	public IMathHubUser getUser();

	public IMathHubWorker getWorker();
}
