package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AppTest {

   @TempDir
   Path dir;

   @Test
   public void unknownCommandEndsWithOneAndSaysSo() throws Exception {
      final Path config = AppRunner.writeConfig(dir);

      final AppRunner.Run run = AppRunner.run(dir, Collections.emptyList(),
            "-cmd", "NoSuchCommand", "-config", config.toString());

      assertEquals(1, run.exitCode, run.toString());
      assertTrue((run.stdout + run.stderr).contains("Unknown command: nosuchcommand"), run.toString());
   }

   @Test
   public void everyCommandIsReachableByItsClassName() {
      final Set<String> names = new HashSet<>();
      for (App command : App.COMMANDS) {
         names.add(command.getClass().getSimpleName().toLowerCase(Locale.ENGLISH));
      }

      assertEquals(new HashSet<>(Arrays.asList("vrcprepare", "vrccommit", "vrcrelease",
            "applianceconfigurationtest", "lookupservicecheck", "checkhmscert", "checkversion", "vccertsummary",
            "lookupservicecertsummary", "getcertificate", "existingserviceregistration",
            "removeserviceregistration", "dumpls", "generatesupportbundle", "listsupportbundles",
            "deletesupportbundle", "waithms", "getsitename", "droppasswd", "customizehmslog4j",
            "enablehbrsyslog")), names);
   }
}
