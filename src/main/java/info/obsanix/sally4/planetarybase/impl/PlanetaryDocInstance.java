/*
 * Connects one document session, reached through the SallyDoc held in route, to a Camel context
 * created for each instance, and offers it as a PlanetaryDoc service. On validation it builds that
 * context from the shared activemq component and the document's alex component, installs the
 * routes declared in configure, registers itself as a message handler on the document and asks the
 * client for document metadata, storing the returned file path and a user id. Incoming exchanges
 * arrive through run and go to direct:processMessage, where autocomplete requests are answered by
 * merging the suggestions of every registered handler. Outbound calls such as newService,
 * stopService and getDocumentText marshal their objects and send them over alex:defaultOut. Each
 * public method and field access goes through the InstanceManager only when that member is
 * registered with it; otherwise the private body or the plain field is used directly.
 */
package info.obsanix.sally4.planetarybase.impl;

import info.obsanix.sally.comm.planetaryclient.AutocompleteRequest;
import info.obsanix.sally.comm.planetaryclient.AutocompleteResponse;
import info.obsanix.sally.comm.planetaryclient.GetDocumentMeta;
import info.obsanix.sally.comm.planetaryclient.GetDocumentMetaResponse;
import info.obsanix.sally.comm.planetaryclient.GetText;
import info.obsanix.sally.comm.planetaryclient.GetTextResponse;
import info.obsanix.sally.comm.planetaryclient.NewService;
import info.obsanix.sally.comm.planetaryclient.RemoveService;
import info.obsanix.sally4.core.CamelContextProvider;
import info.obsanix.sally4.docmanager.IActionAcceptor;
import info.obsanix.sally4.docmanager.SallyDoc;
import info.obsanix.sally4.docmanager.SendReply;
import info.obsanix.sally4.marshalling.CommUtils;
import info.obsanix.sally4.planetarybase.PlanetaryAutocompleteHandler;
import info.obsanix.sally4.planetarybase.PlanetaryDoc;
import info.obsanix.sally4.predicates.BodyHasType;
import info.obsanix.sally4.predicates.XMLMessageNamespace;
import info.obsanix.sally4.processors.TypedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Property;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.spi.DataFormat;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.ServiceProperty;
import org.apache.felix.ipojo.annotations.Validate;

@Component(name="PlanetaryDocInstance")
@Provides(specifications = PlanetaryDoc.class)
public class PlanetaryDocInstance extends RouteBuilder implements PlanetaryDoc, TypedCallback, Pojo {
    /**
     * Set only when a non-null manager reaches __setInstanceManager; it stays null after the
     * public no-argument constructor, and getComponentInstance returns it as is.
     */
    InstanceManager __IM;
    /**
     * Each *_b flag is true when the manager lists the matching field as registered; the __get and
     * __set helpers then route reads and writes through __IM.onGet and __IM.onSet instead of the
     * plain field.
     */
    private boolean route_b = false;
    /**
     * The document this instance serves; __start reads its queue and alex component from it and
     * registers this object as its message handler, so it must be set before validation.
     */
    @Requires(filter="(filterThatWillNeverSucceed=1)", id="docQueue")
    SallyDoc route;
    private boolean uid_b = false;
    /**
     * uid and docQueue are service properties of the provided service; uid is written by setUserID
     * after the metadata exchange, and docQueue is copied from route in __start and returned by
     * getDocID.
     */
    @ServiceProperty()
    Long uid;
    private boolean docQueue_b = false;
    @ServiceProperty()
    String docQueue;
    private boolean docPath_b = false;
    /**
     * File path taken from the client's GetDocumentMetaResponse; null until that reply has been
     * processed.
     */
    String docPath;
    private boolean camelContextProvider_b = false;
    @Requires()
    CamelContextProvider camelContextProvider;
    private boolean context_b = false;
    /**
     * Camel context belonging to this instance, created in __start and stopped in __stop;
     * newService, stopService and getDocumentText need it started.
     */
    CamelContext context;
    private boolean handlers_b = false;
    /**
     * Autocomplete handlers consulted in list order by processAutocompleteRequest; the constructor
     * fills it with an empty ArrayList, and because add and remove act on a plain list, duplicates
     * are kept and remove drops only the first match.
     */
    List<PlanetaryAutocompleteHandler> handlers;


