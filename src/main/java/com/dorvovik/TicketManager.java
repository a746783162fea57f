/*
 * Fetches a ticket (a numeric id plus a password) from an entrance server, stores it as persistent
 * properties keyed by entrance URL and domain, and reads it back. doTicketRequest builds the
 * request URL, installs the security handler's trust manager on HTTPS connections, reads the
 * response, and saves the result through saveTicket. If the request fails because the trust
 * manager rejected the certificate, it shows accept dialogs whose callbacks either retry the
 * connect or report failure, and it rethrows in every case. getTicket only reads stored tickets
 * through getSavedTicket, which also migrates a ticket kept under unscoped keys when the entrance
 * is the configured main one.
 */
package com.dorvovik;

import com.dorvovik.net.TicketPacket;
import com.dorvovik.secuity.CertificateAcceptListener;
import com.dorvovik.secuity.ReactorSSLTrustManager;
import com.dorvovik.secuity.ReactorSecurityHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * TicketManager is responsible for ticket retrieval and storage
 *
 */
public class TicketManager{
	protected static final String TICKET_ID_ATTRIB = "REACTOR_TICKET_ID";
	protected static final String TICKET_PW_ATTRIB = "REACTOR_TICKET_PASS";
	/**
	 * Static, so all instances share it. It holds the trust manager of the latest HTTPS request
	 * and stays null until one is made.
	 */
	private static ReactorSSLTrustManager sslTrustManager = null;
	
    /**
     * Set while the certificate dialogs are open, and cleared by whichever callback the dialog
     * invokes.
     */
    public boolean isWaitingForSSLInput = false;
    public boolean hasPendingTicketRequest = false;
    public boolean ticketRequestFailed = false;

