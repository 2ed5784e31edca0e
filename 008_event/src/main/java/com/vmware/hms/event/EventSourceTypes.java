/*
 * Names the kinds of event source; group events pass a constant's name() as their source type.
 */
package com.vmware.hms.event;

/**
 * Possible types of event sources
 */
public enum EventSourceTypes {
   SecondaryGroupEntity, PrimaryGroupEntity, HmsLocalServerEntity, HbrServerEntity, BrokerManagerEntity, HbrServerInfoEntity,
   HostEntity
}
