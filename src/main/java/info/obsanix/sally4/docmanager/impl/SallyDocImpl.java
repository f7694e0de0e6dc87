/*
 * Runs one document's messaging for a Sally client as an iPOJO component. When validated, it
 * builds its own Camel context and registers three components: activemq and sallyservlet from the
 * shared provider, and an "alex" component over the document's two queues. It then installs two
 * routes. The first is a heartbeat loop that every 60 seconds sends a marshalled heartbeat to
 * alex:default and re-arms on a reply. If that heartbeat times out, it turns the controller state
 * off. The second receives on alex:defaultin and hands each message to the registered handlers and
 * then to the event bus. Every stored field goes through read/write accessors, and every public
 * method checks a flag that routes the call through the instance manager when the manager
 * registered it.
 */
package info.obsanix.sally4.docmanager.impl;

import info.obsanix.sally.comm.core.Heartbeatrequest;
import info.obsanix.sally4.components.ProducerConsumerSplitterComponent;
import info.obsanix.sally4.core.CamelContextProvider;
import info.obsanix.sally4.docmanager.IActionAcceptor;
import info.obsanix.sally4.marshalling.CommUtils;
import info.obsanix.sally4.os.events.EventBusContext;
import info.obsanix.sally4.processors.TypedCallback;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.HashSet;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ExchangeTimedOutException;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.spi.DataFormat;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Provides;
import org.slf4j.Logger;

/**
 * Published under both the document and client service interfaces, so one instance fills both
 * roles; it is also the RouteBuilder that its own context loads in doStart.
 */
@Component(name="SallyDocFactory")
@Provides(specifications={
	info.obsanix.sally4.docmanager.SallyDoc.class,
	info.obsanix.sally4.registration.SallyClient.class
})
public class SallyDocImpl extends org.apache.camel.builder.RouteBuilder implements info.obsanix.sally4.docmanager.SallyDoc, info.obsanix.sally4.registration.SallyClient, org.apache.felix.ipojo.Pojo{

