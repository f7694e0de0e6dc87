/*
 * Tracks MMT component factories through iPOJO bind and unbind callbacks, keyed by the version
 * string of the bundle that provides each one. It offers them as an IMathHubTool. getVersions
 * reports the keys currently held. createInstance looks up the factory for a requested version and
 * builds an instance tied to one MathHub worker id. The factory map and the port counter persist
 * across all of these calls.
 */
package info.obsanix.sally4.mmt.impl;

import info.obsanix.sally4.mhw.base.IMathHubTool;
import info.obsanix.sally4.mmt.MMT;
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
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Unbind;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Instantiate
@Provides(specifications = IMathHubTool.class)
public class MMTToolFactory implements IMathHubTool {
    public MMTToolFactory() {
    }

    // MMT factories keyed by the version of the bundle providing them
    private HashMap<String, Factory> MMTFactories = new HashMap<>();
    // next port handed to a newly created MMT instance
    private int mmtPorts = 8383;

    private Logger log = LoggerFactory.getLogger(this.getClass());

    @Bind(filter = "(factory.name=" + MMT.factory_id + ")")
    void bind(Factory mmtFactory) {
        // Two factories whose bundles share a version string map to one key, so the later bind
        // replaces the earlier, and unbinding either one removes the entry.
        MMTFactories.put(mmtFactory.getBundleContext().getBundle().getVersion().toString(), mmtFactory);
    }

    @Unbind(filter = "(factory.name=" + MMT.factory_id + ")")
    void unbind(Factory mmtFactory) {
        MMTFactories.remove(mmtFactory.getBundleContext().getBundle().getVersion().toString());
    }

    @Override
    public String getName() {
        return "MMT";
    }

    @Override
    public String getId() {
        return "mmt";
    }

    @Override
    public String[] getVersions() {
        return MMTFactories.keySet().toArray(new String[0]);
    }

    @Override
    public ComponentInstance createInstance(String version, String mhwId) {
        Factory f = MMTFactories.get(version);
        // An unknown version yields null rather than an exception, so callers must check the
        // result.
        if (f == null) {
            log.error("No version " + version + " of MMT is known");
            return null;
        }

        try {
            // The dynamic requirement makes the mathHubWorker dependency match only the worker
            // whose mhwid equals this id. Ports go 8383, 8384 and so on, and the counter advances
            // before create runs, so a failed creation still consumes a port.
            return InstanceCreator.init(f)
                    .setInstanceName("MMT for " + mhwId)
                    .setProperty("mhwid", mhwId)
                    .setDynamicRequirement("mathHubWorker", "mhwid", mhwId)
                    .setProperty("port", mmtPorts++)
                    .create();
        } catch (UnacceptableConfiguration | MissingHandlerException | ConfigurationException e) {
            log.error("Error creating MMT tool instance ", e);
			e.printStackTrace();
			return null;
        }
    }
}
