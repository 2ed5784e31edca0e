/*
 * Message reporting a failure for a property subscription. It pairs a subscription id that is
 * fixed at construction with an exception, which setError can replace later.
 */
package com.vmware.hms.job.message;

public class PropertyUpdateErrorMessage extends Message {

   private static final long serialVersionUID = 1L;
   private final String subscriptionId;
   private Exception error;

   public PropertyUpdateErrorMessage(String subscriptionId, Exception error) {
      this.subscriptionId = subscriptionId;
      this.error = error;
   }

   public void setError(Exception error) {
      this.error = error;
   }

   public Exception getError() {
      return this.error;
   }

   public String getSubscriptionId() {
      return subscriptionId;
   }
}
