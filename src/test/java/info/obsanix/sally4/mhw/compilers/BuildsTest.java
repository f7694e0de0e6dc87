/*
 * Starts the shared iPOJO host from TestLMH, a SolrStub on port 8983 and a MathHubStub on port
 * 8282, makes a repository root holding one sTeX file, creates worker w6 for a single user with
 * MMT and Solr tool versions, and attaches a latexml-mmt-stex build workflow for tex files to its
 * repository before any test runs. The tests then check each per-worker piece: the MMT instance
 * and its HTTP query port, the Solr client and its dashboard entry, the pool of five LaTeXML
 * processes, and the build path from a written .tex file through LaTeXML and MMT. That build path
 * ends in JSON results on a STOMP topic and in posts to MathHub. Results are read over a WebSocket
 * STOMP subscription into a queue and filtered by file path, and waitFor retries a condition for
 * about 20 s. The last test creates a second worker and disposes it to check that its processes,
 * MMT and dashboard go with it.
 */
package info.obsanix.sally4.mhw.compilers;

import static org.junit.Assert.*;

import info.obsanix.sally.comm.frames.ExecDocLevelService;
import info.obsanix.sally.comm.frames.NewDocLevelService;
import info.obsanix.sally.comm.mathhubdocument.GetDocumentMeta;
import info.obsanix.sally.comm.mathhubdocument.GetDocumentMetaResponse;
import info.obsanix.sally4.TestLMH;
import info.obsanix.sally4.client.SallyDoc;
import info.obsanix.sally4.framing.DocumentLevelService;
import info.obsanix.sally4.framing.FramingTest;
import info.obsanix.sally4.mhw.base.BuildWorkflowConfig;
import info.obsanix.sally4.mhw.base.IDashboardEnhancer;
import info.obsanix.sally4.mhw.base.IMathHubRepository;
import info.obsanix.sally4.mhw.base.IMathHubTool;
import info.obsanix.sally4.mhw.base.IMathHubWorker;
import info.obsanix.sally4.mhw.base.impl.MathHubWorker;
import info.obsanix.sally4.mhw.localfactory.IMHWManager;
import info.obsanix.sally4.mhw.localfactory.MWHWorkerUnitConfig;
import info.obsanix.sally4.mhw.solr.SOLR;
import info.obsanix.sally4.mhw.solr.impl.SOLRDashboard;
import info.obsanix.sally4.mhw.workflows.STeXMMTWorkflow;
import info.obsanix.sally4.mmt.MMT;
import info.obsanix.sally4.registration.SallyClient;
import info.obsanix.sally4.servlet.SallyServlet;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.Factory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrInputDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;

import ipojohost.Host;
import mathhubstub.MathHubStub;
import solrstub.SolrStub;

/**
 * Tools and builds of a MathHub worker (worker_w6, of carol, with MMT and Solr) with the Solr and
 * MathHub stand-ins: its repository builds its .tex files with the workflow latexml-mmt-stex.
 */
public class BuildsTest {
	/**
	 * Paths under the user's directory of the shared test root; repo is the smglom/smglom archive
	 * whose source/doc.tex is made in start.
	 */
	static final Path root = TestLMH.root.resolve("users/carol").toAbsolutePath(), repo = root.resolve("smglom/smglom");
	/**
	 * The repository id is the worker id followed by the archive path. It is used in service
	 * filters, the STOMP topic and the compile page URL.
	 */
	static final String repoId = "worker_w6/smglom/smglom";
	static Host host;
	static SolrStub solr;
	static MathHubStub mathhub;

