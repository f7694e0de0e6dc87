/*
 * Tests the MathHub workers set up from the worker.cfg that TestLMH writes. It checks which
 * workers exist and for which users, how IMHWManager adds, removes and assigns units, user
 * sessions and their open documents, repositories that run build workflows on file changes, and
 * documents that query their client. start waits once for the manager and for the workers of w1
 * and w2 before any test runs. Tests share the host, the lmh root and TestLMH.toolInstances, and
 * units they add change worker.cfg for the tests that follow. Objects built with TestLMH.fake
 * serve as the workflow, workflow factory and document services.
 */
package info.obsanix.sally4.mhw;

import static org.junit.Assert.*;

import info.obsanix.sally.comm.mathhubdocument.GetCurrentSelection;
import info.obsanix.sally.comm.mathhubdocument.GetCurrentSelectionResponse;
import info.obsanix.sally.comm.mathhubdocument.GetDocumentMeta;
import info.obsanix.sally.comm.mathhubdocument.GetDocumentMetaResponse;
import info.obsanix.sally.comm.mathhubdocument.GetText;
import info.obsanix.sally.comm.mathhubdocument.GetTextResponse;
import info.obsanix.sally.comm.mathhubdocument.SelectText;
import info.obsanix.sally4.TestLMH;
import info.obsanix.sally4.framing.FramingTest;
import info.obsanix.sally4.lmh.factories.LMH;
import info.obsanix.sally4.mhw.base.BuildWorkflowConfig;
import info.obsanix.sally4.mhw.base.IBuildWorkflow;
import info.obsanix.sally4.mhw.base.IBuildWorkflowFactory;
import info.obsanix.sally4.mhw.base.IMathHubDocument;
import info.obsanix.sally4.mhw.base.IMathHubRepository;
import info.obsanix.sally4.mhw.base.IMathHubUser;
import info.obsanix.sally4.mhw.base.IMathHubWorker;
import info.obsanix.sally4.mhw.base.ISessionManager;
import info.obsanix.sally4.mhw.localfactory.IMHWManager;
import info.obsanix.sally4.mhw.localfactory.MHWWorkerConfig;
import info.obsanix.sally4.mhw.localfactory.MWHWorkerUnitConfig;
import info.obsanix.sally4.mhw.localfactory.WorkerManager;
import info.obsanix.sally4.os.PathWatchEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ipojohost.Host;

public class MathHubWorkersTest {
	static Host host;
	static IMHWManager manager;
	/**
	 * A repository id is the worker id followed by the repository path within the root.
	 */
	static final String repoId = "worker_w1/smglom/smglom";

	@BeforeClass
	public static void start() throws Exception {
		// TestLMH.get writes worker.cfg; the workers appear only after WorkerManager's next poll.
		host = TestLMH.get();
		manager = host.waitForService(IMHWManager.class, null, 20000);
		worker("worker_w1");
		worker("worker_w2");
	}

	static IMathHubWorker worker(String mhwid) {
		// The 30 s wait outlasts WorkerManager's 10 s poll of worker.cfg.
		return host.waitForService(IMathHubWorker.class, "(mhwid=" + mhwid + ")", 30000);
	}

	static IMathHubRepository repository() {
		return host.waitForService(IMathHubRepository.class, "(repositoryid=" + repoId + ")", 20000);
	}

	static Set<String> configured() throws Exception {
		// Reads worker.cfg as it is on disk, so it shows what addMHWUnit and removeMHWUnit wrote;
		// the key set holds the unit names.
		return new ObjectMapper().readValue(TestLMH.root.resolve("worker.cfg").toFile(), MHWWorkerConfig.class).getWorkers().keySet();
	}