    /**
     * Reads the field directly unless it is registered, in which case the manager supplies the
     * value; every __getX below follows this pattern, and every __setX mirrors it with onSet.
     */
    SallyDoc __getroute() {
        if (! route_b) {
            return route;
        }
        return (SallyDoc) __IM.onGet(this, "route");
    }


    void __setroute(SallyDoc arg) {
        if (! route_b) {
            route = arg;
        } else {
            __IM.onSet(this, "route", arg);
        }
    }

    Long __getuid() {
        if (! uid_b) {
            return uid;
        }
        return (Long) __IM.onGet(this, "uid");
    }


    void __setuid(Long arg) {
        if (! uid_b) {
            uid = arg;
        } else {
            __IM.onSet(this, "uid", arg);
        }
    }

    String __getdocQueue() {
        if (! docQueue_b) {
            return docQueue;
        }
        return (String) __IM.onGet(this, "docQueue");
    }


    void __setdocQueue(String arg) {
        if (! docQueue_b) {
            docQueue = arg;
        } else {
            __IM.onSet(this, "docQueue", arg);
        }
    }

    String __getdocPath() {
        if (! docPath_b) {
            return docPath;
        }
        return (String) __IM.onGet(this, "docPath");
    }


    void __setdocPath(String arg) {
        if (! docPath_b) {
            docPath = arg;
        } else {
            __IM.onSet(this, "docPath", arg);
        }
    }

    CamelContextProvider __getcamelContextProvider() {
        if (! camelContextProvider_b) {
            return camelContextProvider;
        }
        return (CamelContextProvider) __IM.onGet(this, "camelContextProvider");
    }


    void __setcamelContextProvider(CamelContextProvider arg) {
        if (! camelContextProvider_b) {
            camelContextProvider = arg;
        } else {
            __IM.onSet(this, "camelContextProvider", arg);
        }
    }

    CamelContext __getcontext() {
        if (! context_b) {
            return context;
        }
        return (CamelContext) __IM.onGet(this, "context");
    }


    void __setcontext(CamelContext arg) {
        if (! context_b) {
            context = arg;
        } else {
            __IM.onSet(this, "context", arg);
        }
    }

    List __gethandlers() {
        if (! handlers_b) {
            return handlers;
        }
        return (List) __IM.onGet(this, "handlers");
    }


    void __sethandlers(List arg) {
        if (! handlers_b) {
            handlers = arg;
        } else {
            __IM.onSet(this, "handlers", arg);
        }
    }
    /**
     * True when the manager registered start; the other boolean fields named after methods play
     * the same role for their own wrappers.
     */
    boolean __start = false;

    /**
     * Each public wrapper calls its private body directly when its flag is false; otherwise it
     * brackets the call with onEntry and onExit, passes any Throwable to onError and rethrows it.
     */
    void start() throws Exception {
        if (! __start) {
            __start();
            return;
        }
        try {
            __IM.onEntry(this, "start", new Object[]  {   });
            __start();
            __IM.onExit(this, "start", null);
        } catch (Throwable throwable) {
            __IM.onError(this, "start", throwable);
            throw throwable;
        }
    }


