/*
 * Compiles a repository's changed sTeX files and feeds the results into MMT and a MathHub
 * endpoint. File change events become path messages that Camel routes to a LaTeXML compiler's
 * request queue. Results from the compiler's result queue pass through sendLaTeXMLResultToLogger,
 * which publishes them as JSON on the repository's topic, and then through addToMMT before being
 * posted to the update_errors URL. start must run first, because it looks up lmh, primes the MMT
 * archive and creates the producer used by the other methods.
 */
package info.obsanix.sally4.mhw.workflows;

import info.obsanix.sally4.core.CamelContextProvider;
import info.obsanix.sally4.lmh.factories.LMH;
import info.obsanix.sally4.mhw.base.IBuildWorkflow;
import info.obsanix.sally4.mhw.base.IDashboardEnhancer;
import info.obsanix.sally4.mhw.base.IMathHubWorker;
import info.obsanix.sally4.mhw.compilers.CompilationResultObject;
import info.obsanix.sally4.mhw.compilers.ILaTeXMLStompCompiler;
import info.obsanix.sally4.mhw.compilers.latexml.LaTeXMLStatus;
import info.obsanix.sally4.mmt.MMT;
import info.obsanix.sally4.os.PathWatchEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.StandardWatchEventKinds;
import java.util.HashMap;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.jackson.JacksonDataFormat;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.spi.DataFormat;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.ServiceProperty;
import org.apache.felix.ipojo.annotations.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An iPOJO component offering both service interfaces; it is also a Camel RouteBuilder whose
 * configure is installed into the context built in start.
 */
@Component(name = STeXMMTWorkflow.factory_id)
@Provides(specifications = {IBuildWorkflow.class, IDashboardEnhancer.class})
public class STeXMMTWorkflow extends RouteBuilder implements IBuildWorkflow, IDashboardEnhancer {
    public static final String factory_id = "info.obsanix.sally4.mhw.workflows.STeXMMTWorkflow";

    Logger log;
    // Worker id plus "/" plus repoName, for example "w1/papers", which names the compiler's
    // request and result queues.
    String workflowID;
    @Requires(id="worker_mhwid",filter="(filterThatWillNeverSucceed=1)")
    IMathHubWorker worker;
    @ServiceProperty
    String mhwid;
    @org.apache.felix.ipojo.annotations.Property
    String repoName;
    @Property
    String repoId;
    @Property
    String extension;
    @Property
    String profile;
    @Property
    String mathhuburl;

    @Requires
    ILaTeXMLStompCompiler latexmlStompCompiler;
    @Requires
    CamelContextProvider camelContextProvider;
    // Stays null until start creates it, so changeEvent and sendLaTeXMLResultToLogger need start
    // to have run.
    ProducerTemplate producer;
	LMH lmh;

	@Requires(id="mmt_mhwid",filter="(filterThatWillNeverSucceed=1)")
    MMT mmt;

	public STeXMMTWorkflow() {
	}

	// init reads worker, so a null worker throws here; repoName is still unset at this point.
	public STeXMMTWorkflow(IMathHubWorker worker,
						   String profile,
						   MMT mmt)
	{
		this.mathhuburl = "http://mathhub.info";
		this.worker = worker;
        this.profile = profile;
		this.mmt = mmt;
		this.init();
	}


    void init() {
        log = LoggerFactory.getLogger(getClass());
        workflowID = worker.getMHWID() + "/" + repoName;
    }

    @Validate
    public void start() throws Exception {
        // Recomputed here because the constructor's init() runs before repoName is injected.
        this.init();
        mhwid = worker.getMHWID();
        log.info("STeXMMTWorkflow " + repoName + " started for " + worker.getMHWID());				
		lmh = worker.getLmh();

		String absPath = lmh.getAbsolutePath(repoName);

		// Registers the repository and runs a full stex-omdoc build and the relational step before
		// any routes start, so per-file builds later refine an already built archive.
		mmt.addReloadRepository(absPath);
		String mmtArchiveId = mmt.getArchiveID(absPath);
		mmt.handleLine("build " + mmtArchiveId + " stex-omdoc");
		mmt.handleLine("archive " + mmtArchiveId + " relational");

        // A separate context carries http and the shared activemq component, so this workflow's
        // routes run apart from the provider's context.
        CamelContext context = new DefaultCamelContext();

        context.addComponent("http", new org.apache.camel.component.http.HttpComponent());
        context.addComponent("activemq", camelContextProvider.getComponent("activemq"));

        context.addRoutes(this);

        // The compiler routes get the same workflowID, so their queues match the ones configure
        // reads and writes.
        context.addRoutes(latexmlStompCompiler.createRoutes(this.workflowID, profile, lmh, worker.getMHWID()));

        context.start();
        producer = context.createProducerTemplate();
    }

