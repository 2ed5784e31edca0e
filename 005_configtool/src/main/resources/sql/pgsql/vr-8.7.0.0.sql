
    alter table if exists ConfigFileImageEntity 
       drop constraint if exists FK_CfgFileImg_VMImg;

    alter table if exists DiskImageEntity 
       drop constraint if exists FK_DiskImg_VMImg;

    alter table if exists FaultPropertyEntity 
       drop constraint if exists FK_FaultProperty_Value;

    alter table if exists FaultPropertyEntity 
       drop constraint if exists FK_Fault_FaultProperties;

    alter table if exists HbrDrmDiskEntity 
       drop constraint if exists FK_VmMoveEntity_HbrDrmDisk;

    alter table if exists HbrHostEntity 
       drop constraint if exists FK_HbrHost_HbrServer;

    alter table if exists HbrHostEntity 
       drop constraint if exists FK_HbrHost_VcHost;

    alter table if exists HbrTagEntity 
       drop constraint if exists FK_HbrTag_HbrServer;

    alter table if exists HmsTaskEntity 
       drop constraint if exists FK_HmsTask_Error;

    alter table if exists HmsTaskEntity 
       drop constraint if exists FK_HmsTask_Result;

    alter table if exists IssueEntity 
       drop constraint if exists FK_Issue_Fault;

    alter table if exists PrimaryGroupEntity 
       drop constraint if exists FK_PriGrp_ConfigError;

    alter table if exists PrimaryGroupEntity 
       drop constraint if exists FK_PrimaryGroup_HbrServerInfo;

    alter table if exists PrimaryGroupEntity 
       drop constraint if exists FK_PrimaryGroup_lastGroupError;

    alter table if exists PrimaryGroupEntity 
       drop constraint if exists FK_PrimaryGroup_primaryReplicationError;

    alter table if exists PrimaryGroupEntity 
       drop constraint if exists FK_PrimaryGroup_RecoveryError;

    alter table if exists PrimaryGroupEntity 
       drop constraint if exists FK_PrimaryGroup_SrcSite;

    alter table if exists PrimaryGroupEntity 
       drop constraint if exists FK_PrimaryGroup_TestRecoveryError;

    alter table if exists PrimaryVirtualMachineEntity 
       drop constraint if exists FK_PrimaryVM_Group;

    alter table if exists PropertyEntity 
       drop constraint if exists FK_Fault_Properties;

    alter table if exists RecoveryVmNicEntity 
       drop constraint if exists FK_PrimNic_VM;

    alter table if exists SecondaryGroupEntity 
       drop constraint if exists FK_SecGrp_CommittedImage;

    alter table if exists SecondaryGroupEntity 
       drop constraint if exists FK_SecGrp_ConfigError;

    alter table if exists SecondaryGroupEntity 
       drop constraint if exists FK_SecGrp_DestSite;

    alter table if exists SecondaryGroupEntity 
       drop constraint if exists FK_SecGrp_HbrServer;

    alter table if exists SecondaryGroupEntity 
       drop constraint if exists FK_SecondaryGroup_lastGroupError;

    alter table if exists SecondaryGroupEntity 
       drop constraint if exists FK_SecondaryGroup_primaryReplicationError;

    alter table if exists SecondaryGroupEntity 
       drop constraint if exists FK_SecondaryGroup_RecoveryError;

    alter table if exists SecondaryGroupEntity 
       drop constraint if exists FK_SecondaryGroup_TestRecoveryError;

    alter table if exists SecondaryVirtualMachineEntity 
       drop constraint if exists FK_SecVM_Group;

    alter table if exists SourceVmNicEntity 
       drop constraint if exists FK_SecNic_VM;

    alter table if exists SupportBundleInfoHbrEntity 
       drop constraint if exists FK_SuppBundleHbr_Error;

    alter table if exists SupportBundleInfoHbrEntity 
       drop constraint if exists FK_SuppBundleHbr_HmsBundle;

    alter table if exists SupportBundleInfoHbrEntity 
       drop constraint if exists FK_SuppBundleHbr_Info;

    alter table if exists TimeoutEventLogPartEntity 
       drop constraint if exists FK_TimeoutEvent_Part;

    alter table if exists users_privileges 
       drop constraint if exists FK_UserPrivilege_Privilege;

    alter table if exists users_privileges 
       drop constraint if exists FK_UserPrivilege_User;

    alter table if exists VmImageEntity 
       drop constraint if exists FK_VMImg_GroupImg;

    alter table if exists VmImageEntity 
       drop constraint if exists FK_VMImg_VM;

    drop table if exists ChangeRecordEntity cascade;

    drop table if exists ConfigFileImageEntity cascade;

    drop table if exists DatastoreMappingEntity cascade;

    drop table if exists DiskEntity cascade;

    drop table if exists DiskImageEntity cascade;

    drop table if exists EventMonitorEntity cascade;

    drop table if exists FaultEntity cascade;

    drop table if exists FaultPropertyEntity cascade;

    drop table if exists GroupImageEntity cascade;

    drop table if exists GroupRetPolicyTierEntity cascade;

    drop table if exists HbrDiskEntity cascade;

    drop table if exists HbrDrmDiskEntity cascade;

    drop table if exists HbrHostEntity cascade;

    drop table if exists HbrServerEntity cascade;

    drop table if exists HbrServerInfoEntity cascade;

    drop table if exists HbrTagEntity cascade;

    drop table if exists hibernate_sequences cascade;

    drop table if exists HmsServerEntity cascade;

    drop table if exists HmsTaskEntity cascade;

    drop table if exists HmsTaskResultEntity cascade;

    drop table if exists HostEntity cascade;

    drop table if exists HostKeyEntity cascade;

    drop table if exists IncomingEventLogEntity cascade;

    drop table if exists IncomingEventLogPartEntity cascade;

    drop table if exists IssueEntity cascade;

    drop table if exists LocalServerEntity cascade;

    drop table if exists LocalVcEntity cascade;

    drop table if exists MirroredTaskEntity cascade;

    drop table if exists NetworkMappingEntity cascade;

    drop table if exists OutgoingEventLogEntity cascade;

    drop table if exists OutgoingEventLogPartEntity cascade;

    drop table if exists PeerSiteHostEntity cascade;

    drop table if exists PendingChangeRecordEntity cascade;

    drop table if exists PrimaryGroupEntity cascade;

    drop table if exists PrimaryVirtualMachineEntity cascade;

    drop table if exists PrivilegeEntity cascade;

    drop table if exists PropertyEntity cascade;

    drop table if exists RecoveryVmNicEntity cascade;

    drop table if exists ReplicationStatsEntity cascade;

    drop table if exists SecondaryGroupEntity cascade;

    drop table if exists SecondaryVirtualMachineEntity cascade;

    drop table if exists SourceVmNicEntity cascade;

    drop table if exists SupportBundleInfoEntity cascade;

    drop table if exists SupportBundleInfoHbrEntity cascade;

    drop table if exists TimeoutEventLogEntity cascade;

    drop table if exists TimeoutEventLogPartEntity cascade;

    drop table if exists UserEntity cascade;

    drop table if exists users_privileges cascade;

    drop table if exists VcVmReplicationTagEntity cascade;

    drop table if exists VmImageEntity cascade;

    drop table if exists VmMoveEntity cascade;

    drop sequence if exists hibernate_sequence;
