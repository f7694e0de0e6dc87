/*
 * Represents one document opened by a user in a MathHub worker as a component: it hands out the
 * user, worker, repository, client, frame menu and Theo bound to it, and forwards text, selection
 * and select-text messages to the Sally client. Every public method checks a per-method flag and
 * either runs its private __M_ body directly or wraps that body in the instance manager's onEntry,
 * onExit and onError callbacks. Every field is read and written through read/write helpers, which
 * use the manager's onGet and onSet when that field is managed. Each constructor calls
 * setInstanceManager first, because it sets the flags that init and the field writes depend on.
 * When the component is validated, start copies the repository's id into the published
 * repositoryId property.
 */
package info.obsanix.sally4.mhw.base.impl;

import info.obsanix.sally.comm.mathhubdocument.GetCurrentSelection;
import info.obsanix.sally.comm.mathhubdocument.GetCurrentSelectionResponse;
import info.obsanix.sally.comm.mathhubdocument.GetText;
import info.obsanix.sally.comm.mathhubdocument.GetTextResponse;
import info.obsanix.sally.comm.mathhubdocument.SelectText;
import info.obsanix.sally4.framing.SallyFrameMenu;
import info.obsanix.sally4.mhw.base.IMathHubDocument;
import info.obsanix.sally4.mhw.base.IMathHubRepository;
import info.obsanix.sally4.mhw.base.IMathHubUser;
import info.obsanix.sally4.mhw.base.IMathHubWorker;
import info.obsanix.sally4.registration.SallyClient;
import info.obsanix.sally4.theo.Theo;

import java.util.concurrent.ExecutionException;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.ServiceProperty;
import org.apache.felix.ipojo.annotations.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The component name and factory_id hold the same string, so the two must be changed together.
 */
@Component(name = "info.obsanix.sally4.mhw.base.impl.MathHubDocument")
@Provides(specifications = IMathHubDocument.class)
public class MathHubDocument implements IMathHubDocument, Pojo {
    public static final String factory_id = "info.obsanix.sally4.mhw.base.impl.MathHubDocument";

    /**
     * Published with the IMathHubDocument service, so it can be used in service filters; it stays
     * null until start sets it from repo.
     */
    @ServiceProperty
    String repositoryId;

    /**
     * As written, these filters match only services that carry filterThatWillNeverSucceed=1; each
     * dependency's id lets an instance's configuration supply its own filter for that field.
     */
    @Requires(filter = "(filterThatWillNeverSucceed=1)", id = "user")
    IMathHubUser user;

    /**
     * Holds the same string as the worker dependency's id.
     */
    public static final String mathHubWorker = "mathHubWorker";
    @Requires(filter = "(filterThatWillNeverSucceed=1)", id = "mathHubWorker")
    IMathHubWorker worker;

    /**
     * Holds the same string as the repository dependency's id.
     */
    public static final String mathHubRepository = "mathHubRepository";
    @Requires(filter = "(filterThatWillNeverSucceed=1)", id = "mathHubRepository")
    IMathHubRepository repo;

    @Requires(filter = "(filterThatWillNeverSucceed=1)", id = "client")
    SallyClient client;

    @Requires(filter = "(filterThatWillNeverSucceed=1)", id = "frame")
    SallyFrameMenu frames;

    @Requires(filter = "(filterThatWillNeverSucceed=1)", id = "theo")
    Theo theo;

    /**
     * getWorkerRelativePath returns this path unchanged, and getAbsolutePath resolves it through
     * the worker.
     */
    @Property
    String filePath;

    /**
     * Set by init to a logger named after the runtime class.
     */
    Logger log;

    /**
     * With no instance manager, every flag stays false, so all fields and methods are accessed
     * directly.
     */
    public MathHubDocument()
    {
        this(null);
    }

    /**
     * setInstanceManager runs before init so that init's interception flag and the log field's
     * managed flag are already set.
     */
    private MathHubDocument(InstanceManager m_manager) {
        setInstanceManager(m_manager);
        init();
    }

    /**
     * Like the no-argument constructor, this builds an unmanaged object, but it also sets the user
     * and the file path.
     */
    public MathHubDocument(IMathHubUser user, String filePath)
    {
        this(null, user, filePath);
    }

