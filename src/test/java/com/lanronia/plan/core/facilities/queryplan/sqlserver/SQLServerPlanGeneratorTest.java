/*
 * Runs the SQL Server plan generators end to end against the server that ServerIdentifier's URL
 * reaches. The tables and an index are created once for the class. Plans come from the generator
 * QueryPlanFactory picks and from SQLServerXMLPlanGenerator, and the tests check their step trees,
 * arguments and costs. XMLPlanDigester is also fed a hand-built XML plan to check how it writes
 * each operator's columns and values. Several tests compare the server's session count before and
 * after a plan, which asserts that each generator closes the connection it opens.
 */
package com.lanronia.plan.core.facilities.queryplan.sqlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.plan.core.core.ConnectionManager;
import com.lanronia.plan.core.core.connection.ConnectionManagerImpl;
import com.lanronia.plan.core.facilities.queryplan.PlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.QueryPlanFactory;
import com.lanronia.plan.core.facilities.queryplan.sqlserver.digester.XMLPlanDigester;
import com.lanronia.plan.core.facilities.queryplan.sqlserver.digester.XMLPlanStep;
import com.lanronia.plan.core.model.CaseContext;
import com.lanronia.plan.core.model.PlanMetadata;
import com.lanronia.plan.core.model.PlanStep;
import com.lanronia.sql.model.infrastructure.EnumParserVersion;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the stand-in SQL Server (stubs/). */
public class SQLServerPlanGeneratorTest
{
	/**
	 * Joins orders to customers so that the expected plan is a nested-loops join: a Table Scan and
	 * an Index Seek on ss_orders_customer, as assertJoinTree checks.
	 */
	private static final String JOIN = "SELECT c.name FROM ss_orders o JOIN ss_customers c ON c.id = o.customer_id";
	private static final List<String> NONE = Collections.emptyList();
	/**
	 * An empty parameter map; other calls in these tests pass null instead, so the generators are
	 * expected to accept both.
	 */
	private static final Map<PlanGenerator.Param, String> NO_PARAMS =
			new EnumMap<PlanGenerator.Param, String>(PlanGenerator.Param.class);
	/**
	 * Declared before manager because static fields initialise in order and manager's initializer
	 * reads this field; swapping the two declarations would hand a null server to
	 * ConnectionManagerImpl.
	 */
	private static ServerIdentifier server = new ServerIdentifier(EnumServerType.SQLSERVER,
			new ServerVersion(10, 0), "jdbc:standin:sqlserver:mem:sqlserver_test", "sa", "");
	private static ConnectionManager manager = new ConnectionManagerImpl(EnumParserVersion.SQLSERVER, server);

	@BeforeClass
	public static void createTables() throws Exception
	{
		Connection connection = server.getConnection();
		Statement statement = connection.createStatement();
		// All six statements go in one execute call, separated by semicolons. ss_log starts empty,
		// so a row found in it later proves that a setup statement ran.
		statement.execute("CREATE TABLE ss_customers (id INT PRIMARY KEY, name VARCHAR(40));"
				+ "CREATE TABLE ss_orders (id INT PRIMARY KEY, customer_id INT);"
				+ "CREATE INDEX ss_orders_customer ON ss_orders (customer_id);"
				+ "INSERT INTO ss_customers VALUES (1, 'Ada'), (2, 'Brian');"
				+ "INSERT INTO ss_orders VALUES (1, 1), (2, 1), (3, 2);"
				+ "CREATE TABLE ss_log (entry VARCHAR(20))");
		connection.close();
	}

	/**
	 * Checks the plan of JOIN: a SELECT STATEMENT root over one join whose first child is a Table
	 * Scan and whose second is an Index Seek, with the root's total cost equal to the join's. The
	 * join is compared through toString, whose expected text carries the join type besides the
	 * operator name. The scan cost is a float, so it is compared within 1e-6.
	 */
	private static void assertJoinTree(PlanStep root)
	{
		assertEquals("SELECT STATEMENT", root.getOperation().getName());
		PlanStep join = root.getChildren().get(0);
		assertEquals("Nested Loops (Inner Join)", join.getOperation().toString());
		assertEquals("Table Scan", join.getChildren().get(0).getOperation().getName());
		assertEquals("Index Seek", join.getChildren().get(1).getOperation().getName());
		assertEquals(root.getTotalCost(), join.getTotalCost());
		assertEquals(0.009375f, join.getChildren().get(0).getTotalCost(), 1e-6f);
	}

	/**
	 * Counts H2's sessions through a connection of its own, which is counted too and then closed;
	 * callers compare two such counts, so that extra session cancels out.
	 */
	private static int openSessions() throws Exception
	{
		Connection connection = server.getConnection();
		ResultSet count = connection.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
		count.next();
		int sessions = count.getInt(1);
		connection.close();
		return sessions;
	}

