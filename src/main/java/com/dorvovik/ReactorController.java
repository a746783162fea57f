package com.dorvovik;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.dorvovik.content.PlatformRequest;
import com.dorvovik.content.ResourceObject;
import com.dorvovik.content.StyleClass;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ClientInfoPacket;
import com.dorvovik.net.CompressionPacket;
import com.dorvovik.net.EncryptedPacket;
import com.dorvovik.net.EventPacket;
import com.dorvovik.net.PropertyPacket;
import com.dorvovik.net.RSAPublicKeyPacket;
import com.dorvovik.net.ReactorConnector;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.net.ResourcePacket;
import com.dorvovik.net.ResourceRequestPacket;
import com.dorvovik.net.SectionPacket;
import com.dorvovik.net.SectionSelectionPacket;
import com.dorvovik.net.SocketThread;
import com.dorvovik.net.StringPacket;
import com.dorvovik.net.TicketPacket;
import com.dorvovik.net.TimePacket;
import com.dorvovik.net.XmlPacket;
import com.dorvovik.plugin.HookHandler;
import com.dorvovik.plugin.HookManager;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.plugin.ResourceListener;
import com.dorvovik.plugin.ResourceProvider;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.secuity.ReactorSecurityHandler;
import com.dorvovik.ui.ReactorUIController;
import com.dorvovik.ui.UIFactory;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a mediator between the user interfaces, the Reactor server and
 * the application scripting.
 */
public class ReactorController {

	/** Requests that the resource data must be downloaded for each time it is requested. */
	public static final String RESREQ_MODE_ALWAYS_RELOAD = "ALWAYS_RELOAD";

	/** Requests that the resource data that is cached locally should be used. */
	public static final String RESREQ_MODE_CHECKMOD_NEVER = "CHECK_MODIFIED_NEVER";

	/** Requests that it should be checked against the server if the resource is modified. */
	public static final String RESREQ_MODE_CHECKMOD_ALWAYS = "CHECK_MODIFIED_ALWAYS";

	/** Requests that it should be checked once if the content is modified. */
	public static final String RESREQ_MODE_CHECKMOD_ONCE = "CHECK_MODIFIED_ONCE";

	/** Default gateway URL string. */
	public static final String DEFAULT_GATEWAY_URL = "";

	/** The entry point used when the lobby section is opened automatically. */
	String appEntryPoint = null;

	/** Singleton instance of this class. */
	public static ReactorController reactorController;

	public static final int AUTO_RESOURCE_CLEANING_MAX_FREQUENCY = 3000;

	/** The size of the Blackberry RMS record store. */
	public static final int BLACKBERRY_RECORD_STORE_MAX_LIMIT = 60000;

	public static final String RMS_PROPERTY_PROTOCOL = "protocol";

	public static final int SERVER_TIME_PIPE_LENGTH = 16;

	/** The available phone properties to retrieve from the device. */
	public static final String[] SYS_PROPS=new String[] {
		"microedition.platform",
		"microedition.media.version",
		"supports.mixing",
		"supports.audio.capture",
		"supports.video.capture",
		"supports.recording",
		"audio.encodings",

		"video.encodings",
		"video.snapshot.encodings",
		"streamable.contents",

		"microedition.io.file.FileConnection.version",
		"r3.revision",
		"microedition.location.version",
	};

	/** Property name for the application version. */
	public static final String APP_VERSION_PROPERTY = "MIDlet-Version";

	/** Property name for the stored Re4ctor ticket id. */
	public static final String REACTOR_TICKET_ID_PROPERTY = "Reactor-Ticket-ID";

	/** Property name for the stored Re4ctor ticket password. */
	public static final String REACTOR_TICKET_PASS_PROPERTY = "Reactor-Ticket-Pass";

	/** Name of the RMS property record store name. */
	public static final String RMS_PROPERTIES_RECORD_NAME = "R3Props";

	public static final String RESOURCE_RECORD_LIMIT_PROPERTY = "resreclimit";

	private static int resourceRecordLimit = Integer.MAX_VALUE;

	public static String packetQueueMode = ReactorController.PACKET_QUEUE_MODE_IMPORTANT;

	public static final String PACKET_QUEUE_MODE_ALL = "all";

	public static final String PACKET_QUEUE_MODE_NONE = "none";

	public static final String PACKET_QUEUE_MODE_IMPORTANT = "important";

	public static void ensureMem(int necessary) {
		// Twice the requested amount is reserved as headroom, so ensureMem(1000) tries to make
		// 2000 bytes free.
		reactorController.ensureMemoryAvailability(necessary * 2);
	}

	public static int getResourceRecordLimit() {
		return resourceRecordLimit;
	}

	public static void setResourceRecordLimit(int limit) {
		resourceRecordLimit = limit;
	}

	public static final short[] EMPTY_SHORT_ARRAY = new short[0];

	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	public static final String DEFAULT_LOBBY_ID = "none";

	public static final String RESOURCE_ID_MACRO_SECTION = "section";

	public static final String RESOURCE_ID_MACRO_COMPILED_SECTION = "compiledsection";

	public static final String SECTION_ID_MACRO_COMPILED_DYNAMIC_SECTION = "compileddynsec";

	public static final String SECTION_ID_MACRO_DYNAMIC_SECTION = "dynsec";

	public static final String SECTION_ID_MACRO_JAR_SECTION = "jarsection";

	/** Holds the security handler for this controller. */
	private ReactorSecurityHandler securityHandler = null;

	public AnswerStorage getAnswerStorage() {
		return answerStorage;
	}

	public ReactorSecurityHandler getSecurityHandler() {
		return this.securityHandler;
	}

	/** Named timeouts that can be registered, looked up and cancelled. */
	private Map<String, GeneralTimeout> commonTimeoutTimer = new HashMap<String, GeneralTimeout>();

	public void addTimeoutTimer(String timeout_id, GeneralTimeout update_resource_timer) {
		synchronized (commonTimeoutTimer) {
			// Registering an id again cancels and replaces the earlier timeout.
			GeneralTimeout timer = (GeneralTimeout) commonTimeoutTimer.remove(timeout_id);
			if (timer != null) {
				timer.cancel();
			}
			commonTimeoutTimer.put(timeout_id, update_resource_timer);
		}

	}

	public GeneralTimeout clearTimeoutTimer(String timeout_id) {
		synchronized (commonTimeoutTimer) {
				return (GeneralTimeout) commonTimeoutTimer.remove(timeout_id);
		}
	}

	public GeneralTimeout getTimeoutTimer(String timeout_id) {
		synchronized (commonTimeoutTimer) {
				return (GeneralTimeout) commonTimeoutTimer.get(timeout_id);
		}


	}

	/** Internal storage for answer packets. */
	private AnswerStorage answerStorage = new AnswerStorage();

	/**
	 * Creates a new ReactorController object and a whole lot of stuff. 
	 */
	public ReactorController() {
		// The static instance is set first because the objects built below may use it.
		reactorController = this;
		resourceList = new MidpResourceList(this);
		readTicketFromProperties();
		if (currentTicket == null) {
			Console.println("Reading ticket from RMS");
			readTicketFromRMS();
		}
		if (currentTicket == null) {
			Console.println("No ticket found!");
		} else {
			Console.println("Ticket id: " + currentTicket.ticketId);
		}
		reactorSections = new Vector<ReactorSection>();
		nextSection = "";
		sectionStack = new Vector<ReactorSection>();
		currentSection = null;
		String entry_url = getAppProperty("Reactor-URL");
		if (entry_url != null) {
			entryUrl = entry_url;
		}
		Console.println("entry URL: " + entryUrl);
		lastIncomingActivity = currentTimeMillis();
		lastOutgoingActivity = currentTimeMillis();
		securityHandler = new ReactorSecurityHandler();
		securityHandler.setConfig(Re4ctorApplication.currentApp.getRe4ctorConfig());
		// Answers not marked to be retained are dropped on each start.
		answerStorage.removeNonRetainedAnswers();
	}

	/**
	 * Returns <code>true<code/> if a section is shown.
	 */
	public boolean hasSection() {
		return currentSection != null;
	}

	/**
	 * Returns number of sections.
	 */
	public int getSectionCount() {
		return reactorSections.size();
	}

	/**
	 * Returns the current section stack size.
	 */
	public int getSectionStackSize() {
		return sectionStack.size();
	}

	/**
	 * Returns the section stack vector.
	 */
	public Vector getSectionStack() {
		return sectionStack;
	}

	public static String getAppProperty(String key) {
		return getAppProperty(key, null);
	}

	/**
	 * Returns a property from the application descriptor. Application properties
	 * are not available on this platform, so <code>null</code> is always returned.
	 */
	public static String getAppProperty(String key,String def) {
		return null;
	}

	/**
	 * Returns the platform property from the system.
	 */
	public static String getPlatformProperty() {
		String s=System.getProperty("microedition.platform");
		if (s == null) {
			s = "";
		}
		return s;
	}

	/**
	 * Returns <code>true</code> if this application is running on an emulator.
	 * Always <code>false</code> on this platform.
	 */
	public static boolean isEmulator() {
		return false;
	}

	/**
	 * Returns <code>true</code> if this is Aplix J-Blend.
	 */
	public static boolean isAplixJBlend() {
		return getPlatformProperty().toLowerCase().indexOf("aplixjblend") != -1;
	}

	/**
	 * Reads the phone's IMEI number if possible.
	 */
	public static String getIMEI() {
		String s;
		String[] list = new String[] { "com.nokia.mid.imei", "phone.imei", "com.nokia.IMEI", "com.siemens.IMEI", "com.sonyericsson.imei", "com.sonyericsson.IMEI", "IMEI", "imei", };
		for (int i = 0; i < list.length; i++) {
			s = System.getProperty(list[i]);
			if (s != null) {
				return s;
			}
		}
		return null;
	}

	public String getLoadingAudioResourceMsg()
	{
		return null;
	}

	/** Default entry URL. */
	public static final String DEFAULT_ENTRY_URL = "";

	/** The last registered direct network target. */
	String networkFailTarget;

	/** The network fail target used when the last connection failure happened on WiFi. */
	public String wifiNetworkFailTarget;

	/** The section belonging to the last registered network failure. */
	String networkTargetSection;

	/** Set when the last connection failure happened on WiFi. It is reset when invokeNetworkFailTarget() is called. */
	public boolean hasFailedOnWifiConnection = false;


	/** The last registered direct network success target. */
	String networkSuccessTarget;

	/** The last registered direct network lost target. */
	String networkLostTarget;

	/** The phone number entered by the user. */
	public String enteredPhoneNumber;

	/**  The Reactor URL set by the user. */
	private String entryUrl = DEFAULT_ENTRY_URL;


	/** The current ID of the lobby. */
	public String lobbyId = DEFAULT_LOBBY_ID;

	/** The current ticket. */
	TicketPacket currentTicket;

	/** The individual section objects. */
	private Vector<ReactorSection> reactorSections;

	/** The next section to be opened. */
	private String nextSection;

	/** The next section execution point. */
	private String nextSectionEntryPoint;

	/** The section stack. */
	private Vector<ReactorSection> sectionStack;

	/** The current displayed section. */
	private ReactorSection currentSection;

	/** The number of received packets. */
	private int packetCount = 0;

	/** The active reactor connection thread. */
	private ReactorConnector connectionThread = null;

	/** Used to handle the timeout when trying to open a section. */
	private ControllerTimeoutTask loadingTask = null;

	/** Periodic ping check task. */
	private ControllerTimeoutTask pingTimeoutTask = null;

	/** The main reactor timer responsible for ping, total timeout etc. */
	private Timer reactorTimer;

	/** Timestamp of last incoming activity. */
	private long lastIncomingActivity = 0;

	/** Timestamp of last outgoing activity. */
	private long lastOutgoingActivity = 0;

	/** Requested packet size. */
	private int currentResourceMTU = 10000;

	/** Timestamp of the last ping. */
	private long lastPing = -1;

	private boolean persistentSection = false;

	/**
	 * Returns <code>true</code> if there is an active connection, otherwise
	 * <code>false</code>.
	 */
	public boolean isConnected() {
		return connectionThread == null ? false : connectionThread.isConnected();
	}

	/**
	 * Returns <code>true</code> if there is a connection active or currently
	 * connecting, otherwise <code>false</code>.
	 */
	public boolean isConnectedOrConnecting() {
		return connectionThread == null ? false : (connectionThread.isConnected() || connectionThread.isConnecting());
	}

	/** Resource handler for this application. */
	private MidpResourceList resourceList;

	/** The current theme. */
	private MidpResource themeResource = null;

