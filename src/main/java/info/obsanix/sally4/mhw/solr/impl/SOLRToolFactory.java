/*
 * Registers a tool whose createInstance uses the injected dashboard factory to build one named
 * SOLR dashboard per worker id; the other methods return fixed identifying values.
 */
package info.obsanix.sally4.mhw.solr.impl;

import info.obsanix.sally4.mhw.base.IMathHubTool;
import info.obsanix.sally4.util.InstanceCreator;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.ConfigurationException;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.MissingHandlerException;
import org.apache.felix.ipojo.UnacceptableConfiguration;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;

/**
 * The ToolFactory for the SOLR implementation
 *
 */
@Component
@Instantiate
@Provides(specifications = IMathHubTool.class)
public class SOLRToolFactory implements IMathHubTool {

    /**
     * Binds only the factory that builds SOLRDashboard components.
     */
    @Requires(filter = "(factory.name=" + SOLRDashboard.factoryId + ")")
    Factory factory;

    @Override
    public String getName() {
        return "SOLR Indexer";
    }

    @Override
    public String getId() {
        return "solr";
    }

    @Override
    public String[] getVersions() {
        return new String[]{"SOLR @ LocalHost"};
    }

    @Override
    public ComponentInstance createInstance(String version, String mhwid) {
        try {
            // The requirement with id mathHubWorker is set against the mhwid property, so for
            // mhwid w1 the instance named SOLR Web Dashboard for w1 targets that worker.
            return InstanceCreator.init(factory)
                    .setInstanceName("SOLR Web Dashboard for " + mhwid)
                    .setDynamicRequirement(SOLRDashboard.mathHubWorker, "mhwid", mhwid)
                    .create();
        } catch (UnacceptableConfiguration | MissingHandlerException | ConfigurationException e) {
            e.printStackTrace();
            // A null result tells the caller that creation failed.
            return null;
        }
    }
}
