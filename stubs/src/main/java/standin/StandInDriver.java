package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in database servers (Oracle, DB2, SQL Server, Sybase), which can't
 * run here: a JDBC driver for URLs jdbc:standin:VENDOR:H2_URL_REST. Behind it
 * runs H2 in memory in that vendor's compatibility mode; the vendor's StandIn
 * takes the vendor statements that H2 lacks, H2 runs everything else.
 * Each connection works in a schema named as its user (created when missing),
 * then in PUBLIC, as a user's own schema comes first on these servers.
 * As JDBC asks (and SQL Server's drivers do), a connection refuses a
 * rollback in auto-commit mode, which H2 allows.
 */
public class StandInDriver implements Driver
{
	private static final String PREFIX = "jdbc:standin:";

	static
	{
		try
		{
			DriverManager.registerDriver(new StandInDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
		{
			return null;
		}
		String rest = url.substring(PREFIX.length());
		int colon = rest.indexOf(':');
		final StandIn standIn = StandIn.forVendor(rest.substring(0, colon));
		rest = rest.substring(colon + 1);
		int semicolon = rest.indexOf(';') < 0 ? rest.length() : rest.indexOf(';');
		final Connection h2 = new org.h2.Driver().connect("jdbc:h2:"
				+ rest.substring(0, semicolon) + ";MODE=" + standIn.mode()
				+ ";DB_CLOSE_DELAY=-1" + rest.substring(semicolon), info);
		String user = "\"" + h2.getMetaData().getUserName() + "\"";
		Statement statement = h2.createStatement();
		statement.execute("CREATE SCHEMA IF NOT EXISTS " + user);
		statement.execute("SET SCHEMA " + user);
		statement.execute("SET SCHEMA_SEARCH_PATH " + user + ", PUBLIC");
		statement.close();
		standIn.open(h2);
		return (Connection) proxy(Connection.class, new Interceptor()
		{
			public Object invoke(Method method, Object[] args) throws Exception
			{
				// Only rollback() with no argument is refused here. rollback(Savepoint), which
				// JDBC also refuses in auto-commit mode, goes straight to H2.
				if ("rollback".equals(method.getName()) && args == null && h2.getAutoCommit())
				{
					throw new SQLException("Cannot roll back in auto-commit mode");
				}
				if (!"createStatement".equals(method.getName()))
				{
					return method.invoke(h2, args);
				}
				return proxy(Statement.class, new StatementHandler(
						(Statement) method.invoke(h2, args), standIn));
			}
		});
	}

	/** What a proxy does with a call; a method it doesn't take goes to the target */
	interface Interceptor
	{
		Object invoke(Method method, Object[] args) throws Exception;
	}

	static Object proxy(Class<?> type, final Interceptor interceptor)
	{
		return Proxy.newProxyInstance(StandInDriver.class.getClassLoader(),
				new Class[] { type }, new InvocationHandler()
				{
					public Object invoke(Object proxy, Method method, Object[] args)
							throws Throwable
					{
						try
						{
							return interceptor.invoke(method, args);
						}
						catch (InvocationTargetException e)
						{
							throw e.getCause();
						}
					}
				});
	}

	/**
	 * A statement: the vendor's stand-in sees each SQL text first; the
	 * results of what it takes itself come from its queue, one after the
	 * other through getMoreResults().
	 */
	static final class StatementHandler implements Interceptor
	{
		private final Statement h2;
		private final StandIn standIn;
		private final LinkedList<Object> results = new LinkedList<Object>();
		private SQLWarning warnings;
		private boolean taken;

		StatementHandler(Statement h2, StandIn standIn)
		{
			this.h2 = h2;
			this.standIn = standIn;
		}

		/** Queues a result: a ResultSet or an update count */
		void add(Object result)
		{
			results.add(result);
		}

		void warn(String message)
		{
			SQLWarning warning = new SQLWarning(message);
			if (warnings == null)
			{
				warnings = warning;
			}
			else
			{
				warnings.setNextWarning(warning);
			}
		}

		public Object invoke(Method method, Object[] args) throws Exception
		{
			String name = method.getName();
			if (name.startsWith("execute") && args != null && args.length == 1
					&& args[0] instanceof String)
			{
				results.clear();
				warnings = null;
				taken = standIn.run((String) args[0], this);
				if (!taken)
				{
					return method.invoke(h2, args);
				}
				if ("executeQuery".equals(name))
				{
					if (!(results.peek() instanceof ResultSet))
					{
						throw new SQLException("The statement gave no result set");
					}
					return results.peek();
				}
				if ("executeUpdate".equals(name))
				{
					// When the first queued result is a result set, this gives 0; JDBC's
					// executeUpdate throws for a statement that produces a result set.
					return results.peek() instanceof Integer ? results.peek() : 0;
				}
				return results.peek() instanceof ResultSet;
			}
			if ("getWarnings".equals(name) && warnings != null)
			{
				return warnings;
			}
			if ("clearWarnings".equals(name))
			{
				warnings = null;
			}
			if (!taken)
			{
				return method.invoke(h2, args);
			}
			if ("getResultSet".equals(name))
			{
				return results.peek() instanceof ResultSet ? results.peek() : null;
			}
			if ("getUpdateCount".equals(name))
			{
				return results.peek() instanceof Integer ? results.peek() : -1;
			}
			if ("getMoreResults".equals(name))
			{
				results.poll();
				return results.peek() instanceof ResultSet;
			}
			return method.invoke(h2, args);
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
