/*
 * Connects to a message broker and registers documents with a remote service, handing each
 * registered document back through a callback. The container calls doStart, which builds a Camel
 * context holding a JMS component created from the host, user and password properties; that
 * component is registered under both "activemq" and "sallyclient", and then this object's own
 * route is added. registerDocument sends a registration request through the
 * "direct:sally_register" route, and registerResponse turns the reply into a SallyDoc whose routes
 * join the same context. Every field goes through read/write helpers, and every public method goes
 * through an entry/exit wrapper; both forward to the InstanceManager only for the names it
 * registered.
 */
package info.obsanix.sally4.client.impl;

import info.obsanix.sally.comm.core.RegisterClientRequest;
import info.obsanix.sally.comm.core.RegisterClientResponse;
import info.obsanix.sally4.client.SallyClient;
import info.obsanix.sally4.client.SallyDoc;
import info.obsanix.sally4.client.TypedCallback;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.JAXBContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.builder.ExchangeBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.jms.JmsComponent;
import org.apache.camel.converter.jaxb.JaxbDataFormat;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.spi.DataFormat;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Published as a SallyClient service and configured under "sally.client", whose SallyHost,
 * SallyUser and SallyPassword properties fill the three string fields below.
 */
@Component(managedservice = "sally.client")
@Provides(specifications = SallyClient.class)
@Instantiate
public class SallyClientImpl extends RouteBuilder implements SallyClient, Pojo {
	/**
	 * Stays null when the object is built without a manager, so no field is managed and no method
	 * is intercepted.
	 */
	InstanceManager __im;
	org.apache.camel.Component sallyConn;
	MessageParser parser;
	CamelContext context;
	/**
	 * Passed to ActiveMQConnectionFactory as the broker URL in doStart.
	 */
	@Property(name = "SallyHost")
	String host;
	@Property(name = "SallyUser")
	String user;
	@Property(name = "SallyPassword")
	String password;

	/**
	 * Set true only by doRegisterDocument after it starts the context itself; doStart does not
	 * change it.
	 */
	boolean started;

	Logger log;

	/**
	 * Each of these flags is set true in __initialize when the manager has registered the matching
	 * method id; while it is false, the public method calls its do* body directly.
	 */
	boolean getSallyHostIntercepted;

	boolean getSallyUserIntercepted;

	boolean getSallyPasswordIntercepted;

	boolean setSallyHostIntercepted;

	boolean setSallyPasswordIntercepted;

	boolean setSallyUserIntercepted;

	boolean startIntercepted;

	boolean stopIntercepted;

	boolean configureIntercepted;

	boolean registerResponseIntercepted;

	boolean genUUIDIntercepted;

	boolean registerDocumentIntercepted;

	/**
	 * Each read/write pair uses the plain field while its Managed flag is null, and otherwise asks
	 * the InstanceManager for the value or hands the new value to it.
	 */
	org.apache.camel.Component readSallyConn() {
		if (sallyConnManaged == null)
			return sallyConn;
		else
			return (org.apache.camel.Component) __im.onGet(this, "sallyConn");
	}

	void writeSallyConn(org.apache.camel.Component arg) {
		if (sallyConnManaged == null)
			sallyConn = arg;
		else
			__im.onSet(this, "sallyConn", arg);
	}

	MessageParser readParser() {
		if (parserManaged == null)
			return parser;
		else
			return (MessageParser) __im.onGet(this, "parser");
	}

	void writeParser(MessageParser arg) {
		if (parserManaged == null)
			parser = arg;
		else
			__im.onSet(this, "parser", arg);
	}

	CamelContext readContext() {
		if (contextManaged == null)
			return context;
		else
			return (CamelContext) __im.onGet(this, "context");
	}

	void writeContext(CamelContext arg) {
		if (contextManaged == null)
			context = arg;
		else
			__im.onSet(this, "context", arg);
	}

	String readHost() {
		if (hostManaged == null)
			return host;
		else
			return (String) __im.onGet(this, "host");
	}

	void writeHost(String arg) {
		if (hostManaged == null)
			host = arg;
		else
			__im.onSet(this, "host", arg);
	}

	String readUser() {
		if (userManaged == null)
			return user;
		else
			return (String) __im.onGet(this, "user");
	}

	void writeUser(String arg) {
		if (userManaged == null)
			user = arg;
		else
			__im.onSet(this, "user", arg);
	}