	@Test
	public void explainsThroughShowplanAllWithTheSetupAppliedAndClosesItsConnection() throws Exception
	{
		// Counted before the plan so the last assertion can show that the generator closed every
		// connection it opened.
		int sessions = openSessions();
		// The INSERT into ss_log is passed as the setup statements of this plan.
		PlanStep root = QueryPlanFactory.getGenerator(manager).generatePlan(JOIN,
				Arrays.asList("INSERT INTO ss_log VALUES ('setup')"), NONE, NO_PARAMS).getPlanStepRoot();
		assertJoinTree(root);
		// The seek is the join's second child; its extra information maps attribute names, such as
		// Argument and EstimateRows, to their values.
		Map<String, Object> seek = root.getChildren().get(0).getChildren().get(1).getExtraInformation();
		assertEquals("OBJECT:([SQLSERVER_TEST].[SA].[SS_ORDERS].[SS_ORDERS_CUSTOMER]), "
				+ "SEEK:([SQLSERVER_TEST].[SA].[SS_ORDERS].[CUSTOMER_ID] = C.ID)", seek.get("Argument"));
		// Read as a Number here, while the XML generator's test expects the string "1", so the two
		// generators store EstimateRows with different types.
		assertEquals(1L, ((Number) seek.get("EstimateRows")).longValue());
		Connection connection = server.getConnection();
		// A row in ss_log, seen from a new connection, shows the setup statement ran on the
		// server.
		ResultSet log = connection.createStatement().executeQuery("SELECT entry FROM ss_log");
		assertTrue(log.next());
		connection.close();
		assertEquals(sessions, openSessions());
	}

	@Test
	public void explainsThroughTheXmlShowplanAndClosesItsConnection() throws Exception
	{
		int sessions = openSessions();
		// A single-table lookup on customer_id gives a root with the Index Seek directly beneath
		// it and no join.
		PlanStep root = new SQLServerXMLPlanGenerator(manager).generatePlan("SELECT * FROM ss_orders WHERE customer_id = 1",
				NONE, NONE, NO_PARAMS).getPlanStepRoot();
		assertEquals("SELECT STATEMENT", root.getOperation().getName());
		PlanStep seek = root.getChildren().get(0);
		assertEquals("Index Seek", seek.getOperation().getName());
		// Unlike the argument from the other generator, the column here is not bracketed and the
		// predicate has no spaces around the equals sign.
		assertEquals("OBJECT:([SQLSERVER_TEST].[SA].[SS_ORDERS].[SS_ORDERS_CUSTOMER]), "
				+ "SEEK:([SQLSERVER_TEST].[SA].[SS_ORDERS].CUSTOMER_ID=1)",
				seek.getExtraInformation().get("Argument"));
		assertEquals("1", seek.getExtraInformation().get("EstimateRows"));
		// generatePlans takes a script: JOIN plus a semicolon is one statement, so its first and
		// only plan must get the same tree as the other generator's, here with null parameters.
		assertJoinTree(new SQLServerXMLPlanGenerator(manager).generatePlans(JOIN + ";", NONE, NONE, null)
				.get(0).getPlanStepRoot());
		assertEquals(sessions, openSessions());
	}

	/**
	 * Builds one ColumnReference element per column, all on the same table and in the given order;
	 * no columns give an empty string.
	 */
	private static String columns(String table, String... columns)
	{
		String references = "";
		for (String column : columns)
		{
			references += "<ColumnReference Table=\"[" + table + "]\" Column=\"" + column + "\"/>";
		}
		return references;
	}

	/**
	 * Wraps a body in a RelOp element with the given node id and physical operator; every cost is
	 * 1 because only arguments are checked.
	 */
	private static String relOp(int id, String physicalOp, String body)
	{
		return "<RelOp NodeId=\"" + id + "\" PhysicalOp=\"" + physicalOp + "\" EstimatedTotalSubtreeCost=\"1\">"
				+ body + "</RelOp>";
	}

