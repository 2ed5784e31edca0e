/*
 * Parses the tool's command line, checks the chosen command's file and UUID arguments, runs the
 * command and turns the outcome into a process exit code. go parses the arguments against
 * ALL_OPTIONS into the shared static commandLine. processXmlConfigFile then resolves a Command,
 * checks its preconditions and calls exec. Every failure becomes a ConfigToolException thrown by
 * setExitCode, which first records the static exitCode. go catches that exception, handleException
 * keeps the code already recorded and logs or prints usage, and go returns the code's ordinal. The
 * logging setup in the first static block must run before LOG is created.
 */
package com.vmware.hms.configtool;

import com.vmware.hms.util.LogConfiguration;
import com.vmware.jvsl.util.DefaultConfiguration;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration tool for HMS.
 *
 */
public class App {

	/**
	 * Used when -configfile is absent, both for the existence check below and by Command when it
	 * reads or rewrites the file.
	 */
	public static final String DEFAULT_CONFIG_FILE_LOCATION = "/opt/vmware/hms/conf/hms-configuration.xml";

	public static final String DEFAULT_CONFIG_FILE_LOCATION_BACKUP = "/opt/vmware/hms/conf/hms-configuration.xml.rpmsave";

	public static final String DEFAULT_VAMI_LIGHTTPD_CONF_LOCATION = "/opt/vmware/etc/lighttpd/lighttpd.conf";

	public static final String DEFAULT_VAMI_LIGHTTPD_CONF_LOCATION_BACKUP = "/opt/vmware/etc/lighttpd/lighttpd.conf.backup";

	// place holder for ovfEnv file. Hms will pick up property key-values from
	// this file and update its xml file.
	public static final String DEFAULT_OVFENV_FILE_LOCATION = "/opt/vmware/etc/vami/ovfEnv.xml";

	// special property for the command id
	public static final Option CMD;

	public static final Option CONFIG_FILE;

	public static final Option TRUST_METHOD;

	public static final Option HELP;

	public static final Option OUTPUT_FILE;

	public static final Option OUTPUT_DIR;

	// for command line properties
	public final static Option PROPERTY;

	public final static Option LOCAL_VC_UUID;

	/**
	 * Only printUsage uses these options and parsing never does, so an option added only here is
	 * listed in the usage text but fails to parse.
	 */
	private static final Options SUPPORTED_OPTIONS;

	/**
	 * The options the parser accepts; outputfile, outputdir and property are accepted here but are
	 * not listed in the usage text.
	 */
	private static final Options ALL_OPTIONS;

	private static final OptionGroup commandOptionGroup;

	private static final String LOG4J_CONFIG_FILE = "conf" + File.separator + "config-log4j.xml";

	static {
		if (System.getProperty("log4j.configurationFile") == null) {
			System.setProperty("log4j.configurationFile", "file:./" + LOG4J_CONFIG_FILE);
		}
		// Outside a local dev build the standard-output log appender is removed, so log lines go
		// only to the remaining appenders.
		if (!LogConfiguration.isLocalDevBuild()) {
			LogConfiguration.removeStdOutLogAppender();
		}
	}

	public static final Logger LOG = LoggerFactory.getLogger(App.class);

	/**
	 * Banner to be displayed at the beginning of all executions of the
	 * Configuration Tool.
	 */
	private static final String HMS_CONFIGTOOL_LOGO = "HMS Configuration Tool 8.7";

	/**
	 * Footer for command line usage.
	 */
	private static final String HMS_CONFIGTOOL_FOOTER = "2013-2022 Example Corp. ";

	/*
	 * The ordinal of each ErrorCode is returned as the process exit code:
	 * CONFIG_TOOL_ERROR = 1 - Generic Error, DATABASE_ERROR = 4,
	 * SCHEMA_EXISTS_ERROR = 6, ILLEGAL_ARGUMENT = 7. Adding, removing or
	 * reordering entries changes these values.
	 */
	private static enum ErrorCode {
		/**
		 * The remaining ordinals are MISSING_HMS_CONFIG_FILE_LOCATION = 2,
		 * MISSING_CONFIG_TOOL_COMMANDSWITCH = 3 and UNKNOWN_COMMAND = 5.
		 */
		SUCCESS, CONFIG_TOOL_ERROR, MISSING_HMS_CONFIG_FILE_LOCATION, MISSING_CONFIG_TOOL_COMMANDSWITCH, DATABASE_ERROR, UNKNOWN_COMMAND, SCHEMA_EXISTS_ERROR, ILLEGAL_ARGUMENT
	}