	String readPassword() {
		if (passwordManaged == null)
			return password;
		else
			return (String) __im.onGet(this, "password");
	}

	void writePassword(String arg) {
		if (passwordManaged == null)
			password = arg;
		else
			__im.onSet(this, "password", arg);
	}

	boolean readStarted() {
		if (startedManaged == null)
			return started;
		else
			return (Boolean) __im.onGet(this, "started");
	}

	void writeStarted(boolean arg) {
		if (startedManaged == null)
			started = arg;
		else {
			// onSet takes an Object, so the primitive is boxed; readStarted unboxes the value the
			// manager returns.
			__im.onSet(this, "started", new Boolean(arg));
		}
	}

	Logger readLog() {
		if (logManaged == null)
			return log;
		else
			return (Logger) __im.onGet(this, "log");
	}

	void writeLog(Logger arg) {
		if (logManaged == null)
			log = arg;
		else
			__im.onSet(this, "log", arg);
	}

	/**
	 * The constructor the component container uses; it then sets the properties.
	 */
	public SallyClientImpl() {
		// The broker settings start out null here and are expected to arrive as configuration
		// properties before doStart reads them.
		this(null, null, null, null, new MessageParser());
	}

	public SallyClientImpl(String host, String user, String password,
			MessageParser parser) {
		this(null, host, user, password, parser);
	}

	private SallyClientImpl(InstanceManager __manager, String host,
			String user, String password, MessageParser parser) {
		// Runs first, so that the write calls below already know whether each field is managed.
		__initialize(__manager);
		writeStarted(false);
		writeLog(LoggerFactory.getLogger(getClass()));
		this.writeParser(parser);
		this.doSetSallyHost(host);
		this.doSetSallyUser(user);
		this.doSetSallyPassword(password);
	}

	/**
	 * Every public method repeats this shape: it calls the do* body directly when not intercepted,
	 * or reports entry, exit or error to the manager under the method id that __initialize checks.
	 */
	public String getSallyHost() {
		if (getSallyHostIntercepted == false)
			return doGetSallyHost();

		try {
			__im.onEntry(this, "getSallyHost", new Object[] {});
			String __result = doGetSallyHost();
			__im.onExit(this, "getSallyHost", __result);
			return __result;
		} catch (Throwable e) {
			__im.onError(this, "getSallyHost", e);
			// The error is reported and then rethrown, so the caller still sees the original
			// failure.
			throw e;
		}

	}

	private String doGetSallyHost() {
		return readHost();
	}

	public String getSallyUser() {
		if (getSallyUserIntercepted == false)
			return doGetSallyUser();

		try {
			__im.onEntry(this, "getSallyUser", new Object[] {});
			String __result = doGetSallyUser();
			__im.onExit(this, "getSallyUser", __result);
			return __result;
		} catch (Throwable e) {
			__im.onError(this, "getSallyUser", e);
			throw e;
		}

	}

	private String doGetSallyUser() {
		return readUser();
	}

	public String getSallyPassword() {
		if (getSallyPasswordIntercepted == false)
			return doGetSallyPassword();

		try {
			__im.onEntry(this, "getSallyPassword", new Object[] {});
			String __result = doGetSallyPassword();
			__im.onExit(this, "getSallyPassword", __result);
			return __result;
		} catch (Throwable e) {
			__im.onError(this, "getSallyPassword", e);
			throw e;
		}

	}

	private String doGetSallyPassword() {
		return readPassword();
	}

	public void setSallyHost(String sallyHost) {
		if (setSallyHostIntercepted == false) {
			doSetSallyHost(sallyHost);
			return;
		}

		try {
			__im.onEntry(this, "setSallyHost$java_lang_String",
					new Object[] { sallyHost });
			doSetSallyHost(sallyHost);
			__im.onExit(this, "setSallyHost$java_lang_String", null);
			return;
		} catch (Throwable e) {
			__im.onError(this, "setSallyHost$java_lang_String", e);
			throw e;
		}

	}

	private void doSetSallyHost(String sallyHost) {
		this.writeHost(sallyHost);
	}