create sequence hibernate_sequence start 1 increment 1;

    create table ChangeRecordEntity (
       id int8 not null,
        internalJPAVersion int8 not null,
        collectionMoRefServerGuid varchar(64),
        collectionMoRefType varchar(64),
        collectionMoRefValue varchar(64),
        collectionProperty varchar(255),
        isCollectionChange boolean not null,
        kind varchar(32) not null,
        moRefServerGuid varchar(64),
        moRefType varchar(64),
        moRefValue varchar(64) not null,
        timeStamp timestamp not null,
        primary key (id)
    );

    create table ConfigFileImageEntity (
       dbId int4 not null,
        internalJPAVersion int8 not null,
        baseFileName varchar(255),
        fileType varchar(255),
        vmImage_dbId int4 not null,
        primary key (dbId)
    );

    create table DatastoreMappingEntity (
       primaryDatastoreMoid varchar(255) not null,
        secondarySiteMoid varchar(255) not null,
        internalJPAVersion int8 not null,
        secondaryDatastoreMoid varchar(255),
        primary key (primaryDatastoreMoid, secondarySiteMoid)
    );

    create table DiskEntity (
       dbId int8 not null,
        internalJPAVersion int8 not null,
        adapterType varchar(16),
        capacityInKb int8 not null,
        contentId varchar(255),
        destinationDatacenter varchar(255),
        destinationDatastoreMoid varchar(255),
        destinationDatastoreUuid varchar(64),
        destinationDiskFileName varchar(255),
        destinationDiskType varchar(32),
        destinationDsClusterMoId varchar(64),
        destinationPath varchar(1880),
        deviceKey int4 not null,
        diskUUID varchar(64),
        isCreatedByHms boolean not null,
        isExcluded boolean not null,
        isNativeSnapshotSupported boolean,
        isOfflineCopy boolean not null,
        isRemovedFromSource boolean not null,
        isRemovedOnTarget boolean not null,
        keyId varchar(8192),
        providerKeyId varchar(255),
        replicatedDiskId varchar(64),
        skipDiskUuidValidation boolean not null,
        sourceDiskFileName varchar(255),
        storageProfileId varchar(255),
        vm_moValue varchar(512),
        primary key (dbId)
    );

    create table DiskImageEntity (
       dbId int4 not null,
        internalJPAVersion int8 not null,
        datastoreMoid varchar(255),
        deviceKey int4 not null,
        identSpecDatastoreUuid varchar(255),
        identSpecId varchar(255),
        identSpecPathName varchar(1880),
        storageProfileId varchar(255),
        vmImage_dbId int4 not null,
        primary key (dbId)
    );

    create table EventMonitorEntity (
       identification varchar(255) not null,
        internalJPAVersion int8 not null,
        lastProccesedEvetTime timestamp,
        primary key (identification)
    );

    create table FaultEntity (
       entityId int4 not null,
        internalJPAVersion int8 not null,
        message varchar(2000),
        typeName varchar(255) not null,
        cause_entityId int4,
        primary key (entityId)
    );

    create table FaultPropertyEntity (
       entityId int4 not null,
        name varchar(255) not null,
        type varchar(255),
        faultValue_entityId int4,
        fault_entityId int4,
        primary key (entityId)
    );

    create table GroupImageEntity (
       dbId int4 not null,
        internalJPAVersion int8 not null,
        groupInstanceId varchar(255) not null,
        id varchar(255) not null,
        isSnapshotPITImages boolean not null,
        isTestBubbleImage boolean not null,
        timestamp varchar(255) not null,
        primary key (dbId)
    );

    create table GroupRetPolicyTierEntity (
       dbId int4 not null,
        internalJPAVersion int8 not null,
        granularityInMinutes int4 not null,
        numSlots int4 not null,
        group_moValue varchar(512),
        primary key (dbId)
    );

    create table HbrDiskEntity (
       dbId int4 not null,
        internalJPAVersion int8 not null,
        datastoreMoId varchar(255) not null,
        datastorePath varchar(1880),
        deviceKey int4 not null,
        diskMoId varchar(255) not null,
        fileName varchar(255),
        groupId varchar(512),
        hbrServerUuid varchar(36) not null,
        isDiskRemovedFromHbr boolean not null,
        isOfflineCopy boolean not null,
        replicationId varchar(255) not null,
        storageProfileId varchar(255),
        vmMoId varchar(255) not null,
        primary key (dbId)
    );

    create table HbrDrmDiskEntity (
       dbId int4 not null,
        destinationDatastoreMoId varchar(255),
        destinationPath varchar(255),
        diskId varchar(255),
        sourceDatastoreMoId varchar(255),
        vmMoveEntity_vmMoId varchar(255) not null,
        primary key (dbId)
    );

    create table HbrHostEntity (
       moId varchar(255) not null,
        internalJPAVersion int8 not null,
        isPendingEnable boolean not null,
        hbrServer_moValue varchar(512) not null,
        vcHost_vcMoId varchar(255),
        primary key (hbrServer_moValue, moId)
    );

    create table HbrServerEntity (
       moValue varchar(512) not null,
        internalJPAVersion int8 not null,
        proxyUrl varchar(255),
        address varchar(255),
        certificate text,
        path varchar(255),
        port int4,
        protocol varchar(255),
        siteName varchar(255),
        thumbprint varchar(255),
        uuid varchar(36),
        aggregateVersion int8 not null,
        configurationUrl varchar(255) not null,
        connected boolean not null,
        connStatusUpdateRequested boolean not null,
        hbrServerName varchar(255),
        hostId varchar(255),
        hostUUID varchar(255),
        replicationTrafficAddress varchar(255),
        vmMoId varchar(255),
        primary key (moValue)
    );

    create table HbrServerInfoEntity (
       uuid varchar(255) not null,
        aggregateVersion int8 not null,
        configurationUrl varchar(255),
        connected boolean not null,
        connStatusUpdateRequested boolean not null,
        name varchar(255),
        replTrafficAddress varchar(255),
        replTrafficPort int4,
        resolvedReplTrafficAddress varchar(255),
        siteName varchar(255),
        thumbprint varchar(255),
        tunnelId varchar(255),
        uri varchar(255),
        primary key (uuid)
    );

    create table HbrTagEntity (
       identification int4 not null,
        internalJPAVersion int8 not null,
        hbrTag varchar(512),
        hbrServer_moValue varchar(512),
        primary key (identification)
    );

    create table hibernate_sequences (
       sequence_name varchar(255) not null,
        next_val int8,
        primary key (sequence_name)
    );

    insert into hibernate_sequences(sequence_name, next_val) values ('default',0);

    insert into hibernate_sequences(sequence_name, next_val) values ('default',0);

    create table HmsServerEntity (
       moValue varchar(512) not null,
        internalJPAVersion int8 not null,
        proxyUrl varchar(255),
        address varchar(255),
        certificate text,
        path varchar(255),
        port int4,
        protocol varchar(255),
        siteName varchar(255),
        thumbprint varchar(255),
        uuid varchar(36),
        enabled boolean not null,
        outgoingEventLogSequenceStart int8,
        pairedVcSiteName varchar(255),
        pairedVcUuid varchar(255),
        primary key (moValue)
    );

    create table HmsTaskEntity (
       moValue varchar(512) not null,
        internalJPAVersion int8 not null,
        autoAbort boolean not null,
        cancelable boolean not null,
        cancelled boolean not null,
        completeTime timestamp,
        moRefServerGuid varchar(64),
        moRefType varchar(64),
        moRefValue varchar(64),
        mirroredVcTaskMoid varchar(255),
        notificationHmsSite bytea,
        progress int4,
        queueTime timestamp not null,
        startTime timestamp,
        state varchar(255) not null,
        tag varchar(255),
        taskTypeId varchar(255),
        userName varchar(255),
        error_entityId int4,
        result_dbId int4,
        primary key (moValue)
    );

    create table HmsTaskResultEntity (
       DTYPE varchar(31) not null,
        dbId int4 not null,
        internalJPAVersion int8 not null,
        result int8,
        moRefServerGuid varchar(64),
        moRefType varchar(64),
        moRefValue varchar(64),
        groupImageId varchar(255),
        groupMoId varchar(255),
        primary key (dbId)
    );

    create table HostEntity (
       vcMoId varchar(255) not null,
        internalJPAVersion int8 not null,
        aggregateVersion int8 not null,
        lastKnownThubmprint varchar(255),
        pemCertificate text,
        productVersion varchar(255),
        state int4 not null,
        primary key (vcMoId)
    );

    create table HostKeyEntity (
       hostId varchar(255) not null,
        keyId varchar(255) not null,
        keyProviderId varchar(255) not null,
        addOk boolean not null,
        primary key (hostId, keyId, keyProviderId)
    );

    create table IncomingEventLogEntity (
       id int8 not null,
        event varchar(32000) not null,
        partsCount int4 not null,
        secondaryId varchar(255),
        sourceId varchar(255) not null,
        sourceType varchar(255) not null,
        sourceVersion int8 not null,
        timestamp int8 not null,
        processingState int4 not null,
        sequenceNumber int8 not null,
        sourceSiteId varchar(255) not null,
        primary key (id)
    );

    create table IncomingEventLogPartEntity (
       id varchar(255) not null,
        partIndex int4 not null,
        part varchar(32000) not null,
        primary key (id, partIndex)
    );

    create table IssueEntity (
       entityId int4 not null,
        internalJPAVersion int8 not null,
        issueType varchar(255) not null,
        severity varchar(255) not null,
        targetObjectMoId varchar(255) not null,
        targetObjectName varchar(255),
        targetObjectType varchar(255) not null,
        triggeredTime timestamp not null,
        fault_entityId int4,
        primary key (entityId)
    );

    create table LocalServerEntity (
       DTYPE varchar(31) not null,
        dbId int8 not null,
        address varchar(255),
        certificate text,
        path varchar(255),
        port int4,
        protocol varchar(255),
        siteName varchar(255),
        thumbprint varchar(255),
        uuid varchar(36),
        aggregateVersion int8 not null,
        dbVersion varchar(255),
        trustMethod int4,
        primary key (dbId)
    );

    create table LocalVcEntity (
       id int8 not null,
        address varchar(255),
        certificate text,
        path varchar(255),
        port int4,
        protocol varchar(255),
        siteName varchar(255),
        thumbprint varchar(255),
        uuid varchar(36),
        primary key (id)
    );

    create table MirroredTaskEntity (
       hmsTaskMoid varchar(255) not null,
        vcTaskMoid varchar(255),
        primary key (hmsTaskMoid)
    );

    create table NetworkMappingEntity (
       dbId int4 not null,
        peerId varchar(255),
        sourceNetworkId varchar(255),
        targetRecoveryNetworkId varchar(255),
        targetTestRecoveryNetworkId varchar(255),
        primary key (dbId)
    );

    create table OutgoingEventLogEntity (
       destinationSiteId varchar(255) not null,
        sequenceNumber int8 not null,
        event varchar(32000) not null,
        partsCount int4 not null,
        secondaryId varchar(255),
        sourceId varchar(255) not null,
        sourceType varchar(255) not null,
        sourceVersion int8 not null,
        timestamp int8 not null,
        primary key (destinationSiteId, sequenceNumber)
    );

    create table OutgoingEventLogPartEntity (
       id varchar(255) not null,
        partIndex int4 not null,
        part varchar(32000) not null,
        primary key (id, partIndex)
    );

    create table PeerSiteHostEntity (
       hmsUuid varchar(255) not null,
        hostId varchar(255) not null,
        jpaVersion int8 not null,
        pemCertificate text,
        removedTimestamp int8,
        version int8 not null,
        primary key (hmsUuid, hostId)
    );

    create table PendingChangeRecordEntity (
       id int8 not null,
        internalJPAVersion int8 not null,
        collectionMoRefServerGuid varchar(64),
        collectionMoRefType varchar(64),
        collectionMoRefValue varchar(64),
        collectionProperty varchar(255),
        isCollectionChange boolean not null,
        kind varchar(32) not null,
        moRefServerGuid varchar(64),
        moRefType varchar(64),
        moRefValue varchar(64) not null,
        timeStamp timestamp not null,
        processed boolean not null,
        primary key (id)
    );

    create table PrimaryGroupEntity (
       moValue varchar(512) not null,
        internalJPAVersion int8 not null,
        aggregateVersion int8 not null,
        autoReplicateNewDisks boolean not null,
        autoReplicateNewDisksType varchar(255),
        currentRpoViolation int4 not null,
        dataSetsEnabled boolean not null,
        dataSetsReplicationEnabled boolean not null,
        isDirty boolean not null,
        lwdEncryption boolean,
        name varchar(255) not null,
        networkCompressionEnabled boolean not null,
        quiesceGuestEnabled boolean not null,
        recoveryState varchar(255) not null,
        rpo int8 not null,
        rpoViolation boolean not null,
        scaleOut boolean,
        testRecoveryState varchar(255) not null,
        version int4 not null,
        vmcrypt boolean,
        configurationState varchar(255) not null,
        configureHbrManager boolean not null,
        detachedFromSourceVms boolean not null,
        eventPartitionId varchar(64),
        expectedInstanceSeqNr int8 not null,
        groupStatus int4 not null,
        groupStatusVersion int8 not null,
        syncTaskMoid varchar(255),
        synchStatus int4 not null,
        configurationError_entityId int4,
        destinationSite_moValue varchar(512) not null,
        hbrServerInfo_uuid varchar(255),
        lastGroupError_entityId int4,
        primaryReplicationError_entityId int4,
        recoveryError_entityId int4,
        sourceSite_dbId int8,
        testRecoveryError_entityId int4,
        primary key (moValue)
    );

    create table PrimaryVirtualMachineEntity (
       moValue varchar(512) not null,
        internalJPAVersion int8 not null,
        configFilesDatastoreMoid varchar(255),
        configFilesPath varchar(1880),
        destConfigFilesDatacenter varchar(255),
        destConfigFilesDatastoreClusterMoId varchar(64),
        destConfigFilesDatastoreUuid varchar(64),
        instanceUuid varchar(128) not null,
        macs varchar(255),
        memoryMB int4,
        name varchar(255) not null,
        numCoresPerSocket int4,
        numCpu int4,
        optimizeReprotect boolean not null,
        placeholderVAppId varchar(255),
        replicationTag varchar(512),
        storageProfileId varchar(255),
        virtualHardwareVersion varchar(64),
        vmKey varchar(8192),
        vmKeyProvider varchar(255),
        vmKeyProviderType int4,
        vmPowerState int4,
        connectionState varchar(32),
        destinationPort int4 not null,
        powerState varchar(32),
        vcVmMoId varchar(255) not null,
        group_moValue varchar(512) not null,
        primary key (moValue)
    );

    create table PrivilegeEntity (
       privilegeId int8 not null,
        internalJPAVersion int8 not null,
        isVimPrivilege boolean not null,
        name varchar(255) not null,
        target varchar(255),
        primary key (privilegeId)
    );

    create table PropertyEntity (
       entityId int4 not null,
        name varchar(255) not null,
        type varchar(255),
        value varchar(2000),
        fault_entityId int4,
        primary key (entityId)
    );

    create table RecoveryVmNicEntity (
       mac varchar(255) not null,
        vm_moValue varchar(512) not null,
        primary key (mac, vm_moValue)
    );

    create table ReplicationStatsEntity (
       replicationId varchar(255) not null,
        hbrCollectionStartTime int8 not null,
        lwdErrors int8 not null,
        lwdInbound int8 not null,
        lwdOutbound int8 not null,
        nfcErrors int8 not null,
        nfcInbound int8 not null,
        nfcOutbound int8 not null,
        oldLwdErrors int8,
        oldLwdInbound int8,
        oldLwdOutbound int8,
        oldNfcErrors int8,
        oldNfcInbound int8,
        oldNfcOutbound int8,
        sent boolean not null,
        timestamp int8 not null,
        primary key (replicationId)
    );

    create table SecondaryGroupEntity (
       moValue varchar(512) not null,
        internalJPAVersion int8 not null,
        aggregateVersion int8 not null,
        autoReplicateNewDisks boolean not null,
        autoReplicateNewDisksType varchar(255),
        currentRpoViolation int4 not null,
        dataSetsEnabled boolean not null,
        dataSetsReplicationEnabled boolean not null,
        isDirty boolean not null,
        lwdEncryption boolean,
        name varchar(255) not null,
        networkCompressionEnabled boolean not null,
        quiesceGuestEnabled boolean not null,
        recoveryState varchar(255) not null,
        rpo int8 not null,
        rpoViolation boolean not null,
        scaleOut boolean,
        testRecoveryState varchar(255) not null,
        version int4 not null,
        vmcrypt boolean,
        configurationState varchar(255) not null,
        configurationStateVersion int8 not null,
        dormantReplicationId varchar(255),
        eventPartitionId varchar(64),
        groupStatus int4,
        hasInstance boolean not null,
        hbrGroupUnconfigureMethod int4 not null,
        hbrServerGroupId varchar(255),
        hbrsrvChangeTime timestamp,
        initiallyConfigured boolean,
        isMoving boolean not null,
        isPaused boolean not null,
        recoveredBy varchar(255),
        recoveryOperation int4 not null,
        reverseTunnelId varchar(255),
        state int4,
        committedImage_dbId int4,
        configurationError_entityId int4,
        destinationSite_dbId int8,
        hbrServer_moValue varchar(512),
        lastGroupError_entityId int4,
        primaryReplicationError_entityId int4,
        recoveryError_entityId int4,
        sourceSite_moValue varchar(512) not null,
        testRecoveryError_entityId int4,
        primary key (moValue)
    );

    create table SecondaryVirtualMachineEntity (
       moValue varchar(512) not null,
        internalJPAVersion int8 not null,
        configFilesDatastoreMoid varchar(255),
        configFilesPath varchar(1880),
        destConfigFilesDatacenter varchar(255),
        destConfigFilesDatastoreClusterMoId varchar(64),
        destConfigFilesDatastoreUuid varchar(64),
        instanceUuid varchar(128) not null,
        macs varchar(255),
        memoryMB int4,
        name varchar(255) not null,
        numCoresPerSocket int4,
        numCpu int4,
        optimizeReprotect boolean not null,
        placeholderVAppId varchar(255),
        replicationTag varchar(512),
        storageProfileId varchar(255),
        virtualHardwareVersion varchar(64),
        vmKey varchar(8192),
        vmKeyProvider varchar(255),
        vmKeyProviderType int4,
        vmPowerState int4,
        optimizeReprotectConfiguredTime timestamp,
        recoveredVmMoId varchar(255),
        recoveryFolderMoId varchar(255),
        recoveryPlaceholderVmPath varchar(255),
        recoveryResourcePoolMoId varchar(255),
        recoveryVmMoId varchar(255),
        testRecoveryVmMoId varchar(255),
        vcVmMoId varchar(255) not null,
        group_moValue varchar(512) not null,
        primary key (moValue)
    );

    create table SourceVmNicEntity (
       dbId int4 not null,
        mac varchar(255) not null,
        networkId varchar(255),
        networkName varchar(255),
        parentNetworkId varchar(255),
        vm_moValue varchar(512) not null,
        primary key (dbId)
    );

    create table SupportBundleInfoEntity (
       DTYPE varchar(31) not null,
        key_ varchar(255) not null,
        internalJPAVersion int8 not null,
        md5 varchar(255),
        size_ int8 not null,
        timeCreated timestamp,
        isDeleted boolean,
        moIdTaskCreation varchar(255),
        moIdTaskDelete varchar(255),
        timeDeletionRequested timestamp,
        timeRequested timestamp,
        primary key (key_)
    );

    create table SupportBundleInfoHbrEntity (
       dbId int4 not null,
        internalJPAVersion int8 not null,
        hbrServerMoId varchar(255),
        error_entityId int4,
        fkHmsBundle_key_ varchar(255),
        info_key_ varchar(255),
        primary key (dbId)
    );

    create table TimeoutEventLogEntity (
       id varchar(255) not null,
        event varchar(32000) not null,
        initialState int4 not null,
        nextFireTime int8,
        partsCount int4 not null,
        processingState int4 not null,
        primary key (id)
    );

    create table TimeoutEventLogPartEntity (
       id varchar(255) not null,
        partIndex int4 not null,
        part varchar(32000) not null,
        primary key (id, partIndex)
    );

    create table UserEntity (
       userId int8 not null,
        internalJPAVersion int8 not null,
        name varchar(255) not null,
        primary key (userId)
    );

    create table users_privileges (
       userId int8 not null,
        privilegeId int8 not null
    );

    create table VcVmReplicationTagEntity (
       vmRef varchar(255) not null,
        internalJPAVersion int8 not null,
        tag varchar(512),
        primary key (vmRef)
    );

    create table VmImageEntity (
       dbId int4 not null,
        internalJPAVersion int8 not null,
        datastoreMoId varchar(255) not null,
        identSpecDatastoreUuid varchar(255),
        identSpecId varchar(255),
        identSpecPathName varchar(1880),
        storageProfileId varchar(255),
        groupImage_dbId int4 not null,
        vm_moValue varchar(512) not null,
        primary key (dbId)
    );

    create table VmMoveEntity (
       vmMoId varchar(255) not null,
        internalJPAVersion int8 not null,
        groupMoId varchar(255),
        relocationTaskId varchar(255),
        retryOnFailure boolean not null,
        scaleOut boolean not null,
        primary key (vmMoId)
    );
