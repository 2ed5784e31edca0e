/*
 * Provides a base SessionManager managed object whose identity is fixed by its constructors, while
 * every SessionManager operation throws the VMODL NotImplemented fault until a subclass overrides
 * it. These operations cover session and locale queries, the login and logout paths, and peer auth
 * requests. No state is kept beyond what ManagedObjectImpl holds, and the operations never call
 * one another, so a subclass may override any subset in any order.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.ManagedObjectImpl;
import com.vmware.hms.NotInitializedException;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.UserSession;
import com.vmware.vim.binding.hms.fault.AlreadyLoggedIn;
import com.vmware.vim.binding.hms.fault.CannotVerifyCredentialsFault;
import com.vmware.vim.binding.hms.remote.fault.ConnectionFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.binding.vmodl.fault.NotSupported;

/**
 * This TEMPLATE base class is abstract class derives from ManagedObjectImpl and implements
 * HMS SessionManager managed object
 */
public abstract class SessionManagerBase extends ManagedObjectImpl implements SessionManager {

   /**
    * Builds the reference from the SessionManager type and the fixed id "session-manager" with no
    * server GUID, so every instance made through this constructor carries that same id;
    * StatisticsManagerBase instead qualifies its id with a server GUID.
    */
   protected SessionManagerBase() {
      super(new MoRef(SessionManager.class, "session-manager"));
   }

   /**
    * This constructor is for cases when we need to create this MO with a different VMODL type.
    */
   public SessionManagerBase(String moType, String moid, String serverGuid)
         throws NotInitializedException {
      // Hands type, id and server GUID straight to ManagedObjectImpl, whose
      // NotInitializedException passes through to the caller, unlike the protected constructor
      // which declares no checked fault.
      super(moType, moid, serverGuid);
   }

   /*
    * Methods from SessionManager
    */

   public UserSession[] getSessions() {
      // TODO: implement
      throw new NotImplemented();
   }

   /**
    * NotImplemented is thrown unchecked, which is why getters like this one compile without a
    * throws clause while still failing every call.
    */
   public UserSession getCurrentSession() {
      // TODO: implement
      throw new NotImplemented();
   }

   public String[] getSupportedLocaleList() {
      // TODO: implement
      throw new NotImplemented();
   }

   public String getDefaultLocale() {
      // TODO: implement
      throw new NotImplemented();
   }

   /**
    * Each Internal getter throws on its own, so overriding getSessions, getCurrentSession,
    * getSupportedLocaleList or getDefaultLocale leaves its Internal twin still throwing; each must
    * be overridden separately.
    */
   public UserSession[] getSessionsInternal() {
      // TODO: implement
      throw new NotImplemented();
   }

   public UserSessionPage getUserSessionPage(int start, int count) {
      // TODO: implement
      throw new NotImplemented();
   }

   public UserSession getCurrentSessionInternal() {
      // TODO: implement
      throw new NotImplemented();
   }

   /**
    * The declared InvalidLogin, AlreadyLoggedIn and CannotVerifyCredentialsFault are never thrown
    * by this body; they are the checked faults an override is allowed to raise.
    */
   @Override
   public UserSession login(
      ManagedObjectReference peer,
      String peerToken,
      String locale) throws InvalidLogin, AlreadyLoggedIn, CannotVerifyCredentialsFault
   {
      // TODO: implement
      throw new NotImplemented();
   }

   @Override
   public UserSession loginByVcSessionId(
      String vcSessionId,
      String username,
      String locale) throws InvalidLogin, AlreadyLoggedIn, CannotVerifyCredentialsFault
   {
      // TODO: implement
      throw new NotImplemented();
   }

   /**
    * Declares no CannotVerifyCredentialsFault, so an override cannot raise that checked fault
    * here, unlike login and loginByVcSessionId.
    */
   @Override
   public UserSession loginSite(String peerHmsUuid, String locale)
         throws InvalidLogin, AlreadyLoggedIn {
      // TODO: implement
      throw new NotImplemented();
   }

   /**
    * Returns nothing, so an override can reject a session id and username pair only by throwing
    * the declared InvalidLogin.
    */
   @Override
   public void remoteCheckSession(String sessionId, String username)
         throws InvalidLogin {
      // TODO: implement
      throw new NotImplemented();
   }

   public UserSession loginHmsServerByVcSessionId(
      ManagedObjectReference site,
      String userName,
      String vcSessionId,
      String locale) throws InvalidLogin, AlreadyLoggedIn, CannotVerifyCredentialsFault
   {
      // TODO: implement
      throw new NotImplemented();
   }

   public void logoutHmsServer(ManagedObjectReference site) {
      // TODO: implement
      throw new NotImplemented();
   }

   public String[] debug(String[] strings, Object[] obj) throws NotAuthenticated {
      // TODO: implement
      throw new NotImplemented();
   }

   /**
    * Takes no arguments and declares no checked faults, so an override must act on whatever
    * session context ManagedObjectImpl or the caller supplies.
    */
   @Override
   public void logout() {
      // TODO: implement
      throw new NotImplemented();
   }

   public void terminate(String[] sessionId) {
      // TODO: implement
      throw new NotImplemented();
   }

   public void setLocale(String locale) {
      // TODO: implement
      throw new NotImplemented();
   }

   public String[] getSupportedLocaleListInternal() {
      // TODO: implement
      throw new NotImplemented();
   }

   public String getDefaultLocaleInternal() {
      // TODO: implement
      throw new NotImplemented();
   }

   public UserSession loginHmsServerByToken(
      ManagedObjectReference site,
      String delegatedToken,
      String locale) throws InvalidLogin, AlreadyLoggedIn {
      // TODO: implement
      throw new NotImplemented();
   }

   @Override
   public UserSession remoteLoginPeerByToken(
      String delegatedToken,
      String locale)
   {
      // TODO: implement
      throw new NotImplemented();
   }

   @Override
   public void checkCurrentSessionHealth(){
      // TODO: implement
      throw new NotImplemented();
   }

   /**
    * Declares four checked faults, the widest set in this class, so callers must handle
    * ManagedObjectNotFound, ConnectionFault, NotSupported and HmsServerNotRegistered even though
    * this body throws only NotImplemented.
    */
   public String createPeerAuthRequest(
         ManagedObjectReference peer,
         PeerAuthRequestSpec authSpec)
      throws ManagedObjectNotFound, ConnectionFault, NotSupported, HmsServerNotRegistered {
      // TODO: implement
      throw new NotImplemented();
   }

   @Override
   public String remoteSetPeerAuthRequest(
         ManagedObjectReference peer,
         PeerAuthRequestSpec authSpec,
         String sessionId)
      throws ManagedObjectNotFound {
      // TODO: implement
      throw new NotImplemented();
   }

   /**
    * Looks up a request by its string id, the type of value createPeerAuthRequest and
    * remoteSetPeerAuthRequest return; this body throws before any lookup.
    */
   public PeerAuthRequestSpec getAuthRequest(String authRequestId) throws NotFound, InvalidLogin,
         ConnectionFault {
      // TODO: implement
      throw new NotImplemented();
   }
}
