/*
 * A command-line command that reads an optional log4j2 file path and passes it, with the inherited
 * remote host, port and facility, to vrConfig to customize the H5 UI logging.
 */
package com.vmware.hms.config.cli.command;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class CustomizeH5UiLog4j extends BaseCustomizeLog4j {
  private static final String LOG4J_DEFAULT_PATHNAME = "/opt/vmware/dr-client/webapps/dr/WEB-INF/classes/log4j2.xml";
  private static final String LOG4J_FILE_PATH_PARAMETER = "log4_file_path";
  private String log4jFilePath;

  @Override
  public String getName() {
    return "customizeh5uilog4j";
  }

  public Options getOptions() {
    // arguments specific to this command
    Option option = new Option("logpath", LOG4J_FILE_PATH_PARAMETER, true, "Optional - Absolute file path for log4 properties.");
    option.setRequired(false);
    // Adds the optional option that takes a value to the base command's options.
    return super.getOptions().addOption(option);
  }

  protected void initVariables() {
    super.initVariables();
    // If the option is absent, the default webapp log4j2.xml path is used.
    this.log4jFilePath = this.cmdLine.getOptionValue(LOG4J_FILE_PATH_PARAMETER, LOG4J_DEFAULT_PATHNAME);
  }

  protected void runCommand() {
    // Relies on initVariables having run first, or log4jFilePath is still null.
    this.vrConfig.customizeH5UiLog4j(this.remoteHost, this.remotePort, this.facility, this.log4jFilePath);
  }
}
