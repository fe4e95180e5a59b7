package com.lanronia.dbconnection.utils;

import org.apache.commons.logging.Log;

/**
 * Stand-in for the maker's connection library: writes a statement sent to a
 * server to the given log.
 */
public final class StatementLogger
{
	private StatementLogger()
	{
	}

	public static void log(String connectionDef, String statement, Log log,
			String prefix, EnumLoggingType loggingType)
	{
		if (log.isDebugEnabled())
		{
			log.debug(prefix + " [" + connectionDef + "] " + statement);
		}
	}
}
