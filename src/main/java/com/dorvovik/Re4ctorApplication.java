/*
 * Sets up the client when the Android process starts, runs its connection sequence, and
 * disconnects the server after the app has been idle for a set time. The sequence is: persistent
 * properties are loaded, the stored host and app version are checked, then startRe4ctor tries a
 * cached entry or lobby section before it asks for a ticket. A missing ticket is requested on an
 * AsyncTask whose completion calls continueConnect again, until a ticket lets the connection
 * thread start or a failure flag stops the loop. Activity pause and resume arm and cancel a Timer
 * task that disconnects after the idle timeout and reconnects on return.
 */
package com.dorvovik;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dorvovik.c2dm.C2DMPlugin;
import com.dorvovik.net.ClientInfoPacket;
import com.dorvovik.net.PropertyPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.net.SectionPacket;
import com.dorvovik.net.TicketPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.ui.ReactorButton;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply getRe4ctorConfig. Init, start and connect code call it each time they need a
 * value rather than keeping a copy, so the config must stay valid for the life of the application.
 */
public abstract class Re4ctorApplication extends Application {

    /**
     * 15 * 60 * 1000 = 900000 ms. This is the starting idle timer delay and the fallback for
     * parameter 0 in setIdleDisconnect.
     */
    public static final int DEFAULT_IDLE_DISCONNECT_TIME = 15 * 60 * 1000; //15 minutes

    /**
     * Null until initRe4ctor runs. startRe4ctor reads the lobby id through it, and the background
     * ticket task passes it to the ticket manager.
     */
    public static Re4ctorApplication currentApp = null;
    protected ReactorController reactorController;

    protected StorageManager storageManager;

    /**
     * Keys into the storage manager's persistent properties: the last entrance and domain pair,
     * the last versionName, and the lobby section id.
     */
    protected static final String LAST_HOST_PROPERTY = "LAST_HOST";
    protected static final String LAST_APPVER_PROPERTY = "LAST_APPVER";
    protected static final String LOBBY_SECTION_PROPERTY = "LOBBY_SECTION";

    private TicketManager ticketManager;

    /**
     * Created in onCreate or superOnCreate, and cancelled and nulled by exitRe4ctor. While it is
     * null, scheduleIdleDisconnect arms nothing.
     */
    private Timer appTimer = null;
    private TimerTask idleDisconnectTask = null;
    /**
     * Set only when an idle disconnect actually acted. doIdleReconnect reconnects only while it is
     * true and then clears it.
     */
    private boolean hasDoneIdleDisconnect = false;
    /**
     * disconnectTimeout, disconnectTarget, connectTarget and sectionId are filled by
     * setIdleDisconnect. The two targets stay null unless a script supplies them.
     */
    private int disconnectTimeout = DEFAULT_IDLE_DISCONNECT_TIME;
    private String disconnectTarget = null;
    private String connectTarget = null;
    private String sectionId = null;
    /**
     * The URLs and domain of the last connection that had a ticket, or those given to
     * setConnectParameters. The no-argument startConnect and doTicketRequest use them only when
     * all three are non-null.
     */
    private String currentEntranceUrl;
    private String currentGatewayUrl;
    private String currentDomain;
    /**
     * When this is null, connectFailed shows no dialog and does not disconnect.
     */
    private String connectFailMessage;
    /**
     * Guards startRe4ctor so it runs once. exitRe4ctor resets it.
     */
    private boolean isStarted = false;
    private boolean isRunning = false; //app isRunning

    private Map<String, String> customClientInfoProperties = new HashMap<String, String>();

    @Override
    public void onConfigurationChanged(Configuration new_cfg) {
        super.onConfigurationChanged(new_cfg);
    }

    public void registerDefaultPlugins() {
        registerPlugin(new C2DMPlugin());
    }

