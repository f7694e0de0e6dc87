/*
 * Tracks document-level services announced on an event bus, reports their start and stop to a
 * client, and opens a window listing them as menu items on request. On validation it takes the doc
 * queue and event bus context from the client, creates an empty service map keyed by id, and
 * registers itself so the three @Subscribe handlers receive events; on invalidation it
 * unregisters. The map is the shared state: the new-service handler fills and empties it, the
 * show-menu handler builds menu items from it, and the execute handler runs a service found by id.
 * Each field and handler has a direct path and, when the instance manager registered its name, a
 * path through that manager's callbacks.
 */
package info.obsanix.sally4.framing.impl;

import com.google.common.eventbus.Subscribe;

import info.obsanix.sally.comm.frames.ExecDocLevelService;
import info.obsanix.sally.comm.frames.RemoveDocLevelService;
import info.obsanix.sally.comm.frames.ShowSallyFrameMenu;
import info.obsanix.sally4.docmanager.CallbackManager;
import info.obsanix.sally4.docmanager.SallyMenuItem;
import info.obsanix.sally4.framing.DocumentLevelService;
import info.obsanix.sally4.framing.SallyFrameMenu;
import info.obsanix.sally4.os.events.EventBusContext;
import info.obsanix.sally4.registration.SallyClient;
import info.obsanix.sally4.servlet.SallyServlet;
import info.obsanix.sally4.theo.Theo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.ServiceProperty;
import org.apache.felix.ipojo.annotations.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(publicFactory=true,name=SallyFrameMenuImpl.factoryid)
@Provides(specifications={SallyFrameMenu.class})
@SuppressWarnings("rawtypes")
public class SallyFrameMenuImpl implements SallyFrameMenu, Pojo
{
	// Set only by the private constructor, so it is null when the instance comes from the public
	// no-arg constructor; every __M flag then stays false and every accessor uses the plain field.
	InstanceManager __IM;
	public static final String factoryid = "info.obsanix.sally4.framing.impl.SallyFrameMenuImpl";
	// True only when the instance manager lists "context" among its registered fields. Reads then
	// go through __IM.onGet and writes through __IM.onSet instead of the field. The flags further
	// down follow the same rule.
	private boolean __Mcontext;
	EventBusContext context;
	EventBusContext getContext()
	{
		if (!__Mcontext)
		{
			return context;
		}
		return (EventBusContext) __IM.onGet(this, "context");
	}

	void setContext (EventBusContext para)
	{
		if (!__Mcontext)
		{
			context = para;
		} else
		{
			__IM.onSet(this, "context", para);
		}
	}

	private boolean __MclientInstance;
	// start reads the doc queue and event bus context from this client and the Starting/Stopping
	// branches send events through it, so it must be bound before start runs.
	@Requires(id="clientInstance",filter = "(filterThatWillNeverSucceed=1)")
	SallyClient clientInstance;
	SallyClient getClientInstance()
	{
		if (!__MclientInstance)
		{
			return clientInstance;
		}
		return (SallyClient) __IM.onGet(this, "clientInstance");
	}

	void setClientInstance (SallyClient para)
	{
		if (!__MclientInstance)
		{
			clientInstance = para;
		} else
		{
			__IM.onSet(this, "clientInstance", para);
		}
	}

	private boolean __MtheoInstance;
	// Stored in each menu window record and used to open the menu window.
	@Requires(id="theoInstance",filter = "(filterThatWillNeverSucceed=1)")
	Theo theoInstance;
	Theo getTheoInstance()
	{
		if (!__MtheoInstance)
		{
			return theoInstance;
		}
		return (Theo) __IM.onGet(this, "theoInstance");
	}

	void setTheoInstance (Theo para)
	{
		if (!__MtheoInstance)
		{
			theoInstance = para;
		} else
		{
			__IM.onSet(this, "theoInstance", para);
		}
	}

	private boolean __McallbackManager;
	// Supplies the id that ties an opened menu window's URL to its MenuListWindow record.
	@Requires
	CallbackManager callbackManager;
	CallbackManager getCallbackManager()
	{
		if (!__McallbackManager)
		{
			return callbackManager;
		}
		return (CallbackManager) __IM.onGet(this, "callbackManager");
	}

	void setCallbackManager (CallbackManager para)
	{
		if (!__McallbackManager)
		{
			callbackManager = para;
		} else
		{
			__IM.onSet(this, "callbackManager", para);
		}
	}

