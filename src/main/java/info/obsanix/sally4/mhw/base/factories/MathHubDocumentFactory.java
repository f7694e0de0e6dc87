/*
 * Creates a MathHub document component for each bound client that supports both "mathhubdocument"
 * and "frames", and disposes it when that client goes away. On bind, the factory registers on the
 * client's event bus and asks the client for document metadata. When the reply arrives, it picks
 * the first worker of the client's user whose root holds the file and builds the instance through
 * the injected iPOJO factory. Instances are kept by doc queue until unbind, and stop unregisters
 * from every recorded event bus.
 */
package info.obsanix.sally4.mhw.base.factories;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import info.obsanix.sally.comm.mathhubdocument.GetDocumentMeta;
import info.obsanix.sally.comm.mathhubdocument.GetDocumentMetaResponse;
import info.obsanix.sally4.framing.SallyFrameMenu;
import info.obsanix.sally4.mhw.base.IMathHubUser;
import info.obsanix.sally4.mhw.base.IMathHubWorker;
import info.obsanix.sally4.mhw.base.ISessionManager;
import info.obsanix.sally4.mhw.base.impl.MathHubDocument;
import info.obsanix.sally4.os.events.EventBusContext;
import info.obsanix.sally4.registration.SallyClient;
import info.obsanix.sally4.theo.Theo;
import info.obsanix.sally4.util.InstanceCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Instantiate
public class MathHubDocumentFactory {
  /**
   * Only the factory registered under the MathHubDocument implementation's name can satisfy this
   * dependency.
   */
  @Requires(filter="(factory.name=info.obsanix.sally4.mhw.base.impl.MathHubDocument)")
  Factory mathHubDocFactory;

  @Requires
  ISessionManager sessionManager;

  Logger log = LoggerFactory.getLogger(this.getClass());
  /**
   * Filled in onNewDocument and read by stop, so each bus registered on can be left again.
   */
  List<EventBusContext> contexts = new ArrayList<EventBusContext>();
  // the document of each client, by its doc queue
  ConcurrentHashMap<String, ComponentInstance> documents = new ConcurrentHashMap<String, ComponentInstance>();

  @Invalidate
  void stop() {
    // stop listening on every event bus this factory registered with
    for(EventBusContext context : contexts) {
      context.unregister(this);
    }
  }

  /**
   * Called once for each SallyClient service that appears; optional keeps this component valid
   * while no client exists.
   */
  @Bind(aggregate=true, optional=true)
  public void onNewDocument(final SallyClient client) {
    // Clients lacking either capability get no registration, request or document.
    if(client.supports("mathhubdocument", "frames")) {
      contexts.add(client.getEventBusContext());
      client.getEventBusContext().register(this);

      final ListenableFuture<GetDocumentMetaResponse> futureResponse =
        client.sendRequest(new GetDocumentMeta(), GetDocumentMetaResponse.class);

      // handle the response to the request we just made asynchronously
      Futures.addCallback(futureResponse, new FutureCallback<GetDocumentMetaResponse>() {
        // The document goes to the user of the client's environment, on the first of its workers
        // whose root holds the file; filePath is relative to that root.
        public void onSuccess(GetDocumentMetaResponse response) {
          IMathHubUser user = sessionManager.getUser(client.getEnvironmentID());
          for(IMathHubWorker worker : user.getAssignedWorkers()) {
            String filePath = worker.getLmh().getRelativePath(response.getFilepath());
            // A relative path starting with ".." climbs above the worker's root. For example, root
            // /a/b and file /a/c/x give ../c/x, so that worker is skipped.
            if(filePath.startsWith("..")) {
              continue;
            }
            try {
              // Each dynamic requirement ties a named dependency of the new instance to the
              // service whose property equals the given value. The repository id joins worker and
              // repository, e.g. "w1" and "math/algebra" give "w1/math/algebra". A later put under
              // the same doc queue replaces the stored instance.
              documents.put(client.getDocQueue(), InstanceCreator.init(mathHubDocFactory)
                .setInstanceName("MathHub document " + client.getDocQueue())
                .setDynamicRequirement("user", "userId", user.getUserId())
                .setDynamicRequirement(MathHubDocument.mathHubWorker, "mhwid", worker.getMHWID())
                .setDynamicRequirement(MathHubDocument.mathHubRepository, "repositoryid",
                    worker.getMHWID() + "/" + worker.getLmh().getRepoFromFilePath(filePath))
                .setDynamicRequirement("client", "docQueue", client.getDocQueue())
                .setDynamicRequirement("frame", SallyFrameMenu.clientProperty, client.getDocQueue())
                .setDynamicRequirement("theo", Theo.environmentID, client.getEnvironmentID())
                .setProperty("filePath", filePath)
                .setProperty("userId", user.getUserId())
                .create());
            } catch (UnacceptableConfiguration | MissingHandlerException | ConfigurationException e) {
              // The failure is only logged, and no other worker is tried because of the return
              // below.
              log.error("Error creating the document of " + client.getDocQueue(), e);
            }
            // Only the first matching worker is used; if none matches, no document is created and
            // nothing is logged.
            return;
          }
        }

        public void onFailure(Throwable t) {
          // The client stays registered on its event bus but gets no document.
          log.error("Error retrieving document meta data", t);
        }
      });
    }
  }

  /**
   * The document of a client that goes is disposed with it.
   */
  @Unbind(aggregate=true, optional=true)
  public void onRemoveDocument(final SallyClient client) {
    // The result is null for clients that never got a document, such as unsupported ones or those
    // with no matching worker.
    ComponentInstance document = documents.remove(client.getDocQueue());
    if(document != null) {
      document.dispose();
    }
  }
}