    /**
     * Runs on validation, and the order matters: both components must be registered before
     * addRoutes because the routes use alex:, and the context must be started before any message
     * is sent through a direct: endpoint.
     */
    @Validate
    private void __start() throws Exception {

    __setdocQueue(__getroute().getDocQueue());
    __setcontext(new DefaultCamelContext());
    // The activemq component comes from the shared provider while alex comes from the document, so
    // each instance's alex:defaultOut talks to its own document.
    __getcontext().addComponent("activemq", __getcamelContextProvider().getComponent("activemq"));
    __getcontext().addComponent("alex", __getroute().getAlexComponent());
    // addRoutes calls configure on this builder and ties the builder to this context, which is why
    // __run and __getDocumentText can use getContext().
    __getcontext().addRoutes(this);
    __getcontext().start();
    // The handler is added only after start, so dispatched messages find the routes running; the
    // metadata request that follows goes through direct:getUserID in the calling thread with an
    // inOut step, so validation waits for the client's reply.
    __getroute().addMessageHandler(this);
    //Request the document metadata from the client
    __getcontext().createProducerTemplate().sendBody("direct:getUserID", new GetDocumentMeta());
    }
    boolean __stop = false;

    void stop() throws Exception {
        if (! __stop) {
            __stop();
            return;
        }
        try {
            __IM.onEntry(this, "stop", new Object[]  {   });
            __stop();
            __IM.onExit(this, "stop", null);
        } catch (Throwable throwable) {
            __IM.onError(this, "stop", throwable);
            throw throwable;
        }
    }


    @Invalidate
    private void __stop() throws Exception {

    // The Camel context is stopped and the handler registered on route in __start is removed.
    __getcontext().stop();
    __getroute().removeMessageHandler(this);
    }


    /**
     * With no manager, every field and method is used directly, and handlers gets its empty list.
     */
    public PlanetaryDocInstance() {
        this(null);
    }

    /**
     * The manager is set up first so that, when handlers is registered, the initial list is stored
     * through __IM.onSet.
     */
    private PlanetaryDocInstance(InstanceManager __IM)
    {
        __setInstanceManager(__IM);
        __sethandlers(new ArrayList<PlanetaryAutocompleteHandler>());
    }
    boolean __getFreeAvailableKeys$org_apache_camel_Exchange = false;

    public List<String> getFreeAvailableKeys(Exchange exchange) {
        if (! __getFreeAvailableKeys$org_apache_camel_Exchange) {
            return __getFreeAvailableKeys(exchange);
        }
        try {
            __IM.onEntry(this, "getFreeAvailableKeys$org_apache_camel_Exchange", new Object[] { exchange });
            List<String> result = __getFreeAvailableKeys(exchange);
            __IM.onExit(this, "getFreeAvailableKeys$org_apache_camel_Exchange", result);
            return result;
        } catch (Throwable throwable) {
            __IM.onError(this, "getFreeAvailableKeys$org_apache_camel_Exchange", throwable);
            throw throwable;
        }
    }


    private List<String> __getFreeAvailableKeys(Exchange exchange) {
        List<HashMap<String, String>> taken_keys = exchange.getIn().getBody(List.class);
        HashSet<String> taken = new HashSet<String>();
        for(HashMap<String, String> taken_key: taken_keys) {
            taken.add(taken_key.get("key"));
        }
        return new ArrayList<String>();
    }
    boolean __getNewMHW$java_util_List$java_lang_Long = false;

    public String getNewMHW(List<String> keys, @Property("uid") Long uid) {
        if (! __getNewMHW$java_util_List$java_lang_Long) {
            return __getNewMHW(keys, uid);
        }
        try {
            __IM.onEntry(this, "getNewMHW$java_util_List$java_lang_Long", new Object[] { keys, uid });
            String result = __getNewMHW(keys, uid);
            __IM.onExit(this, "getNewMHW$java_util_List$java_lang_Long", result);
            return result;
        } catch (Throwable throwable) {
            __IM.onError(this, "getNewMHW$java_util_List$java_lang_Long", throwable);
            throw throwable;
        }
    }


    /**
     * Picks the first key, or null for an empty list; for keys [k1, k2] it returns k1, and a null
     * list throws NullPointerException from size().
     */
    private String __getNewMHW(List<String> keys, Long uid) {
        if(keys.size() == 0) {
            return null;
        }
        return keys.get(0);
    }
    boolean __processSessionID$info_obsanix_sally_comm_planetaryclient_GetDocumentMetaResponse = false;