	private boolean __MclientQueue;

	// Published as the service property clientQueue; start sets it from the client's doc queue.
	@ServiceProperty(name="clientQueue")
	String clientQueue;

	String getClientQueue ()
	{
		if (!__MclientQueue)
		{
			return clientQueue;
		}
		return (String) __IM.onGet(this, "clientQueue");
	}

	void setClientQueue (String para)
	{
		if (!__MclientQueue)
		{
			clientQueue = para;
		} else
		{
			__IM.onSet(this, "clientQueue", para);
		}
	}

	private boolean __Mservlet;
	// Supplies the base URL to which /frames/menu?id=... is appended.
	@Requires
	SallyServlet servlet;
	SallyServlet getServlet()
	{
		if (!__Mservlet)
		{
			return servlet;
		}
		return (SallyServlet) __IM.onGet(this, "servlet");
	}

	void setServlet (SallyServlet para)
	{
		if (!__Mservlet)
		{
			servlet = para;
		} else
		{
			__IM.onSet(this, "servlet", para);
		}
	}

	private boolean __Mlog;
	// Set once in the constructor to a logger named after the runtime class.
	Logger log;

	Logger getLog ()
	{
		if (!__Mlog)
		{
			return log;
		}
		return (Logger) __IM.onGet(this, "log");
	}

	void setLog (Logger para)
	{
		if (!__Mlog)
		{
			log = para;
		} else
		{
			__IM.onSet(this, "log", para);
		}
	}

	private boolean __MdocLevelServices;
	// Services keyed by id, created empty in start; all three handlers read it, so they depend on
	// start having run first.
	HashMap<String, DocumentLevelService> docLevelServices;

	
	// Returns the raw map, so callers cast each value back to DocumentLevelService.
	HashMap getDocLevelServices()
	{
		if (!__MdocLevelServices)
		{
			return docLevelServices;
		}
		return (HashMap) __IM.onGet(this, "docLevelServices");
	}

	@SuppressWarnings("unchecked")
	void setDocLevelServices (
			HashMap para)
	{
		if (!__MdocLevelServices)
		{
			docLevelServices = para;
		} else
		{
			__IM.onSet(this, "docLevelServices", para);
		}
	}

	// Record registered with the callback manager for one opened menu. It holds the menu items and
	// the Theo instance, plus the window id, which is filled in only after registration, once the
	// window has opened.
	public static class MenuListWindow
	{
		ArrayList<SallyMenuItem> items;
		String wndid;
		Theo theo;
	
		public ArrayList<SallyMenuItem> getItems()
		{
			return items;
		}
	
		public String getWndid()
		{
			return wndid;
		}
		
		public Theo getTheo()
		{
			return theo;
		}
	}

	public SallyFrameMenuImpl()
	{
		this(null);
	}

	// _setInstanceManager runs first so the flags are already set when setLog runs; if "log" is
	// registered, the logger therefore goes through __IM.onSet.
	private SallyFrameMenuImpl(InstanceManager __im)
	{
		_setInstanceManager(__im);

		setLog(LoggerFactory.getLogger(getClass()));
	}

	@Subscribe
	public void onNewDocumentLevelService(DocumentLevelService docService)
	{
		// When the manager did not register this method, the body runs directly. Otherwise it is
		// wrapped in onEntry and onExit, and any Throwable is reported through onError and then
		// rethrown. The other handlers and start/stop wrap their bodies the same way.
		if (!__M_onNewDocumentLevelService$info_obsanix_sally4_framing_DocumentLevelService)
		{
			__M_onNewDocumentLevelService(docService);
			return;
		}
		try
		{
			__IM.onEntry(this, "onNewDocumentLevelService$info_obsanix_sally4_framing_DocumentLevelService", new Object[]
			{ docService });
			__M_onNewDocumentLevelService(docService);
			__IM.onExit(this, "onNewDocumentLevelService$info_obsanix_sally4_framing_DocumentLevelService", null);
			return;
		} catch (Throwable __m_newEx)
		{
			__IM.onError(this, "onNewDocumentLevelService$info_obsanix_sally4_framing_DocumentLevelService", __m_newEx);
			throw __m_newEx;
		}
	}

	private boolean __M_onNewDocumentLevelService$info_obsanix_sally4_framing_DocumentLevelService;

