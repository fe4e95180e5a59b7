package com.lanronia.plan.core.core;

import com.lanronia.dbconnection.ConnectionWrapper;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.dbconnection.utils.EnumLoggingType;
import com.lanronia.sql.model.infrastructure.EnumParserVersion;

import java.sql.SQLException;

import org.apache.commons.logging.Log;

/**
 * interface abstracting a connection manager. This interface should provide
 * methods for obtaining a connection to a specific plan generator.
 */
public interface ConnectionManager
{
	/**
	 * @return the database server version for the connection managed by this
	 *         connection manager.
	 */
	ServerVersion getServerVersion();

	/**
	 * @return the database server type for the connection managed by this
	 *         connection manager
	 */
	EnumServerType getServerType();

	/** @return a connection having the query plan generation capabilities */
	ConnectionWrapper getConnection() throws SQLException;

	/** @return the text dialect handled by the connection manager */
	EnumParserVersion getParserVersion();

	ServerIdentifier getServerIdentifier();

	/**
	 * Writes the statement text to the given logger in the style selected by loggingType.
	 */
	void logStatement(String statement, Log logger,
			EnumLoggingType loggingType);

}
