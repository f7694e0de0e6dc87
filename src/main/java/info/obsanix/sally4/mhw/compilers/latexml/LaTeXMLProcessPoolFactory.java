/*
 * Manages one LaTeXMLProcessPool component instance for each bound IMathHubWorker service, created
 * through the injected iPOJO factory for the pool. Binding a worker builds an instance whose lmh
 * requirement is matched by the worker's mhwid and whose workerid property is that same ID.
 * Unbinding the worker, or invalidating this component, disposes the stored instances.
 */
package info.obsanix.sally4.mhw.compilers.latexml;

import info.obsanix.sally4.mhw.base.IMathHubWorker;
import info.obsanix.sally4.util.InstanceCreator;

import java.util.HashMap;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.ConfigurationException;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.MissingHandlerException;
import org.apache.felix.ipojo.UnacceptableConfiguration;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Unbind;
import org.apache.felix.ipojo.annotations.Validate;

@Component
@Instantiate
public class LaTeXMLProcessPoolFactory {
	/**
	 * Injected iPOJO factory whose factory.name equals the pool's factoryId, so each create() call
	 * yields a new pool instance.
	 */
	@Requires(filter="(factory.name="+LaTeXMLProcessPool.factoryId+")")
	Factory LaTeXMLProcessPoolFactory;
	
	HashMap<String,ComponentInstance> instances=new HashMap<>();
	/**
	 * One pool per worker, keyed by its MHW ID; a repeated ID replaces the stored instance.
	 */
	@Bind(aggregate=true)
	void bindMathHubWorker(IMathHubWorker mhw) throws UnacceptableConfiguration, MissingHandlerException, ConfigurationException {
		// The dynamic requirement under the lmhInstance id replaces the pool's never-matching
		// filter with a match on mhwid, so each pool binds its own worker's LMH.
		instances.put(mhw.getMHWID(),
			InstanceCreator.init(LaTeXMLProcessPoolFactory)
				.setInstanceName("Pool factory for "+mhw.getLmh().getLMHRootFile())
				.setDynamicRequirement(LaTeXMLProcessPool.lmhInstance,"mhwid",mhw.getMHWID())
				.setProperty("workerid",mhw.getMHWID())
				.create());
	}
	
	@Unbind
	void unbindMathHubWorker(IMathHubWorker mhw) {
		// Disposes the instance stored under this worker's MHW ID when it was bound.
		instances.remove(mhw.getMHWID()).dispose();
	}
	
	
	@Validate
	void start() {
	}
	
	@Invalidate
	void stop() {
		// Disposes every pool created since this component started.
		for(ComponentInstance inst:instances.values()) {
			inst.dispose();
		}
	}
}