	// Set only by bindInstanceManager; it stays null for objects built through the public
	// constructors, which pass a null manager.
	org.apache.felix.ipojo.InstanceManager __IM;
	// Each ...Intercepted flag is set in bindInstanceManager when the manager registered the
	// matching method key; while it is false, the public method calls its do... body directly.
	boolean sendReplyStringIntercepted;
	boolean cloneExchangeIntercepted;
	boolean getReplyToIntercepted;
	boolean getCorrelationIDIntercepted;
	// Each ...Injected flag is true when the manager registered the field's name; the read/write
	// accessors then go through onGet/onSet instead of touching the field.
	private boolean docQueueInjected; 
	// Queue name for the second URI of the alex component, given without the activemq:queue:
	// prefix that getAlexComponent adds.
	@org.apache.felix.ipojo.annotations.Property(name="docQueue")
	String docQueue;
	private boolean environmentidInjected; 
	@org.apache.felix.ipojo.annotations.Property(name="environmentid")
	String environmentid;
	private boolean useridInjected; 
	@org.apache.felix.ipojo.annotations.Property(name="userid")
	String userid;
	private boolean docStateQueueInjected; 
	// Queue name for the first URI of the alex component, also given without the activemq:queue:
	// prefix.
	@org.apache.felix.ipojo.annotations.Property(name="docStateQueue")
	String docStateQueue;
	private boolean interfacesInjected; 
	// Interface names that supports() matches against by exact string equality.
	@org.apache.felix.ipojo.annotations.Property(name="interfaces")
	String[] interfaces;
	private boolean camelContextProviderInjected; 
	@org.apache.felix.ipojo.annotations.Requires
	CamelContextProvider camelContextProvider;
	private boolean stateInjected; 
	// iPOJO controller field: the constructor sets it true, and notifyStop sets it false after a
	// heartbeat reply times out.
	@org.apache.felix.ipojo.annotations.Controller
	private boolean m_state;
	private boolean camelContextInjected; 
	// Created fresh in doStart on each start and stopped by doStop.
	CamelContext camelContext;
	private boolean messageHandlersInjected; 
	// Handlers run by doTriggerOnMessageHandlers; being a HashSet, a handler added twice is kept
	// once and the order they run in is unspecified.
	HashSet<TypedCallback<IActionAcceptor>> messageHandlers;
	private boolean logInjected; 
	Logger log;
	private boolean eventBusInjected; 
	EventBusContext eventBus;
	private boolean producerInjected; 
	// Template created only after the context starts; restartTimer, sendEvent and sendRequest all
	// read it, so they rely on start having run.
	ProducerTemplate producer;
	boolean sendEventIntercepted;
	boolean sendRequestIntercepted;
	boolean getEventBusContextIntercepted;
	boolean getEnvironmentidIntercepted;
	boolean getUseridIntercepted;
	boolean generateHeartbeatIntercepted;
	boolean getDocStateQueueIntercepted;
	boolean getDocQueueIntercepted;
	boolean getInterfacesIntercepted;
	boolean getAlexComponentIntercepted;
	boolean getEnvironmentIDIntercepted;
	boolean getUserIDIntercepted;
	boolean notifyStopIntercepted;
	boolean restartTimerIntercepted;
	boolean configureIntercepted;
	boolean startIntercepted;
	boolean stopIntercepted;
	boolean addMessageHandlerIntercepted;
	boolean removeMessageHandlerIntercepted;
	boolean triggerOnMessageHandlersIntercepted;
	boolean supportsIntercepted;

// Every stored field uses this accessor pair: with no registered field the plain field is read or
// written, otherwise the instance manager supplies the value on reads and receives it on writes.
String  readDocQueue() {
		if(!docQueueInjected){
			return docQueue;
		} else {
			return (String) __IM.onGet(this, "docQueue");
		}
	}	void writeDocQueue(String p) {
		if(!docQueueInjected){
			docQueue = p;
			return;
		}
		__IM.onSet(this, "docQueue", p);
	}	String  readEnvironmentid() {
		if(!environmentidInjected){
			return environmentid;
		} else {
			return (String) __IM.onGet(this, "environmentid");
		}
	}	void writeEnvironmentid(String p) {
		if(!environmentidInjected){
			environmentid = p;
			return;
		}
		__IM.onSet(this, "environmentid", p);
	}	String  readUserid() {
		if(!useridInjected){
			return userid;
		} else {
			return (String) __IM.onGet(this, "userid");
		}
	}	void writeUserid(String p) {
		if(!useridInjected){
			userid = p;
			return;
		}
		__IM.onSet(this, "userid", p);
	}	String  readDocStateQueue() {
		if(!docStateQueueInjected){
			return docStateQueue;
		} else {
			return (String) __IM.onGet(this, "docStateQueue");
		}
	}	void writeDocStateQueue(String p) {
		if(!docStateQueueInjected){
			docStateQueue = p;
			return;
		}
		__IM.onSet(this, "docStateQueue", p);
	}	String[]  readInterfaces() {
		if(!interfacesInjected){
			return interfaces;
		} else {
			return (String[]) __IM.onGet(this, "interfaces");
		}
	}	void writeInterfaces(String[] p) {
		if(!interfacesInjected){
			interfaces = p;
			return;
		}
		__IM.onSet(this, "interfaces", p);
	}	CamelContextProvider  readCamelContextProvider() {
		if(!camelContextProviderInjected){
			return camelContextProvider;
		} else {
			return (CamelContextProvider) __IM.onGet(this, "camelContextProvider");
		}
	}	void writeCamelContextProvider(CamelContextProvider p) {
		if(!camelContextProviderInjected){
			camelContextProvider = p;
			return;
		}
		__IM.onSet(this, "camelContextProvider", p);
	}	boolean  readM_state() {
		if(!stateInjected){
			return m_state;
		} else {
			return ((Boolean) __IM.onGet(this, "m_state")).booleanValue();
		}
	}	void writeM_state(boolean p) {
		if(!stateInjected){
			m_state = p;
			return;
		}
		__IM.onSet(this, "m_state", new Boolean(p));
	}	CamelContext  readCamelContext() {
		if(!camelContextInjected){
			return camelContext;
		} else {
			return (CamelContext) __IM.onGet(this, "camelContext");
		}
	}	void writeCamelContext(CamelContext p) {
		if(!camelContextInjected){
			camelContext = p;
			return;
		}
		__IM.onSet(this, "camelContext", p);
	}	HashSet  readMessageHandlers() {
		if(!messageHandlersInjected){
			return messageHandlers;
		} else {
			return (HashSet) __IM.onGet(this, "messageHandlers");
		}
	}	void writeMessageHandlers(HashSet p) {
		if(!messageHandlersInjected){
			messageHandlers = p;
			return;
		}
		__IM.onSet(this, "messageHandlers", p);
	}	Logger  readLog() {
		if(!logInjected){
			return log;
		} else {
			return (Logger) __IM.onGet(this, "log");
		}
	}	void writeLog(Logger p) {
		if(!logInjected){
			log = p;
			return;
		}
		__IM.onSet(this, "log", p);
	}	EventBusContext  readEventBus() {
		if(!eventBusInjected){
			return eventBus;
		} else {
			return (EventBusContext) __IM.onGet(this, "eventBus");
		}
	}	void writeEventBus(EventBusContext p) {
		if(!eventBusInjected){
			eventBus = p;
			return;
		}
		__IM.onSet(this, "eventBus", p);
	}	ProducerTemplate  readProducer() {
		if(!producerInjected){
			return producer;
		} else {
			return (ProducerTemplate) __IM.onGet(this, "producer");
		}
	}	void writeProducer(ProducerTemplate p) {
		if(!producerInjected){
			producer = p;
			return;
		}
		__IM.onSet(this, "producer", p);
	}public java.lang.String getEnvironmentid() {
		if(!getEnvironmentidIntercepted){
			return doGetEnvironmentid();
		}
		try {
			__IM.onEntry(this, "getEnvironmentid", new Object [] {  });
			java.lang.String __result = doGetEnvironmentid();
			__IM.onExit(this, "getEnvironmentid", __result);
			return __result;
		} catch (Throwable e) {
			__IM.onError(this, "getEnvironmentid", e);
			throw e;
		}
	}	private java.lang.String doGetEnvironmentid() {
		// Same property that getEnvironmentID returns; both spellings read environmentid.
		return readEnvironmentid();
	}
public java.lang.String getUserid() {
		if(!getUseridIntercepted){
			return doGetUserid();
		}
		try {
			__IM.onEntry(this, "getUserid", new Object [] {  });
			java.lang.String __result = doGetUserid();
			__IM.onExit(this, "getUserid", __result);
			return __result;
		} catch (Throwable e) {
			__IM.onError(this, "getUserid", e);
			throw e;
		}
	}	private java.lang.String doGetUserid() {
		return readUserid();
	}

// Passes a null manager, so bindInstanceManager returns early and every accessor falls back to the
// plain fields.
public SallyDocImpl(){
	this(null);
}
// Sets the defaults every instance needs: controller state true, a logger named for the runtime
// class, an empty handler set and a new event bus.
private SallyDocImpl(org.apache.felix.ipojo.InstanceManager manager){


	bindInstanceManager(manager);
	this.writeM_state(true);
	this.writeLog(org.slf4j.LoggerFactory.getLogger(getClass()));
	this.writeMessageHandlers(new HashSet<TypedCallback<IActionAcceptor>>());
	this.writeEventBus(new EventBusContext());
}


// Lets the five properties be supplied directly, again without an instance manager.
public SallyDocImpl(java.lang.String _docQueue, java.lang.String _environmentid, java.lang.String _userid, java.lang.String _docStateQueue, java.lang.String[] _interfaces){
	this(null,_docQueue,_environmentid,_userid,_docStateQueue,_interfaces);
}
private SallyDocImpl(org.apache.felix.ipojo.InstanceManager manager, java.lang.String _docQueue, java.lang.String _environmentid, java.lang.String _userid, java.lang.String _docStateQueue, java.lang.String[] _interfaces){

	// this(manager) runs first, so the manager is bound and the handler set and the logger exist
	// before the properties are assigned.
	this(manager);
	this.writeDocQueue(_docQueue);
	this.writeEnvironmentid(_environmentid);
	this.writeUserid(_userid);
	this.writeInterfaces(_interfaces);
	this.writeDocStateQueue(_docStateQueue);
}
// Called as a bean from the timer route; its result becomes the body that the route then marshals
// with the core data format.
public Heartbeatrequest generateHeartbeat() {
		if(!generateHeartbeatIntercepted){
			return doGenerateHeartbeat();
		}
		try {
			__IM.onEntry(this, "generateHeartbeat", new Object [] {  });
			Heartbeatrequest __result = doGenerateHeartbeat();
			__IM.onExit(this, "generateHeartbeat", __result);
			return __result;
		} catch (Throwable e) {
			__IM.onError(this, "generateHeartbeat", e);
			throw e;
		}
	}	private Heartbeatrequest doGenerateHeartbeat() {
		// Each call returns a new request; nothing from this instance is put into it.
		return new Heartbeatrequest();
	}
@Override
public java.lang.String getDocStateQueue() {
		if(!getDocStateQueueIntercepted){
			return doGetDocStateQueue();
		}
		try {
			__IM.onEntry(this, "getDocStateQueue", new Object [] {  });
			java.lang.String __result = doGetDocStateQueue();
			__IM.onExit(this, "getDocStateQueue", __result);
			return __result;
		} catch (Throwable e) {
			__IM.onError(this, "getDocStateQueue", e);
			throw e;
		}
	}	private java.lang.String doGetDocStateQueue() {
		return readDocStateQueue();
	}
@Override
public java.lang.String getDocQueue() {
		if(!getDocQueueIntercepted){
			return doGetDocQueue();
		}
		try {
			__IM.onEntry(this, "getDocQueue", new Object [] {  });
			java.lang.String __result = doGetDocQueue();
			__IM.onExit(this, "getDocQueue", __result);
			return __result;
		} catch (Throwable e) {
			__IM.onError(this, "getDocQueue", e);
			throw e;
		}
	}	private java.lang.String doGetDocQueue() {
		return readDocQueue();
	}
@Override
public java.lang.String[] getInterfaces() {
		if(!getInterfacesIntercepted){
			return doGetInterfaces();
		}
		try {
			__IM.onEntry(this, "getInterfaces", new Object [] {  });
			java.lang.String[] __result = doGetInterfaces();
			__IM.onExit(this, "getInterfaces", __result);
			return __result;
		} catch (Throwable e) {
			__IM.onError(this, "getInterfaces", e);
			throw e;
		}
	}	private java.lang.String[] doGetInterfaces() {
		return readInterfaces();
	}
@Override
public info.obsanix.sally4.components.ProducerConsumerSplitterComponent getAlexComponent() {
		if(!getAlexComponentIntercepted){
			return doGetAlexComponent();
		}
		try {
			__IM.onEntry(this, "getAlexComponent", new Object [] {  });
			info.obsanix.sally4.components.ProducerConsumerSplitterComponent __result = doGetAlexComponent();
			__IM.onExit(this, "getAlexComponent", __result);
			return __result;
		} catch (Throwable e) {
			__IM.onError(this, "getAlexComponent", e);
			throw e;
		}
	}	private info.obsanix.sally4.components.ProducerConsumerSplitterComponent doGetAlexComponent() {
		// A new component is built on every call from the current queue names, e.g. docStateQueue
		// "s" and docQueue "d" give "activemq:queue:s" and "activemq:queue:d"; doStart registers
		// it under the alex scheme.
		return new ProducerConsumerSplitterComponent("activemq:queue:" + readDocStateQueue(), "activemq:queue:" + readDocQueue());
	}
@Override
public java.lang.String getEnvironmentID() {
		if(!getEnvironmentIDIntercepted){
			return doGetEnvironmentID();
		}
		try {
			__IM.onEntry(this, "getEnvironmentID", new Object [] {  });
			java.lang.String __result = doGetEnvironmentID();
			__IM.onExit(this, "getEnvironmentID", __result);
			return __result;
		} catch (Throwable e) {
			__IM.onError(this, "getEnvironmentID", e);
			throw e;
		}
	}	private java.lang.String doGetEnvironmentID() {
		return readEnvironmentid();
	}
@Override
public java.lang.String getUserID() {
		if(!getUserIDIntercepted){
			return doGetUserID();
		}
		try {
			__IM.onEntry(this, "getUserID", new Object [] {  });
			java.lang.String __result = doGetUserID();
			__IM.onExit(this, "getUserID", __result);
			return __result;
		} catch (Throwable e) {
			__IM.onError(this, "getUserID", e);
			throw e;
		}
	}	private java.lang.String doGetUserID() {
		return readUserid();
	}
// Called from the timer route's catch branch when the heartbeat request times out.
public void notifyStop() throws java.lang.Exception {
		if(!notifyStopIntercepted){
			doNotifyStop();
			return;
		}
		try {
			__IM.onEntry(this, "notifyStop", new Object [] {  });
			doNotifyStop();
			__IM.onExit(this, "notifyStop", null);
			return;
		} catch (Throwable e) {
			__IM.onError(this, "notifyStop", e);
			throw e;
		}
	}	private void doNotifyStop() throws java.lang.Exception {
		// Turning the controller field off makes iPOJO invalidate the instance, which leads to the
		// Invalidate callback doStop.
		writeM_state(false);
	}
// Called after a heartbeat reply arrives; it re-enters direct:startTimer, so the next heartbeat
// follows after another 60 second delay.
public void restartTimer() throws java.lang.Exception {
		if(!restartTimerIntercepted){
			doRestartTimer();
			return;
		}
		try {
			__IM.onEntry(this, "restartTimer", new Object [] {  });
			doRestartTimer();
			__IM.onExit(this, "restartTimer", null);
			return;
		} catch (Throwable e) {
			__IM.onError(this, "restartTimer", e);
			throw e;
		}
	}	private void doRestartTimer() throws java.lang.Exception {
		// The document's producer template is reused, and the send is async so the heartbeat route
		// that called this bean is not blocked.
		readProducer().asyncSendBody("direct:startTimer", "");
	}
// Run by Camel when doStart adds this builder to the context, so the alex component must already
// be registered by then.
public void configure() throws java.lang.Exception {
		if(!configureIntercepted){
			doConfigure();
			return;
		}
		try {
			__IM.onEntry(this, "configure", new Object [] {  });
			doConfigure();
			__IM.onExit(this, "configure", null);
			return;
		} catch (Throwable e) {
			__IM.onError(this, "configure", e);
			throw e;
		}
	}	private void doConfigure() throws java.lang.Exception {
		// The core data format turns the heartbeat request object into the wire body before it is
		// sent to alex:default.
		DataFormat core = CommUtils.getDataFormat("core", this.getClass().getClassLoader());
		
		// Heartbeat loop: wait 60000 ms, build and marshal a heartbeat, then request-reply on
		// alex:default. A reply leads to restartTimer and the next round. An
		// ExchangeTimedOutException leads to notifyStop, and stop() ends that exchange with no
		// further round. With prompt replies, heartbeats go out roughly once a minute plus the
		// round-trip time.
		from("direct:startTimer").
				delay(60000).
				bean(method(this,"generateHeartbeat")).
				marshal(core).
			doTry().
			inOut("alex:default").
			bean(method(this,"restartTimer")).
			doCatch(ExchangeTimedOutException.class).
			bean(method(this,"notifyStop")).
			stop();
		
		// Inbound route: logs headers before and after, converts the body to a String so handlers
		// and CommUtils.unmarshal see text, and sets InOptionalOut so that producing a reply is
		// optional.
		from("alex:defaultin?disableReplyTo=true").
			to("log:SallyDocImpl?showHeaders=true").
			convertBodyTo(String.class).
			setExchangePattern(ExchangePattern.InOptionalOut).
			bean(method(this,"triggerOnMessageHandlers")).
			to("log:alexsending?showHeaders=true");
			
	}
public void start() throws java.lang.Exception {
		if(!startIntercepted){
			doStart();
			return;
		}
		try {
			__IM.onEntry(this, "start", new Object [] {  });
			doStart();
			__IM.onExit(this, "start", null);
			return;
		} catch (Throwable e) {
			__IM.onError(this, "start", e);
			throw e;
		}
	}	@org.apache.felix.ipojo.annotations.Validate
	private void doStart() throws java.lang.Exception {
		// A new context is made on each start, so routes and components never carry over from an
		// earlier start.
		this.writeCamelContext(new DefaultCamelContext());
		// The activemq and sallyservlet components are taken from the required provider, which
		// iPOJO must have bound before it validates the instance.
		readCamelContext().addComponent("activemq", readCamelContextProvider().getComponent("activemq"));
		readCamelContext().addComponent("sallyservlet", readCamelContextProvider().getComponent("sallyservlet"));
		
		// Registered before addRoutes, since the routes built in configure use the alex scheme.
		readCamelContext().addComponent("alex", getAlexComponent());
		
		// Calls configure on this builder and adds both routes to the new context.
		readCamelContext().addRoutes(this);

		// Shutdown waits at most 10 seconds (Camel's default unit) for in-flight exchanges.
		readCamelContext().getShutdownStrategy().setTimeout(10);
		readCamelContext().start();
		// Stored only after the context has started; sendEvent, sendRequest and restartTimer read
		// this template.
		writeProducer(readCamelContext().createProducerTemplate());
		
		// Starts the first heartbeat round, which actually fires after the route's 60 second
		// delay.
		readCamelContext().createProducerTemplate().asyncSendBody("direct:startTimer", "");
	}
public void stop() throws java.lang.Exception {
		if(!stopIntercepted){
			doStop();
			return;
		}
		try {
			__IM.onEntry(this, "stop", new Object [] {  });
			doStop();
			__IM.onExit(this, "stop", null);
			return;
		} catch (Throwable e) {
			__IM.onError(this, "stop", e);
			throw e;
		}
	}	@org.apache.felix.ipojo.annotations.Invalidate
	private void doStop() throws java.lang.Exception {
		// Stops both routes and the components registered in this context.
		readCamelContext().stop();
	}
@Override
public void addMessageHandler(TypedCallback<IActionAcceptor> handler) {
		if(!addMessageHandlerIntercepted){
			doAddMessageHandler(handler);
			return;
		}
		try {
			__IM.onEntry(this, "addMessageHandler$info_obsanix_sally4_processors_TypedCallback", new Object [] { handler });
			doAddMessageHandler(handler);
			__IM.onExit(this, "addMessageHandler$info_obsanix_sally4_processors_TypedCallback", null);
			return;
		} catch (Throwable e) {
			__IM.onError(this, "addMessageHandler$info_obsanix_sally4_processors_TypedCallback", e);
			throw e;
		}
	}	private void doAddMessageHandler(TypedCallback<IActionAcceptor> handler) {
		// Adding a handler that is already present has no effect, as with any Set.
		readMessageHandlers().add(handler);
	}
@Override
public void removeMessageHandler(TypedCallback<IActionAcceptor> handler) {
		if(!removeMessageHandlerIntercepted){
			doRemoveMessageHandler(handler);
			return;
		}
		try {
			__IM.onEntry(this, "removeMessageHandler$info_obsanix_sally4_processors_TypedCallback", new Object [] { handler });
			doRemoveMessageHandler(handler);
			__IM.onExit(this, "removeMessageHandler$info_obsanix_sally4_processors_TypedCallback", null);
			return;
		} catch (Throwable e) {
			__IM.onError(this, "removeMessageHandler$info_obsanix_sally4_processors_TypedCallback", e);
			throw e;
		}
	}	private void doRemoveMessageHandler(TypedCallback<IActionAcceptor> handler) {
		// Removal relies on the handler's equals/hashCode; a handler that is not present is
		// ignored.
		readMessageHandlers().remove(handler);
	}
// Invoked as a bean by the inbound route with the current exchange.
public void triggerOnMessageHandlers(org.apache.camel.Exchange exchange) {
		if(!triggerOnMessageHandlersIntercepted){
			doTriggerOnMessageHandlers(exchange);
			return;
		}
		try {
			__IM.onEntry(this, "triggerOnMessageHandlers$org_apache_camel_Exchange", new Object [] { exchange });
			doTriggerOnMessageHandlers(exchange);
			__IM.onExit(this, "triggerOnMessageHandlers$org_apache_camel_Exchange", null);
			return;
		} catch (Throwable e) {
			__IM.onError(this, "triggerOnMessageHandlers$org_apache_camel_Exchange", e);
			throw e;
		}
	}	private void doTriggerOnMessageHandlers(final Exchange e) {
		// stops at the first handler that reports the message as handled
		for(final TypedCallback<IActionAcceptor> handler : (HashSet<TypedCallback<IActionAcceptor>>) readMessageHandlers()) {
			// Each handler gets a fresh acceptor that reads the ids through the public getters at
			// call time and exposes the same exchange.
			boolean handled = handler.run(new IActionAcceptor() {
				@Override
				public String getEnvironmentID() {
					return getEnvironmentid();
				}

				@Override
				public String getUserID() {
					return getUserid();
				}

				@Override
				public Exchange getExchange() {
					return e;
				}});
			
			if(handled) break;
		}
		// The client's comm messages are posted on its bus, unmarshalled.
		Object msg = CommUtils.unmarshal(e.getIn().getBody(String.class));
		// A body that unmarshals to null is not posted; otherwise the post happens whether or not
		// a handler claimed the message.
		if(msg != null) {
			readEventBus().post(msg);
		}
	}
@Override
public boolean supports(java.lang.String... interfaceNames) {
		if(!supportsIntercepted){
			return doSupports(interfaceNames);
		}
		try {
			__IM.onEntry(this, "supports$java_lang_String__", new Object [] { interfaceNames });
			boolean __result = doSupports(interfaceNames);
			__IM.onExit(this, "supports$java_lang_String__", new Boolean(__result));
			return __result;
		} catch (Throwable e) {
			__IM.onError(this, "supports$java_lang_String__", e);
			throw e;
		}
	}	private boolean doSupports(String... underlyingInterfaces) {
		// Every requested name must appear in getInterfaces(). For example, with interfaces
		// {"a","b"}, supports("a","b") is true, while supports("a","c") returns false once it
		// reaches "c". Called with no names, the loop is skipped and the result is true.
		for(String iFace : underlyingInterfaces) {
			boolean hasIt = false;
			for(String supp : this.getInterfaces()) {
				if(iFace.equals(supp)) {
					hasIt = true;
					break;
				}
			}
			
			if(!hasIt) {
				return false;
			}
		}
		
		return true;
	}

@Override
public void sendEvent(java.lang.Object msg) {
		if(!sendEventIntercepted){
			doSendEvent(msg);
			return;
		}
		try {
			__IM.onEntry(this, "sendEvent$java_lang_Object", new Object [] { msg });
			doSendEvent(msg);
			__IM.onExit(this, "sendEvent$java_lang_Object", null);
			return;
		} catch (Throwable e) {
			__IM.onError(this, "sendEvent$java_lang_Object", e);
			throw e;
		}
	}	private void doSendEvent(Object msg) {
		try {
			// Sent InOnly, so no reply is awaited; a marshalling failure is rethrown unchecked as
			// an IllegalArgumentException.
			readProducer().sendBody("alex:default", ExchangePattern.InOnly, CommUtils.marshal(msg));
		} catch (javax.xml.bind.JAXBException e) {
			throw new IllegalArgumentException(e);
		}
	}
@Override
public <T> ListenableFuture<T> sendRequest(java.lang.Object msg, java.lang.Class<T> responseType) {
		if(!sendRequestIntercepted){
			return doSendRequest(msg, responseType);
		}
		try {
			__IM.onEntry(this, "sendRequest$java_lang_Object$java_lang_Class", new Object [] { msg, responseType });
			ListenableFuture<T> __result = doSendRequest(msg, responseType);
			__IM.onExit(this, "sendRequest$java_lang_Object$java_lang_Class", __result);
			return __result;
		} catch (Throwable e) {
			__IM.onError(this, "sendRequest$java_lang_Object$java_lang_Class", e);
			throw e;
		}
	}	private <T> ListenableFuture<T> doSendRequest(Object msg, final Class<T> responseType) {
		// The answer comes on the JMS reply-to of the request; a request that gets none within the
		// JMS request timeout fails the future.
		final SettableFuture<T> result = SettableFuture.create();
		try {
			// asyncRequestBody returns at once; the callback completes the future later, on a
			// Camel thread.
			readProducer().asyncRequestBody("alex:default", CommUtils.marshal(msg)).whenComplete((body, error) -> {
				if(error != null) {
					result.setException(error);
				} else {
					try {
						// The reply body is cast to String, unmarshalled and cast to responseType.
						// A body of the wrong class fails the future with a ClassCastException,
						// while a null unmarshal result completes the future with null.
						result.set(responseType.cast(CommUtils.unmarshal((String) body)));
					} catch (ClassCastException e) {
						result.setException(e);
					}
				}
			});
		} catch (javax.xml.bind.JAXBException e) {
			// Unlike sendEvent, a marshalling failure here is reported through the returned future
			// rather than thrown.
			result.setException(e);
		}
		return result;
	}
@Override
public EventBusContext getEventBusContext() {
		if(!getEventBusContextIntercepted){
			return doGetEventBusContext();
		}
		try {
			__IM.onEntry(this, "getEventBusContext", new Object [] {  });
			EventBusContext __result = doGetEventBusContext();
			__IM.onExit(this, "getEventBusContext", __result);
			return __result;
		} catch (Throwable e) {
			__IM.onError(this, "getEventBusContext", e);
			throw e;
		}
	}	private EventBusContext doGetEventBusContext() {
		// The same bus instance made in the constructor, which doTriggerOnMessageHandlers posts
		// to.
		return readEventBus();
	}

