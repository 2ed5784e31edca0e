/* Stand-in for the SSO client's token representation. A token travels as one XML element
 *   <SamlToken id subject domain startTime expirationTime renewable delegable confirmation
 *              holderCertificate signature> <Delegate subject domain date/>* </SamlToken>
 * (times in milliseconds since the epoch, certificate base64 DER). The token service signs
 * signedContent() with SHA256withRSA; parse() accepts a token only with a valid signature by one of
 * the given signing certificates and only within its validity period. The token service stand-in
 * issues tokens with sign(). */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class SamlTokenImpl implements SamlToken {
   static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

   private static final class Delegate implements TokenDelegate {
      private final PrincipalId subject;
      private final Date date;

      Delegate(PrincipalId subject, Date date) {
         this.subject = subject;
         this.date = date;
      }

      @Override
      public PrincipalId getSubject() {
         return subject;
      }

      @Override
      public Date getDelegationDate() {
         return new Date(date.getTime());
      }
   }

   private final String id;
   private final PrincipalId subject;
   private final long startTime;
   private final long expirationTime;
   private final boolean renewable;
   private final boolean delegable;
   private final X509Certificate holderCertificate;
   private final List<TokenDelegate> delegationChain;
   private final String signature;

   private SamlTokenImpl(String id, PrincipalId subject, long startTime, long expirationTime, boolean renewable,
         boolean delegable, X509Certificate holderCertificate, List<TokenDelegate> delegationChain, String signature) {
      this.id = id;
      this.subject = subject;
      this.startTime = startTime;
      this.expirationTime = expirationTime;
      this.renewable = renewable;
      this.delegable = delegable;
      this.holderCertificate = holderCertificate;
      this.delegationChain = Collections.unmodifiableList(new ArrayList<>(delegationChain));
      this.signature = signature;
   }

   /** Issues a token signed with the token service's key. delegates: subject, then date, pairs. */
   public static SamlTokenImpl sign(String id, PrincipalId subject, Date startTime, Date expirationTime,
         boolean renewable, boolean delegable, X509Certificate holderCertificate, List<TokenDelegate> delegates,
         PrivateKey issuerKey) throws GeneralSecurityException {
      SamlTokenImpl unsigned = new SamlTokenImpl(id, subject, startTime.getTime(), expirationTime.getTime(),
            renewable, delegable, holderCertificate, delegates == null ? Collections.<TokenDelegate>emptyList() : delegates,
            null);
      Signature s = Signature.getInstance(SIGNATURE_ALGORITHM);
      s.initSign(issuerKey);
      s.update(unsigned.signedContent().getBytes(StandardCharsets.UTF_8));
      String sig = Base64.getEncoder().encodeToString(s.sign());
      return new SamlTokenImpl(id, subject, unsigned.startTime, unsigned.expirationTime, renewable, delegable,
            holderCertificate, unsigned.delegationChain, sig);
   }

   /** A delegation step, for issuing delegated tokens. */
   public static TokenDelegate delegate(PrincipalId subject, Date date) {
      return new Delegate(subject, date);
   }

   /** Parses and checks a token (signature by one of the signing certificates, validity period). */
   public static SamlTokenImpl parse(String xml, X509Certificate[] signingCerts) throws InvalidTokenException {
      // Tokens here are the single element that toXml writes, signed with plain SHA256withRSA over
      // signedContent(), unlike the SSO client, whose tokens are SAML 2.0 assertions carrying XML
      // signatures; a genuine token from the token service is rejected here as "Not a token" or
      // "Malformed token".
      SamlTokenImpl token;
      try {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
         Element e = doc.getDocumentElement();
         if (!"SamlToken".equals(e.getTagName())) {
            throw new InvalidTokenException("Not a token: " + e.getTagName());
         }
         List<TokenDelegate> delegates = new ArrayList<>();
         NodeList nodes = e.getElementsByTagName("Delegate");
         for (int i = 0; i < nodes.getLength(); i++) {
            Element d = (Element) nodes.item(i);
            delegates.add(new Delegate(new PrincipalId(d.getAttribute("subject"), d.getAttribute("domain")),
                  new Date(Long.parseLong(d.getAttribute("date")))));
         }
         String holder = e.getAttribute("holderCertificate");
         X509Certificate holderCert = holder.isEmpty() ? null : (X509Certificate) CertificateFactory
               .getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(holder)));
         token = new SamlTokenImpl(e.getAttribute("id"),
               new PrincipalId(e.getAttribute("subject"), e.getAttribute("domain")),
               Long.parseLong(e.getAttribute("startTime")), Long.parseLong(e.getAttribute("expirationTime")),
               Boolean.parseBoolean(e.getAttribute("renewable")), Boolean.parseBoolean(e.getAttribute("delegable")),
               holderCert, delegates, e.getAttribute("signature"));
      } catch (InvalidTokenException ex) {
         throw ex;
      } catch (Exception ex) {
         throw new InvalidTokenException("Malformed token", ex);
      }
      token.verify(signingCerts);
      return token;
   }

   /** Checks the signature against the signing certificates and the validity period against now. */
   public void verify(X509Certificate[] signingCerts) throws InvalidTokenException {
      boolean signed = false;
      if (signingCerts != null && signature != null && !signature.isEmpty()) {
         byte[] sig = Base64.getDecoder().decode(signature);
         for (X509Certificate cert : signingCerts) {
            try {
               Signature s = Signature.getInstance(SIGNATURE_ALGORITHM);
               s.initVerify(cert.getPublicKey());
               s.update(signedContent().getBytes(StandardCharsets.UTF_8));
               if (s.verify(sig)) {
                  signed = true;
                  break;
               }
            } catch (GeneralSecurityException ex) {
               // try the next certificate
            }
         }
      }
      if (!signed) {
         throw new InvalidTokenException("Token " + id + " is not signed by the token service");
      }
      long now = System.currentTimeMillis();
      if (now < startTime || now >= expirationTime) {
         throw new InvalidTokenException("Token " + id + " is not valid now");
      }
   }

   /** The text the token service signs. */
   public String signedContent() {
      StringBuilder sb = new StringBuilder();
      sb.append(id).append('|').append(subject.getName()).append('|').append(subject.getDomain()).append('|')
            .append(startTime).append('|').append(expirationTime).append('|').append(renewable).append('|')
            .append(delegable).append('|').append(encodedHolder());
      for (TokenDelegate d : delegationChain) {
         sb.append('|').append(d.getSubject().getName()).append('@').append(d.getSubject().getDomain()).append('@')
               .append(d.getDelegationDate().getTime());
      }
      return sb.toString();
   }

   private String encodedHolder() {
      try {
         return holderCertificate == null ? "" : Base64.getEncoder().encodeToString(holderCertificate.getEncoded());
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public String getId() {
      return id;
   }

   @Override
   public PrincipalId getSubject() {
      return subject;
   }

   @Override
   public Date getStartTime() {
      return new Date(startTime);
   }

   @Override
   public Date getExpirationTime() {
      return new Date(expirationTime);
   }

   @Override
   public boolean isRenewable() {
      return renewable;
   }

   @Override
   public boolean isDelegable() {
      return delegable;
   }

   @Override
   public ConfirmationType getConfirmationType() {
      return holderCertificate == null ? ConfirmationType.BEARER : ConfirmationType.HOLDER_OF_KEY;
   }

   @Override
   public X509Certificate getConfirmationCertificate() {
      return holderCertificate;
   }

   @Override
   public List<TokenDelegate> getDelegationChain() {
      return delegationChain;
   }

   @Override
   public String toXml() {
      try {
         Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         Element e = doc.createElement("SamlToken");
         e.setAttribute("id", id);
         e.setAttribute("subject", subject.getName());
         e.setAttribute("domain", subject.getDomain());
         e.setAttribute("startTime", Long.toString(startTime));
         e.setAttribute("expirationTime", Long.toString(expirationTime));
         e.setAttribute("renewable", Boolean.toString(renewable));
         e.setAttribute("delegable", Boolean.toString(delegable));
         e.setAttribute("holderCertificate", encodedHolder());
         e.setAttribute("signature", signature == null ? "" : signature);
         for (TokenDelegate d : delegationChain) {
            Element de = doc.createElement("Delegate");
            de.setAttribute("subject", d.getSubject().getName());
            de.setAttribute("domain", d.getSubject().getDomain());
            de.setAttribute("date", Long.toString(d.getDelegationDate().getTime()));
            e.appendChild(de);
         }
         doc.appendChild(e);
         StringWriter w = new StringWriter();
         javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
         t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         t.transform(new DOMSource(doc), new StreamResult(w));
         return w.toString();
      } catch (Exception ex) {
         throw new IllegalStateException("Cannot write token " + id, ex);
      }
   }

   @Override
   public String toString() {
      return "SamlToken[" + id + ", " + subject + ", " + getConfirmationType() + ", expires " + getExpirationTime() + "]";
   }
}