    /**
     * The user and file path are written only after the manager is attached, so managed fields
     * receive their values through onSet rather than as raw assignments.
     */
    private MathHubDocument(InstanceManager m_manager, IMathHubUser user, String filePath) {
        setInstanceManager(m_manager);
        this.writeUser(user);
        this.writeFilePath(filePath);
        init();
    }

    /**
     * Every public method follows this pattern: with the flag false the body runs directly;
     * otherwise it runs between onEntry and onExit, and any Throwable goes to onError and is then
     * rethrown unchanged.
     */
    void init()
    {
        if (!initIntercepted) {
            __M_init();
            return;
        }
        try {
            instanceManager.onEntry(this, "init", new Object[0]);
            __M_init();
            instanceManager.onExit(this, "init", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "init", e);
            // Rethrowing a Throwable compiles without a throws clause because the try body can
            // only throw unchecked exceptions, so the caller sees the original failure.
            throw e;
        }
    }

    private void __M_init()
    {
        // The logger is named after the runtime class, which may be a subclass rather than
        // MathHubDocument.
        writeLog(LoggerFactory.getLogger(this.getClass()));
    }

    @Override
    public IMathHubUser getUser() {
        if (!getUserIntercepted) {
            return __M_getUser();
        }
        try {
            instanceManager.onEntry(this, "getUser", new Object[0]);
            IMathHubUser result = __M_getUser();
            instanceManager.onExit(this, "getUser", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "getUser", e);
            throw e;
        }
    }

    private IMathHubUser __M_getUser() {
        return readUser();
    }

    @Override
    public String getWorkerRelativePath() {
        if (!getWorkerRelativePathIntercepted) {
            return __M_getWorkerRelativePath();
        }
        try {
            instanceManager.onEntry(this, "getWorkerRelativePath", new Object[0]);
            String result = __M_getWorkerRelativePath();
            instanceManager.onExit(this, "getWorkerRelativePath", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "getWorkerRelativePath", e);
            throw e;
        }
    }

    private String __M_getWorkerRelativePath() {

        // No normalisation is applied, and the result is null if no path was given.
        return readFilePath();
    }

    public void start()
    {
        if (!startIntercepted) {
            __M_start();
            return;
        }
        try {
            instanceManager.onEntry(this, "start", new Object[0]);
            __M_start();
            instanceManager.onExit(this, "start", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "start", e);
            throw e;
        }
    }

    /**
     * Runs when the component becomes valid. It dereferences repo, so an unbound (null) repo makes
     * it throw a NullPointerException; otherwise the repository's id replaces the published
     * repositoryId.
     */
    @Validate
    private void __M_start()
    {
        writeRepositoryId(readRepo().getRepositoryid());

    }

    public void stop()
    {
        if (!stopIntercepted) {
            __M_stop();
            return;
        }
        try {
            instanceManager.onEntry(this, "stop", new Object[0]);
            __M_stop();
            instanceManager.onExit(this, "stop", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "stop", e);
            throw e;
        }
    }

    /**
     * Invalidation callback; repositoryId keeps its last value.
     */
    @Invalidate
    private void __M_stop()
    {
        // nothing to release on invalidation
    }


    @Override
    public SallyClient getSallyClient() {
        if (!getSallyClientIntercepted) {
            return __M_getSallyClient();
        }
        try {
            instanceManager.onEntry(this, "getSallyClient", new Object[0]);
            SallyClient result = __M_getSallyClient();
            instanceManager.onExit(this, "getSallyClient", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "getSallyClient", e);
            throw e;
        }
    }

    private SallyClient __M_getSallyClient() {
        return readClient();
    }

    @Override
    public SallyFrameMenu getSallyFrames() {
        if (!getSallyFramesIntercepted) {
            return __M_getSallyFrames();
        }
        try {
            instanceManager.onEntry(this, "getSallyFrames", new Object[0]);
            SallyFrameMenu result = __M_getSallyFrames();
            instanceManager.onExit(this, "getSallyFrames", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "getSallyFrames", e);
            throw e;
        }
    }

    private SallyFrameMenu __M_getSallyFrames() {
        return readFrames();
    }

    @Override
    public Theo getTheo() {
        if (!getTheoIntercepted) {
            return __M_getTheo();
        }
        try {
            instanceManager.onEntry(this, "getTheo", new Object[0]);
            Theo result = __M_getTheo();
            instanceManager.onExit(this, "getTheo", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "getTheo", e);
            throw e;
        }
    }

    private Theo __M_getTheo() {
        return readTheo();
    }

