/*
 * Builds HmsUserSession objects for two kinds of login: an internal HMS user and an SSO user who
 * holds a delegated SAML token. Both public methods construct the right session subtype and then
 * pass it through buildUserSession. That method stamps the same timestamp onto the login and
 * last-active times, sets name and locale fields, and assigns a key taken from the shared
 * SessionManagerUtils.Sessions bean. The SSO path also gives the session the STS service and the
 * scheduled executor.
 */
package com.vmware.hms.security.authentication;

import com.vmware.hms.cfg.SsoConfigFactory;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * HMS specific user sessions creation facility.
 *
 */
@Configurable
public class UserSessionCreator {
   @Autowired
   protected SsoConfigFactory ssoFactory;

   @Resource(name="scheduledThreadPool")
   protected ScheduledExecutorService scheduledExecutor;

   @Autowired
   SessionManagerUtils.Sessions sessions;

   /**
    * Creates user session for internal HMS user.
    * @param fullName User full name.
    */
   public HmsUserSession createHmsUserSession(String fullName,
                                              String userName,
                                              boolean isAdminLogin,
                                              String supportedLocale) {
      // Internal users get a plain HmsUserSession, and the caller supplies the user name.
      return buildUserSession(new HmsUserSession(), fullName, userName, isAdminLogin, supportedLocale);
   }

   /**
    * Creates user session for SSO user.
    * @param delegatedToken VC delegated SSO token for HMS.
    * @param fullName User full name.
    * @param supportedLocale User's locale
    */
   public HmsUserSession createSsoUserSession(
         PrivateKey solutionKey,
         SamlToken delegatedToken,
         String fullName,
         String supportedLocale) {
      // The SSO session gets the solution key, the delegated token, the STS service from the SSO
      // config factory and the shared scheduled executor.
      HmsUserSession hmsUserSession = new SsoUserSession(
            solutionKey,
            delegatedToken,
            ssoFactory.getStsService(),
            scheduledExecutor, supportedLocale);
      // For SSO logins the user name is the token subject's string form, and the admin flag is
      // always false.
      return buildUserSession(hmsUserSession, fullName, delegatedToken.getSubject().toString(), false, supportedLocale);
   }

   private HmsUserSession buildUserSession(HmsUserSession hmsUserSession,
                                           String fullName,
                                           String userName,
                                           boolean isAdminLogin,
                                           String supportedLocale) {
      // A single Date is taken so that the login time and the last-active time start out
      // identical.
      Date now = new Date();
      String userSessionId = new StringBuilder("userSession").append(now.getTime()).toString();
      hmsUserSession.setKey(userSessionId);
      hmsUserSession.setFullName(fullName);
      // Separate Calendar instances keep login and last-active times independent, so updating last
      // activity later leaves the login time unchanged.
      Calendar loginTime = new GregorianCalendar();
      loginTime.setTime(now);
      hmsUserSession.setLoginTime(loginTime);
      Calendar lastActiveTime = new GregorianCalendar();
      lastActiveTime.setTime(now);
      hmsUserSession.setLastActiveTime(lastActiveTime);
      hmsUserSession.setLocale(supportedLocale);
      hmsUserSession.setMessageLocale(supportedLocale);
      hmsUserSession.setUserName(userName);
      // The key the caller finally sees always comes from the Sessions bean, replacing the
      // timestamp-based key set earlier.
      userSessionId = sessions.generateHmsUserSessionId();
      hmsUserSession.setKey(userSessionId);
      return hmsUserSession;
   }
}