	private Vector eventPackets = new Vector();

	public void updateConsoleUi() {
		if (currentSection != null) {
			currentSection.updateConsoleUi();
		}
	}

	public void openLobby() {
		Console.println("Opening lobby " + lobbyId);
		ReactorSection rs = getSection(lobbyId);
		if (rs != null) {
			openSection(rs.getId(), null, false);
		} else {
			Console.println("Lobby section not found");
		}
	}

	public int getPacketCount() {
		return packetCount;
	}

	public void pauseApp() {
		Console.println("pauseApp: clearing resources");
		clearResources();
	}

	/** Destroy must cleanup everything not handled by the garbage collector.
	 * In this Reactor this is:
	 * <ul>
	 *  <li> Release the wake lock and finish the root activity
	 *  <li> Disconnect from the server and stop the timer
	 *  <li> Destroy all registered plugins
	 * </ul>
	 */
	public void destroyApp() {
		turnOffWakeLock();
		rootActivity.finish();
		disconnectServer();
		if (reactorTimer != null) {
			reactorTimer.cancel();
			reactorTimer = null;
		}
		for (Re4ctorPlugin rp : registeredPlugins) {
			rp.destroyPlugin();
		}
		Re4ctorApplication.currentApp.exitRe4ctor();
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
		}
	}

	public int getIncomingDataCount() {
		return connectionThread == null ? 0 : connectionThread.getIncomingCount();
	}

	public int getOutgoingDataCount() {
		return connectionThread == null ? 0 : connectionThread.getOutgoingCount();
	}

	public int getProtocolOverheadCount() {
		return connectionThread == null ? 0 : connectionThread.getProtocolOverheadCount();
	}

	public ReactorSection getCurrentSection() {
		return currentSection;
	}

	public Timer getTimer() {
		if (reactorTimer == null) {
			reactorTimer = new Timer();
		}
		return reactorTimer;
	}

	private boolean encryptionAcceptKeys = true;

	private Object audioPlayerSyncObject = new Object();

	private ArrayList<Re4ctorPlugin> registeredPlugins = new ArrayList<Re4ctorPlugin>();
	private HookManager reactorHookManager = new HookManager();
	
	/**
	 * Returns the number of resource objects.
	 */
	public int getResourceCount() {
		return resourceList.size();
	}

	/**
	 * Returns the number of resource objects with loaded data.
	 */
	public int getResourceDataCount() {
		return resourceList.getDataCount();
	}

	/**
	 * Returns the midp resource associated with the supplied name. If there
	 * is none one is created. If the <code>may_cache</code> flag is set
	 * the resource may be cached.
	 */
	public MidpResource getResource(String res_id, boolean may_cache) {
		return getResource(res_id, may_cache, true);
	}

	public MidpResource getResource(String res_id, boolean may_cache, boolean create) {
		synchronized (resourceList) {
			MidpResource mr = resourceList.getResource(res_id);
			if (mr == null) {
				if (!create) {
					return null;
				}
				// By chance clean the resources
				long current_time = ReactorController.currentTimeMillis();
				// Automatic cleaning runs at most once every AUTO_RESOURCE_CLEANING_MAX_FREQUENCY
				// ms. Math.abs also lets a clock that moved backwards trigger cleaning; the
				// Long.MIN_VALUE start makes the first lookup clean, since the overflowing
				// difference is still far from the range.
				if (Math.abs(current_time - lastResourceAutoClean) > AUTO_RESOURCE_CLEANING_MAX_FREQUENCY) {
					cleanResources();
					lastResourceAutoClean = current_time;
				}

				MidpResource mr1 = new MidpResource(res_id, may_cache);
				// Theme resources get a preload reference when created, which other code may use
				// to keep them loaded.
				if (res_id.startsWith("__theme")) {
					mr1.incPreloadReferenceCount();
				}
				mr = resourceList.addResource(mr1);
			}
			return mr;
		}
	}

	/**
	 * Updates a resource object with loaded data from a resource if it exists.
	 * If the resource has not been loaded it will be requested from the server.
	 */
	public void loadResource(ResourceObject res) {
		synchronized (res) {
			MidpResource mr;
			if ((mr = (MidpResource) res.getResource()) == null) {
				mr = loadResource(res.resourceId, res.mayCache, null);
				res.setResource(mr);
			} else {
				checkResourceData(mr, RESREQ_MODE_CHECKMOD_ONCE);
			}
			mr.setUseFileSystem(res.useFileSystem);
			mr.useDirectFilesystem(res.directFilesystem);
			mr.setCachePriority(res.cachePriority);
		}
	}
	public boolean isResourceLoadedOrCached(String resource_id) {
		MidpResource rs = getResource(resource_id, true, false);
		return (rs != null && rs.isAvailable()) || ResourceFileStore.getResourceFile(resource_id).exists() || MidpResource.assetResourceExists(resource_id);
	}

	/**
	 * Loads resource data into a resource if it exists. If the resource has
	 * not been loaded it will be requested from the server.
	 */
	public MidpResource loadResource(String resource_id) {
		return loadResource(resource_id, null);
	}

	public MidpResource loadResource(String resource_id, String resreq_mode) {
		return loadResource(resource_id, true, resreq_mode);
	}

	public MidpResource loadResource(String resource_id, boolean may_cache, String resreq_mode) {
		MidpResource mr = getResource(resource_id, may_cache);
		if (resource_id.length() != 0) {
			checkResourceData(mr, resreq_mode);
		}
		return mr;
	}
	public boolean loadResourceDataFromProviders(MidpResource rs, String resreq_mode) {
		for (ResourceProvider rp : resourceProviders) {
			if (rp.loadResourceData(rs, resreq_mode))
				return true;
		}
		return false;
	}
	public boolean checkResourceData(MidpResource rs, String resreq_mode) {
		long last_modified = rs.getLastModified();
		if (resreq_mode == null) {
			resreq_mode = ReactorController.RESREQ_MODE_CHECKMOD_ONCE;
		} else {
			resreq_mode = resreq_mode.toUpperCase();
		}
		if (resreq_mode.equals(ReactorController.RESREQ_MODE_CHECKMOD_NEVER)) {
			// do nothing
		} else {
			if (resreq_mode.equals(ReactorController.RESREQ_MODE_CHECKMOD_ALWAYS)) {
				rs.notModified = false;
			}
			if (resreq_mode.equals(ReactorController.RESREQ_MODE_ALWAYS_RELOAD)) {
				rs.notModified = false;
				last_modified = 0; // Make sure we don't have a modified date
			}
			// An empty id, a JAR resource or data supplied by a registered provider needs no
			// server request. Providers are asked in registration order and the first that returns
			// true wins.
			if (rs.getResourceId().length() == 0 || rs.isJarResource() || loadResourceDataFromProviders(rs, resreq_mode)) {
				// do nothing, the data is provided locally
			} else {
				if (!isConnected()) {
					// not connected, nothing can be requested
				} else {
					// The isProgressPending check is repeated inside the lock so two threads
					// cannot both send a request for the same resource. The method returns true
					// only when a request packet was sent.
					if (!rs.isAvailable()) {
						synchronized (rs) {
							if (!rs.isProgressPending && !rs.isAvailable()) {
								Console.println("Loading resource " + rs.getResourceId());
								ResourceRequestPacket rrp = new ResourceRequestPacket(rs.getResourceId(), rs.getProgress());
								rrp.setMTU(currentResourceMTU);
								sendPacket(rrp);
								rs.isProgressPending = true;
								return true;
							}
						}
					} else {
						if (!rs.notModified) {
							synchronized (rs) {
								if (!rs.isProgressPending && !rs.notModified) {
									Console.println("Checking if " + rs.getResourceId() + " is modified, last_modified: " + last_modified + "resreq_mode: " + resreq_mode);
									// A resource that is already available is only checked against
									// the server with its last-modified stamp; for ALWAYS_RELOAD
									// that stamp is 0 so the server sends the data again.
									ResourceRequestPacket rrp = new ResourceRequestPacket(rs.getResourceId(), last_modified, 0L);
									rrp.setMTU(currentResourceMTU);
									sendPacket(rrp);
									rs.isProgressPending = true;
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	private long lastResourceAutoClean = Long.MIN_VALUE;

	public int resourceDataDownloaded = 0;

	public int notModifiedCount = 0;

	void runWaitTarget(MidpResource rs) {
		String t, tsection;
		synchronized (rs) {
			// The finish target is read and cleared under the lock so it is invoked at most once
			// even if two packets complete concurrently.
			t = rs.getFinishTarget();
			tsection = rs.getFinishTargetSection();
			rs.setFinishTarget("");
			rs.setFinishTargetSection("");
		}
		if (t != null && !t.equals("")) {
			
			reactorController.invokeTarget(tsection, t);
		}
	}

	/**
	 * Called when a resource data packet has arrived from the server.
	 */
	public void resourceArrived(ResourcePacket packet) {
		MidpResource rs;
		resourceDataDownloaded += packet.getChunkLength();
		rs = getResource(packet.getResourceId(), true);
		// A packet counts as new data when it is newer, continues at a non-zero offset or carries
		// bytes; otherwise the resource is treated as not modified.
		if (packet.getLastModified() > rs.getLastModified() || packet.getOffset() > 0 || packet.getChunkLength() > 0) {
			synchronized (rs) {
				try {
					if (!rs.load(packet)) {
						// A failed load marks the resource not modified and not pending, so
						// checkResourceData will not keep asking for it.
						rs.notModified = true; // Prevent problems
						rs.isProgressPending = false;
						Console.println("Could not load resource " + rs.getResourceId());
						return;
					}
				} catch (Exception ex) {
					Console.println("Failed to load resource", ex);
				}
				if (rs.isDoneLoading()) {
					rs.notModified = true;
					rs.isProgressPending = false;
				}
			}
			Console.println("resource arrived " + packet.getResourceId() + " (" + rs.getProgress() + "/" + rs.getResourceSize() + ")");
			if (currentSection != null) {
			}
			// Partly loaded resources request the next chunk from the current progress offset
			// using the current MTU.
			if (!rs.isDoneLoading()) {
				// Request the next chunks
				Console.println("Downloading more resource data for " + packet.getResourceId());
				ResourceRequestPacket rrp = new ResourceRequestPacket(rs.getResourceId(), rs.getProgress());
				rrp.setMTU(currentResourceMTU);
				sendPacket(rrp);
			} else {
				// Resource is done loading
				try {
					resourceLoaded(rs);
				} catch (Exception ex) {
					Console.println("Could not load downloaded resource", ex);
				}

				// The finish target runs only after resourceLoaded, so scripts see the section or
				// listeners already updated.
				runWaitTarget(rs);
			}
		} else {
			Console.println("resource " + rs.getResourceId() + " not modified");
			notModifiedCount++;
			synchronized (rs) {
				rs.notModified = true;
				rs.isProgressPending = false;
			}
			checkUpdateResourceList(rs);
			runWaitTarget(rs);
			postResourceUpdate(rs, ResourceUpdateTask.TYPE_NOT_MODIFIED);
		}
	}

	/**
	 * Called when a resource is fully loaded. Section resources update the
	 * loaded section and open it if it is the next section to be shown.
	 */
	private void resourceLoaded(MidpResource rs) {
		// Any resource other than a section or compiled-section macro is passed to the current
		// section and the listeners. Section resources instead refresh the matching loaded section
		// and may open the pending next section.
		if (!Script.isMacro(rs.getResourceId(), RESOURCE_ID_MACRO_SECTION) && !Script.isMacro(rs.getResourceId(), RESOURCE_ID_MACRO_COMPILED_SECTION)) {
			ReactorSection sec = currentSection;
			if (sec != null) {
				sec.resourceLoaded(rs);
			}
			checkUpdateResourceList(rs);
			postResourceUpdate(rs, ResourceUpdateTask.TYPE_LOADED);
		} else {
			String real_section_id = Script.getFirstParameter(rs.getResourceId());
			if (getReactorConfig().entrySection != null && getReactorConfig().entrySection.equals(real_section_id)) {
				getReactorConfig().entrySectionDownloaded = true;
			}
			ReactorSection sec = null;
			synchronized (reactorSections) {
				for (int i = 0; i < reactorSections.size(); i++) {
					ReactorSection s = (ReactorSection) reactorSections.elementAt(i);
					// Sections are matched by id and by the current entrance URL, so the same id
					// under another entrance is left alone.
					if (s.getId().equals(real_section_id) && s.getSectionURL() != null && s.getSectionURL().equals(Re4ctorApplication.currentApp.getCurrentEntranceURL())) {
						sec = s;
						break;
					}
				}
			}
			if (sec != null) {
				Console.println("Updating loaded section " + real_section_id);
				SectionPacket sp = rs.getSectionPacket(true);
				if (sp != null) {
					sec.packetArrived(sp);
					sec.recreateUserInterfaces();
				}
			}
			// The pending next section is reopened through its dynamic-section id so getSection
			// builds it from the freshly loaded resource. A compiled-section resource maps to the
			// compiled dynamic form.
			if (nextSection != null && real_section_id.equals(nextSection)) {
				String section_id = "__dynsec(" + Script.getFirstParameter(rs.getResourceId()) + ")";
				if (Script.isMacro(rs.getResourceId(), RESOURCE_ID_MACRO_COMPILED_SECTION)) {
					section_id = "__compileddynsec(" + Script.getFirstParameter(rs.getResourceId()) + ")";
				}
				openSection(section_id, nextSectionEntryPoint, persistentSection);
			}
		}
	}

	/**
	 * Removes the resource from the pending update lists and invokes the
	 * update target of a list when all of its resources have been handled.
	 */
	private void checkUpdateResourceList(MidpResource rs) {
		String resource_id = rs.getResourceId();
		// Each update list holds the ids still awaited. When a list becomes empty it is removed
		// and its section's update target is invoked. Only one list is completed per call, which
		// also avoids index shifts after remove(i).
		for (int i = 0; i < updateResources.size(); i++) {
			JSONObject json = (JSONObject) updateResources.get(i);
			Console.println("UPDATERESOURCES Resource list contents: " + json.toString());
			try {
				JSONArray resources = json.getJSONArray("resources");
				for (int j = 0; j < resources.length(); j++) {
					JSONObject resource = resources.getJSONObject(j);
					if (resource_id.equals(resource.getString("id"))) {
						resources = removeResourceFromJSONArray(resources, resource.getString("id"));
						json.put("resources", resources);
						break;
					}
				}
				if (resources.length() == 0) {
					String section_id = json.getString("sectionid");
					updateResources.remove(i);
					invokeUpdateResourcesTarget(section_id);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private JSONArray removeResourceFromJSONArray(JSONArray resources, String resource_id) {
		JSONArray remaining_resources = new JSONArray();
		for (int i = 0; i < resources.length(); i++) {
			try {
				JSONObject resource = resources.getJSONObject(i);
				if (!resource.getString("id").equals(resource_id)) {
					remaining_resources.put(resource);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return remaining_resources;
	}

	/**
	 * Returns the section with the given id. Dynamic and JAR sections are
	 * loaded when needed; <code>null</code> is returned if the section is
	 * not available.
	 */
	public ReactorSection getSection(String id) {
		ReactorSection section;

		// "__current" is a reserved id meaning whatever section is shown now, and may be null.
		if (id.equals("__current")) {

			section = currentSection;

		} else {
			String real_section_id = getRealSectionId(id);
			synchronized (reactorSections) {
				for (int i = 0; i < reactorSections.size(); i++) {
					section = (ReactorSection) reactorSections.elementAt(i);
					if (section.getId().equals(real_section_id)) {
						if (section.getSectionURL() != null && section.getSectionURL().equals(Re4ctorApplication.currentApp.getCurrentEntranceURL())) {
							return section;
						}
					}
				}
			}
			if (!Script.isMacro(id, SECTION_ID_MACRO_DYNAMIC_SECTION) && !Script.isMacro(id, SECTION_ID_MACRO_COMPILED_DYNAMIC_SECTION)) {
				// While connected, an unknown plain section is not read from the JAR; null is
				// returned so the caller asks the server for it. While offline it is read from
				// "<id>.sp" on the class path.
				if (!(Script.isMacro(id, SECTION_ID_MACRO_JAR_SECTION)) && isConnected()) {
					// Trying to load a non-existing section so request it from
					// server
					section = null;
				} else {
					String jar_file;
					if (Script.isMacro(id, SECTION_ID_MACRO_JAR_SECTION)) {
						jar_file = Script.getFirstParameter(id);
					} else {
						jar_file = id + ".sp";
					}

					long time;

					try {
						// Reading from JAR file
						time = currentTimeMillis();
						SectionPacket sp = (SectionPacket)ReactorPacket.readParsePacket( this.getClass().getResourceAsStream("/" + jar_file));
						Console.println("Loaded JAR section " + jar_file + " in " + (currentTimeMillis() - time) + "ms");
						section = new ReactorSection(this, real_section_id);
						addSection(section);
						time = currentTimeMillis();
						section.packetArrived(sp);
						Console.println("Section populated in " + (currentTimeMillis() - time) + "ms");


					} catch (Exception e) {
						Console.println("Could not load jar section " + jar_file, e);
						section = null;
					}
				}
			} else {
				String section_resource_id = "__section(" + Script.getFirstParameter(id) + ")";
				if (Script.isMacro(id, SECTION_ID_MACRO_COMPILED_DYNAMIC_SECTION)) {
					section_resource_id = "__compiledsection(" + Script.getFirstParameter(id) + ")";
				}
				MidpResource mr = getResource(section_resource_id, true);
				SectionPacket sp = mr.getSectionPacket(true);
				// With no section packet in the resource yet, an offline client queues a full
				// request and starts connecting; an online client checks the resource. Either way
				// null is returned for now.
				if (sp == null) {
					// Dynamic section must already be loaded
					Console.println("Dynamic section " + id + " is not directly available... requesting...");
					// Reload
					if (!isConnected()) {
						ResourceRequestPacket rrp = new ResourceRequestPacket(section_resource_id, 0L);
						rrp.setMTU(currentResourceMTU);
						packetQueue.addElement(rrp);
						connectServer(false);

					} else {
						checkResourceData(mr, RESREQ_MODE_CHECKMOD_ONCE);
					}
					section = null;
				} else {
					section = new ReactorSection(this, real_section_id);
					addSection(section);
					section.packetArrived(sp);
				}
			}
		}

		return section;
	}

	public void removeSection(String id) {
		synchronized (reactorSections) {
			// The index is decremented after removal so consecutive matches are not skipped. Both
			// the plain and the compiled section resources are unloaded as well.
			for (int i = 0; i < reactorSections.size(); i++) {
				ReactorSection rs = (ReactorSection) reactorSections.elementAt(i);
				if (rs.getId().equals(id)) {
					rs.deleteAllObjects();
					reactorSections.removeElementAt(i);
					i--;
					sectionStack.remove(rs);

					String res_id = "__section(" + Script.getFirstParameter(id) + ")";
					resourceList.unloadResource(res_id, false);
					res_id = "__compiledsection(" + Script.getFirstParameter(id) + ")";
					resourceList.unloadResource(res_id, false);
				}
			}
		}
	}

	public void addSection(ReactorSection section) {
		synchronized (reactorSections) {
			for (int i = 0; i < reactorSections.size(); i++) {
				ReactorSection rs = (ReactorSection) reactorSections.elementAt(i);
				// Adding a section replaces any existing section with the same id and entrance
				// URL, deleting its objects first.
				if (rs.getId().equals(section.getId()) && rs.getSectionURL() != null && rs.getSectionURL().equals(Re4ctorApplication.currentApp.getCurrentEntranceURL())) {
					rs.deleteAllObjects();
					reactorSections.removeElementAt(i);
					i--;
				}
			}
			reactorSections.addElement(section);
		}
	}

	/** Set when the first packet has arrived. */
	private boolean hasGotPackets = false;

	private void notifyFirstPacket() {
		String protocol = getRMSProperty(RMS_PROPERTY_PROTOCOL);
		// The protocol is stored only once, from the first URL: "1" for socket and ssl URLs and "2"
		// for http. Other schemes store null.
		if ((protocol == null || protocol.length() == 0)) {
			String current_url = connectionThread.getCurrentUrl();
			if (current_url != null) {
				protocol = null;
				if(current_url.startsWith("socket") || current_url.startsWith("ssl")) {
					protocol = "1";
				}
				else if (current_url.startsWith("http")) {
					protocol = "2";
				}
				setRMSProperty(RMS_PROPERTY_PROTOCOL, protocol);
			}
		}
	}

	/**
	 * Called when a new packet has arrived from the server.
	 */
	public void packetArrived(ReactorPacket rp) {
		long now;
		packetCount++;
		lastIncomingActivity = currentTimeMillis();
		// First-packet handling runs only once per controller.
		if (!hasGotPackets) {
			hasGotPackets = true;
			notifyFirstPacket();
		}
		switch (rp.getType()) {
		case 0:
			// Do nothing
			break;
		case 29:
			Console.println("Answering on ping");
			// A ping from the server is answered with a type-0 packet, which the receiver ignores
			// in case 0.
			sendPacket(new ReactorPacket(0));
			break;
		case 17:
			EventPacket ep = (EventPacket) rp;
			incomingEvent(ep);
			break;
		case 5:
			SectionPacket sp = (SectionPacket) rp;
			Console.println("section packet for section " + sp.getSectionId());
			ReactorSection rs;
			String section_id = sp.getSectionId();

			rs = getSection(section_id);
			if (rs == null) {
				// A new section is created only for action 0. It is opened if it is the awaited
				// next section, or if nothing is shown and it is the lobby.
				if (sp.getAction() == 0) {
					reactorController.uiController.setLoading(false);
					Console.println("section fill");
					SplashScreen.currentSplash.setProgress(70);

					rs = new ReactorSection(this, sp);
					addSection(rs);
					if (rs.getId().equals(nextSection)) {
						// Open section since it has arrived
						openSection(rs.getId(), nextSectionEntryPoint, persistentSection);

					} else if (currentSection == null && lobbyId.equals(rs.getId())) {
						openSection(rs.getId(), appEntryPoint, false);
					}
				}
			} else {
				rs.packetArrived(sp);
				}

			break;
			
		case 8:
			
			SectionSelectionPacket ssp = (SectionSelectionPacket) rp;
			switch (ssp.sectionSelection) {
			case 0:
				SplashScreen.currentSplash.setProgress( 70 );
				// The identity comparison matches only while lobbyId still holds the
				// DEFAULT_LOBBY_ID constant, so the lobby property is added to the client info
				// only for the first lobby selection.
				if (lobbyId == DEFAULT_LOBBY_ID) {
					if (connectionThread != null) {
						connectionThread.getClientInfoPacket().addPropertyPacket( new PropertyPacket( "lobby", ssp.sectionId ) );
					}
				}
				lobbyId = ssp.sectionId;
				ReactorSection section = getSection(ssp.sectionId);
				if (section != null && currentSection == null) {
					openSection(section.getId(), null, false);
				}
				break;
			}
			break;
			
		case 27:
			ResourcePacket res_packet = (ResourcePacket) rp;
			resourceArrived(res_packet);
			break;
		case 12:
			XmlPacket xp = (XmlPacket) rp;
			incomingXML(xp);
			break;

		case 47:
			TimePacket tp = (TimePacket) rp;
			if (tp.requestedAt != -1) {
				now = currentTimeMillis();
				long rtt = now - tp.requestedAt;
				// Only a time packet whose round trip is non-negative and at most 8000 ms, or no
				// slower than the last accepted one, updates the clock offset. Example: sent at
				// 1000, received at 1400, server time 5000 gives rtt 400, estimated server time
				// 5200 and serverTimeDiff 3800.
				if (rtt >= 0 && (rtt <= 8000 || lastTimeRTT >= rtt)) {
					/** Current server time = time from server + RTT/2*/
					long server_time = tp.currentTime + rtt / 2;
					serverTimeDiff = server_time - now;
					lastTimeRTT = rtt;
				}
			}
			break;
		case 46:
			PropertyPacket pp = (PropertyPacket) rp;
			setProperty(pp.propertyName, pp.propertyValue);
			break;
		case 52:
			// Server keys are applied only while encryptionAcceptKeys is set.
			if (encryptionAcceptKeys) {
				setAsymmetricEncryptionKey((RSAPublicKeyPacket) rp);
			}
			break;
		case 54:
			ReactorPacket comp_packet = ((CompressionPacket) rp).getDecompressedPacket();
			// A decompressed packet is dispatched again through this method, so it updates the
			// counters a second time.
			packetArrived( comp_packet );
			break;
		default:
			// Type 61 is passed to hook handlers as "binaryPacketArrived" instead of being handled
			// here.
			if(rp.getType() == 61){
				HashMap<String, Object> hook_data = new HashMap<String, Object>();
				hook_data.put("packet", rp);
				this.getHookManager().throwHook("binaryPacketArrived", hook_data);
			}
			else {
				Console.println("Unknown packet of type " + rp.getType());
			}
			break;
		}
	}

	/**
	 * Handles XML packages from the server for animations etc.
	 */
	private void incomingXML(XmlPacket xp) {
		// Only "uimsg" elements are handled, and they go to the named UI of the current section.
		if (xp.getElementName().equals("uimsg")) {
			String object = xp.getAttributeValue("object");
			Re4ctorViewController rvc = uiController.getUserInterface(currentSection.getId(), object);
			Console.println("XML message for UI " + object + " " + rvc + " " + currentSection.getId());
			if (rvc != null) {
				rvc.xmlMessage(xp);
			}
		}
	}

	/** The server RSA public key used for encrypted packets. */
	private PublicKey encryptionKey = null;

	private void setAsymmetricEncryptionKey(RSAPublicKeyPacket rp) {
		Console.println("Setting server RSA public key; length(n)=" + rp.keyModulus.length * 8 + ", length(e)=" + rp.keyExponent.length * 8);
		KeyFactory fact;
		try {
			fact = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException ex) {
			Console.println("setAsymmetricEncryptionKey:No such algorithm");
			return;
		}
		try {
			// BigInteger treats both byte arrays as signed two's-complement values.
			encryptionKey = (PublicKey)fact.generatePublic( new RSAPublicKeySpec( new BigInteger( rp.keyModulus ), new BigInteger( rp.keyExponent )));
		} catch (InvalidKeySpecException ex) {
			Console.println("Invalid key specified" );
			return;
		}
	}

	/** Sends the packet encrypted with the server RSA public key, if one has been received. */
	public void sendEncryptedPacket(ReactorPacket ap) {
		// Without a server key the packet is dropped, not sent in plain form.
		if (encryptionKey != null) {
			Console.println("Sending encrypted packet with cipher RSA/NONE/OAEPPadding");
			sendPacket(new EncryptedPacket(ap, encryptionKey));
		} else {
			Console.println("Could not send encrypted packet, no cipher available");
		}
	}

	/**
	 * Called when a new event package from the server has arrived. 
	 */
	public void incomingEvent(EventPacket ep) {
		eventPackets.addElement(ep);
		EventTask et = new EventTask(this, ep);
		// Each event is kept in eventPackets until it fires, so getDisableEvent can find it.
		if (ep.atWhen == -1) {
			// An event without an absolute time (atWhen == -1) only uses its relative delay; a
			// negative delay runs it immediately.
			int delay = (int) ep.eventDelay;
			if (delay < 0) {
				delay = 0;
			}
			getTimer().schedule(et, delay);
		} else {
			// The event is scheduled relative to the estimated server clock, so a server timestamp
			// 2000 ms ahead of getServerCurrentTime() with an eventDelay of 500 fires after 2500
			// ms. A negative result is clamped to 0 so past events fire at once.
			long when = ep.atWhen - getServerCurrentTime();
			int delay = (int) when;
			Console.println("Syncing event with " + delay + " ms");
			delay += ep.eventDelay;
			if (delay < 0) {
				delay = 0;
			}
			getTimer().schedule(et, delay);
		}
	}

	/**
	 * Called when an event is triggered.
	 */
	public void trigEvent(EventPacket ep) {
		// A fired event is removed before its target runs.
		eventPackets.removeElement(ep);
		ReactorSection rs = currentSection;
		// An empty section id means the event targets the current section. An empty event target
		// invokes objectId as a section target; otherwise the named UI handles it.
		if (ep.sectionId.length() > 0) {
			rs = getSection(ep.sectionId);
		}
		if (rs == null) {
			Console.println("No such section: " + ep.sectionId);
		} else {
			if (ep.eventTarget.length() > 0) {
				UserInterface ui = rs.getUserInterface(ep.objectId);
				if (ui != null) {
					ui.invokeTarget(ep.eventTarget);
				} else {
					Console.println("No such UI: " + ep.objectId);
				}
			} else {
				rs.invokeTarget(ep.objectId);
			}
		}
	}


	/**
	 * Calls that a target in a section either on a user interface or
	 * the scripting.
	 */
	public void invokeTarget(String section_id, String target) {
		ReactorSection rs = getSection(section_id);
		if (rs != null) {
			rs.invokeTarget(target);
		} else {
			Console.println("Could not invoke " + target + " in section " + section_id + ", no such section.");
		}
	}

	public EventPacket getDisableEvent(String section_id, String object_id) {
		EventPacket packet;
		for (int i = 0; i < eventPackets.size(); i++) {
			packet = (EventPacket) eventPackets.elementAt(i);
			// Only pending events with the "__disable" target for this section and object match;
			// the first match is returned.
			if (packet.eventTarget.equals("__disable") && packet.objectId.equals(object_id) && packet.sectionId.equals(section_id)) {
				return packet;
			}
		}
		return null;
	}

	/**
	 * Returns the estimated current server time. The time is in milliseconds
	 * since January 1, 1970, 00:00:00. This value is the same type of value
	 * as returned by <code>System.currentTimeMillis()</code>
	 */
	public long getServerCurrentTime() {
		return currentTimeMillis() + serverTimeDiff;
	}

	/** Holds the difference between server time and local time. */
	public long serverTimeDiff = 0;

	/** The round trip time of the last accepted time packet. */
	public long lastTimeRTT = Long.MAX_VALUE;

	/** Returns current application time in milliseconds as defined by
	 * Date.getTime(). Milliseconds starting from January 1, 1970. 
	 * @return System.currentTimeMillis()
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Does various stuff depending on the property name. Can be
	 * used for debugging, polling timer changing etc. Use with care.
	 */
	public void setProperty(String name, String value) {
		if (name.equals("theme")) {
			if(value.length() > 0) {
				themeResource = loadResource("__theme(" + value + ")");
				themeResource.setCachePriority(10);
			}
		} else if (name.equals("resupdate")) {
			reloadResource(value);
		} else if (name.equals("polltime")) {
			long now = currentTimeMillis();
			sendPacket(new TimePacket(now, now));
		} else if (name.equals("setmtu")) {
			try {
				int mtu = Integer.parseInt(value);
				// MTU values below 1 are ignored.
				if (mtu >= 1) {
					Console.println("Setting MTU: " + mtu);
					currentResourceMTU = mtu;
				}
			} catch (NumberFormatException ex) {
				Console.println("Could not parse MTU: " + value);
			}
		} else if (name.equals("propreq")) {
			// The string concatenation turns a missing property into the text "null" sent to the
			// server.
			String prop_null = "" + getReactorProperty(value);
			Console.println("Sending property " + value + "=" + prop_null + " to server");
			sendPacket(new PropertyPacket("sysprop " +  value, prop_null));
		} else if (name.equals("gatewayurls")) {
			Console.println("Changing of gateway URL:s not supported on Android");
		} else if (name.equals("resreclimit")) {
			try {
				setResourceRecordLimit(Integer.parseInt(value));
			} catch (Throwable t) {
			}
		} else if (name.equals("session-property")) {
			// The value has the form "name: value". A value without ": " is ignored.
			int sep = value.indexOf(": ");
			if (sep >= 0) {
				String sp_name = value.substring(0, sep);
				String sp_value = value.substring(sep + 2, value.length());
				Re4ctorApplication.currentApp.setClientInfoProperty( sp_name, sp_value );
				if ( connectionThread != null ) {
					connectionThread.getClientInfoPacket().setPropertyPacket( new PropertyPacket( sp_name, sp_value ) );
				}
			}
		} else if (name.equals("update_resources")) {
			try {
				JSONObject json = new JSONObject(value);
				JSONArray resources = json.getJSONArray("resources");
				// A list with resources waits for each one to be checked; an empty list invokes
				// the section's update target at once.
				if(resources != null && resources.length() > 0) {
					updateResources.add(json);
					for(int i = 0; i < resources.length(); i++) {
						requestResource(resources.getJSONObject(i).getString("id"), RESREQ_MODE_CHECKMOD_ALWAYS);
					}
				} else {
					String section_id = json.getString("sectionid");
					invokeUpdateResourcesTarget(section_id);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	Vector updateResources = new Vector();
	public Map<String, String> updateResourcesTargets = new Hashtable<String, String>();

	public void reloadResource(String resource_id) {
		// Clearing isProgressPending lets a forced reload send a new request even if one seems
		// outstanding.
		MidpResource rs = getResource(resource_id, false, false);
		if (rs != null) {
			rs.isProgressPending = false;
			reloadResource(rs, RESREQ_MODE_CHECKMOD_ALWAYS);
		}
	}

	public void requestResource(String resource_id, String resreq_mode) {
		MidpResource rs = getResource(resource_id, false, false);
		if (rs != null) {
			reloadResource(rs, resreq_mode);
		} else {
			loadResource(resource_id, true, resreq_mode);
		}
	}

	public void requestResource(String resource_id, String finish_target, String section, String resreq_mode) {
		requestResource(resource_id, finish_target, section, false, resreq_mode);
	}

	public void requestResource(String resource_id, String finish_target, String section, boolean save_to_file, String resreq_mode) {
		MidpResource rs = getResource(resource_id, false, false);
		if (rs != null) {
			rs.setFinishTarget(finish_target);
			rs.setFinishTargetSection(section);
			reloadResource(rs, resreq_mode);
		} else {
			rs = loadResource(resource_id, true, resreq_mode);
			rs.setFinishTarget(finish_target);
			rs.setFinishTargetSection(section);
		}
		if (save_to_file) {
			rs.setUseFileSystem(true);
		}
		// When nothing is pending, the data is already there or could not be requested, so the
		// finish target runs now.
		if (!rs.isProgressPending) {
			runWaitTarget(rs);
		}
	}

	public static String[] splitString(String string, String sep) {
		String[] array;
		// Empty pieces and whitespace around pieces are dropped. Example: splitString("a, ,b",
		// ",") gives {"a","b"}.
		if (string.length() == 0) {
			array = new String[0];
		} else if(string.indexOf(sep) == -1) {
			array = new String[]{string};
		} else {
			Vector strings = new Vector();

			int current_index = 0;
			int i = string.indexOf(sep, current_index);
			while (i != -1) {
				String split = string.substring(current_index, i).trim();
				if (split.length() > 0) {
					strings.addElement(split);
				}
				current_index = i + sep.length();
				i = string.indexOf(sep, current_index);
			}
			String split = string.substring(current_index, string.length()).trim();
			if (split.length() > 0) {
				strings.addElement(split);
			}
			array = new String[strings.size()];
			for (i = 0; i < array.length; i++) {
				array[i] = (String)strings.elementAt(i);
			}
		}
		return array;
	}

	public static String replaceStr(String sourceStr, String part, String partReplacement) {
		// An empty or null pattern returns the source unchanged; otherwise matches are found left
		// to right without overlap.
		if (part == null || part.length() == 0)
			return sourceStr;

		StringBuffer res = new StringBuffer();
		int pos;
		int start = 0;
		while ((pos = sourceStr.indexOf(part, start)) >= 0) {
			res.append(sourceStr.substring(start, pos));
			res.append(partReplacement);
			start = pos + part.length();
		}
		res.append(sourceStr.substring(start));

		return res.toString();
	}

	public void connectingEntryServer() {
		if (hasSection()) {
			setOverlayMessage(ReactorMidlet.getBuildAppProperty("ereqmsg", "Configuring..."), -1);
		}
		SplashScreen.currentSplash.setProgress(15, "ereqmsg");
	}

	public void entryFailed() {
		if (hasSection()) {
			setOverlayMessage(ReactorMidlet.getBuildAppProperty("conn_err_msg", "Connection failed"), 10000);
		} else {
			String err_msg = ReactorMidlet.getBuildAppProperty("conn_err_msg", "Could not connect");
			ReactorMidlet.reactorMidlet.exitMessage(ReactorMidlet.getBuildAppProperty("conn_err_title", ""), err_msg);
		}
	}
	
	public void startingTicketRequest() {
		if (hasSection()) {
			setOverlayMessage(ReactorMidlet.getBuildAppProperty("regmsg", "Registering..."), -1);
		}
		SplashScreen.currentSplash.setProgress(21, "regmsg");
	}

	public void ticketRequestFailed() {
		if (!invokeNetworkFailTarget()) {
			String err_msg = ReactorMidlet.getBuildAppProperty("reg_err_msg", "Could not register application");
			if (hasSection()) {
				setOverlayMessage(err_msg, 20000);
				return;
			} else {
				ReactorMidlet.reactorMidlet
						.exitMessage(ReactorMidlet.getBuildAppProperty("reg_err_title", ""), err_msg);
			}
		}
		networkSuccessTarget = null;
		networkFailTarget = null;
		wifiNetworkFailTarget = null;
	}
	
	public void startConnect() {
		if (hasSection()) {
			setOverlayMessage(ReactorMidlet.getBuildAppProperty("connmsg", "Connecting..."), -1);
		}
		SplashScreen.currentSplash.setProgress(25, "connmsg");
		Console.println("Starting connect");
		this.getHookManager().throwHook("connectStart", new HashMap<String, Object>());
	}
	

	/**
	 * Builds the client info packet from the ticket, screen size and system
	 * properties and starts the connection thread.
	 */
	private void startReactorConnectionThread(String entrance_url, String[] gateway_urls, String domain) {
		// An empty gateway list falls back to DEFAULT_GATEWAY_URL.
		if (gateway_urls.length == 0) {
			gateway_urls = new String[]{ DEFAULT_GATEWAY_URL };
		}
		TicketPacket tp = getTicket(entrance_url, domain);
		Vector<ReactorPacket> client_infos = new Vector<ReactorPacket>();
		if (tp != null) {
			client_infos.addElement(tp);
		}
		client_infos.addElement(new PropertyPacket("sw", SplashScreen.screenWidth));
		client_infos.addElement(new PropertyPacket("sh", SplashScreen.screenHeight));
		int i;
		for (i = 0; i < SYS_PROPS.length; i++) {
			addSystemProperty(client_infos, SYS_PROPS[i]);
		}
		addSystemProperty(client_infos, APP_VERSION_PROPERTY);
		addSystemProperty(client_infos, "Reactor-Midlet-ID");
		client_infos.addElement(new PropertyPacket("sms", hasSMSing()));
		client_infos.addElement(new PropertyPacket("timezone", TimeZone.getDefault().getRawOffset()));
		client_infos.addElement(new PropertyPacket("reactor.compression", "0.0"));
		boolean bb_v43_or_newer = false;
		try {
			// The presence of this class marks a 4.3-or-newer runtime; any failure reports 4.0.
			Class.forName("net.rim.blackberry.api.stringpattern.PatternRepository");
			bb_v43_or_newer = true;
		} catch (Throwable t) {
		}
		client_infos.addElement(new PropertyPacket("blackberry.os.version.min", bb_v43_or_newer ? "4.3" : "4.0"));
		String entry_section = ReactorMidlet.getEntrySection();
		if (entry_section != null) {
			client_infos.addElement(new PropertyPacket("entry_section", entry_section));
		}
		ReactorPacket[] info_packets = new ReactorPacket[client_infos.size()];
		for (i = 0; i < info_packets.length; i++) {
			info_packets[i] = client_infos.elementAt(i);
		}
		startConnectionThread(gateway_urls, new ClientInfoPacket(info_packets));
	}
	
	public void startConnectionThread(String urls[], ClientInfoPacket ci_packet) {
		// No new connection thread starts while the current one waits for the user to accept SSL,
		// so that dialog is not lost.
		if (connectionThread != null && connectionThread.isWaitingOnSSLAcceptanceInput()) {
			Console.println("Waiting on SSL user input to finish before starting a new socket thread");
			return;
		}
		connectionThread = new SocketThread(this, urls, ci_packet);
		// The new thread shares the controller's packet queue, so packets buffered while offline
		// are passed to it.
		connectionThread.setPacketQueue(packetQueue);
		connectionThread.startThread();
		lastIncomingActivity = currentTimeMillis();
		lastOutgoingActivity = currentTimeMillis();
		Console.println("Scheduling PING timeout task");
		if (pingTimeoutTask != null) {
			pingTimeoutTask.cancel();
		}
		// Ping task type 1 first runs after the ping delay and then repeats every ping frequency.
		pingTimeoutTask = new ControllerTimeoutTask(this, 1);
		getTimer().schedule(pingTimeoutTask, getReactorConfig().getPingDelay(), getReactorConfig().getPingFrequency());
	}

	public boolean invokeNetworkFailTarget() {

		// A WiFi failure first tries the explicit WiFi target, then the first section with a
		// "wifi-failed-target" property. Otherwise the general fail target is used. The WiFi flag
		// is cleared in either case.
		if(hasFailedOnWifiConnection ){
			hasFailedOnWifiConnection = false;
			if (wifiNetworkFailTarget != null) {
				invokeTarget( this.networkTargetSection, this.wifiNetworkFailTarget );
				return true;
			} else {
				for (int i = 0; i < reactorSections.size(); i++) {
					ReactorSection section = (ReactorSection) reactorSections.get(i);
					String wifi_failed_target = section.getPropertyValue("wifi-failed-target");
					if (wifi_failed_target != null) {

						invokeTarget(section.getId(),wifi_failed_target);

						return true;
					}
				}
			}
		}
		
		if (networkFailTarget != null) {
			invokeTarget(this.networkTargetSection, this.networkFailTarget );
			return true;
		} else {
			return false;
		}
	}

	/** Remaining number of connection retries. */
	private int number_of_retry_attempts = 0;

	/**
	 * Called when a connection attempt fails. Retries if there are retry
	 * attempts left, otherwise the network fail target is invoked.
	 */
	public void connectFailed() {
		Console.println("Connection failed");

		// While retries remain, one is used and no fail target or listener is told of the failure.
		if (number_of_retry_attempts > 0) {
			--number_of_retry_attempts;
			retryTryConnect();
		}else{
			invokeNetworkFailTarget();

			networkSuccessTarget = null;
			networkFailTarget = null;
			wifiNetworkFailTarget = null;
			hasFailedOnWifiConnection = false;
			Re4ctorApplication.currentApp.connectFailed();
		}
	}

	public void setRetryConnectAttempts(Integer nr_of_attempts) {

		number_of_retry_attempts = nr_of_attempts.intValue();
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		this.getHookManager().throwHook("networkFailure", hook_data);

	}

	public void tryConnectWithSuccessTarget(ReactorSection rs, String success_target, String fail_target, String connection_lost_target) {
		// Targets are recorded only when no connection exists or is in progress, so a running
		// attempt keeps its own targets.
		if(!isConnectedOrConnecting()) {
			this.networkSuccessTarget = success_target;
			this.networkFailTarget = fail_target;
			this.networkLostTarget = connection_lost_target;
			this.networkTargetSection = rs.getId();
	        this.connectServer(false);
        }
	}

	/**
	 * Reconnects to the server after a failed attempt unless a connection
	 * is already active or in progress.
	 */
	private void retryTryConnect() {
		if(!isConnectedOrConnecting()) {
            this.connectServer(false);
        }
	}

	public void setNetworkingTargets(ReactorSection rs, String success_target, String fail_target, String loss_target) {
		networkSuccessTarget = success_target;
		networkFailTarget = fail_target;
		networkLostTarget = loss_target;
		networkTargetSection = rs.getId();
	}


	public long getTimeSinceLastConnectionEstablishement() {
		long current_time = currentTimeMillis();	
		// The absolute difference is used, so a clock change never gives a negative duration.
		long diff = (connectionEstablishedTime - current_time);
		if (diff < 0) {
			diff = -diff;
		}
		return diff;
	}


	/** Timestamp of the last established connection. */
	private long connectionEstablishedTime = -1;

	/**
	 * Called when the connection attempt succeeds and the connection is ready.
	 */
	public void connectSuccess() {
		if (hasSection()) {
			setOverlayMessage(ReactorMidlet.getBuildAppProperty("connectedmsg", "Connected"), 2000);
		}
		connectionEstablishedTime = currentTimeMillis();

		SplashScreen.currentSplash.setProgress(50, "load1msg");
		Console.println("Connected successfully");
		// All one-shot network targets are cleared after success so later failures do not invoke
		// stale targets.
		if (networkSuccessTarget != null) {
			invokeTarget(networkTargetSection, networkSuccessTarget);
		}
		networkSuccessTarget = null;
		networkFailTarget = null;
		wifiNetworkFailTarget = null;
		hasFailedOnWifiConnection = false;
		synchronized (reactorSections) {
			Console.println("Possible preregistering to sections");
			for (int i = 0; i < reactorSections.size(); i++) {
				ReactorSection rs = (ReactorSection) reactorSections.elementAt(i);
				if(rs.getSectionURL() == null || rs.getSectionURL().equals( Re4ctorApplication.currentApp.getCurrentEntranceURL())) {
					Console.println("Registering to section " + rs.getId());
					// if section autoupdate is false we must not register for
					// updates on page
					if (rs.getPropertyValue("autoupdate") == null || !rs.getPropertyValue("autoupdate").equals("false")) {
						sendPacket(new PropertyPacket("sectionreg", rs.getId()), true);
					}
				}
			}
		}

		// If the configured entry section was never downloaded for this entrance, it is reloaded
		// in full and marked as the next section to open.
		if( getReactorConfig().entrySection!=null && getReactorConfig().getEntranceURL().equals(Re4ctorApplication.currentApp.getCurrentEntranceURL())){
			if(!getReactorConfig().entrySectionDownloaded ){
				reactorController.requestResource("__compiledsection(" + getReactorConfig().entrySection + ")" , RESREQ_MODE_ALWAYS_RELOAD);
				reactorController.setNextSection(getReactorConfig().entrySection);
			}
		}
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		this.getHookManager().throwHook("connectSuccess", hook_data);
	}

	private Vector<ReactorPacket> packetQueue = new Vector<ReactorPacket>();

	public void sendPacket(ReactorPacket packet) {
		sendPacket(packet, false);
	}

	public void sendPacket(ReactorPacket rp, boolean set_first_in_queue) {
		lastOutgoingActivity = currentTimeMillis();
		// Non-multimedia answers are always important, so they are buffered while offline under
		// the default mode.
		if (rp instanceof AnswerPacket) {
			AnswerPacket ap = (AnswerPacket) rp;
			if (!ap.isMultimedia()) {
				ap.setImportant(true);
			}
		}
		if (connectionThread != null) {
			connectionThread.sendPacket(rp, set_first_in_queue);
		} else {
			// Without a connection thread, packets are kept according to packetQueueMode; the
			// identity comparison works because setPacketQueueMode stores the constants
			// themselves.
			if (packetQueueMode != PACKET_QUEUE_MODE_NONE && (rp.isImportant() || packetQueueMode == PACKET_QUEUE_MODE_ALL)) {
				Console.println("Buffering important packet of type " + rp.getType());
				if (set_first_in_queue) {
					packetQueue.insertElementAt(rp, 0);
				} else {
					packetQueue.addElement(rp);
				}
			}
		}

	}

	/**
	 * Called when the current connection is closed. Shows an overlay message
	 * and handles the lost connection unless connecting or disconnecting.
	 */
	public void connectionClosed() {
		if (hasSection()) {
			if (isConnecting()) {
				setOverlayMessage(ReactorMidlet.getBuildAppProperty("connlost", "Connection lost"), 10000);
			} else {
				setOverlayMessage(ReactorMidlet.getBuildAppProperty("conndisconnected", "Disconnected"), 2000);
			}
		}
		Console.println("Connection closed");
		Console.println("isConnected: " + isConnected() + " isConnecting: " + isConnecting() + " isDisconnecting: " + isDisconnecting());
		// Lost-connection handling is skipped for deliberate disconnects and while still
		// connecting.
		if (!isConnecting() && !isDisconnecting()) {
			connectionLost();
		}
	}

	private void connectionLost() {
		Console.println("Connection lost");
		if (networkLostTarget != null) {
			invokeTarget(networkTargetSection, networkLostTarget);
			networkLostTarget = null;
		}
		synchronized (reactorSections) {
			for (int i = 0; i < reactorSections.size(); i++) {
				ReactorSection rs = (ReactorSection) reactorSections.elementAt(i);
				rs.connectionLost();
			}
		}
		
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		this.getHookManager().throwHook("networkFailure", hook_data);
	}

	public boolean isConnecting() {
		return connectionThread == null ? false : connectionThread.isConnecting();
	}

	public boolean isDisconnecting() {
		return connectionThread == null ? false : connectionThread.isDisconnecting();
	}

	/**
	 * Open the section sent as a parameter. If there are resources still
	 * loading a timer is scheduled, and the section is shown when no resources
	 * are loading any more.
	 */
	public void openSection(String section_id, String start_object, boolean persistent) {
		persistentSection = persistent;
		String real_section_id = getRealSectionId(section_id);
		Console.println("opening section " + section_id + " (" + real_section_id + ")");
		ReactorSection rs = getSection(section_id);
		if (rs == null) {
			Console.println("Requesting section " + section_id);
			// A missing section is remembered as next and requested from the server; dynamic
			// sections are not requested because getSection already asked for their resource.
			nextSection = real_section_id;
			nextSectionEntryPoint = start_object;
			if (!Script.isMacro(section_id, SECTION_ID_MACRO_DYNAMIC_SECTION) && !Script.isMacro(section_id, SECTION_ID_MACRO_COMPILED_DYNAMIC_SECTION)) {
				sendPacket(new StringPacket(14, section_id));
			}
		} else {
			if (loadingTask != null) {
				loadingTask.cancel();
				loadingTask = null;
			}

			// With resources still loading, the section is shown by a task that checks every 100
			// ms.
			if (resourceList.getWaitingResourceCount() == 0) {
				SplashScreen.currentSplash.setProgress( 100 );
				showSection(rs, start_object);
			} else {
				loadingTask = new ControllerTimeoutTask(this, rs, start_object);
				getTimer().schedule(loadingTask, 100, 100);
			}
			String lobby_flag_str = rs.getPropertyValue("offline_lobby");
			if (lobby_flag_str != null && Script.parseBoolean(lobby_flag_str)) {
				Re4ctorApplication.currentApp.setLobbySectionId( rs.getId() );
			}
		}
	}

	/**
	 * Shows a section to the user, this is done by putting it on the section
	 * stack and actually showing it to the user.
	 */
	public void showSection(ReactorSection rs, String start_object) {
		Console.println("Showing section " + rs.getId());
		if (currentSection != null) {
			currentSection.hideSection();
		}

		nextSection = "";
		sectionStack.addElement(rs);
		currentSection = rs;
		rs.startObjectId = start_object;
		// A pending entry point overrides start_object. The one-shot entry point and persistence
		// flag are reset after use.
		if (nextSectionEntryPoint != null) {
			rs.startObjectId = nextSectionEntryPoint;
		}
		rs.persistentSection = persistentSection;
		nextSectionEntryPoint = null;
		persistentSection = false;
		long time = currentTimeMillis();
		rs.show();
		Console.println("Section " + rs.getId() + " showed in " + (currentTimeMillis() - time) + "ms");
		SplashScreen.currentSplash.dispose();
	}


	/**
	 * Close sections down to the topmost section on the stack with the given id.
	 */
	public void closeTo(String to) {
		synchronized (sectionStack) {
			for (int i = sectionStack.size() - 1; i >= 0; i--) {
				ReactorSection rs = (ReactorSection) sectionStack.elementAt(i);
				if (rs.getId().equals(to)) {
					closeTo(i);
					break;
				}
			}
		}
	}

	/**
	 * Close sections down to the specified index in the section stack.
	 */
	public void closeTo(int index) {
		synchronized (sectionStack) {
		// Closing always takes the element just above index, because each closeSection removes it
		// from the stack.
		int c = sectionStack.size() - index - 1;
		for (int i = 0; i < c; i++) {
			ReactorSection rs = (ReactorSection) sectionStack.elementAt(index + 1);
			rs.closeSection();
		}
		}
	}

	/**
	 * Close the section with the argument as section id.
	 */
	public void closeSection(String section_id) {
		closeSection(getSection(section_id), false);
	}

	/**
	 * Close the section with the argument as section.
	 */
	public void closeSection(ReactorSection section) {
		closeSection(section, true);
	}

	public void closeSection(ReactorSection section, boolean do_exit) {
		if (section != null) {
			Console.println("closing section " + section.getId());
			synchronized (sectionStack) {
				for (int i = sectionStack.size() - 1; i >= 0; i--) {
					ReactorSection rs = (ReactorSection) sectionStack.elementAt(i);
					if (rs.getId().equals(section.getId())) {
						sectionStack.removeElementAt(i);
						break;
					}
				}
			}
			if (!section.persistentSection) {
				removeSection(section.getId());
			}
			// Without a current section, closing only leads to exit when do_exit is set.
			if (currentSection == null) {
				if (do_exit) {
					exitRequest();
				}
			} else {
				if (section.getId().equals(currentSection.getId())) {
					if (sectionStack.size() > 0) {
						ReactorSection rs = (ReactorSection) sectionStack.elementAt(sectionStack.size() - 1);
						// The new top is looked up again; if it is no longer loaded, the stack's
						// own object is reshown.
						currentSection = getSection(rs.getId());
						if (currentSection == null) {
							currentSection = rs;
						}
						currentSection.reShow();
					} else {
						currentSection = null;
						if (do_exit) {
							exitRequest();
						}
						return;
					}
				}
				// The server is told of the close only for non-persistent sections.
				if (!section.persistentSection) {
					sendPacket(new StringPacket(19, section.getId()));
				}
			}
		}
	}


	/** Called when the application needs to quit. */
	public void exitRequest() {
		Console.println("Exit request");
		exitApp();
	}

	/** Closes down the application. */
	public void exitApp() {
		destroyApp();
	}

	/**
	 * Asks the server to send a resource.
	 */
	public void reloadResource(MidpResource mr, String resreq_mode) {
		Console.println("Reloading resource " + mr.getResourceId());
		checkResourceData(mr, resreq_mode);
	}

	/** Returns the real section id. For a dynamic section it is the macro
	 * parameter. For a jar section it is the file name without the jarsection
	 * macro and the file ending (.sp). Otherwise the id itself is returned.
	 */
	public String getRealSectionId(String id) {
		String real_section_id = id;
		if (Script.isMacro(id, SECTION_ID_MACRO_DYNAMIC_SECTION) || Script.isMacro(id, SECTION_ID_MACRO_COMPILED_DYNAMIC_SECTION)) {
			real_section_id = Script.getFirstParameter(id);
		}
		// Example: "__jarsection(menu.sp)" gives "menu".
		if (Script.isMacro(id, SECTION_ID_MACRO_JAR_SECTION)) {
			real_section_id = Script.getFirstParameter(id);
			// Strip file ending from the section id
			if (real_section_id.endsWith(".sp")) {
				real_section_id = real_section_id.substring(0, real_section_id.length() - 3);
			}
		}
		return real_section_id;
	}

	public void connectServer(boolean force_disconnect) {
		connectServer(null, null, null, force_disconnect);
	}
		
	/**
	 * Connects to the server unless already connected, or always if
	 * <code>force_disconnect</code> is set. Without an entry URL the
	 * current end point is used.
	 */
	public void connectServer(String entry_url , String gateway_url, String domain,  boolean force_disconnect) {
		// The 100 ms sleep gives the asynchronous disconnect a head start before the new connect
		// begins.
		if (!isConnected() || force_disconnect) {

			disconnectServer();
			try { Thread.sleep(100); } catch (InterruptedException ex) { };
			
			if (entry_url != null && entry_url.length() > 0) {
				Re4ctorApplication.currentApp.startConnect(entry_url, gateway_url, domain);
			} else {
				Re4ctorApplication.currentApp.startConnect();
			}
			
		}
	}

	/**
	 * Returns <code>true</code> if the application should only connect over WiFi.
	 */
	public boolean isWifiOnlySet() {
		String wifi_only = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty("wifi-only");
		if (wifi_only == null) {
			return Re4ctorApplication.currentApp.getRe4ctorConfig().wifiOnlyEnabled;
		} else {
			// A stored setting overrides the config; only "1" means WiFi only.
			return "1".equals(wifi_only);
		}
	}
	
	/**
	 * This will tell if the client seems to be on a wifi-network.
	 */
	public boolean isConnectedToWifi(){
		
			
		WifiManager wifi_manager = (WifiManager) rootActivity.getSystemService(android.content.Context.WIFI_SERVICE);
		if(wifi_manager != null){

			List<WifiConfiguration> networks = wifi_manager.getConfiguredNetworks();
		
			if(networks != null && networks.size() > 0){
				Iterator<WifiConfiguration> iterator = networks.iterator();
				WifiConfiguration wifi_conf;
				while(iterator.hasNext()){
					wifi_conf = iterator.next();
					if(wifi_conf.status == WifiConfiguration.Status.CURRENT){
						return true;
					}
				}
			}
		}

		return false;
	}

	/** Disconnects from the server asynchronously in a separate thread. */
	public void disconnectServer() {
		// The current connection is disconnected on its own thread, and connectionThread is
		// cleared only if it still refers to that connection.
		final ReactorConnector rc = connectionThread;
		new Thread(new Runnable() {
			public void run() {
				if (rc != null) {
					rc.disconnect();
				}
				if (connectionThread == rc) {
					connectionThread = null;
				}
			}
		}).start();
	}

	
	/**
	 * Disconnects from the server in the calling thread.
	 */
	public void disconnectServerWait() {
		if (connectionThread != null) {
			connectionThread.disconnect();
		}
	}

	public boolean isInputInProgress() {
		return (connectionThread == null) ? false : connectionThread.isInputInProgress();
	}

	/**
	 * Return the currently active user interface in the current section.
	 */
	public UserInterface getCurrentUI() {
		return (currentSection != null) ? currentSection.getCurrentUI() : null;
	}

	public static String safeTrim(String string) {
		if (string == null)
			return null;

		string = string.toLowerCase();
		StringBuffer sb = new StringBuffer();

		// Only ASCII letters survive, after lower-casing. Example: "Hello, World 2" gives
		// "helloworld".
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			if (ch >= 'a' && ch <= 'z')
				sb.append(ch);
		}
		return sb.toString();
	}

	public MidpResourceList getResourceList() {
		return resourceList;
	}

	public void cleanResources() {
		Runtime r = Runtime.getRuntime();
		long total_mem = r.totalMemory();
		long free_mem = r.freeMemory();
		int res_data_count = getResourceDataCount();
		// Resources are cleaned only when their data takes at least 25% of the heap and free
		// memory is at most 25%. Example: total 1000, resource data 400, free 200 gives want_freed
		// 50 and max_res_data min(500, 350) = 350, so 50 bytes are asked to be freed.
		long current_res_percent = 100 * res_data_count / total_mem;

		if (current_res_percent >= 25 && 100 * free_mem / total_mem <= 25) {
			long max_res_data = (50 * total_mem) / 100;
			long want_freed = ((25 * total_mem) / 100) - free_mem;
			max_res_data = Math.min(max_res_data, res_data_count - want_freed);
			Console.println("Trying to free " + (res_data_count - max_res_data) + " bytes of resource data");
			Console.println("Currently loaded resource data: " + res_data_count + " bytes");
			Console.println("Free mem: " + free_mem + "/" + total_mem);
			freeResourceData((int) (res_data_count - max_res_data));
		}
	}

	public int ensureMemoryAvailability(int mem) {
		int freed = 0;
		Runtime r = Runtime.getRuntime();
		long free_mem = r.freeMemory();
		if (free_mem < mem) {
			freed = freeResourceData((int) (mem - free_mem));
		}

		System.gc();
		Console.println("Free memory: " + r.freeMemory());
		return freed;
	}

	public int freeResourceData(int want_to_free) {
		int i = 0;
		int total_freed = 0;
		// At most 7 resources are freed per call, even if want_to_free is not reached; the loop
		// also stops when nothing more can be freed.
		for (i = 0; i < 7; i++) {
			int freed = resourceList.freeLeastUsedResource();
			if (freed <= 0) {
				break;
			}
			total_freed += freed;
			if (total_freed >= want_to_free) {
				break;
			}
		}
		Console.println("Freed " + total_freed + " from " + i + " resources");
		return total_freed;
	}

	public void resourceUnloaded(MidpResource mr) {
		synchronized (reactorSections) {
			for (int i = 0; i < reactorSections.size(); i++) {
				ReactorSection rs = (ReactorSection) reactorSections.elementAt(i);
				rs.resourceUnloaded(mr);
			}
		}
	}

	private int pollInterval = -1;

	private int maxPollInterval = -1;

	public int getPollInterval() {
		return pollInterval;
	}

	public void setPollInterval(int interval) {
		pollInterval = interval;
	}

	public int getMaxPollInterval() {
		return maxPollInterval;
	}

	public void setMaxPollInterval(int interval) {
		maxPollInterval = interval;
	}

	public void updateSectionLoading(ControllerTimeoutTask task, ReactorSection rs, String start_object) {
		// A task replaced by a newer loading task cancels itself.
		if (task != loadingTask) {
			task.cancel();
		} else {
			// After more than 300 runs of 100 ms, about 30 seconds, the section is shown
			// regardless. Example: 2 waiting resources give load_count 96, and 15 or more give 75.
			// Only 0 waiting reaches 100 and shows the section.
			if (task.runCount > 300) {
				Console.println("Loading timeout");
				task.cancel();
				loadingTask = null;
				showSection(rs, start_object);
			} else {
				int loading_count = resourceList.getWaitingResourceCount();
				// Approximate progress from the number of waiting resources
				int load_count = 100 - loading_count * 2;
				if (load_count < 75) {
					load_count = 75;
				}
				MidpResource mrs = resourceList.getCurrentWaitingResource();
				if (mrs != null) {
					Console.println("Waiting on resource " + mrs.getResourceId());
				}
				if (load_count == 100) {
					task.cancel();
					loadingTask = null;
					showSection(rs, start_object);
				}
			}
		}
	}

	public void performTimerTask(ControllerTimeoutTask timer_task) {
		switch (timer_task.taskType) {
		case 1:
			checkPing();
			break;
		case 2:
			if (connectionThread != null) {
				connectionThread.disconnect();
			}
			connectionThread = null;
			break;
		case 3:
			Console.println("Audio playback not implemented");
			break;
		default:
			break;
		}
	}

	public long getTimeSinceLastIncomingActivity() {
		long current_time = currentTimeMillis();	
		long diff = (lastIncomingActivity - current_time);
		if (diff < 0) {
			diff = -diff;
		}
		return diff;
	}
	
	public long getTimeSinceLastOutgoingActivity() {
		long current_time = currentTimeMillis();	
		long diff = (lastOutgoingActivity - current_time);
		if (diff < 0) {
			diff = -diff;
		}
		return diff;
	}



	public void checkPing() {

		long current_time = currentTimeMillis();	

		/** Use whichever timestamp that is the more recent. **/
		long last_activity = lastIncomingActivity;

		// Activity is measured from the newer of the last incoming packet and the connection
		// start, so a fresh connection is not timed out at once.
		if(connectionEstablishedTime > lastIncomingActivity)
		{
			last_activity = connectionEstablishedTime;
		}


		long time_since_last_activity = (current_time - last_activity);
		if (time_since_last_activity < 0) {
			time_since_last_activity = -time_since_last_activity;
		}

		long time_since_last_ping = (current_time - lastPing);
		if (time_since_last_ping < 0) {
			time_since_last_ping = -time_since_last_ping;
		}

		if (connectionThread == null || !connectionThread.isConnected()) {
			return;
		} else if (time_since_last_activity < getReactorConfig().getPingDelay()) {
			return;
		} else if (time_since_last_ping < getReactorConfig().getPingFrequency()) {
			return;
		} else {
			int timeout = getReactorConfig().getPingTimeout();

			// During a packet read the longer read timeout applies instead of the ping timeout.
			if (connectionThread.isInputInProgress()) {
				timeout = getReactorConfig().getPacketReadTimeout();
			}
			// Silence beyond the timeout forces a disconnect and a new connect; otherwise a ping
			// (type 29) is sent.
			if (time_since_last_activity > timeout) {
				Console.println("Connection timed out");
				ReactorConnector rc = connectionThread;
				if (rc != null) {
					disconnectServer();
					try { Thread.sleep(100); } catch (InterruptedException ex) { };
					Console.println("Reconnecting to server");
					Re4ctorApplication.currentApp.startConnect();
				}
				return;
			} else {
				Console.println("Pinging server");
				sendPacket(new ReactorPacket(29));
			}
		}
	}

	/** The wake lock used for preventing the device going into sleep.
	 */
	PowerManager.WakeLock wakeLock = null;

	public void turnOffWakeLock() {
		Console.println("Release wakelock");
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = null;
	}

	public void setupWakeLock(String flags) {
		if(flags != null) {
			// "off" releases the lock; unknown flag names are ignored. A new lock replaces the
			// field after releasing any earlier one.
			if(flags.equals("off")) {
				turnOffWakeLock();
			} else {
				int flag = -1;
				if(flags.equals("partial")) {
					flag = PowerManager.PARTIAL_WAKE_LOCK;
				} else if(flags.equals("dim")) {
					flag = PowerManager.SCREEN_DIM_WAKE_LOCK;
				} else if(flags.equals("bright")) {
					flag = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
				} else if(flags.equals("full")) {
					flag = PowerManager.FULL_WAKE_LOCK;
				}
				if(flag != -1) {
					//get wakelock
					PowerManager pm = (PowerManager) Re4ctorApplication.currentApp.getSystemService(Re4ctorApplication.POWER_SERVICE);
					if(pm != null) {
						turnOffWakeLock();
						wakeLock = pm.newWakeLock(flag, "Reactor");
						wakeLock.acquire();
					}
				}
			}
		}
	}
	/**
	 * Releases the currently set up wakelock.
	 */
	public void releaseWakeLock(){
		if(wakeLock != null){
			wakeLock.release();
		}
	}


	/**
	 * Acquires the currently set up wakelock.
	 */
	public void acquireWakeLock(){
		if(wakeLock != null){
			wakeLock.acquire();
		}
	}

	/**
	 * Plugin management: Register plugins for Re4ctor functionality that is not core.
	 * Plugins that are hook handlers are also registered in the hook manager.
	 */

	public void registerPlugin(Re4ctorPlugin p) {
		registeredPlugins.add( p );
		if (p instanceof HookHandler) {
			this.reactorHookManager.registerHandler((HookHandler) p);
		}
	}

	public void unregisterPlugin(Re4ctorPlugin p) {
		registeredPlugins.remove( p );
		if (p instanceof HookHandler) {
			this.reactorHookManager.unregisterHandler((HookHandler) p);
		}
	}

	public Re4ctorPlugin getRegisteredPlugin(Class c) {
		for (int i = 0; i < registeredPlugins.size(); i++) {
			if (((Re4ctorPlugin) registeredPlugins.get( i )).getClass() == c) {
				return (Re4ctorPlugin) registeredPlugins.get( i );
			}
		}
		return null;
	}

	public HookManager getHookManager() {
		return reactorHookManager;
	}

	public void setNextSection(String entrySection) {
		nextSection = entrySection;
	}

	/**
	 * Resets the current application: clears stored surveys, cached
	 * resources and the ticket, and throws a resetApplication hook.
	 */
	public void resetApplication() {
		//Delete stored surveys.
		SurveyFileStore.clearSurveyStore();
		//Delete resources from app.
		clearCache();
		//Delete ticket from app.
		clearTicket(getReactorConfig().getEntranceURL(), getReactorConfig().getDomain());

		getReactorConfig().entrySection = null;
		getReactorConfig().entrySectionDownloaded = false;

		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("reactor_controller", this);
		this.getHookManager().throwHook("resetApplication", hook_data);

	}

	public void invokeUpdateResourcesTarget(String section_id) {
		String end_target = (String) reactorController.updateResourcesTargets.remove(section_id);
		if (end_target != null) {
			invokeTarget(section_id, end_target);
		}
	}
	

	/** Array handling, with zero length array */
	public static String[] createStringArray(int size) {
		// Zero-size requests share one empty array instead of allocating.
		String[] array = size == 0 ? EMPTY_STRING_ARRAY : new String[size];
		return array;
	}

	public static short[] createShortArray(int size) {
		short[] array = size == 0 ? EMPTY_SHORT_ARRAY : new short[size];
		return array;
	}
	
	public ClientInfoPacket getClientInfoPacket() {
  			return Re4ctorApplication.currentApp.getClientInfoPacket();
  	}

	public ReactorUIController uiController = new ReactorUIController(this);

	private Re4ctorLocationManager locationManager = null;
	private ReactorAudioManager audioManager = null;

    public void setRootActivity(Re4ctorActivity reactorActivity){
        this.rootActivity = reactorActivity;
    }
    
    public Re4ctorActivity getRootActivity(){
    	return rootActivity;
    }

    /**
     * Add an observer for resources. We let the listener know when resources get loaded
     * etc.
     * @param res_listener The listener.
     */
    public void addResourceListener( ResourceListener res_listener ) {
    	synchronized( resourceListeners ) {
    		resourceListeners.add( res_listener );
    	}
    }
    /**
     * Remove a resource listener which previously observed the current resources.
     * @param res_listener The listener.
     */
    public void removeResourceListener( ResourceListener res_listener ) {
    	synchronized( resourceListeners ) {
    		resourceListeners.remove( res_listener );
    	}
    }

    public void registerResourceProvider( ResourceProvider rp ) {
    	resourceProviders.add( rp );
    }

    public void removeResourceProvider( ResourceProvider rp ) {
    	resourceProviders.remove( rp );
    }

    /**
     * Register a new section listener for directly dealing with section objects.
     * @param section_listener The listener.
     */
    public void registerSectionListener( SectionListener section_listener ) {
    	sectionListeners.add( section_listener );
    }
    /**
     * Remove a SectionListener.
     * @param section_listener
     */
    public void removeSectionListener( SectionListener section_listener ) {
    	sectionListeners.remove( section_listener );
    }
    
    /**
     * Register a new Reactor event listener for being notified of Reactor events (i.e. reactor paused and resumed).
     * @param listener The listener.
     */
    public void addReactorEventListener( ReactorEventListener listener ) {
    	reactorEventListeners.add( listener );
    }
    
    /**
     * Remove a ReactorEventListener.
     * @param listener
     */
    public void removeReactorEventListener( ReactorEventListener listener ) {
    	reactorEventListeners.remove( listener );
    }
    
    /** Pass a ReactorEventObject to all listeners,
     *  notify them of what Reactor-event has occurred.
     * @param event
     */
    public void sendReactorEvent( ReactorEventObject event) {
    	Iterator<ReactorEventListener> it = reactorEventListeners.iterator();
    	while(it.hasNext()) {
    		ReactorEventListener listener = it.next();
    		listener.onReactorEvent(event);
    	}
    }

    /**
     * Platform interface. Opens the URL of the request.
     */
    public void platformRequest( PlatformRequest request ) {
    	platformRequestDo( request );
    }
    
    /**
     * Really do the platform request.
     */
    public void platformRequestDo( PlatformRequest request ) {
            this.openURL(request.requestUrl);
    }

    public void openURL(String url) {
        if (url.startsWith("http")){
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            rootActivity.startActivity(i);
        }
        else if (url.startsWith("mailto")) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("plain/text");
            i.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[] { url.substring(url.indexOf(":") + 1, url.contains("&") ? url.indexOf("&") : url.length()) });
            if(url.contains("&")) {
                i.putExtra(Intent.EXTRA_SUBJECT, url.substring(url.indexOf("=") + 1));
            }
            rootActivity.startActivity(Intent.createChooser(i, "Email"));
        }
        else if (url.startsWith("reactor")) {
          // Links have the form reactor:action:target; only the "invoke" action is handled, on the
          // current section.
          String[] parameters = url.split(":");
            Console.println("reactor link, parameter 1(action): "+parameters[1]+", parameter 2(target): "+parameters[2]);
            if(parameters[1].equals("invoke")) {
               this.currentSection.invokeTarget(parameters[2]);
            }
        }
        else if (url.startsWith("tel://")) {
        	try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+url.substring("tel://".length())));
                this.getRootActivity().startActivity(callIntent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Console.w("Unknown platform request type, cannot invoke " + url);
        }
    }

    public boolean hasSMSing(){
		boolean result = false;
		if(!ReactorController.isEmulator()){
			try{
				Class appClass = Class.forName( "SMSSenderImpl" );
				appClass.newInstance();
				result = true;				
			}catch(Exception e){
			}
		}
		return result;
	}
    
    /**
     * Force the GUI of the current section to be repainted.
     */
    public void repaintScreen() {
    	currentSection.repaintCurrentUI();
    }
    
    private String overlayMessage = null;
    private long overlayTimeoutTime = -1;
    /**
     * Set the application-global message that will be shown in the current section below the title bar.
     * @param message A message to show below the title bar.
     * @param timeout Time in ms. The message will be removed after this time. If -1 
     *	the text will not disappear.
     */
    public void setOverlayMessage( String message, int timeout ) {
    	overlayMessage = message;
    	if (timeout == -1) {
    		overlayTimeoutTime = -1;
    	} else {
    		overlayTimeoutTime = currentTimeMillis() + timeout;
    	}
    }
    
    /** @return A message to show below the title bar, null if no message should be shown
     *  or the message has timed out.
     */
    public String getOverlayMessage() {
    	if (overlayTimeoutTime == -1) {
    		return overlayMessage;
    	} else {
    		long now = ReactorController.currentTimeMillis();
    		if (now < overlayTimeoutTime) {
    			return overlayMessage;
    		} else {
    			return null;
    		}
    	}
    }
    
    /**
     * Remove all pending packets from the storage queue. Use with care.
     */
    public void clearPacketQueue() {
    	packetQueue.removeAllElements();
    }

    /** Sets the behavior of how the packet queue handles packets when no connection is active. */
    public void setPacketQueueMode(String mode) {
    	if (mode.equalsIgnoreCase(PACKET_QUEUE_MODE_ALL)) {
    		ReactorController.packetQueueMode = PACKET_QUEUE_MODE_ALL;
        } else if (mode.equalsIgnoreCase(PACKET_QUEUE_MODE_IMPORTANT)) {
        	ReactorController.packetQueueMode = PACKET_QUEUE_MODE_IMPORTANT;
        } else if (mode.equalsIgnoreCase(PACKET_QUEUE_MODE_NONE)) {
        	ReactorController.packetQueueMode = PACKET_QUEUE_MODE_NONE;
        } else {
    		Console.println("No such packet queue mode: " + mode);
    	}
    }

    /**
     * Return the build date of the application from the configuration.
     */
    public static long getJarTimestamp() {
      	long build_date = Re4ctorApplication.currentApp.getRe4ctorConfig().getBuildDate();
      	if (build_date == -1) {
      		// The build date is returned unchanged; -1 means none is set.
      		build_date = -1;
      	}
      	return build_date;
      }

    public void resourceDownloadProgress(ResourcePacket resource_packet, int progress, int length) {
        MidpResource mr = getResource(resource_packet.getResourceId(), true, false);
        if (mr != null) {
            postResourceUpdate(mr, ResourceUpdateTask.TYPE_PROGRESS_UPDATE, progress, length);
        }
    }

    public void postResourceUpdate(MidpResource mr, int type) {
        // Any earlier update of the same type that is still queued is cancelled, so listeners get
        // only the latest update of each kind.
        cancelTaskOnUIThread(mr.uiTasks.get(type));
        ResourceUpdateTask task = new ResourceUpdateTask(mr, type);
        mr.uiTasks.put(type, task);
        runOnUiThread(task);
    }

    public void postResourceUpdate(MidpResource mr, int type, int progress, int length) {
        cancelTaskOnUIThread(mr.uiTasks.get(type));
        ResourceUpdateTask task = new ResourceUpdateTask(mr, type, progress, length);
        mr.uiTasks.put(type, task);
        runOnUiThread(task);
    }

    public void registerUIFactory(UIFactory ui_factory) {
        // Factories are handed to the UI controller.
        uiController.registerUIFactory(ui_factory);
    }

    public void revalidateOnUiThread(Re4ctorViewController view_controller) {
        runOnUiThread(new RevalidateTask(view_controller));
    }

    public void runOnUiThread(Runnable task) {
        // Tasks go through the main view when it exists so cancelTaskOnUIThread can remove them;
        // otherwise through the activity.
        if (rootActivity.mainActivityView == null) {
            rootActivity.runOnUiThread(task);
        } else {
            rootActivity.mainActivityView.post(task);
        }
    }

    public void cancelTaskOnUIThread(Runnable task) {
        if( task != null && rootActivity.mainActivityView != null ) {
            rootActivity.mainActivityView.removeCallbacks( task );
        }
    }

    public Re4ctorActivity rootActivity;

	private Vector rmsProperties = null;

	public Re4ctorLocationManager getLocationManager(){
    	if(locationManager == null){
    		locationManager = new Re4ctorLocationManager(this);
    	}
    	return locationManager;
    }
	
	public ReactorAudioManager getAudioManager(){
    	if(audioManager == null){
    		audioManager = new ReactorAudioManager(this);
    	}
    	return audioManager;
    }

	public class RevalidateTask implements Runnable {
		Re4ctorViewController viewController = null;
		public RevalidateTask(Re4ctorViewController view_controller) {
			this.viewController = view_controller;
		}
		public void run() {
			this.viewController.revalidate();
		}
	}
	
	public class ResourceUpdateTask implements Runnable {
		public static final int TYPE_LOADED = 1;
		public static final int TYPE_NOT_MODIFIED = 2;
		public static final int TYPE_PROGRESS_UPDATE = 3;
		MidpResource midpResource = null;
		int resourceProgress = 0;
		int resourceLength = 0;
		int taskType = 0;
		public ResourceUpdateTask(MidpResource mr, int type) {
			this.midpResource = mr; this.taskType = type;
		}
		public ResourceUpdateTask(MidpResource mr, int type, int progress, int length) {
			this.midpResource = mr; this.taskType = type;
			this.resourceProgress = progress; this.resourceLength = length;
		}
		public void run() {
			try {
				ArrayList<ResourceListener> listeners;
				synchronized( resourceListeners ) {
					// Listeners are copied under the lock so they can register or unregister
					// during the callbacks.
					listeners = (ArrayList<ResourceListener>)resourceListeners.clone();
				}
				if (taskType == TYPE_LOADED) {
					for( ResourceListener l : listeners ) {
						l.resourceLoaded( midpResource );
					}
				} else if (taskType == TYPE_NOT_MODIFIED) {
					for( ResourceListener l : listeners) {
						l.resourceNotModified( midpResource );
					}
				} else if (taskType == TYPE_PROGRESS_UPDATE) {
					for (ResourceListener l : listeners) {
						l.resourceDownloadProgress(midpResource, resourceProgress, resourceLength);
					}
				}
			} catch( Throwable t ) {
				Console.println( "Could not handle resource update", t );
			}
		}
	};

	/**
	 * Listeners notified when resources are loaded, not modified or when download progress changes.
	 * The notifications are posted on the UI thread.
	 */
	private ArrayList<ResourceListener> resourceListeners = new ArrayList<ResourceListener>();

	public Re4ctorConfig getReactorConfig() {
		return Re4ctorApplication.currentApp.getRe4ctorConfig();
	}

	/** Resource providers. */
	private ArrayList<ResourceProvider> resourceProviders = new ArrayList<ResourceProvider>();

	/** Registered section listeners. */
	public ArrayList<SectionListener> sectionListeners = new ArrayList<SectionListener>();
	/** When new Reactor-events occur, all listeners of class ReactorEventListener
	 * will be notified.
	 */
	public ArrayList<ReactorEventListener> reactorEventListeners = new ArrayList<ReactorEventListener>();

	public String getRMSProperty(String name) {
		String value = null;
		if (name != null) {
			if (rmsProperties == null) {
				loadRMSProperties();
			}
			for (int i = 0; i < rmsProperties.size(); i++) {
				PropertyPacket pp = (PropertyPacket)rmsProperties.elementAt( i );
				if (pp.propertyName.equals( name )) {
					return pp.propertyValue;
				}
			}
		}
		return value;
	}

	public void setRMSProperty(String name, int value) {
		setRMSProperty(name, String.valueOf(value));
	}

	public void setRMSProperty(String name, String value) {
		if (rmsProperties == null) {
			loadRMSProperties();
		}
		for (int i = 0; i < rmsProperties.size(); i++) {
			PropertyPacket pp = (PropertyPacket)rmsProperties.elementAt( i );
			if (!pp.propertyName.equals( name )) {
				continue;
			}
			pp.propertyValue = value;
			// A length of -1 marks a property not yet stored, so it is added instead of updated.
			if (pp.getLength() == -1) {
				addRMSProperty(pp);
			} else {
				updateRMSProperty(pp);
			}
			return;
		}
		PropertyPacket pp = new PropertyPacket( name, value );
		pp.setLength(-1);
		addRMSProperty(pp);
		rmsProperties.addElement( pp );
	}

	private byte[] toRMSPropertyData(PropertyPacket pp) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		dout.writeUTF(pp.propertyName);
		dout.writeUTF(pp.propertyValue);
		byte[] b = bout.toByteArray();
		return b;
	}

	private void addRMSProperty(PropertyPacket pp) {
		try {
			Console.println("RMS property saving not implemented");
			toRMSPropertyData(pp);
			Console.println("Added RMS property " + pp.propertyName);
		} catch (Throwable t) {
			Console.println("Could not add RMS property", t);
		}
	}

	private void updateRMSProperty(PropertyPacket pp) {
		try {
			Console.println("RMS property saving not implemented");
			Console.println("Updated RMS property " + pp.propertyName);
		} catch (Throwable t) {
			Console.println("Could not update RMS property", t);
		}
	}

	private void loadRMSProperties() {
		rmsProperties = new Vector();
		try {
			Console.println("RMS property saving not implemented");
		} catch (Throwable t) {
			Console.println("Could not load RMS properties", t);
		}
	}
	public void delRMSProperty(String name) {
		if (name != null) {
			if (rmsProperties == null) {
				loadRMSProperties();
			}
			synchronized (rmsProperties) {
				for (int i = 0; i < rmsProperties.size(); i++) {
					PropertyPacket pp = (PropertyPacket)rmsProperties.elementAt( i );
					if (pp.propertyName.equals( name )) {
						rmsProperties.removeElementAt( i );
						if (pp.getLength() == -1) {
							return;
						}
						try {
							Console.println("RMS property saving not implemented");
						} catch (Throwable t) {
							Console.println("Could not delete RMS property", t);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Returns the value of the given style attribute from the current theme,
	 * or <code>null</code> if there is none.
	 */
	public String getStyleValue( String attr ) {
		if (themeResource != null) {
			// Attributes come only from the theme loaded through the "theme" property.
			StyleClass sc = themeResource.getTheme();
			if (sc != null) {
				String value = sc.getValue(attr);
				if(value != null){
					return value;
				}
			}
		}
		return null;
	}
	public int getObjectCount() {
		int count = 0;
		ReactorSection rs;
		for (int i = 0; i < reactorSections.size(); i++) {
			rs = (ReactorSection)reactorSections.elementAt( i );
			count += rs.getObjectCount();
		}
		return count;
	}

	public void clearResources() {
		resourceList.clear();
	}

	public void clearCache() {
	    MidpResource.clearCache();
	}
	
	public void abortAction() {
		nextSection = "";
		nextSectionEntryPoint = null;
		persistentSection = false;
		if (loadingTask != null) {
			loadingTask.cancel();
			loadingTask = null;
		}
	}

	public void getNetstat() {
		if(connectionThread == null){
			Console.println("Never connected");
		} else {
			connectionThread.getNetstat();
		}
	}

	public void setCacheSize(int size) {
		Console.w("Resource cache setting not implemented");
	}

	public void saveTicket(String entrance_url, String domain) {
		// Only a ticket with a real id and a password is saved.
		if( currentTicket!=null && currentTicket.ticketId!=-1 && currentTicket.ticketPass!=null ) {
			TicketManager.saveTicket(Re4ctorApplication.currentApp
					.getStorageManager(), currentTicket, entrance_url, domain);
		}
	}

	public TicketPacket getTicket(String entrance_url, String domain) {
		// An empty entrance URL skips the stored ticket lookup.
		if(entrance_url.length() == 0) {
			return currentTicket;
		}
		if (currentTicket == null) {
			currentTicket = TicketManager
					.getSavedTicket(Re4ctorApplication.currentApp
							.getStorageManager(), entrance_url, domain);
		}
		return currentTicket;
	}

	/**
	 * Clears the ticket of the configured entrance URL and domain.
	 */
	public void clearTicket() {
		clearTicket( getReactorConfig().getEntranceURL(), getReactorConfig().getDomain() );
	}

	public void clearTicket(String entrance_url, String domain) {
		TicketManager.clearTicket( Re4ctorApplication.currentApp.getStorageManager(), entrance_url, domain );
		currentTicket = null;
	}

	private void addSystemProperty( Vector vec, String property ) {
		String prop = getReactorProperty( property );
		if (prop != null) {
			vec.addElement( new PropertyPacket( property, prop ) );
		}
	}

	public static String getReactorProperty( String property ) {
		return ReactorMidlet.getReactorProperty( property );
	}

	private void readTicketFromProperties() {
		String ticket_id = getReactorProperty( REACTOR_TICKET_ID_PROPERTY );
		String ticket_pass = getReactorProperty( REACTOR_TICKET_PASS_PROPERTY );
		setTicket( ticket_id, ticket_pass );
	}

	private void readTicketFromRMS() {
		String ticket_id_str = getRMSProperty( REACTOR_TICKET_ID_PROPERTY );
		String ticket_pass = getRMSProperty( REACTOR_TICKET_PASS_PROPERTY );
		setTicket( ticket_id_str, ticket_pass );
	}

	public void setTicket(String ticket_id, String ticket_pass) {
		currentTicket = null;
		int ticket_int_id = -1;
		try {
			ticket_int_id = Integer.parseInt( ticket_id );
		} catch (Exception ignore) {
		}
		// A missing or non-numeric id parses to -1, and then no ticket is set.
		if (ticket_int_id != -1 && ticket_pass != null) {
			currentTicket = new TicketPacket( ticket_int_id, ticket_pass );
		}
	}
}
