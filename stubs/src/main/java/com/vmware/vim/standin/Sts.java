/* Stand-in host program (see HostStandIn): the SSO token service. It issues tokens (the signed XML of
 * SamlTokenImpl) to the user and password the program was started with, to solution users registered
 * through the SSO admin service (request signed with the key of their registered certificate), and
 * for a valid token presented with a signature by its holder (act-as, renewal, delegation to a named
 * service, which is added to the token's delegation chain); anything else is
 * refused with InvalidCredentials. It also checks the tokens other services are called with. */
package com.vmware.vim.standin;

import com.vmware.vim.binding.sso.SecurityTokenService;
import com.vmware.vim.binding.sso.SecurityTokenService.TokenRequest;
import com.vmware.vim.binding.sso.fault.InvalidCredentials;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SamlTokenImpl;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Sts {
   private static final Logger log = LoggerFactory.getLogger(Sts.class);
   private static final long SIGNED_REQUEST_VALIDITY_MILLIS = TimeUnit.MINUTES.toMillis(5);
   private static final long DEFAULT_LIFETIME_SECONDS = TimeUnit.MINUTES.toSeconds(30);

   /** The registered solution users, by certificate. */
   interface SolutionUsers {
      /** The name of the solution user registered with this certificate, or null. */
      String findByCertificate(X509Certificate cert);
   }

   private final String userName;
   private final String password;
   private final String domain;
   private final HostStandIn.Keys signing;
   private volatile SolutionUsers solutionUsers = cert -> null;

   Sts(String user, String password, HostStandIn.Keys signing) {
      this.password = password;
      this.signing = signing;
      int at = user.indexOf('@');
      this.userName = at < 0 ? user : user.substring(0, at);
      this.domain = at < 0 ? "standin.local" : user.substring(at + 1);
   }

   void setSolutionUsers(SolutionUsers solutionUsers) {
      this.solutionUsers = solutionUsers;
   }

   String getDomain() {
      return domain;
   }

   X509Certificate getSigningCertificate() {
      return signing.cert;
   }

   /** Whether the name (with or without domain) is the user the program was started with. */
   boolean isAdmin(String name) {
      if (name == null) {
         return false;
      }
      String n = name;
      int at = n.indexOf('@');
      if (at < 0) {
         at = n.indexOf('\\');
         if (at >= 0) {
            String d = n.substring(0, at);
            n = n.substring(at + 1);
            return n.equalsIgnoreCase(userName) && d.equalsIgnoreCase(domain);
         }
         return n.equalsIgnoreCase(userName);
      }
      return n.substring(0, at).equalsIgnoreCase(userName) && n.substring(at + 1).equalsIgnoreCase(domain);
   }

   /** Whether the user name and password are those the program was started with. */
   boolean checkPassword(String name, String pw) {
      return isAdmin(name) && password.equals(pw);
   }

   /** The passwords of the service accounts, by account name (without domain). */
   private final Map<String, String> accountPasswords = new ConcurrentHashMap<>();

   void setAccountPassword(String account, String pw) {
      if (pw == null) {
         accountPasswords.remove(account);
      } else {
         accountPasswords.put(account, pw);
      }
   }

   /** The service account the name and password log in as (without domain), or null. */
   private String accountOf(String name, String pw) {
      if (name == null || pw == null) {
         return null;
      }
      int at = name.indexOf('@');
      if (at >= 0 && !name.substring(at + 1).equalsIgnoreCase(domain)) {
         return null;
      }
      String account = at < 0 ? name : name.substring(0, at);
      return pw.equals(accountPasswords.get(account)) ? account : null;
   }

   PrincipalId adminPrincipal() {
      return new PrincipalId(userName, domain);
   }

   /** The token (XML) checked against the signing certificate; null when there is none or it is invalid. */
   SamlToken verify(String xml) {
      if (xml == null || xml.isEmpty()) {
         return null;
      }
      try {
         return SamlTokenImpl.parse(xml, new X509Certificate[] { signing.cert });
      } catch (InvalidTokenException e) {
         log.info("Token refused: {}", e.getMessage());
         return null;
      }
   }

   void register(CallPipeline pipeline) {
      pipeline.register(SecurityTokenService.class, "SecurityTokenService", this);
   }

   /** SecurityTokenService.issue */
   public String issue(TokenRequest r) {
      if (r == null) {
         throw invalid("No request");
      }
      PrincipalId subject;
      List<SamlToken.TokenDelegate> delegates = new ArrayList<>();
      if (r.token != null) {
         SamlToken presented = verify(r.token);
         if (presented == null) {
            throw invalid("The presented token is not valid");
         }
         X509Certificate signer = r.certificate != null ? cert(r.certificate) : presented.getConfirmationCertificate();
         checkSignature(r, signer);
         subject = presented.getSubject();
         delegates.addAll(presented.getDelegationChain());
         String requester = signer == null ? null : solutionUsers.findByCertificate(signer);
         if (requester != null && !requester.equals(subject.getName())) {
            if (!presented.isDelegable()) {
               throw invalid("The presented token is not delegable");
            }
            delegates.add(SamlTokenImpl.delegate(new PrincipalId(requester, domain), new Date()));
         }
         if (r.delegateTo != null) {
            // a token delegated to a named service (the service logs in with it on the subject's behalf)
            if (!presented.isDelegable()) {
               throw invalid("The presented token is not delegable");
            }
            delegates.add(SamlTokenImpl.delegate(new PrincipalId(r.delegateTo, domain), new Date()));
         }
      } else if (r.certificate != null) {
         X509Certificate cert = cert(r.certificate);
         checkSignature(r, cert);
         String solution = solutionUsers.findByCertificate(cert);
         if (solution == null) {
            throw invalid("No solution user is registered with this certificate");
         }
         subject = new PrincipalId(solution, domain);
      } else {
         String account = accountOf(r.userName, r.password);
         if (account == null && !checkPassword(r.userName, r.password)) {
            log.info("Token refused for {}: wrong user name or password", r.userName);
            throw invalid("Invalid user name or password");
         }
         subject = account != null ? new PrincipalId(account, domain) : adminPrincipal();
      }
      return sign(subject, r, delegates).toXml();
   }

   /** SecurityTokenService.renew */
   public String renew(TokenRequest r) {
      SamlToken presented = r == null ? null : verify(r.token);
      if (presented == null) {
         throw invalid("The presented token is not valid");
      }
      if (!presented.isRenewable()) {
         throw invalid("The presented token is not renewable");
      }
      X509Certificate signer = presented.getConfirmationCertificate() != null ? presented.getConfirmationCertificate()
            : (r.certificate == null ? null : cert(r.certificate));
      checkSignature(r, signer);
      TokenRequest again = new TokenRequest();
      again.lifetimeSeconds = r.lifetimeSeconds;
      again.renewable = true;
      again.delegable = presented.isDelegable();
      try {
         again.holderOfKeyCertificate = presented.getConfirmationCertificate() == null ? null
               : Base64.getEncoder().encodeToString(presented.getConfirmationCertificate().getEncoded());
      } catch (GeneralSecurityException e) {
         throw invalid("Invalid holder certificate");
      }
      return sign(presented.getSubject(), again, presented.getDelegationChain()).toXml();
   }

   private SamlTokenImpl sign(PrincipalId subject, TokenRequest r, List<SamlToken.TokenDelegate> delegates) {
      long lifetime = r.lifetimeSeconds > 0 ? r.lifetimeSeconds : DEFAULT_LIFETIME_SECONDS;
      long now = System.currentTimeMillis();
      try {
         return SamlTokenImpl.sign("_" + UUID.randomUUID(), subject, new Date(now - 1000),
               new Date(now + TimeUnit.SECONDS.toMillis(lifetime)), r.renewable, r.delegable,
               r.holderOfKeyCertificate == null ? null : cert(r.holderOfKeyCertificate), delegates, signing.key);
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cannot sign a token", e);
      }
   }

   private static void checkSignature(TokenRequest r, X509Certificate signer) {
      if (signer == null || r.signature == null) {
         throw invalid("The request is not signed");
      }
      if (Math.abs(System.currentTimeMillis() - r.timestamp) > SIGNED_REQUEST_VALIDITY_MILLIS) {
         throw invalid("The request's time stamp is out of range");
      }
      try {
         Signature s = Signature.getInstance("SHA256withRSA");
         s.initVerify(signer.getPublicKey());
         s.update(r.signedContent().getBytes(StandardCharsets.UTF_8));
         if (!s.verify(Base64.getDecoder().decode(r.signature))) {
            throw invalid("Wrong request signature");
         }
      } catch (GeneralSecurityException | IllegalArgumentException e) {
         throw invalid("Wrong request signature: " + e.getMessage());
      }
   }

   static X509Certificate cert(String encoded) {
      try {
         String b64 = encoded.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
         return (X509Certificate) CertificateFactory.getInstance("X.509")
               .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
      } catch (GeneralSecurityException | IllegalArgumentException e) {
         throw invalid("Invalid certificate: " + e.getMessage());
      }
   }

   static InvalidCredentials invalid(String message) {
      InvalidCredentials fault = new InvalidCredentials();
      fault.setMessage(message);
      return fault;
   }
}
