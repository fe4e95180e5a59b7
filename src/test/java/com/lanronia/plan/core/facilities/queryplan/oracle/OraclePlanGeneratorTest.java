/*
 * Tests the Oracle plan generators that QueryPlanFactory gives at several server versions, all on
 * one in-memory database. Before each test createTables drops both explain tables, empties
 * V$SQL_PLAN and V$SQL_BIND_CAPTURE and rebuilds the sample tables, so no test sees another's
 * plans. The tests cover explaining into a version-shaped explain table, explaining as another
 * user, reading cached plans by SQL_ID or hash value with their binds, per-case metadata, scripts
 * split by slash lines, the statements sent through the connection manager, and how columns and
 * steps are described.
 */
package com.lanronia.plan.core.facilities.queryplan.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.dbconnection.utils.EnumLoggingType;
import com.lanronia.plan.core.core.connection.ConnectionManagerImpl;
import com.lanronia.plan.core.core.oracle.OracleResourceBundle;
import com.lanronia.plan.core.facilities.queryplan.PlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.QueryPlanFactory;
import com.lanronia.plan.core.model.BindVariables;
import com.lanronia.plan.core.model.CaseContext;
import com.lanronia.plan.core.model.PlanMetadata;
import com.lanronia.plan.core.model.PlanStep;
import com.lanronia.plan.core.model.PlanTableColumn;
import com.lanronia.plan.core.model.QueryPlan;
import com.lanronia.sql.model.infrastructure.EnumParserVersion;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.junit.Before;
import org.junit.Test;

/** Runs against the stand-in Oracle (stubs/). */
public class OraclePlanGeneratorTest
{
	private static final String URL = "jdbc:standin:oracle:mem:oracle_test";
	private static final String JOIN = "SELECT c.name, o.amount FROM ora_orders o"
			+ " JOIN ora_customers c ON c.id = o.customer_id";
	private static final List<String> NONE = Collections.emptyList();
	/**
	 * Its insert targets a table that does not exist, so any case given it as setup has a setup
	 * that fails.
	 */
	private static final List<String> FAILING = Arrays.asList("INSERT INTO no_such_table VALUES (1)");

	/**
	 * Every version uses the same URL and user, so generators for different versions share one
	 * database and one explain table.
	 */
	private static ServerIdentifier server(int major, int minor)
	{
		return new ServerIdentifier(EnumServerType.ORACLE, new ServerVersion(major, minor), URL, "scott", "");
	}

	private static PlanGenerator generator(int major, int minor)
	{
		return QueryPlanFactory.getGenerator(new ConnectionManagerImpl(EnumParserVersion.ORACLE, server(major, minor)));
	}

	/**
	 * SQL_ID is always put; CHILD_NUMBER is put only when given, so a null child number leaves the
	 * key absent instead of mapped to null.
	 */
	private static Map<PlanGenerator.Param, String> params(String sqlId, String childNumber)
	{
		Map<PlanGenerator.Param, String> params = new EnumMap<PlanGenerator.Param, String>(PlanGenerator.Param.class);
		params.put(PlanGenerator.Param.SQL_ID, sqlId);
		if (childNumber != null)
		{
			params.put(PlanGenerator.Param.CHILD_NUMBER, childNumber);
		}
		return params;
	}

	/**
	 * Opens a connection, runs the statements in order and closes it; a failing statement throws
	 * out of the loop and the rest are not run.
	 */
	private static void execute(String... statements) throws SQLException
	{
		Connection connection = server(10, 2).getConnection();
		Statement statement = connection.createStatement();
		for (String sql : statements)
		{
			statement.execute(sql);
		}
		connection.close();
	}

	/**
	 * Looks the column up through JDBC metadata in the schema named after the connecting user;
	 * true when at least one matching column is found.
	 */
	private static boolean hasColumn(String table, String column) throws SQLException
	{
		Connection connection = server(10, 2).getConnection();
		ResultSet rs = connection.getMetaData().getColumns(null, "SCOTT", table, column);
		boolean found = rs.next();
		connection.close();
		return found;
	}

