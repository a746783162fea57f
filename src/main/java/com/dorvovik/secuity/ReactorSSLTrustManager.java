/*
 * Checks server certificates against the platform's default trust store plus any extra key stores,
 * and lets a leaf certificate the user accepted earlier pass with no checks. checkServerTrusted
 * keeps the chain and a failure flag, which the caller reads through getLeafCertificate and
 * didFail. showCertificateAcceptDialogs then asks the user, stores the answer through the shared
 * ReactorSecurityHandler and reports it to the listener. setServerHost must be called before the
 * handshake for checkServerTrusted to also check the hostname.
 */
package com.dorvovik.secuity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class ReactorSSLTrustManager implements X509TrustManager {
	/**
	 * The default store's managers are added first, and checkClientTrusted uses only the entry at
	 * index 0.
	 */
	private ArrayList<X509TrustManager> x509TrustManagers = new ArrayList<X509TrustManager>();
	/**
	 * Last chain passed to checkServerTrusted; read by getLeafCertificate and the dialog
	 * listeners.
	 */
	private X509Certificate[] certificateChain = null;
	private ReactorSecurityHandler securityHandler;
	/**
	 * Set when every manager rejects the chain, or when the session hostname check fails; nothing
	 * in this class clears it.
	 */
	private boolean didFail = false;
	private String serverHost = null;
	
	public ReactorSSLTrustManager(ReactorSecurityHandler sec_handler, KeyStore...keyStores) {
		this.securityHandler = sec_handler;
		
		ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();
		try {
			TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory use the platform's default trusted certificates.
			original.init((KeyStore)null);
			factories.add(original);

			// Each extra store gets its own factory. A null entry, as getBundledKeystore returns
			// when no bundle loads, again yields the default certificates.
			for(KeyStore keyStore : keyStores) {
				TrustManagerFactory additionalCerts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				additionalCerts.init(keyStore);
				factories.add(additionalCerts);
			}
		} 		
		catch (Exception e) {
			// Setup errors are rethrown unchecked, so construction either yields managers or
			// fails.
			throw new RuntimeException(e);
		}

		for (TrustManagerFactory tmf : factories) {
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					this.x509TrustManagers.add((X509TrustManager) tm);
				}
			}
		}

		if(this.x509TrustManagers.size() == 0) {
			throw new RuntimeException("Couldn't find any X509TrustManagers");
		}
    }
	
	public void setServerHost(String host) {
		this.serverHost = host;
	}
	
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		X509TrustManager defaultX509TrustManager = this.x509TrustManagers.get(0);
		defaultX509TrustManager.checkClientTrusted(chain, authType);
	}
	
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.certificateChain = chain;
		
		// A leaf the user accepted skips every check, including the hostname, and leaves didFail
		// unset.
		if (!this.securityHandler.isCertificateUserAccepted(chain[0])) {
			// The chain passes if any one manager accepts it and the leaf also matches serverHost
			// when one is set; an exception from either check moves on to the next manager.
			// Example: a chain signed only by a bundled certificate fails the default manager,
			// then passes the bundled-store manager.
			for (X509TrustManager tm : this.x509TrustManagers) {
				try {
					tm.checkServerTrusted(chain, authType);
					if(serverHost != null) {
						X509HostnameVerifier hostname_verifier = this.getHostnameVerifier();
						hostname_verifier.verify(serverHost, chain[0]);
					}
					return; // All is good!
				} 
				catch (Exception e) {
					Console.println("Certificate Exception: "+e+" "+e.getMessage());
				}
			}
			
			// Reached only after every manager has thrown.
			this.didFail = true;
			throw new CertificateException();
		}
	}
	
	public X509Certificate[] getAcceptedIssuers() {
		ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
		for (X509TrustManager tm : this.x509TrustManagers) {
			// Issuers from all managers are merged; a certificate present in several stores
			// appears several times.
			list.addAll(Arrays.asList(tm.getAcceptedIssuers()));
		}

		return list.toArray(new X509Certificate[list.size()]);
	}
	
	public X509Certificate getLeafCertificate() {
		// Null before any server check has run, or for an empty chain.
		if(certificateChain == null || this.certificateChain.length == 0) { return null; }
		return this.certificateChain[0];
	}
	
	public boolean didFail() {
		return this.didFail;
	}
	
	public void showCertificateAcceptDialogs(final ReactorController rc, final CertificateAcceptListener l) {
		// Without a controller no dialog is shown and the listener is never called.
		if(rc == null) { 
			return;
		}
	
		// All dialog creation and display are posted to the UI thread through the controller.
		rc.runOnUiThread(new Runnable() {
			public void run() {
				Re4ctorViewController rvc = rc.uiController.getCurrentViewController();
				
				// First dialog: cancel or Abort denies the leaf and tells the listener; Continue
				// anyway opens a second dialog showing the fingerprint.
				AlertDialog ad = ReactorSecurityHandler.createAlertDialogForUntrustedCertificate(
					rc, 
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							ReactorSSLTrustManager.this.securityHandler.denyCertificate(ReactorSSLTrustManager.this.getLeafCertificate());
							l.denySSLCertificate();

							Re4ctorViewController rvc = rc.uiController.getCurrentViewController();
							// Only the cancel path clears the view controller's current dialog.
							if(rvc != null && rvc.getCurrentDialog() != null) {
								rvc.hideCurrentDialog();
							}
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ReactorSSLTrustManager.this.securityHandler.denyCertificate(ReactorSSLTrustManager.this.getLeafCertificate());
							l.denySSLCertificate();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Re4ctorViewController rvc = rc.uiController.getCurrentViewController();

							// Second dialog: Accept stores the leaf as user-accepted and notifies
							// the listener; Deny or cancel deny it as in the first dialog.
							AlertDialog ad = ReactorSecurityHandler.createAlertDialogForAcceptingCertificate(
								rc, 
								ReactorSSLTrustManager.this.getLeafCertificate(), 
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										ReactorSSLTrustManager.this.securityHandler.denyCertificate(ReactorSSLTrustManager.this.getLeafCertificate());
										l.denySSLCertificate();

										Re4ctorViewController rvc = rc.uiController.getCurrentViewController();
										if(rvc != null && rvc.getCurrentDialog() != null) {
											rvc.hideCurrentDialog();
										}
									}
								},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ReactorSSLTrustManager.this.securityHandler.denyCertificate(ReactorSSLTrustManager.this.getLeafCertificate());
										l.denySSLCertificate();
									}
								},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ReactorSSLTrustManager.this.securityHandler.acceptCertificate(ReactorSSLTrustManager.this.getLeafCertificate());
										l.acceptSSLCertificate();
									}
								});
							
							// When a view controller exists, it is told about the dialog before
							// the dialog is shown.
							if(rvc != null) {
								rvc.setCurrentDialog(ad);
							}
							ad.show();
						}
					});
				
				if(rvc != null) {
					rvc.setCurrentDialog(ad);
				}
				
				ad.show();				
			}
		});
	}
	
	/**
	 * Each call wraps a new strict verifier so that user-accepted leaf certificates pass.
	 */
	public X509HostnameVerifier getHostnameVerifier() {
		final StrictHostnameVerifier shv = new StrictHostnameVerifier();
		
		return new X509HostnameVerifier()  {
			public boolean verify(String host, SSLSession session) {
				// If we have user-accepted certificate, we are fine
				try {
					// The peer's first certificate is the leaf. If the session is unverified, the
					// exception is printed and the strict check decides.
					if(ReactorSSLTrustManager.this.securityHandler.isCertificateUserAccepted((X509Certificate)session.getPeerCertificates()[0])) {
						return true;
					}
				}	
				catch(SSLPeerUnverifiedException e) {
					e.printStackTrace();
				}

				boolean verify = shv.verify(host, session);
				// A mismatch on a session also sets didFail; the certificate overload throws
				// instead.
				if(!verify) {
					ReactorSSLTrustManager.this.didFail = true;
				}
		    	return verify;
			}

			// The socket and name-list overloads go straight to the strict verifier without the
			// user-acceptance check.
			public void verify(String host, SSLSocket ssl) throws IOException {
		    	shv.verify(host, ssl);
			}

			public void verify(String host, X509Certificate cert)	throws SSLException {
				// This is the overload checkServerTrusted calls; unless the certificate is
				// accepted, a mismatch throws SSLException from the strict check.
				if(!ReactorSSLTrustManager.this.securityHandler.isCertificateUserAccepted(cert)) {
		    		shv.verify(host, cert);
				}
		    }

			public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
		    	shv.verify(host, cns, subjectAlts);
			}
		};
	}
}