	@BeforeClass
	public static void start() throws Exception {
		host = TestLMH.get();
		// These ports must match those used later: 8983 in the URL expected by solrPerWorker, and
		// 8282 in the workflow's mathhuburl and in mathhubPosts.
		solr = SolrStub.start(8983);
		mathhub = MathHubStub.start(8282);
		// Made before the worker, whose repository service is then looked up by repoId.
		TestLMH.makeRoot(root, "smglom/smglom/source/doc.tex");
		// Worker w6 allows only this user; its repository service appears under repoId.
		worker("w6", "carol");
		BuildWorkflowConfig config = new BuildWorkflowConfig();
		config.setBuildWorkflowId("latexml-mmt-stex");
		config.getParameters().put("stex-profile", "stex");
		config.getParameters().put("mathhuburl", "http://localhost:8282");
		// Waits up to 20 s for the repository service, then registers the workflow for files with
		// extension tex. The parameters give the sTeX profile and the MathHub address the build
		// posts to.
		host.waitForService(IMathHubRepository.class, "(repositoryid=" + repoId + ")", 20000).addWorkflowConfig("tex", config);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Only the stubs are stopped; the host is left running.
		solr.stop();
		mathhub.stop();
	}

	/**
	 * A worker of the user with the tools MMT and Solr, made as WorkerManager makes the units of
	 * worker.cfg.
	 */
	static IMathHubWorker worker(String unit, String user) throws Exception {
		IMHWManager manager = host.waitForService(IMHWManager.class, null, 20000);
		// not before the units of worker.cfg are assigned (w2 last): adding a unit writes it
		host.waitForService(IMathHubWorker.class, "(mhwid=worker_w2)", 30000);
		MWHWorkerUnitConfig config = new MWHWorkerUnitConfig();
		config.setAllowedUsers(user);
		config.setInstantiate(true);
		// Tool ids map to versions. MMT gets 1.0.0, which mmtPerWorker expects as the tool's only
		// version, and Solr gets the instance named SOLR @ LocalHost.
		config.setToolVersions(new HashMap<String, String>(Map.of("mmt", "1.0.0", "solr", "SOLR @ LocalHost")));
		// With instantiate set, adding the unit makes the worker. The wait below gives it 30 s to
		// register under worker_ plus the unit name, e.g. worker_w6.
		manager.addMHWUnit(unit, config);
		IMathHubWorker worker = host.waitForService(IMathHubWorker.class, "(mhwid=worker_" + unit + ")", 30000);
		// The unit is removed once the worker is running, so the configuration other tests read is
		// unchanged. The worker instance itself stays; aWorkerThatGoesTakesItsPoolAndToolsWithIt
		// disposes its own worker explicitly.
		manager.removeMHWUnit(unit);
		return worker;
	}

	/**
	 * Polls up to 200 times with 100 ms sleeps, about 20 s, and stops early once the condition
	 * holds. The final assert evaluates it once more, so a condition that turns false again still
	 * fails.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	static List<ProcessHandle> processes(String commandPart) {
		// Processes whose command line is unknown count as an empty string and never match.
		return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(commandPart)).toList();
	}

	/** The LaTeXML workers of a MathHub worker, once there are n. */
	static List<ProcessHandle> latexmlWorkers(String mhwid, int n) throws InterruptedException {
		// Waits until exactly n processes carry the worker's LaTeXML queue on their command line,
		// then lists them again. With n = 0 it waits until the pool is gone.
		waitFor(() -> processes("--queue=latexml_" + mhwid).size() == n);
		return processes("--queue=latexml_" + mhwid);
	}

	static IDashboardEnhancer dashboard(String mhwid) {
		// Null when the worker has no dashboard enhancer from the SOLR dashboard factory, as after
		// the worker is disposed.
		return host.getService(IDashboardEnhancer.class, "(&(mhwid=" + mhwid + ")(factory.name=" + SOLRDashboard.factoryId + "))");
	}