	@Before
	public void createTables() throws SQLException
	{
		// Both the generator's own explain table and PLAN_TABLE are dropped, so each test starts
		// with neither and the first explain must supply one.
		execute("DROP TABLE IF EXISTS ora_orders", "DROP TABLE IF EXISTS ora_customers",
				"DROP TABLE IF EXISTS LANRONIA_EXPLAIN_PLAN", "DROP TABLE IF EXISTS PLAN_TABLE",
				"DELETE FROM V$SQL_PLAN", "DELETE FROM V$SQL_BIND_CAPTURE",
				"CREATE TABLE ora_customers (id NUMBER(10) PRIMARY KEY, name VARCHAR2(40))",
				"CREATE TABLE ora_orders (id NUMBER(10) PRIMARY KEY, customer_id NUMBER(10), amount NUMBER(10, 2))",
				"CREATE INDEX ora_orders_customer ON ora_orders (customer_id)",
				"INSERT INTO ora_customers VALUES (1, 'Ada'), (2, 'Brian'), (3, 'Chen')",
				"INSERT INTO ora_orders VALUES (1, 1, 10), (2, 1, 20), (3, 2, 7), (4, 3, 99), (5, 3, 1)",
				"CREATE SCHEMA IF NOT EXISTS OTHER", "DROP TABLE IF EXISTS OTHER.ONLY_THERE",
				"CREATE TABLE OTHER.ONLY_THERE (id NUMBER(10))");
	}

	@Test
	public void explainsAtEachVersionInThatVersionsPlanTable() throws Exception
	{
		// The versions run in this order against one database, so each generator finds the explain
		// table as the previous version left it.
		int[][] versions = { { 8, 1 }, { 9, 2 }, { 10, 1 }, { 10, 2 }, { 11, 0 } };
		for (int[] version : versions)
		{
			PlanGenerator generator = generator(version[0], version[1]);
			PlanStep root = generator.generatePlan(JOIN, NONE, NONE, null).getPlanStepRoot();
			assertEquals("SELECT STATEMENT", root.getOperation().getName());
			PlanStep join = root.getChildren().get(0);
			assertEquals("NESTED LOOPS", join.getOperation().getName());
			PlanStep scan = join.getChildren().get(0);
			// Operation.toString joins the name with its options in parentheses, giving "TABLE
			// ACCESS (FULL)".
			assertEquals("TABLE ACCESS (FULL)", scan.getOperation().toString());
			assertEquals("ORA_ORDERS", scan.getObjectName());
			assertEquals(6f, scan.getTotalCost(), 0f);
			PlanStep index = join.getChildren().get(1).getChildren().get(0);
			assertEquals("INDEX (RANGE SCAN)", index.getOperation().toString());
			assertEquals("SCOTT", index.getObjectOwner());
			// 5 is the number of rows inserted into ora_orders; the value is read through Number
			// because its boxed type is not fixed.
			assertEquals(5L, ((Number) scan.getExtraInformation().get("CARDINALITY")).longValue());
			PlanTableColumn[] columns = generator.getExtraInfoColumns();
			// The extra-information map has one entry per extra-info column and keeps their order,
			// so its last key matches the last column's key.
			assertEquals(columns.length, scan.getExtraInformation().size());
			assertEquals(columns[columns.length - 1].getColumnKey(),
					new ArrayList<String>(scan.getExtraInformation().keySet()).get(columns.length - 1));
			// The explain table's columns follow the version of the generator that last explained:
			// CPU_COST only from 9 on and OTHER_XML only from 10 on.
			assertEquals(version[0] >= 9, hasColumn("LANRONIA_EXPLAIN_PLAN", "CPU_COST"));
			assertEquals(version[0] >= 10, hasColumn("LANRONIA_EXPLAIN_PLAN", "OTHER_XML"));
		}
		// A row under another statement id is expected to survive a later explain, so an explain
		// leaves other statements' rows in place.
		execute("INSERT INTO LANRONIA_EXPLAIN_PLAN (STATEMENT_ID) VALUES ('kept')");
		generator(11, 0).generatePlan(JOIN, NONE, NONE, null);
		Connection connection = server(11, 0).getConnection();
		assertTrue(connection.createStatement().executeQuery(
				"SELECT * FROM LANRONIA_EXPLAIN_PLAN WHERE STATEMENT_ID = 'kept'").next());
		connection.close();

		// Replaces the generator's own table with a PLAN_TABLE built from the version-10 DDL in
		// the resource bundle, MessageFormat putting the table name in its first placeholder.
		execute("DROP TABLE LANRONIA_EXPLAIN_PLAN", MessageFormat.format(
				OracleResourceBundle.getString("ExplainPlanCreateTable10"), "PLAN_TABLE"));
		assertEquals("SELECT STATEMENT", generator(11, 0).generatePlan(JOIN, NONE, NONE, null)
				.getPlanStepRoot().getOperation().getName());
		// The explain still works, and no own explain table with an ID column appears afterwards,
		// so the existing PLAN_TABLE is what gets used.
		assertFalse(hasColumn("LANRONIA_EXPLAIN_PLAN", "ID"));
	}

