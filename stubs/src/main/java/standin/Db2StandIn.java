/*
 * Answers EXPLAIN PLAN SET QUERYNO by writing explain-table rows whose costs come from H2's plan
 * and table row counts, unlike DB2, where the optimizer computes them.
 */
package standin;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in DB2 server: H2 in DB2 mode. It takes itself EXPLAIN PLAN SET
 * QUERYNO = n FOR statement (the statement's operators, streams and objects
 * as rows of the explain tables) and SET CURRENT SCHEMA.
 */
class Db2StandIn extends StandIn
{
	/**
	 * Both SET QUERYNO and FOR are required here, while DB2 also takes EXPLAIN PLAN FOR without a
	 * query number; such a statement falls through to H2.
	 */
	private static final Pattern EXPLAIN = Pattern.compile(
			"\\s*EXPLAIN\\s+PLAN\\s+SET\\s+QUERYNO\\s*=\\s*(\\d+)\\s+FOR\\s+(.*)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern SET_SCHEMA = Pattern.compile(
			"\\s*SET\\s+CURRENT\\s+SCHEMA\\s*=?\\s*(\\S+)\\s*", Pattern.CASE_INSENSITIVE);
	private static final String KEYS = "EXPLAIN_REQUESTER, EXPLAIN_TIME, SOURCE_NAME, SOURCE_SCHEMA,"
			+ " SOURCE_VERSION, EXPLAIN_LEVEL, STMTNO, SECTNO";
	private static long lastTime;

	private String requester;
	private Timestamp time;
	private int nextOperator;
	private int nextStream;

	protected String mode()
	{
		return "DB2";
	}

	protected boolean run(String sql, StandInDriver.StatementHandler statement)
			throws SQLException
	{
		Matcher matcher = SET_SCHEMA.matcher(sql);
		if (matcher.matches())
		{
			statement.add(execute("SET SCHEMA " + matcher.group(1)));
			return true;
		}
		matcher = EXPLAIN.matcher(sql);
		if (!matcher.matches())
		{
			return false;
		}
		Step root = derive(matcher.group(2));
		synchronized (Db2StandIn.class)
		{
			lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
			time = new Timestamp(lastTime);
		}
		requester = connection.getMetaData().getUserName();
		insert("EXPLAIN_INSTANCE (EXPLAIN_REQUESTER, EXPLAIN_TIME, SOURCE_NAME, SOURCE_SCHEMA,"
				+ " SOURCE_VERSION, EXPLAIN_OPTION, SNAPSHOT_TAKEN, DB2_VERSION, SQL_TYPE, QUERYOPT, ISOLATION)"
				+ " VALUES (?, ?, 'SQLC2H20', 'NULLID', '', 'P', 'N', '09.07.0', 'D', 5, 'CS')");
		String type = root.statementType.substring(0, 1);
		for (String level : new String[] { "O", "P" })
		{
			insert("EXPLAIN_STATEMENT (" + KEYS + ", QUERYNO, QUERYTAG, STATEMENT_TYPE, UPDATABLE,"
					+ " DELETABLE, TOTAL_COST, STATEMENT_TEXT, QUERY_DEGREE) VALUES (?, ?, 'SQLC2H20',"
					+ " 'NULLID', '', '" + level + "', 1, 1, ?, '', ?, 'N', 'N', ?, ?, 1)",
					Integer.valueOf(matcher.group(1)), type,
					Double.valueOf(root.cost), matcher.group(2));
		}
		nextOperator = 1;
		nextStream = 1;
		int top = operator("RETURN", root.cost, root.rows);
		if (!root.children.isEmpty())
		{
			stream(insert(root.children.get(0)), top, root.rows, null);
		}
		statement.add(Integer.valueOf(0));
		return true;
	}

	/** Writes the operators of a step; @return the id of its top operator */
	private int insert(Step step) throws SQLException
	{
		if (step.kind == Step.JOIN)
		{
			boolean nested = step.children.get(1).kind == Step.INDEX_ACCESS;
			// Only NLJOIN or HSJOIN is written, with nested loops when the inner input is an index
			// access, whereas DB2 can also choose other join methods such as MSJOIN.
			int join = operator(nested ? "NLJOIN" : "HSJOIN", step.cost, step.rows);
			for (Step child : step.children)
			{
				stream(insert(child), join, child.rows, null);
			}
			return join;
		}
		object(step.schema, step.table, "TA", step.rows);
		if (step.kind == Step.TABLE_SCAN)
		{
			int scan = operator("TBSCAN", step.cost, step.rows);
			stream(-1, scan, step.rows, step);
			return scan;
		}
		int fetch = operator("FETCH", step.cost, step.rows);
		int indexScan = operator("IXSCAN", Math.max(1, step.cost - 1), step.rows);
		stream(indexScan, fetch, step.rows, null);
		stream(-1, fetch, step.rows, step);
		object(step.schema, step.index, "IX", step.rows);
		Step index = new Step(Step.INDEX_ACCESS);
		index.schema = step.schema;
		index.table = step.index;
		stream(-1, indexScan, step.rows, index);
		return fetch;
	}

	private int operator(String type, double cost, long rows) throws SQLException
	{
		int id = nextOperator++;
		insert("EXPLAIN_OPERATOR (" + KEYS + ", OPERATOR_ID, OPERATOR_TYPE, TOTAL_COST, IO_COST,"
				+ " CPU_COST, FIRST_ROW_COST, BUFFERS) VALUES (?, ?, 'SQLC2H20', 'NULLID', '', 'P', 1, 1,"
				+ " ?, ?, ?, ?, ?, ?, ?)", Integer.valueOf(id), type, Double.valueOf(cost),
				Double.valueOf(cost), Double.valueOf(rows * 1000.0), Double.valueOf(Math.min(cost, 1)),
				Double.valueOf(cost));
		return id;
	}

	/** A stream from an operator (or, with -1 and an object, from a table or index) to an operator */
	private void stream(int source, int target, long rows, Step object) throws SQLException
	{
		insert("EXPLAIN_STREAM (" + KEYS + ", STREAM_ID, SOURCE_TYPE, SOURCE_ID, TARGET_TYPE, TARGET_ID,"
				+ " OBJECT_SCHEMA, OBJECT_NAME, STREAM_COUNT, COLUMN_COUNT) VALUES (?, ?, 'SQLC2H20', 'NULLID',"
				+ " '', 'P', 1, 1, ?, ?, ?, 'O', ?, ?, ?, ?, 0)", Integer.valueOf(nextStream++),
				object == null ? "O" : "D", Integer.valueOf(source), Integer.valueOf(target),
				object == null ? null : object.schema, object == null ? null : object.table,
				Double.valueOf(rows));
	}

	private void object(String schema, String name, String type, long rows) throws SQLException
	{
		insert("EXPLAIN_OBJECT (" + KEYS + ", OBJECT_SCHEMA, OBJECT_NAME, OBJECT_TYPE, ROW_COUNT)"
				+ " VALUES (?, ?, 'SQLC2H20', 'NULLID', '', 'P', 1, 1, ?, ?, ?, ?)", schema, name, type,
				Long.valueOf(rows));
	}

	/** Inserts a row; the requester and explain time come first */
	private void insert(String into, Object... values) throws SQLException
	{
		PreparedStatement insert = connection.prepareStatement("INSERT INTO " + into);
		insert.setString(1, requester);
		insert.setTimestamp(2, time);
		for (int i = 0; i < values.length; i++)
		{
			insert.setObject(i + 3, values[i]);
		}
		insert.executeUpdate();
		insert.close();
	}
}