	public void setSallyPassword(String sallyPassword) {
		if (setSallyPasswordIntercepted == false) {
			doSetSallyPassword(sallyPassword);
			return;
		}

		try {
			__im.onEntry(this, "setSallyPassword$java_lang_String",
					new Object[] { sallyPassword });
			doSetSallyPassword(sallyPassword);
			__im.onExit(this, "setSallyPassword$java_lang_String", null);
			return;
		} catch (Throwable e) {
			__im.onError(this, "setSallyPassword$java_lang_String", e);
			throw e;
		}

	}

	private void doSetSallyPassword(String sallyPassword) {
		this.writePassword(sallyPassword);
	}

	public void setSallyUser(String sallyUser) {
		if (setSallyUserIntercepted == false) {
			doSetSallyUser(sallyUser);
			return;
		}

		try {
			__im.onEntry(this, "setSallyUser$java_lang_String",
					new Object[] { sallyUser });
			doSetSallyUser(sallyUser);
			__im.onExit(this, "setSallyUser$java_lang_String", null);
			return;
		} catch (Throwable e) {
			__im.onError(this, "setSallyUser$java_lang_String", e);
			throw e;
		}

	}

	private void doSetSallyUser(String sallyUser) {
		this.writeUser(sallyUser);
	}

	public void start() throws Exception {
		if (startIntercepted == false) {
			doStart();
			return;
		}

		try {
			__im.onEntry(this, "start", new Object[] {});
			doStart();
			__im.onExit(this, "start", null);
			return;
		} catch (Throwable e) {
			__im.onError(this, "start", e);
			throw e;
		}

	}

	/**
	 * Called by the container when the instance becomes valid. The JMS component must be
	 * registered before addRoutes, because the route sends to an "activemq:" endpoint that the
	 * context resolves by that component name.
	 */
	@Validate
	private void doStart() throws Exception {
		this.writeContext(new DefaultCamelContext());
		// Set up the ConnectionFactory
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
				this.readHost());
		connectionFactory.setUserName(this.readUser());
		connectionFactory.setPassword(this.readPassword());
		// and create the sally connection
		this.writeSallyConn(JmsComponent.jmsComponent(connectionFactory));
		// and register it to camel
		this.readContext().addComponent("activemq", this.readSallyConn());
		// the documents' routes run in this context too
		this.readContext().addComponent("sallyclient", this.readSallyConn());