    public Long processSessionID(GetDocumentMetaResponse body) {
        if (! __processSessionID$info_obsanix_sally_comm_planetaryclient_GetDocumentMetaResponse) {
            return __processSessionID(body);
        }
        try {
            __IM.onEntry(this, "processSessionID$info_obsanix_sally_comm_planetaryclient_GetDocumentMetaResponse", new Object[] { body });
            Long result = __processSessionID(body);
            __IM.onExit(this, "processSessionID$info_obsanix_sally_comm_planetaryclient_GetDocumentMetaResponse", result);
            return (result);
        } catch (Throwable throwable) {
            __IM.onError(this, "processSessionID$info_obsanix_sally_comm_planetaryclient_GetDocumentMetaResponse", throwable);
            throw throwable;
        }
    }


    /**
     * Called by the direct:getUserID route with the unmarshalled reply; it stores the file path,
     * and its Long return value becomes the message body that the route hands to setUserID.
     */
    private Long __processSessionID(GetDocumentMetaResponse body) {
        __setdocPath(body.getFilepath());
        return 3L;
    }
    boolean __setUserID$java_lang_Long = false;

    public void setUserID(Long body) {
        if (! __setUserID$java_lang_Long) {
            __setUserID(body);
            return;
        }
        try {
            __IM.onEntry(this, "setUserID$java_lang_Long", new Object[] { body });
            __setUserID(body);
            __IM.onExit(this, "setUserID$java_lang_Long", null);
        } catch (Throwable throwable) {
            __IM.onError(this, "setUserID$java_lang_Long", throwable);
            throw throwable;
        }
    }


    /**
     * Stores the body produced by processSessionID as uid, through the service-property setter.
     */
    private void __setUserID(Long body) {
        __setuid(body);
    }
    boolean __configure = false;

    public void configure() throws Exception {
        if (! __configure) {
            __configure();
            return;
        }
        try {
            __IM.onEntry(this, "configure", new Object[]  {   });
            __configure();
            __IM.onExit(this, "configure", null);
        } catch (Throwable throwable) {
            __IM.onError(this, "configure", throwable);
            throw throwable;
        }
    }


    /**
     * The data format for the planetaryclient namespace is loaded with this class's loader and
     * shared by all four routes for both marshal and unmarshal.
     */
    private void __configure() throws Exception {

        DataFormat dataFormat = CommUtils.getDataFormat("planetaryclient", this.getClass().getClassLoader());

        // Request-reply route used by __start: the GetDocumentMeta is marshalled and sent over
        // alex:defaultOut with inOut so the reply replaces the body; it is then unmarshalled and
        // passed through processSessionID and setUserID in that order.
        from("direct:getUserID").marshal(dataFormat)
                .inOut("alex:defaultOut")
                .unmarshal(dataFormat)
                .bean(method(this, "processSessionID"))
                .bean(method(this, "setUserID"));

        // One-way send used by newService and stopService; no reply is awaited.
        from("direct:sendToPlanetaryClient").marshal(dataFormat).to("alex:defaultOut");

        // Request-reply route used by __getDocumentText; the unmarshalled reply is the exchange's
        // resulting message.
        from("direct:sendInOut").marshal(dataFormat).inOut("alex:defaultOut").unmarshal(dataFormat);

        // Entry point for the exchanges cloned in run: only XML in the planetaryclient namespace
        // is unmarshalled, and only an AutocompleteRequest body is answered; that answer is
        // marshalled, logged with headers and returned by SendReply, while the otherwise branch
        // stops the exchange so nothing is sent on that path.
        from("direct:processMessage")
                .choice().when(new XMLMessageNamespace("planetaryclient")).unmarshal(dataFormat)
                .choice().when(new BodyHasType(AutocompleteRequest.class)).bean(method(this, "processAutocompleteRequest")).marshal(dataFormat)
                .to("log:PlanetaryDocInstance?showHeaders=true")
                .process(new SendReply())
                .endChoice()
                .otherwise().stop();

    }
    boolean __processAutocompleteRequest$org_apache_camel_Exchange = false;

