/*
 * Resolves a peer HMS through the lookup service and keeps what is needed to reach it: the lookup
 * service's host, port, path and thumbprint, plus the peer registration, its thumbprint, site name
 * and external URI. All of the work happens in the constructor, which fills the final fields once,
 * so the getters only return stored values.
 */
package com.vmware.hms.remote;

import com.vmware.jvsl.lookupsvc.HmsLookupService;
import com.vmware.jvsl.lookupsvc.HmsLookupServiceFactory;
import com.vmware.jvsl.lookupsvc.HmsPlatformService;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.util.ExtURI;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up through Hms LookupService the peer site by its VC instance UUID
 */
public class PeerLocator implements PeerLocationProvider{

	private final Logger log = LoggerFactory.getLogger(PeerLocator.class);
	protected final ExtURI extUri;
	protected final CertificateThumbprint thumbprint;
	protected final HmsPlatformService peerHmsSvc;
	protected final String sitename;
	protected final String lsAddress;
	protected final int lsPort;
	protected final String lsPath;
	protected final CertificateThumbprint lsThumbprint;
	
	public PeerLocator(String lsUri, String lsThumbprint, String vcUuid) throws URISyntaxException {
		// Parsing first makes a malformed lsUri fail with URISyntaxException before any lookup
		// service is obtained.
		URI ls = new URI(lsUri);
		HmsLookupService lookupSvc = HmsLookupServiceFactory.getLookupService(lsUri, lsThumbprint);
		// The port comes from the lookup service's own URI, while the host and path come from the
		// parsed lsUri. A negative port falls back to 443, so a URI without a port gives 443, and
		// an explicit 7444 stays 7444.
		int port = lookupSvc.getLsUri().getPort();
		lsAddress = ls.getHost();
		lsPort = port < 0 ? 443 : port;
		lsPath = ls.getPath();
		this.lsThumbprint = CertificateThumbprint.fromString(lsThumbprint);
		peerHmsSvc = lookupSvc.findHmsRegistrationByVcUuid(vcUuid);
		thumbprint = CertificateThumbprint.fromString(peerHmsSvc.getThumbprint());
		Map<String, String> attrs = peerHmsSvc.getAttributes();
		// Map.get yields null when the registration has no sitename attribute.
		sitename = attrs.get("sitename");
		// extUri is null only when vcUuid is null, and the lookup above has still run with that
		// null UUID.
		if(vcUuid == null) {
			extUri = null;
		} else {
			ExtURI uri = new ExtURI(peerHmsSvc.getUri().toString());
			this.extUri = uri;
		}
	}

	/* (non-Javadoc)
	 * @see com.vmware.hms.remote.PeerLocationProvider#getExtUri()
	 */
	@Override
	public ExtURI getExtUri() {
		return extUri;
	}

	/* (non-Javadoc)
	 * @see com.vmware.hms.remote.PeerLocationProvider#getThumbprint()
	 */
	@Override
	public CertificateThumbprint getThumbprint() {
		return thumbprint;
	}

	/**
	 * @return the peerHmsSvc
	 */
	public HmsPlatformService getPeerHmsSvc() {
		return peerHmsSvc;
	}

	/**
	 * @return the sitename
	 */
	public String getSitename() {
		return sitename;
	}

	/**
	 * @return the lsAddress
	 */
	public String getLsAddress() {
		return lsAddress;
	}

	/**
	 * @return the lsPort
	 */
	public int getLsPort() {
		return lsPort;
	}

	/**
	 * @return the lsPath
	 */
	public String getLsPath() {
		return lsPath;
	}

	/**
	 * @return the lsThumbprint
	 */
	public CertificateThumbprint getLsThumbprint() {
		return lsThumbprint;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("PeerLocator [extUri=");
		builder.append(extUri);
		builder.append(", thumbprint=");
		builder.append(thumbprint);
		builder.append(", sitename=");
		builder.append(sitename);
		builder.append("]");
		
		return builder.toString();
	}

	@Override
	public X509Certificate getCertificate() {
		// Returns the registration's first certificate, or null when its certificate array is
		// empty.
		return peerHmsSvc.getCerts().length > 0 ? peerHmsSvc.getCerts()[0] : null;
	}

}
