package com.dorvovik;

import com.dorvovik.net.SocketThread;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Re4ctor configuration class.
 */
public class Re4ctorConfig
{

    /**
     * Ping delay.
     */
    private static final int DEFAULT_PING_DELAY = 30000; // 30 seconds

    /**
     * Ping frequency.
     */
    private static final int DEFAULT_PING_FREQUENCY = 10000; // 10 seconds

    /**
     * Ping timeout.
     */
    private static final int DEFAULT_PING_TIMEOUT = 120000; // 2 minutes

    /**
     * Socket connect timeout.
     */
    private static final int DEFAULT_SOCKET_CONNECT_TIMEOUT = 20000; // 20 seconds

    /**
     * Socket read timeout.
     */
    private static final int DEFAULT_SOCKET_READ_TIMEOUT = 120000; // 2 minutes

    /**
     * Packet read timeout.
     */
    private static final int DEFAULT_PACKET_READ_TIMEOUT = 300000; // 5 minutes

    /**
     * Max packet size in bytes.
     */
    private static final int DEFAULT_MAX_PACKET_SIZE = 10000000;

    // Config parameters.
    private int pingDelay = DEFAULT_PING_DELAY;
    /**
     * Interval between pings in milliseconds; kept separate from the initial ping delay.
     */
    private int pingFrequency = DEFAULT_PING_FREQUENCY;
    private int pingTimeout = DEFAULT_PING_TIMEOUT;
    private int socketConnectTimeout = DEFAULT_SOCKET_CONNECT_TIMEOUT;
    private int socketReadTimeout = DEFAULT_SOCKET_READ_TIMEOUT;
    private int packetReadTimeout = DEFAULT_PACKET_READ_TIMEOUT;
    /**
     * Upper bound on a packet's size in bytes; the default allows about ten million bytes.
     */
    private int maxPacketSize = DEFAULT_MAX_PACKET_SIZE;
    private String appDomain;
    private String entranceURL;
    private String gatewayURL;
    /**
     * Boxed so that an unset build date can be told apart; the getter reports null as 0.
     */
    private Long build_date;
    
    public boolean resourceCacheUsesSDCard = false;
    public boolean surveyStoreUsesSDCard = false;
    public boolean customTitleEnabled = true;
    public boolean statusBarEnabled = true;
    public boolean useCompactCheckboxes = false;
    
    /**
     * Null until an entry section is chosen; entrySectionDownloaded tracks whether its content has
     * arrived.
     */
    public String entrySection = null;
    public boolean entrySectionDownloaded = false;
    
    /**
     * Default text shown when the very first connection attempt fails.
     */
    public String firstConnectFailMessage = "Could not connect. This application requires network access.";
    
    public boolean disconnectIfConnectionLost = false;
    public boolean wifiOnlyEnabled = false;
    public boolean cleanResourceCacheOnAppUpdate = false;
    /**
     * Setting this to true turns off the time zone adjustment applied to date input.
     */
    public boolean disableDateInputTimeZoneBugfix = false;
    public boolean reminderIgnoreLastEntryTimeDefault = true;

    private boolean compassControlMenuEnabled = false;

    /**
     * Application properties kept in a map.
     */
    private HashMap<String,String> applicationProperties;

    /**
     * Both URLs pass through SocketThread.checkForLocalhost before they are stored, and the
     * setters do the same, so every stored URL has had that check.
     */
    public Re4ctorConfig(String domain, String entrance_url, String gateway_url)
    {
        appDomain = domain;
        entranceURL = SocketThread.checkForLocalhost(entrance_url);
        gatewayURL = SocketThread.checkForLocalhost(gateway_url);
        applicationProperties = new HashMap<String,String>();
    }

    public Re4ctorConfig(String domain, String server_address)
    {
        this(domain, "http://" + server_address + "/reactor3-entrance/",
            "socket://" + server_address + ":29063");
    }

    /**
     * Add an application property.
     *
     * @param name Name of the property.
     * @param param Value of the property.
     */
    public void addProperty(String name, String param)
    {
        // A second call with the same name replaces the earlier value, and a null value is stored
        // like any other value.
        applicationProperties.put(name, param);
    }

    /**
     * Return the value of the application property stored under the
     * given name.
     *
     * @param name Name of the property.
     *
     * @return The value of the property. Null if no such property.
     */
    public String getProperty(String name)
    {
        return (String) applicationProperties.get(name);
    }

    /**
     * Return the value of the application property stored under the
     * given name.
     *
     * @param name Name of the property.
     * @param default_value The property to return used if no such property exists.
     *
     * @return The value of the property. The default_value if no such property.
     */
    public String getProperty(String name, String default_value)
    {
        // A property that was stored with a null value also falls back to default_value.
        String ret = (String) applicationProperties.get(name);
        if (ret == null)
        {
            ret = default_value;
        }
        return ret;
    }

    /**
     * Get ping delay in milliseconds.
     */
    public int getPingDelay()
    {
        return pingDelay;
    }

