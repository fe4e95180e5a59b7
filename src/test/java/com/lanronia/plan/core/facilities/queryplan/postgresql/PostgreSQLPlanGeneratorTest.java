/*
 * Tests the PostgreSQL plan generator against a running server whose URL comes from the
 * postgres.url property. createTables builds 10000 customers, 50000 orders, an index on
 * customer_id and a log table, then analyzes both tables so the planner's costs rest on fresh
 * statistics. The tests cover the join tree, server errors, scripts and files, per-case metadata
 * and the session statements run around a plan.
 */
package com.lanronia.plan.core.facilities.queryplan.postgresql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.plan.core.core.connection.ConnectionManagerImpl;
import com.lanronia.plan.core.facilities.queryplan.PlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.QueryPlanFactory;
import com.lanronia.plan.core.model.CaseContext;
import com.lanronia.plan.core.model.PlanMetadata;
import com.lanronia.plan.core.model.PlanStep;
import com.lanronia.plan.core.model.QueryPlan;
import com.lanronia.sql.model.infrastructure.EnumCharacterSet;
import com.lanronia.sql.model.infrastructure.EnumParserVersion;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the local PostgreSQL that .ci/postgres starts. */
public class PostgreSQLPlanGeneratorTest
{
	private static final String JOIN = "SELECT c.city, o.amount FROM pg_customers c"
			+ " JOIN pg_orders o ON o.customer_id = c.id WHERE o.amount > 100";
	private static final List<String> NONE = Collections.emptyList();

	private static ServerIdentifier server = new ServerIdentifier(
			EnumServerType.POSTGRESQL, new ServerVersion(15, 0),
			System.getProperty("postgres.url", "jdbc:postgresql://127.0.0.1:55432/postgres"),
			"postgres", "");
	private static PlanGenerator generator = QueryPlanFactory.getGenerator(
			new ConnectionManagerImpl(EnumParserVersion.POSTGRESQL, server));

	@BeforeClass
	public static void createTables() throws Exception
	{
		Connection connection = server.getConnection();
		Statement statement = connection.createStatement();
		// One execute carries every statement separated by semicolons; dropping first lets a rerun
		// start clean, and ANALYZE fixes the statistics the asserted costs depend on.
		statement.execute("DROP TABLE IF EXISTS pg_orders, pg_customers, pg_setting_log;"
				+ "CREATE TABLE pg_customers (id INTEGER PRIMARY KEY, city TEXT);"
				+ "INSERT INTO pg_customers SELECT g, 'city' || (g % 100) FROM generate_series(1, 10000) g;"
				+ "CREATE TABLE pg_orders (id INTEGER PRIMARY KEY, customer_id INTEGER, amount NUMERIC);"
				+ "INSERT INTO pg_orders SELECT g, g % 10000 + 1, g FROM generate_series(1, 50000) g;"
				+ "CREATE INDEX pg_orders_customer ON pg_orders (customer_id);"
				+ "CREATE TABLE pg_setting_log (setting TEXT);"
				+ "ANALYZE pg_customers; ANALYZE pg_orders");
		connection.close();
	}

	@Test
	public void explainsAJoinWithEachNodeUnderItsOwnParent() throws Exception
	{
		PlanStep root = generator.generatePlan(JOIN, NONE, NONE, null).getPlanStepRoot();
		// PostgreSQL node types come back through getObjectType, not through the operation name.
		assertEquals("Hash Join", root.getObjectType());
		assertEquals(2, root.getChildren().size());
		// 3 counts every step below the root: the scan, the hash and the scan under the hash.
		assertEquals(3, root.getNumberofChildren());
		PlanStep scan = root.getChildren().get(0);
		PlanStep hash = root.getChildren().get(1);
		assertEquals("Seq Scan", scan.getObjectType());
		assertEquals("Hash", hash.getObjectType());
		assertEquals("Seq Scan", hash.getChildren().get(0).getObjectType());
		// The hash costs the same 155 as its scan, while the join costs more than the sum of its
		// children's totals, so each total includes the node's own work.
		assertEquals(155f, hash.getTotalCost(), 0.001f);
		assertEquals(155f, hash.getChildren().get(0).getTotalCost(), 0.001f);
		assertTrue(root.getTotalCost() > scan.getTotalCost() + hash.getTotalCost());
	}

	@Test
	public void reportsTheServersErrorForAStatementItCannotExplain() throws Exception
	{
		try
		{
			generator.generatePlan("SELECT * FROM pg_missing", NONE, NONE, null);
			fail();
		}
		catch (SQLException e)
		{
			// The server's own error text is passed through in the SQLException.
			assertTrue(e.getMessage().contains("\"pg_missing\" does not exist"));
		}
	}

	@Test
	public void explainsEachStatementOfAScriptAndReportsParserErrors() throws Exception
	{
		// Statements are split on semicolons and their query text has the semicolon removed; the
		// second one uses an index scan on the primary key.
		List<QueryPlan> plans = generator.generatePlans(JOIN + ";\nSELECT * FROM pg_orders WHERE id = 7;",
				NONE, NONE, null);
		assertEquals(2, plans.size());
		assertEquals(JOIN, plans.get(0).getQuery());
		assertEquals("SELECT * FROM pg_orders WHERE id = 7", plans.get(1).getQuery());
		assertEquals("Index Scan", plans.get(1).getPlanStepRoot().getObjectType());
		try
		{
			generator.generatePlans("SELECT 1;\nSELECT 'open", NONE, NONE, null);
			fail();
		}
		catch (RuntimeException e)
		{
			assertEquals("Unterminated quote at line 2, column 8\n", e.getMessage());
		}
	}

