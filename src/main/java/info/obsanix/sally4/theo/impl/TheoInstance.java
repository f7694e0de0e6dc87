package info.obsanix.sally4.theo.impl;

import com.google.common.util.concurrent.ListenableFuture;

import info.obsanix.sally.comm.theo.CloseTheoWindow;
import info.obsanix.sally.comm.theo.OpenTheoWindowRequest;
import info.obsanix.sally.comm.theo.OpenTheoWindowResponse;
import info.obsanix.sally4.docmanager.CallbackManager;
import info.obsanix.sally4.docmanager.SallyMenuItem;
import info.obsanix.sally4.docmanager.impl.SallyMenuItemList;
import info.obsanix.sally4.registration.SallyClient;
import info.obsanix.sally4.servlet.SallyServlet;
import info.obsanix.sally4.theo.Theo;

import java.util.concurrent.ExecutionException;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

/**
 * Sally Theo component Implements the communication with Theo,
 * i.e:
 * 
 * Manages requests to open a new window Manages requests to close a window
 * 
 * 
 */
@org.apache.felix.ipojo.annotations.Component
@org.apache.felix.ipojo.annotations.Provides(specifications={info.obsanix.sally4.theo.Theo.class})
public class TheoInstance extends RouteBuilder implements Theo {

    /**
     * Provides the camel component for the sallyservlet routes
     */
    @org.apache.felix.ipojo.annotations.Requires
    SallyServlet sallyServlet;

    /**
     * Name of the url that shows sally-entries
     */
    String frameURL;

    /**
     * Links to save hashmaps Menuitemcommands <--> id
     */
    @org.apache.felix.ipojo.annotations.Requires
    CallbackManager callbackManager;

    /**
     * Environment ID of the theo client, published as service property
     */
    @org.apache.felix.ipojo.annotations.ServiceProperty
    String environmentid;

    /**
     * TheoClient to be used to communicate with sally
     */
    @org.apache.felix.ipojo.annotations.Requires(id="docQueue", filter="(filterThatWillNeverSucceed=1)")
    SallyClient theoClient;

    /**
     * Context of the camel-Variant
     */
    CamelContext context;

    /**
     * Method to prepare the frame for Theo-clients
     */
    Processor prepareItems = new Processor() {

	@Override
	public void process(Exchange e) throws Exception {
	    String senderid = e.getIn().getHeader("id", String.class);
	    String action = e.getIn().getHeader("item", String.class);

	    // The id header is the key under which a SallyMenuItemList was stored in the callback
	    // manager.
	    SallyMenuItemList sdl = callbackManager.get(senderid,
		    SallyMenuItemList.class);

	    // An unknown id, or a list without items, aborts the exchange before anything is rendered.
	    if (sdl == null || sdl.getItems() == null) {
		throw new IllegalArgumentException("Unknown id " + senderid);
	    }

	    if (action != null) {
		// A non-numeric item value throws NumberFormatException here. The bounds check below only
		// covers numeric values.
		int i = Integer.parseInt(action);
		if (i < 0 || i >= sdl.getItems().size()) {
		    throw new IllegalArgumentException("Unknown item " + action);
		}
		log.info("Closing id " + sdl.getTheoID());
		SallyMenuItem sdi = sdl.getItems().get(i);
		// The chosen item runs before its Theo window is closed.
		sdi.run();
		closeWindow(sdl.getTheoID());
	    }

	    // The id is written back so the template can build further links for the same list.
	    e.getIn().setHeader("id", senderid);

	    // The template renders the full item list, whether or not an item was run.
	    e.getIn().setBody(sdl.getItems());
	}
    };

    public TheoInstance() {
	super();
    }

    /**
     * Called at validation Sets up the camel context
     */
    @org.apache.felix.ipojo.annotations.Validate
    private void doStart() throws Exception {
	// theoClient is bound only through the docQueue requirement set by the factory, so this runs
	// only after that client is available.
	environmentid = theoClient.getEnvironmentID();
	context = new DefaultCamelContext();
	// The component must be registered before addRoutes, because configure uses sallyservlet
	// endpoints.
	context.addComponent("sallyservlet", sallyServlet.getCamelComponent());
	context.addRoutes(this);
	context.start();

    }

    /**
     * Called at invalidation Cleans up after validation
     */
    @org.apache.felix.ipojo.annotations.Invalidate
    private void doStop() throws Exception {
	context.stop();
    }

    /**
     * Configures the camel-part of this Component
     */
    @Override
    public void configure() throws Exception {
	getContext().addComponent(
		"freemarker",
		new info.obsanix.sally4.components.TemplatingComponent(
			"templates/", this.getClass().getClassLoader()));
	// The random suffix gives each instance its own servlet path. For example, Math.random()
	// returning 0.5 yields "frameselector3fe0000000000000".
	frameURL = "frameselector" + Long.toHexString(Double.doubleToLongBits(Math.random()));

	from("sallyservlet:///" + frameURL).process(prepareItems).to(
		"freemarker:frameselector.html");

    }

    @Override
    public String openNewWindow(String URL, String title, Integer x,
	    Integer y, Integer width, Integer height) {
	OpenTheoWindowRequest wnd = new OpenTheoWindowRequest();
	wnd.setTitle(title);
	wnd.setUrl(URL);
	// Null coordinates or sizes are left unset on the request rather than sent as zero.
	if (x != null)
	    wnd.setPosx(x);
	if (y != null)
	    wnd.setPosy(y);
	if (width != null)
	    wnd.setWidth(width);
	if (height != null)
	    wnd.setHeight(height);

	ListenableFuture<OpenTheoWindowResponse> q = theoClient.sendRequest(
		wnd, OpenTheoWindowResponse.class);

	OpenTheoWindowResponse result;
	try {
	    // This blocks until the client answers. On interruption or failure, the method returns
	    // null instead of throwing.
	    result = q.get();
	} catch (InterruptedException | ExecutionException e) {
	    e.printStackTrace();
	    return null;
	}

	// A null response also yields null, so callers must treat null as "no window opened".
	if (result == null)
	    return null;

	return result.getId();
    }

    @Override
    public void closeWindow(String id) {
	CloseTheoWindow wnd = new CloseTheoWindow();
	wnd.setId(id);
	// This is sent as a one-way event. No response or confirmation is awaited.
	theoClient.sendEvent(wnd);
    }

    @Override
    public String getEnvironmentId() {

	return environmentid;
    }

}