		// Because this object is a RouteBuilder, adding it makes Camel call configure, which
		// defines the registration route.
		this.readContext().addRoutes(this);
		this.readContext().start();
	}

	public void stop() throws Exception {
		if (stopIntercepted == false) {
			doStop();
			return;
		}

		try {
			__im.onEntry(this, "stop", new Object[] {});
			doStop();
			__im.onExit(this, "stop", null);
			return;
		} catch (Throwable e) {
			__im.onError(this, "stop", e);
			throw e;
		}

	}

	/**
	 * This stops the context built in doStart, with the routes of the documents registered in it.
	 */
	@Invalidate
	private void doStop() throws Exception {
		// Also stops every SallyDoc route that doRegisterResponse added to this context.
		this.readContext().stop();
	}

	public void configure() throws Exception {
		if (configureIntercepted == false) {
			doConfigure();
			return;
		}

		try {
			__im.onEntry(this, "configure", new Object[] {});
			doConfigure();
			__im.onExit(this, "configure", null);
			return;
		} catch (Throwable e) {
			__im.onError(this, "configure", e);
			throw e;
		}

	}

	private void doConfigure() throws Exception {
		// Binds the request and response classes of the comm.core package, loaded through this
		// class's class loader, so the route can marshal them to XML and back.
		JAXBContext jc = JAXBContext.newInstance("info.obsanix.sally.comm.core", getClass()
				.getClassLoader());
		DataFormat jaxbDataFormat = new JaxbDataFormat(jc);
		// Route: the request is marshalled to XML, logged with its headers, sent as request-reply
		// on the "sally_register" queue, logged again, unmarshalled and passed to
		// registerResponse. Exchange properties set by doRegisterDocument travel with it
		// unchanged.
		this.from("direct:sally_register").marshal(jaxbDataFormat)
				.to("log:foo?showHeaders=true")
				.inOut("activemq:queue:sally_register")
				.to("log:foo?showHeaders=true").unmarshal(jaxbDataFormat)
				.bean(method(this, "registerResponse"));
	}

	/**
	 * Camel binds the unmarshalled reply to body, and binds the other arguments from the exchange
	 * properties with the same names.
	 */
	public SallyDoc registerResponse(RegisterClientResponse body,
			@org.apache.camel.Property("schemas") List<String> schemas,
			@org.apache.camel.Property("inputQueue") String inputQueue,
			@org.apache.camel.Property("callback") TypedCallback<SallyDoc> callback)
			throws Exception {
		if (registerResponseIntercepted == false)
			return doRegisterResponse(body, schemas, inputQueue, callback);

		try {
			__im
					.onEntry(
							this,
							"registerResponse$info_obsanix_sally_comm_core_RegisterClientResponse$java_util_List$java_lang_String$info_obsanix_sally4_client_TypedCallback",
							new Object[] { body, schemas, inputQueue, callback });
			SallyDoc __result = doRegisterResponse(body, schemas, inputQueue,
					callback);
			__im
					.onExit(
							this,
							"registerResponse$info_obsanix_sally_comm_core_RegisterClientResponse$java_util_List$java_lang_String$info_obsanix_sally4_client_TypedCallback",
							__result);
			return __result;
		} catch (Throwable e) {
			__im
					.onError(
							this,
							"registerResponse$info_obsanix_sally_comm_core_RegisterClientResponse$java_util_List$java_lang_String$info_obsanix_sally4_client_TypedCallback",
							e);
			throw e;
		}

	}

	private SallyDoc doRegisterResponse(RegisterClientResponse body,
			List<String> schemas, String inputQueue,
			TypedCallback<SallyDoc> callback) throws Exception {
		// create the endpoint for sending messages
		String outputQueue = "sallyclient:queue:" + body.getSendQueue();
		// Both queues use the "sallyclient" scheme, which doStart registers with the same JMS
		// component, so documents share the broker connection.
		SallyDoc newDoc = new SallyDoc(this.readParser(), schemas,
				"sallyclient:queue:" + inputQueue, outputQueue);
		// run the callback
		callback.run(newDoc);
		// its routes run in the client's context, which stops them with the client
		this.readContext().addRoutes(newDoc);
		// and return the doc for use
		return newDoc;
	}

	/**
	 * Gives a queue name based on the input: a random fraction is appended, then every character
	 * outside A-Z, a-z and 0-9 becomes an underscore.
	 */
	String genUUID(String in) {
		if (genUUIDIntercepted == false)
			return doGenUUID(in);

		try {
			__im.onEntry(this, "genUUID$java_lang_String", new Object[] { in });
			String __result = doGenUUID(in);
			__im.onExit(this, "genUUID$java_lang_String", __result);
			return __result;
		} catch (Throwable e) {
			__im.onError(this, "genUUID$java_lang_String", e);
			throw e;
		}

	}

	private String doGenUUID(String in) {
		// For example, "my-doc" with 0.25 becomes "my-doc0.25", and then "my_doc0_25" below; a
		// null input gives a value beginning with "null".
		String res = in + Math.random();
		if (res.length() == 0)
			res = UUID.randomUUID().toString();
		// replace non alphanumeric symbols
		res = res.replaceAll("[^a-zA-Z0-9]","_");
		return res;
	}

	@Override
	public void registerDocument(String docName, String[] schemas,
			TypedCallback<SallyDoc> callback) {
		if (registerDocumentIntercepted == false) {
			doRegisterDocument(docName, schemas, callback);
			return;
		}

		try {
			__im
					.onEntry(
							this,
							"registerDocument$java_lang_String$java_lang_String__$info_obsanix_sally4_client_TypedCallback",
							new Object[] { docName, schemas, callback });
			doRegisterDocument(docName, schemas, callback);
			__im
					.onExit(
							this,
							"registerDocument$java_lang_String$java_lang_String__$info_obsanix_sally4_client_TypedCallback",
							null);
			return;
		} catch (Throwable e) {
			__im
					.onError(
							this,
							"registerDocument$java_lang_String$java_lang_String__$info_obsanix_sally4_client_TypedCallback",
							e);
			throw e;
		}

	}

	/**
	 * Builds the registration request and sends it into the route; the SallyDoc arrives later
	 * through the callback, not as a return value.
	 */
	private void doRegisterDocument(String docName, String[] schemas,
			TypedCallback<SallyDoc> callback) {
		// The context is started here only while started is false. A failure ends the registration.
		if (this.readStarted() == false)
			try {
				this.readContext().start();
				this.writeStarted(true);
			} catch (Exception e1) {
				// Wraps the checked exception from start, so registerDocument needs no throws
				// clause.
				throw new IllegalStateException(e1);
			}
		// TODO Write an actual ID generator. Something uuid like.
		RegisterClientRequest regDoc = new RegisterClientRequest();
		// send back the id in which we'd like to get answers
		// generate something like a uuid for each of those
		regDoc.setListenQueue(genUUID(docName));
		// System.getenv returns null when SALLYENVID is unset, and that null is sent as the
		// environment ID.
		regDoc.setEnvironmentID(System.getenv("SALLYENVID"));
		// A null schemas array throws a NullPointerException here, before anything is sent.
		regDoc.getSchemas().addAll(Arrays.asList(schemas));
		// The property names "schemas", "callback" and "inputQueue" must match the @Property
		// annotations on registerResponse, or those arguments are bound as null.
		Exchange e = ExchangeBuilder.anExchange(this.readContext()).withBody(
				regDoc).withProperty("schemas", regDoc.getSchemas())
				.withProperty("callback", callback).withProperty("inputQueue",
						regDoc.getListenQueue()).build();
		// The exchange is sent to the route's "direct:" start, which hands it to the route on the
		// calling thread.
		this.getContext().createProducerTemplate().send(
				"direct:sally_register", e);
	}

	/**
	 * Called with null by the public constructors, which leaves every Managed flag null and every
	 * intercept flag false. Otherwise it reads the manager's registered field and method names
	 * once and fixes how each helper and wrapper behaves.
	 */
	private void __initialize(InstanceManager __manager) {
		if (__manager == null)
			return;
		__im = __manager;
		Set __f = __im.getRegistredFields();
		if (__f != null) {
			if (__f.contains("sallyConn"))
				sallyConnManaged = Boolean.TRUE;
			if (__f.contains("parser"))
				parserManaged = Boolean.TRUE;
			if (__f.contains("host"))
				hostManaged = Boolean.TRUE;
			if (__f.contains("user"))
				userManaged = Boolean.TRUE;
			if (__f.contains("context"))
				contextManaged = Boolean.TRUE;
			if (__f.contains("started"))
				startedManaged = Boolean.TRUE;
			if (__f.contains("password"))
				passwordManaged = Boolean.TRUE;
			if (__f.contains("log"))
				logManaged = Boolean.TRUE;
		}

		Set __m = __im.getRegistredMethods();
		if (__m != null) {
			if (__m.contains("getSallyHost"))
				getSallyHostIntercepted = true;
			if (__m.contains("getSallyUser"))
				getSallyUserIntercepted = true;
			if (__m.contains("getSallyPassword"))
				getSallyPasswordIntercepted = true;
			if (__m.contains("setSallyHost$java_lang_String"))
				setSallyHostIntercepted = true;
			if (__m.contains("setSallyPassword$java_lang_String"))
				setSallyPasswordIntercepted = true;
			if (__m.contains("setSallyUser$java_lang_String"))
				setSallyUserIntercepted = true;
			if (__m.contains("start"))
				startIntercepted = true;
			if (__m.contains("stop"))
				stopIntercepted = true;
			if (__m.contains("configure"))
				configureIntercepted = true;
			if (__m
					.contains("registerResponse$info_obsanix_sally_comm_core_RegisterClientResponse$java_util_List$java_lang_String$info_obsanix_sally4_client_TypedCallback"))
				registerResponseIntercepted = true;
			if (__m.contains("genUUID$java_lang_String"))
				genUUIDIntercepted = true;
			if (__m
					.contains("registerDocument$java_lang_String$java_lang_String__$info_obsanix_sally4_client_TypedCallback"))
				registerDocumentIntercepted = true;
		}

	}

	public ComponentInstance getComponentInstance() {
		// Returns null when the instance was built without a manager.
		return __im;
	}

	public SallyClientImpl(InstanceManager __manager) {
		// Only records which fields and methods are managed; unlike the other constructors, it
		// sets no parser, log or started value itself.
		__initialize(__manager);
	}

	/**
	 * null means the plain field is used; __initialize only ever sets these to TRUE.
	 */
	Boolean parserManaged;

	Boolean sallyConnManaged;

	Boolean hostManaged;

	Boolean userManaged;

	Boolean contextManaged;

	Boolean startedManaged;

	Boolean passwordManaged;

	Boolean logManaged;
}
