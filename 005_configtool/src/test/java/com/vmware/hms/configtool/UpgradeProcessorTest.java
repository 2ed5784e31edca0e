/*
 * Tests the private merge step of UpgradeProcessor on two files in a JUnit temporary folder,
 * calling it by reflection. The new file is the target: the merge rewrites it in place. The test
 * reads it back as properties to see which values came from the saved file, which keys were
 * dropped and which values the merge changed. It also checks that the saved file keeps its
 * content.
 */
package com.vmware.hms.configtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vmware.jvsl.util.ConfigUtils;

/**
 * The configuration merge of the upgrade command. Its saved-configuration path is fixed
 * (/opt/vmware/hms/conf/hms-configuration.xml.rpmsave), so the merge step is called directly on
 * two files here.
 */
public class UpgradeProcessorTest {

   /**
    * Created by JUnit for each test and removed after it.
    */
   @TempDir
   Path dir;

   private Path write(String name, String xml) throws Exception {
      final Path f = dir.resolve(name);
      Files.write(f, xml.getBytes(StandardCharsets.UTF_8));
      return f;
   }

   /**
    * Reflection is needed because the method is private. The processor is built with the new
    * file's path, and the same path is passed again as the merge's first argument. Any failure
    * comes back wrapped in InvocationTargetException, which the test lets propagate.
    */
   private void merge(Path newFile, Path oldFile) throws Exception {
      final Method m = UpgradeProcessor.class.getDeclaredMethod("mergeConfigXMLs_to_60xx", String.class, String.class);
      m.setAccessible(true);
      m.invoke(new UpgradeProcessor(new XmlUtils(), newFile.toString()), newFile.toString(), oldFile.toString());
   }

   @Test
   public void mergeKeepsOldValuesDropsObsoleteSettingsAndAddsNewOnes() throws Exception {
      final Path newFile = write("new.xml", "<config>\n"
            + "   <hms-sitename>new-site</hms-sitename>\n"
            + "   <!-- trust mode -->\n"
            + "   <hms-trust-mode>0</hms-trust-mode>\n"
            + "   <hms-task-maxage>30</hms-task-maxage>\n"
            + "   <hms-jobmonitor-enabled>true</hms-jobmonitor-enabled>\n"
            + "   <hms-solution-username>x</hms-solution-username>\n"
            + "</config>\n");
      // no database settings in the saved file, so nothing is read from a database
      final Path oldFile = write("old.xml", "<config>\n"
            + "   <hms-sitename>old-site</hms-sitename>\n"
            + "   <hms-localvc-user>admin</hms-localvc-user>\n"
            + "   <hms-jobmonitor-enabled>true</hms-jobmonitor-enabled>\n"
            + "   <hms-solution-username>com.vmware.vr</hms-solution-username>\n"
            + "</config>\n");

      merge(newFile, oldFile);

      final Properties merged = ConfigUtils.loadPropsFromXml(newFile.toString());
      // A key present in both files takes the saved value: old-site replaces new-site.
      assertEquals("old-site", merged.getProperty("hms-sitename"));
      // A key found only in the saved file is not carried over.
      assertFalse(merged.containsKey("hms-localvc-user"));
      assertEquals("0", merged.getProperty("hms-trust-mode"));
      // Keys found only in the new file keep their new values, here 0 and 30.
      assertEquals("30", merged.getProperty("hms-task-maxage"));
      // True in both files, yet false after the merge, so this setting is forced rather than taken
      // from either file.
      assertEquals("false", merged.getProperty("hms-jobmonitor-enabled"));
      // The saved value com.vmware.vr gains a -uuid suffix during the merge.
      assertEquals("com.vmware.vr-uuid", merged.getProperty("hms-solution-username"));
      // Comments in the new file survive the rewrite.
      assertTrue(new String(Files.readAllBytes(newFile), StandardCharsets.UTF_8).contains("<!-- trust mode -->"));
      // The saved file is only read: its obsolete key is still there.
      assertTrue(new String(Files.readAllBytes(oldFile), StandardCharsets.UTF_8).contains("hms-localvc-user"));
   }
}
