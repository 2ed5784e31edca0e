/* Stand-in host program (see HostStandIn): the service-API service-account management service. An
 * administrator (valid token of the user the program was started with) creates, deletes and resets the
 * password of service accounts; an account is a local SSO principal (found by principal discovery) that
 * logs in to the token service with the password generated here. */
package com.vmware.vim.standin;

import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.svcaccountmgmt.Password;
import com.vmware.vcenter.svcaccountmgmt.PasswordTypes;
import com.vmware.vcenter.svcaccountmgmt.ServiceAccount;
import com.vmware.vcenter.svcaccountmgmt.ServiceAccountTypes;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.security.SecureRandom;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ServiceAccountStandIn {
   private static final Logger log = LoggerFactory.getLogger(ServiceAccountStandIn.class);
   private static final SecureRandom RANDOM = new SecureRandom();

   private final Sts sts;
   private final SsoAdminStandIn ssoAdmin;

   ServiceAccountStandIn(Sts sts, SsoAdminStandIn ssoAdmin) {
      this.sts = sts;
      this.ssoAdmin = ssoAdmin;
   }

   /** Each service-API service is served as the object typed by the interface's simple name, id its full name. */
   void register(CallPipeline p) {
      p.register(ServiceAccount.class, new ManagedObjectReference(ServiceAccount.class.getSimpleName(),
            ServiceAccount.class.getName()), new Accounts());
      p.register(Password.class, new ManagedObjectReference(Password.class.getSimpleName(), Password.class.getName()),
            new Passwords());
   }

   private static String newPassword() {
      byte[] b = new byte[18];
      RANDOM.nextBytes(b);
      return Base64.getEncoder().encodeToString(b);
   }

   public final class Accounts {
      public ServiceAccountTypes.OutputSpec create(ServiceAccountTypes.CreateSpec spec) {
         ssoAdmin.requireAdmin();
         String name = spec == null ? null : spec.getAccountName();
         if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("accountName");
         }
         if (!ssoAdmin.addServiceAccount(name, "service account " + name)) {
            throw new AlreadyExists("Account " + name + " exists");
         }
         String pw = newPassword();
         sts.setAccountPassword(name, pw);
         log.info("Service account {} created", name);
         ServiceAccountTypes.OutputSpec out = new ServiceAccountTypes.OutputSpec();
         out.setAccountPassword(pw.toCharArray());
         return out;
      }

      public void delete(ServiceAccountTypes.DeleteSpec spec) {
         ssoAdmin.requireAdmin();
         String name = spec == null ? null : spec.getAccountName();
         if (name == null || !ssoAdmin.removeServiceAccount(name)) {
            throw new NotFound("No account " + name);
         }
         sts.setAccountPassword(name, null);
         log.info("Service account {} deleted", name);
      }
   }

   public final class Passwords {
      public PasswordTypes.OutputSpec reset(PasswordTypes.ResetSpec spec) {
         ssoAdmin.requireAdmin();
         String name = spec == null ? null : spec.getAccountName();
         if (name == null || !ssoAdmin.principalNames().contains(name)) {
            throw new NotFound("No account " + name);
         }
         String pw = newPassword();
         sts.setAccountPassword(name, pw);
         PasswordTypes.OutputSpec out = new PasswordTypes.OutputSpec();
         out.setNewPassword(pw.toCharArray());
         return out;
      }
   }
}