    /*
     * Called when RE4CTOR Application is started
     */
    public void initRe4ctor() {
        Console.currentConsole.clearHistory();
        Console.println("Initializing RE4CTOR");
        currentApp = this;
        // The map is replaced here, so client info properties set before initRe4ctor are dropped.
        customClientInfoProperties = new HashMap<String, String>();

        storageManager = new StorageManager();
        try {
            // A load failure is only logged, and startup goes on with whatever properties the
            // storage manager holds.
            storageManager.loadPersistentProperties();
        } catch (Exception ex) {
            Console.w("Could not load persistent attribute file");
        }

        // get config first
        Re4ctorConfig cfg = getRe4ctorConfig();
        
        currentEntranceUrl = cfg.getEntranceURL();
        currentGatewayUrl = cfg.getGatewayURL();
        currentDomain = cfg.getDomain();

        // check if we reactor url has changed since last running, if so clear ticket manager data
        ticketManager = new TicketManager();
        String last_host = storageManager.getPersistentProperty(LAST_HOST_PROPERTY);
        String current_host = cfg.getEntranceURL() + " " + cfg.getDomain();
        if (last_host == null) {
            // first time
            storageManager.setPersistentProperty(LAST_HOST_PROPERTY, current_host);
        } else if (!last_host.equals(current_host)) {
            Console.println("Reactor host has changed, clearing ticket info");
            // Clears the stored ticket for the entrance URL and domain of the current config, then
            // records the new host so the next start compares against it.
            TicketManager.clearTicket(storageManager, cfg.getEntranceURL(), cfg.getDomain());
            storageManager.setPersistentProperty(LAST_HOST_PROPERTY, current_host);
        }

        PackageInfo pi = getPackageInfo();
        // Falls back to an empty string when package info can't be read. That empty string is then
        // stored and compared as the version.
        String s = pi == null ? "" : pi.versionName;
        
        if (cfg.cleanResourceCacheOnAppUpdate) {
            String last_version = storageManager.getPersistentProperty(LAST_APPVER_PROPERTY);
            // A null stored version, as on first run, also clears the cache.
            if (last_version == null || !last_version.equals(s)) {
                Console.println("App version has changed - cleaning resource cache.");
                MidpResource.clearCache();
            }
        }
        // Written whether or not cache cleaning is enabled, so a later switch to cleaning compares
        // against the version of this run.
        storageManager.setPersistentProperty(LAST_APPVER_PROPERTY, s);

        // The controller must exist before registerDefaultPlugins, because registerPlugin calls
        // into it.
        reactorController = new ReactorController();
        isRunning = true;
        registerDefaultPlugins();
    }

    public void registerPlugin(Re4ctorPlugin p) {
        // The plugin is registered with the controller before initPlugin runs, so it can already
        // be reached through the controller while it initialises.
        reactorController.registerPlugin(p);
        p.initPlugin(this);
    }

    /*
     * Returns the offline version of a section.
     * Returns null if section cannot be
     * found offline. (A __section or __compiledsection resource must be cached
     *  for to be able to find a section offline).
     */
    public String findOfflineSectionId(String real_section_id) {
        // check for section
        MidpResource rs = reactorController.getResource("__section(" + real_section_id + ")", true, true);
        // A null packet means the section isn't cached. The uncompiled form is checked first and
        // wins when both are cached. For example, "abc" gives "__dynsec(abc)".
        SectionPacket sp = rs.getSectionPacket(false);
        if (sp != null) {
            return "__dynsec(" + real_section_id + ")";
        }
        
        // check for compiled section
        rs = reactorController.getResource("__compiledsection(" + real_section_id + ")", true, true);
        // The compiled resource is checked only when the plain one has no section packet, and
        // gives "__compileddynsec(abc)" for "abc".
        sp = rs.getSectionPacket(false);
        if (sp != null) {
            return "__compileddynsec(" + real_section_id + ")";
        }
        
        // section can not be found
        return null;
    }
    
