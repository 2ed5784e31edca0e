/*
 * Checks VrConfigExceptionMapper.buildVrConfigException, which turns a message id, an optional
 * cause and optional arguments into a VrConfigException. A known id gives its mapped subclass,
 * with text from a message bundle and the arguments filled into placeholders. An unknown id falls
 * back to a plain VrConfigException with GENERAL_FAILURE and the fixed text "Remote failure.",
 * still keeping the cause.
 */
package com.vmware.hms.config.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.config.Const.Error;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

public class VrConfigExceptionMapperTest {

   @Test
   public void knownIdBuildsTheMappedTypeWithTheFormattedMessage() {
      // The argument "3" fills the {0} placeholder of the REMOTE_COMMAND_FAILURE message.
      final VrConfigException e = VrConfigExceptionMapper.buildVrConfigException(
            Error.REMOTE_COMMAND_FAILURE, null, Arrays.asList("3"));

      assertTrue(e instanceof RemoteFailure);
      assertEquals(Error.REMOTE_COMMAND_FAILURE, e.getMsgId());
      assertTrue(e.getMessage().contains("3"), e.getMessage());
      // No {0} is left over, so the arguments went through formatting rather than being appended.
      assertFalse(e.getMessage().contains("{0}"), e.getMessage());
   }

   @Test
   public void idWithoutArgumentsKeepsTheBundleText() {
      final Throwable cause = new IllegalStateException("x");
      final VrConfigException e = VrConfigExceptionMapper.buildVrConfigException(
            Error.ALREADY_LOCKED, cause, Collections.emptyList());

      assertTrue(e instanceof AlreadyLockedException);
      assertSame(cause, e.getCause());
      assertFalse(e.getMessage().isEmpty());
      // The text differs from the fallback, so the id was found in the bundle.
      assertFalse("Remote failure.".equals(e.getMessage()));
   }

   @Test
   public void everyMappedIdHasAMessage() {
      for (String id : Arrays.asList(Error.ALREADY_LOCKED, Error.BAD_EMBDB_CONFIGURATION, Error.BAD_TOKEN,
            Error.BAD_EXTENSION, Error.UNABLE_TO_VALIDATE_CERTIFICATE, Error.EXT_CONFIG_FAILURE,
            Error.ILLEGAL_ARGUMENTS, Error.LOCK_FAILURE, Error.LS_REG_FAILURE, Error.LS_UNREG_FAILURE,
            Error.REMOTE_COMMAND_FAILURE, Error.UNABLE_TO_CREATE_USER, Error.UNABLE_TO_DELETE_USER,
            Error.UNABLE_TO_UPDATE_USER, Error.VC_PERMISSIONS_FAILURE, Error.INVALID_CREDENTIALS)) {
         // A null cause and a null argument list are both accepted for every id.
         final VrConfigException e = VrConfigExceptionMapper.buildVrConfigException(id, null, null);
         assertEquals(id, e.getMsgId());
         // Each id must yield its own text, not the fallback, so a new id without a bundle entry
         // fails here with the id as the message.
         assertFalse("Remote failure.".equals(e.getMessage()), id);
      }
   }

   @Test
   public void unknownIdFallsBackToGeneralFailure() {
      final Throwable cause = new IllegalStateException("x");
      final VrConfigException e = VrConfigExceptionMapper.buildVrConfigException(
            "com.vmware.vr.config.no_such_error", cause, null);

      // The exact class is checked, so the fallback is never one of the mapped subclasses.
      assertEquals(VrConfigException.class, e.getClass());
      assertEquals(Error.GENERAL_FAILURE, e.getMsgId());
      assertEquals("Remote failure.", e.getMessage());
      assertSame(cause, e.getCause());
   }
}
