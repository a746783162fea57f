/*
 * Sets up the application subclass of Re4ctorApplication. A shared static config holds domain,
 * entry section, cache and UI options and connection endpoints, and getRe4ctorConfig hands that
 * object to the framework. The constructor fills the config, choosing https and ssl endpoints on
 * newer API levels and http and plain socket endpoints on older ones. onCreate records this
 * instance as currentApp before calling superOnCreate, and initRe4ctor registers the plugins after
 * the base initialisation.
 */
package com.drabevan.ks;

import android.os.Build;

import com.drabevan.compass.dbcache.LSDBCachePlugin;
import com.drabevan.lc.LumiCompassLibPlugin;
import com.drabevan.say.ui.SayUIPanelPlugin;
import com.evbevia.reactor.clientloglib.ClientLogLibPlugin;
import com.evbevia.reactor.googleanalyticslib.GoogleAnalyticsLibPlugin;
import com.evbevia.reactor.locationservicelib.LocationServiceLibPlugin;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.Re4ctorConfig;
import com.dorvovik.ui.ReactorButton;

public class KSApplication extends Re4ctorApplication {
    ////////////////// LumiCompass Config

    // LumiSayApp server address
    public static final String SERVER_ADDRESS = "survey.example";
    // LumiSayApp domain
    public static final String DOMAIN = "kantarsurvey";
    public static final String ENTRY_SECTION = "2";
    public static final boolean RESOURCE_CACHE_USES_SD_CARD = false;
    /**
     * The config is static, so one object is shared and the constructor changes that same instance
     * rather than a copy.
     */
    public static Re4ctorConfig lumiCompassConfig = new Re4ctorConfig(DOMAIN, SERVER_ADDRESS);

    public KSApplication() {
        lumiCompassConfig.resourceCacheUsesSDCard = RESOURCE_CACHE_USES_SD_CARD;

        lumiCompassConfig.statusBarEnabled = true;

        lumiCompassConfig.useCompactCheckboxes = true;

        lumiCompassConfig.entrySection = ENTRY_SECTION;

        // set the socket connect timeout to 5s
        lumiCompassConfig.setSocketConnectTimeout(5000);

        lumiCompassConfig.enableCompassControlMenu();
        lumiCompassConfig.cleanResourceCacheOnAppUpdate = true;
        // API level 11 is the split: from 11 upward the gateway uses ssl on port 29071, below it a
        // plain socket on port 29063.
        if (Build.VERSION.SDK_INT >= 11) {
            lumiCompassConfig.setDomain(DOMAIN);
            lumiCompassConfig.setEntranceURL("https://" + SERVER_ADDRESS + "/reactor3-entrance/");
            lumiCompassConfig.setGatewayURL("ssl://" + SERVER_ADDRESS + ":" + 29071);
        }
        else {
            lumiCompassConfig.setDomain(DOMAIN);
            lumiCompassConfig.setEntranceURL("http://" + SERVER_ADDRESS + "/reactor3-entrance/");
            lumiCompassConfig.setGatewayURL("socket://" + SERVER_ADDRESS + ":" + 29063);
        }

        ReactorButton.setButtonBkgColor(R.color.button_bg_color);
    }

    @Override
    public Re4ctorConfig getRe4ctorConfig() {
        return lumiCompassConfig;
    }

    @Override
    public void onCreate() {
        // currentApp is set first, so it is already assigned while superOnCreate runs.
        currentApp = this;
        super.superOnCreate();
    }

    @Override
    public void initRe4ctor() {
        // Base initialisation completes before any plugin is registered; the plugins are then
        // registered in the order listed.
        super.initRe4ctor();

        // The panel plugin receives the logo drawable; the analytics plugin further down receives
        // an XML resource id.
        registerPlugin(new SayUIPanelPlugin(getResources().getDrawable(R.drawable.logo_image)));
        registerPlugin(new LumiCompassLibPlugin());
        registerPlugin(new LocationServiceLibPlugin());
        registerPlugin(new LSDBCachePlugin());
        registerPlugin(new ClientLogLibPlugin());
        registerPlugin(new GoogleAnalyticsLibPlugin(R.xml.app_tracker));
    }
}