	@Test
	public void explainsInTheParsingUsersSchemaAndReturnsToItsOwn() throws Exception
	{
		Map<PlanGenerator.Param, String> params = new EnumMap<PlanGenerator.Param, String>(PlanGenerator.Param.class);
		params.put(PlanGenerator.Param.PARSING_USER, "other");
		Connection connection = server(10, 2).getConnection();
		PlanMetadata[] metadata = generator(10, 2).getPlansMetadata(new CaseContext[] {
				new CaseContext("SELECT * FROM only_there", NONE, NONE, null) }, connection, params);
		// The second operation shows owner OTHER, so the case was explained in the parsing user's
		// schema, and the check on the next line shows the caller's connection is back in its own
		// schema afterwards.
		assertEquals("TABLE ACCESS--OTHER--ONLY_THERE", metadata[0].getOperations().get(1));
		assertEquals("SCOTT", connection.getSchema());
		connection.close();

		// a statement it can't explain: the explain's work is rolled back and the session back in its own schema
		String missing = "SELECT * FROM no_such_table";
		// Seeds an explain row under the id the generator uses for this statement, the statement's
		// hashCode, and a second ora_customers in OTHER, so the checks after the failure can tell
		// which schema the cleanup ran in and whether the seeded row was touched.
		execute("INSERT INTO LANRONIA_EXPLAIN_PLAN (STATEMENT_ID) VALUES ('" + missing.hashCode() + "')",
				"CREATE TABLE IF NOT EXISTS OTHER.ora_customers (id NUMBER(10), name VARCHAR2(40))");
		try
		{
			generator(10, 2).generatePlan(missing, NONE, Arrays.asList("INSERT INTO ora_customers VALUES (9, 'off')"), params);
			fail();
		}
		catch (SQLException e)
		{
		}
		connection = server(10, 2).getConnection();
		Statement statement = connection.createStatement();
		// Row 9 is found in the user's own ora_customers, so the cleanup ran after the session had
		// returned to its own schema.
		assertTrue(statement.executeQuery("SELECT * FROM ora_customers WHERE id = 9").next());
		// The seeded row with the same statement id is still there, so rolling back the failed
		// explain did not remove it.
		assertTrue(statement.executeQuery("SELECT * FROM LANRONIA_EXPLAIN_PLAN WHERE STATEMENT_ID = '"
				+ missing.hashCode() + "'").next());
		connection.close();
	}