    /**
     * Set ping delay in milliseconds.
     */
    public void setPingDelay(int delay)
    {
        pingDelay = delay;
    }

    /**
     * Get ping frequency in milliseconds.
     */
    public int getPingFrequency()
    {
        return pingFrequency;
    }

    /**
     * Set ping frequency in milliseconds.
     */
    public void setPingFrequency(int frequency)
    {
        pingFrequency = frequency;
    }

    /**
     * Get ping timeout in milliseconds.
     */
    public int getPingTimeout()
    {
        return pingTimeout;
    }

    /**
     * Set ping timeout in milliseconds.
     */
    public void setPingTimeout(int timeout)
    {
        pingTimeout = timeout;
    }

    /**
     * Get socket connect timeout in milliseconds.
     */
    public int getSocketConnectTimeout()
    {
        return socketConnectTimeout;
    }

    /**
     * Set socket connect timeout in milliseconds.
     */
    public void setSocketConnectTimeout(int timeout)
    {
        socketConnectTimeout = timeout;
    }

    /**
     * Get socket read timeout in milliseconds.
     */
    public int getSocketReadTimeout()
    {
        return socketReadTimeout;
    }

    /**
     * Get packet read timeout in milliseconds.
     */
    public int getPacketReadTimeout()
    {
        return packetReadTimeout;
    }

    /**
     * Set packet read timeout in milliseconds.
     */
    public void setPacketReadTimeout(int timeout)
    {
        packetReadTimeout = timeout;
    }

    /**
     * Set socket read timeout in milliseconds.
     */
    public void setSocketReadTimeout(int timeout)
    {
        socketReadTimeout = timeout;
    }

    /**
     * Set entrance server URL.
     */
    public void setEntranceURL(String entrance_url)
    {
        entranceURL = SocketThread.checkForLocalhost(entrance_url);
    }

    /**
     * Get entrance server URL
     */
    public String getEntranceURL()
    {
        return entranceURL;
    }

    /**
     * Get Domain of the Application
     */
    public String getDomain()
    {
        return appDomain;
    }

    /**
     * Set Domain of the Application
     */
    public void setDomain(String domain)
    {
        appDomain = domain;
    }

    /**
     * Set gateway server URL.
     */
    public void setGatewayURL(String gateway_url)
    {
        gatewayURL = SocketThread.checkForLocalhost(gateway_url);
    }

    /**
     * Get gateway server URL
     */
    public String getGatewayURL()
    {
        return gatewayURL;
    }

    /**
     * Set the build date.
     * @param date Build date in milliseconds.
     */
    public void setBuildDate(Long date)
    {
        build_date = date;
    }

    /**
     * Get the build date.
     * @return Build date in milliseconds, 0 if not set.
     */
    public Long getBuildDate()
    {
        // Returns 0 rather than null when no build date has been set, so callers can unbox the
        // result without a null check.
        return build_date == null ? Long.valueOf(0L):build_date;
    }

    public void setCustomTitleEnabled(boolean isCustomTitleEnabled)
    {
        this.customTitleEnabled = isCustomTitleEnabled;
    }

    public boolean isCustomTitleEnabled()
    {
        return customTitleEnabled;
    }

    public void setStatusBarEnabled(boolean enabled)
    {
        this.statusBarEnabled = enabled;
    }

    public boolean isStatusBarEnabled()
    {
        return statusBarEnabled;
    }
    
    /**
     * Calculate the build date.
     * @param date_string Date in the form dd.MM.yyyy HH:mm:ss.
     * @return Build date in milliseconds, 0 if it could not be parsed.
     */
    public long calculateBuildDate(String date_string) 
    {
    	// SimpleDateFormat is not thread safe, which is why a new instance is created on every
    	// call. The pattern uses the device's default time zone.
    	SimpleDateFormat format = 
    		new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    	
    	try
    	{
    	    // parse reads from the start of the string and ignores any trailing text. A null
    	    // date_string throws NullPointerException, which the catch below does not handle.
    	    Date build_date = format.parse(date_string);
    		if (build_date != null)
    		{
    		    return build_date.getTime();
    		}
    	}
    	catch (ParseException e)
    	{
    	    Console.println("Could not calculate build date, " + date_string);
    	}
    	    	    	    	    	
    	// 0 is also what getBuildDate reports when no date is set, so a parse failure cannot be
    	// told apart from an unset date.
    	return 0; // fall-back value
    }

    public int getMaxPacketSize()
    {
        return maxPacketSize;
    }

    public void setMaxPacketSize(int max_packet_size)
    {
        maxPacketSize = max_packet_size;
    }

    /**
     * Whether the compass control menu is enabled.
     */
    public boolean isCompassControlMenuEnabled()
    {
        return compassControlMenuEnabled;
    }

    /**
     * Enable the compass control menu.
     */
    public void enableCompassControlMenu()
    {
        compassControlMenuEnabled = true;
    }
}
