package com.lanronia.dbconnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the maker's connection library: identifies a server (type,
 * version, JDBC URL, user) and opens connections to it through the JDBC
 * driver that DriverManager finds for the URL.
 */
public class ServerIdentifier
{
	private final EnumServerType serverType;
	private final ServerVersion serverVersion;
	private final String url;
	private final String userName;
	private final String password;
	private String catalog;

	public ServerIdentifier(EnumServerType serverType,
			ServerVersion serverVersion, String url, String userName,
			String password)
	{
		this.serverType = serverType;
		this.serverVersion = serverVersion;
		this.url = url;
		this.userName = userName;
		this.password = password;
	}

	public EnumServerType getServerType()
	{
		return serverType;
	}

	public ServerVersion getServerVersion()
	{
		return serverVersion;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setCatalog(String catalog)
	{
		this.catalog = catalog;
	}

	/** @return the name of the connection, as the logs show it */
	public String getConnectionDef()
	{
		return userName + "@" + url;
	}

	/** @return a new connection, on the catalog if one is set */
	public ConnectionWrapper getConnection()
	{
		try
		{
			final Connection connection = DriverManager.getConnection(url,
					userName, password);
			if (catalog != null)
			{
				connection.setCatalog(catalog);
			}
			return (ConnectionWrapper) Proxy.newProxyInstance(
					ConnectionWrapper.class.getClassLoader(),
					new Class[] { ConnectionWrapper.class },
					new InvocationHandler()
					{
						public Object invoke(Object proxy, Method method,
								Object[] args) throws Throwable
						{
							try
							{
								return method.invoke(connection, args);
							}
							catch (InvocationTargetException e)
							{
								throw e.getCause();
							}
						}
					});
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
