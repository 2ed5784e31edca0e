/*
 * Unchecked base exception that carries a message id from Const.Error, optional message arguments
 * and an optional stack-trace string, in addition to the usual message and cause. Subclasses fix
 * the id in their constructors. toString prints the id, arguments and trace, and handleException
 * turns any exception into one of these.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.Const.Error;

import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Base exception of the HMS Config library.
 */
public class VrConfigException extends RuntimeException {
   private static final long serialVersionUID = 6665208579906072539L;
   protected String msgId;
   protected List<String> msgArgs;
   protected String errorStacktrace;

   /**
    * Where applicable and if known, the associated Error prefix, such as {@link Error#LOCK_FAILURE}, should be supplied by the receiving argument.
    */
   public VrConfigException(String message, Throwable cause, String msgId, List<String> msgArgs) {
      super(message, cause);
      this.msgId = msgId;
      this.msgArgs = msgArgs;
   }

   public String getMsgId() {
      return msgId;
   }

   public List<String> getMsgArgs() {
      return msgArgs;
   }

   public void setMsgArgs(List<String> msgArgs) {
      this.msgArgs = msgArgs;
   }

   public void setMsgId(String msgId) {
      this.msgId = msgId;
   }

   public void setErrorStacktrace(String errorStacktrace) {
      this.errorStacktrace = errorStacktrace;
   }

   @Override
   public String toString() {
      // Produces, for example, [ msgId: X; value: [3]; errorStacktrace : ... ]. A stored
      // errorStacktrace takes precedence over the cause's trace; with neither, the trace part
      // stays empty.
      StringBuilder sb = new StringBuilder();
      sb.append("[ msgId: ").append(msgId);
      sb.append("; value: ").append(msgArgs);
      sb.append("; errorStacktrace : ");
      if (errorStacktrace != null) {
         sb.append(errorStacktrace);
      } else if (getCause() != null) {
         sb.append(ExceptionUtils.getStackTrace(getCause()));
      }
      sb.append(" ]");

      return sb.toString();
   }
   
   public static VrConfigException handleException(String message, Exception e)
   {
      // An existing VrConfigException is returned as is, keeping its id and ignoring message.
      // Anything else, including null, is wrapped with GENERAL_FAILURE.
      if (e instanceof VrConfigException) {
         return (VrConfigException) e;
      } else {
         return new VrConfigException(message, e, Error.GENERAL_FAILURE, null);
      }
   }
}
