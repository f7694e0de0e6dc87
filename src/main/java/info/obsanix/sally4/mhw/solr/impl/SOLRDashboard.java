package info.obsanix.sally4.mhw.solr.impl;

import info.obsanix.sally4.mhw.base.IDashboardEnhancer;
import info.obsanix.sally4.mhw.base.IMathHubWorker;
import info.obsanix.sally4.mhw.solr.SOLR;

import java.util.HashMap;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.ServiceProperty;
import org.apache.felix.ipojo.annotations.Validate;

/**
 * A dashboard for the SOLR indexer.
 * There needs to be one instance of this for every MathHubWorker in existence.
 *
 */
@Component(name = SOLRDashboard.factoryId)
@Provides(specifications = IDashboardEnhancer.class)
public class SOLRDashboard implements IDashboardEnhancer {

    /**
     * The current instance of the Solr Indexer
     */
    @Requires
    SOLR solr;

    /**
     * Factory ID for this component
     */
    public static final String factoryId = "info.obsanix.sally4.mhw.solr.impl.SOLRDashboard";


    /**
     * Name of the mathhubworker to use
     */
    public static final String mathHubWorker = "mathHubWorker";

    /**
     * The MathHubWorker that is associated with this SOLR Dashboard
     */
    @Requires(id = mathHubWorker, filter = "(filterThatWillNeverSucceed=1)")
    IMathHubWorker worker;

    /**
     * The ID of the {@see SOLRDashboard#worker}
     */
    @ServiceProperty
    String mhwid;
    /**
     * The worker requirement's default filter matches no service, so this component validates only
     * when its instance sets a filter for the mathHubWorker id, as SOLRToolFactory does. The
     * worker is therefore bound here, and its ID is published as the mhwid service property.
     */
    @Validate
    private void start() {
        // Store the mhwid
        mhwid = worker.getMHWID();
    }

    /**
     * Gets a list of properties that describe this SOLR Instance
     * {@see IDashboardEnhancer#getProperties()}
     *
     * @return A list of properties that describe this SOLR Instance
     */
    @Override
    public HashMap<String, String> getProperties() {
        HashMap<String, String> result = new HashMap<>();
        // The same URL is both the link target and the link text. It is put into the HTML without
        // escaping.
        result.put("SOLR Server", "<a href=\"" + solr.getUrl() + "\">" + solr.getUrl() + "</a>");
        return result;
    }

    /**
     * {@see IDashboardEnhancer#getRepositoryProperties(String)}
     *
     * @return Always returns null
     */
    @Override
    public HashMap<String, String> getRepositoryProperties(String repoName) {
        return null;
    }
}