    /*
     * Called to Kick off the Re4ctor connection sequence.
     * Start the very first connection sequences of Re4ctor.
     * If offline lobby section data is available, the lobby section is
     * opened from it, otherwise, a connection attempt will be made.
     */
    public void startRe4ctor() {

        // make sure we only call startRe4ctor once
        if(isStarted){
            return;
        }
        // Set before any work, so a second call that arrives while this one is still running also
        // returns.
        isStarted = true;

        Console.println("Starting RE4CTOR!!!");
        
        // check if entry section is for an offline section that has been downloaded
        if (getRe4ctorConfig().entrySection != null) {
            // The entry section lookup runs on the calling thread, unlike the lobby lookup below.
            String section_id = findOfflineSectionId(getRe4ctorConfig().entrySection);
            if (section_id != null) {
                // jump to offline section
                reactorController.openSection(section_id, null, false);
                // This flag later makes connectFailed skip its dialog while the section is still
                // cached, and adds the entry_section client property.
                getRe4ctorConfig().entrySectionDownloaded = true;
                return;
            }
        }
        
        // if offline_lobby is available, create lobby section with the offline data, 
        // otherwise, do a connectToServer
        final String offline_lobby = currentApp.getLobbySectionId();
        // Both null and an empty stored lobby id skip straight to connecting on the calling
        // thread.
        if (offline_lobby != null && offline_lobby.length() > 0) {
            // The cache lookup and either openSection or startConnect run on this new thread, not
            // the caller's.
            Thread t = new Thread() {
                @Override
                public void run() {

                	String section_id = findOfflineSectionId(offline_lobby);

                    if (section_id != null) {
                    	reactorController.openSection(section_id, null, false);

                    } else {
                    	// do start connect
                    	startConnect(getRe4ctorConfig().getEntranceURL(),
                                getRe4ctorConfig().getGatewayURL(),
                                getRe4ctorConfig().getDomain(),
                                getRe4ctorConfig().firstConnectFailMessage);
                    }
                }
            };
            t.start();
        } else {
        	// do start connect
        	startConnect(getRe4ctorConfig().getEntranceURL(),
                    getRe4ctorConfig().getGatewayURL(),
                    getRe4ctorConfig().getDomain(),
                    getRe4ctorConfig().firstConnectFailMessage);
        }
    }

    public TicketManager getTicketManager() {
        return ticketManager;
    }

    public TicketPacket checkTicket() {
        TicketPacket currentTicket = null;
        // A ticket already held by the controller is reused without any lookup.
        if (reactorController.currentTicket != null) {
            currentTicket = reactorController.currentTicket;
        } else {
            try {
                Re4ctorConfig cfg = getRe4ctorConfig();
                // The result is cached on the controller even when it is null, so a later call
                // looks it up again.
                currentTicket = TicketManager.getTicket(this,
                        cfg.getEntranceURL(), cfg.getGatewayURL(), cfg.getDomain());
                reactorController.currentTicket = currentTicket;
            } catch (Exception ex) {
                Console.println("Could not perform ticket request", ex);

                // While the ticket manager waits for SSL input, the failure is logged but not
                // reported to the controller.
                if (!ticketManager.isWaitingForSSLInput) {
                    reactorController.ticketRequestFailed();
                }
            }
        }
        return currentTicket;
    }

    /**
     * Unlike the no-argument form, this neither reads nor writes the controller's cached ticket.
     * continueConnect stores the result itself.
     */
    public TicketPacket checkTicket(String entrance_url, String gateway_url, String domain) {
        TicketPacket currentTicket = null;
        try {
            currentTicket = TicketManager.getTicket(this, entrance_url, gateway_url, domain);
        } catch (Exception ex) {
            Console.println("Could not perform ticket request", ex);

            if (!ticketManager.isWaitingForSSLInput) {
                reactorController.ticketRequestFailed();
            }
        }
        return currentTicket;
    }