create index Idx_ChRcd_Kind_MoRef_Tstmp on ChangeRecordEntity (kind, moRefValue);
create index Idx_ChRcd_Timestamp on ChangeRecordEntity (timeStamp);
create index Idx_CfgFileImg_VMImg on ConfigFileImageEntity (vmImage_dbId);
create index Idx_Disk_DsUuid on DiskEntity (destinationDatastoreUuid);
create index Idx_Disk_VirtualMachine on DiskEntity (vm_moValue);
create index Idx_Disk_DcMoid on DiskEntity (destinationDatacenter);
create index Idx_DiskImg_VMImg on DiskImageEntity (vmImage_dbId);
create index Idx_Fault_Cause on FaultEntity (cause_entityId);
create index Idx_FaultProperty_Value on FaultPropertyEntity (faultValue_entityId);
create index Idx_Fault_FaultProperties on FaultPropertyEntity (fault_entityId);
create index Idx_GroupRet_Group_MoValue on GroupRetPolicyTierEntity (group_moValue);

    alter table if exists HbrDiskEntity 
       add constraint UK_HbrDisk_Replication unique (replicationId);
create index Idx_VmMoveEntity_HbrDrmDisk on HbrDrmDiskEntity (vmMoveEntity_vmMoId);
create index Idx_HbrHost_VcHost on HbrHostEntity (vcHost_vcMoId);
create index Idx_HbrTag_HbrServer on HbrTagEntity (hbrServer_moValue);
create index Idx_HmsTask_Id_Version on HmsTaskEntity (moValue, internalJPAVersion);
create index Idx_HmsTask_Error on HmsTaskEntity (error_entityId);
create index Idx_HmsTask_QueueTime on HmsTaskEntity (queueTime);
create index Idx_InEventLog_pState_id on IncomingEventLogEntity (processingState, id);
create index Idx_Issue_TargetType on IssueEntity (targetObjectType);
create index Idx_Issue_TargetMoId on IssueEntity (targetObjectMoId);
create index Idx_Issue_Fault on IssueEntity (fault_entityId);

    alter table if exists MirroredTaskEntity 
       add constraint UK_MirroredTask_VcTask unique (vcTaskMoid);
