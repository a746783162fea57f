/*
 * Keeps the user's certificate decisions and builds the TLS context that applies them. Accepted
 * certificates are stored by thumbprint in a JSON object. That object is loaded from the app's
 * sslinfo file at construction and written back on every acceptance; denials live only in an
 * in-memory set. getSSLContext builds a ReactorSSLTrustManager over the platform store plus a key
 * store from the app assets. The asset store is loaded once, on first use, with names taken from
 * the config, so setConfig has to be called before the first context is built.
 */
package com.dorvovik.secuity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.Re4ctorConfig;
import com.dorvovik.ReactorController;
import com.dorvovik.ui.ReactorButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HashSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactorSecurityHandler {
	/**
	 * Config keys for the bundled key store's asset name, password and type; getBundledKeystore
	 * supplies defaults when a key is absent.
	 */
	public static final String APP_PROPERTY_BUNDLED_CERT_KEYSTORE_FILE_NAME = "security-bundled-cert-keystore-file-name";
	public static final String APP_PROPERTY_BUNDLED_CERT_KEYSTORE_PASSWORD = "security-bundled-cert-keystore-password";
	public static final String APP_PROPERTY_BUNDLED_CERT_KEYSTORE_TYPE	    = "security-bundled-cert-keystore-type";
			
	private KeyStore bundledKeystore = null;
	/**
	 * Records that a load was attempted, so a missing or broken bundle is not tried again for each
	 * new context.
	 */
	private boolean bundleChecked = false;
	private Re4ctorConfig re4ctorConfig = new Re4ctorConfig("", "");
	
	/**
	 * Thumbprints of denied certificates, held in memory only and never written with sslInfo.
	 */
	private HashSet<String> deniedCertificates = new HashSet<String>();
	
	/**
	 * Root of the saved data; its "certs" object maps each thumbprint to an object holding
	 * "user_accepted".
	 */
	private JSONObject sslInfo = new JSONObject();
	
	public ReactorSecurityHandler() {
		this.loadCertificateInfo();
	}
	
	public JSONObject getCertificatesJSON() {
		// On first use an empty "certs" object is attached, so entries added to it later are
		// written by saveCertificateInfo.
		JSONObject certs = this.sslInfo.optJSONObject("certs");
		if(certs == null) {
			certs = new JSONObject();
			try {
				this.sslInfo.put("certs", certs);
			}
			catch(JSONException e) {}
		}
		
		return certs;
	}
	
	public File getSSLInfoFile() {
		// Mode 0 is the private mode; the directory may exist while the file inside it does not
		// yet.
		File file = Re4ctorApplication.currentApp.getDir("sslinfo", 0);
		if(!file.exists()) {
			file.mkdirs();
		}
		return new File(file, "sslinfo.json");
	}
	
	public void loadCertificateInfo() {
		File f = getSSLInfoFile();
		// With no file, or on any read or parse error, sslInfo keeps its previous value, so no
		// certificate counts as accepted after a failed first load.
		if(f.exists()) {
			try {
				FileInputStream fis = new FileInputStream(f);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				
				byte[] buffer = new byte[50000];
				// Copies in 50000-byte chunks until read returns -1.
				for(int rcount = fis.read(buffer); rcount >= 0; rcount = fis.read(buffer)) {
					bout.write(buffer, 0, rcount);
				}
				fis.close();
				
				this.sslInfo = new JSONObject(new String(bout.toByteArray(), "UTF-8"));
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}	
	}
	
	public void saveCertificateInfo() {
		try {
			FileOutputStream out = new FileOutputStream(this.getSSLInfoFile());
			// The whole object is rewritten as UTF-8, matching how loadCertificateInfo decodes it.
			out.write(this.sslInfo.toString().getBytes("UTF-8"));
			out.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void denyCertificate(X509Certificate cert) {
		// Denials use the same thumbprint key as acceptances, but isCertificateUserAccepted never
		// consults this set.
		this.deniedCertificates.add(getThumbPrint(cert));
	}
	
	public boolean isCertificateDenied(X509Certificate cert) {
		return this.deniedCertificates.contains(getThumbPrint(cert));
	}
	
	public void resetDeniedCertificates() {
		this.deniedCertificates.clear();
	}
	
	public void setConfig(Re4ctorConfig cfg) {
		this.re4ctorConfig = cfg;
	}
	
	public KeyStore getBundledKeystore() {
		// Returns the cached store, or null once a load has been attempted and failed.
		if(this.bundledKeystore != null || this.bundleChecked) {
			return this.bundledKeystore;
		}
		
		this.bundleChecked = true;
		
		try {
			KeyStore key_store = null;
			AssetManager assets = Re4ctorApplication.currentApp.getAssets();
			
			// Each setting falls back to a built-in default when the config lacks it: asset
			// sslcert.bks, type BKS, and a fixed password.
			String file_name = this.re4ctorConfig.getProperty(APP_PROPERTY_BUNDLED_CERT_KEYSTORE_FILE_NAME, "sslcert.bks");
			String type		 = this.re4ctorConfig.getProperty(APP_PROPERTY_BUNDLED_CERT_KEYSTORE_TYPE, "BKS");
			String password  = this.re4ctorConfig.getProperty(APP_PROPERTY_BUNDLED_CERT_KEYSTORE_PASSWORD, "testerer");
			
			InputStream is = assets.open(file_name);

			key_store = KeyStore.getInstance(type);
			// Any failure here, such as a missing asset or a wrong type or password, leaves
			// bundledKeystore null, and because bundleChecked is set it is not retried.
			key_store.load(is, password.toCharArray());
			
			this.bundledKeystore = key_store;
		}
		catch(Exception e) {
		}
		
		return this.bundledKeystore;
	}
	
	public synchronized ReactorSSLTrustManager getTrustManager() throws Exception {
		// A new trust manager is made on each call, so its chain and didFail state belong to one
		// context.
		return new ReactorSSLTrustManager(this, this.getBundledKeystore());
	}
	
	public synchronized TrustManager[] getTrustManagers() throws Exception {
		return new TrustManager[] {
			this.getTrustManager()
		};
	}
	
	public synchronized SSLContext getSSLContext() throws Exception {
		SSLContext ssl_context = SSLContext.getInstance("TLS");
		// Null key managers and a null random source let the platform choose its defaults; only
		// trust checking is replaced.
		ssl_context.init(null, this.getTrustManagers(), null);
		return ssl_context;
	}
	
	/**
	 * Thumbprint is the SHA-1 of the DER encoding as space-separated hex pairs. On any failure
	 * every certificate gets the same fixed text.
	 */
	public static String getThumbPrint(X509Certificate cert) {
		String s;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] der = cert.getEncoded();
			md.update(der);
			byte[] digest = md.digest();
			s = hexify(digest);
		} 
		catch (Exception e) {
			Console.println("Could not get thumbprint for cert", e);	
			s = "Unknown cert";
		}
		return s;
	}
	
	public static String hexify(byte[] bytes) {
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		StringBuffer buf = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; i++) {
			// The separator goes only between pairs. Example: bytes 0x0A, 0xF3 give "0a f3".
			if(buf.length() > 0) {
				buf.append(" ");
			}
			// Masking before the shift removes the sign of negative bytes, keeping the index
			// between 0 and 15.
			buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
			buf.append(hexDigits[bytes[i] & 0x0f]);
		}

		return buf.toString();
	}
	
	public static AlertDialog createAlertDialogForUntrustedCertificate(ReactorController rc, DialogInterface.OnCancelListener cancel_listener, DialogInterface.OnClickListener negative_btn_listener, DialogInterface.OnClickListener positive_btn_listener) {
		// The dialog is cancelable, so dismissing it with back runs cancel_listener instead of
		// either button listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(rc.getRootActivity());
		builder.setTitle("Untrusted connection");
		builder.setMessage("The identity of the app server can't be verified. This error could mean that someone is trying to impersonate the server, and you shouldn't continue. If you abort the app will not have internet access.");
		builder.setCancelable(true);
		builder.setOnCancelListener(cancel_listener);
		
		builder.setNegativeButton("Abort", negative_btn_listener);
		builder.setPositiveButton("Continue anyway", positive_btn_listener);
		
		AlertDialog ad = builder.create();
		ReactorButton.applyTheme(ad);
		return ad;
	}
	
	public static String getDescriptionForCertificate(X509Certificate cert) {
		StringBuffer string = new StringBuffer();

		// The fingerprint is the only detail shown to the user.
		string.append("SHA1 Fingerprint: " + getThumbPrint(cert));

		return string.toString();
	}
	
	public static AlertDialog createAlertDialogForAcceptingCertificate(ReactorController rc, X509Certificate cert, DialogInterface.OnCancelListener cancel_listener, DialogInterface.OnClickListener negative_btn_listener, DialogInterface.OnClickListener positive_btn_listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(rc.getRootActivity());
		builder.setTitle("Accept certificate?");
		builder.setMessage(getDescriptionForCertificate(cert));
		builder.setCancelable(true);
		builder.setOnCancelListener(cancel_listener);
		
		builder.setNegativeButton("Deny", negative_btn_listener);
		builder.setPositiveButton("Accept", positive_btn_listener);
		
		AlertDialog ad = builder.create();
		ReactorButton.applyTheme(ad);
		return ad;
	}
	
	public void acceptCertificate(X509Certificate cert) {
		try {
			String sha1 = getThumbPrint(cert);
			// An existing entry is reused so its other keys survive; the file is saved even if the
			// JSON update threw.
			JSONObject cert_dic = this.getCertificatesJSON().optJSONObject(sha1);
			if(cert_dic == null) {
				cert_dic = new JSONObject();
				this.getCertificatesJSON().put(sha1, cert_dic);
			}
			cert_dic.put("user_accepted", true);
		}
		catch(Exception e) {
			
		}
		this.saveCertificateInfo();
	}
	
	public boolean isCertificateUserAccepted(X509Certificate cert) {
		// True only when a saved entry for this thumbprint has user_accepted set; a certificate
		// with no entry gives false.
		JSONObject cert_info = this.getCertificatesJSON().optJSONObject(getThumbPrint(cert));
		if(cert_info != null) {
			return cert_info.optBoolean("user_accepted", false);
		}
		return false;
	}
}