    /**
     * Invoked as a bean from direct:processMessage with the whole exchange, so it can set the out
     * message or stop the route itself.
     */
    public void processAutocompleteRequest(Exchange exchange) {
        if (! __processAutocompleteRequest$org_apache_camel_Exchange) {
            __processAutocompleteRequest(exchange);
            return;
        }
        try {
            __IM.onEntry(this, "processAutocompleteRequest$org_apache_camel_Exchange", new Object[] { exchange });
            __processAutocompleteRequest(exchange);
            __IM.onExit(this, "processAutocompleteRequest$org_apache_camel_Exchange", null);
        } catch (Throwable throwable) {
            __IM.onError(this, "processAutocompleteRequest$org_apache_camel_Exchange", throwable);
            throw throwable;
        }
    }


    /**
     * Each handler gets the same AutocompleteRequest from the in body, and its suggestions are
     * appended in handler order; if handler A returns [x] and B returns [y, z], the reply holds
     * [x, y, z].
     */
    private void __processAutocompleteRequest(Exchange exchange) {
        AutocompleteResponse acr = new AutocompleteResponse();
        for(PlanetaryAutocompleteHandler pah: (List<PlanetaryAutocompleteHandler>) __gethandlers()) {
            AutocompleteResponse resp = pah.doAutocomplete(exchange.getIn().getBody(AutocompleteRequest.class));
            acr.getSuggestion().addAll(resp.getSuggestion());
        }
        // With no handlers or no suggestions, the ROUTE_STOP property ends the route, so the
        // marshal, log and SendReply steps are skipped and the client gets no answer.
        if(acr.getSuggestion().size() ==0) {
            exchange.setProperty(Exchange.ROUTE_STOP, true);
        } else {
            // The reply goes on the out message with the in headers copied onto it, so the answer
            // keeps the request's headers.
            exchange.getOut().setBody(acr);
            exchange.getOut().setHeaders(exchange.getIn().getHeaders());
        }
    }
    boolean __newService$info_obsanix_sally_comm_planetaryclient_NewService = false;

    public void newService(NewService service) {
        if (! __newService$info_obsanix_sally_comm_planetaryclient_NewService) {
            __newService(service);
            return;
        }
        try {
            __IM.onEntry(this, "newService$info_obsanix_sally_comm_planetaryclient_NewService", new Object[] { service });
            __newService(service);
            __IM.onExit(this, "newService$info_obsanix_sally_comm_planetaryclient_NewService", null);
        } catch (Throwable throwable) {
            __IM.onError(this, "newService$info_obsanix_sally_comm_planetaryclient_NewService", throwable);
            throw throwable;
        }
    }


    /**
     * Sends the NewService over the one-way route; like __stopService, it needs the context
     * started by __start.
     */
    private void __newService(NewService service) {
        __getcontext().createProducerTemplate().sendBody("direct:sendToPlanetaryClient", service);
    }
    boolean __stopService$info_obsanix_sally_comm_planetaryclient_RemoveService = false;

    public void stopService(RemoveService service) {
        if (! __stopService$info_obsanix_sally_comm_planetaryclient_RemoveService) {
            __stopService(service);
            return;
        }
        try {
            __IM.onEntry(this, "stopService$info_obsanix_sally_comm_planetaryclient_RemoveService", new Object[] { service });
            __stopService(service);
            __IM.onExit(this, "stopService$info_obsanix_sally_comm_planetaryclient_RemoveService", null);
        } catch (Throwable throwable) {
            __IM.onError(this, "stopService$info_obsanix_sally_comm_planetaryclient_RemoveService", throwable);
            throw throwable;
        }
    }


