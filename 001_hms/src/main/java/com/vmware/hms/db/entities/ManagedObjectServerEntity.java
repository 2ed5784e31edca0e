/*
 * An abstract entity for a remote server identified by a managed object value. Its connection
 * details sit in an embedded VmomiServerEntity, whose columns land in each concrete subclass's own
 * table under TABLE_PER_CLASS. Most accessors just pass through to that embedded object, so server
 * must be set before any of them is called. getUri and getExtUri build addresses from the
 * protocol, address and port: the first adds the server path, the second adds the optional proxy
 * prefix.
 */
package com.vmware.hms.db.entities;

import com.vmware.jvsl.sessions.db.entitites.VmomiServerEntity;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.Protocol;
import com.vmware.jvsl.util.ExtURI;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Transient;

@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public abstract class ManagedObjectServerEntity extends ManagedObjectEntity {

    // Optional proxy URL; when set, getExtUri() prefixes it to the target URI with a '|' separator
    private String                  proxyUrl;

    @Embedded
    protected VmomiServerEntity     server;

    public String getServerAddress() {
        return server.getAddress();
    }

    public void setServerAddress(String serverAddress) {
        server.setAddress(serverAddress);
    }

    public void setServerPath(String path) {
        server.setPath(path);
    }

    public String getServerPath() {
        return server.getPath();
    }

    public int getServerPort() {
        return server.getPort();
    }

    public void setServerPort(int serverPort) {
        server.setPort(serverPort);
    }

    public String getServerName() {
        return server.getSiteName();
    }

    public void setServerName(String serverName) {
        server.setSiteName(serverName);
    }

    public CertificateThumbprint getThumbprint() {
        return server.getThumbprint();
    }

    public void setCertificateThumbprint(CertificateThumbprint thumbprint) {
        server.setThumbprint(thumbprint);
    }

    public void setCertificate(String certificate) {
        server.setCertificate(certificate);
    }

    public String getCertificate() {
        return server.getCertificate();
    }

    public UUID getUuid() {
        return server.getUuid();
    }

    public void setUuid(UUID uuid) {
        server.setUuid(uuid);
    }

    public Protocol getProtocol() {
        return server.getProtocol();
    }

    public void setProtocol(Protocol protocol) {
        server.setProtocol(protocol);
    }

    public VmomiServerEntity getServer() {
        return server;
    }

    public void setServer(VmomiServerEntity server) {
        this.server = server;
    }

    public String getProxyUrl() {
        return proxyUrl;
    }

    public void setProxyUrl(String proxyUrl) {
        this.proxyUrl = proxyUrl;
    }

    @Transient
    public ExtURI getExtUri() throws URISyntaxException {
        URI target = new URI(getProtocol().toString(),
                                    null,
                                    getServerAddress(),
                                    getServerPort(),
                                    null, null, null);
        String prefix = (getProxyUrl() == null) ? "" : getProxyUrl() + "|";
        return new ExtURI(prefix + target.toString());
    }

    @Transient
    public URI getUri() throws URISyntaxException {
        URI target = new URI(getProtocol().toString(),
                                    null,
                                    getServerAddress(),
                                    getServerPort(),
                                    getServer().getPath(),
                                    null, null);
        return target;
    }
}