	@Test
	public void readsCachedPlansWithTheirSourceAndBinds() throws Exception
	{
		// Builds two cached child cursors under one SQL_ID and hash value: child 0 reads the table
		// with FULL and child 1 by index rowid, and each root row carries OTHER_XML with two
		// peeked binds.
		for (int child = 0; child < 2; child++)
		{
			execute("INSERT INTO V$SQL_PLAN (SQL_ID, HASH_VALUE, CHILD_NUMBER, ID, PARENT_ID, OPERATION,"
					+ " OPTIONS, OBJECT_OWNER, OBJECT_NAME, OBJECT_TYPE, COST, OTHER_XML) VALUES"
					+ " ('a1b2c3', 4711, " + child + ", 0, NULL, 'SELECT STATEMENT', NULL, NULL, NULL, NULL, 9,"
					+ " '<other_xml><peeked_binds><bind nam=\":B1\" pos=\"1\" dty=\"2\">c20233</bind>"
					+ "<bind nam=\":B2\" pos=\"2\" dty=\"12\">7874</bind></peeked_binds></other_xml>')",
					"INSERT INTO V$SQL_PLAN (SQL_ID, HASH_VALUE, CHILD_NUMBER, ID, PARENT_ID, OPERATION, OPTIONS,"
					+ " OBJECT_OWNER, OBJECT_NAME, OBJECT_TYPE, COST) VALUES ('a1b2c3', 4711, " + child + ", 1, 0,"
					+ " 'TABLE ACCESS', '" + (child == 0 ? "FULL" : "BY INDEX ROWID") + "', 'SCOTT', 'ORA_ORDERS', 'TABLE', 9)");
		}
		// A capture row exists only for child 1 and position 2, so the two binds of that child
		// come from different sources.
		execute("INSERT INTO V$SQL_BIND_CAPTURE (SQL_ID, CHILD_NUMBER, NAME, POSITION, DATATYPE, DATATYPE_STRING,"
				+ " VALUE_STRING, LAST_CAPTURED) VALUES ('a1b2c3', 1, ':B2', 2, 12, 'DATE', '2026-12-01', DATE '2026-12-02')");

		// With SQL_ID and child number given, the plan is read from V$SQL_PLAN instead of
		// explained, and the source names both keys.
		QueryPlan plan = generator(10, 2).generatePlan(JOIN, NONE, NONE, params("a1b2c3", "1"));
		assertEquals("V$SQL_PLAN (SQL_ID a1b2c3, CHILD_NUMBER 1)", plan.getSource());
		assertEquals("BY INDEX ROWID", plan.getPlanStepRoot().getChildren().get(0).getOperation().getOptionsDescription());
		assertTrue(plan.getOtherXml().contains("peeked_binds"));
		List<BindVariables> binds = new ArrayList<BindVariables>(plan.getBindVariables());
		assertEquals(2, binds.size());
		// The first bind has no capture row, so its value and type string come from the peeked
		// binds in OTHER_XML; the second takes its value and last-captured date from
		// V$SQL_BIND_CAPTURE.
		assertEquals("150", binds.get(0).getValue());
		assertEquals("NUMBER", binds.get(0).getDataTypeString());
		assertEquals("2026-12-01", binds.get(1).getValue());
		assertEquals("2026-12-02", binds.get(1).getLastCaptured().toString());

		// Without a child number the source names SQL_ID alone and the step is FULL, so child 0's
		// plan is the one read.
		plan = generator(10, 2).generatePlan(JOIN, NONE, NONE, params("a1b2c3", null));
		assertEquals("V$SQL_PLAN (SQL_ID a1b2c3)", plan.getSource());
		assertEquals("FULL", plan.getPlanStepRoot().getChildren().get(0).getOperation().getOptionsDescription());
		assertEquals("V$SQL_PLAN (SQL_ID a1b2c3, CHILD_NUMBER 0)",
				generator(10, 1).generatePlan(JOIN, NONE, NONE, params("a1b2c3", "0")).getSource());
		// At 9.2 the id is matched against HASH_VALUE, here 4711, instead of SQL_ID.
		assertEquals("V$SQL_PLAN (HASH_VALUE 4711)",
				generator(9, 2).generatePlan(JOIN, NONE, NONE, params("4711", null)).getSource());
		// An id with no cached plan falls back to EXPLAIN PLAN, and so does an id containing a
		// quote, instead of raising an error.
		assertEquals("EXPLAIN PLAN", generator(10, 2).generatePlan(JOIN, NONE, NONE, params("ffff", null)).getSource());
		assertEquals("EXPLAIN PLAN", generator(10, 2).generatePlan(JOIN, NONE, NONE, params("a1b2c3'", null)).getSource());
	}

