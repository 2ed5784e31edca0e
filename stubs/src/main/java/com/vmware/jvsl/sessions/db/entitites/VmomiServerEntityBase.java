/* Stand-in for the session library's persistent description of a remote-call server endpoint:
 * uuid, name, address, port, path, protocol, certificate and its thumbprint. */
package com.vmware.jvsl.sessions.db.entitites;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.Protocol;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class VmomiServerEntityBase {
   @Column(length = 36)
   private String uuid;
   private String siteName;
   private String address;
   private Integer port;
   private String path;
   @Enumerated(EnumType.STRING)
   private Protocol protocol;
   private String thumbprint;
   @Lob
   @Column(columnDefinition = "text")
   private String certificate;

   public UUID getUuid() {
      return uuid == null ? null : UUID.fromString(uuid);
   }

   public void setUuid(UUID uuid) {
      this.uuid = uuid == null ? null : uuid.toString();
   }

   public String getUuidAsString() {
      return uuid;
   }

   public void setUuidAsString(String uuid) {
      this.uuid = uuid;
   }

   public String getSiteName() {
      return siteName;
   }

   public void setSiteName(String siteName) {
      this.siteName = siteName;
   }

   public String getAddress() {
      return address;
   }

   public void setAddress(String address) {
      this.address = address;
   }

   public Integer getPort() {
      return port;
   }

   public void setPort(Integer port) {
      this.port = port;
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public Protocol getProtocol() {
      return protocol;
   }

   public void setProtocol(Protocol protocol) {
      this.protocol = protocol;
   }

   public CertificateThumbprint getThumbprint() {
      return CertificateThumbprint.fromString(thumbprint);
   }

   public void setThumbprint(CertificateThumbprint thumbprint) {
      this.thumbprint = thumbprint == null ? null : thumbprint.toString();
   }

   public String getThumbprintAsString() {
      return thumbprint;
   }

   public String getCertificate() {
      return certificate;
   }

   public void setCertificate(String certificate) {
      this.certificate = certificate;
   }
}