	@SuppressWarnings("unchecked")
	private void __M_onNewDocumentLevelService(
			DocumentLevelService docService)
	{
		// Starting stores the service under its id, so a repeated id replaces the earlier entry,
		// and sends the service's descriptor to the client. Stopping removes the id and sends a
		// RemoveDocLevelService carrying it. Any other state does nothing.
		if (docService.getState() == DocumentLevelService.State.Starting)
		{
			getDocLevelServices().put(docService.getId(), docService);

			getClientInstance().sendEvent(docService.getDocLevelService());
		} else if (docService.getState() == DocumentLevelService.State.Stopping)
		{
			getDocLevelServices().remove(docService.getId());
			RemoveDocLevelService req = new RemoveDocLevelService();
			req.setId(docService.getId());
			getClientInstance().sendEvent(req);
		}
	}

	@Subscribe
	public void onShowSallyFrame(ShowSallyFrameMenu request)
	{
		if (!__M_onShowSallyFrame$info_obsanix_sally_comm_frames_ShowSallyFrameMenu)
		{
			__M_onShowSallyFrame(request);
			return;
		}
		try
		{
			__IM.onEntry(this, "onShowSallyFrame$info_obsanix_sally_comm_frames_ShowSallyFrameMenu", new Object[]
			{ request });
			__M_onShowSallyFrame(request);
			__IM.onExit(this, "onShowSallyFrame$info_obsanix_sally_comm_frames_ShowSallyFrameMenu", null);
			return;
		} catch (Throwable __m_newEx)
		{
			__IM.onError(this, "onShowSallyFrame$info_obsanix_sally_comm_frames_ShowSallyFrameMenu", __m_newEx);
			throw __m_newEx;
		}
	}

	private boolean __M_onShowSallyFrame$info_obsanix_sally_comm_frames_ShowSallyFrameMenu;

	// Wraps every registered service as a menu item and registers the item list with the callback
	// manager. It then opens a 400x300 window at the request's position, titled "Sally Frames",
	// whose URL carries the callback id; for example, servlet URL U and id 7 yield
	// U/frames/menu?id=7. An empty map still opens a window with no items.
	private void __M_onShowSallyFrame(ShowSallyFrameMenu request)
	{
		// Show menu here
		MenuItemAcceptor acceptor = new MenuItemAcceptor();
		// One item per registered document-level service: its name, and run() runs its runnable.
		for (Object service : getDocLevelServices().values())
		{
			// Declared final so the anonymous item can capture it; getName and run query the
			// service each time they are called, not when the item is built.
			final DocumentLevelService docService = (DocumentLevelService) service;
			acceptor.addItem(new SallyMenuItem()
			{
				public String getName()
				{
					return docService.getDocLevelService().getName();
				}

				public void run()
				{
					docService.getRunnable().run();
				}
			});
		}

		MenuListWindow menuInfo = new MenuListWindow(); 
		// This is the acceptor's own list, not a copy.
		menuInfo.items = acceptor.getItems();
		menuInfo.theo = getTheoInstance();
		// The id is needed in the window URL, so registration must come before openNewWindow.
		String id = getCallbackManager().registerCallback(menuInfo);

		// wndid is assigned after registration, on the object already handed to the callback
		// manager.
		menuInfo.wndid = getTheoInstance().openNewWindow(getServlet().getURL() + "/frames/menu" + "?id=" + id, "Sally Frames", request.getPosx(), request.getPosy(), 400, 300);
	}

	@Subscribe
	public void onExecuteDocLevelService(ExecDocLevelService exec)
	{
		if (!__M_onExecuteDocLevelService$info_obsanix_sally_comm_frames_ExecDocLevelService)
		{
			__M_onExecuteDocLevelService(exec);
			return;
		}
		try
		{
			__IM.onEntry(this, "onExecuteDocLevelService$info_obsanix_sally_comm_frames_ExecDocLevelService", new Object[]
			{ exec });
			__M_onExecuteDocLevelService(exec);
			__IM.onExit(this, "onExecuteDocLevelService$info_obsanix_sally_comm_frames_ExecDocLevelService", null);
			return;
		} catch (Throwable __m_newEx)
		{
			__IM.onError(this, "onExecuteDocLevelService$info_obsanix_sally_comm_frames_ExecDocLevelService", __m_newEx);
			throw __m_newEx;
		}
	}