create index Idx_NetMapPeerId on NetworkMappingEntity (peerId);
create index Idx_PrimaryGroup_lastGroupError on PrimaryGroupEntity (lastGroupError_entityId);
create index Idx_PrimaryGroup_RecoveryError on PrimaryGroupEntity (recoveryError_entityId);
create index Idx_PrimaryGroup_TestRecoveryError on PrimaryGroupEntity (testRecoveryError_entityId);
create index Idx_PrimaryGroup_DestSite on PrimaryGroupEntity (destinationSite_moValue);
create index Idx_PrimaryGroup_SrcSite on PrimaryGroupEntity (sourceSite_dbId);
create index Idx_PrimaryGroup_HbrServerInfo on PrimaryGroupEntity (hbrServerInfo_uuid);
create index Idx_PriGrp_ConfigError on PrimaryGroupEntity (configurationError_entityId);
create index Idx_PrimaryGroup_primaryReplicationError on PrimaryGroupEntity (primaryReplicationError_entityId);
create index Idx_PrimaryVM_Group on PrimaryVirtualMachineEntity (group_moValue);
create index PrimaryVirtualMachineEntityIdx_VmEntity_CfgDsUuid on PrimaryVirtualMachineEntity (destConfigFilesDatastoreUuid);
create index PrimaryVirtualMachineEntityIdx_VmEntity_CfgDcMoid on PrimaryVirtualMachineEntity (destConfigFilesDatacenter);

    alter table if exists PrimaryVirtualMachineEntity 
       add constraint UK_PrimaryVm_VcVm unique (vcVmMoId);
