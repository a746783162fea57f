package com.dorvovik.secuity;

/**
 * Told the user's answer to the dialogs about an untrusted server certificate.
 */
public interface CertificateAcceptListener {
	public void acceptSSLCertificate();

	public void denySSLCertificate();
}