	static {
		// OptionBuilder keeps its settings in static state until create() builds an option and
		// resets them. Each run of with/has calls therefore belongs to the create that follows it,
		// and these runs must not be interleaved.
		OptionBuilder.withArgName("command");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		// The list is built from each Command's toString, so schemaexport and schemaexportall are
		// accepted but not named here.
		OptionBuilder.withDescription("the configuration command to execute, one of " + Arrays.toString(Command.supportedCommands()));
		CMD = OptionBuilder.create("cmd");

		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription(
				"optional, full path to the HMS xml configuration file. If this property is not provided the default location for the configuration file will be used: '"
						+ DEFAULT_CONFIG_FILE_LOCATION + "'");
		CONFIG_FILE = OptionBuilder.create("configfile");

		OptionBuilder.withArgName("1|0");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("optional, trustmethod (0=Only real certs, 1=Real or trust-by-thumbprint) defaults to '1'.");
		TRUST_METHOD = OptionBuilder.create("trustmethod");

		OptionBuilder.withArgName("command");
		// Lets -help be given either on its own or followed by a command name.
		OptionBuilder.hasOptionalArg();
		OptionBuilder.withDescription("prints this help message, or help for the individual commands");
		HELP = OptionBuilder.create("help");

		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OUTPUT_FILE = OptionBuilder.create("outputfile");

		OptionBuilder.withArgName("dir");
		OptionBuilder.hasArg();
		OUTPUT_DIR = OptionBuilder.create("outputdir");

		OptionBuilder.withArgName("property=value");
		OptionBuilder.hasArg();
		PROPERTY = OptionBuilder.create("property");

		OptionBuilder.withArgName("uuid");
		OptionBuilder.hasArg();
		LOCAL_VC_UUID = OptionBuilder.create("localvcuuid");

	}

	// Commandline switches supported initially
	static {
		SUPPORTED_OPTIONS = new Options();
		ALL_OPTIONS = new Options();
		commandOptionGroup = new OptionGroup();

		SUPPORTED_OPTIONS.addOption(HELP);
		SUPPORTED_OPTIONS.addOption(CMD);
		SUPPORTED_OPTIONS.addOption(CONFIG_FILE);
		SUPPORTED_OPTIONS.addOption(TRUST_METHOD);
		SUPPORTED_OPTIONS.addOption(LOCAL_VC_UUID);

		// 1 required option group - either print help or a command
		commandOptionGroup.addOption(CMD);
		commandOptionGroup.addOption(HELP);
		// Parsing throws MissingOptionException when neither -cmd nor -help is given, which go
		// maps to exit code 3 plus usage. Giving both fails the group as well and falls to the
		// generic code 1.
		commandOptionGroup.setRequired(true);
		ALL_OPTIONS.addOptionGroup(commandOptionGroup);

		ALL_OPTIONS.addOption(CONFIG_FILE);
		ALL_OPTIONS.addOption(OUTPUT_FILE);
		ALL_OPTIONS.addOption(OUTPUT_DIR);
		ALL_OPTIONS.addOption(TRUST_METHOD);
		ALL_OPTIONS.addOption(PROPERTY);
		ALL_OPTIONS.addOption(LOCAL_VC_UUID);
	}

	/**
	 * setExitCode writes this before a failure propagates, and handleException replaces it only
	 * while it is still SUCCESS, so the more specific code wins.
	 */
	private static ErrorCode exitCode = ErrorCode.SUCCESS;

	/**
	 * go assigns this and processXmlConfigFile reads it, so parsing must come first.
	 */
	private static CommandLine commandLine;

	/**
	 * @param args
	 *            commands to use
	 */
	public static void main( String[] args ) {
		// A zero code lets main return normally without calling System.exit.
		int exitCode = go(args);

		if (exitCode != 0) {
			System.exit(exitCode);
		}
	}

	/**
	 * Returns the code instead of exiting, so it can be called without ending the JVM. Trace for
	 * "-cmd foo": valueOf throws, setExitCode records UNKNOWN_COMMAND and throws, the generic
	 * catch passes CONFIG_TOOL_ERROR but the recorded code is kept, usage is printed and 5 is
	 * returned.
	 */
	public static int go( String[] args ) {
		LOG.info(HMS_CONFIGTOOL_LOGO);

		LOG.info("FIPS mode: " + DefaultConfiguration.getInstance().isFipsMode());

		try {
			// load the command line configuration
			CommandLineParser parser = new BasicParser();
			commandLine = parser.parse(ALL_OPTIONS, args);
			processXmlConfigFile();
		} catch (MissingOptionException e) {
			handleException(e, ErrorCode.MISSING_CONFIG_TOOL_COMMANDSWITCH);
		} catch (Exception e) {
			handleException(e, ErrorCode.CONFIG_TOOL_ERROR);
		}

		return exitCode.ordinal();
	}

