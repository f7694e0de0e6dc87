/*
 * Models one user record as an iPOJO component: a name, a user id, an optional private key, a set
 * of opened documents and an array of worker services. Each public method and each field accessor
 * first checks a flag. When the flag is clear it works on the plain Java field or helper. When it
 * is set it routes through the InstanceManager, using onEntry/onExit/onError for methods and
 * onGet/onSet for fields. setInstanceManager sets these flags from the manager's registered field
 * and method names, so it must run before any field is written.
 */
package info.obsanix.sally4.mhw.base.impl;

import info.obsanix.sally4.mhw.base.IMathHubDocument;
import info.obsanix.sally4.mhw.base.IMathHubUser;
import info.obsanix.sally4.mhw.base.IMathHubWorker;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Unbind;

@Component(name = "info.obsanix.sally4.mhw.base.impl.MathHubUserImpl")
@Provides(specifications = {IMathHubUser.class})
public class MathHubUserImpl implements IMathHubUser, Pojo {
  // Passes a null manager, so every flag stays false and all reads and writes go straight to the
  // fields.
  public MathHubUserImpl(String name, String userId, String privateKey) {
    this(null, name, userId, privateKey);
  }

  // Only the documents set is created here, so name, userId and privateKey read as null until
  // something sets them.
  public MathHubUserImpl() {
    this(null);
  }

  /* Methods to deal with document availability*/
  public void onNewDocument(IMathHubDocument mathHubDoc) {
    // With no interception registered, the call goes straight to the helper and skips all manager
    // callbacks.
    if (!onNewDocumentIntercepted) {
      doOnNewDocument(mathHubDoc);
      return;
    }
    try {
      // The id is the method name, then a dollar sign, then the parameter type with dots turned
      // into underscores. It must match exactly the string tested in setInstanceManager, or
      // interception is never enabled.
      instanceManager.onEntry(this, "onNewDocument$info_obsanix_sally4_mhw_base_IMathHubDocument", new Object[]{mathHubDoc});
      doOnNewDocument(mathHubDoc);
      instanceManager.onExit(this, "onNewDocument$info_obsanix_sally4_mhw_base_IMathHubDocument", null);
    } catch (Throwable e) {
      instanceManager.onError(this, "onNewDocument$info_obsanix_sally4_mhw_base_IMathHubDocument", e);
      // onError is only notified; the original throwable is rethrown so the caller still sees the
      // failure.
      throw e;
    }
  }

  public void onRemoveDocument(IMathHubDocument mathHubDoc) {
    if (!onRemoveDocumentIntercepted) {
      doOnRemoveDocument(mathHubDoc);
      return;
    }
    try {
      instanceManager.onEntry(this, "onRemoveDocument$info_obsanix_sally4_mhw_base_IMathHubDocument", new Object[]{mathHubDoc});
      doOnRemoveDocument(mathHubDoc);
      instanceManager.onExit(this, "onRemoveDocument$info_obsanix_sally4_mhw_base_IMathHubDocument", null);
    } catch (Throwable e) {
      instanceManager.onError(this, "onRemoveDocument$info_obsanix_sally4_mhw_base_IMathHubDocument", e);
      throw e;
    }
  }

  /* Implementation of IMathHubUser*/

  @Override
  public String getPrivateKey() {
    // Follows the same pattern: onExit receives the returned value, so the manager can observe the
    // key.
    if (!privateKeyIntercepted) {
      return doGetPrivateKey();
    }
    try {
      instanceManager.onEntry(this, "getPrivateKey", new Object[0]);
      String s = doGetPrivateKey();
      instanceManager.onExit(this, "getPrivateKey", s);
      return s;
    } catch (Throwable e) {
      instanceManager.onError(this, "getPrivateKey", e);
      throw e;
    }
  }

  @Override
  public String getUserName() {
    if (!userNameIntercepted) {
      return doGetUserName();
    }
    try {
      instanceManager.onEntry(this, "getUserName", new Object[0]);
      String s = doGetUserName();
      instanceManager.onExit(this, "getUserName", s);
      return s;
    } catch (Throwable e) {
      instanceManager.onError(this, "getUserName", e);
      throw e;
    }
  }

  @Override
  public String getUserId() {
    if (!userIdIntercepted) {
      return doGetUserId();
    }
    try {
      instanceManager.onEntry(this, "getUserId", new Object[0]);
      String s = doGetUserId();
      instanceManager.onExit(this, "getUserId", s);
      return s;
    } catch (Throwable e) {
      instanceManager.onError(this, "getUserId", e);
      throw e;
    }
  }