	@Test
	public void givesTheMetadataOfEachCaseSkippingNullEntries() throws Exception
	{
		Connection connection = server(10, 2).getConnection();
		// Eight cases: nulls at 0 and 2, a missing table at 3, a repeat of case 1 at 5, and two
		// cases with a failing setup at 6 and 7.
		PlanMetadata[] metadata = generator(10, 2).getPlansMetadata(new CaseContext[] { null,
				new CaseContext("SELECT * FROM ora_customers", NONE, NONE, null), null,
				new CaseContext("SELECT * FROM no_such_table", NONE, NONE, null),
				new CaseContext("SELECT * FROM ora_orders WHERE customer_id = 3", NONE, NONE, null),
				new CaseContext("SELECT * FROM ora_customers", NONE, NONE, null),
				new CaseContext("SELECT * FROM ora_customers", FAILING, NONE, null),
				new CaseContext("SELECT * FROM ora_orders", FAILING, NONE, null) },
				connection, null);
		connection.close();
		assertNull(metadata[0]);
		assertEquals(Arrays.asList("SELECT STATEMENT", "TABLE ACCESS--SCOTT--ORA_CUSTOMERS"), metadata[1].getOperations());
		// One cost per operation: 4 for the statement and 4 for the table access.
		assertEquals(Arrays.asList(4f, 4f), metadata[1].getCosts());
		assertEquals("ORA_CUSTOMERS", metadata[1].getTables().get(0).getTable());
		assertNull(metadata[2]);
		// A statement that cannot be explained gives a null entry rather than an exception, and
		// the cases after it are still explained.
		assertNull(metadata[3]);
		assertEquals(Arrays.asList("SELECT STATEMENT", "TABLE ACCESS--SCOTT--ORA_ORDERS",
				"INDEX--SCOTT--ORA_ORDERS_CUSTOMER"), metadata[4].getOperations());
		// Access through an index adds no table, so the list is empty.
		assertTrue(metadata[4].getTables().isEmpty());
		assertEquals("a case of the same statement", metadata[1].getOperations(), metadata[5].getOperations());
		assertNull("no plan without its setup", metadata[6]);
		assertNull("its setup is run again", metadata[7]);
	}

	@Test
	public void explainsEachStatementOfAScriptWithSlashLines() throws Exception
	{
		// Statements are split on lines holding only a slash; the second query keeps its hint
		// comment but not the separator.
		List<QueryPlan> plans = generator(10, 2).generatePlans(
				"SELECT * FROM ora_customers\n/\nSELECT /*+ FULL(o) */ * FROM ora_orders o\n/\n", NONE, NONE, null);
		assertEquals(2, plans.size());
		assertEquals("SELECT /*+ FULL(o) */ * FROM ora_orders o", plans.get(1).getQuery());
	}

	@Test
	public void logsEachStatementItSendsThroughTheConnectionManager() throws Exception
	{
		// Records each statement passed to logStatement before delegating, so the test can see the
		// exact SQL the generator sends.
		final List<String> logged = new ArrayList<String>();
		ConnectionManagerImpl manager = new ConnectionManagerImpl(EnumParserVersion.ORACLE, server(10, 2))
		{
			@Override
			public void logStatement(String statement, Log logger, EnumLoggingType loggingType)
			{
				logged.add(statement);
				super.logStatement(statement, logger, loggingType);
			}
		};
		QueryPlanFactory.getGenerator(manager).generatePlan("SELECT * FROM ora_customers", NONE, NONE, null);
		// The statement id is the SQL text's String.hashCode written in decimal, so it may carry a
		// minus sign, and the target is the generator's own explain table.
		assertTrue(logged.toString(), logged.contains("EXPLAIN PLAN SET STATEMENT_ID = '"
				+ "SELECT * FROM ora_customers".hashCode() + "' INTO LANRONIA_EXPLAIN_PLAN FOR SELECT * FROM ora_customers"));
	}

	@Test
	public void describesColumnsAndSteps() throws Exception
	{
		// At 8.1 there are 3 extra-info columns and all 3 are shown; at 10.2 there are 8 and only
		// the first 5 are shown.
		assertEquals(3, generator(8, 1).getExtraInfoColumns().length);
		assertEquals(3, generator(8, 1).getExtraInformationShownColumnCount());
		PlanTableColumn rows = generator(10, 2).getExtraInfoColumns()[0];
		assertEquals("Rows", rows.getColumnLabel());
		assertEquals(PlanTableColumn.RIGHT, rows.getAlign());
		assertEquals(0, rows.getDecimalCount());
		assertEquals(8, generator(10, 2).getExtraInfoColumns().length);
		assertEquals(5, generator(10, 2).getExtraInformationShownColumnCount());

		QueryPlan plan = generator(10, 2).generatePlan("SELECT * FROM ora_customers", NONE, NONE, null);
		// A description is the operation, its options in parentheses, then owner.object(type) when
		// an object is set, then the cost.
		assertEquals("SELECT STATEMENT (cost 4)", plan.getPlanStepRoot().getDescription());
		assertEquals("TABLE ACCESS (FULL) on SCOTT.ORA_CUSTOMERS(TABLE) (cost 4)",
				plan.getPlanStepRoot().getChildren().get(0).getDescription());
		assertEquals(4f, plan.getCost(), 0f);
		// Two steps: the root and the table access under it.
		assertEquals(2, plan.getNumberOfSteps());
	}
}
