/*
 * Base for replication groups seen from one VC side. Subclasses supply the typed Group stub
 * through getGroupStub. The getters fetch group info afresh on every call and reduce error
 * exceptions to their messages. Each operation runs a private helper that first logs the local HMS
 * server in to the ROBO peer when the source and destination site UUIDs match. The helper then
 * calls the stub and wraps the returned task moref in a Task. Server faults are rethrown as
 * runtime exceptions that name the group.
 */
package com.vmware.hms.o11n.model;

import ch.dunes.util.UserToken;

import com.vmware.hms.o11n.connection.IHmsServer;
import com.vmware.hms.o11n.connection.IVcServer;
import com.vmware.hms.o11n.connection.impl.server.HmsServer;
import com.vmware.hms.o11n.exception.ExceptionsDecorator;
import com.vmware.hms.o11n.model.builder.TaskBuilder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VcSideGroup<T extends Group> extends ManagedObjectScriptingObject {
    /**
     * Exposed as a scripting property; this class only reads it.
     */
    @VsoProperty
    long rpo;
    private static final Logger _logger = LoggerFactory.getLogger(VcSideGroup.class);

    public long getRpo() {
        return rpo;
    }

    @VsoMethod(description = "Get replication status")
    public String getStatus() {
        _logger.trace("Getting replication status.");
        return getGroupStub().getInfo().getStatus();
    }

    @VsoMethod(description = "Get replication error")
    public String getReplicationError() {
        _logger.trace("Getting replication last error.");
        Exception err = getGroupStub().getExtendedInfo().getLastGroupError();
        return getErrorMessage(err);
    }

    @VsoMethod(description = "Get recovery state")
    public String getRecoveryState() {
        _logger.trace("Getting replication recovery state.");
        return getGroupStub().getInfo().getRecoveryState();
    }

    @VsoMethod(description = "Get recovery error")
    public String getRecoveryError() {
        _logger.trace("Getting recovery error.");
        return getErrorMessage(getGroupStub().getInfo().getRecoveryError());
    }

    @VsoMethod(description = "Get test recovery state")
    public String getTestRecoveryState() {
        _logger.trace("Getting test recovery state.");
        return getGroupStub().getInfo().getTestRecoveryState();
    }

    @VsoMethod(description = "Get test recovery error")
    public String getTestRecoveryError() {
        _logger.trace("Getting test recovery error.");
        return getErrorMessage(getGroupStub().getInfo().getLastTestRecoveryError());
    }

    /**
     * Gives null when the error is absent or has no message, so callers see null in both cases
     * rather than an empty string.
     */
    private String getErrorMessage(Exception err) {
        if (err != null && err.getMessage() != null) {
            return err.getMessage();
        }
        return null;
    }

    /**
     * Read live from the group info, not from the rpo field.
     */
    @VsoMethod(description = "Get current RPO violation in minutes")
    public long getCurrentRpoViolation() {

        _logger.trace("Getting the current RPO violation.");
        return getGroupStub().getInfo().getCurrentRpoViolation();
    }

    @VsoMethod(description = "Pause replication")
    public Task pause() {
        _logger.info("Executing Pause on replication {}", getName());
        return TaskBuilder.build(this, doPause());
    }

    /**
     * The ROBO login must precede the stub call so the pause request goes out over an
     * authenticated peer session. HmsMethodFault becomes a runtime exception carrying the group
     * name.
     */
    private ManagedObjectReference doPause() {
        try {
            if (isRobo()) {
                loginToRoboHmsServer();
            }
            return getGroupStub().pause();
        } catch (HmsMethodFault e) {
            throw ExceptionsDecorator.getRuntimeException(e, "Pause failed for group %s", getName());
        }
    }

    @VsoMethod(description = "Resume replication")
    public Task resume() {
        _logger.info("Executing Resume on replication {}", getName());
        return TaskBuilder.build(this, doResume());
    }

    /**
     * Same login-then-call pattern as doPause.
     */
    private ManagedObjectReference doResume() {
        try {
            if (isRobo()) {
                loginToRoboHmsServer();
            }
            return getGroupStub().resume();
        } catch (HmsMethodFault e) {
            throw ExceptionsDecorator.getRuntimeException(e, "Resume failed for group %s", getName());
        }
    }

    @VsoMethod(description = "Online sync")
    public Task onlineSync() {
        _logger.info("Executing Online sync on replication {}", getName());
        return TaskBuilder.build(this, doOnlineSync());
    }

    /**
     * Besides HmsMethodFault, the online sync call may raise VimFault, so both are converted.
     */
    private ManagedObjectReference doOnlineSync() {
        try {
            if (isRobo()) {
                loginToRoboHmsServer();
            }
            return getGroupStub().onlineSync();
        } catch (HmsMethodFault | VimFault e) {
            //TODO: make this generic
            throw ExceptionsDecorator.getRuntimeException(e, "Online sync failed for group %s", getName());
        }
    }

    @VsoMethod(description = "Offline sync")
    public Task offlineSync() {
        _logger.info("Executing Offline sync on replication {}", getName());
        return TaskBuilder.build(this, doOfflineSync());
    }

    private ManagedObjectReference doOfflineSync() {
        try {
            if (isRobo()) {
                loginToRoboHmsServer();
            }
            // The sync is started with a null argument; like online sync, it can fail with
            // HmsMethodFault or VimFault.
            return getGroupStub().offlineSync(null);
        } catch (HmsMethodFault | VimFault e) {
            throw ExceptionsDecorator.getRuntimeException(e, "Offline sync failed for group %s", getName());
        }
    }

    @VsoMethod(description = "Full sync")
    public Task fullSync() {
        _logger.info("Executing Full sync on replication {}", getName());
        return TaskBuilder.build(this, doFullSync());
    }

    /**
     * Full sync converts only HmsMethodFault.
     */
    private ManagedObjectReference doFullSync() {
        try {
            if (isRobo()) {
                loginToRoboHmsServer();
            }
            return getGroupStub().fullSync();
        } catch (HmsMethodFault e) {
            throw ExceptionsDecorator.getRuntimeException(e, "Full sync failed for group %s", getName());
        }
    }

    /**
     * Called anew by every getter and operation, so values always reflect the server's current
     * state.
     */
    protected abstract T getGroupStub();

    /**
     * ROBO means the source and destination site UUIDs are equal. Objects.equals also counts two
     * null UUIDs as equal, so a group with neither UUID set is treated as ROBO.
     */
    protected boolean isRobo() {
        String localUuid = getGroupStub().getInfo().getSourceSiteUuid();
        String remoteUuid = getGroupStub().getInfo().getDestinationSiteUuid();
        return Objects.equals(localUuid, remoteUuid);
    }

    /**
     * The peer HMS moref comes from the local site manager, while the solution user, API version,
     * lookup URI and credentials all come from the local VC. If no moref matches, null is passed
     * to the login.
     */
    protected void loginToRoboHmsServer() {
        ManagedObjectReference remoteHmsServerMoRef =
                getRoboRemoteHmsMoref(getLocalHmsServer().getSiteManager().getHmsServers());
        IVcServer vcServer = getLocalVcServer();
        IHmsServer peerHmsServer = new HmsServer(vcServer.getHmsExtensionUri(), vcServer.getHmsExtensionThumbprint());
        String su = peerHmsServer.getServiceInstance().getContent().solutionUsername;
        String hmsVersion = peerHmsServer.getServiceInstance().getContent().about.getApiVersion();
        getLocalHmsServer()
                .loginHmsServer(remoteHmsServerMoRef, vcServer.getLookupServiceUri(), su,
                        ((UserToken) vcServer.getUserToken()).getUserName(),
                        ((UserToken) vcServer.getUserToken()).getPassword(), hmsVersion);
    }

    /**
     * Returns the first reference whose value string contains its own server GUID, for example a
     * value of "x-g1-y" with GUID "g1". It returns null when none matches.
     */
    private ManagedObjectReference getRoboRemoteHmsMoref(ManagedObjectReference[] hmsServersList) {
        for (ManagedObjectReference hmsServerRef : hmsServersList) {
            if (hmsServerRef.getValue().contains(hmsServerRef.getServerGuid())) {
                return hmsServerRef;
            }
        }
        return null;
    }
}
