/*
 * Answers connection, server version and server type requests by delegating to one
 * ServerIdentifier, while the parser version is held separately as given at construction.
 * logStatement hands each command to StatementLogger together with the identifier's connection
 * definition, so logging follows that identifier's settings.
 */
package com.lanronia.plan.core.core.connection;

import com.lanronia.dbconnection.ConnectionWrapper;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.dbconnection.utils.EnumLoggingType;
import com.lanronia.dbconnection.utils.StatementLogger;
import com.lanronia.plan.core.core.ConnectionManager;
import com.lanronia.sql.model.infrastructure.EnumParserVersion;

import org.apache.commons.logging.Log;

/**
 * connection manager implementation.
 */
public class ConnectionManagerImpl implements ConnectionManager
{
	private ServerIdentifier serverIdentifier;
	private EnumParserVersion version;

	public ConnectionManagerImpl(EnumParserVersion version,
			ServerIdentifier serverIdentifier)
	{
		this.version = version;
		this.serverIdentifier = serverIdentifier;
	}

	/**
	 * This constructor leaves the parser version unset, so getParserVersion returns null; a
	 * non-empty catalog is written into the passed identifier object itself, which every other
	 * holder of that object then sees.
	 */
	public ConnectionManagerImpl(ServerIdentifier serverIdentifier,
			String catalog)
	{
		this.serverIdentifier = serverIdentifier;
		if (catalog != null && !"".equals(catalog))
		{
			serverIdentifier.setCatalog(catalog);
		}
	}

	/** {@inheritdoc} */
	public ConnectionWrapper getConnection()
	{
		return this.serverIdentifier.getConnection();
	}

	/** {@inheritdoc} */
	public EnumParserVersion getParserVersion()
	{
		return this.version;
	}

	/** {@inheritdoc} */
	public ServerVersion getServerVersion()
	{
		return this.serverIdentifier.getServerVersion();
	}

	/** {@inheritdoc} */
	public EnumServerType getServerType()
	{
		return this.serverIdentifier.getServerType();
	}

	public ServerIdentifier getServerIdentifier()
	{
		return serverIdentifier;
	}

	@Override
	public void logStatement(String statement, Log logger,
			EnumLoggingType loggingType)
	{
		// The fixed label "Tuner Command:" is passed along with each logged statement.
		StatementLogger.log(serverIdentifier.getConnectionDef(), statement,
				logger, "Tuner Command:", loggingType);

	}
}