	/**
	 * Handles the exception by giving out relevant user messages and sets the
	 * exit code to correct code before exiting.
	 *
	 * @param e
	 *            Exception
	 * @param errorCode
	 *            final exit code
	 */
	private static void handleException( Exception e, ErrorCode errorCode ) {
		// A code already recorded by setExitCode is kept; errorCode only applies to exceptions
		// raised before any code was set, such as parse errors.
		if (exitCode == ErrorCode.SUCCESS) {
			exitCode = errorCode;
		}

		LOG.error("Error while configuring HMS, exit code " + exitCode, e);

		// Usage errors print the option summary, and their message goes only to the log. In every
		// other case only a ConfigToolException that has a message is echoed to the console.
		if (exitCode == ErrorCode.MISSING_CONFIG_TOOL_COMMANDSWITCH || exitCode == ErrorCode.MISSING_HMS_CONFIG_FILE_LOCATION
				|| exitCode == ErrorCode.UNKNOWN_COMMAND) {
			printUsage();
		} else {
			if (e instanceof ConfigToolException && e.getMessage() != null) {
				// print out the exception message to the user console
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Process the commandline switches provided to the App.
	 *
	 */
	private static void processXmlConfigFile() throws ConfigToolException {

		// Null only when -help was chosen, because the required group demands either -cmd or
		// -help.
		String commandStr = commandLine.getOptionValue(CMD.getOpt());
		Command command = null;
		if (commandStr == null) {
			command = Command.HELP;
		} else {
			try {
				// Matches against every command's name, including the schema export commands left
				// out of the usage list. An unknown name never leaves command null, because
				// setExitCode throws.
				command = Command.valueOf(commandStr);
			} catch (IllegalArgumentException e) {
				setExitCode(ErrorCode.UNKNOWN_COMMAND, "Unrecognized command: \"" + commandStr + "\".", null);
			}  // end catch

			// Only schemaexportall skips this block, so every other command, -cmd help included,
			// needs an existing configuration file.
			if (command.hasConfigFileOption()) {
				String configFilePath = commandLine.getOptionValue(CONFIG_FILE.getOpt(), DEFAULT_CONFIG_FILE_LOCATION);
				File configFile = new File(configFilePath);

				// check for configfile switch
				if (!configFile.isFile()) {
					setExitCode(
							ErrorCode.MISSING_HMS_CONFIG_FILE_LOCATION,
							"The file " + configFilePath + " is not a valid configuration file or does not exists.",
							null);
				}
				LOG.info("COMMAND: " + commandStr + ", CONFIG FILE: " + configFile);

				if (command.hasLocalVcUuidOption()) {
					// Defaulting to an empty string makes a missing -localvcuuid fail
					// UUID.fromString, so config without a well-formed UUID ends with exit code 7.
					String vcUuid = commandLine.getOptionValue(LOCAL_VC_UUID.getOpt(), "");
					try {
						UUID.fromString(vcUuid);
					} catch (IllegalArgumentException e) {
						setExitCode(
								ErrorCode.ILLEGAL_ARGUMENT,
								"Enter a valid UUID for the local VC",
								e);
					}
				}
			} else {
				LOG.info("COMMAND: " + commandStr);
			}
		}  // end else

		try {
			// any failure of the command is mapped to an exit code below
			command.exec(commandLine);
		} catch (SchemaAlreadyExistsException se) {
			setExitCode(ErrorCode.SCHEMA_EXISTS_ERROR, "Refusing to overwrite existing schema", se);
		} catch (SchemaRequirementsNotMetException schemaRequirementsError) {
			setExitCode(
					ErrorCode.DATABASE_ERROR,
					"Database requires further configuration: " + schemaRequirementsError.getMessage(),
					schemaRequirementsError);
		}
		catch(IllegalArgumentException e)
        {
            // Example: an IllegalArgumentException whose message is "bad port" is reported as
            // "Illegal argument. bad port"; with no message only "Illegal argument." remains.
            String message = "Illegal argument.";
            if(e.getMessage() != null)
            {
                message = message + " " + e.getMessage();
            }

            setExitCode(ErrorCode.ILLEGAL_ARGUMENT, message, e);

        }

		catch (Exception e) {
			// Placed after the specific handlers, this maps every other failure, runtime
			// exceptions included, to DATABASE_ERROR (4).
			setExitCode(ErrorCode.DATABASE_ERROR, "Unable to configure HMS: " + e.getMessage(), e);
		}

	}

	/**
	 * Sets the exit code. Throws an exception if the exit code is not success.
	 *
	 * @param _exitCode
	 *            exit code
	 * @param message
	 *            exception message
	 * @param cause
	 *            cause
	 * @throws ConfigToolException
	 *             will throw the exception since it has to cause the process to
	 *             end and create a log
	 */
	private static void setExitCode( ErrorCode _exitCode, String message, Exception cause ) throws ConfigToolException {
		// Every caller shown passes a non-success code, so this always records the code and then
		// throws.
		App.exitCode = _exitCode;
		if (App.exitCode != ErrorCode.SUCCESS) {
			// The cause is attached only when one is given, so the log shows the underlying stack
			// trace.
			if (cause != null) {
				throw new ConfigToolException(message, cause);
			} else {
				throw new ConfigToolException(message);
			}
		}
	}

	/**
	 * Prints out the supported command line switches for the Config tool.
	 */
	public static void printUsage() {
		// Formats SUPPORTED_OPTIONS rather than ALL_OPTIONS under the fixed syntax line, followed
		// by the footer.
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(
				"hms-configtool -cmd <COMMAND> [-configfile <FILE_PATH>] [-trustmethod 0|1] [-localvcuuid <UUID>]",
				null,
				SUPPORTED_OPTIONS,
				HMS_CONFIGTOOL_FOOTER);
	}

}