    public void startConnect() {

        // Uses the three-argument overload, which passes a null fail message, so a failure on this
        // path shows no dialog. The config path passes firstConnectFailMessage.
        if (currentEntranceUrl != null && currentGatewayUrl != null && currentDomain != null) {
            startConnect(currentEntranceUrl, currentGatewayUrl, currentDomain);
        } else {
            startConnect(getRe4ctorConfig().getEntranceURL(),
                getRe4ctorConfig().getGatewayURL(),
                getRe4ctorConfig().getDomain(),
                getRe4ctorConfig().firstConnectFailMessage);
        }
    }

    public void startConnect(String entrance_url, String gateway_url, String domain) {
        // A null message means connectFailed will neither disconnect nor show the retry dialog.
        startConnect(entrance_url, gateway_url, domain, null);
    }

    public void startConnect(String entrance_url, String gateway_url, String domain, String connect_fail_msg) {
        this.connectFailMessage = connect_fail_msg;
        continueConnect(entrance_url, gateway_url, domain);
    }

    /**
     * Only stores values; no connection is started. The targets and section are handed to the
     * controller for it to act on.
     */
    public void setConnectParameters(String entrance_url, String gateway_url, String domain, String target_section,
            String connect_success_target, String connect_fail_target) {
        this.currentEntranceUrl = entrance_url;
        this.currentGatewayUrl = gateway_url;
        this.currentDomain = domain;
        this.reactorController.networkSuccessTarget = connect_success_target;
        this.reactorController.networkFailTarget = connect_fail_target;
        this.reactorController.networkTargetSection = target_section;
    }

    public void continueConnect(String entrance_url, String gateway_url, String domain) {
        // Does nothing at all while the ticket manager waits for SSL input.
        if (!ticketManager.isWaitingForSSLInput) {
            reactorController.currentTicket = checkTicket(entrance_url, gateway_url, domain);
            if (reactorController.currentTicket == null) {
                // if there is no pending ticket request, and no failed ticket request - try to do a request
                if (!ticketManager.isWaitingForSSLInput &&
                        !ticketManager.hasPendingTicketRequest && !ticketManager.ticketRequestFailed) {
                    doTicketRequestAsync(entrance_url, gateway_url, domain);
                }
            } else {
                try {
                    // remember the urls used for this connection
                    currentEntranceUrl = entrance_url;
                    currentGatewayUrl = gateway_url;
                    currentDomain = domain;
                    // The gateway is passed as a one-element array, and the client info packet is
                    // built at this moment with the just-cached ticket.
                    reactorController.startConnectionThread(new String[]{gateway_url}, getClientInfoPacket());
                } catch (Exception ex) {
                    Console.println("Could not start connect", ex);
                }
            }
        }
    }

    public void doTicketRequest() {
        if (currentEntranceUrl != null && currentGatewayUrl != null && currentDomain != null) {
            doTicketRequestAsync(currentEntranceUrl, currentGatewayUrl, currentDomain);
        } else {
            doTicketRequestAsync(getRe4ctorConfig().getEntranceURL(), getRe4ctorConfig().getGatewayURL(), getRe4ctorConfig().getDomain());
        }
    }

