/*
 * An iPOJO component that gives every bound PlanetaryDoc service its own autocomplete and search
 * component instance, built from two required factories. addDoc creates the pair and stores it in
 * autoInstances under the doc's ID, and removeDoc disposes of it. start handles the docs present
 * at validation, and the bind and unbind callbacks handle docs that arrive or leave later. Each
 * instance's dependencies are filtered to that doc's queue and user.
 */
package info.obsanix.sally4.stexservices.factories;

import info.obsanix.sally4.docmanager.SallyDoc;
import info.obsanix.sally4.planetarybase.PlanetaryDoc;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.ConfigurationException;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.InstanceStateListener;
import org.apache.felix.ipojo.MissingHandlerException;
import org.apache.felix.ipojo.UnacceptableConfiguration;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Unbind;
import org.apache.felix.ipojo.annotations.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Instantiate
public class STeXServiceFactory {
	@Requires(filter="(factory.name=info.obsanix.sally4.stexservices.impl.AutocompleteInstance)")
	Factory autocompleteFactory;
	@Requires(filter="(factory.name=info.obsanix.sally4.stexservices.impl.SearchInstance)")
	Factory searchFactory;
	@Requires
	PlanetaryDoc[] docs;
	/**
	 * Maps a doc ID to the component instances made for it, which removeDoc later disposes of.
	 */
	HashMap<String, List<ComponentInstance>> autoInstances = new HashMap<String, List<ComponentInstance>>();
	
	String[] req = new String[]{"planetaryclient", "theo"};
	
	HashMap<String, HashMap<String, SallyDoc>> paired = new HashMap<String, HashMap<String, SallyDoc>>();
	HashSet<String> doneEnvironments = new HashSet<String>();
	Logger log = LoggerFactory.getLogger(this.getClass());
	
	void addDoc(PlanetaryDoc doc) {
		try {
			
			String docID = doc.getPlanetaryDoc().getDocQueue();
			// Construct a set of instances for the newly incoming document, may need
			// to destroy old components
			if(autoInstances.containsKey(docID)) {
				// The stored instances are disposed of and dropped before a fresh empty list takes
				// their place, so one doc never keeps two live pairs.
				this.removeDoc(doc);
				this.autoInstances.put(doc.getDocID(),
                        new ArrayList<ComponentInstance>());
				
			} else {
				this.autoInstances.put(doc.getDocID(),
                        new ArrayList<ComponentInstance>());
				
			}
			
			// Autocomplete is created before search, and disposal follows the same list order.
			this.autoInstances.get(doc.getDocID()).add(
			this.createInstance(autocompleteFactory, "Autocomplete ", doc));
			this.autoInstances.get(doc.getDocID()).add(
			this.createInstance(searchFactory, "Search ", doc));
				
		} catch(Exception e) {
			// A factory failure is only printed, and if search creation fails the autocomplete
			// instance already added stays in the list.
			e.printStackTrace();
		}
	}
	
	void removeDoc(PlanetaryDoc doc) {
		String docID = doc.getDocID();
		// Unbinding a doc with no entry does nothing.
		if (!this.autoInstances.containsKey(docID)) {
			return;
		}
		
		for (ComponentInstance comp : this.autoInstances.get(docID)) {
			comp.dispose();
		}
		this.autoInstances.remove(docID);
	}
	
	ComponentInstance createInstance(Factory factory, String name, PlanetaryDoc doc)
	throws UnacceptableConfiguration, MissingHandlerException, ConfigurationException{
		Dictionary<String, Object> instanceConfig = new Hashtable<String, Object>();
		// This name is overwritten further down by one built from the doc ID.
		instanceConfig.put("instance.name", name + " for doc:" + doc.getPlanetaryDoc().getDocQueue());
		
		Dictionary<String, Object> filters = new Hashtable<String, Object>();
		// These map dependency ids to LDAP filters: docQueue binds the service whose docQueue
		// equals the doc ID, and lmh and mmt bind services whose uid matches the user, so user ID
		// 7 gives "(uid=7)".
		filters.put("docQueue", "(docQueue=" + doc.getDocID() + ")");
		filters.put("lmh", "(uid=" + doc.getUserID() + ")");
    	filters.put("mmt", "(uid=" + doc.getUserID() + ")");
    	instanceConfig.put("requires.filters", filters);
		
		instanceConfig.put("instance.name", name + " for doc:" + doc.getDocID());
		
		ComponentInstance inst = factory.createComponentInstance(instanceConfig);
		// The listener ignores every state change.
		inst.addInstanceStateListener(new InstanceStateListener(){
			public void stateChanged(ComponentInstance component,
					int state) {
			}
		});
		return inst;
	}
	
	/**
	 * Matches by reference or equals, and a null v matches only a null element.
	 */
	public static <T> boolean contains(final T[] array, final T v) {
		for (final T e : array)
			if (e == v || (v != null && v.equals(e)))
				return true;
		return false;
	} 
	
	@Validate
	void start() {
		// Docs already bound at validation get their instances here.
		for (PlanetaryDoc doc : docs) {
			addDoc(doc);
		}
	}
	
	@Bind(aggregate = true)
	void newSallyDoc(PlanetaryDoc newDoc) {
		addDoc(newDoc);
	}
	
	@Unbind(aggregate = true)
	void removeSallyDoc(PlanetaryDoc doc) {
		removeDoc(doc);
	}
}
