// Stand-in for the kernel host's API: the system log, written to standard error.
package com.ten60.netkernel.util;

public class SysLogger {

	// Levels: 0 debug, 1 info, 2 warning; debug is not logged
	public static boolean shouldLog(int aLevel, Object aSource) {
		return aLevel >= 1;
	}

	public static void log(int aLevel, Object aSource, String aMessage) {
		if (shouldLog(aLevel, aSource))
			System.err.println("[" + aLevel + "] " + aSource.getClass().getSimpleName() + ": " + aMessage);
	}
}
