package com.vallenor.security.gcm;

import java.io.File;

/**
 * Names of the files that store exceptions & trace messages, each prefixed with a path separator.
 *
 */
public final class LogPaths {
	/**
	 * Each file name starts with a separator, so it can follow a directory path directly.
	 */
	public static String logDir;
	public static String stackTraceFile = File.separator + "stack.trace";
	public static String gcmLogFile = File.separator + "gcm.log";
}
