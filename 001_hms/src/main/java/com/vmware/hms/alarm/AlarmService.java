/*
 * Registers two alarms with the local vCenter when the HTTP service starts: one for failed VM
 * configuration replication and one for certificate expiration. Each alarm spec is built from an
 * event id. Alarms whose system name already exists under the root folder are skipped, so repeated
 * startups create no duplicates. Any failure is logged and rethrown as an HMS runtime fault, and
 * the work runs under a diagnostic operation id.
 */
package com.vmware.hms.alarm;

import com.vmware.hms.HttpServiceStartedEvent;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.monitor.vm.HmsCertificateExpirationEvent;
import com.vmware.hms.monitor.vm.VmConfigurationReplicationFailedEvent;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.DiagnosticContext;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.alarm.Alarm;
import com.vmware.vim.binding.vim.alarm.AlarmManager;
import com.vmware.vim.binding.vim.alarm.AlarmSpec;
import com.vmware.vim.binding.vim.alarm.EventAlarmExpression;
import com.vmware.vim.binding.vim.event.ExtendedEvent;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

public class AlarmService implements ApplicationListener<HttpServiceStartedEvent> {
    /**
     * Random per instance and suffixed so that alarm registration log lines can be told apart. It
     * is used only when the thread has no operation id yet.
     */
    private final String operationId = UUID.randomUUID().toString() + "-HMS-ALARM";
    @Autowired
    private ServerRegistryHms serverRegistry;
    private final Logger log = LoggerFactory.getLogger(AlarmService.class);

    private AlarmSpec getVmConfigurationReplicationFailedAlarmSpec() {
        return createVmEventAlarmSpec(VmConfigurationReplicationFailedEvent.getEventId());
    }

    private AlarmSpec getHmsCertificateExpirationAlarmSpec() {
        return createVmEventAlarmSpec(HmsCertificateExpirationEvent.getEventId());
    }

    private AlarmSpec createVmEventAlarmSpec(String eventId) {
        VmodlTypeMap vmodlTypeMap = VmodlTypeMap.Factory.getTypeMap();
        TypeName vimVirtualMachineTypeName =
                vmodlTypeMap.getVmodlType(VirtualMachine.class).getTypeName();
        TypeName vimExtendedEventTypeName = vmodlTypeMap.getVmodlType(ExtendedEvent.class).getTypeName();

        // Matches ExtendedEvent instances with this event id raised on virtual machines and sets
        // the status to yellow. No comparisons are given, so the event id alone decides.
        EventAlarmExpression expression = new EventAlarmExpression(
                null,
                vimExtendedEventTypeName,
                eventId,
                vimVirtualMachineTypeName,
                ManagedEntity.Status.yellow
        );
        // For an event id X the id is "alarm.X". It is passed for all three string fields of the
        // spec, which is why createAlarms can compare a spec's name against existing system names.
        String alarmId = "alarm." + eventId;
        return new AlarmSpec(
                alarmId,
                alarmId,
                alarmId,
                true,
                expression,
                null,
                null,
                null
        );
    }

    private void createAlarms(Collection<AlarmSpec> specs) {
        try {
            VcServerView view = serverRegistry.getLocalVcAdminView();
            // The alarm manager and the root folder both come from the service content of the
            // local vCenter admin session.
            ManagedObjectReference alarmManagerMoRef = (((VcConnectionContext) view.getConnectionContext()).getSic()).getAlarmManager();
            ManagedObjectReference rootFolder = (((VcConnectionContext) view.getConnectionContext()).getSic()).getRootFolder();
            AlarmManager alarmManager = view.createStub(AlarmManager.class, alarmManagerMoRef);

            //Get existing alarms
            Set<String> alarmSystemNames = Arrays.stream(alarmManager.getAlarm(rootFolder))
                    .map(mor -> view.createStub(Alarm.class, mor).getInfo().getSystemName())
                    .collect(Collectors.toCollection(HashSet::new));

            // Existing system names are read once, before this loop, and the set is never updated.
            // A name repeated within specs is therefore caught only by the DuplicateName handler.
            for (AlarmSpec spec : specs) {
                try {
                    boolean alarmExists = alarmSystemNames.contains(spec.getName());
                    if (!alarmExists) {
                        alarmManager.create(rootFolder, spec);
                    }
                } catch (InvalidName ex) {
                    // An invalid name aborts the whole registration, while DuplicateName, for
                    // example from an alarm created after the names were read, is only logged and
                    // the loop continues.
                    log.error("Cannot register alarm '" + spec.getName() + "'.", ex);
                    throw FaultFactory.newHmsRuntimeFault(
                            "Cannot register alarm '" + spec.getName() + "'.", ex);
                } catch (DuplicateName name) {
                    log.info("Duplicate alarm name '" + spec.getName() + "'.");
                }
            }
        } catch (Exception e) {
            String msg = "Failed to resister alarms.";
            log.error(msg, e);
            throw FaultFactory.newHmsRuntimeFault(msg, e);
        }
    }

    @Override
    public void onApplicationEvent(HttpServiceStartedEvent event) {
        boolean release = false;
        try {
            // Sets up the diagnostic context only if none exists. The release flag records this,
            // so finally releases only what this method set up and leaves a caller's context
            // intact.
            if (DiagnosticContext.getDiagnosticContext().getOperationId() == null) {
                DiagnosticContext.getDiagnosticContext().setupNdc(operationId);
                release = true;
            }
            createAlarms(Arrays.asList(
                    getVmConfigurationReplicationFailedAlarmSpec(),
                    getHmsCertificateExpirationAlarmSpec()));
        } finally {
            if (release) {
                DiagnosticContext.getDiagnosticContext().releaseNdc();
            }
        }
    }
}
