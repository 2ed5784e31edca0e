/*
 * Checks PasswordUtil. ommitPasswords renders a CommandResult as text with the password values
 * hidden, both after password flags in the command line and in the password fields of the JSON in
 * stdout. getCommandName returns the element after --cmd.
 */
package com.vmware.hms.config.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.config.CommandResult;

import org.junit.jupiter.api.Test;

public class PasswordUtilTest {

   @Test
   public void passwordsAreMaskedInArgumentsAndJsonOutput() {
      // Each password flag is followed by its value, while the --apphost value is not secret and
      // must survive masking.
      String[] command = { "/opt/vmware/hms/bin/va-util.sh", "--cmd", "vrccommit", "--ssopassword", "s3cret",
            "--dbpassword", "dbs3cret", "--apphost", "127.0.0.1" };
      CommandResult result = new CommandResult(command, 0,
            "VR_CONFIG_RESPONSE_JSON_BEGIN{\"hms-db-password\":\"dbs3cret\",\"hms-port\":\"8043\"}", "");

      String text = PasswordUtil.ommitPasswords(result);

      assertFalse(text.contains("s3cret"), text);
      assertTrue(text.contains("\"hms-db-password\":\"CENSORED\""), text);
      assertTrue(text.contains("127.0.0.1"), text);
      // the caller's array keeps the real values
      assertEquals("s3cret", command[4]);
   }

   @Test
   public void passwordAsLastJsonValueIsMasked() {
      String[] command = { "/opt/vmware/hms/bin/va-util.sh", "--cmd", "vrcprepare" };
      // Here the password is the last field and ends at the closing brace instead of a comma, so
      // masking must keep the brace.
      CommandResult result = new CommandResult(command, 0,
            "VR_CONFIG_RESPONSE_JSON_BEGIN{\"hms-port\":\"8043\",\"hms-db-password\":\"dbs3cret\"}", "");

      String text = PasswordUtil.ommitPasswords(result);

      assertFalse(text.contains("dbs3cret"), text);
      assertTrue(text.contains("\"hms-db-password\":\"CENSORED\"}"), text);
   }

   @Test
   public void commandNameFollowsTheCmdFlag() {
      assertEquals("vrcprepare", PasswordUtil.getCommandName(new String[] { "sudo", "--cmd", "vrcprepare" }));
      // With --cmd as the last element there is no name to return, and null comes back instead of
      // an index error.
      assertNull(PasswordUtil.getCommandName(new String[] { "sudo", "--cmd" }));
   }
}