	@Test
	public void explainsTheStatementsOfAFile() throws Exception
	{
		File file = File.createTempFile("plans", ".sql");
		file.deleteOnExit();
		Files.write(file.toPath(), ("-- orders\n" + JOIN + ";\n").getBytes("UTF-8"));
		// The comment line before the statement stays part of its query text, while the trailing
		// semicolon and newline are dropped.
		List<QueryPlan> plans = generator.generatePlans(file.getPath(), true, EnumCharacterSet.UTF_8);
		assertEquals(1, plans.size());
		assertEquals("-- orders\n" + JOIN, plans.get(0).getQuery());
	}

	@Test
	public void givesTheMetadataOfEachCase() throws Exception
	{
		Connection connection = server.getConnection();
		PlanMetadata[] metadata = generator.getPlansMetadata(new CaseContext[] {
				new CaseContext("SELECT * FROM pg_orders WHERE id = 7", NONE, NONE, null),
				new CaseContext("SELECT * FROM pg_customers", NONE, NONE, null) },
				connection, null);
		connection.close();
		// An index scan reads node--INDEX--index name, while a sequential scan has no suffix and
		// costs 155.
		assertEquals(Arrays.asList("Index Scan--INDEX--pg_orders_pkey"), metadata[0].getOperations());
		assertEquals(Arrays.asList("Seq Scan"), metadata[1].getOperations());
		assertEquals(155f, metadata[1].getCosts().get(0), 0.001f);
	}

	@Test
	public void metadataChangesNoDataAndSkipsANullCaseOrOneWhoseStatementSetupOrExplainFails() throws Exception
	{
		// Null, a missing table, an invalid setting value given twice as setup, a plain read, a
		// DELETE and a CREATE TABLE; the DELETE gets metadata and the CREATE TABLE does not.
		Connection connection = server.getConnection();
		PlanMetadata[] metadata = generator.getPlansMetadata(new CaseContext[] { null,
				new CaseContext("SELECT * FROM pg_missing", NONE, NONE, null),
				new CaseContext("SELECT * FROM pg_customers", Arrays.asList("SET enable_seqscan = maybe"), NONE, null),
				new CaseContext("SELECT * FROM pg_customers", Arrays.asList("SET enable_seqscan = maybe"), NONE, null),
				new CaseContext("SELECT * FROM pg_customers", NONE, NONE, null),
				new CaseContext("DELETE FROM pg_orders WHERE id <= 100", NONE, NONE, null),
				new CaseContext("CREATE TABLE pg_made (id INTEGER)", NONE, NONE, null) },
				connection, null);
		// Counted on the same connection after getPlansMetadata: all 50000 orders remain, so
		// explaining the DELETE removed no rows.
		ResultSet count = connection.createStatement().executeQuery("SELECT count(*) FROM pg_orders");
		count.next();
		assertEquals(50000, count.getInt(1));
		connection.close();
		assertNull(metadata[0]);
		assertNull(metadata[1]);
		assertNull(metadata[2]);
		assertNull(metadata[3]);
		assertEquals(Arrays.asList("Seq Scan"), metadata[4].getOperations());
		assertNotNull(metadata[5]);
		assertNull("a statement it can't explain", metadata[6]);
	}

	@Test
	public void appliesTheSessionStatementsAroundThePlan() throws Exception
	{
		String sql = "SELECT * FROM pg_orders WHERE amount > 100";
		QueryPlan plain = generator.generatePlan(sql, NONE, NONE, null);
		QueryPlan withoutSeqScan = generator.generatePlan(sql,
				Arrays.asList("SET enable_seqscan = off", "SET enable_bitmapscan = off"),
				Arrays.asList("RESET enable_seqscan; INSERT INTO pg_setting_log SELECT current_setting('enable_seqscan')"),
				null);
		assertTrue(plain.getCost() < 1e9);
		// Turning off sequential and bitmap scans leaves only a disabled plan, which PostgreSQL
		// charges a very large cost, so the total rises above 1e9.
		assertTrue(withoutSeqScan.getCost() > 1e9);
		Connection connection = server.getConnection();
		ResultSet log = connection.createStatement().executeQuery("SELECT setting FROM pg_setting_log");
		assertTrue(log.next());
		// The cleanup reset the setting and logged it on the same session, so "on" shows it ran
		// after the plan and its reset took effect.
		assertEquals("on", log.getString(1));
		connection.close();
		try
		{
			// A setup statement that fails makes generatePlan throw SQLException instead of
			// returning a plan made without it.
			generator.generatePlan(sql, Arrays.asList("SET enable_seqscan = maybe"), NONE, null);
			fail("a plan without its session statements");
		}
		catch (SQLException e)
		{
		}
	}
}
