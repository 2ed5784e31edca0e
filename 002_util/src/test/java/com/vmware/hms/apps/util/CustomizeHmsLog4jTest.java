/*
 * Writes two identical log4j2 configurations, conf/config-log4j.xml and conf/log4j.xml, under a
 * temporary working directory. It then runs customizehmslog4j with a remote syslog host, port and
 * facility and -norestart true, and parses each rewritten file. Each file must gain exactly one
 * Syslog appender with those settings, and two references to it.
 */
package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** customizehmslog4j rewrites both log4j files under ./conf of the working directory. */
public class CustomizeHmsLog4jTest {

   /**
    * Starts with one com.vmware logger and a root that refers only to STDOUT, so after the rewrite
    * exactly two AppenderRef elements should name SYSLOG.
    */
   private static final String LOG4J = "<Configuration status=\"warn\">\n"
         + "   <Appenders>\n"
         + "      <Console name=\"STDOUT\" target=\"SYSTEM_ERR\"><PatternLayout pattern=\"%m%n\"/></Console>\n"
         + "   </Appenders>\n"
         + "   <Loggers>\n"
         + "      <logger name=\"com.vmware\" level=\"info\"/>\n"
         + "      <root level=\"info\"><AppenderRef ref=\"STDOUT\"/></root>\n"
         + "   </Loggers>\n"
         + "</Configuration>\n";

   @TempDir
   Path dir;

   @Test
   public void addsASyslogAppenderToBothFilesWithoutRestart() throws Exception {
      final Path config = AppRunner.writeConfig(dir);
      final Path conf = Files.createDirectories(dir.resolve("conf"));
      final Path configLog4j = conf.resolve("config-log4j.xml");
      final Path log4j = conf.resolve("log4j.xml");
      Files.write(configLog4j, LOG4J.getBytes(StandardCharsets.UTF_8));
      Files.write(log4j, LOG4J.getBytes(StandardCharsets.UTF_8));

      // The command name is given in mixed case and still reaches the command; running in dir
      // makes ./conf resolve to the files written above.
      final AppRunner.Run run = AppRunner.run(dir, Collections.emptyList(), "-cmd", "CustomizeHmsLog4j",
            "-config", config.toString(), "-rh", "loghost.example", "-rp", "514", "-fac", "LOCAL0",
            "-norestart", "true");

      assertEquals(0, run.exitCode, run.toString());
      assertSyslog(configLog4j.toFile());
      assertSyslog(log4j.toFile());
   }

   private static void assertSyslog(File file) throws Exception {
      final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
      final NodeList syslogs = doc.getElementsByTagName("Syslog");
      // Exactly one Syslog element, so the rewrite adds the appender once per file.
      assertEquals(1, syslogs.getLength(), file.toString());
      final Element syslog = (Element) syslogs.item(0);
      assertEquals("SYSLOG", syslog.getAttribute("name"));
      assertEquals("loghost.example", syslog.getAttribute("host"));
      assertEquals("514", syslog.getAttribute("port"));
      // The protocol is UDP even though the command was given no protocol option.
      assertEquals("UDP", syslog.getAttribute("protocol"));
      assertEquals("LOCAL0", syslog.getAttribute("facility"));
      // the logger and the root each refer to it
      int refs = 0;
      final NodeList appenderRefs = doc.getElementsByTagName("AppenderRef");
      for (int i = 0; i < appenderRefs.getLength(); i++) {
         if ("SYSLOG".equals(((Element) appenderRefs.item(i)).getAttribute("ref"))) {
            refs++;
         }
      }
      assertEquals(2, refs, file.toString());
   }
}
