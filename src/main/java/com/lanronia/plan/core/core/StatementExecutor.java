/*
 * Every SQL text passes through the given ConnectionManager's logStatement, at the default logging
 * type, before it runs on a Statement the caller supplies. The Statement is neither created nor
 * closed here, so the caller keeps ownership of it and of any ResultSet it produces.
 */
package com.lanronia.plan.core.core;

import com.lanronia.dbconnection.utils.EnumLoggingType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers which log statements through a
 * <code>ConnectionManager</code> and then execute them.
 */
public final class StatementExecutor
{
	private static final Log LOG = LogFactory.getLog(StatementExecutor.class);

	private StatementExecutor()
	{

	}

	public static ResultSet executeQuery(ConnectionManager connectionManager,
			Statement statement, String sql) throws SQLException
	{
		connectionManager.logStatement(sql, LOG, EnumLoggingType.DEFAULT);
		return statement.executeQuery(sql);
	}

	public static boolean execute(ConnectionManager connectionManager,
			Statement statement, String sql) throws SQLException
	{
		connectionManager.logStatement(sql, LOG, EnumLoggingType.DEFAULT);
		return statement.execute(sql);
	}

	/**
	 * Strings are logged and added to the batch in list order, and the batch runs once at the end;
	 * the returned array holds one driver update count per added statement.
	 */
	public static int[] executeBatchStatement(
			ConnectionManager connectionManager, Statement statement,
			List<String> statements) throws SQLException
	{
		Iterator<String> iter = statements.iterator();
		while (iter.hasNext())
		{
			String currentStatement = iter.next();
			connectionManager.logStatement(currentStatement, LOG,
					EnumLoggingType.DEFAULT);
			statement.addBatch(currentStatement);
		}

		return statement.executeBatch();
	}
}