    // Sends the filled result object synchronously to direct:log, then returns the same status, so
    // the next bean in the route still gets a LaTeXMLStatus body.
    public LaTeXMLStatus sendLaTeXMLResultToLogger(LaTeXMLStatus status) {
        CompilationResultObject obj = new CompilationResultObject();
        obj.setCompiler("LaTeXML");
        obj.setCompileMessages(status.getResult());
        obj.setPath(status.getFilePath());
        obj.setStatus(status.getStatus());
        obj.setOutput(status.getDestination());
        obj.setCompileMessages(status.getLog());

        producer.sendBody("direct:log", obj);
        return status;
    }

    // Finds the archive from the compiled output's repository-relative path, rebuilds only that
    // file and then runs planetary; the returned string becomes the body posted to update_errors.
    public String addToMMT(LaTeXMLStatus status)
    {
        String pathString = lmh.getRelativePath(status.getDestination());
		String mmtArchiveId = lmh.getRepoFromFilePath(pathString);
		// strip the repository prefix from the relative path
		String pathInArchive = pathString.substring(mmtArchiveId.length() + 8);

		// For archive "a" and file "x.tex", the command is "build a stex-omdoc x.tex".
		String command = "build " + mmtArchiveId + " stex-omdoc " + pathInArchive;
		log.info("sending to MMT " + command);
		mmt.handleLine(command);
		mmt.handleLine("build " + mmtArchiveId + " planetary");

        try {
            // Encodes the source file's relative path, not the output's, as a form-style "path="
            // pair.
            return "path=" + URLEncoder.encode(lmh.getRelativePath(status.getFilePath()), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Camel calls this when start adds the builder to its context, by which time workflowID and
    // latexmlStompCompiler are set.
    public void configure() throws Exception {
        DataFormat jf = new JacksonDataFormat(CompilationResultObject.class);

        // compilation results are published as JSON on the repository topic
        from("direct:log").marshal(jf).to("activemq:topic:" + repoId);

        // changed files are sent to the LaTeXML compiler
        from("direct:compileWorkflowStart").to(latexmlStompCompiler.getRequestQueue(workflowID));
        // compiler results are logged, added to MMT and reported to MathHub
        from(latexmlStompCompiler.getResultQueue(workflowID))
        .bean(method(this,"sendLaTeXMLResultToLogger"))
        .bean(method(this,"addToMMT"))

        .to(mathhuburl + "/mh/update_errors");
    }


    @Override
    public String getExtension() {
        return extension;
    }

    @Override
    public String getRepositoryId() {
        return repoId;
    }

    @Invalidate
    public void invalidate() {
        try {
            getContext().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Created or modified files trigger a compile, and deletions are ignored; the absolute path
    // string is the message body sent to the compiler.
    @Override
    public void changeEvent(PathWatchEvent event) {
        if (event.getEventType() == StandardWatchEventKinds.ENTRY_CREATE ||
            event.getEventType() == StandardWatchEventKinds.ENTRY_MODIFY) {
                log.info("Change detected to " + event.getPath());
                String absolutePath = event.getPath();
                producer.sendBody("direct:compileWorkflowStart", absolutePath);
        }
    }

    public ILaTeXMLStompCompiler getLatexmlStompCompiler() {
        return latexmlStompCompiler;
    }

    public void setLatexmlStompCompiler(ILaTeXMLStompCompiler latexmlStompCompiler) {
        this.latexmlStompCompiler = latexmlStompCompiler;
    }

    // Contributes no workflow-wide properties.
    @Override
    public HashMap<String, String> getProperties() {
        return null;
    }

    // Answers only for this workflow's repository, with a single "Build Workflow" entry holding a
    // link; any other name gets null.
    @Override
    public HashMap<String, String> getRepositoryProperties(String repoName) {
        if (this.repoName.equals(repoName)) {
            HashMap<String, String> statusProperties = new HashMap<String, String>();
            String url = "";

            statusProperties.put("Build Workflow", "<a href=\"" + url + "\">LaTeXML status</a>");
            return statusProperties;
        }
        else
            return null;
    }

}
