/*
 * Builds and runs a Camel context whose routes come from this builder, starting it when iPOJO
 * validates the component and stopping it on invalidation. Each of configure, start and stop
 * checks a flag set from the instance manager's registered methods. If the flag is set, the method
 * reports entry, exit and errors to the manager around the real work. The context field is read
 * and written only through getContext and setContext, which defer to the manager when it registers
 * that field. With the public no-argument constructor no manager is set, so every flag stays false
 * and plain calls and fields are used.
 */
package info.obsanix.sally4.stexservices.factories;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.model.ModelCamelContext;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Validate;

/**
 * Runs its own CamelContext, with the routes of this builder, while the component is valid.
 */
@Component
@Instantiate
public class LogFactory extends RouteBuilder implements Pojo {


	/**
	 * Values stored through setContext are ModelCamelContext, so the cast in getContext holds for
	 * them.
	 */
	CamelContext context;

	/**
	 * {@inheritDoc}
	 * @see org.apache.camel.builder.RouteBuilder#configure()
	 */
	public void configure() throws Exception {
		// Without a registered manager hook, routes are configured directly; addRoutes in run
		// calls back into this method through the route builder.
		if (!configureRegistered) {
			configureRoutes();
		} else {
			try {
				instanceManager.onEntry(this, "configure", new Object[]{});
				configureRoutes();
				instanceManager.onExit(this, "configure", null);
			} catch (Throwable throwable) {
				instanceManager.onError(this, "configure", throwable);
				// Rethrowing the caught Throwable compiles because Java's precise rethrow limits
				// it to what the try block can throw, here Exception.
				throw throwable;
			}
		}
	}

	// No routes are defined.
	private void configureRoutes() throws Exception {
	}


	@Validate
	private void run() throws Exception {
		// A new context is created on each validation, so a later validation does not reuse a
		// stopped one.
		setContext(new DefaultCamelContext());
		getContext().addRoutes(this);
		getContext().start();
	}

	@Invalidate
	private void shutdown() throws Exception {
		// Stops the context made by the last run; the reference stays in the field until the next
		// validation replaces it.
		getContext().stop();
	}
	private org.apache.felix.ipojo.InstanceManager instanceManager;

	private boolean contextManaged;

	/**
	 * These override the route builder's own context accessors, so both use this field.
	 * Once "context" is a registered field, reads and writes go through the instance manager and
	 * the plain field is bypassed.
	 */
	public void setContext(ModelCamelContext param) {
		if (!contextManaged) {
			context = param;
		} else {
			instanceManager.onSet(this, "context", param);
		}
	}

	public ModelCamelContext getContext() {
		if (!contextManaged) {
			return (ModelCamelContext) context;
		}
		return (ModelCamelContext)instanceManager.onGet(this, "context");

	}

	public LogFactory() {

		this(null);

	}

	/**
	 * Only this constructor receives a manager; the public one passes null, which makes
	 * setInstanceManager return at once.
	 */
	private LogFactory(org.apache.felix.ipojo.InstanceManager manager) {

		this.setInstanceManager(manager);

	}

	private boolean startRegistered;

	private boolean stopRegistered;

	private boolean configureRegistered;

	void start() throws Exception {
		if (!startRegistered) {
			run();
		} else {
			try {
				instanceManager.onEntry(this, "start", new Object[]{});
				run();
				instanceManager.onExit(this, "start", null);
			} catch (Throwable throwable) {
				instanceManager.onError(this, "start", throwable);
				throw throwable;
			}
		}
	}



	void stop() throws Exception {
		if (!this.stopRegistered) {
			this.shutdown();
		} else {
			try {
				this.instanceManager.onEntry(this, "stop", new Object[0]);
				this.shutdown();
				this.instanceManager.onExit(this, "stop", null);
			} catch (Throwable throwable) {
				this.instanceManager.onError(this, "stop", throwable);
				throw throwable;
			}
		}

	}
	private void setInstanceManager(org.apache.felix.ipojo.InstanceManager manager) {

		if (manager == null) {
			return;
		}

		this.instanceManager = manager;


		// These are the field names the manager intercepts; only "context" matters here, and a
		// null set leaves it unmanaged.
		java.util.Set registredFields = instanceManager.getRegistredFields();
		if (registredFields != null) {
			if (registredFields.contains("context")) {
				contextManaged = true;
			}
		}

		// Method names are matched by plain name, and each match makes the corresponding wrapper
		// report to the manager.
		java.util.Set registredMethods = instanceManager.getRegistredMethods();
		if (registredMethods != null) {
			if (registredMethods.contains("start")) {
				startRegistered = true;
			}
			if (registredMethods.contains("stop")) {
				stopRegistered = true;
			}
			if (registredMethods.contains("configure")) {
				configureRegistered = true;
			}
		}

	}

	@Override
	public org.apache.felix.ipojo.ComponentInstance getComponentInstance() {

		// Returns null when built with the public constructor, since no manager is then set.
		return this.instanceManager;

	}
}
