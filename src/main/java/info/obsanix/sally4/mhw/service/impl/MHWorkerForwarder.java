/*
 * Forwards document lifecycle events and messages from bound SallyDoc services to an MHWorker
 * endpoint through a private Camel context. Documents bound before doStart wait in startup.
 * doStart builds the context, starts the routes defined in doConfigure and creates the producer,
 * then sends each waiting document, and each later bind, through addNewDoc; unbinds go through
 * removeDoc. addNewDoc announces planetaryclient documents with a NewDocument event and attaches a
 * handler that pushes each of that document's messages into direct:sendMHW or direct:sallymsg.
 * Field reads and writes, and each public entry method, go through the InstanceManager when the
 * matching name is registered there, and use the plain field or private body otherwise.
 */
package info.obsanix.sally4.mhw.service.impl;

import info.obsanix.sally.comm.mhworker.NewDocument;
import info.obsanix.sally.comm.mhworker.RemoveDocument;
import info.obsanix.sally4.core.CamelContextProvider;
import info.obsanix.sally4.docmanager.IGenericMessageHandler;
import info.obsanix.sally4.docmanager.Message;
import info.obsanix.sally4.docmanager.SallyDoc;
import info.obsanix.sally4.marshalling.CommUtils;
import info.obsanix.sally4.predicates.XMLMessageNamespace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.spi.DataFormat;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Unbind;
import org.apache.felix.ipojo.annotations.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards all messages to MHWorker from the LMHClients (received as SallyDoc services)
 *
 */
@Component
public class MHWorkerForwarder extends RouteBuilder implements Pojo
{
	/**
	 * Set only by _setInstanceManager; stays null after the public constructor, which leaves every
	 * managed flag false.
	 */
	InstanceManager instanceManager;

	boolean managedRunActionAcceptor;

	boolean managedRunObject;

	/**
	 * Each managed flag becomes true only in _setInstanceManager, when the manager lists the
	 * matching field or method name; while it is false, the accessor or entry method below
	 * bypasses the manager.
	 */
	private boolean managedGlobalContext;

	@Requires
	CamelContextProvider globalContext;

	private boolean managedMhwRoute;

	/**
	 * Supplies the Camel component registered as "mhw" in doStart, which the mhw:default URIs of
	 * all three routes resolve to.
	 */
	@Requires(id="mhw", filter="(filterThatWillNeverSucceed=1)")
	SallyDoc mhwRoute;

	private boolean managedStartup;

	/**
	 * Holds documents bound while started is false; doStart forwards them once the producer
	 * exists.
	 */
	List<SallyDoc> startup;

	private boolean managedStarted;

	/**
	 * Switches binds and unbinds from editing the startup list to sending events.
	 */
	boolean started;

	private boolean managedLog;

	Logger log;

	private boolean managedContext;

	/**
	 * Created in doStart and stopped in doStop; message handlers also use it to create exchanges
	 * on the direct endpoints.
	 */
	CamelContext context;

	private boolean managedProducer;

	ProducerTemplate producer;

	boolean managedAddNewDoc;

	boolean managedRemoveDoc;

	boolean managedBindLMHClient;

	boolean managedUnbindLMHClient;

	boolean managedStart;

	boolean managedStop;

	boolean managedConfigure;

	/**
	 * Each read/write pair below returns or stores the plain field unless the field is registered,
	 * in which case the value comes from or goes to the InstanceManager.
	 */
	CamelContextProvider readGlobalContext() {
		if (! managedGlobalContext) {
			return globalContext;
		} else {
			return (CamelContextProvider) instanceManager.onGet(this,"globalContext");
		}
	}

	void writeGlobalContext(CamelContextProvider newValue) {
		if (! managedGlobalContext) {
			globalContext = newValue;
		} else {
			instanceManager.onSet(this,"globalContext",newValue);
		}
	}

	SallyDoc readMhwRoute() {
		if (! managedMhwRoute) {
			return mhwRoute;
		} else {
			return (SallyDoc) instanceManager.onGet(this,"mhwRoute");
		}
	}

	void writeMhwRoute(SallyDoc newValue) {
		if (! managedMhwRoute) {
			mhwRoute = newValue;
		} else {
			instanceManager.onSet(this,"mhwRoute",newValue);
		}
	}

	List<SallyDoc> readStartup() {
		if (! managedStartup) {
			return startup;
		} else {
			return (List<SallyDoc>) instanceManager.onGet(this,"startup");
		}
	}

	void writeStartup(List<SallyDoc> newValue) {
		if (! managedStartup) {
			startup = newValue;
		} else {
			instanceManager.onSet(this,"startup",newValue);
		}
	}

