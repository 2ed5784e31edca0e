/*
 * Checked exception that setExitCode throws after recording an exit code; App logs it and echoes
 * its message for errors that are not usage errors.
 */
package com.vmware.hms.configtool;

/**
 * Exception for the HMS app, will be caught in the {@link App} class and
 * printed to the log file.
 *
 */
public class ConfigToolException extends Exception {
	private static final long serialVersionUID = -6207142820809472715L;

	public ConfigToolException() {
	}

	public ConfigToolException(String s) {
		super(s);
	}

	public ConfigToolException(Throwable t) {
		super(t);
	}

	public ConfigToolException(String s, Throwable t) {
		super(s, t);
	}
}
