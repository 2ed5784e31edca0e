/*
 * Holds one logged-in user's session state on top of the UserSession binding. It adds per-session
 * objects, a link to the VLSI session, a cache that maps code challenges to verifiers, and a set
 * of running operation ids. setSessionInfo captures the client session hash and the VLSI session;
 * without it, sessionClosed skips the VlsiSessionUtil call. Closing is gated by canBeClosed: while
 * operations registered by onTaskStarted have not been removed by onTaskCompleted, sessionClosed
 * leaves the closed flag false. Fields read across threads are volatile, and the shared
 * collections are synchronized wrappers.
 */
package com.vmware.hms.security.authentication;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.jvsl.security.authorization.RequestInfo;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hms.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HmsUserSession extends UserSession implements SessionObject,
      com.vmware.jvsl.security.authentication.UserSession {

    private static final Logger log = LoggerFactory.getLogger(HmsUserSession.class);

    public static final String REMOTE_SESSIONS_KEY = "remote-sessions";

    private static final long serialVersionUID = 1L;

    /**
     * Holds named objects attached to the session; getRemoteSessionsMap keeps its map here under
     * REMOTE_SESSIONS_KEY.
     */
    private final Map<String, Object> sessionObjects;
    private String peerHmsUuid;

    /**
     * Bounded to 1000 entries, and each entry is dropped 30 minutes after its last access (see
     * createCodeChallengeCache).
     */
    private final Cache<String, String> codeChallengeToVerifierCache;
    private volatile String clientSessionIdHash;

    private volatile boolean closed = false;

    private volatile Session vlsiSession;

    private volatile boolean loggedOut = false;

    /**
     * Because this is a Set, starting the same id twice counts once, and a single completion
     * removes it.
     */
    private final Set<String> runningOps = Collections.synchronizedSet(new HashSet<>());

    public HmsUserSession() {
        sessionObjects = Collections.synchronizedMap(new HashMap<>());
        codeChallengeToVerifierCache = createCodeChallengeCache();
    }

    /**
     * Copies the binding fields from an existing UserSession. peerHmsUuid, the session info and
     * the running operations are not copied, and sessionObjects and the cache are new instances
     * rather than shared with the source.
     */
    public HmsUserSession(UserSession userSession) {
        this.key = userSession.key;
        this.userName = userSession.userName;
        this.fullName = userSession.fullName;
        this.loginTime = userSession.loginTime;
        this.lastActiveTime = userSession.lastActiveTime;
        this.hmsServers = userSession.hmsServers;
        this.locale = userSession.locale;
        this.messageLocale = userSession.messageLocale;
        sessionObjects = Collections.synchronizedMap(new HashMap<>());
        codeChallengeToVerifierCache = createCodeChallengeCache();
    }

    public void setSessionInfo(RequestInfo ri) {
        this.clientSessionIdHash = ri.sessionIdHash;
        this.vlsiSession = ri.vlsiSession;
    }

    public String getClientSessionIdHash() {
        return this.clientSessionIdHash;
    }

    /**
     * Builds the field dump used by toString. The key is the only field passed through StringUtil
     * before it is appended. The null checks on the times make a missing value print as null
     * instead of throwing.
     */
    protected StringBuilder toSafeString() {
        StringBuilder objString = new StringBuilder(360);
        objString.append(UserSession.class.getName());
        objString.append(":\n");
        objString.append("key = ");
        objString.append(StringUtil.obfuscate(key));
        objString.append(":\n");
        objString.append("sessionID=");
        objString.append(clientSessionIdHash);
        objString.append(",\n");
        objString.append("userName = ");
        objString.append(userName);
        objString.append(",\n");
        objString.append("fullName = ");
        objString.append(fullName);
        objString.append(",\n");
        objString.append("loginTime = ");
        objString.append(loginTime != null ? loginTime.getTime() : null);
        objString.append(",\n");
        objString.append("lastActiveTime = ");
        objString.append(lastActiveTime != null ? lastActiveTime.getTime() : null);
        objString.append(",\n");
        objString.append("peerHmsUuid = ");
        objString.append(peerHmsUuid);
        objString.append(",\n");
        objString.append("hmsServers = ");
        objString.append(hmsServers);
        objString.append(",\n");
        objString.append("locale = ");
        objString.append(locale);
        objString.append(",\n");
        objString.append("messageLocale = ");
        objString.append(messageLocale);
        objString.append(",\n");
        objString.append("closed = ");
        objString.append(closed);
        objString.append(",\n");
        objString.append("loggedOut = ");
        objString.append(loggedOut);
        objString.append(",\n");
        objString.append("runningOps = ");
        objString.append(Arrays.toString(runningOps.toArray()));
        return objString;
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        // Output is the class name plus the hex hash code, then the field dump, then one indented
        // block per session object.
        res.append(this.getClass().getName() + "@" + Integer.toHexString(hashCode()));
        res.append(":["); //$NON-NLS-1$
        res.append(StringUtil.newLine);

        res.append(toSafeString().toString());
        res.append(StringUtil.newLine);

        for (Map.Entry<String, Object> entry : getSessionObjects().entrySet()) {
            res.append(entry.getKey());
            res.append(StringUtil.newLine);
            res.append(StringUtil.indent(entry.getValue().toString(), 1, true));
            res.append(StringUtil.newLine);
        }
        res.append(']');
        return res.toString();
    }

    @Override
    public Map<String, Object> getSessionObjects() {
        return sessionObjects;
    }

    @SuppressWarnings("unchecked")
    public Map<String, RemoteUserSession> getRemoteSessionsMap() {
        Map<String, Object> sessionObjects = getSessionObjects();
        Map<String, RemoteUserSession> sessionsMap =
               (Map<String, RemoteUserSession>) sessionObjects.get(REMOTE_SESSIONS_KEY);
        if (sessionsMap == null) {
            sessionsMap = Collections.synchronizedMap(new HashMap<String, RemoteUserSession>());
            Map<String, RemoteUserSession> existing =
                   (Map<String, RemoteUserSession>) sessionObjects.putIfAbsent(REMOTE_SESSIONS_KEY, sessionsMap);
            if (existing != null) {
                sessionsMap = existing;
            }
        }
        return sessionsMap;
    }

    public String getPeerHmsUuid() {
        return peerHmsUuid;
    }

    public void setPeerHmsUuid(String peerHmsUuid) {
        this.peerHmsUuid = peerHmsUuid;
    }

    @Override
    public void sessionClosed() {
        log.debug("Closing user session: " + clientSessionIdHash);

        // vlsiSession stays null until setSessionInfo runs. This call happens even when the
        // session cannot close yet.
        if (vlsiSession != null) {
            VlsiSessionUtil.setSessionObject(vlsiSession, this, log, "", true);
        }

        // While operations are still running, closed stays false and the method returns quietly.
        // onTaskCompleted does not set closed afterwards.
        if(!canBeClosed()){
            return;
        }

        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Always throws UnsupportedOperationException; this class does not track remote servers.
     */
    @Override
    public ManagedObjectReference[] getRemoteServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRemoteServers(ManagedObjectReference[] remoteServers) {
        throw new UnsupportedOperationException();
    }

    public boolean isLoggedOut() {
        return loggedOut;
    }

    public void setLoggedOut(boolean value) {
        this.loggedOut = value;
    }

    public String[] getRunningOps() {
        return runningOps.toArray(new String[0]);
    }

    /**
     * Always throws RuntimeException, so callers cannot use it to check an operation.
     */
    @Override
    public boolean isEligibleForOperation(String operationId){
        throw new RuntimeException("Not implemented");
    }

    /**
     * Example: after onTaskStarted("a") and onTaskStarted("b"), the size is 2, so this logs at
     * debug level and returns false. After both onTaskCompleted calls, the size is 0 and it
     * returns true.
     */
    public boolean canBeClosed(){
        int numRunningOps = runningOps.size();

        if(numRunningOps > 0){
            log.debug("Session " + clientSessionIdHash + " cannot be closed because there are: " +
                    numRunningOps + " running tasks.");
        }

        return numRunningOps == 0;
    }

    /**
     * Nulls are rejected up front with a clear message, since the Guava cache cannot hold null
     * keys or values.
     */
    public void addCodeVerifier(String codeChallenge, String codeVerifier) {
        if (codeChallenge == null || codeVerifier == null) {
            throw new IllegalArgumentException("Code verifier or code challenge is null");
        }
        codeChallengeToVerifierCache.put(codeChallenge, codeVerifier);
    }

    /**
     * Returns null if the challenge was never added, was invalidated, or has expired or been
     * evicted. A successful read counts as an access and restarts the 30-minute window.
     */
    public String getCodeVerifier(String codeChallenge) {
        if (codeChallenge == null) {
            throw new IllegalArgumentException("Code challenge is null");
        }
        return codeChallengeToVerifierCache.getIfPresent(codeChallenge);
    }

    /**
     * After this, getCodeVerifier returns null for this challenge.
     */
    public void invalidateCodeVerifier(String codeChallenge) {
        codeChallengeToVerifierCache.invalidate(codeChallenge);
    }

    private Cache<String, String> createCodeChallengeCache() {
        return CacheBuilder.newBuilder().maximumSize(1000).expireAfterAccess(30, TimeUnit.MINUTES).build();
    }

    /**
     * Null ids are ignored here and in onTaskCompleted, so they never count toward canBeClosed.
     */
    public void onTaskStarted(String operationId){
        if(operationId == null){
            return;
        }

        runningOps.add(operationId);
    }

    public void onTaskCompleted(String operationId){
        if(operationId == null){
            return;
        }

        runningOps.remove(operationId);
    }
}