	boolean readStarted() {
		if (! managedStarted) {
			return started;
		} else {
			// The result is cast to Boolean and unboxed, so a null from the manager would throw a
			// NullPointerException here.
			return (Boolean) instanceManager.onGet(this,"started");
		}
	}

	void writeStarted(boolean newValue) {
		if (! managedStarted) {
			started = newValue;
		} else {
			// Boxed because onSet takes an Object.
			instanceManager.onSet(this,"started",new Boolean(newValue));
		}
	}

	Logger readLog() {
		if (! managedLog) {
			return log;
		} else {
			return (Logger) instanceManager.onGet(this,"log");
		}
	}

	void writeLog(Logger newValue) {
		if (! managedLog) {
			log = newValue;
		} else {
			instanceManager.onSet(this,"log",newValue);
		}
	}

	CamelContext readContext() {
		if (! managedContext) {
			return context;
		} else {
			return (CamelContext) instanceManager.onGet(this,"context");
		}
	}

	void writeContext(CamelContext newValue) {
		if (! managedContext) {
			context = newValue;
		} else {
			instanceManager.onSet(this,"context",newValue);
		}
	}

	ProducerTemplate readProducer() {
		if (! managedProducer) {
			return producer;
		} else {
			return (ProducerTemplate) instanceManager.onGet(this,"producer");
		}
	}

	void writeProducer(ProducerTemplate newValue) {
		if (! managedProducer) {
			producer = newValue;
		} else {
			instanceManager.onSet(this,"producer",newValue);
		}
	}

	public MHWorkerForwarder()
	{
		this(null);
	}

	/**
	 * The manager is set first so the writes that follow already go through the manager when the
	 * fields are registered; the component begins with an empty startup list and not started.
	 */
	private MHWorkerForwarder(InstanceManager __manager)
	{
		_setInstanceManager(__manager);
		writeStartup(new ArrayList<SallyDoc>());
		writeStarted(false);
		// Logger object
		writeLog(LoggerFactory.getLogger(this.getClass()));
	}

	/**
	 * Called by iPojo once a LocalMessageHandlerClient is bound.
	 */
	public void bindLMHClient(SallyDoc doc)
	{
		// The unmanaged path calls the body directly. The managed path wraps it in onEntry and
		// onExit; on any Throwable, onError is reported instead of onExit and the error is
		// rethrown. The other entry methods follow the same pattern.
		if(! managedBindLMHClient)
		{
			doBindLMHClient(doc);
			return;
		}
		try
		{
			instanceManager.onEntry(this,"bindLMHClient$info_obsanix_sally4_docmanager_SallyDoc",new Object[]{doc});
			doBindLMHClient(doc);
			instanceManager.onExit(this,"bindLMHClient$info_obsanix_sally4_docmanager_SallyDoc",null);
		}
		catch(Throwable e)
		{
			instanceManager.onError(this,"bindLMHClient$info_obsanix_sally4_docmanager_SallyDoc",e);
			throw e;
		}
	}

	@Bind(id="envdocs", aggregate=true, filter="(filterThatWillNeverSucceed=1)")
	private void doBindLMHClient(SallyDoc doc)
	{
		// A document bound before doStart is only queued and is announced at the end of doStart;
		// one bound afterwards is announced immediately.
		if(readStarted())
			addNewDoc(doc);
		else
			readStartup().add(doc);
	}

	/**
	 * Called when a LMHClient is unregistered. Removes the correspondent document from the MHWorker
	 */
	public void unbindLMHClient(SallyDoc doc)
	{
		if(! managedUnbindLMHClient)
		{
			doUnbindLMHClient(doc);
			return;
		}
		try
		{
			instanceManager.onEntry(this,"unbindLMHClient$info_obsanix_sally4_docmanager_SallyDoc",new Object[]{doc});
			doUnbindLMHClient(doc);
			instanceManager.onExit(this,"unbindLMHClient$info_obsanix_sally4_docmanager_SallyDoc",null);
		}
		catch(Throwable e)
		{
			instanceManager.onError(this,"unbindLMHClient$info_obsanix_sally4_docmanager_SallyDoc",e);
			throw e;
		}
	}

	@Unbind(id="envdocs", aggregate=true, filter="(filterThatWillNeverSucceed=1)")
	private void doUnbindLMHClient(SallyDoc doc)
	{
		// Before start, dropping the document from startup means it is never announced;
		// List.remove drops the first element equal to it.
		if(readStarted())
			removeDoc(doc);
		else
			readStartup().remove(doc);
	}