    private void __stopService(RemoveService service) {
        __getcontext().createProducerTemplate().sendBody("direct:sendToPlanetaryClient", service);
    }
    boolean __getPlanetaryDoc = false;

    public SallyDoc getPlanetaryDoc() {
        if (! __getPlanetaryDoc) {
            return __getPlanetaryDoc();
        }
        try {
            __IM.onEntry(this, "getPlanetaryDoc", new Object[]  {   });
            SallyDoc result = __getPlanetaryDoc();
            __IM.onExit(this, "getPlanetaryDoc", result);
            return result;
        } catch (Throwable throwable) {
            __IM.onError(this, "getPlanetaryDoc", throwable);
            throw throwable;
        }
    }


    /**
     * Returns the document held in route, the same object __start registered with.
     */
    private SallyDoc __getPlanetaryDoc() {
        return __getroute();
    }
    boolean __addAutocompleteHandler$info_obsanix_sally4_planetarybase_PlanetaryAutocompleteHandler = false;

    public void addAutocompleteHandler(PlanetaryAutocompleteHandler handler) {
        if (! __addAutocompleteHandler$info_obsanix_sally4_planetarybase_PlanetaryAutocompleteHandler) {
            __addAutocompleteHandler(handler);
            return;
        }
        try {
            __IM.onEntry(this, "addAutocompleteHandler$info_obsanix_sally4_planetarybase_PlanetaryAutocompleteHandler", new Object[] { handler });
            __addAutocompleteHandler(handler);
            __IM.onExit(this, "addAutocompleteHandler$info_obsanix_sally4_planetarybase_PlanetaryAutocompleteHandler", null);
        } catch (Throwable throwable) {
            __IM.onError(this, "addAutocompleteHandler$info_obsanix_sally4_planetarybase_PlanetaryAutocompleteHandler", throwable);
            throw throwable;
        }
    }


    private void __addAutocompleteHandler(PlanetaryAutocompleteHandler handler) {
        __gethandlers().add(handler);
    }
    boolean __removeAutocompleteHandler$info_obsanix_sally4_planetarybase_PlanetaryAutocompleteHandler = false;

    public void removeAutocompleteHandler(PlanetaryAutocompleteHandler handler) {
        if (! __removeAutocompleteHandler$info_obsanix_sally4_planetarybase_PlanetaryAutocompleteHandler) {
            __removeAutocompleteHandler(handler);
            return;
        }
        try {
            __IM.onEntry(this, "removeAutocompleteHandler$info_obsanix_sally4_planetarybase_PlanetaryAutocompleteHandler", new Object[] { handler });
            __removeAutocompleteHandler(handler);
            __IM.onExit(this, "removeAutocompleteHandler$info_obsanix_sally4_planetarybase_PlanetaryAutocompleteHandler", null);
        } catch (Throwable throwable) {
            __IM.onError(this, "removeAutocompleteHandler$info_obsanix_sally4_planetarybase_PlanetaryAutocompleteHandler", throwable);
            throw throwable;
        }
    }


    private void __removeAutocompleteHandler(PlanetaryAutocompleteHandler handler) {
        __gethandlers().remove(handler);
    }
    boolean __run$info_obsanix_sally4_docmanager_IActionAcceptor = false;

    public boolean run(IActionAcceptor acceptor) {
        if (! __run$info_obsanix_sally4_docmanager_IActionAcceptor) {
            return __run(acceptor);
        }
        try {
            __IM.onEntry(this, "run$info_obsanix_sally4_docmanager_IActionAcceptor", new Object[] { acceptor });
            boolean result = __run(acceptor);
            __IM.onExit(this, "run$info_obsanix_sally4_docmanager_IActionAcceptor", result == true ? Boolean.TRUE : Boolean.FALSE);
            return (result);
        } catch (Throwable throwable) {
            __IM.onError(this, "run$info_obsanix_sally4_docmanager_IActionAcceptor", throwable);
            throw throwable;
        }
    }