    @Override
    public String getText() {
        if (!getTextIntercepted) {
            return __M_getText();
        }
        try {
            instanceManager.onEntry(this, "getText", new Object[0]);
            String result = __M_getText();
            instanceManager.onExit(this, "getText", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "getText", e);
            throw e;
        }
    }

    /**
     * Blocks without a timeout until the client answers. Interruption or a failed request prints
     * the trace and yields null, so callers must handle null; an interruption stays flagged on the
     * thread. A cancelled future's
     * CancellationException is not caught and propagates.
     */
    private String __M_getText() {
        try {
            return readClient().sendRequest(new GetText(), GetTextResponse.class).get().getText();
        } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public GetCurrentSelectionResponse getSelection() {
        if (!getSelectionIntercepted) {
            return __M_getSelection();
        }
        try {
            instanceManager.onEntry(this, "getSelection", new Object[0]);
            GetCurrentSelectionResponse result = __M_getSelection();
            instanceManager.onExit(this, "getSelection", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "getSelection", e);
            throw e;
        }
    }

    /**
     * Uses the same blocking request pattern as getText but returns the whole response. It returns
     * null after an interruption or a failed request, with the interrupt flag restored.
     */
    private GetCurrentSelectionResponse __M_getSelection() {
        try {
            return readClient().sendRequest(new GetCurrentSelection(), GetCurrentSelectionResponse.class).get();
        } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void selectText(int start_row, int start_col, int end_row, int end_col) {
        if (!selectTextIntercepted) {
            __M_selectText(start_row, start_col, end_row, end_col);
            return;
        }
        try {
            // The method id appends each parameter type after a dollar sign and must match the
            // entry checked in setInstanceManager. Renaming or retyping the parameters means
            // changing all three strings here and that entry.
            instanceManager.onEntry(this, "selectText$int$int$int$int",
                    new Object[]{new Integer(start_row), new Integer(start_col), new Integer(end_row), new Integer(end_col)});
            __M_selectText(start_row, start_col, end_row, end_col);
            instanceManager.onExit(this, "selectText$int$int$int$int", null);
        } catch (Throwable e) {
            instanceManager.onError(this, "selectText$int$int$int$int", e);
            throw e;
        }
    }

    private void __M_selectText(int start_row, int start_col, int end_row, int end_col) {
        // For example, selectText(2, 0, 4, 10) sends a SelectText from row 2 column 0 to row 4
        // column 10. The setter order does not matter because the setters only fill the message.
        SelectText selText = new SelectText();
        selText.setStartcolumn(start_col);
        selText.setEndcolumn(end_col);
        selText.setStartrow(start_row);
        selText.setEndrow(end_row);

        // Sent as an event; unlike getText and getSelection, no response is awaited here.
        readClient().sendEvent(selText);
    }

    @Override
    public String getAbsolutePath() {
        if (!getAbsolutePathIntercepted) {
            return __M_getAbsolutePath();
        }
        try {
            instanceManager.onEntry(this, "getAbsolutePath", new Object[0]);
            String result = __M_getAbsolutePath();
            instanceManager.onExit(this, "getAbsolutePath", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "getAbsolutePath", e);
            throw e;
        }
    }

    private String __M_getAbsolutePath() {
        // Resolves filePath through the object returned by the worker's getLmh, so both the worker
        // binding and that object must be non-null.
        return readWorker().getLmh().getAbsolutePath(readFilePath());
    }

    @Override
    public IMathHubRepository getRepository() {
        if (!getRepositoryIntercepted) {
            return __M_getRepository();
        }
        try {
            instanceManager.onEntry(this, "getRepository", new Object[0]);
            IMathHubRepository result = __M_getRepository();
            instanceManager.onExit(this, "getRepository", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "getRepository", e);
            throw e;
        }
    }

    private IMathHubRepository __M_getRepository() {
        return readRepo();
    }

    @Override
    public IMathHubWorker getWorker() {
        if (!getWorkerIntercepted) {
            return __M_getWorker();
        }
        try {
            instanceManager.onEntry(this, "getWorker", new Object[0]);
            IMathHubWorker result = __M_getWorker();
            instanceManager.onExit(this, "getWorker", result);
            return result;
        } catch (Throwable e) {
            instanceManager.onError(this, "getWorker", e);
            throw e;
        }
    }

    private IMathHubWorker __M_getWorker() {
        return readWorker();
    }

    /**
     * Null when the object is built through the public constructors. The helpers below consult it
     * only when the matching flag is true, so in that case no call reaches it.
     */
    InstanceManager instanceManager;
    /**
     * Each *Managed flag is set once in setInstanceManager and says whether the manager owns that
     * field's value.
     */
    boolean logManaged;

    /**
     * Each read helper returns the raw field when the field is unmanaged, and otherwise returns
     * the manager's onGet value cast to the field type. Each write helper chooses in the same way
     * between assigning the raw field and calling onSet.
     */
    Logger readLog() {
        if(!logManaged) {
            return this.log;
        }
        return (Logger) instanceManager.onGet(this, "log");
    }

    void writeLog(Logger newlog) {
        if(!logManaged) {
            this.log = newlog;
            return;
        }
        instanceManager.onSet(this, "log", newlog);
    }

    boolean userManaged;

    /**
     * getUser goes through here, so a managed user is fetched from the manager on every call
     * rather than cached.
     */
    IMathHubUser readUser() {
        if(!userManaged) {
            return this.user;
        }
        return (IMathHubUser) instanceManager.onGet(this, "user");
    }

    void writeUser(IMathHubUser newuser) {
        if(!userManaged) {
            this.user = newuser;
            return;
        }
        instanceManager.onSet(this, "user", newuser);
    }

    boolean workerManaged;

    /**
     * Used by getWorker and getAbsolutePath; each call reads the current binding.
     */
    IMathHubWorker readWorker() {
        if(!workerManaged) {
            return this.worker;
        }
        return (IMathHubWorker) instanceManager.onGet(this, "worker");
    }

    void writeWorker(IMathHubWorker newworker) {
        if(!workerManaged) {
            this.worker = newworker;
            return;
        }
        instanceManager.onSet(this, "worker", newworker);
    }

    boolean repoManaged;

    /**
     * start and getRepository both read through here, so a managed repo is fetched from the
     * manager on every call.
     */
    IMathHubRepository readRepo() {
        if(!repoManaged) {
            return this.repo;
        }
        return (IMathHubRepository) instanceManager.onGet(this, "repo");
    }

    void writeRepo(IMathHubRepository newrepo) {
        if(!repoManaged) {
            this.repo = newrepo;
            return;
        }
        instanceManager.onSet(this, "repo", newrepo);
    }

    boolean repositoryIdManaged;

    String readRepositoryId() {
        if(!repositoryIdManaged) {
            return this.repositoryId;
        }
        return (String) instanceManager.onGet(this, "repositoryId");
    }

    /**
     * start is the only caller, and it runs on validation.
     */
    void writeRepositoryId(String newrepositoryId) {
        if(!repositoryIdManaged) {
            this.repositoryId = newrepositoryId;
            return;
        }
        instanceManager.onSet(this, "repositoryId", newrepositoryId);
    }

    boolean clientManaged;

    /**
     * getText, getSelection, selectText and getSallyClient each read the client afresh, so a
     * rebound client is used from the next call onward.
     */
    SallyClient readClient() {
        if(!clientManaged) {
            return this.client;
        }
        return (SallyClient) instanceManager.onGet(this, "client");
    }

    void writeClient(SallyClient newclient) {
        if(!clientManaged) {
            this.client = newclient;
            return;
        }
        instanceManager.onSet(this, "client", newclient);
    }

    boolean framesManaged;

    /**
     * getSallyFrames reads through here; the result is null while the frame dependency is unbound
     * and unmanaged.
     */
    SallyFrameMenu readFrames() {
        if(!framesManaged) {
            return this.frames;
        }
        return (SallyFrameMenu) instanceManager.onGet(this, "frames");
    }

    void writeFrames(SallyFrameMenu newframes) {
        if(!framesManaged) {
            this.frames = newframes;
            return;
        }
        instanceManager.onSet(this, "frames", newframes);
    }

    boolean theoManaged;

    /**
     * getTheo reads through here, in the same way as the other dependency fields.
     */
    Theo readTheo() {
        if(!theoManaged) {
            return this.theo;
        }
        return (Theo) instanceManager.onGet(this, "theo");
    }

    void writeTheo(Theo newtheo) {
        if(!theoManaged) {
            this.theo = newtheo;
            return;
        }
        instanceManager.onSet(this, "theo", newtheo);
    }

    boolean filePathManaged;

    /**
     * Shared by getWorkerRelativePath and getAbsolutePath, so both always see the same path.
     */
    String readFilePath() {
        if(!filePathManaged) {
            return this.filePath;
        }
        return (String) instanceManager.onGet(this, "filePath");
    }

    /**
     * Called from the four-argument constructor after the manager is attached.
     */
    void writeFilePath(String newfilePath) {
        if(!filePathManaged) {
            this.filePath = newfilePath;
            return;
        }
        instanceManager.onSet(this, "filePath", newfilePath);
    }

    /**
     * Each *Intercepted flag is set once in setInstanceManager and decides whether the matching
     * public method reports to the manager.
     */
    boolean initIntercepted;

    boolean getUserIntercepted;

    boolean getWorkerRelativePathIntercepted;

    boolean startIntercepted;

    boolean stopIntercepted;

    boolean getSallyClientIntercepted;

    boolean getSallyFramesIntercepted;

    boolean getTheoIntercepted;

    boolean getTextIntercepted;

    boolean getSelectionIntercepted;

    boolean selectTextIntercepted;

    boolean getAbsolutePathIntercepted;

    boolean getRepositoryIntercepted;

    boolean getWorkerIntercepted;


    /**
     * Does nothing for a null manager, leaving every flag false. Otherwise a member is managed
     * only if its exact name is in the manager's registered set, and a null set leaves that whole
     * group unmanaged. For example, a manager that registers only client and getText makes
     * readClient use onGet and getText call onEntry and onExit, while every other member stays
     * direct.
     */
    private void setInstanceManager(InstanceManager m_manager) {
        if (m_manager != null)
        {
            instanceManager = m_manager;
            // Field names here must match the strings passed to onGet and onSet in the helpers
            // above.
            java.util.Set registredFields = instanceManager.getRegistredFields();
            if (registredFields != null)
            {
                if (registredFields.contains("client"))  {
                    clientManaged = true;
                }
                if (registredFields.contains("filePath"))  {
                    filePathManaged = true;
                }
                if (registredFields.contains("frames"))  {
                    framesManaged = true;
                }
                if (registredFields.contains("log"))  {
                    logManaged = true;
                }
                if (registredFields.contains("repo"))  {
                    repoManaged = true;
                }
                if (registredFields.contains("repositoryId"))  {
                    repositoryIdManaged = true;
                }
                if (registredFields.contains("theo"))  {
                    theoManaged = true;
                }
                if (registredFields.contains("user"))  {
                    userManaged = true;
                }
                if (registredFields.contains("worker"))  {
                    workerManaged = true;
                }
            }
            // Method entries use the same ids as the wrappers, so selectText is checked under its
            // type-suffixed id.
            java.util.Set registredMethods = instanceManager.getRegistredMethods();
            if (registredMethods != null)
            {
                if (registredMethods.contains("init"))  {
                    initIntercepted = true;
                }
                if (registredMethods.contains("getUser"))  {
                    getUserIntercepted = true;
                }
                if (registredMethods.contains("getWorkerRelativePath"))  {
                    getWorkerRelativePathIntercepted = true;
                }
                if (registredMethods.contains("start"))  {
                    startIntercepted = true;
                }
                if (registredMethods.contains("stop"))  {
                    stopIntercepted = true;
                }
                if (registredMethods.contains("getSallyClient"))  {
                    getSallyClientIntercepted = true;
                }
                if (registredMethods.contains("getSallyFrames"))  {
                    getSallyFramesIntercepted = true;
                }
                if (registredMethods.contains("getTheo"))  {
                    getTheoIntercepted = true;
                }
                if (registredMethods.contains("getText"))  {
                    getTextIntercepted = true;
                }
                if (registredMethods.contains("getSelection"))  {
                    getSelectionIntercepted = true;
                }
                if (registredMethods.contains("selectText$int$int$int$int"))  {
                    selectTextIntercepted = true;
                }
                if (registredMethods.contains("getAbsolutePath"))  {
                    getAbsolutePathIntercepted = true;
                }
                if (registredMethods.contains("getRepository"))  {
                    getRepositoryIntercepted = true;
                }
                if (registredMethods.contains("getWorker"))  {
                    getWorkerIntercepted = true;
                }
            }
        }
    }

    /**
     * Returns the manager as the component instance, which is null for objects built with the
     * public constructors.
     */
    public ComponentInstance getComponentInstance() {
        return instanceManager;
    }
}