	void start() throws Exception
	{
		if(! managedStart)
		{
			doStart();
			return;
		}
		try
		{
			instanceManager.onEntry(this,"start",new Object[0]);
			doStart();
			instanceManager.onExit(this,"start",null);
		}
		catch(Throwable e)
		{
			instanceManager.onError(this,"start",e);
			throw e;
		}
	}

	/**
	 * Runs on validation, so mhwRoute and globalContext are read here rather than in the
	 * constructor.
	 */
	@Validate
	private void doStart() throws Exception
	{
		CamelContext toStart = new DefaultCamelContext();
		writeContext(toStart);
		// The activemq component is shared from the global context instead of being created for
		// this context.
		toStart.addComponent("activemq", readGlobalContext().getComponent("activemq"));
		toStart.addComponent("mhw", readMhwRoute().getAlexComponent());
		// addRoutes(this) makes Camel call configure, so the routes exist before the context
		// starts.
		toStart.addRoutes(this);
		toStart.start();
		// one producer template sends every message and event of this forwarder
		writeProducer(toStart.createProducerTemplate());
		// started is set only after the producer is stored, so a bind that sees started true never
		// finds a null producer.
		writeStarted(true);
		// documents bound before validation are forwarded now
		for(SallyDoc doc : readStartup())
			addNewDoc(doc);
	}

	void stop() throws Exception
	{
		if(! managedStop)
		{
			doStop();
			return;
		}
		try
		{
			instanceManager.onEntry(this,"stop",new Object[0]);
			doStop();
			instanceManager.onExit(this,"stop",null);
		}
		catch(Throwable e)
		{
			instanceManager.onError(this,"stop",e);
			throw e;
		}
	}

	private void doStop() throws Exception
	{
		// Only the context is stopped; started stays true and the producer is kept.
		readContext().stop();
	}

	@Override
	public void configure() throws Exception
	{
		if(! managedConfigure)
		{
			doConfigure();
			return;
		}
		try
		{
			instanceManager.onEntry(this,"configure",new Object[0]);
			doConfigure();
			instanceManager.onExit(this,"configure",null);
		}
		catch(Throwable e)
		{
			instanceManager.onError(this,"configure",e);
			throw e;
		}
	}

	private void doConfigure() throws Exception
	{
		// The data format is looked up with this class's loader and used by all three routes.
		DataFormat mhworker = CommUtils.getDataFormat("mhworker", getClass().getClassLoader());
		
		// Request-reply route: the marshalled message goes InOut to the MHWorker.
		from("direct:sendMHW")
		.marshal(mhworker)
		.inOut("mhw:default");

		// Only messages matched by XMLMessageNamespace("planetaryclient") reach MHMessageEmbedder
		// and the worker; the choice has no otherwise branch, so any other message is only logged
		// by the first log step.
		from("direct:sallymsg")
		.to("log:MHWServiceImpl1?showHeaders")
		.choice()
		.when(new XMLMessageNamespace("planetaryclient"))
		.process(new MHMessageEmbedder())
		.marshal(mhworker)
		.to("log:MHWServiceImpl?showHeaders")
		.inOnly("mhw:default");
		
		// Fire-and-forget route used for NewDocument and RemoveDocument events.
		from("direct:sendMHWEvent")
		.marshal(mhworker)
		.inOnly("mhw:default")
		;
	}

	/**
	 * Sends an event with no reply to the MHWorker telling it to remove this document.
	 */
	public void removeDoc(SallyDoc doc)
	{
		if(! managedRemoveDoc)
		{
			doRemoveDoc(doc);
			return;
		}
		try
		{
			instanceManager.onEntry(this,"removeDoc$info_obsanix_sally4_docmanager_SallyDoc",new Object[]{doc});
			doRemoveDoc(doc);
			instanceManager.onExit(this,"removeDoc$info_obsanix_sally4_docmanager_SallyDoc",null);
		}
		catch(Throwable e)
		{
			instanceManager.onError(this,"removeDoc$info_obsanix_sally4_docmanager_SallyDoc",e);
			throw e;
		}
	}

	private void doRemoveDoc(SallyDoc doc)
	{
		// Documents without planetaryclient support are ignored, matching doAddNewDoc, so removal
		// events are sent only for the same kind of document that gets announced.
		if(doc.supports("planetaryclient"))
		{
			RemoveDocument remDoc = new RemoveDocument();
			remDoc.setDocqueue(doc.getDocQueue());
			readProducer().sendBody("direct:sendMHWEvent", remDoc);
		}
	}

