/*
 * An iPOJO component that publishes itself as a build workflow factory and, per repository,
 * creates a compiler instance from an injected iPOJO factory. createWorkflow builds that
 * instance's configuration from the repository and from the "stex-profile" and "mathhuburl"
 * workflow parameters. Creation failures are printed, not rethrown.
 */
package info.obsanix.sally4.mhw.workflows;

import info.obsanix.sally4.mhw.base.BuildWorkflowConfig;
import info.obsanix.sally4.mhw.base.IBuildWorkflowFactory;
import info.obsanix.sally4.mhw.base.IMathHubRepository;
import info.obsanix.sally4.util.InstanceCreator;

import org.apache.felix.ipojo.ConfigurationException;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.MissingHandlerException;
import org.apache.felix.ipojo.UnacceptableConfiguration;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Validate;

@Component
@Instantiate
@Provides(specifications = IBuildWorkflowFactory.class)
public class STeXMMTWorkflowFactory implements IBuildWorkflowFactory {

	/**
	 * The filter picks the factory by its factory.name; createWorkflow uses this field, so it must
	 * be injected before any call.
	 */
	@Requires(filter="(factory.name=info.obsanix.sally4.mhw.workflows.STeXMMTWorkflow)")
	Factory STeXMMTCompilerFactory;

	/**
	 * The lifecycle hooks are empty because the factory keeps no state of its own.
	 */
	@Validate
	void start() {
	}

	@Invalidate
	void stop() {
	}

	@Override
	public String getName() {
		return "LaTeXML + sTeX-MMT";
	}

	@Override
	public String[] getParameters() {
		// These are the keys createWorkflow reads from the workflow config's parameters.
		return new String[] {"stex-profile","mathhuburl"};
	}

	@Override
	public String getId() {
		return "latexml-mmt-stex";
	}

	@Override
	public void createWorkflow(String wname, BuildWorkflowConfig buildWorkflowConfig, 
			IMathHubRepository repository) {
		try {

			// Both dynamic requirements filter on mhwid with the same worker MHWID, tying the
			// compiler and its MMT dependency to this repository's worker.
			InstanceCreator.init(STeXMMTCompilerFactory)
			    .setInstanceName("STeXMMTCompilerFactory compiler for "+repository.getRepositoryid())
			    .setDynamicRequirement("worker_mhwid", "mhwid", repository.getWorker().getMHWID())
			    .setDynamicRequirement("mmt_mhwid", "mhwid", repository.getWorker().getMHWID())
			    .setProperty("repoName",repository.getRepositoryName())
			    .setProperty("profile",buildWorkflowConfig.getParameters().get("stex-profile"))
			    .setProperty("mathhuburl",buildWorkflowConfig.getParameters().get("mathhuburl"))
			    .setProperty("repoId",repository.getRepositoryid())
			    .setProperty("extension",wname)
			    .create();

		} catch (UnacceptableConfiguration e) {
			// Each catch only prints, so the caller gets no sign that no instance was created.
			e.printStackTrace();
		} catch (MissingHandlerException e) {
			e.printStackTrace();
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}
}
