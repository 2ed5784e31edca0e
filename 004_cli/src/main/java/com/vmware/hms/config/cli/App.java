/*
 * Entry point of the appliance configuration tool. main sends stderr to the logger and, in FIPS
 * mode, may swap .jks keystore arguments. It then hands the arguments to run, which parses the
 * same array twice: first against the main options to pick a Command by name from commandMap, then
 * against that command's own options. Finally run calls the chosen command. Each failing stage
 * ends the process with its own exit code: 2 for a bad or unknown command, 3 for bad command
 * options and 1 when the command throws.
 */
package com.vmware.hms.config.cli;

import com.vmware.hms.config.cli.command.ChangePassword;
import com.vmware.hms.config.cli.command.CustomizeHmsLog4j;
import com.vmware.hms.config.cli.command.DisableSshPasswordAuthentication;
import com.vmware.hms.config.cli.command.EnableHbrSyslog;
import com.vmware.hms.config.cli.command.ExpressSetup;
import com.vmware.hms.config.cli.command.GeneratePrivateKeyAndCSR;
import com.vmware.hms.config.cli.command.GenerateSslCert;
import com.vmware.hms.config.cli.command.GetConfig;
import com.vmware.hms.config.cli.command.InstallSslCert;
import com.vmware.hms.config.cli.command.SshAuth;
import com.vmware.hms.config.cli.command.Unregister;
import com.vmware.hms.config.error.VrConfigException;
import com.vmware.jvsl.util.DefaultConfiguration;
import com.vmware.jvsl.util.KeyStoreUtil;
import com.vmware.jvsl.util.LoggingErrorStream;
import com.vmware.jvsl.util.StringUtil;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App {
   public static final Logger LOG = LoggerFactory.getLogger(App.class);

   /**
    * Every selectable command; the getName of each becomes its key in commandMap, so a command
    * listed here needs no other registration.
    */
   protected final Command commands[] = new Command[] {
      new ExpressSetup(),
      new GetConfig(),
      new Unregister(),
      new ChangePassword(),
      new SshAuth(),
      new DisableSshPasswordAuthentication(),
      new CustomizeHmsLog4j(),
      new EnableHbrSyslog(),
      new GenerateSslCert(),
      new GeneratePrivateKeyAndCSR(),
      new InstallSslCert(),
   };

   protected final Options mainOptions = mainOptions();

   protected Options mainOptions() {
      final Options options = new Options();

      // --command is not marked required here, so --help alone parses; run checks for it,
      // reporting a missing value as a ParseException.
      Option option = new Option("c", "command", true, "Command to execute");
      option.setRequired(false);
      options.addOption(option);

      option = new Option("c", "command", true, "Command to execute");
      options.addOption("h", "help", false, "Prints this help message");

      return options;
   }

   /**
    * Field initializers run in textual order, so commands is already built when this initializer
    * passes it in; declaring commands after this field would hand null to commandMap.
    */
   protected final Map<String, Command> commandMap = commandMap(commands);

   protected Map<String, Command> commandMap(final Command[] commands) {
      final Map<String, Command> commandMap = new HashMap<String, Command>();

      for (final Command command : commands) {
         // Names are the keys, so if two commands returned the same name the later one in the
         // array would replace the earlier.
         commandMap.put(command.getName(), command);
      }

      return commandMap;
   }

   protected Options mkLsSsoOptions() {
      return new Options();
   }

   protected CommandLine parseArgs(final Options options, final String[] args) throws ParseException {
      final CommandLineParser parser = new LenientPosixParser(true);
      return parser.parse(options, args);
   }

   protected void mainHelp() {
      final HelpFormatter formatter = new HelpFormatter();
      formatter
            .printHelp("vr-config-tool",
                  mainOptions);
      // keySet of a HashMap has no fixed order, so the command names may be listed in any order.
      System.out.println("Where command is one of: " + commandMap.keySet());
      System.out.println("Type \"vr-config-tool -cmd name\" for help on a specific command");
   }

   protected void cmdHelp(final Command command) {
      final HelpFormatter formatter = new HelpFormatter();
      formatter
            .printHelp(command.getName(),
                  command.getOptions());
   }

   public void run(final String[] args) {
      // Values that follow any argument containing "pass" are masked before the arguments reach
      // the log.
      LOG.debug("VR-CONFIG-TOOL called with arguments: " + toStringWithCensoredPassword(args));
      final CommandLine mainLine;
      Command command = null;
      try {
         // This pass only looks for --help and --command; the whole argument array is parsed again
         // below against the chosen command's options.
         mainLine = parseArgs(mainOptions, args);

         if (mainLine.hasOption("help")) {
            mainHelp();
            return;
         }

         if (!mainLine.hasOption("command")) {
            throw new ParseException("--command argument is required");
         }

         final String commandId = mainLine.getOptionValue("command");

         if (!commandMap.containsKey(commandId)) {
            throw new ParseException("Unknown command: " + commandId);
         }

         command = commandMap.get(commandId);
      }
      catch (final ParseException e) {
         System.err.println("Invalid command-line arguments: " + e.getMessage());
         mainHelp();
         // The return after each System.exit lets the compiler treat command and commandLine as
         // definitely assigned afterwards; exit codes 2, 3 and 1 tell the caller which stage
         // failed.
         System.exit(2);
         return;
      }

      final CommandLine commandLine;

      try {
         commandLine = parseArgs(command.getOptions(), args);
      }
      catch (final ParseException e) {
         System.err.println("Invalid command arguments: " + e.getMessage());
         cmdHelp(command);
         System.exit(3);
         return;
      }

      try {
         command.run(commandLine);
      }
      catch (final Exception e) {
         handleError(e);
         /*
          * Failure of the command is signalled to the caller through the exit code.
          */
         System.exit(1);
      }
   }

   /**
    * A VrConfigException is printed as a localized message: its msgId is looked up in the
    * l10n/vr-config-messages bundle and filled in with its msgArgs. Any other exception only gets
    * a generic line and a stack trace.
    */
   protected static void handleError(final Exception error) {
      if (!(error instanceof VrConfigException)) {
         System.err.println("Unhandled exception");
         error.printStackTrace();
         return;
      }

      final VrConfigException e = (VrConfigException) error;
      final ResourceBundle messages = ResourceBundle.getBundle("l10n/vr-config-messages");
      final MessageFormat formatter = new MessageFormat(messages.getString(e.getMsgId()));
      // A null argument list formats the message with no arguments rather than failing.
      final Object[] msgArrgs = e.getMsgArgs() != null ? e.getMsgArgs().toArray() : new Object[0];

      System.err.println("vSphere Replication Appliance configuration error:" + formatter.format(msgArrgs));
      if (e.getMessage() != null && e.getMessage().length() > 0) {
         System.err.println("Details: " + e.getMessage());
      }
      e.printStackTrace();
   }

   // Replaces the password parameter for displaying purposes
   private String toStringWithCensoredPassword(final String[] args) {
      // The array is cloned lazily, on the first match, so args itself is never altered. For
      // example, [--ssopassword, x, --lsurl, u] is logged as [--ssopassword, CENSORED, --lsurl,
      // u]. A matching argument in the last position has no value to mask.
      String[] clone = null;
      for (int i = 0; i < args.length; i++) {
         final String el = args[i];
         if (el.contains("pass")) {
            if (clone == null) {
               clone = args.clone();
            }
            if (i + 1 < args.length) {
               clone[i+1] = "CENSORED";
            }
         }
      }
      return Arrays.toString(clone != null ? clone : args);
   }

   public static void main(final String[] args) {
      //Override stderr outputs to redirect them to logger
      System.setErr(new LoggingErrorStream(LOG));

      // Runs before the FIPS check, whose replacement paths are read from the javax.net.ssl
      // keystore system properties.
      KeyStoreUtil.setKeystoreSystemPropsFromEnv();
      boolean isFipsMode = DefaultConfiguration.getInstance().isFipsMode();
      LOG.info("FIPS mode: " + isFipsMode);
      if (isFipsMode) {
         // args is changed in place, so run parses the substituted paths.
         checkAndReplaceFipsKeystores(args);
      }
      new App().run(args);
   }

   /**
    * For each argument containing "keystore" or "truststore", the next value is replaced when it
    * contains ".jks" and the matching javax.net.ssl property is non-empty. For example, --keystore
    * a.jks gets the keyStore property value in place of a.jks. An argument containing both words
    * is handled only as a keystore.
    */
   private static void checkAndReplaceFipsKeystores(String[] args) {
      for (int i = 0; i < args.length; i++) {
         if (args[i].contains("keystore")) {
            if (i + 1 < args.length && args[i+1].contains(".jks")
                        && !StringUtil.isEmptyOrNull(System.getProperty("javax.net.ssl.keyStore"))) {
               LOG.warn("In FIPS mode using keystore: " + System.getProperty("javax.net.ssl.keyStore")
                              + " instead of " + args[i + 1]);
               args[i + 1] = System.getProperty("javax.net.ssl.keyStore");
            }
         } else if (args[i].contains("truststore")) {
            if (i + 1 < args.length && args[i+1].contains(".jks")
                        && !StringUtil.isEmptyOrNull(System.getProperty("javax.net.ssl.trustStore"))) {
               LOG.warn("In FIPS mode using truststore: " + System.getProperty("javax.net.ssl.trustStore")
                              + " instead of " + args[i + 1]);
               args[i + 1] = System.getProperty("javax.net.ssl.trustStore");
            }
         }
      }
   }
}
