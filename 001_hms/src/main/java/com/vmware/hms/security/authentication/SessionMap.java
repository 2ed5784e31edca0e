/*
 * Keeps a registry of HMS user sessions and the server views opened for them. All access goes
 * through methods synchronized on the instance. Sessions live in an insertion-ordered map keyed by
 * session id, so the snapshot and toString list them in registration order. Views are cached under
 * a private key pairing a session id with a server object. unregisterSession drops the session
 * together with every view cached for it. registerView and unregisterView add or remove a single
 * pair, and the caller must stop any view it gets back.
 */
package com.vmware.hms.security.authentication;

import com.vmware.jvsl.security.authentication.ServerViewLookup;
import com.vmware.jvsl.security.authentication.ServerViewRegistry;
import com.vmware.jvsl.sessions.net.Server;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.jvsl.util.ArgumentChecker;
import com.vmware.jvsl.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SessionMap contains key-value pairs of HMS user sessions and View objects.
 */
public class SessionMap
        implements ServerViewRegistry, ServerViewLookup {

    /**
     * The logger for this class.
     */
    public static final Logger log = LoggerFactory.getLogger("jvsl.security.authentication." +
            "sessionmap");

    /**
     * A key that pairs a HMS user session and the Server of the View. The key is used in the View
     * map of the SessionMap.
     */
    private class Key {

        /**
         * The Server of this key.
         */
        private final Server<?> server;

        /**
         * The session id of this key.
         */
        private final String hmsUserSessionId;

        /**
         * Creates a new Key instance.
         */
        public Key(String hmsUserSessionId, Server<?> server) {
            // These checks run only with assertions enabled. Otherwise a null id fails later, when
            // hashCode dereferences it.
            assert hmsUserSessionId != null;
            assert server != null;
            this.hmsUserSessionId = hmsUserSessionId;
            this.server = server;
        }

        @Override
        public int hashCode() {
            // The hash combines the id hash times 31 with the server hash. Identical servers
            // therefore always hash alike, which is consistent with the identity test in equals.
            return hmsUserSessionId.hashCode() * 31 + server.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            boolean res = false;
            if (obj instanceof Key) {
                Key k = (Key) obj;
                // Equality needs the same Server instance, compared by reference, and an equal
                // session id string.
                res = equals(k.hmsUserSessionId, k.server);
            }
            return res;
        }

        /**
         * Returns true iff (hmsUserSessionId) is the session id of this key.
         */
        public boolean sessionEquals(String hmsUserSessionId) {
            return StringUtil.equalStrings(this.hmsUserSessionId, hmsUserSessionId);
        }

        /**
         * Returns true iff (hmsUserSessionId, server) are equal to the session id and server of
         * this key.
         */
        private boolean equals(String hmsUserSessionId, Server<?> server) {
            // Reference comparison means two distinct Server objects that compare equal are still
            // different keys.
            boolean res = server == this.server;
            res &= this.hmsUserSessionId.equals(hmsUserSessionId);
            return res;
        }

        @Override
        public String toString() {
            // The initial capacity only sizes the buffer. Longer output still grows it.
            StringBuilder objString = new StringBuilder(360);
            objString.append(super.toString());
            objString.append(" hmsSessionId = ");
            objString.append(hmsUserSessionId);
            objString.append(", server = [");
            objString.append(server);
            objString.append("]");
            return objString.toString();
        }

    }

    /**
     * The session map containing HMS user sessions. It maps string based session ids to HMS user
     * session instances.
     */
    private final Map<String, HmsUserSession> sessions = new LinkedHashMap<String,
            HmsUserSession>();

    /**
     * Our view cache. We associate (Session Id, Server) -> View.
     */
    private final Map<Key, ServerView<?>> views = new HashMap<Key, ServerView<?>>();

    @SuppressWarnings(
            "unchecked"
    )
    public synchronized ServerView findView(String hmsUserSessionId, Server server) {
        // A temporary key is built for the lookup. A null session id makes hashCode throw unless
        // assertions already stopped it.
        Key key = new Key(hmsUserSessionId, server);
        return views.get(key);
    }

    /**
     * Registers a new HMS user session in the session map.
     */
    public synchronized void registerSession(HmsUserSession hmsSession) {
        log.debug("Adding new session to the session map:" +
                StringUtil.indent(hmsSession.toString(), 1, false));
        // Registering under an existing key replaces the old session. LinkedHashMap keeps the
        // original insertion position in that case.
        sessions.put(hmsSession.key, hmsSession);
    }

    /**
     * Returns the HMS user session with the given session id.
     */
    public synchronized HmsUserSession getSession(String hmsUserSessionId) {
        return sessions.get(hmsUserSessionId);
    }

    /**
     * Takes an hmsUserSessionId and removes it from the internal data stores, together with all
     * views registered for it.
     */
    public synchronized HmsUserSession unregisterSession(String hmsUserSessionId) {
        HmsUserSession sessionToUnregister = sessions.get(hmsUserSessionId);
        // The explicit iterator is needed because removal goes through it. Removing through the
        // map while iterating over its keys would throw ConcurrentModificationException.
        for (Iterator<Key> it = views.keySet().iterator(); it.hasNext(); ) {
            Key key = it.next();
            if (key.sessionEquals(hmsUserSessionId)) {
                // The client hash of the session is logged when the session is still registered.
                // Otherwise the key's own session id is used.
                log.debug(
                        "Removing view to session: " + (sessionToUnregister != null ?
                                                        sessionToUnregister.getClientSessionIdHash()
                                                                                    : key
                                .hmsUserSessionId) + " and server " + key.server);
                it.remove();
            }
        }
        // Returns the removed session, or null if it was never registered. Its views are dropped
        // either way.
        return sessions.remove(hmsUserSessionId);
    }

    /**
     * Returns all server views connected to the specified HMS user Session.
     */
    public synchronized List<ServerView<?>> getAllViews(String hmsUserSessionId) {
        List<ServerView<?>> res = new ArrayList<ServerView<?>>();
        // This is a linear scan over all cached views. The result order follows the HashMap and is
        // not defined.
        for (Iterator<Key> it = views.keySet().iterator(); it.hasNext(); ) {
            Key key = it.next();
            if (key.sessionEquals(hmsUserSessionId)) {
                res.add(views.get(key));
            }
        }
        return res;
    }

    /**
     * Registers a new view for a given HMS session id and a server.
     */
    public synchronized <V extends ServerView<?>> void registerView(String hmsUserSessionId,
                                                @SuppressWarnings("rawtypes") Server<V> server,
                                                V view) {

        // All three arguments are checked together before anything is stored, so a rejected call
        // leaves the cache unchanged.
        ArgumentChecker ac = new ArgumentChecker();
        ac.addCheck(hmsUserSessionId != null, "hmsUserSessionId is null.");
        ac.addCheck(server != null, "server is null.");
        ac.addCheck(view != null, "view is null.");
        ac.checkAndThrow();

        log.debug("Adding new view to cache: " + view);
        Key k = new Key(hmsUserSessionId, server);
        // An existing view for the same session and server object is replaced. The old view is not
        // stopped here, only logged.
        if (views.put(k, view) != null) {
            // An existing entry for the same session and server may indicate a
            // connection or session leak.
            log.warn("Possible connection leak in session " +
                    StringUtil.obfuscate(hmsUserSessionId) + " for server " + server.getAddress()
                    + ":" + server.getPort());
        }
    }

    /**
     * Unregisters the view for a given HMS session id and a server.
     */
    public synchronized <V extends ServerView<?>> V unregisterView(String hmsUserSessionId,
                                                                   Server<V> server) {
        Key k = new Key(hmsUserSessionId, server);
        // Returns null when no view is cached for exactly this session id and server instance. The
        // removed view is handed back so the caller can stop it.
        V entry = (V) views.remove(k);
        if (entry == null) {
            log.debug("Attempt to remove a View for non-existing (sessionId,Server) pair: " + "(" +
                    StringUtil.obfuscate(hmsUserSessionId) + "," + server + ")");
        }
        return entry;
    }

    /**
     * Returns the HMS user session with the given id or null if it does not exist.
     */
    public synchronized HmsUserSession findHmsUserSession(String hmsUserSessionId) {
        return sessions.get(hmsUserSessionId);
    }

    @Override
    public synchronized String toString() {
        StringBuilder res = new StringBuilder();
        res.append(this.getClass().getName() + "@" + Integer.toHexString(this.hashCode()));
        res.append(":[");
        res.append(StringUtil.newLine);

        // Iteration follows registration order because sessions is a LinkedHashMap.
        Iterator<?> i = sessions.entrySet().iterator();
        while (i.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, HmsUserSession> entry = (Map.Entry<String, HmsUserSession>) i.next();

            res.append(entry.getKey());
            res.append(StringUtil.newLine);
            res.append(StringUtil.indent(entry.getValue().toString(), 1, true));
            res.append(StringUtil.newLine);
        }
        res.append(']');
        return res.toString();
    }

    public synchronized Collection<HmsUserSession> getSessions() {
        // A copy is returned, so callers can iterate it without holding the lock and without
        // seeing later changes.
        return new ArrayList<HmsUserSession>(sessions.values());
    }

}
