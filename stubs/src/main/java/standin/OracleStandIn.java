/*
 * Answers EXPLAIN PLAN, ALTER SESSION SET CURRENT_SCHEMA and peeked-bind queries itself and leaves
 * every other statement to H2.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in Oracle server: H2 in Oracle mode. It takes itself EXPLAIN PLAN
 * (the statement's steps as rows of the plan table), ALTER SESSION SET
 * CURRENT_SCHEMA, and the query of the binds peeked into V$SQL_PLAN.OTHER_XML.
 * V$SQL_PLAN and V$SQL_BIND_CAPTURE are plain tables with Oracle's columns,
 * which a caller fills as the server's cursor cache.
 */
class OracleStandIn extends StandIn
{
	/**
	 * Both SET STATEMENT_ID and INTO are required here, while Oracle makes both optional and
	 * defaults to PLAN_TABLE; a statement without them falls through to H2.
	 */
	private static final Pattern EXPLAIN = Pattern.compile(
			"\\s*EXPLAIN\\s+PLAN\\s+SET\\s+STATEMENT_ID\\s*=\\s*'([^']*)'\\s+INTO\\s+(\\S+)\\s+FOR\\s+(.*)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern ALTER_SCHEMA = Pattern.compile(
			"\\s*ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=\\s*(\\S+)\\s*",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern SQL_ID = Pattern.compile("SQL_ID\\s*=\\s*'(\\w+)'");
	private static final Pattern CHILD_NUMBER = Pattern.compile("CHILD_NUMBER\\s*=\\s*(\\d+)");

	protected String mode()
	{
		return "Oracle";
	}

	protected void open(Connection h2) throws SQLException
	{
		super.open(h2);
		execute("CREATE TABLE IF NOT EXISTS PUBLIC.V$SQL_PLAN (ADDRESS VARCHAR2(16),"
				+ " HASH_VALUE NUMBER, SQL_ID VARCHAR2(13), PLAN_HASH_VALUE NUMBER,"
				+ " CHILD_NUMBER NUMBER, TIMESTAMP DATE, OPERATION VARCHAR2(30),"
				+ " OPTIONS VARCHAR2(30), OBJECT_NODE VARCHAR2(40), OBJECT_OWNER VARCHAR2(30),"
				+ " OBJECT_NAME VARCHAR2(31), OBJECT_ALIAS VARCHAR2(65), OBJECT_TYPE VARCHAR2(20),"
				+ " OPTIMIZER VARCHAR2(20), ID NUMBER, PARENT_ID NUMBER, DEPTH NUMBER,"
				+ " POSITION NUMBER, SEARCH_COLUMNS NUMBER, COST NUMBER, CARDINALITY NUMBER,"
				+ " BYTES NUMBER, CPU_COST NUMBER, IO_COST NUMBER, TEMP_SPACE NUMBER,"
				+ " ACCESS_PREDICATES VARCHAR2(4000), FILTER_PREDICATES VARCHAR2(4000),"
				+ " PROJECTION VARCHAR2(4000), TIME NUMBER, QBLOCK_NAME VARCHAR2(31),"
				+ " REMARKS VARCHAR2(4000), OTHER_XML CLOB)");
		execute("CREATE TABLE IF NOT EXISTS PUBLIC.V$SQL_BIND_CAPTURE (ADDRESS VARCHAR2(16),"
				+ " HASH_VALUE NUMBER, SQL_ID VARCHAR2(13), CHILD_NUMBER NUMBER,"
				+ " NAME VARCHAR2(30), POSITION NUMBER, DUP_POSITION NUMBER, DATATYPE NUMBER,"
				+ " DATATYPE_STRING VARCHAR2(15), PRECISION NUMBER, SCALE NUMBER,"
				+ " MAX_LENGTH NUMBER, WAS_CAPTURED VARCHAR2(3), LAST_CAPTURED DATE,"
				+ " VALUE_STRING VARCHAR2(4000), VALUE_ANYDATA VARCHAR2(4000))");
	}

	protected boolean run(String sql, StandInDriver.StatementHandler statement)
			throws SQLException
	{
		Matcher matcher = EXPLAIN.matcher(sql);
		if (matcher.matches())
		{
			insert(matcher.group(2), matcher.group(1), derive(matcher.group(3)), null, new int[1]);
			statement.add(Integer.valueOf(0));
			return true;
		}
		matcher = ALTER_SCHEMA.matcher(sql);
		if (matcher.matches())
		{
			execute("SET SCHEMA " + matcher.group(1));
			// Returns an empty one-column result set, whereas Oracle's ALTER SESSION gives no
			// result set.
			statement.add(rows(new String[] { "DONE" }, new ArrayList<Object[]>()));
			return true;
		}
		// Any SELECT that mentions peeked_binds gets the same five columns whatever its select
		// list, where Oracle would evaluate the query as written.
		if (sql.trim().toUpperCase().startsWith("SELECT") && sql.contains("peeked_binds"))
		{
			statement.add(peekedBinds(sql));
			return true;
		}
		return false;
	}

	/** Writes a step and its children into the plan table, ids in tree order */
	private void insert(String table, String statementId, Step step,
			Integer parent, int[] nextId) throws SQLException
	{
		int id = nextId[0]++;
		String operation = "TABLE ACCESS";
		String options = step.kind == Step.TABLE_SCAN ? "FULL" : "BY INDEX ROWID";
		if (step.kind == Step.STATEMENT)
		{
			operation = step.statementType + " STATEMENT";
			options = null;
		}
		else if (step.kind == Step.JOIN)
		{
			operation = step.children.get(1).kind == Step.INDEX_ACCESS
					? "NESTED LOOPS" : "HASH JOIN";
			options = null;
		}
		boolean access = step.kind >= Step.TABLE_SCAN;
		insert(table, statementId, id, parent, operation, options,
				access ? step.schema : null, access ? step.table : null,
				access ? "TABLE" : null, step.cost, step.rows);
		if (step.kind == Step.INDEX_ACCESS)
		{
			// An index access is always shown as RANGE SCAN, even where Oracle would report UNIQUE
			// SCAN for a unique index.
			insert(table, statementId, nextId[0]++, Integer.valueOf(id), "INDEX",
					"RANGE SCAN", step.schema, step.index, "INDEX",
					Math.max(1, step.cost - 1), step.rows);
		}
		for (Step child : step.children)
		{
			insert(table, statementId, child, Integer.valueOf(id), nextId);
		}
	}

	private void insert(String table, String statementId, int id, Integer parent,
			String operation, String options, String owner, String name,
			String type, double cost, long rows) throws SQLException
	{
		PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table
				+ " (STATEMENT_ID, TIMESTAMP, OPERATION, OPTIONS, OBJECT_OWNER, OBJECT_NAME,"
				+ " OBJECT_TYPE, OPTIMIZER, ID, PARENT_ID, POSITION, COST, CARDINALITY)"
				+ " VALUES (?, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		insert.setString(1, statementId);
		insert.setString(2, operation);
		insert.setString(3, options);
		insert.setString(4, owner);
		insert.setString(5, name);
		insert.setString(6, type);
		insert.setString(7, parent == null ? "ALL_ROWS" : null);
		insert.setInt(8, id);
		insert.setObject(9, parent);
		// Only the root row gets its cost in POSITION and every other row gets 1, whereas Oracle
		// numbers siblings 1, 2 and so on, so a join's second input differs.
		insert.setInt(10, parent == null ? (int) Math.round(cost) : 1);
		insert.setLong(11, Math.round(cost));
		insert.setLong(12, rows);
		insert.executeUpdate();
		insert.close();
	}

	/** @return name, datatype, datatype name, value and position of each peeked bind */
	private ResultSet peekedBinds(String sql) throws SQLException
	{
		Matcher sqlId = SQL_ID.matcher(sql);
		Matcher child = CHILD_NUMBER.matcher(sql);
		sqlId.find();
		PreparedStatement query = connection.prepareStatement(
				"SELECT OTHER_XML FROM V$SQL_PLAN WHERE SQL_ID = ? AND OTHER_XML IS NOT NULL"
				+ (child.find() ? " AND CHILD_NUMBER = " + child.group(1) : "")
				+ " ORDER BY CHILD_NUMBER, ID");
		query.setString(1, sqlId.group(1));
		ResultSet otherXml = query.executeQuery();
		List<Object[]> rows = new ArrayList<Object[]>();
		if (otherXml.next())
		{
			try
			{
				NodeList binds = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(otherXml.getString(1).getBytes("UTF-8")))
						.getElementsByTagName("bind");
				for (int i = 0; i < binds.getLength(); i++)
				{
					Element bind = (Element) binds.item(i);
					if (!"peeked_binds".equals(bind.getParentNode().getNodeName()))
					{
						continue;
					}
					int type = Integer.parseInt(bind.getAttribute("dty"));
					rows.add(new Object[] { bind.getAttribute("nam"), Integer.valueOf(type),
							typeName(type), value(type, bind.getTextContent().trim()),
							Integer.valueOf(bind.getAttribute("pos")) });
				}
			}
			catch (Exception e)
			{
				throw new SQLException("OTHER_XML can't be read: " + e.getMessage(), e);
			}
		}
		query.close();
		return rows(new String[] { "NAME", "DATATYPE", "DATATYPE_STRING", "VALUE", "POSITION" }, rows);
	}

	private static String typeName(int type)
	{
		switch (type)
		{
			case 1:
				return "VARCHAR2";
			case 2:
				return "NUMBER";
			case 12:
				return "DATE";
			case 96:
				return "CHAR";
			case 180:
				return "TIMESTAMP";
			default:
				return "OTHER";
		}
	}

	/** @return the value of a peeked bind, held as the hex of Oracle's internal form */
	private static String value(int type, String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		if (type == 1 || type == 96)
		{
			return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
		}
		if (type != 2)
		{
			return hex;
		}
		int first = bytes[0] & 0xff;
		if (first == 0x80)
		{
			return "0";
		}
		boolean positive = first > 0x80;
		int exponent = positive ? first - 193 : 62 - first;
		BigDecimal number = BigDecimal.ZERO;
		for (int i = 1; i < bytes.length && (positive || (bytes[i] & 0xff) != 102); i++)
		{
			int digit = positive ? (bytes[i] & 0xff) - 1 : 101 - (bytes[i] & 0xff);
			number = number.add(BigDecimal.valueOf(digit).scaleByPowerOfTen(2 * (exponent - i + 1)));
		}
		return (positive ? number : number.negate()).stripTrailingZeros().toPlainString();
	}
}