    /**
     * A clone of the acceptor's exchange is routed rather than the acceptor's own; the result is
     * false whatever happens in the route.
     */
    private boolean __run(IActionAcceptor acceptor) {
        //! Send the incoming exchange to the processor to handle it.
        getContext().createProducerTemplate().send("direct:processMessage", acceptor.cloneExchange());
        return false;
    }
    boolean __getDocID = false;

    public String getDocID() {
        if (! __getDocID) {
            return __getDocID();
        }
        try {
            __IM.onEntry(this, "getDocID", new Object[]  {   });
            String result = __getDocID();
            __IM.onExit(this, "getDocID", result);
            return result;
        } catch (Throwable throwable) {
            __IM.onError(this, "getDocID", throwable);
            throw throwable;
        }
    }


    /**
     * The document id is the queue name copied from route in __start; it is null before
     * validation.
     */
    private String __getDocID() {
        return __getdocQueue();
    }
    boolean __getUserID = false;

    public long getUserID() {
        if (! __getUserID) {
            return __getUserID();
        }
        try {
            __IM.onEntry(this, "getUserID", new Object[]  {   });
            long result = __getUserID();
            __IM.onExit(this, "getUserID", new Long(result));
            return result;
        } catch (Throwable throwable) {
            __IM.onError(this, "getUserID", throwable);
            throw throwable;
        }
    }


    /**
     * Unboxes uid, so it throws NullPointerException if called before setUserID has stored a
     * value.
     */
    private long __getUserID() {
        return __getuid();
    }
    boolean __getDocumentPath = false;

    public String getDocumentPath() {
        if (! __getDocumentPath) {
            return __getDocumentPath();
        }
        try {
            __IM.onEntry(this, "getDocumentPath", new Object[]  {   });
            String result = __getDocumentPath();
            __IM.onExit(this, "getDocumentPath", result);
            return result;
        } catch (Throwable throwable) {
            __IM.onError(this, "getDocumentPath", throwable);
            throw throwable;
        }
    }


    /**
     * Null until processSessionID has stored the path from the metadata reply.
     */
    private String __getDocumentPath() {
        return __getdocPath();
    }
    boolean __getDocumentText = false;

    public String getDocumentText() {
        if (! __getDocumentText) {
            return __getDocumentText();
        }
        try {
            __IM.onEntry(this, "getDocumentText", new Object[]  {   });
            String result = __getDocumentText();
            __IM.onExit(this, "getDocumentText", result);
            return result;
        } catch (Throwable throwable) {
            __IM.onError(this, "getDocumentText", throwable);
            throw throwable;
        }
    }


    private String __getDocumentText() {
    //! Sends an exchange with GetText object to the planetary
    //! Client and returns the text.

    Exchange  exchange = new DefaultExchange(getContext());
    // The GetText request is sent over the request-reply route, and the call blocks until the
    // reply has been unmarshalled.
    exchange.getIn().setBody(new GetText());
    getContext().createProducerTemplate().send("direct:sendInOut", exchange);
    // If the resulting body cannot be converted to GetTextResponse, getBody yields null and the
    // method returns null instead of throwing.
    GetTextResponse response =  exchange.getIn().getBody(GetTextResponse.class);
    if(response == null) {
        return null;
    }
    return response.getText();

    }
    boolean __run$java_lang_Object = false;

    public boolean run(Object obj) {
        if (! __run$java_lang_Object) {
            return __run(obj);
        }
        try {
            __IM.onEntry(this, "run$java_lang_Object", new Object[] { obj });
            boolean result = __run(obj);
            __IM.onExit(this, "run$java_lang_Object", result == true ? Boolean.TRUE : Boolean.FALSE);
            return (result);
        } catch (Throwable throwable) {
            __IM.onError(this, "run$java_lang_Object", throwable);
            throw throwable;
        }
    }


    /**
     * The cast means any object other than an IActionAcceptor throws ClassCastException; the call
     * goes through the public run so that run's manager hooks still apply.
     */
    private boolean __run(Object obj) {
        return run((IActionAcceptor)obj);
    }



