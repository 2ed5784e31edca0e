/*
 * Defines the configuration commands as single anonymous subclasses of an abstract class with a
 * private constructor, forming an enum-like set whose names come from toString. App looks a
 * command up through valueOf, checks hasConfigFileOption and hasLocalVcUuidOption, then calls exec
 * with the parsed command line. The exec bodies share static helpers that resolve the
 * configuration file path from -configfile and may write values into that XML file. Those writes
 * always happen before a config service or processor is built to read the file, so the objects see
 * the updated contents.
 */
package com.vmware.hms.configtool;

import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.cfg.ConfigurationException;
import com.vmware.hms.cfg.HmsConfigService;
import com.vmware.jvsl.persistence.impl.HibernateDbType;
import com.vmware.jvsl.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public abstract class Command {

	public static final Command CONFIG = new Command() {

		@Override
		public String toString() {
			return "config";
		}

		@Override
		public boolean hasLocalVcUuidOption() {
			return true;
		}

		// Each config run replaces hms-server-uuid with a new random value, and writes
		// command-line properties, before anything reads the file.
		@Override
		public void exec(CommandLine commandLine) throws Exception {
			// We need to first populate the random uuid
			// Any command line properties from the config file needs to be populated before
			// we create ConfigurationProcessor
			generateUuid(commandLine);
			// pass true here as this is first time config command
			ConfigurationProcessor processor = getConfigurationProcessor(commandLine, true);
			processor.processConfigure();
		}
	};

	public static final Command CREATE = new Command() {

		@Override
		public String toString() {
			return "create";
		}

		@Override
		public void exec(CommandLine commandLine) throws Exception {
			// create and clean build a DatabaseProcessor from the file path alone; no command-line
			// properties are written first.
			DatabaseProcessor processor = getDatabaseProcessor(commandLine);
			processor.createDatabase();
		}
	};

	public static final Command RECONFIG = new Command() {

		@Override
		public String toString() {
			return "reconfig";
		}

		// Unlike config, no new UUID is generated. A site UUID already stored in the database is
		// written back as hms-server-uuid so the file matches it, and a null result leaves the
		// file's value unchanged.
		@Override
		public void exec(CommandLine commandLine) throws Exception {
            // pass true here as this is reconfigure
            ConfigurationProcessor processor = getConfigurationProcessor(commandLine, true);
            UUID existingSiteUuidInDb = processor.processReconfigure();
			if(existingSiteUuidInDb != null) {
				updateUuidInConfigFile(commandLine, existingSiteUuidInDb);
            }
        }
	};

	public static final Command CLEAN = new Command() {
		@Override
		public String toString() {
			return "clean";
		}

		@Override
		public void exec(CommandLine commandLine) throws Exception {
			DatabaseProcessor processor = getDatabaseProcessor(commandLine);
			processor.dropDatabase();
		}
	};

	public static final Command LIST = new Command() {
		@Override
		public String toString() {
			return "list";
		}

		@Override
		public void exec(CommandLine commandLine) throws Exception {
			// pass false here as any command line properties should not be overwritten
			// in the config file
			ConfigService config = getConfigService(commandLine, false);

			// Prints one "key = value" line per property, in whatever order the returned map
			// iterates.
			for (Map.Entry<String, String> entry : config.getAllProperties().entrySet()) {
				System.out.println(entry.getKey() + " = " + entry.getValue());
			}
		}
	};

	public static final Command PREPARE = new Command() {

		@Override
		public String toString() {
			return "prepare";
		}

		@Override
		public void exec(CommandLine commandLine) throws Exception {
			throw new UnsupportedOperationException("The command " + this + " is still unsupported.");
		}
	};

	public static final Command UPGRADE = new Command() {

		@Override
		public String toString() {
			return "upgrade";
		}

		@Override
		public void exec(CommandLine commandLine) throws Exception {
			// Works on the XML file directly through UpgradeProcessor and never writes
			// command-line properties.
			String configFileLocation = getConfigFileLocation(commandLine);

			XmlUtils xmlUtils = new XmlUtils();
			UpgradeProcessor upgradeProcessor = new UpgradeProcessor(xmlUtils, configFileLocation);

			upgradeProcessor.upgrade();
		}
	};

	public static final Command SCHEMA_EXPORT = new Command() {
		@Override
		public String toString() {
			return "schemaexport";
		}

		@Override
		public void exec(CommandLine commandLine) throws Exception {
			ConfigurationProcessor processor = getConfigurationProcessor(commandLine, false);
			// Without -outputfile the schema is written to schema.sql relative to the working
			// directory.
			String outputFile = commandLine.getOptionValue(App.OUTPUT_FILE.getOpt(), "schema.sql");
			processor.processSchemaExport(outputFile);
		}
	};

	public static final Command SCHEMA_EXPORT_ALL = new Command() {
		@Override
		public String toString() {
			return "schemaexportall";
		}

		@Override
		public void exec(CommandLine commandLine) throws Exception {
			// getOptionValue returns null when -outputdir is absent, and that null is passed on
			// unchanged.
			String outputDir = commandLine.getOptionValue(App.OUTPUT_DIR.getOpt());
			ConfigurationProcessor.processSchemaExportAll(outputDir);
		}

		@Override
		public boolean hasConfigFileOption() {
			return false;
		}
	};

	public static final Command MIGRATE_EXTERNAL_DB = new Command() {
		// The embedded database settings always come from this fixed path; -configfile does not
		// change it.
		final static String DEFAULT_EMBEDDED_DB_CONFIG_FILE = "/opt/vmware/hms/conf/embedded_db.cfg";

		@Override
		public void exec(CommandLine commandLine) throws Exception {
			String hmsConfigFile = getConfigFileLocation(commandLine);
			Properties embdbProps = loadEmbdbProps(DEFAULT_EMBEDDED_DB_CONFIG_FILE);
			// Keys missing from the file fall back to the defaults given here.
			String embdbUser = embdbProps.getProperty(EMB_DB_USER, "vrmsdb");
			String embdbPass = embdbProps.getProperty(EMB_DB_PASSWORD, "unused");

			// The XML is rewritten only after the copy returns. If the copy throws, the
			// configuration file stays as it was and App maps the failure to an exit code.
			new ExternalDbCopy().run(hmsConfigFile, embdbUser, embdbPass);

			Properties updatedConfig = new Properties();
			// Afterwards the configuration points at the local PostgreSQL database as the embedded
			// user, with the password stored base64-encoded rather than as read.
			updatedConfig.setProperty("javax-persistence-jdbc-url", "jdbc:postgresql:vrmsdb");
			updatedConfig.setProperty("javax-persistence-database", HibernateDbType.PGSQL.toString());
			updatedConfig.setProperty("hms-db-user", embdbUser);
			updatedConfig.setProperty("hms-db-password", StringUtil.base64Encode(embdbPass));

			ConfigurationProcessor.updateXml(hmsConfigFile, updatedConfig);
		}
		@Override
		public String toString() {
			return "migrateextdb";
        }
		// Key names looked up in the embedded database file.
		private static final String EMB_DB_USER = "EMB_DB_USER";
		private static final String EMB_DB_PASSWORD = "EMB_DB_PASSWORD";

		private Properties loadEmbdbProps( String embdbConfigFile) throws FileNotFoundException, IOException {
			// values in the file may be wrapped in single quotes, strip them
			Properties embdbProps = new Properties() {
				@Override
				public synchronized Object put (Object key, Object value) {
					return super.put(key, value instanceof String ? StringUtils.strip((String) value, "'") : value);
				}
			};
			// A missing file raises FileNotFoundException before any copy starts;
			// try-with-resources closes the stream on every path.
			try (FileInputStream embdbConfigFileStream = new FileInputStream(embdbConfigFile)) {
				embdbProps.load(embdbConfigFileStream);
            }
			return embdbProps;
		}
	};

	public static final Command HELP = new Command() {

		@Override
		public String toString() {
			return "help";
		}

		@Override
		public void exec(CommandLine commandline) throws Exception {
			// Prints the same text as -help, but reaching it through -cmd help first needs an
			// existing configuration file.
			App.printUsage();
		}
	};

	/**
	 * Lists every command valueOf can return, in a new array on each call, so changing the
	 * returned array affects no later call.
	 */
	public static Command[] commands() {
		Command[] result = { CREATE, CONFIG, RECONFIG, CLEAN, LIST, PREPARE, UPGRADE, SCHEMA_EXPORT, SCHEMA_EXPORT_ALL, MIGRATE_EXTERNAL_DB, HELP };
        return result;
	}

	public static Command[] supportedCommands() {
		// Only feeds the -cmd description, and leaves out schemaexport and schemaexportall, which
		// remain usable.
		return new Command[] { CREATE, CONFIG, RECONFIG, CLEAN, LIST, PREPARE, UPGRADE, MIGRATE_EXTERNAL_DB, HELP };
	}

	/**
	 * Matching is exact and case-sensitive: "config" matches, but "CONFIG" throws
	 * IllegalArgumentException, which App turns into an unknown-command error. App never passes
	 * null, because a missing -cmd becomes HELP.
	 */
	public static Command valueOf( String s ) {
		if (s == null) {
			throw new NullPointerException("Cannot cast null to a Command");
		}

		for (Command command : Command.commands()) {
			if (command.toString().equals(s)) {
				return command;
			}
		} // end for each command

		throw new IllegalArgumentException("Unknown value " + s);
	}

	/**
	 * Private, so the constants declared in this class are the only instances.
	 */
	private Command() {

	}

	/**
	 * True for every command except schemaexportall.
	 */
	public boolean hasConfigFileOption() {
		return true;
	}

	/**
	 * Only config overrides this to require -localvcuuid.
	 */
	public boolean hasLocalVcUuidOption() {
		return false;
	}

	public abstract void exec(CommandLine commandLine) throws Exception;

	private static String getConfigFileLocation( CommandLine commandLine ) {
		// Every command reads the same option and the same fallback, so the file App checked is
		// the file the command uses.
		return commandLine.getOptionValue(App.CONFIG_FILE.getOpt(), App.DEFAULT_CONFIG_FILE_LOCATION);
	}

	private static ConfigurationProcessor getConfigurationProcessor(CommandLine commandLine, boolean honorCmdlineProperties)
			throws Exception {
		// The -localvcuuid value is null when absent; only config has it checked by App
		// beforehand.
		ConfigurationProcessor processor =
				new ConfigurationProcessor(getConfigService(commandLine, honorCmdlineProperties) ,commandLine.getOptionValue(App.LOCAL_VC_UUID.getOpt()));

        return processor;
	}

	private static DatabaseProcessor getDatabaseProcessor( CommandLine commandLine ) throws ConfigurationException,
			ParserConfigurationException, SAXException, IOException, SQLException {
		String configFileLocation = getConfigFileLocation(commandLine);
		return new DatabaseProcessor(configFileLocation);
	}

	/**
	 * With honorCmdlineProperties true, the command-line properties gathered by HmsConfigUtils are
	 * written into the XML file before the service is built, so it reads them. list and
	 * schemaexport pass false and write nothing.
	 */
	private static ConfigService getConfigService( CommandLine commandLine, boolean honorCmdlineProperties) throws ConfigurationException {
		String configFileLocation = getConfigFileLocation(commandLine);

		if (honorCmdlineProperties) {
			ConfigurationProcessor.updateXml(configFileLocation, HmsConfigUtils.getCmdlineProps(commandLine));
		}
		return new HmsConfigService(configFileLocation);
	}

	/**
	 * Writes a new random "hms-server-uuid" into the configuration file. This
	 * method should be called prior to instantiating processes that touch the
	 * configuration file.
	 *
	 * @param commandLine
	 *            command line
	 * @throws ConfigurationException
	 *             throws configuration exception
	 */
	private static void generateUuid( CommandLine commandLine ) throws ConfigurationException {
		Properties updated = new Properties();
		// A new random value on every call, which overwrites any UUID already in the file.
		String uuid = UUID.randomUUID().toString();
		updated.setProperty("hms-server-uuid", uuid);
		ConfigurationProcessor.updateXml(getConfigFileLocation(commandLine), updated);
	}

    /**
     * This method updates the Config File property "hms-server-uuid" with Uuid found in the database
     * @param commandLine
     * @param siteUuid
     * @throws ConfigurationException
     */
    private static void updateUuidInConfigFile(CommandLine commandLine, UUID siteUuid) throws ConfigurationException {
        Properties updated = new Properties();
        // siteUuid must be non-null; reconfig checks this before calling.
        String uuid = siteUuid.toString();
        updated.setProperty("hms-server-uuid", uuid);
        ConfigurationProcessor.updateXml(getConfigFileLocation(commandLine), updated);
    }
}