  // When the field is not managed, this returns null until the field has been assigned, because
  // the array is never initialised in this class.
  @Override
  public IMathHubWorker[] getAssignedWorkers() {
    if (!assignedWorkersIntercepted) {
      return doGetAssignedWorkers();
    }
    try {
      instanceManager.onEntry(this, "getAssignedWorkers", new Object[0]);
      IMathHubWorker[] workers = doGetAssignedWorkers();
      instanceManager.onExit(this, "getAssignedWorkers", workers);
      return workers;
    } catch (Throwable e) {
      instanceManager.onError(this, "getAssignedWorkers", e);
      throw e;
    }
  }

  // When the documents field is not managed, this returns the internal HashSet itself, so callers
  // see later bind and unbind changes and can modify it.
  @Override
  public Collection<IMathHubDocument> getOpenedDocuments() {
    if (!openedDocumentsIntercepted) {
      return doGetOpenedDocuments();
    }
    try {
      instanceManager.onEntry(this, "getOpenedDocuments", new Object[0]);
      Collection<IMathHubDocument> collection = doGetOpenedDocuments();
      instanceManager.onExit(this, "getOpenedDocuments", collection);
      return collection;
    } catch (Throwable e) {
      instanceManager.onError(this, "getOpenedDocuments", e);
      throw e;
    }
  }

  // Stays null for instances built through the public constructors, and getComponentInstance then
  // returns null.
  InstanceManager instanceManager;
  public static final String factory_id = "info.obsanix.sally4.mhw.base.impl.MathHubUserImpl";
  // Each flag marks a field the manager has registered; once set, reads and writes of that field
  // go through onGet/onSet instead of the field.
  private boolean documentsManaged;
  private boolean mathHubWorkerManaged;
  private boolean nameManaged;
  private boolean privateKeyManaged;
  private boolean userIdManaged;

  @Property
  String name;

  @Property(mandatory = false)
  String privateKey;

  @Property
  String userId;
  // Declares an optional aggregate dependency on worker services, which is why the field is an
  // array.
  @Requires(id = "mathHubWorkers", filter = "(filterThatWillNeverSucceed=1)", optional = true)
  IMathHubWorker[] mathHubWorker;

  // Holds the documents collected by doOnNewDocument. The HashSet ignores a duplicate add and
  // treats removal of an absent document as a no-op.
  HashSet<IMathHubDocument> documents;
  // These flags are false by default and become true only in setInstanceManager; nothing resets
  // them.
  boolean onNewDocumentIntercepted;
  boolean onRemoveDocumentIntercepted;

  boolean privateKeyIntercepted;

  boolean userNameIntercepted;

  boolean userIdIntercepted;

  boolean assignedWorkersIntercepted;

  boolean openedDocumentsIntercepted;

  public ComponentInstance getComponentInstance() {
    return this.instanceManager;
  }

  // Every field accessor below uses one rule: direct field access unless the matching managed flag
  // is set.
  String getNameField() {
    if (!(nameManaged)) {
      return name;
    }
    return (String) instanceManager.onGet(this, "name");
  }

  void setNameField(String name) {
    if (!(nameManaged)) {
      this.name = name;
    }
    else {
      instanceManager.onSet(this, "name", name);
    }
  }

  String getPrivateKeyField() {
    if (!(privateKeyManaged)) {
      return privateKey;
    }
    return (String) instanceManager.onGet(this, "privateKey");
  }

  void setPrivateKeyField(String privateKey) {
    if (!(privateKeyManaged)) {
      this.privateKey = privateKey;
    }
    else {
      instanceManager.onSet(this, "privateKey", privateKey);
    }
  }

  String getUserIdField() {
    if (!(userIdManaged)) {
      return userId;
    }
    return (String) instanceManager.onGet(this, "userId");
  }

  void setUserIdField(String userId) {
    if (!(userIdManaged)) {
      this.userId = userId;
    }
    else {
      instanceManager.onSet(this, "userId", userId);
    }
  }

  IMathHubWorker[] getMathHubWorkerField() {
    if (!(mathHubWorkerManaged)) {
      return mathHubWorker;
    }
    // The cast assumes the manager stores this field as an IMathHubWorker array.
    return (IMathHubWorker[]) instanceManager.onGet(this, "mathHubWorker");
  }