	/**
	 * The compile results (JSON) published on the repository's topic, read as the compile events
	 * page reads them: STOMP over WebSocket at the broker's web address.
	 */
	static BlockingQueue<String> results() throws Exception {
		BlockingQueue<String> results = new LinkedBlockingQueue<String>();
		// Completed by the broker's RECEIPT frame, so the method returns only once the
		// subscription is in place and no later result is missed.
		CompletableFuture<String> subscribed = new CompletableFuture<String>();
		WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("stomp").buildAsync(URI.create("ws://localhost:61614"), new WebSocket.Listener() {
			StringBuilder frame = new StringBuilder();

			@Override
			public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
				// A frame may arrive in several pieces. They are gathered until last is true, and
				// only then is the whole frame examined and cleared.
				frame.append(data);
				if (last && frame.indexOf("RECEIPT") == 0)
					subscribed.complete(frame.toString());
				if (last && frame.indexOf("MESSAGE") == 0)
					results.add(frame.substring(frame.indexOf("\n\n") + 2, frame.indexOf("\0")));
				if (last)
					frame.setLength(0);
				// Asks for the next message; the WebSocket delivers nothing more until demand is
				// requested.
				ws.request(1);
				return null;
			}
		}).get(10, TimeUnit.SECONDS);
		// CONNECT must precede SUBSCRIBE; every STOMP frame ends with a NUL character.
		ws.sendText("CONNECT\n\n\0", true).get();
		// The receipt header makes the broker confirm the subscription with a RECEIPT frame.
		ws.sendText("SUBSCRIBE\ndestination:/topic/" + repoId + "\nreceipt:subscribed\n\n\0", true).get();
		subscribed.get(10, TimeUnit.SECONDS);
		return results;
	}

	/** The next result of the file within the time (those of other files are skipped), or null. */
	static Map<?, ?> next(BlockingQueue<String> results, Path tex, long ms) throws Exception {
		// Each poll waits up to ms afresh, so results of other files restart the wait. The method
		// returns null once a poll times out.
		for (String json; (json = results.poll(ms, TimeUnit.MILLISECONDS)) != null;) {
			Map<?, ?> result = new ObjectMapper().readValue(json, Map.class);
			if (result.get("path").equals(tex.toString()))
				return result;
		}
		return null;
	}

	/** Writes a source file of the repository at once (one change). */
	static Path write(String name, String text) throws Exception {
		// The text goes to a .part sibling first and is moved into place atomically, so the .tex
		// file appears once and complete.
		Path tex = repo.resolve("source/" + name), part = repo.resolve("source/" + name + ".part");
		Files.writeString(part, text);
		return Files.move(part, tex, StandardCopyOption.ATOMIC_MOVE);
	}

	static String mathhubPosts() {
		try {
			// The MathHubStub's update_errors page, taken as the record of posts the build made.
			// Checked exceptions are wrapped so the call fits in a BooleanSupplier.
			return FramingTest.get("http://localhost:8282/mh/update_errors").body();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void mmtPerWorker() throws Exception {
		// Picks the tool with id mmt among all registered tools; get throws if there is none.
		IMathHubTool tool = host.getServices(IMathHubTool.class, null).stream().filter(t -> t.getId().equals("mmt")).findFirst().get();
		assertArrayEquals(new String[] { "1.0.0" }, tool.getVersions());
		// Version 0.9 is not among the tool's versions, so no instance is made.
		assertNull(tool.createInstance("0.9", "worker_w6"));
		MMT mmt = host.waitForService(MMT.class, "(mhwid=worker_w6)", 20000);
		mmt.addReloadRepository(repo.toString());
		// The archive id is resolved from a file path inside the repository.
		assertEquals("smglom/smglom", mmt.getArchiveID(repo.resolve("source/doc.tex").toString()));
		assertTrue(mmt.getMMTConstants().contains("smglom/smglom/test/foo"));
		// Builds only doc.tex with the stex-omdoc target; the output lands in export/omdoc.
		mmt.handleLine("build smglom/smglom stex-omdoc doc.tex");
		assertTrue(Files.readString(repo.resolve("export/omdoc/doc.omdoc")).contains("<constant name=\"foo\"/>"));
		// the first worker's MMT listens on 8383
		assertTrue(FramingTest.get("http://localhost:8383/query?what=theories").body().contains("smglom/smglom/test"));
	}

	@Test
	public void solrPerWorker() throws Exception {
		// Without a filter this takes any SOLR service; its URL is the SolrStub's host and port
		// with /solr appended.
		SOLR solr = host.getService(SOLR.class, null);
		assertEquals("http://localhost:8983/solr", solr.getUrl());
		SolrInputDocument doc = new SolrInputDocument();
		doc.addField("id", "solrtest");
		solr.getSolrInstance().add(doc);
		// A document added through the client is found again by its id.
		assertEquals(1, solr.getSolrInstance().query(new SolrQuery("id:solrtest")).getResults().getNumFound());
		// The dashboard shows the Solr URL as a link under the key SOLR Server.
		assertEquals("<a href=\"http://localhost:8983/solr\">http://localhost:8983/solr</a>", dashboard("worker_w6").getProperties().get("SOLR Server"));
	}

	@Test
	public void latexmlPoolPerWorker() throws Exception {
		// Five processes serve the worker's LaTeXML queue, each started through the lmh script in
		// the root's bin directory.
		List<ProcessHandle> pool = latexmlWorkers("worker_w6", 5);
		assertTrue(pool.get(0).info().commandLine().get().contains(root + "/bin/lmh shell --args"));
		// one that exits is restarted
		pool.get(0).destroy();
		// Waits for the process to end before counting again, so the check below cannot see the
		// dying process.
		pool.get(0).onExit().get(10, TimeUnit.SECONDS);
		// The pool is back at five, and the destroyed handle is not among them.
		assertFalse(latexmlWorkers("worker_w6", 5).contains(pool.get(0)));
	}

	@Test
	public void texFilesAreBuiltWithLaTeXMLAndMMT() throws Exception {
		// on start the workflow has registered and built the archive in MMT
		assertTrue(Files.readString(repo.resolve("export/relational/relations.txt")).contains("smglom/smglom/test\tdeclares"));
		// Subscribes before writing, so the file's result cannot be published before anyone
		// listens.
		BlockingQueue<String> results = results();
		Path tex = write("built.tex", "\\begin{module}[id=built]\n\\symdef{bar}{bar}\n\\end{module}\n");
		Map<?, ?> result = next(results, tex, 20000);
		// Status 0 with compiler LaTeXML. Jackson reads a small JSON number as an Integer, which
		// is what the List.of comparison needs.
		assertEquals(List.of(0, "LaTeXML"), List.of(result.get("status"), result.get("compiler")));
		// LaTeXML writes its OMDoc next to the source.
		assertEquals(repo.resolve("source/built.omdoc").toString(), result.get("output"));
		assertTrue(Files.readString(repo.resolve("source/built.omdoc")).contains("<symbol name=\"bar\"/>"));
		// The MathHub post carries the repository-relative path URL-encoded, with each slash as
		// %2F.
		waitFor(() -> mathhubPosts().contains("path=smglom%2Fsmglom%2Fsource%2Fbuilt.tex"));
		// MMT then builds the OMDoc export and adds the file to the planetary index.
		assertTrue(Files.readString(repo.resolve("export/omdoc/built.omdoc")).contains("<constant name=\"bar\"/>"));
		assertTrue(Files.readString(repo.resolve("export/planetary/index.txt")).contains("built.omdoc"));
		Files.delete(tex);
		// Deleting the file must not publish a result for it within 2 s.
		assertNull(next(results, tex, 2000));
	}

	@Test
	public void workflowIsMadeThroughItsConstructor() {
		// A fake worker that answers getMHWID with worker_x and every other method with null.
		IMathHubWorker worker = TestLMH.fake(IMathHubWorker.class, (m, a) -> m.equals("getMHWID") ? "worker_x" : null);
		// the constructor reads the worker it is given
		assertNull(new STeXMMTWorkflow(worker, "stex", null).getRepositoryId());
	}

	@Test
	public void aFailingCompileReportsItsStatusAndMessages() throws Exception {
		BlockingQueue<String> results = results();
		// The module is never ended, so the LaTeXML compile fails.
		Path tex = write("broken.tex", "\\begin{module}[id=broken]\n\\symdef{baz}{baz}\n");
		Map<?, ?> result = next(results, tex, 20000);
		assertEquals(1, result.get("status"));
		// Messages name the file and line in the form path:1: error:.
		assertTrue(result.get("compileMessages").toString().contains(tex + ":1: error: \\begin{module} is not ended"));
		// Failures are posted to MathHub as well.
		waitFor(() -> mathhubPosts().contains("path=smglom%2Fsmglom%2Fsource%2Fbroken.tex"));
	}

	@Test
	public void compileStatus() throws Exception {
		// The compile events page for the repository, with the user as envid.
		String page = FramingTest.get(host.getService(SallyServlet.class, null).getURL() + "/compile/compileEvents.html?repo=" + repoId + "&envid=carol").body();
		// The page must open the broker's WebSocket, subscribe to the repository's topic and show
		// the user in parentheses. The page is passed as the message so that a failure prints it.
		assertTrue(page, page.contains("new WebSocket(\"ws://localhost:61614\"") && page.contains("/topic/" + repoId) && page.contains("(carol)"));

		// the document's client is announced the service LaTeXMLStatus; running it compiles the document
		CompletableFuture<DocumentLevelService> service = new CompletableFuture<DocumentLevelService>();
		CompletableFuture<NewDocLevelService> announced = new CompletableFuture<NewDocLevelService>();
		CompletableFuture<SallyDoc> client = new CompletableFuture<SallyDoc>();
		// Registers a client with queue statusdoc for the user, supporting the mathhubdocument,
		// frames and theo schemas.
		FramingTest.register("carol", "statusdoc", new String[] { "mathhubdocument", "frames", "theo" }, d -> {
			// Inside the metadata handler, the client's SallyClient is found by its queue and a
			// listener is added to its event bus. The listener completes service with the first
			// DocumentLevelService posted. The answered path points at the repository's doc.tex.
			d.onRequest(GetDocumentMeta.class, r -> {
				host.getService(SallyClient.class, "(docQueue=statusdoc)").getEventBusContext().register(new Object() {
					@Subscribe
					public void on(DocumentLevelService s) {
						service.complete(s);
					}
				});
				GetDocumentMetaResponse meta = new GetDocumentMetaResponse();
				meta.setFilepath(repo.resolve("source/doc.tex").toString());
				return meta;
			});
			d.onEvent(NewDocLevelService.class, announced::complete);
			client.complete(d);
		});
		assertEquals("LaTeXMLStatus", announced.get(30, TimeUnit.SECONDS).getName());
		// Its runnable is the LaTeXMLConfiguration whose status field holds the last compile
		// exchange.
		LaTeXMLConfiguration status = (LaTeXMLConfiguration) service.get(10, TimeUnit.SECONDS).getRunnable();
		ExecDocLevelService run = new ExecDocLevelService();
		run.setId(announced.get().getId());
		// Running the service means the client sends ExecDocLevelService with the announced id.
		client.get().sendEvent(run);
		// Waits until a status exchange exists with body 0, the success status.
		waitFor(() -> status.status != null && status.status.getIn().getBody().equals(0));
		assertEquals(repo.resolve("source/doc.tex").toString(), status.status.getIn().getHeader("file"));
	}

	@Test
	public void aWorkerThatGoesTakesItsPoolAndToolsWithIt() throws Exception {
		// A second worker, for another user.
		worker("w7", "dave");
		latexmlWorkers("worker_w7", 5);
		assertNotNull(host.waitForService(MMT.class, "(mhwid=worker_w7)", 20000));
		// Counts the MMT processes while w7's MMT is up, for comparison after disposal.
		int mmts = processes("mmtstub.MMTStub").size();
		assertNotNull(dashboard("worker_w7"));
		// The iPOJO factory of MathHub workers. Its instance for w7 is disposed directly because
		// the unit was already removed from the manager.
		Factory workers = host.getService(Factory.class, "(factory.name=" + MathHubWorker.factory_id + ")");
		for (ComponentInstance i : workers.getInstances()) {
			if (i.getInstanceName().equals("Local MathHub Worker: w7"))
				i.dispose();
		}
		// Disposing the worker takes away all five LaTeXML processes, its MMT service and one MMT
		// process, and its dashboard.
		latexmlWorkers("worker_w7", 0);
		assertNull(host.getService(MMT.class, "(mhwid=worker_w7)"));
		assertEquals(mmts - 1, processes("mmtstub.MMTStub").size());
		assertNull(dashboard("worker_w7"));
	}
}
