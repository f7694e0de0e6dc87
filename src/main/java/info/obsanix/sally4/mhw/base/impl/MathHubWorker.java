/*
 * An iPOJO component for one worker that publishes its mhwid as a service property. When iPOJO
 * validates it, start creates one MathHubRepository instance for each repository name the LMH
 * reports. Each instance gets the LMH root path, the user id and the mhwid as requirement filters,
 * and the repository name as a property. On invalidation, stop disposes them all. Repositories
 * bound through the aggregate optional binding are kept in a map keyed by name and removed again
 * on unbind.
 */
package info.obsanix.sally4.mhw.base.impl;

import info.obsanix.sally4.lmh.factories.LMH;
import info.obsanix.sally4.mhw.base.IMathHubDocument;
import info.obsanix.sally4.mhw.base.IMathHubRepository;
import info.obsanix.sally4.mhw.base.IMathHubUser;
import info.obsanix.sally4.mhw.base.IMathHubWorker;
import info.obsanix.sally4.util.InstanceCreator;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.ServiceProperty;
import org.apache.felix.ipojo.annotations.Unbind;
import org.apache.felix.ipojo.annotations.Validate;

/**
 * A worker of one user on one localmh root (the requirements WorkerManager sets): while valid, it
 * has a MathHubRepository for each repository of its LMH.
 */
@Component(name = MathHubWorker.factory_id)
@Provides(specifications = IMathHubWorker.class)
public class MathHubWorker implements IMathHubWorker {
	public static final String factory_id = "info.obsanix.sally4.mhw.base.impl.MathHubWorker";

	@ServiceProperty
	String mhwid;

	/**
	 * user and lmh are mandatory requirements, so the worker becomes valid only once both are
	 * bound; start relies on that when it reads them.
	 */
	@Requires(id = "mhwuserfilter", filter = "(filterThatWillNeverSucceed=1)")
	IMathHubUser user;

	@Requires(id = "mhwlmhfilter", filter = "(filterThatWillNeverSucceed=1)")
	LMH lmh;

	// the documents the user has open
	@Requires(id = "userdocfilter", filter = "(filterThatWillNeverSucceed=1)", optional = true)
	IMathHubDocument[] documents;

	@Requires(filter = "(factory.name=" + MathHubRepository.factory_id + ")")
	Factory repositoryFactory;

	/**
	 * Holds exactly the instances start made, so stop disposes only those; it is then cleared so
	 * that a later validation starts from empty.
	 */
	ArrayList<ComponentInstance> repositoryInstances = new ArrayList<ComponentInstance>();

	// the repositories of this worker, by name
	HashMap<String, IMathHubRepository> repositories = new HashMap<String, IMathHubRepository>();

	@Validate
	void start() throws Exception {
		// Each instance name combines mhwid and repoName, so two repositories of one worker get
		// distinct names.
		for (String repoName : lmh.getRepositories()) {
			repositoryInstances.add(InstanceCreator.init(repositoryFactory)
					.setInstanceName("Repository " + mhwid + "/" + repoName)
					.setDynamicRequirement("lmhInstance", "rootPath", lmh.getRootPath())
					.setDynamicRequirement("mathHubUser", "userId", user.getUserId())
					.setDynamicRequirement("mathHubWorker", "mhwid", mhwid)
					.setProperty("repoName", repoName)
					.create());
		}
	}

	@Invalidate
	void stop() {
		for (ComponentInstance inst : repositoryInstances)
			inst.dispose();
		repositoryInstances.clear();
	}

	@Bind(id = "repoMHWIDBindFilter", filter = "(filterThatWillNeverSucceed=1)", aggregate = true, optional = true)
	void bindRepository(IMathHubRepository repo) {
		// Entries are keyed by repository name: a repository with an already present name replaces
		// the entry, and unbinding either one removes it.
		repositories.put(repo.getRepositoryName(), repo);
	}

	@Unbind(id = "repoMHWIDUnBindFilter", filter = "(filterThatWillNeverSucceed=1)", aggregate = true, optional = true)
	void unbindRepository(IMathHubRepository repo) {
		repositories.remove(repo.getRepositoryName());
	}

	@Override
	public String getMHWID() {
		return mhwid;
	}

	@Override
	public LMH getLmh() {
		return lmh;
	}
}
