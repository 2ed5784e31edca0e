/* Stand-in for the replication server's generated API (hms): UserSession, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

/**
 * Holds a user session's key, names, locales, login and last-active times and server references in
 * public fields, with unchecked setters.
 */
public class UserSession {
   public String fullName;
   public ManagedObjectReference[] hmsServers;
   public String key;
   public Calendar lastActiveTime;
   public String locale;
   public Calendar loginTime;
   public String messageLocale;
   public String userName;

   public String getFullName() {
      return fullName;
   }
   public void setFullName(String fullName) {
      this.fullName = fullName;
   }
   public ManagedObjectReference[] getHmsServers() {
      return hmsServers;
   }
   public void setHmsServers(ManagedObjectReference[] hmsServers) {
      this.hmsServers = hmsServers;
   }
   public String getKey() {
      return key;
   }
   public void setKey(String key) {
      this.key = key;
   }
   public Calendar getLastActiveTime() {
      return lastActiveTime;
   }
   public void setLastActiveTime(Calendar lastActiveTime) {
      this.lastActiveTime = lastActiveTime;
   }
   public String getLocale() {
      return locale;
   }
   public void setLocale(String locale) {
      this.locale = locale;
   }
   public Calendar getLoginTime() {
      return loginTime;
   }
   public void setLoginTime(Calendar loginTime) {
      this.loginTime = loginTime;
   }
   public String getMessageLocale() {
      return messageLocale;
   }
   public void setMessageLocale(String messageLocale) {
      this.messageLocale = messageLocale;
   }
   public String getUserName() {
      return userName;
   }
   public void setUserName(String userName) {
      this.userName = userName;
   }
}