	@Test
	public void readsEveryColumnAndValueOfTheXmlPlansArguments() throws Exception
	{
		// Node 7, which ends up nested inside node 6.
		String scanB = relOp(7, "Table Scan", "<TableScan><Object Table=\"[b]\"/></TableScan>");
		// Nodes 0 to 7 nest as follows: Compute Scalar 0 holds Hash Match 1, which holds Merge
		// Join 2 (over scans 3 and 4 of a and c) and Nested Loops 5 (over Hash Match 6, which is
		// over scan 7 of b).
		String xml = "<ShowPlanXML><BatchSequence><Batch><Statements><StmtSimple StatementText=\"SELECT 1\""
				+ " StatementType=\"SELECT\" StatementSubTreeCost=\"1\"><QueryPlan>"
				+ relOp(0, "Compute Scalar", "<ComputeScalar><DefinedValues>"
						+ "<DefinedValue><ColumnReference Column=\"Expr1\"/><ScalarOperator ScalarString=\"[a].[x]+1\"/></DefinedValue>"
						+ "<DefinedValue><ColumnReference Column=\"Expr2\"/><ScalarOperator ScalarString=\"[a].[y]*2\"/></DefinedValue>"
						+ "</DefinedValues>"
				+ relOp(1, "Hash Match", "<Hash><HashKeysBuild>" + columns("a", "x", "y") + "</HashKeysBuild>"
						+ "<HashKeysProbe>" + columns("b", "x", "y") + "</HashKeysProbe>"
				+ relOp(2, "Merge Join", "<Merge><InnerSideJoinColumns>" + columns("a", "x", "y") + "</InnerSideJoinColumns>"
						+ "<OuterSideJoinColumns>" + columns("c", "x", "y") + "</OuterSideJoinColumns>"
						+ relOp(3, "Table Scan", "<TableScan><Object Table=\"[a]\"/></TableScan>")
						+ relOp(4, "Table Scan", "<TableScan><Object Table=\"[c]\"/></TableScan>") + "</Merge>")
				+ relOp(5, "Nested Loops", "<NestedLoops><OuterReferences>" + columns("b", "x", "y") + "</OuterReferences>"
						+ relOp(6, "Hash Match", "<Hash><HashKeysBuild>" + columns("b", "x") + "</HashKeysBuild>" + scanB + "</Hash>")
						+ "</NestedLoops>") + "</Hash>") + "</ComputeScalar>")
				+ "</QueryPlan></StmtSimple></Statements></Batch></BatchSequence></ShowPlanXML>";
		// The digester gives back its steps keyed by their NodeId as a string, which the loop
		// below looks up as "0" to "7".
		Map<String, Object> steps = new XMLPlanDigester("SELECT 1").load(new StringReader(xml));
		// Entry i is the expected Arguments of node i: defined values become DEFINE, build and
		// probe keys are joined by an equals sign in HASH, inner then outer columns go in MERGE,
		// and a scan's table goes in OBJECT. Node 6 has build keys but no probe keys, and its
		// Arguments must be null.
		String[] arguments = { "DEFINE:([a].[x]+1, [a].[y]*2)", "HASH:([a].x, [a].y=[b].x, [b].y)",
				"MERGE:([a].x, [a].y)=([c].x, [c].y)", "OBJECT:([a])", "OBJECT:([c])",
				"OUTER REFERENCES:([b].x, [b].y)", null, "OBJECT:([b])" };
		for (int i = 0; i < arguments.length; i++)
		{
			assertEquals(arguments[i], ((XMLPlanStep) steps.get(String.valueOf(i))).getExtraInfo().get("Arguments"));
		}
		try
		{
			// The first 40 characters cut the XML off mid-element, so load must throw a
			// RuntimeException; the empty catch is the passing path.
			new XMLPlanDigester("SELECT 1").load(new StringReader(xml.substring(0, 40)));
			fail("a broken plan read as one");
		}
		catch (RuntimeException e)
		{
		}
	}

	@Test
	public void givesTheMetadataOfEachCaseThroughBothGenerators() throws Exception
	{
		// The third case has the same query as the first but a setup that fails on a missing
		// table, so its metadata entry must be null.
		CaseContext[] cases = { new CaseContext("SELECT * FROM ss_customers", NONE, NONE, null),
				new CaseContext("SELECT * FROM ss_orders WHERE customer_id = 2", NONE, NONE, null),
				new CaseContext("SELECT * FROM ss_customers", Arrays.asList("INSERT INTO no_such_table VALUES (1)"),
						NONE, null) };
		PlanGenerator[] generators = { QueryPlanFactory.getGenerator(manager), new SQLServerXMLPlanGenerator(manager) };
		for (PlanGenerator generator : generators)
		{
			// getPlansMetadata works on a connection the caller supplies, so the test closes it
			// itself.
			Connection connection = server.getConnection();
			PlanMetadata[] metadata = generator.getPlansMetadata(cases, connection, null);
			connection.close();
			// The operations hold one name per step from the root down, and the costs one value
			// per step; here the root and the scan carry the same rounded cost.
			assertEquals(Arrays.asList("SELECT", "Table Scan"), metadata[0].getOperations());
			assertEquals(Arrays.asList(0.0094f, 0.0094f), metadata[0].getCosts());
			PlanMetadata.Table table = metadata[0].getTables().get(0);
			assertEquals("SQLSERVER_TEST.SA.SS_CUSTOMERS", table.getCatalog() + "." + table.getSchema()
					+ "." + table.getTable());
			// An index seek's operation carries the catalog, schema and index, each joined by two
			// dashes.
			assertEquals(Arrays.asList("SELECT", "Index Seek--SQLSERVER_TEST--SA--SS_ORDERS_CUSTOMER"),
					metadata[1].getOperations());
			assertNull("no plan without its setup", metadata[2]);
		}
	}
}