  void setMathHubWorkerField(IMathHubWorker[] mathHubWorker) {
    if (!(mathHubWorkerManaged)) {
      this.mathHubWorker = mathHubWorker;
    }
    else {
      instanceManager.onSet(this, "mathHubWorker", mathHubWorker);
    }
  }

  // Uses the raw HashSet type, so the element type is not checked by the compiler here.
  HashSet getDocumentsField() {
    if (!(documentsManaged)) {
      return documents;
    }
    return (HashSet) instanceManager.onGet(this, "documents");
  }

  void setDocumentsField(HashSet documents) {
    if (!(documentsManaged)) {
      this.documents = documents;
    }
    else {
      instanceManager.onSet(this, "documents", documents);
    }
  }

  // setInstanceManager runs first so the managed flags are already set. The later setters then
  // reach onSet instead of writing fields the manager has taken over. The arguments are stored in
  // the order documents, name, privateKey, userId.
  private MathHubUserImpl(InstanceManager im, String name, String userId, String privateKey) {
    this.setInstanceManager(im);
    setDocumentsField(new HashSet());
    setNameField(name);
    setPrivateKeyField(privateKey);
    setUserIdField(userId);
  }

  private MathHubUserImpl(InstanceManager im) {
    this.setInstanceManager(im);
    setDocumentsField(new HashSet());
  }

  // Serves as the bind callback for the aggregate dependency: each bound document is added to the
  // set.
  @Bind(aggregate = true, optional = true, filter = "(filterThatWillNeverSucceed=1)",
      id = "userNewFilter")
  private void doOnNewDocument(IMathHubDocument mathHubDoc) {
    getDocumentsField().add(mathHubDoc);
  }

  // Serves as the unbind callback: the departing document is removed from the set.
  @Unbind(aggregate = true, optional = true, filter = "(filterThatWillNeverSucceed=1)",
      id = "userRemoveFilter")
  private void doOnRemoveDocument(IMathHubDocument mathHubDoc) {
    getDocumentsField().remove(mathHubDoc);
  }

  private String doGetPrivateKey() {
    return getPrivateKeyField();
  }

  private String doGetUserName() {
    return getNameField();
  }

  private String doGetUserId() {
    return getUserIdField();
  }

  // Returns the current worker array as is, without copying.
  private IMathHubWorker[] doGetAssignedWorkers() {
    return getMathHubWorkerField();
  }

  private Collection<IMathHubDocument> doGetOpenedDocuments() {
    return getDocumentsField();
  }

  // A null manager leaves all flags false, so the instance behaves as a plain object.
  private void setInstanceManager(InstanceManager im) {
    if (im == null) {
      return;
    }
    this.instanceManager = im;
    // A null set of registered fields is tolerated: all field flags stay false.
    Set fieldSet = this.instanceManager.getRegistredFields();
    if (fieldSet != null) {
      if (fieldSet.contains("documents")) {
        documentsManaged = true;
      }
      if (fieldSet.contains("mathHubWorker")) {
        mathHubWorkerManaged = true;
      }
      if (fieldSet.contains("name")) {
        nameManaged = true;
      }
      if (fieldSet.contains("privateKey")) {
        privateKeyManaged = true;
      }
      if (fieldSet.contains("userId")) {
        userIdManaged = true;
      }
    }
    // The strings checked here must match the ids passed to onEntry, onExit and onError in the
    // public methods above.
    Set methodSet = this.instanceManager.getRegistredMethods();
    if (methodSet != null) {
      if (methodSet.contains("onNewDocument$info_obsanix_sally4_mhw_base_IMathHubDocument")) {
        onNewDocumentIntercepted = true;
      }
      if (methodSet.contains("onRemoveDocument$info_obsanix_sally4_mhw_base_IMathHubDocument")) {
        onRemoveDocumentIntercepted = true;
      }
      if (methodSet.contains("getPrivateKey")) {
        privateKeyIntercepted = true;
      }
      if (methodSet.contains("getUserName")) {
        userNameIntercepted = true;
      }
      if (methodSet.contains("getUserId")) {
        userIdIntercepted = true;
      }
      if (methodSet.contains("getAssignedWorkers")) {
        assignedWorkersIntercepted = true;
      }
      if (methodSet.contains("getOpenedDocuments")) {
        openedDocumentsIntercepted = true;
      }
    }
  }
}
