/* Stand-in for the virtualization API binding type UserSession: data object (plain bean) */

package com.vmware.vim.binding.vim;

/**
 * The public UserSession also records the client IP address, user agent and call count, which this
 * stub omits.
 */
public class UserSession {
   public String key;
   public String userName;
   public String fullName;
   public java.util.Calendar loginTime;
   public java.util.Calendar lastActiveTime;
   public String locale;
   public String messageLocale;
   public String getKey() { return key; }
   public void setKey(String key) { this.key = key; }
   public String getUserName() { return userName; }
   public void setUserName(String userName) { this.userName = userName; }
   public String getFullName() { return fullName; }
   public void setFullName(String fullName) { this.fullName = fullName; }
   public java.util.Calendar getLoginTime() { return loginTime; }
   public void setLoginTime(java.util.Calendar loginTime) { this.loginTime = loginTime; }
   public java.util.Calendar getLastActiveTime() { return lastActiveTime; }
   public void setLastActiveTime(java.util.Calendar lastActiveTime) { this.lastActiveTime = lastActiveTime; }
   public String getLocale() { return locale; }
   public void setLocale(String locale) { this.locale = locale; }
   public String getMessageLocale() { return messageLocale; }
   public void setMessageLocale(String messageLocale) { this.messageLocale = messageLocale; }
}