    private void doTicketRequestAsync(final String entrance_url, final String gateway_url, final String domain) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Set on the worker thread and cleared in onPostExecute. Until then,
                // continueConnect won't start a second request.
                ticketManager.hasPendingTicketRequest = true;
                try {
                    ticketManager.doTicketRequest(currentApp, entrance_url, gateway_url, domain);
                } catch (Exception ex) {
                    Console.println("Could not perform ticket request", ex);
                    // This stays true until the Retry button clears it, which blocks any further
                    // automatic ticket requests.
                    ticketManager.ticketRequestFailed = true;

                    // if we are waiting for SSL input - we just return after the exception
                    if (!ticketManager.isWaitingForSSLInput) {
                        reactorController.ticketRequestFailed();
                    }
                    // Called on every exception, even while waiting for SSL input, where only the
                    // ticketRequestFailed report is skipped.
                    reactorController.connectFailed();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Cleared before continueConnect so the retry check there doesn't see the old
                // request as still pending.
                ticketManager.hasPendingTicketRequest = false;
                continueConnect(entrance_url, gateway_url, domain);
            }
        }.execute();
    }

    public void connectFailed() {
        // If the entry section was opened offline and is still cached, the failure is dropped with
        // no disconnect and no dialog.
        if (getRe4ctorConfig().entrySection != null && getRe4ctorConfig().entrySectionDownloaded) {
            // try to find offline version of entry section
            String section_id = findOfflineSectionId(getRe4ctorConfig().entrySection);
            if (section_id != null) {
                return;
            }
        }
        if (connectFailMessage != null) {
            // If we are in the process of connecting, then disconnect the server.
            if(reactorController != null){
                // Disconnects before showing the dialog, so a connection attempt still running
                // doesn't carry on behind it.
                reactorController.disconnectServer();
            }

            // Wrapped in a Runnable and posted through the controller because Android dialogs must
            // be created and shown on the UI thread.
            final Runnable show_alert = new Runnable() {
                @Override
                public void run() {
                    if (reactorController != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(reactorController.getRootActivity());
                        builder.setMessage(connectFailMessage).setCancelable(false)
                                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Close ends the app through the controller, and the
                                        // dialog can't be dismissed any other way because it isn't
                                        // cancelable.
                                        reactorController.exitRequest();
                                    }
                                }).setPositiveButton("Retry",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry always goes back to the configured endpoint and
                                        // message, even when the failed attempt used other URLs.
                                        connectFailMessage = getRe4ctorConfig().firstConnectFailMessage;

                                        // clear failed ticket request flag as we retry
                                        ticketManager.ticketRequestFailed = false;
                                        startConnect(getRe4ctorConfig().getEntranceURL(),
                                                getRe4ctorConfig().getGatewayURL(),
                                                getRe4ctorConfig().getDomain(),
                                                getRe4ctorConfig().firstConnectFailMessage);

                                        // Turns on the loading indicator right after the new
                                        // connect attempt is started.
                                        reactorController.uiController.setLoading(true, null, false);
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        // apply theme after alert is shown
                        ReactorButton.applyTheme(alert);
                    }

                }
            };
            if(reactorController != null){
                reactorController.runOnUiThread(show_alert);
            }

        }
    }

    public ClientInfoPacket getClientInfoPacket() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

        PackageInfo pi = getPackageInfo();
        // Both version strings fall back to "" when package info is unavailable.
        String version_code = pi == null ? "" : Integer.toString(pi.versionCode);
        String version_name = pi == null ? "" : pi.versionName;

        TicketPacket ticket = reactorController.currentTicket;
        // A placeholder ticket (-1, "") is sent so the connection attempt still goes ahead without
        // a real ticket.
        if (ticket == null) {
            ticket = new TicketPacket(-1, "");
            Console.w("Ticket is NULL! Trying to connect anyway");
        }

        ReactorPacket[] rps = new ReactorPacket[]{
                    ticket,
                    new PropertyPacket("microedition.platform", "Android"),
                    new PropertyPacket("timezoneId", java.util.TimeZone.getDefault().getID()),
                    new PropertyPacket("timezone", java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis())),
                    new PropertyPacket("locale", java.util.Locale.getDefault().toString()),
                    new PropertyPacket("language", java.util.Locale.getDefault().toString()),
                    new PropertyPacket("sw", dm.widthPixels),
                    new PropertyPacket("sh", dm.heightPixels),
                    new PropertyPacket("screen.dpi", dm.densityDpi),
                    new PropertyPacket("allowPingTimeout", "true"),
                    new PropertyPacket("Android.model", android.os.Build.MODEL),
                    new PropertyPacket("Android.version.code", version_code),
                    new PropertyPacket("Android.version.name", version_name),
                    new PropertyPacket("App-Version", version_name),
                    new PropertyPacket("Device-Platform", "Android"),
                    new PropertyPacket("Device-OS-Name", "Android"),
                    new PropertyPacket("Device-OS-Version", android.os.Build.VERSION.RELEASE),
                    new PropertyPacket("Device-Manufacturer", android.os.Build.MANUFACTURER),
                    new PropertyPacket("Device-Model", android.os.Build.MODEL)

                };
        ClientInfoPacket info_packet = new ClientInfoPacket(rps);

        // add custom properties
        synchronized (customClientInfoProperties) {
            // Custom properties come after the fixed ones, in HashMap iteration order, which is
            // unspecified.
            Set<String> keys = customClientInfoProperties.keySet();
            for (String key : keys) {
                String value = (String) customClientInfoProperties.get(key);
                info_packet.addPropertyPacket(new PropertyPacket(key, value));
            }
        }

        // if the entry section was downloaded, add it as entry_section property
        if (getRe4ctorConfig().entrySection != null && getRe4ctorConfig().entrySectionDownloaded) {
            // Sent only after startRe4ctor opened the entry section from the offline cache.
            info_packet.addPropertyPacket(new PropertyPacket("entry_section", getRe4ctorConfig().entrySection));
        }

        // add lobby id if we have any
        if (reactorController.lobbyId != "none") {
            info_packet.addPropertyPacket(new PropertyPacket("lobby", reactorController.lobbyId));
        }

        return info_packet;
    }

    public void setClientInfoProperty(String name, String value) {
        // A later put with the same name replaces the earlier value in the next packet built.
        customClientInfoProperties.put(name, value);
    }

    public String getClientInfoProperty(String name) {
        return customClientInfoProperties.get(name);
    }
    public void removeClientInfoProperty(String name){
        customClientInfoProperties.remove(name);
    }
    /*
     * Called when the RE4CTOR Application is loaded
     */
    @Override
    public void onCreate() {
        // The timer is created before initRe4ctor, and initRe4ctor runs before the platform's
        // onCreate.
        Console.println("Re4ctorApplication.onCreate");

        if (appTimer == null) {
            appTimer = new Timer();
        }
        initRe4ctor();
        super.onCreate();
    }

    // call this method if you override onCreate in your Application
    public void superOnCreate() {
        // The idle disconnect timer is made here too, as in onCreate, for apps that init later.
        if (appTimer == null) {
            // This doesn't call initRe4ctor, so a subclass that overrides onCreate must call
            // initRe4ctor itself.
            appTimer = new Timer();
        }
        super.onCreate();
    }

    /*
     * Called when the RE4CTOR Application on the device is running low on memory
     * This is used for logging purpose only.
     */
    @Override
    public void onLowMemory() {
        Console.println("Re4ctorApplication.onLowMemory");
        super.onLowMemory();
    }

    /*
     * Called when the RE4CTOR Application is Terminated
     */
    @Override
    public void onTerminate() {
        Console.println("Re4ctorApplication.onTerminate");
        super.onTerminate();
    }

    public void exitRe4ctor() {
        if (appTimer != null) {
            appTimer.cancel();
            // Nulled because a cancelled java.util.Timer can't schedule again. Until a new timer
            // is made, scheduleIdleDisconnect arms nothing.
            appTimer = null;
        }
        // Clearing isStarted lets startRe4ctor run again.
        isStarted = false;
        isRunning = false;
    }

    public boolean isRe4ctorRunning() {
        return isRunning;
    }

    public ReactorController getController() {
        return reactorController;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    public void setLobbySectionId(String id) {
        // A stored null always causes a write, even when id is also null. Equal values skip the
        // write.
        if (getLobbySectionId() == null || !getLobbySectionId().equals(id)) {
            // only call setPersistentProperty if we don't already have the same value
            storageManager.setPersistentProperty(LOBBY_SECTION_PROPERTY, id);
        }
    }

    public String getLobbySectionId() {
        return storageManager.getPersistentProperty(LOBBY_SECTION_PROPERTY);
    }

    public PackageInfo getPackageInfo() {
        try {
            PackageManager pm = getPackageManager();
            // Returns null on any failure after printing the stack trace, and callers substitute
            // "".
            return pm.getPackageInfo(getPackageName(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void cancelIdleDisconnect() {
        // Nulled after cancel so a second call does nothing.
        if (idleDisconnectTask != null) {
            idleDisconnectTask.cancel();
            idleDisconnectTask = null;
        }
    }

    public void doIdleDisconnect() {
        // Runs on the Timer thread. It acts only when the controller is connected or connecting.
        if (reactorController.isConnectedOrConnecting()) {
            Console.println("Idle Disconnect!");
            if (disconnectTarget != null) {
                // With a disconnect target, the script target in the stored section runs instead
                // of a direct disconnect. The flag is set either way.
                reactorController.invokeTarget(sectionId, disconnectTarget);
            } else {
                reactorController.disconnectServer();
            }
            hasDoneIdleDisconnect = true;
        }
    }

    public void doIdleReconnect() {
        if (hasDoneIdleDisconnect) {
            Console.println("Reconnect after idle disconnect");
            hasDoneIdleDisconnect = false;
            if (connectTarget != null) {
                // With a connect target, that script target handles the reconnect. Otherwise the
                // server is reconnected directly with false.
                reactorController.invokeTarget(sectionId, connectTarget);
            } else {
                reactorController.connectServer(false);
            }
        }
    }

    public void scheduleIdleDisconnect() {
        // Cancelling first leaves at most one pending task armed by this method.
        cancelIdleDisconnect();

        idleDisconnectTask = new TimerTask() {
            @Override
            public void run() {
                if (reactorController != null) {
                    doIdleDisconnect();
                }
            }
        };
        if (appTimer != null) {
            // One-shot delay of disconnectTimeout ms, 900000 by default.
            appTimer.schedule(idleDisconnectTask, disconnectTimeout);
        }
    }

    public void onActivityPause(Re4ctorActivity re4ctorActivity) {
        if (reactorController != null) {
            // On pause the wake lock is released and the idle timer is armed. onActivityResume
            // undoes both.
            reactorController.releaseWakeLock();
        }

        scheduleIdleDisconnect();
    }

    public void onActivityResume(Re4ctorActivity re4ctorActivity) {
        // Cancel comes first, so a pending disconnect that hasn't fired is dropped. A disconnect
        // that already happened is then reversed.
        cancelIdleDisconnect();
        doIdleReconnect();

        if (reactorController != null) {
            reactorController.acquireWakeLock();
        }

    }

    public void setIdleDisconnect(String id, ReactorSection section) {
        // Parameter 0 is the timeout in ms, defaulting to 900000, and parameters 1 and 2 are the
        // disconnect and connect targets. The section id is kept so both targets run in this
        // section.
        disconnectTimeout = Script.getIntParameter(id, 0, DEFAULT_IDLE_DISCONNECT_TIME);
        disconnectTarget = Script.getParameter(id, 1);
        connectTarget = Script.getParameter(id, 2);
        sectionId = section.getId();
    }

    public boolean isLargeScreenDevice() {
        // Masks the size bits of screenLayout. Only large and xlarge count as large screens.
        int intScreenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        return (intScreenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || intScreenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    public abstract Re4ctorConfig getRe4ctorConfig();

    public boolean hasDoneIdleDisconnect() {
        return hasDoneIdleDisconnect;
    }

    public String getCurrentEntranceURL(){
        return currentEntranceUrl;
    }
}
