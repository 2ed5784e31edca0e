/*
 * Plays the same role as the configuration-error event above, but records a configState string
 * instead of a group status, under the type id SecondaryGroupConfigurationErrorEvent2 so the two
 * shapes stay distinct in JSON. The constructor keeps the given Exception and stores a mapped
 * ExceptionInfo for serialization. getConfigError turns that info back into an Exception only when
 * none is cached.
 */
package com.vmware.hms.event.group;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.EventSourceTypes;
import com.vmware.hms.event.GroupUpdatedEvent;
import com.vmware.hms.event.exception.ExceptionInfo;
import com.vmware.hms.event.exception.ExceptionMapper;

@JsonTypeName(value = "SecondaryGroupConfigurationErrorEvent2")
public class SecondaryGroupConfigurationErrorEvent2 extends GroupUpdatedEvent {
  // . ---- fields ----
  private static final long serialVersionUID = 1L;
  private String configState;
  private Exception cachedConfigError;
  @JsonProperty
  private ExceptionInfo configError;
  // . ---- constructors ----
  @Deprecated
  public SecondaryGroupConfigurationErrorEvent2() {
    super();
  }


  public SecondaryGroupConfigurationErrorEvent2(String groupMoid,
      Long groupVersion,
      String destinationSiteId,
      String destinationEventPartitionId,
      String configState,
      Exception configError) {
    super(groupMoid,
        EventSourceTypes.SecondaryGroupEntity.name(),
        groupVersion,
        destinationSiteId,
        destinationEventPartitionId);
    this.configState = configState;
    this.cachedConfigError = configError;
    if(configError != null){
      this.configError = ExceptionMapper.createExceptionInfo(configError);
    }
  }
  // . ---- public getters ----
  public String getConfigState() {
    return configState;
  }
  
  /**
   * Ignored by Jackson so that this Exception-typed getter does not compete with the configError
   * field, which stays the serialized form.
   */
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
    sb.append(SecondaryGroupConfigurationErrorEvent2.class.getSimpleName());
    super.toString(sb);
    sb.append("; ");
    sb.append("configState: ").append(configState);
    sb.append("; ");
    // Goes through getConfigError, so printing a deserialized event rebuilds and caches the
    // exception as a side effect; a null message prints as null.
    sb.append("configError: ").append(configError != null ? getConfigError().getMessage() : "NA");
    sb.append(']');
    return sb.toString();
  }
}
