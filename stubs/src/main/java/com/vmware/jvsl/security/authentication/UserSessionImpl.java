/* Stand-in for the security library's snapshot of a logged-in user's session. */
package com.vmware.jvsl.security.authentication;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UserSessionImpl implements UserSession {
   private final String key;
   private final String userName;
   private final Object fullName;
   private final Calendar loginTime;
   private final Calendar lastActiveTime;
   private final String locale;
   private ManagedObjectReference[] remoteServers;
   private final String messageLocale;
   private final boolean loggedOut;
   private final Set<String> runningOps;

   public UserSessionImpl(String key, String userName, Object fullName, Calendar loginTime,
         Calendar lastActiveTime, String locale, ManagedObjectReference[] remoteServers, String messageLocale,
         boolean loggedOut, String[] runningOps) {
      this.key = key;
      this.userName = userName;
      this.fullName = fullName;
      this.loginTime = loginTime;
      this.lastActiveTime = lastActiveTime;
      this.locale = locale;
      this.remoteServers = remoteServers;
      this.messageLocale = messageLocale;
      this.loggedOut = loggedOut;
      this.runningOps = runningOps == null ? Collections.<String>emptySet()
            : new HashSet<>(Arrays.asList(runningOps));
   }

   @Override
   public String getKey() {
      return key;
   }

   @Override
   public String getUserName() {
      return userName;
   }

   public Object getFullName() {
      return fullName;
   }

   public Calendar getLoginTime() {
      return loginTime;
   }

   public Calendar getLastActiveTime() {
      return lastActiveTime;
   }

   @Override
   public String getLocale() {
      return locale;
   }

   public String getMessageLocale() {
      return messageLocale;
   }

   public boolean isLoggedOut() {
      return loggedOut;
   }

   @Override
   public ManagedObjectReference[] getRemoteServers() {
      return remoteServers;
   }

   @Override
   public void setRemoteServers(ManagedObjectReference[] remoteServers) {
      this.remoteServers = remoteServers;
   }

   /** A logged-out session may not start operations; an operation already running may go on. */
   @Override
   public boolean isEligibleForOperation(String operationId) {
      return !loggedOut || runningOps.contains(operationId);
   }
}