	/**
	 * Helper method that sends an event to the MHWorker announcing this LMHC's docqueue
	 * and interfaces.
	 *
	 * After sending the event to the MHWorker, this method adds a message handler to the document.
	 */
	public void addNewDoc(SallyDoc doc)
	{
		if(! managedAddNewDoc)
		{
			doAddNewDoc(doc);
			return;
		}
		try
		{
			instanceManager.onEntry(this,"addNewDoc$info_obsanix_sally4_docmanager_SallyDoc",new Object[]{doc});
			doAddNewDoc(doc);
			instanceManager.onExit(this,"addNewDoc$info_obsanix_sally4_docmanager_SallyDoc",null);
		}
		catch(Throwable e)
		{
			instanceManager.onError(this,"addNewDoc$info_obsanix_sally4_docmanager_SallyDoc",e);
			throw e;
		}
	}

	private void doAddNewDoc(SallyDoc doc)
	{
		if(doc.supports("planetaryclient"))
		{
			NewDocument newDoc = new NewDocument();
			newDoc.setDocqueue(doc.getDocQueue());
			// The document's interface array is copied into the event's interface list.
			newDoc.getInterfaces().addAll(Arrays.asList(doc.getInterfaces()));
			
			readProducer().sendBody("direct:sendMHWEvent", newDoc);
			
			readLog().info("Adding message handler to " + doc.getDocQueue());
			// The handler is attached after the event is sent and runs for each message the
			// document handles, stamping qName as the sender.
			doc.addMessageHandler(new IGenericMessageHandler(){
				@Override
				public void handle(Message msg, String qName)
				{
					msg.getHeader().setFrom(qName);
					Exchange exchange = null;
					// A message with a replywith header expects an answer and goes InOut to
					// direct:sendMHW; everything else goes InOnly to direct:sallymsg.
					if(msg.hasHeader("replywith"))
					{
						exchange = readContext().getEndpoint("direct:sendMHW").createExchange(ExchangePattern.InOut);
					}
					else
					{
						exchange = readContext().getEndpoint("direct:sallymsg").createExchange(ExchangePattern.InOnly);
					}
					// The message type travels as a header next to the message body.
					exchange.getIn().setHeader(CommUtils.HEADER_TYPE, msg.getType());
					exchange.getIn().setBody(msg);
					readProducer().send(exchange);
				}
			});
		}
	}

	/**
	 * With a null manager nothing is marked managed; a null field or method set leaves that whole
	 * group unmanaged.
	 */
	private void _setInstanceManager(InstanceManager __manager)
	{
		if(__manager == null)
		{
			return ;
		}
		instanceManager = __manager;
		Set __fields = instanceManager.getRegistredFields();
		if(__fields != null)
		{
			if(__fields.contains("context"))
			{
				managedContext = true;
			}
			if(__fields.contains("globalContext"))
			{
				managedGlobalContext = true;
			}
			if(__fields.contains("producer"))
			{
				managedProducer = true;
			}
			if(__fields.contains("log"))
			{
				managedLog = true;
			}
			if(__fields.contains("mhwRoute"))
			{
				managedMhwRoute = true;
			}
			if(__fields.contains("started"))
			{
				managedStarted = true;
			}
			if(__fields.contains("startup"))
			{
				managedStartup = true;
			}
		}
		Set __methods = instanceManager.getRegistredMethods();
		if(__methods != null)
		{
			if(__methods.contains("1___run$info_obsanix_sally4_docmanager_IActionAcceptor"))
			{
				managedRunActionAcceptor = true;
			}
			if(__methods.contains("1___run$java_lang_Object"))
			{
				managedRunObject = true;
			}
			if(__methods.contains("addNewDoc$info_obsanix_sally4_docmanager_SallyDoc"))
			{
				managedAddNewDoc = true;
			}
			if(__methods.contains("removeDoc$info_obsanix_sally4_docmanager_SallyDoc"))
			{
				managedRemoveDoc = true;
			}
			if(__methods.contains("bindLMHClient$info_obsanix_sally4_docmanager_SallyDoc"))
			{
				managedBindLMHClient = true;
			}
			if(__methods.contains("unbindLMHClient$info_obsanix_sally4_docmanager_SallyDoc"))
			{
				managedUnbindLMHClient = true;
			}
			if(__methods.contains("start"))
			{
				managedStart = true;
			}
			if(__methods.contains("stop"))
			{
				managedStop = true;
			}
			if(__methods.contains("configure"))
			{
				managedConfigure = true;
			}
		}
	}

	/**
	 * Returns the manager, which is null when the public constructor was used.
	 */
	public ComponentInstance getComponentInstance()
	{
		return instanceManager;
	}
}