create index Idx_Fault_Properties on PropertyEntity (fault_entityId);
create index Idx_PrimNic_VM on RecoveryVmNicEntity (vm_moValue);
create index Idx_SecGrp_lastGroupError on SecondaryGroupEntity (lastGroupError_entityId);
create index Idx_SecGrp_RecoveryError on SecondaryGroupEntity (recoveryError_entityId);
create index Idx_SecGrp_TestRecoveryError on SecondaryGroupEntity (testRecoveryError_entityId);
create index Idx_SecGrp_SourceSite on SecondaryGroupEntity (sourceSite_moValue);
create index Idx_SecGrp_DestSite on SecondaryGroupEntity (destinationSite_dbId);
create index Idx_SecGrp_HbrServer on SecondaryGroupEntity (hbrServer_moValue);
create index Idx_SecGrp_CommittedImage on SecondaryGroupEntity (committedImage_dbId);
create index Idx_SecGrp_ConfigError on SecondaryGroupEntity (configurationError_entityId);
create index Idx_SecGrp_primaryReplicationError on SecondaryGroupEntity (primaryReplicationError_entityId);
create index Idx_SecGrp_Dormant_repId on SecondaryGroupEntity (dormantReplicationId);
create index Idx_SecVM_Group on SecondaryVirtualMachineEntity (group_moValue);
create index SecondaryVirtualMachineEntityIdx_VmEntity_CfgDsUuid on SecondaryVirtualMachineEntity (destConfigFilesDatastoreUuid);
create index SecondaryVirtualMachineEntityIdx_VmEntity_CfgDcMoid on SecondaryVirtualMachineEntity (destConfigFilesDatacenter);
create index Idx_SecNic_VM on SourceVmNicEntity (vm_moValue);
create index Idx_TimeoutEvent_nextFireTime on TimeoutEventLogEntity (nextFireTime);
create index Idx_VMImg_GroupImg on VmImageEntity (groupImage_dbId);
create index Idx_VMImg_VM on VmImageEntity (vm_moValue);

    alter table if exists ConfigFileImageEntity 
       add constraint FK_CfgFileImg_VMImg 
       foreign key (vmImage_dbId) 
       references VmImageEntity;

    alter table if exists DiskImageEntity 
       add constraint FK_DiskImg_VMImg 
       foreign key (vmImage_dbId) 
       references VmImageEntity;

    alter table if exists FaultPropertyEntity 
       add constraint FK_FaultProperty_Value 
       foreign key (faultValue_entityId) 
       references FaultEntity;

    alter table if exists FaultPropertyEntity 
       add constraint FK_Fault_FaultProperties 
       foreign key (fault_entityId) 
       references FaultEntity;

    alter table if exists HbrDrmDiskEntity 
       add constraint FK_VmMoveEntity_HbrDrmDisk 
       foreign key (vmMoveEntity_vmMoId) 
       references VmMoveEntity;

    alter table if exists HbrHostEntity 
       add constraint FK_HbrHost_HbrServer 
       foreign key (hbrServer_moValue) 
       references HbrServerEntity;

    alter table if exists HbrHostEntity 
       add constraint FK_HbrHost_VcHost 
       foreign key (vcHost_vcMoId) 
       references HostEntity;

    alter table if exists HbrTagEntity 
       add constraint FK_HbrTag_HbrServer 
       foreign key (hbrServer_moValue) 
       references HbrServerEntity;

    alter table if exists HmsTaskEntity 
       add constraint FK_HmsTask_Error 
       foreign key (error_entityId) 
       references FaultEntity;

    alter table if exists HmsTaskEntity 
       add constraint FK_HmsTask_Result 
       foreign key (result_dbId) 
       references HmsTaskResultEntity;

    alter table if exists IssueEntity 
       add constraint FK_Issue_Fault 
       foreign key (fault_entityId) 
       references FaultEntity;

    alter table if exists PrimaryGroupEntity 
       add constraint FK_PriGrp_ConfigError 
       foreign key (configurationError_entityId) 
       references FaultEntity;

    alter table if exists PrimaryGroupEntity 
       add constraint FK_PrimaryGroup_HbrServerInfo 
       foreign key (hbrServerInfo_uuid) 
       references HbrServerInfoEntity;

    alter table if exists PrimaryGroupEntity 
       add constraint FK_PrimaryGroup_lastGroupError 
       foreign key (lastGroupError_entityId) 
       references FaultEntity;

    alter table if exists PrimaryGroupEntity 
       add constraint FK_PrimaryGroup_primaryReplicationError 
       foreign key (primaryReplicationError_entityId) 
       references FaultEntity;

    alter table if exists PrimaryGroupEntity 
       add constraint FK_PrimaryGroup_RecoveryError 
       foreign key (recoveryError_entityId) 
       references FaultEntity;

    alter table if exists PrimaryGroupEntity 
       add constraint FK_PrimaryGroup_SrcSite 
       foreign key (sourceSite_dbId) 
       references LocalServerEntity;

    alter table if exists PrimaryGroupEntity 
       add constraint FK_PrimaryGroup_TestRecoveryError 
       foreign key (testRecoveryError_entityId) 
       references FaultEntity;

    alter table if exists PrimaryVirtualMachineEntity 
       add constraint FK_PrimaryVM_Group 
       foreign key (group_moValue) 
       references PrimaryGroupEntity;

    alter table if exists PropertyEntity 
       add constraint FK_Fault_Properties 
       foreign key (fault_entityId) 
       references FaultEntity;

    alter table if exists RecoveryVmNicEntity 
       add constraint FK_PrimNic_VM 
       foreign key (vm_moValue) 
       references PrimaryVirtualMachineEntity;

    alter table if exists SecondaryGroupEntity 
       add constraint FK_SecGrp_CommittedImage 
       foreign key (committedImage_dbId) 
       references GroupImageEntity;

    alter table if exists SecondaryGroupEntity 
       add constraint FK_SecGrp_ConfigError 
       foreign key (configurationError_entityId) 
       references FaultEntity;

    alter table if exists SecondaryGroupEntity 
       add constraint FK_SecGrp_DestSite 
       foreign key (destinationSite_dbId) 
       references LocalServerEntity;

    alter table if exists SecondaryGroupEntity 
       add constraint FK_SecGrp_HbrServer 
       foreign key (hbrServer_moValue) 
       references HbrServerEntity;

    alter table if exists SecondaryGroupEntity 
       add constraint FK_SecondaryGroup_lastGroupError 
       foreign key (lastGroupError_entityId) 
       references FaultEntity;

    alter table if exists SecondaryGroupEntity 
       add constraint FK_SecondaryGroup_primaryReplicationError 
       foreign key (primaryReplicationError_entityId) 
       references FaultEntity;

    alter table if exists SecondaryGroupEntity 
       add constraint FK_SecondaryGroup_RecoveryError 
       foreign key (recoveryError_entityId) 
       references FaultEntity;

    alter table if exists SecondaryGroupEntity 
       add constraint FK_SecondaryGroup_TestRecoveryError 
       foreign key (testRecoveryError_entityId) 
       references FaultEntity;

    alter table if exists SecondaryVirtualMachineEntity 
       add constraint FK_SecVM_Group 
       foreign key (group_moValue) 
       references SecondaryGroupEntity;

    alter table if exists SourceVmNicEntity 
       add constraint FK_SecNic_VM 
       foreign key (vm_moValue) 
       references SecondaryVirtualMachineEntity;

    alter table if exists SupportBundleInfoHbrEntity 
       add constraint FK_SuppBundleHbr_Error 
       foreign key (error_entityId) 
       references FaultEntity;

    alter table if exists SupportBundleInfoHbrEntity 
       add constraint FK_SuppBundleHbr_HmsBundle 
       foreign key (fkHmsBundle_key_) 
       references SupportBundleInfoEntity;

    alter table if exists SupportBundleInfoHbrEntity 
       add constraint FK_SuppBundleHbr_Info 
       foreign key (info_key_) 
       references SupportBundleInfoEntity;

    alter table if exists TimeoutEventLogPartEntity 
       add constraint FK_TimeoutEvent_Part 
       foreign key (id) 
       references TimeoutEventLogEntity;

    alter table if exists users_privileges 
       add constraint FK_UserPrivilege_Privilege 
       foreign key (privilegeId) 
       references PrivilegeEntity;

    alter table if exists users_privileges 
       add constraint FK_UserPrivilege_User 
       foreign key (userId) 
       references UserEntity;

    alter table if exists VmImageEntity 
       add constraint FK_VMImg_GroupImg 
       foreign key (groupImage_dbId) 
       references GroupImageEntity;

    alter table if exists VmImageEntity 
       add constraint FK_VMImg_VM 
       foreign key (vm_moValue) 
       references SecondaryVirtualMachineEntity;
