package com.vmware.hms.remote;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.util.ExtURI;

import java.security.cert.X509Certificate;

/**
 * @see PeerLocator
 */
public interface PeerLocationProvider {

	/**
	 * @return externally visible Uri
	 */
	ExtURI getExtUri();

	/**
	 * @return the thumbprint
	 */
	CertificateThumbprint getThumbprint();

	/**
	 * @return the certificate
	 */
	X509Certificate getCertificate();
}