	static void waitFor(List<String> list, String item) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about 10 s, then fails with the whole list in the
		// message.
		for (int i = 0; i < 100 && !list.contains(item); i++)
			Thread.sleep(100);
		assertTrue(list + " lacks " + item, list.contains(item));
	}

	@Test
	public void workersComeFromWorkerCfg() throws Exception {
		File root = TestLMH.root.toFile().getAbsoluteFile();
		// w1 serves anonymous from the lmh root itself, while w2, assigned to alice, gets
		// users/alice under it.
		assertEquals(root, worker("worker_w1").getLmh().getLMHRootFile());
		assertEquals(new File(root, "users/alice"), worker("worker_w2").getLmh().getLMHRootFile());
		// w3 has instantiate false, so no worker is created for it.
		assertNull(host.getService(IMathHubWorker.class, "(mhwid=worker_w3)"));
		assertNotNull(host.getService(LMH.class, "(&(mhwid=worker_w1)(uid=anonymous))"));
		assertNotNull(host.getService(LMH.class, "(&(mhwid=worker_w2)(uid=alice))"));
		// The fake tool records "version worker" for each createInstance; only w1 lists a version
		// for testtool, so there is exactly one entry.
		assertEquals(List.of("1.0 worker_w1"), TestLMH.toolInstances);
		// anonymous is also allowed on w2, but w2 went to its first allowed user, so only w1 is
		// assigned to anonymous.
		assertEquals(List.of("w1"), manager.getWorkersAssignedToUser("anonymous"));
		// w3 was never instantiated, so it has no user.
		assertNull(manager.getUserAssignedToWorker("w3"));
		MWHWorkerUnitConfig unit = new MWHWorkerUnitConfig();
		unit.setAllowedUsers("carol");
		// Adding the unit writes it to worker.cfg, and removing it restores the three configured
		// units.
		manager.addMHWUnit("w5", unit);
		assertTrue(configured().contains("w5"));
		manager.removeMHWUnit("w5");
		assertEquals(Set.of("w1", "w2", "w3"), configured());
	}

	@Test
	public void usersListTheirWorkersAndOpenDocuments() throws Exception {
		ISessionManager sessions = host.waitForService(ISessionManager.class, null, 20000);
		// Sessions are looked up by user id; an unknown id gives null.
		IMathHubUser user = sessions.getUser("anonymous");
		assertEquals("worker_w1", user.getAssignedWorkers()[0].getMHWID());
		assertNull(sessions.getUser("nobody"));
		IMathHubDocument doc = TestLMH.fake(IMathHubDocument.class, (m, a) -> null);
		// A document service with the property userId=anonymous counts as opened by that user
		// only.
		Host.Registration reg = host.registerService(new String[] { IMathHubDocument.class.getName() }, doc, new Hashtable<String, String>(Map.of("userId", "anonymous")));
		assertTrue(user.getOpenedDocuments().contains(doc));
		assertFalse(sessions.getUser("alice").getOpenedDocuments().contains(doc));
		reg.unregister();
		// Unregistering the service drops it from the user's open documents.
		assertFalse(user.getOpenedDocuments().contains(doc));
	}

	static <T> Host.Registration register(Class<T> spec, T service) {
		// Registers the service with no properties.
		return host.registerService(new String[] { spec.getName() }, service, null);
	}

	/**
	 * A workflow that records the file events it gets and goes when invalidated.
	 */
	static Host.Registration workflow(String repositoryId, String ext, List<String> events) {
		// The one-element array lets the fake's lambda reach its own registration, which exists
		// only after register returns.
		Host.Registration[] reg = new Host.Registration[1];
		reg[0] = register(IBuildWorkflow.class, TestLMH.fake(IBuildWorkflow.class, (m, a) -> switch (m) {
			case "getExtension" -> ext;
			case "getRepositoryId" -> repositoryId;
			// Each file event is recorded as its event type and path, for example "ENTRY_CREATE
			// /abs/source/new.tex".
			case "changeEvent" -> events.add(((PathWatchEvent) a[0]).getEventType() + " " + ((PathWatchEvent) a[0]).getPath());
			case "invalidate" -> {
				// Invalidation unregisters the workflow, so the repository loses its instance.
				reg[0].unregister();
				yield null;
			}
			default -> null;
		}));
		return reg[0];
	}

	/**
	 * A factory "testwf" of such workflows.
	 */
	static Host.Registration factory(List<String> events) {
		return register(IBuildWorkflowFactory.class, TestLMH.fake(IBuildWorkflowFactory.class, (m, a) -> m.equals("getId") ? "testwf"
				: m.equals("createWorkflow") ? workflow(((IMathHubRepository) a[2]).getRepositoryid(), (String) a[0], events) : null));
	}

	@Test
	public void repositoriesRunTheirWorkflowsOnFileChanges() throws Exception {
		IMathHubRepository repo = repository();
		Path dir = TestLMH.root.resolve("smglom/smglom").toAbsolutePath();
		// The repository reports the absolute path of smglom/smglom under the root.
		assertEquals(dir.toString(), repo.getAbsolutePath());
		List<String> events = new CopyOnWriteArrayList<String>();
		BuildWorkflowConfig config = new BuildWorkflowConfig();
		config.setBuildWorkflowId("testwf");
		// factory first, then config
		Host.Registration factory = factory(events);
		// The factory is already registered, so adding the config creates the workflow at once.
		repo.addWorkflowConfig("tex", config);
		assertNotNull(repo.getWorkflowInstance("tex"));
		Files.writeString(dir.resolve("source/new.tex"), "\\symdef{bar}{bar}");
		// Only the file with the workflow's extension "tex" is reported; new.sty must not appear.
		Files.writeString(dir.resolve("source/new.sty"), "");
		waitFor(events, "ENTRY_CREATE " + dir.resolve("source/new.tex"));
		// This is checked only after the tex event has arrived.
		assertFalse(events.toString().contains("new.sty"));
		repo.removeWorkflowConfig("tex");
		// Removing the config invalidates the workflow, which unregisters itself.
		assertNull(repo.getWorkflowInstance("tex"));
		// config first, then factory
		factory.unregister();
		repo.addWorkflowConfig("tex", config);
		// With no factory named "testwf" registered, the config alone creates nothing.
		assertNull(repo.getWorkflowInstance("tex"));
		factory = factory(events);
		// The workflow is created as soon as the factory appears, with no wait.
		assertNotNull(repo.getWorkflowInstance("tex"));
		factory.unregister();
		// Losing the factory removes the workflow, while the config stays until the next line.
		assertNull(repo.getWorkflowInstance("tex"));
		repo.removeWorkflowConfig("tex");
	}

	@Test
	public void documentsTalkToTheirClient() throws Exception {
		Path file = TestLMH.root.resolve("smglom/smglom/source/test.tex").toAbsolutePath();
		CompletableFuture<SelectText> selected = new CompletableFuture<SelectText>();
		// Registered with environment id anonymous; the document is then found on worker_w1, the
		// worker assigned to anonymous.
		FramingTest.register("anonymous", "mhdoc", new String[] { "mathhubdocument", "frames", "theo" }, d -> {
			// The client reports the file's absolute path; the document service is published with
			// a filePath relative to the lmh root.
			d.onRequest(GetDocumentMeta.class, r -> {
				GetDocumentMetaResponse meta = new GetDocumentMetaResponse();
				meta.setFilepath(file.toString());
				return meta;
			});
			d.onRequest(GetText.class, r -> {
				GetTextResponse text = new GetTextResponse();
				text.setText("the text");
				return text;
			});
			d.onRequest(GetCurrentSelection.class, r -> {
				GetCurrentSelectionResponse selection = new GetCurrentSelectionResponse();
				selection.setEndrow(7);
				return selection;
			});
			d.onEvent(SelectText.class, selected::complete);
		});
		// The wait is 30 s because the document service appears only after the client registration
		// and the metadata request.
		IMathHubDocument doc = host.waitForService(IMathHubDocument.class, "(filePath=smglom/smglom/source/test.tex)", 30000);
		assertEquals("the text", doc.getText());
		// getSelection asks the client with GetCurrentSelection and returns its answer, here
		// endrow 7.
		assertEquals(7, doc.getSelection().getEndrow());
		doc.selectText(1, 2, 3, 4);
		// selectText sends a SelectText event to the client; the fourth argument, 4, arrives as
		// the end column.
		assertEquals(4, selected.get(10, TimeUnit.SECONDS).getEndcolumn());
		assertEquals(file.toString(), doc.getAbsolutePath());
		assertEquals(repoId, doc.getRepository().getRepositoryid());
		assertEquals("worker_w1", doc.getWorker().getMHWID());
		assertTrue(doc.getUser().getOpenedDocuments().contains(doc));
	}

	@Test
	public void workersAreAssignableToTheirAllowedUsers() {
		// alice is allowed on w2 and w3; their order is not asserted, so the result is compared as
		// a set.
		assertEquals(Set.of("w2", "w3"), Set.copyOf(manager.getWorkersAssignableToUser("alice")));
		assertEquals(List.of("w3"), manager.getWorkersAssignableToUser("bob"));
		// "ali" is only a prefix of an allowed user, and it matches no worker.
		assertEquals(List.of(), manager.getWorkersAssignableToUser("ali"));
		// the first allowed user is the one assigned
		assertEquals("alice", manager.getUserAssignedToWorker("w2"));
	}

	@Test
	public void assignedWorkersStayAssigned() throws Exception {
		// a worker assigned twice keeps its first user and its one worker
		((WorkerManager) manager).assign("alice", "w1");
		assertEquals("anonymous", manager.getUserAssignedToWorker("w1"));
		// Assigning again creates no second worker service.
		assertEquals(1, host.getServices(IMathHubWorker.class, "(mhwid=worker_w1)").size());
		// a unit added to instantiate gets its worker for its first allowed user (worker.cfg is
		// read again), and removed from the config while active keeps its user and its worker
		MWHWorkerUnitConfig unit = new MWHWorkerUnitConfig();
		unit.setAllowedUsers("bob,alice");
		unit.setInstantiate(true);
		unit.setToolVersions(new HashMap<String, String>());
		// The unit is written to worker.cfg with instantiate true, and its worker appears once the
		// manager reads the file again, so worker() waits up to 30 s.
		manager.addMHWUnit("w4", unit);
		IMathHubWorker w4 = worker("worker_w4");
		// bob is the first user in "bob,alice", so bob gets the worker.
		assertEquals("bob", manager.getUserAssignedToWorker("w4"));
		manager.removeMHWUnit("w4");
		assertFalse(manager.getConfiguredWorkers().containsKey("w4"));
		assertEquals(List.of("w4"), manager.getWorkersAssignedToUser("bob"));
		// The same worker object is still registered; w4 stays assigned to bob for the rest of the
		// run.
		assertSame(w4, worker("worker_w4"));
	}

	@Test
	public void aUserBindsEachOfItsWorkers() throws Exception {
		// a unit without tool versions, a second worker of alice
		MWHWorkerUnitConfig unit = new MWHWorkerUnitConfig();
		unit.setAllowedUsers("alice");
		// instantiate is not set on this unit; the explicit assign below makes it alice's, and
		// then its worker is awaited.
		manager.addMHWUnit("w9", unit);
		try {
			((WorkerManager) manager).assign("alice", "w9");
			worker("worker_w9");
			IMathHubUser alice = host.waitForService(ISessionManager.class, null, 20000).getUser("alice");
			// Set.of rejects duplicate elements, so this fails unless the two workers are
			// distinct; their order is not fixed.
			assertEquals(Set.of("worker_w2", "worker_w9"), Set.of(alice.getAssignedWorkers()[0].getMHWID(), alice.getAssignedWorkers()[1].getMHWID()));
		} finally {
			// Removing the unit in finally leaves worker.cfg with w1 to w3 even if the checks
			// fail.
			manager.removeMHWUnit("w9");
		}
	}

	@Test
	public void workflowOfAnotherRepositoryIsIgnored() throws Exception {
		IMathHubRepository repo = repository();
		List<String> events = new CopyOnWriteArrayList<String>();
		// The workflow is registered directly, without a factory, for another repository id;
		// smglom/smglom must not pick it up.
		Host.Registration other = workflow("worker_w1/smglom/other", "sty", events);
		assertNull(repo.getWorkflowInstance("sty"));
		Files.writeString(TestLMH.root.resolve("smglom/smglom/source/other.sty"), "");
		// The pause gives the watcher time to report other.sty; no event may reach the workflow of
		// the other repository.
		Thread.sleep(1000);
		assertEquals(List.of(), events);
		other.unregister();
	}
}
