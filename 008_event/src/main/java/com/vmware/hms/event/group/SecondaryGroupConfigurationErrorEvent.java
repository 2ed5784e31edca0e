/*
 * Carries a secondary group's status and a configuration failure as a group-update event whose
 * source type is always SecondaryGroupEntity. The failure is held in two forms: the Exception
 * given to the constructor, and an ExceptionInfo built from it, which is what is written as JSON
 * under configError. After deserialization only the ExceptionInfo is set, so getConfigError
 * rebuilds an Exception from it on the first call and caches it for later calls.
 */
package com.vmware.hms.event.group;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.EventSourceTypes;
import com.vmware.hms.event.GroupUpdatedEvent;
import com.vmware.hms.event.exception.ExceptionInfo;
import com.vmware.hms.event.exception.ExceptionMapper;

@JsonTypeName(value = "SecondaryGroupConfigurationErrorEvent")
public class SecondaryGroupConfigurationErrorEvent extends GroupUpdatedEvent {
  // . ---- fields ----
  private static final long serialVersionUID = 1L;
  private String groupStatus;
  /**
   * Holds the Exception itself and carries no JSON annotation; it is filled by the constructor or
   * lazily by getConfigError.
   */
  private Exception cachedConfigError;
  @JsonProperty
  private ExceptionInfo configError;
  // . ---- constructors ----
  @Deprecated
  public SecondaryGroupConfigurationErrorEvent() {
    super();
  }


  public SecondaryGroupConfigurationErrorEvent(String groupMoid,
      Long groupVersion,
      String destinationSiteId,
      String destinationEventPartitionId,
      String groupStatus,
      Exception configError) {
    super(groupMoid,
        EventSourceTypes.SecondaryGroupEntity.name(),
        groupVersion,
        destinationSiteId,
        destinationEventPartitionId);
    this.groupStatus = groupStatus;
    this.cachedConfigError = configError;
    // A null error leaves configError null, so the event serializes without error details and
    // getConfigError returns null.
    if(configError != null){
      this.configError = ExceptionMapper.createExceptionInfo(configError);
    }
  }
  // . ---- public getters ----
  public String getGroupStatus() {
    return groupStatus;
  }
  
  @JsonIgnore
  public Exception getConfigError(){
    if(cachedConfigError == null && configError != null){
      cachedConfigError = ExceptionMapper.createException(configError);
    }
    return cachedConfigError;
  }
  // . ---- public methods ----
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(SecondaryGroupConfigurationErrorEvent.class.getSimpleName());
    super.toString(sb);
    sb.append("; ");
    sb.append("groupStatus: ").append(groupStatus);
    sb.append("; ");
    sb.append("configError: ").append(getConfigError() != null ? getConfigError().getMessage() : "NA");
    sb.append(']');
    return sb.toString();
  }
}
