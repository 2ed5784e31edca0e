/* Stand-in for the replication server's generated API (hms): SessionManager, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.hms.fault.AlreadyLoggedIn;
import com.vmware.vim.binding.hms.fault.CannotVerifyCredentialsFault;
import com.vmware.vim.binding.hms.remote.fault.ConnectionFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.vmomi.core.Future;

public interface SessionManager extends ManagedObject {
   UserSession login(ManagedObjectReference peer, String peerToken, String locale) throws InvalidLogin, AlreadyLoggedIn, CannotVerifyCredentialsFault;
   UserSession loginByVcSessionId(String vcSessionId, String username, String locale) throws InvalidLogin, AlreadyLoggedIn, CannotVerifyCredentialsFault;
   UserSession loginSite(String peerHmsUuid, String locale) throws InvalidLogin, AlreadyLoggedIn;
   void remoteCheckSession(String sessionId, String username) throws InvalidLogin;
   void logout();
   @com.vmware.vim.binding.vmodl.wsdlName("HmsSessionManagerLoginPeerByToken")
   UserSession remoteLoginPeerByToken(String delegatedToken, String locale);
   void checkCurrentSessionHealth();
   String remoteSetPeerAuthRequest(ManagedObjectReference peer, SessionManager.PeerAuthRequestSpec authSpec, String sessionId) throws ManagedObjectNotFound;
   void getCurrentSession(Future<UserSession> responseFuture);
   void getCurrentSessionInternal(Future<UserSession> f_);
   void checkCurrentSessionHealth(Future<Void> _f);
   void getDefaultLocale(Future<String> f_);
   void getDefaultLocaleInternal(Future<String> f_);
   void getSessions(Future<UserSession[]> f_);
   void getSessionsInternal(Future<UserSession[]> f_);
   void getSupportedLocaleList(Future<String[]> f_);
   void getSupportedLocaleListInternal(Future<String[]> f_);
   void getUserSessionPage(int start_, int count_, Future<SessionManager.UserSessionPage> f_);
   void remoteCheckSession(String clientSessionIdHash, String userName, Future<Void> _f);
   void loginSite(String optionalLocale, String peerHmsUuid, Future<UserSession> f_);
   void loginHmsServerByVcSessionId(ManagedObjectReference site, String userName, String vcSessionId, String optionalLocale, Future<UserSession> f_);
   void logout(Future<Void> f_);
   void logoutHmsServer(ManagedObjectReference site, Future<Void> f_);
   void setLocale(String optionalLocale, Future<Void> f_);
   void terminate(String[] sessionKey, Future<Void> future);
   void login(ManagedObjectReference peer, String peerItemId, String locale, Future<UserSession> f_);
   void loginByVcSessionId(String vcSessionId, String userName, String optionalLocale, Future<UserSession> responseFuture);
   void debug(String[] query, Object[] params, Future<String[]> _f);
   void loginHmsServerByToken(ManagedObjectReference site, String ticket, String locale, Future<UserSession> f_);
   @com.vmware.vim.binding.vmodl.wsdlName("HmsSessionManagerLoginPeerByToken")
   void remoteLoginPeerByToken(String ticket, String locale, Future<UserSession> f_);
   void createPeerAuthRequest(ManagedObjectReference site, SessionManager.PeerAuthRequestSpec spec, Future<String> f_);
   void remoteSetPeerAuthRequest(ManagedObjectReference site, SessionManager.PeerAuthRequestSpec spec, String authRequestId, Future<String> f_);
   void getAuthRequest(String authRequestId, Future<SessionManager.PeerAuthRequestSpec> f_);
   UserSession[] getSessions();
   UserSession getCurrentSession();
   String[] getSupportedLocaleList();
   String getDefaultLocale();
   UserSession[] getSessionsInternal();
   SessionManager.UserSessionPage getUserSessionPage(int start, int count);
   UserSession getCurrentSessionInternal();
   UserSession loginHmsServerByVcSessionId(ManagedObjectReference site, String userName, String vcSessionId, String locale) throws InvalidLogin, AlreadyLoggedIn, CannotVerifyCredentialsFault;
   void logoutHmsServer(ManagedObjectReference site);
   String[] debug(String[] strings, Object[] obj) throws NotAuthenticated;
   void terminate(String[] sessionId);
   void setLocale(String locale);
   String[] getSupportedLocaleListInternal();
   String getDefaultLocaleInternal();
   UserSession loginHmsServerByToken(ManagedObjectReference site, String delegatedToken, String locale) throws InvalidLogin, AlreadyLoggedIn;
   String createPeerAuthRequest(ManagedObjectReference peer, SessionManager.PeerAuthRequestSpec authSpec) throws ManagedObjectNotFound, ConnectionFault, NotSupported, HmsServerNotRegistered;
   SessionManager.PeerAuthRequestSpec getAuthRequest(String authRequestId) throws NotFound, InvalidLogin, ConnectionFault;

   public static class PeerAuthRequestSpec {
      public String authResponseEndpoint;

      public String getAuthResponseEndpoint() {
         return authResponseEndpoint;
      }
      public void setAuthResponseEndpoint(String authResponseEndpoint) {
         this.authResponseEndpoint = authResponseEndpoint;
      }
   }

   public static class UserSessionPage {
      public int requestedCount;
      public UserSession[] sessions;
      public int startPosition;
      public int totalCount;

      public int getRequestedCount() {
         return requestedCount;
      }
      public void setRequestedCount(int requestedCount) {
         this.requestedCount = requestedCount;
      }
      public UserSession[] getSessions() {
         return sessions;
      }
      public void setSessions(UserSession[] sessions) {
         this.sessions = sessions;
      }
      public int getStartPosition() {
         return startPosition;
      }
      public void setStartPosition(int startPosition) {
         this.startPosition = startPosition;
      }
      public int getTotalCount() {
         return totalCount;
      }
      public void setTotalCount(int totalCount) {
         this.totalCount = totalCount;
      }
   }
}
