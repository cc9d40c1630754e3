package net.drarinix.app.android.log;

import org.slf4j.Logger;

/**
 * Hands out slf4j loggers named after the calling class.
 */
public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger logger() {
		return org.slf4j.LoggerFactory.getLogger(new Throwable().getStackTrace()[1].getClassName());
	}
}
