/* Stand-in for the security library's session based authorizer: a call is allowed when its method is
 * one of the methods granted to everybody, or when the call has a user session and the user holds
 * each required privilege on the required object (privileges on objects that carry no permissions of
 * their own are checked on the inventory root). */
package com.vmware.jvsl.security.authorization;

import com.vmware.jvsl.security.authentication.SystemSession;
import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.security.authentication.UserSessionLookup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.Authorizer;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionAuthorizer implements Authorizer {
   private static final Logger log = LoggerFactory.getLogger("jvsl.security.authorization");

   private final PrivilegeSupplier privilegeSupplier;
   private final Set<String> grantedMethods;
   private final PermissionsTargetValidator targetValidator;
   private final UserSessionLookup sessionLookup;
   private volatile boolean initialized;

   public SessionAuthorizer(PrivilegeSupplier privilegeSupplier, Set<String> grantedMethods,
         PermissionsTargetValidator targetValidator, UserSessionLookup sessionLookup) {
      this.privilegeSupplier = privilegeSupplier;
      this.grantedMethods = grantedMethods == null ? Collections.<String>emptySet()
            : Collections.unmodifiableSet(new HashSet<>(grantedMethods));
      this.targetValidator = targetValidator;
      this.sessionLookup = sessionLookup;
   }

   /** Starts answering; until then only granted methods pass. */
   public void init() {
      initialized = true;
      log.info("Session authorizer initialized with {} granted methods", grantedMethods.size());
   }

   public UserSessionLookup getSessionLookup() {
      return sessionLookup;
   }

   /** Whether the activation's method may be called without a session ("Type.method" names). */
   public boolean isGranted(Activation activation) {
      ManagedMethod method = activation.getMethod();
      if (method == null || activation.getTarget() == null || activation.getTarget()._getRef() == null) {
         return false;
      }
      String type = activation.getTarget()._getRef().getType();
      String name = method.getName();
      if (grantedMethods.contains(type + "." + name) || grantedMethods.contains(type + "." + method.getWsdlName())) {
         return true;
      }
      if (name != null && !name.isEmpty()) {
         String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
         return grantedMethods.contains(type + "." + getter);
      }
      return false;
   }

   @Override
   public void authorize(Activation activation, List<MoRefPrivilege> privileges, Authorizer.Future future) {
      if (isGranted(activation)) {
         future.setAuthorized();
         return;
      }
      UserSession session = sessionLookup.findUserSession(activation);
      if (session == null) {
         future.setSecurityError(securityError("The call has no authenticated session"));
         return;
      }
      if (session instanceof SystemSession) {
         future.setAuthorized();
         return;
      }
      if (!initialized) {
         future.setSecurityError(securityError("Authorization is not initialized yet"));
         return;
      }
      try {
         for (MoRefPrivilege required : privileges) {
            if (!holds(session.getUserName(), required.getMoRef(), required.getPrivilege())) {
               future.setSecurityError(securityError("User " + session.getUserName() + " lacks privilege "
                     + required.getPrivilege() + " on " + required.getMoRef()));
               return;
            }
         }
         future.setAuthorized();
      } catch (RuntimeException e) {
         log.warn("Privilege check failed for user {}", session.getUserName(), e);
         SecurityError error = securityError("Cannot check the privileges of " + session.getUserName());
         error.setFaultCause(e);
         future.setSecurityError(error);
      }
   }

   /** Whether the user holds the privilege on the object ("System.Anonymous" is held by everyone). */
   public boolean holds(String user, ManagedObjectReference target, String privilege) {
      if (privilege == null || "System.Anonymous".equals(privilege)) {
         return true;
      }
      if (target == null || !targetValidator.isValidTarget(target.getType())) {
         return privilegeSupplier.getPrivileges(user).has(privilege);
      }
      return privilegeSupplier.getPrivileges(target, user).contains(privilege);
   }

   static SecurityError securityError(String message) {
      SecurityError error = new SecurityError();
      error.setMessage(message);
      return error;
   }
}
