/*
 * Message carrying a property update for one subscription. The subscription id is fixed at
 * construction, while the updated properties are an untyped Object that both the constructor and
 * later callers set through setUpdatedProperties.
 */
package com.vmware.hms.job.message;

public class PropertyUpdateMessage extends Message {

   private static final long serialVersionUID = 1L;
   private final String subscriptionId;
   private Object updatedProperties;

   public PropertyUpdateMessage(String subscriptionId, Object updatedProperties) {
      this.subscriptionId = subscriptionId;
      setUpdatedProperties(updatedProperties);
   }

   public String getSubscriptionId() {
      return subscriptionId;
   }

   public void setUpdatedProperties(Object updatedProperties) {
      this.updatedProperties = updatedProperties;
   }

   public Object getUpdatedProperties() {
      return this.updatedProperties;
   }
}