    /**
     * Without a manager it returns at once, leaving every flag false so all access is direct.
     * Otherwise it turns on the flag for each field and method name the manager reports; method
     * keys carry the parameter types after $, matching the names the wrappers pass to onEntry.
     */
    private void __setInstanceManager(InstanceManager __IM) {
        if (__IM == null) {
            return;
        }

        this.__IM = __IM;
        Set f = __IM.getRegistredFields();
        if (f != null) {
            if (f.contains("camelContextProvider")) {
                camelContextProvider_b = true;
            }
            if (f.contains("context")) {
                context_b = true;
            }
            if (f.contains("docPath")) {
                docPath_b = true;
            }
            if (f.contains("docQueue")) {
                docQueue_b = true;
            }
            if (f.contains("handlers")) {
                handlers_b = true;
            }
            if (f.contains("route")) {
                route_b = true;
            }
            if (f.contains("uid")) {
                uid_b = true;
            }
        }
        Set m = __IM.getRegistredMethods();
        if (m != null) {
            if (m.contains("start")) {
                __start = true;
            }
            if (m.contains("stop")) {
                __stop = true;
            }
            if (m.contains("getFreeAvailableKeys$org_apache_camel_Exchange")) {
                __getFreeAvailableKeys$org_apache_camel_Exchange = true;
            }
            if (m.contains("getNewMHW$java_util_List$java_lang_Long")) {
                __getNewMHW$java_util_List$java_lang_Long = true;
            }
            if (m.contains("processSessionID$info_obsanix_sally_comm_planetaryclient_GetDocumentMetaResponse")) {
                __processSessionID$info_obsanix_sally_comm_planetaryclient_GetDocumentMetaResponse = true;
            }
            if (m.contains("setUserID$java_lang_Long")) {
                __setUserID$java_lang_Long = true;
            }
            if (m.contains("configure")) {
                __configure = true;
            }
            if (m.contains("processAutocompleteRequest$org_apache_camel_Exchange")) {
                __processAutocompleteRequest$org_apache_camel_Exchange = true;
            }
            if (m.contains("newService$info_obsanix_sally_comm_planetaryclient_NewService")) {
                __newService$info_obsanix_sally_comm_planetaryclient_NewService = true;
            }
            if (m.contains("stopService$info_obsanix_sally_comm_planetaryclient_RemoveService")) {
                __stopService$info_obsanix_sally_comm_planetaryclient_RemoveService = true;
            }
            if (m.contains("getPlanetaryDoc")) {
                __getPlanetaryDoc = true;
            }
            if (m.contains("addAutocompleteHandler$info_obsanix_sally4_planetarybase_PlanetaryAutocompleteHandler")) {
                __addAutocompleteHandler$info_obsanix_sally4_planetarybase_PlanetaryAutocompleteHandler = true;
            }
            if (m.contains("removeAutocompleteHandler$info_obsanix_sally4_planetarybase_PlanetaryAutocompleteHandler")) {
                __removeAutocompleteHandler$info_obsanix_sally4_planetarybase_PlanetaryAutocompleteHandler = true;
            }
            if (m.contains("run$info_obsanix_sally4_docmanager_IActionAcceptor")) {
                __run$info_obsanix_sally4_docmanager_IActionAcceptor = true;
            }
            if (m.contains("getDocID")) {
                __getDocID = true;
            }
            if (m.contains("getUserID")) {
                __getUserID = true;
            }
            if (m.contains("getDocumentPath")) {
                __getDocumentPath = true;
            }
            if (m.contains("getDocumentText")) {
                __getDocumentText = true;
            }
            if (m.contains("run$java_lang_Object")) {
                __run$java_lang_Object = true;
            }
        }
    }

    /**
     * Returns the manager, which is null for an instance built with the public constructor.
     */
    public ComponentInstance getComponentInstance() {
        return __IM;
    }
}
