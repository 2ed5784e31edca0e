/*
 * Stand-in for the generated API's root of runtime faults, a hierarchy of its own beside
 * MethodFault (callers test for both, and map a runtime fault apart from method faults). A fault
 * carries a message, an optional fault cause (kept apart from Throwable's cause, as it crosses
 * the wire) and optional localizable messages. Serialises with Jackson as a plain bean; Throwable's own
 * properties stay out of the JSON.
 */
package com.vmware.vim.binding.vmodl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(value = {"stackTrace", "cause", "suppressed", "localizedMessage"},
      ignoreUnknown = true)
public class RuntimeFault extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private String message;
   private Exception faultCause;
   private LocalizableMessage[] faultMessage;

   public RuntimeFault() {
   }

   public RuntimeFault(String message) {
      this.message = message;
   }

   @Override
   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
   public Exception getFaultCause() {
      return faultCause;
   }

   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
   public void setFaultCause(Exception faultCause) {
      this.faultCause = faultCause;
   }

   public LocalizableMessage[] getFaultMessage() {
      return faultMessage;
   }

   public void setFaultMessage(LocalizableMessage[] faultMessage) {
      this.faultMessage = faultMessage;
   }

   @Override
   public String toString() {
      return getClass().getName() + (message == null ? "" : ": " + message);
   }
}
