package info.obsanix.sally4.mhw.base;

import java.util.HashMap;

/**
 * The workflow configured for one extension of a repository: the id of its factory and the
 * parameters the factory reads.
 */
public class BuildWorkflowConfig {
	String buildWorkflowId;
	HashMap<String, String> parameters = new HashMap<String, String>();

	public String getBuildWorkflowId() {
		return buildWorkflowId;
	}

	public void setBuildWorkflowId(String buildWorkflowId) {
		this.buildWorkflowId = buildWorkflowId;
	}

	public HashMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(HashMap<String, String> parameters) {
		this.parameters = parameters;
	}
}
