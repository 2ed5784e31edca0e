/*
 * Reports REMOTE_COMMAND_FAILURE and can carry the CommandResult behind it, so callers can read
 * its exit code and output through getResult.
 */
package com.vmware.hms.config.error;

import com.vmware.hms.config.CommandResult;
import com.vmware.hms.config.Const.Error;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Failed to execute a remote command, as detected by unexpected exit code.
 */
public class RemoteFailure extends VrConfigException {
   private static final long serialVersionUID = 7680610088979371625L;
   protected CommandResult result;

   public RemoteFailure(CommandResult result) {
      // The result must not be null. For exit code 3 the message is Suspicious exit code: 3, then
      // a CRLF, then stderr, and the message arguments are a growable list holding 3.
      super("Suspicious exit code: " + result.getExitCode() + "\r\n" + result.getStderr(), null, Error.REMOTE_COMMAND_FAILURE, new ArrayList<String>(Arrays
            .asList(Integer.toString(result.getExitCode()))));
      this.result = result;
   }

   /**
    * Leaves result null until setResult is called.
    */
   public RemoteFailure(String message, Throwable cause, List<String> msgArgs) {
      super(message, cause, Error.REMOTE_COMMAND_FAILURE, msgArgs);
   }

   public CommandResult getResult() {
      return result;
   }

   public void setResult(CommandResult result) {
      this.result = result;
   }
}