	private boolean __M_onExecuteDocLevelService$info_obsanix_sally_comm_frames_ExecDocLevelService;

	// Looks up the service by the request's id and runs its runnable on the calling thread; an id
	// that is not in the map gives null and a NullPointerException.
	private void __M_onExecuteDocLevelService(ExecDocLevelService exec)
	{
		DocumentLevelService docLevelService = (DocumentLevelService) getDocLevelServices().get(exec.getId());
		docLevelService.getRunnable().run();
	}

	void start() {
		if (!__Mstart) {
			__M_start();
			return;
		}
		try {
			__IM.onEntry(this, "start", new Object[] {});
			__M_start();
			__IM.onExit(this, "start", null);
			return;
		} catch (Throwable __m_newEx) {
			__IM.onError(this, "start", __m_newEx);
			throw __m_newEx;
		}
	}

	private boolean __Mstart;
	// Order matters: the map and clientQueue are set before register, so events delivered once
	// this object is registered find the map in place. The context is stored so that stop
	// unregisters from the same bus.
	@Validate
	private void __M_start() {
		setClientQueue(getClientInstance().getDocQueue());
		setDocLevelServices(new HashMap());

		setContext(getClientInstance().getEventBusContext());
		getContext().register(this);
	}

	void stop()
	{
		if (!__Mstop)
		{
			__M_stop();
			return;
		}
		try
		{
			__IM.onEntry(this, "stop", new Object[]
			{});
			__M_stop();
			__IM.onExit(this, "stop", null);
			return;
		} catch (Throwable __m_newEx)
		{
			__IM.onError(this, "stop", __m_newEx);
			throw __m_newEx;
		}
	}

	private boolean __Mstop;

	// Unregisters from the context saved in start; the service map is left as it is.
	@Invalidate
	private void __M_stop()
	{
		getContext().unregister(this);
	}

	// Returns early on null, leaving __IM and every flag unset. Otherwise it stores the manager
	// and sets one flag for each field or method name the manager reports; method names carry
	// their parameter type after "$" and must match exactly. A null set leaves that whole group of
	// flags false.
	private void _setInstanceManager(InstanceManager __im)
	{
		if (__im == null)
		{
			return;
		}
		this.__IM = __im;
		Set __mfields = __im.getRegistredFields();
		if (__mfields != null)
		{
			if (__mfields.contains("callbackManager"))
			{
				this.__McallbackManager = true;
			}
			if (__mfields.contains("clientInstance"))
			{
				this.__MclientInstance = true;
			}
			if (__mfields.contains("clientQueue"))
			{
				this.__MclientQueue = true;
			}
			if (__mfields.contains("context"))
			{
				this.__Mcontext = true;
			}
			if (__mfields.contains("docLevelServices"))
			{
				this.__MdocLevelServices = true;
			}
			if (__mfields.contains("log"))
			{
				this.__Mlog = true;
			}
			if (__mfields.contains("servlet"))
			{
				this.__Mservlet = true;
			}
			if (__mfields.contains("theoInstance"))
			{
				this.__MtheoInstance = true;
			}
		}
		Set __mmethods = __im.getRegistredMethods();
		if (__mmethods != null)
		{
			if (__mmethods.contains(
					"onNewDocumentLevelService$info_obsanix_sally4_framing_DocumentLevelService"))
			{
				this.__M_onNewDocumentLevelService$info_obsanix_sally4_framing_DocumentLevelService = true;
			}
			if (__mmethods.contains("onShowSallyFrame$info_obsanix_sally_comm_frames_ShowSallyFrameMenu"))
			{
				this.__M_onShowSallyFrame$info_obsanix_sally_comm_frames_ShowSallyFrameMenu = true;
			}
			if (__mmethods.contains(
					"onExecuteDocLevelService$info_obsanix_sally_comm_frames_ExecDocLevelService"))
			{
				this.__M_onExecuteDocLevelService$info_obsanix_sally_comm_frames_ExecDocLevelService = true;
			}
			if (__mmethods.contains("start"))
			{
				this.__Mstart = true;
			}
			if (__mmethods.contains("stop"))
			{
				this.__Mstop = true;
			}
		}
	}

	// Returns the manager given at construction, which is null for instances built through the
	// public constructor.
	public ComponentInstance getComponentInstance()
	{
		return __IM;
	}
}