	// Records the manager and, for each field name and method key it registered, sets the matching
	// flag; flags are only ever set to true here and never cleared.
	private void bindInstanceManager(org.apache.felix.ipojo.InstanceManager __IM){
		// The public constructors pass null, which leaves every flag false.
		if(__IM == null) return;
		this.__IM = __IM;
		java.util.Set fields = __IM.getRegistredFields();
		if(fields != null){
			if(fields.contains("camelContext")){
				camelContextInjected = true;
			}
			if(fields.contains("camelContextProvider")){
				camelContextProviderInjected = true;
			}
			if(fields.contains("docQueue")){
				docQueueInjected = true;
			}
			if(fields.contains("docStateQueue")){
				docStateQueueInjected = true;
			}
			if(fields.contains("environmentid")){
				environmentidInjected = true;
			}
			if(fields.contains("interfaces")){
				interfacesInjected = true;
			}
			if(fields.contains("log")){
				logInjected = true;
			}
			if(fields.contains("eventBus")){
				eventBusInjected = true;
			}
			if(fields.contains("producer")){
				producerInjected = true;
			}
			// The manager's key m_state maps to the flag stateInjected.
			if(fields.contains("m_state")){
				stateInjected = true;
			}
			if(fields.contains("messageHandlers")){
				messageHandlersInjected = true;
			}
			if(fields.contains("userid")){
				useridInjected = true;
			}
		}
		// Method keys join the method name and its parameter types with $, e.g.
		// supports$java_lang_String__ for supports(String...).
		java.util.Set methods = __IM.getRegistredMethods();
		if(methods != null){
			if(methods.contains("1___sendReply$java_lang_String")){
				sendReplyStringIntercepted = true;
			}
			if(methods.contains("1___cloneExchange")){
				cloneExchangeIntercepted = true;
			}
			if(methods.contains("1___getReplyTo")){
				getReplyToIntercepted = true;
			}
			if(methods.contains("1___getCorrelationID")){
				getCorrelationIDIntercepted = true;
			}
			if(methods.contains("getEnvironmentid")){
				getEnvironmentidIntercepted = true;
			}
			if(methods.contains("getUserid")){
				getUseridIntercepted = true;
			}
			if(methods.contains("generateHeartbeat")){
				generateHeartbeatIntercepted = true;
			}
			if(methods.contains("getDocStateQueue")){
				getDocStateQueueIntercepted = true;
			}
			if(methods.contains("getDocQueue")){
				getDocQueueIntercepted = true;
			}
			if(methods.contains("getInterfaces")){
				getInterfacesIntercepted = true;
			}
			if(methods.contains("getAlexComponent")){
				getAlexComponentIntercepted = true;
			}
			if(methods.contains("getEnvironmentID")){
				getEnvironmentIDIntercepted = true;
			}
			if(methods.contains("getUserID")){
				getUserIDIntercepted = true;
			}
			if(methods.contains("notifyStop")){
				notifyStopIntercepted = true;
			}
			if(methods.contains("restartTimer")){
				restartTimerIntercepted = true;
			}
			if(methods.contains("configure")){
				configureIntercepted = true;
			}
			if(methods.contains("start")){
				startIntercepted = true;
			}
			if(methods.contains("stop")){
				stopIntercepted = true;
			}
			if(methods.contains("addMessageHandler$info_obsanix_sally4_processors_TypedCallback")){
				addMessageHandlerIntercepted = true;
			}
			if(methods.contains("removeMessageHandler$info_obsanix_sally4_processors_TypedCallback")){
				removeMessageHandlerIntercepted = true;
			}
			if(methods.contains("triggerOnMessageHandlers$org_apache_camel_Exchange")){
				triggerOnMessageHandlersIntercepted = true;
			}
			if(methods.contains("supports$java_lang_String__")){
				supportsIntercepted = true;
			}
			if(methods.contains("sendEvent$java_lang_Object")){
				sendEventIntercepted = true;
			}
			if(methods.contains("sendRequest$java_lang_Object$java_lang_Class")){
				sendRequestIntercepted = true;
			}
			if(methods.contains("getEventBusContext")){
				getEventBusContextIntercepted = true;
			}
		}
	}

	// Returns the bound manager as the component instance; this is null for objects built through
	// a public constructor.
	public org.apache.felix.ipojo.ComponentInstance getComponentInstance(){
	   return __IM;
	}
}