	public TicketPacket doTicketRequest(final Re4ctorApplication app, final String entrance_url, final String gateway_url, final String domain) throws Exception
	{
		URL url = new URL(entrance_url + "t/" + domain);
		Console.println("doing ticket request to URL: " + url);
        URLConnection conn  = url.openConnection();
        // This bounds only the connect phase; no read timeout is set here.
        conn.setConnectTimeout(10000);
        //setup SSL trust manager
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection ssl_conn  = ((HttpsURLConnection)conn);
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // The security handler's trust manager and its hostname verifier replace the defaults,
            // so its didFail state can be inspected if the handshake throws.
            sslTrustManager = 
            	app.getController().getSecurityHandler().getTrustManager();
            sslcontext.init(null,
                    new TrustManager[] { sslTrustManager },
                    null);
            ssl_conn.setSSLSocketFactory(sslcontext.getSocketFactory());
            ssl_conn.setHostnameVerifier(sslTrustManager.getHostnameVerifier());
        }
        try {
	        final BufferedReader in = 
	            new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        // The response carries the ticket id on its first line and the password on its second.
	        // A missing or non-numeric id makes parseInt throw, and that lands in the catch below.
	        String id = in.readLine();
	        String pass = in.readLine();
	        in.close();
	        TicketPacket tp = new TicketPacket(Integer.parseInt(id), pass);
	        saveTicket(app.getStorageManager(), tp, entrance_url, domain);
            return tp;
        }
        catch (Exception ex) {
            // SSL exception occurred?
            if (sslTrustManager != null && sslTrustManager.didFail()) {
            	Console.println("failed due to invalid SSL cert: " + 
            			ReactorSecurityHandler.getThumbPrint(sslTrustManager.getLeafCertificate()));
            	// A certificate the handler has already denied gets no dialog; the exception is
            	// simply rethrown.
            	if (!app.getController().getSecurityHandler().isCertificateDenied(sslTrustManager.getLeafCertificate())) {
            		isWaitingForSSLInput = true;
	            	sslTrustManager.showCertificateAcceptDialogs(
	            			app.getController(),
	            			new CertificateAcceptListener(){
	            				public void denySSLCertificate() {
	            					isWaitingForSSLInput = false;
	            					app.getController().connectFailed();
	            				}
	            				public void acceptSSLCertificate() {
	            					isWaitingForSSLInput = false;
	            					// On acceptance, the whole connect is retried with the same
	            					// entrance, gateway and domain, the ticket request included.
	            					ticketRequestFailed = false;
	            					app.continueConnect(entrance_url, gateway_url, domain);
	            				}
	            			});
            	}
            }
            // Rethrown even while a dialog is pending, so the caller sees this attempt as failed
            // and a retry comes only from the accept callback.
            throw ex;
        }
    }	
	
	/**
	 * Stores a ticket in the storage manager
	 * 
	 * @param sm the storage manager to use
	 * @param tp a TicketPacket
	 */
	public static void saveTicket(StorageManager sm, TicketPacket tp, final String entrance_url, final String domain)
	{
		// Null or empty arguments are only logged; the keys below are still written.
		if (entrance_url == null || domain == null || entrance_url.equals("") || domain.equals("")) {
			Console.println("SHOULD NOT BE HERE");
		}
        if (sm != null) {
            sm.setPersistentProperty(entrance_url + "/" + domain + "/" + TICKET_ID_ATTRIB, Integer.toString(tp.ticketId),false);
            sm.setPersistentProperty(entrance_url + "/" + domain + "/" + TICKET_PW_ATTRIB, tp.ticketPass,true);
        }
	}

	public static void clearTicket(StorageManager sm, final String entrance_url, final String domain)
	{
        if (sm != null) {
            sm.removePersistentProperty(entrance_url + "/" + domain + "/" + TICKET_ID_ATTRIB);
            sm.removePersistentProperty(entrance_url + "/" + domain + "/" + TICKET_PW_ATTRIB);
        }
	}
	
	/**
	 * Retrieves a ticket from a stored in the storage manager
	 * 
	 * @param sm the storage manager to use
	 * @param entrance_url the url of the entrance
	 * @param domain the domain to connect to
	 * @return the corresponding ticket or null, if the ticket is not available.
	 */
	public static TicketPacket getSavedTicket(StorageManager sm, final String entrance_url, final String domain)
	{
		TicketPacket tp = null;
    	// sm must be non-null here, since it is dereferenced without a check; getTicket checks it
    	// before calling.
    	String ticket_id = sm.getPersistentProperty(entrance_url + "/" + domain + "/" + TICKET_ID_ATTRIB);
    	String ticket_pass = sm.getPersistentProperty(entrance_url + "/" + domain + "/" + TICKET_PW_ATTRIB);
    	if (ticket_id == null || ticket_pass == null) {
			// fall back to a ticket stored under the unscoped keys, if this is the main entrance
			String main_entrance_url = Re4ctorApplication.currentApp.getRe4ctorConfig().getEntranceURL();
			// Legacy unscoped keys are copied to the scoped keys and then removed. The local
			// variables keep their values, so the migrated ticket is still returned below.
			if (main_entrance_url.equals(entrance_url)) {
				// try to convert an old ticket
		    	ticket_id = sm.getPersistentProperty(TICKET_ID_ATTRIB);
		    	ticket_pass = sm.getPersistentProperty(TICKET_PW_ATTRIB);
		    	if (ticket_id != null && ticket_pass != null) {
		    		TicketPacket old_ticket = new TicketPacket(Integer.parseInt(ticket_id), ticket_pass);
		    		saveTicket(sm, old_ticket, entrance_url, domain); 
			    	sm.removePersistentProperty(TICKET_ID_ATTRIB);
			    	sm.removePersistentProperty(TICKET_PW_ATTRIB);
		    	}
			}
    	}
    	if (ticket_id != null && ticket_pass != null) {
            Console.println("Found saved ticket: " +  ticket_id);
    		// A stored id that is not numeric makes parseInt throw NumberFormatException to the
    		// caller.
    		tp = new TicketPacket(Integer.parseInt(ticket_id), ticket_pass);
    	}
    	return tp;
	}
		
	/**
	 * Returns only a stored ticket, or null when there is no storage manager or no saved ticket;
	 * it never contacts the server.
	 */
	public static TicketPacket getTicket(final Re4ctorApplication app, final String entrance_url, final String gateway_url, final String domain) throws Exception
	{
        if (app.getStorageManager() != null) {
            TicketPacket tp = getSavedTicket(app.getStorageManager(), entrance_url, domain);
            if (tp != null)
            	return tp;
        }
        return null;
	}	
}
