/*
 * Checks the Sybase plan generator. A plan comes back as one step whose object name holds the
 * server's text showplan, and getPlansMetadata gives one entry per case, with that text as the
 * operation and the statement's estimated I/O cost as its cost. The tests also check that
 * explaining a DELETE leaves the table unchanged, and how setups behave across cases on one
 * connection.
 */
package com.lanronia.plan.core.facilities.queryplan.sybase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.plan.core.core.connection.ConnectionManagerImpl;
import com.lanronia.plan.core.facilities.queryplan.PlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.QueryPlanFactory;
import com.lanronia.plan.core.model.CaseContext;
import com.lanronia.plan.core.model.PlanMetadata;
import com.lanronia.plan.core.model.PlanStep;
import com.lanronia.sql.model.infrastructure.EnumParserVersion;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the stand-in Sybase (stubs/). */
public class SybasePlanGeneratorTest
{
	private static final List<String> NONE = Collections.emptyList();
	private static ServerIdentifier server = new ServerIdentifier(EnumServerType.SYBASE,
			new ServerVersion(15, 7), "jdbc:standin:sybase:mem:sybase_test", "sa", "");
	/**
	 * The generator QueryPlanFactory picks for a Sybase connection manager, shared by both tests.
	 */
	private static PlanGenerator generator = QueryPlanFactory.getGenerator(
			new ConnectionManagerImpl(EnumParserVersion.SYBASE, server));

	@BeforeClass
	public static void createTables() throws Exception
	{
		Connection connection = server.getConnection();
		Statement statement = connection.createStatement();
		statement.execute("CREATE TABLE sy_customers (id INT PRIMARY KEY, name VARCHAR(40))");
		statement.execute("CREATE TABLE sy_orders (id INT PRIMARY KEY, customer_id INT)");
		statement.execute("CREATE INDEX sy_orders_customer ON sy_orders (customer_id)");
		statement.execute("INSERT INTO sy_customers VALUES (1, 'Ada'), (2, 'Brian')");
		// Two orders, one for each customer, so the DELETE below would remove one row if it were
		// run.
		statement.execute("INSERT INTO sy_orders VALUES (1, 1), (2, 2)");
		statement.execute("CREATE TABLE sy_log (entry VARCHAR(20))");
		connection.close();
	}

	@Test
	public void explainsAStatementAsShowplanText() throws Exception
	{
		PlanStep step = generator.generatePlan("DELETE FROM sy_orders WHERE customer_id = 2", NONE, NONE, null)
				.getPlanStepRoot();
		// A text plan has no operation: the whole showplan sits in the root's object name.
		assertNull(step.getOperation());
		String text = step.getObjectName();
		assertTrue(text, text.startsWith("QUERY PLAN FOR STATEMENT 1 (at line 1)."));
		assertTrue(text, text.contains("The type of query is DELETE."));
		// The nested-iteration lines naming the index show that the DELETE reads sy_orders through
		// sy_orders_customer.
		assertTrue(text, text.contains("FROM TABLE\n            SY_ORDERS\n        Nested iteration.\n"
				+ "        Index : SY_ORDERS_CUSTOMER\n"));
		// The cost of 3 matches StandIn.derive for an index access on a 2-row table: 1 +
		// ceil(log2(2 + 1)) = 1 + 2 = 3.
		assertTrue(text, text.endsWith("Total estimated I/O cost for statement 1 (at line 1): 3."));
		Connection connection = server.getConnection();
		ResultSet count = connection.createStatement().executeQuery("SELECT COUNT(*) FROM sy_orders");
		count.next();
		// Still 2 rows, so the DELETE was only explained.
		assertEquals("noexec: the statement is not run", 2, count.getInt(1));
		connection.close();
	}

	@Test
	public void givesTheShowplanAndItsCostForEachCaseSkippingNullEntries() throws Exception
	{
		List<String> setup = Arrays.asList("INSERT INTO sy_log VALUES ('setup')");
		List<String> failing = Arrays.asList("INSERT INTO no_such_table VALUES (1)");
		Connection connection = server.getConnection();
		// Null cases sit at indexes 0 and 2. Cases 1 and 3 share one setup list, and cases 4 and 5
		// share one that fails on a missing table.
		PlanMetadata[] metadata = generator.getPlansMetadata(new CaseContext[] { null,
				new CaseContext("SELECT * FROM sy_customers", setup, NONE, null), null,
				new CaseContext("SELECT * FROM sy_customers c, sy_orders o WHERE o.customer_id = c.id",
						setup, NONE, null), new CaseContext("SELECT * FROM sy_customers", failing, NONE, null),
				new CaseContext("SELECT * FROM sy_orders", failing, NONE, null) }, connection, null);
		// Read on the connection the generator used: one row, though two cases carry the setup, so
		// only one run of it left a row.
		ResultSet log = connection.createStatement().executeQuery("SELECT COUNT(*) FROM sy_log");
		log.next();
		assertEquals(1, log.getInt(1));
		connection.close();
		assertNull(metadata[0]);
		assertTrue(metadata[1].getOperations().get(0).contains("SY_CUSTOMERS\n        Nested iteration.\n"
				+ "        Table Scan.\n"));
		// StandIn.derive costs a scan of the 2-row sy_customers at 2 + 1 = 3.
		assertEquals(Arrays.asList(3f), metadata[1].getCosts());
		assertNull(metadata[2]);
		// 9 matches StandIn.derive for the join: one 2-row table scanned at cost 3, the other read
		// through an index at 1 + ceil(log2(3)) = 3, joined as 3 + max(1, 2) * 3 = 9.
		assertEquals(Arrays.asList(9f), metadata[3].getCosts());
		assertNull("no plan without its setup", metadata[4]);
		// Case 5 has the same failing setup as case 4 and must still give null, as its message
		// says, because its setup is run again and fails again.
		assertNull("its setup is run again", metadata[5]);
	}
}
