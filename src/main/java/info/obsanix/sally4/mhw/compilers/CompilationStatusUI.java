/*
 * Serves a LaTeXML compilation status page and attaches a compile-status service to each MathHub
 * document. On validation it builds its own Camel context, registers itself with the Sally
 * servlet, sets up templating, and adds its own route, which renders compileEvents.html. Each
 * bound document gets a DocumentLevelService named LaTeXMLStatus, whose request and result queues
 * come from the compiler for that document's repository. These services are kept in a list and
 * stopped, together with the Camel context, when the component is invalidated.
 */
package info.obsanix.sally4.mhw.compilers;

import info.obsanix.sally4.activemq.ActiveMQService;
import info.obsanix.sally4.framing.DocumentLevelService;
import info.obsanix.sally4.mhw.base.IMathHubDocument;
import info.obsanix.sally4.servlet.SallyServlet;
import info.obsanix.sally4.servlet.impl.ServletController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.Header;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.processor.aggregate.AggregationStrategy;
import org.apache.felix.ipojo.ConfigurationException;
import org.apache.felix.ipojo.MissingHandlerException;
import org.apache.felix.ipojo.UnacceptableConfiguration;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Validate;

@Component
@Instantiate
public class CompilationStatusUI extends RouteBuilder {
    @Requires
    SallyServlet servlet;
    @Requires
    ActiveMQService activeMQ;
    @Requires
    ILaTeXMLStompCompiler compiler;
    
    /**
     * Holds every DocumentLevelService started by onNewDocument so that stop() can stop them;
     * entries are only ever added.
     */
    List<DocumentLevelService> docLevelServices = new ArrayList<DocumentLevelService>();
    /**
     * Set in start() before the routes are added; configure() reads it to resolve the page
     * template.
     */
    ServletController sc;

    @Validate
    void start() throws Exception {
        CamelContext context = new DefaultCamelContext();
        // Must run before addRoutes below, because adding this builder calls configure(), which
        // uses sc. Templates are set up from a debug directory and from the templates folder.
        sc = servlet.init(context, getClass().getClassLoader())
                .initDebugTemplating("/home/developer/sally4-mhw/mhw-compiler-workflow/src/main/resources/templates")
                .initTemplating("templates");
        context.addRoutes(this);
        context.start();
    }

    @Invalidate
    void stop() throws Exception {
        // Stop all services when component is invalidated
        for(DocumentLevelService dls : docLevelServices)
            dls.stop();
        // getContext() is the context this builder was added to in start(), so this stops the
        // compileEvents route.
        getContext().stop();
    }

    /**
     * Called once for each bound document; aggregate and optional let the component validate with
     * no documents and still receive each new document as it appears.
     */
    @Bind(aggregate=true, optional=true)
    void onNewDocument (final IMathHubDocument doc) throws UnacceptableConfiguration, MissingHandlerException, ConfigurationException {
        // Start a DLS for each new document
        final String servletURL = servlet.getURL();
        // Captured as a final local so that the anonymous configuration below can look up this
        // repository's queues whenever the service asks for them.
        final String repoid = doc.getRepository().getRepositoryid();
        DocumentLevelService dls = new DocumentLevelService(doc.getSallyClient().getEventBusContext(), "LaTeXMLStatus",
                servletURL + "/compile/static/compileStatus.png", new LaTeXMLConfiguration() {

                    @Override
                    public Processor getRequestMessageProccessor() {
                        return new DLSRequestMessageProcessor();
                    }
                    
                    @Override
                    public Processor getRefreshMessageProcessor() {
                        // Refresh messages are handled by the same processor type as requests.
                        return new DLSRequestMessageProcessor();
                    }

                    @Override
                    public AggregationStrategy getAggregationStrategy() {
                        // A new strategy is created on each call and bound to this document.
                        return new DLSAggregationStrategy(doc);
                    }

                    @Override
                    public int getDefaultValue() {
                        return Compilers.NOT_COMPILED;
                    }

                    @Override
                    public Processor getResultMessageProcessor() {
                        return new DLSResultMessageProcessor();
                    }

                    @Override
                    public String getResultQueue() {
                        // The queues of the repository's compiles (its build workflow's).
                        return compiler.getResultQueue(repoid);
                    }

                    @Override
                    public String getRequestQueue() {
                        return compiler.getRequestQueue(repoid);
                    }
                    
                });
        // Listed before starting, so stop() will stop it.
        docLevelServices.add(dls);
        dls.start();
    }
    
    /**
     * Builds the template model for compileEvents.html: repo and envid are copied from the request
     * headers (null if a header is absent), and address is the ActiveMQ web connect URL.
     */
    public HashMap<String, String> prepareEventPage (@Header("repo") String repo, @Header("envid") String envid) {
        HashMap<String, String> result = new HashMap<>();
        
        result.put("repo", repo);
        result.put("address", activeMQ.getWebConnectURL());
        result.put("envid", envid);
        
        return result;
    }

    /**
     * Invoked through context.addRoutes in start(); each request for /compile/compileEvents.html
     * goes through prepareEventPage, and the returned map is rendered with the compileEvents.html
     * template.
     */
    @Override
    public void configure() throws Exception {
        // Configure the rendering of the html pages
        from("sallyservlet:///compile/compileEvents.html")
            .bean(method(this, "prepareEventPage"))
            .to(sc.tpl("compileEvents.html"));
    }

}
