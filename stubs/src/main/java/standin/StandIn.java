package standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in database servers: the part shared by the four vendors. A vendor
 * takes the statements H2 lacks (run); where one asks for a plan, derive()
 * computes the statement's steps from H2's own plan (EXPLAIN names each
 * table it reads, by full scan or through which index) and the tables' row
 * counts, and the vendor shapes those steps into its server's answer.
 */
public abstract class StandIn
{
	/** A table read by H2's plan: the schema, table, and index or tableScan */
	private static final Pattern ACCESS = Pattern.compile(
			"\"([^\"]+)\"\\.\"([^\"]+)\"(?:\\s+\"[^\"]+\")?\\s*/\\* ([^.\\s]+)\\.([^.:\\s]+)(\\.tableScan|: ((?:(?!\\*/).)*))",
			Pattern.DOTALL);

	protected Connection connection;

	static StandIn forVendor(String vendor) throws SQLException
	{
		if ("oracle".equals(vendor))
		{
			return new OracleStandIn();
		}
		if ("db2".equals(vendor))
		{
			return new Db2StandIn();
		}
		if ("sqlserver".equals(vendor))
		{
			return new SqlServerStandIn();
		}
		if ("sybase".equals(vendor))
		{
			return new SybaseStandIn();
		}
		throw new SQLException("No stand-in server for " + vendor);
	}

	/** @return H2's compatibility mode for this vendor */
	protected abstract String mode();

	/** Prepares a new connection, such as the server's own catalogue tables */
	protected void open(Connection h2) throws SQLException
	{
		this.connection = h2;
	}

	/**
	 * @return true when the stand-in took the statement itself, its results
	 *         given to the statement; false for H2 to run it
	 */
	protected abstract boolean run(String sql,
			StandInDriver.StatementHandler statement) throws SQLException;

	/** @return the first result of a statement run by H2 */
	protected Object execute(String sql) throws SQLException
	{
		Statement statement = connection.createStatement();
		if (statement.execute(sql))
		{
			return statement.getResultSet();
		}
		return Integer.valueOf(statement.getUpdateCount());
	}

	/** @return the first word of a statement, upper case, after its leading comments */
	protected static String firstWord(String sql)
	{
		return sql.replaceAll("^(\\s*(--[^\n]*|/\\*(?s:.*?)\\*/))*\\s*", "").split("\\s+")[0].toUpperCase();
	}

	/** @return a result set holding the given rows */
	protected ResultSet rows(String[] columns, List<Object[]> rows)
			throws SQLException
	{
		StringBuffer sql = new StringBuffer("SELECT * FROM (VALUES ");
		for (int i = 0; i < Math.max(1, rows.size()); i++)
		{
			sql.append(i > 0 ? ", (" : "(");
			for (int j = 0; j < columns.length; j++)
			{
				Object value = rows.isEmpty() ? null : rows.get(i)[j];
				sql.append(j > 0 ? ", " : "");
				if (value == null)
				{
					sql.append("CAST(NULL AS VARCHAR)");
				}
				else if (value instanceof Number)
				{
					sql.append(value);
				}
				else
				{
					sql.append("'").append(value.toString().replace("'", "''")).append("'");
				}
			}
			sql.append(")");
		}
		sql.append(") AS T(\"").append(String.join("\", \"", columns)).append("\")");
		if (rows.isEmpty())
		{
			sql.append(" WHERE 1 = 0");
		}
		return connection.createStatement().executeQuery(sql.toString());
	}

	/** One step of a plan derived from H2's plan */
	public static final class Step
	{
		public static final int STATEMENT = 0;
		public static final int JOIN = 1;
		public static final int TABLE_SCAN = 2;
		public static final int INDEX_ACCESS = 3;

		public int kind;
		/** SELECT, UPDATE, INSERT or DELETE, for the statement step */
		public String statementType;
		public String schema;
		public String table;
		public String index;
		/** the index condition, as H2 gives it */
		public String condition;
		public long rows;
		public double cost;
		public List<Step> children = new ArrayList<Step>();

		Step(int kind)
		{
			this.kind = kind;
		}
	}

	/**
	 * @return the statement step, with a join step over the tables where
	 *         several are read, else the one table access
	 */
	protected Step derive(String sql) throws SQLException
	{
		ResultSet plan = connection.createStatement().executeQuery("EXPLAIN " + sql);
		plan.next();
		String h2Plan = plan.getString(1);
		Matcher matcher = ACCESS.matcher(h2Plan);
		Step top = null;
		while (matcher.find())
		{
			Step access = new Step(matcher.group(5).equals(".tableScan")
					? Step.TABLE_SCAN : Step.INDEX_ACCESS);
			access.schema = matcher.group(1);
			access.table = matcher.group(2);
			ResultSet count = connection.createStatement().executeQuery(
					"SELECT COUNT(*) FROM \"" + access.schema + "\".\"" + access.table + "\"");
			count.next();
			long tableRows = count.getLong(1);
			if (access.kind == Step.TABLE_SCAN)
			{
				access.rows = tableRows;
				access.cost = tableRows + 1;
			}
			else
			{
				access.index = matcher.group(4);
				access.condition = matcher.group(6).trim().replaceAll("\\s+", " ");
				access.rows = 1;
				access.cost = 1 + Math.ceil(Math.log(tableRows + 1) / Math.log(2));
			}
			if (top == null)
			{
				top = access;
			}
			else
			{
				Step join = new Step(Step.JOIN);
				join.children.add(top);
				join.children.add(access);
				join.rows = access.kind == Step.INDEX_ACCESS ? top.rows
						: top.rows * access.rows;
				join.cost = top.cost + Math.max(1, top.rows) * access.cost;
				top = join;
			}
		}
		Step statement = new Step(Step.STATEMENT);
		statement.statementType = h2Plan.split("\\s+")[0];
		if (top != null)
		{
			statement.children.add(top);
			statement.rows = top.rows;
			statement.cost = top.cost;
		}
		else
		{
			statement.rows = 1;
			statement.cost = 1;
		}
		return statement;
	}
}
