/*
 * Switches the hbrsrv service to log through syslog and forwards those log lines to a remote host.
 * run reads rh and rp, then in a fixed order backs up /etc/vmware/hbrsrv.xml and sets its
 * outputToSyslog element to true. It then writes an rsyslog rule that sends hbrsrv messages to
 * host:port and restarts the service so both changes take effect. The backup, XML and rsyslog
 * steps each log and swallow their own I/O and XML errors, so later steps still run after an
 * earlier one fails. The parsed document is passed from updateHbrXML to save through the doc
 * field.
 */
package com.vmware.hms.apps.util;

import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.util.ArgParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EnableHbrSyslog extends App {
   private static final String HBR_XML_PATHNAME = "/etc/vmware/hbrsrv.xml";
   private static final String HBR_RSYSLOG_CONF = "/etc/rsyslog.d/hbr.conf";
   private static final Logger log = LoggerFactory.getLogger(EnableHbrSyslog.class);
   private static final String[] REQUIRED_HBR_ARGS = {
     "rh" , "rp"
   };

   /**
    * Placeholder that createRsyslogHbrConf replaces with host:port.
    */
   private static final String IP_PATTERN = "<REMOTE_SYSLOG_IP>";

   /**
    * Messages whose program name is hbrsrv are sent over TCP (the @@ prefix) to the remote target
    * using the hbr_log template, which carries only the message text; "stop" then ends processing
    * so they are not also logged locally.
    */
   private static final String HBR_RSYSLOG_CONF_DATA =
      "$ModLoad imfile    #Load the imfile input module\n" +
      "\n" +
      "$InputFilePollInterval 10\n" +
      "$template hbr_log, \"  %msg% \"\n" +
      "\n" +
      "if $programname == 'hbrsrv' then @@" + IP_PATTERN + ";hbr_log\n" +
      "if $programname == 'hbrsrv' then stop\n";

   private String remoteHost;
   private String remotePort;
   /**
    * Set by updateHbrXML and read by save, so save is only meaningful after a parse.
    */
   private Document doc;


   @Override
   public void run(final String[] args) throws Exception {

      final ArgParser argParser = new ArgParser(args, REQUIRED_HBR_ARGS);
      remoteHost = argParser.getArg("rh");
      remotePort = argParser.getArg("rp");

      backupHbrXML();
      updateHbrXML();
      createRsyslogHbrConf();
      hbrsrvRestart();
   }

   private void backupHbrXML() {
      Path source = Paths.get(HBR_XML_PATHNAME);
      // Target is the backups folder beside the source, named hbrsrv.xml_backup_ plus a
      // yyyyMMddHHmmss stamp, so backups taken in different seconds get different names.
      Path target = Paths.get(source.getParent() + "/backups/" + source.getFileName() + "_backup_" +
            new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

      try {
         File file = target.toFile();
         if (!file.exists()) {
            file.mkdirs();
         }
         // REPLACE_EXISTING lets the copy overwrite whatever already sits at the target path.
         Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
         // A failed backup is only logged, and run still goes on to edit the live file.
         log.error("Exception occured while backup of hbrsrv.xml was being made.", e);
      }
   }

   private void updateHbrXML() {
      try {
         final DocumentBuilder documentBuilder = initDocumentBuilder();
         try (final InputStream stream = new FileInputStream(HBR_XML_PATHNAME)) {
            doc = documentBuilder.parse(stream);
         }
         NodeList outputToSyslogTag = doc.getElementsByTagName("outputToSyslog");
         Element element = (Element) outputToSyslogTag.item(0);
         if (element == null) {
            log.error("outputToSyslog element not found in hbrsrv.xml file.");
            return;
         }
         element.setTextContent("true");
         // Writes the changed document back over the same path it was read from.
         save(HBR_XML_PATHNAME);
      } catch (ParserConfigurationException | SAXException | IOException e) {
         log.error("Exception occured while modifying hbrsrv.xml file.", e);
      }
   }

   private void createRsyslogHbrConf() {
      try {
         File file = new File(HBR_RSYSLOG_CONF);
         boolean isFileExists = true;
         // createNewFile is only tried when the file is missing; a false result means it could not
         // be created and becomes an IOException for the shared handler below.
         if (!file.exists()) {
            isFileExists = file.createNewFile();
         }

         if (!isFileExists) {
            throw new IOException("Could not create " + HBR_RSYSLOG_CONF + " file.");
         }

         // FileOutputStream truncates, so an existing hbr.conf is replaced entirely rather than
         // appended to.
         try (final OutputStream outputStream = new FileOutputStream(file)) {
            // For example, rh loghost and rp 514 give the rule target @@loghost:514;hbr_log.
            String content = HBR_RSYSLOG_CONF_DATA.replace(IP_PATTERN, remoteHost + ":" + remotePort);
            outputStream.write(content.getBytes());
         }
      } catch (IOException e) {
         log.error("Exception occured while saving HBRsrv rsyslog configuration file.", e);
      }
   }

   private DocumentBuilder initDocumentBuilder() throws ParserConfigurationException {
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // XInclude and entity-reference expansion are turned off as well, so parsing reads only the
      // file's own content.
      docFactory.setXIncludeAware(false);
      docFactory.setExpandEntityReferences(false);
      return docFactory.newDocumentBuilder();
   }

   private void hbrsrvRestart() {
      ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
         @Override
         public void run() throws Exception {
            // Runtime.exec splits this string on whitespace and runs it directly, without a shell.
            String command = "service hbrsrv restart";
            try {
               Process child = Runtime.getRuntime().exec(command);
               // waitFor blocks until the command exits; a nonzero exit status is only logged, not
               // thrown.
               if (child.waitFor() != 0) {
                  log.error("Unable to restart HBR Server " + IOUtils.toString(child.getErrorStream(), "UTF-8"));
               }
            } catch (Exception e) {
               log.error("Exception occured while restarting HBRsrv.", e);
               // After logging, the exception is rethrown to the surrounding exception handler.
               throw e;
            }
         }
      });
   }

   private void save(String filePath) {
      try {
         TransformerFactory tranFactory = TransformerFactory.newInstance();
         Transformer transformer = tranFactory.newTransformer();
         transformer.setOutputProperty(OutputKeys.METHOD, "xml");
         // The file is re-indented by three spaces per level and written without an XML
         // declaration.
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
         Source src = new DOMSource(doc);
         Result dest = new StreamResult(new File(filePath));
         transformer.transform(src, dest);
      } catch (TransformerException e) {
         log.error("Exception occured while saving XML file.", e);
      }
   }
}
