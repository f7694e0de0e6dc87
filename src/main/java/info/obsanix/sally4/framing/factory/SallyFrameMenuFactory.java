/*
 * Serves a frame menu over the servlet and keeps one menu component per client. On validation it
 * builds its own Camel context with the servlet component and a templating component over
 * "templates/", then adds the route from configure. Each bound SallyClient that supports "frames"
 * gets a menu instance from the injected factory, keyed by its doc queue, and unbinding disposes
 * that instance. Requests on /frames/menu reach processRequest, which finds the menu callback by
 * id, may run a chosen item, and passes the item list to the frames_menu.html template.
 */
package info.obsanix.sally4.framing.factory;

import info.obsanix.sally4.components.TemplatingComponent;
import info.obsanix.sally4.docmanager.CallbackManager;
import info.obsanix.sally4.framing.impl.SallyFrameMenuImpl;
import info.obsanix.sally4.registration.SallyClient;
import info.obsanix.sally4.servlet.SallyServlet;
import info.obsanix.sally4.util.InstanceCreator;

import java.util.HashMap;

import org.apache.camel.CamelContext;
import org.apache.camel.Header;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.ConfigurationException;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.MissingHandlerException;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.UnacceptableConfiguration;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Unbind;
import org.apache.felix.ipojo.annotations.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Instantiate
public class SallyFrameMenuFactory extends RouteBuilder implements Pojo {

	InstanceManager instanceManager;
	
	public static final String menuPath = "/frames/menu"; 
	
	@Requires
	SallyServlet servlet;
	
	@Requires
	CallbackManager callbacks;
	
	@Requires(filter="(factory.name=info.obsanix.sally4.framing.impl.SallyFrameMenuImpl)")
	Factory sallyFrameMenuFactory;
	
	Logger log = LoggerFactory.getLogger(this.getClass());

	// the menu of each client, by its doc queue
	HashMap<String, ComponentInstance> menus = new HashMap<String, ComponentInstance>();
	
	public SallyFrameMenuFactory() throws Exception {
		// Passing null leaves instanceManager unset, so getComponentInstance then returns null.
		this(null);
	}
	
	private SallyFrameMenuFactory(InstanceManager manager) throws Exception {
		if (manager != null) {
			instanceManager = manager;
		}
	}
	
	@Validate
	void start() throws Exception {
		CamelContext context = new DefaultCamelContext();
		context.addComponent("sallyservlet", servlet.getCamelComponent());
		context.addComponent("freemarker", new TemplatingComponent("templates/", this.getClass().getClassLoader()));
		context.addRoutes(this);
		context.start();
	}
	
	
	@Invalidate
	void stop() throws Exception {
		// This stops the context that start passed this builder to through addRoutes.
		this.getContext().stop();
	}
	 
	
	@Bind(aggregate=true)
	void addDoc(SallyClient doc) throws UnacceptableConfiguration, MissingHandlerException, ConfigurationException {
		// Clients without "frames" get no entry, which is why removeDoc checks for null.
		if ( doc.supports("frames")) {
			// The dynamic filters tie the new menu to this client's doc queue and to the instance
			// with the same environment id.
			menus.put(doc.getDocQueue(), InstanceCreator.init(sallyFrameMenuFactory)
				.setInstanceName("Sally Frame Menu for " + doc.getDocQueue())
				.setDynamicRequirement("clientInstance", "(docQueue=" + doc.getDocQueue() + ")")
				.setDynamicRequirement("theoInstance", "(environmentid=" + doc.getEnvironmentID() + ")")
				.create());
		}
	}

	/**
	 * The menu of a client that goes is disposed with it.
	 */
	@Unbind(aggregate=true)
	void removeDoc(SallyClient doc) {
		ComponentInstance menu = menus.remove(doc.getDocQueue());
		if (menu != null)
			menu.dispose();
	}
	

	/**
	 * Camel fills id and choice from the message headers of the same names.
	 */
	public HashMap<String, Object> processRequest(@Header("id") String id, @Header("choice") Integer choice) throws Exception {
		HashMap<String, Object> result = new HashMap<>();
		// Without an id the template receives an empty map, with neither items nor menuid.
		if ( id == null )
			return result;
		
		final SallyFrameMenuImpl.MenuListWindow menuInfo = callbacks.get(id, SallyFrameMenuImpl.MenuListWindow.class);
		// The choice is a list index: choice 0 closes the menu window and then runs the first
		// item.
		if ( choice != null ) {
			menuInfo.getTheo().closeWindow(menuInfo.getWndid());
			menuInfo.getItems().get(choice).run();
		}
		
		// The items are returned even after a choice, so the same list is rendered again.
		result.put("items", menuInfo.getItems());
		result.put("menuid", id);
		return result;
	}
	
	@Override
	public void configure() throws Exception {
		// The map from processRequest becomes the message body that the template renders.
		from("sallyservlet://" + menuPath)
		.bean(method(this,"processRequest"))
		.to("freemarker:frames_menu.html");
	}
	
	@Override
	public ComponentInstance getComponentInstance() {
		return instanceManager;
	}
	
}
