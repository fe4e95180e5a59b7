/*
 * Exercises the DB2 plan generator from QueryPlanFactory against the database at the test URL: the
 * tree of an explained join, explaining in another schema through PARSING_USER, and
 * getPlansMetadata over an array of cases. The tables are created once in createTables and shared
 * by every test, and one generator instance serves all of them.
 */
package com.lanronia.plan.core.facilities.queryplan.db2;

import static org.junit.Assert.assertEquals;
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
import com.lanronia.sql.model.infrastructure.EnumParserVersion;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the stand-in DB2 (stubs/). */
public class DB2PlanGeneratorTest
{
	private static final List<String> NONE = Collections.emptyList();
	/**
	 * Its insert targets a table that does not exist, so any case given it as setup has a setup
	 * that fails.
	 */
	private static final List<String> FAILING = Arrays.asList("INSERT INTO no_such_table VALUES (1)");
	private static ServerIdentifier server = new ServerIdentifier(EnumServerType.DB2,
			new ServerVersion(9, 7), "jdbc:standin:db2:mem:db2_test", "db2inst1", "");
	private static PlanGenerator generator = QueryPlanFactory.getGenerator(
			new ConnectionManagerImpl(EnumParserVersion.DB2, server));

	@BeforeClass
	public static void createTables() throws Exception
	{
		Connection connection = server.getConnection();
		Statement statement = connection.createStatement();
		statement.execute("CREATE TABLE db2_customers (id INTEGER PRIMARY KEY, name VARCHAR(40))");
		statement.execute("CREATE TABLE db2_orders (id INTEGER PRIMARY KEY, customer_id INTEGER)");
		statement.execute("CREATE INDEX db2_orders_customer ON db2_orders (customer_id)");
		statement.execute("INSERT INTO db2_customers VALUES (1, 'Ada'), (2, 'Brian')");
		statement.execute("INSERT INTO db2_orders VALUES (1, 1), (2, 1), (3, 2)");
		// Schema other holds only_there, which is found only when explaining as that user;
		// db2_session_log exists in both schemas, so a cleanup insert lands in whichever schema
		// the session is in when cleanup runs.
		statement.execute("CREATE SCHEMA other");
		statement.execute("CREATE TABLE other.only_there (id INTEGER)");
		statement.execute("CREATE TABLE db2_session_log (entry VARCHAR(20))");
		statement.execute("CREATE TABLE other.db2_session_log (entry VARCHAR(20))");
		connection.close();
	}

	@Test
	public void explainsAStatementWithReturnAtTheRoot() throws Exception
	{
		// The same statement is explained twice, so whatever the first explain leaves behind must
		// not change the tree the second one returns.
		for (int i = 0; i < 2; i++)
		{
			PlanStep root = generator.generatePlan("SELECT * FROM db2_customers c, db2_orders o"
					+ " WHERE o.customer_id = c.id", NONE, NONE, null).getPlanStepRoot();
			assertEquals("RETURN", root.getOperation().getName());
			PlanStep join = root.getChildren().get(0);
			assertEquals("NLJOIN", join.getOperation().getName());
			PlanStep scan = join.getChildren().get(0);
			assertEquals("TBSCAN", scan.getOperation().getName());
			assertEquals("DB2_CUSTOMERS", scan.getObjectName());
			assertEquals("TA", scan.getObjectType());
			assertEquals(3f, scan.getTotalCost(), 0f);
			// Extra information keeps the value's own type; STREAM_COUNT comes back as a Double,
			// so it is compared with 2.0 and not with an int.
			assertEquals(2.0, scan.getExtraInformation().get("STREAM_COUNT"));
			// The join's second child is a step whose first child is the index scan.
			PlanStep indexScan = join.getChildren().get(1).getChildren().get(0);
			assertEquals("IXSCAN", indexScan.getOperation().getName());
			assertEquals("DB2_ORDERS_CUSTOMER", indexScan.getObjectName());
			// getNumberofChildren counts every step below the root, not its direct children:
			// NLJOIN, TBSCAN, the join's second child and IXSCAN make 4, although the root has one
			// child.
			assertEquals(4, root.getNumberofChildren());
		}
	}

	@Test
	public void explainsInTheParsingUsersSchemaAndReturnsToItsOwn() throws Exception
	{
		Map<PlanGenerator.Param, String> params = new EnumMap<PlanGenerator.Param, String>(PlanGenerator.Param.class);
		params.put(PlanGenerator.Param.PARSING_USER, "other");
		PlanStep scan = generator.generatePlan("SELECT * FROM only_there", NONE, NONE, params)
				.getPlanStepRoot().getChildren().get(0);
		// The owner comes back upper case, though PARSING_USER was given as "other".
		assertEquals("OTHER", scan.getObjectOwner());
		assertEquals("ONLY_THERE", scan.getObjectName());
		try
		{
			// The explain fails on a missing table, yet its cleanup is still expected to run; the
			// row found on a new connection at the next check shows the insert went to the
			// session's own schema, not to other.db2_session_log, and was committed.
			generator.generatePlan("SELECT * FROM no_such_table", NONE,
					Arrays.asList("INSERT INTO db2_session_log VALUES ('off')"), params);
			fail();
		}
		catch (SQLException e)
		{
		}
		Connection connection = server.getConnection();
		assertTrue(connection.createStatement().executeQuery("SELECT * FROM db2_session_log").next());
		CaseContext onlyThere = new CaseContext("SELECT * FROM only_there", NONE, NONE, null);
		// The caller's connection is passed in; one case appears twice so that the second check
		// can show PARSING_USER applies to each case, not only the first.
		PlanMetadata[] metadata = generator.getPlansMetadata(new CaseContext[] { onlyThere, onlyThere }, connection, params);
		connection.close();
		assertEquals(Arrays.asList("RETURN", "TBSCAN--OTHER--ONLY_THERE"), metadata[0].getOperations());
		assertEquals("each case in the parsing user's schema", metadata[0].getOperations(), metadata[1].getOperations());
	}

	@Test
	public void givesTheMetadataOfEachCaseSkippingNullEntries() throws Exception
	{
		Connection connection = server.getConnection();
		// Null cases at 0 and 2 give null entries at those same indexes, so results stay aligned
		// with their cases.
		PlanMetadata[] metadata = generator.getPlansMetadata(new CaseContext[] { null,
				new CaseContext("SELECT * FROM db2_customers", NONE, NONE, null), null,
				new CaseContext("SELECT * FROM db2_orders WHERE customer_id = 2", NONE, NONE, null),
				new CaseContext("SELECT * FROM db2_customers", FAILING, NONE, null),
				new CaseContext("SELECT * FROM db2_customers", FAILING, NONE, null) },
				connection, null);
		connection.close();
		assertNull(metadata[0]);
		// Each operation reads name--owner--object; the FETCH entry expected below keeps a
		// trailing blank before the separator, so operator names are not trimmed.
		assertEquals(Arrays.asList("RETURN", "TBSCAN--DB2INST1--DB2_CUSTOMERS"), metadata[1].getOperations());
		// One cost per operation: 3 for RETURN and 3 for the scan under it.
		assertEquals(Arrays.asList(3f, 3f), metadata[1].getCosts());
		assertEquals("DB2_CUSTOMERS", metadata[1].getTables().get(0).getTable());
		assertNull(metadata[2]);
		assertEquals(Arrays.asList("RETURN", "FETCH --DB2INST1--DB2_ORDERS", "IXSCAN--DB2INST1--DB2_ORDERS_CUSTOMER"),
				metadata[3].getOperations());
		// Only a full table scan adds a table; this case reads through an index, so the list is
		// empty rather than null.
		assertEquals(0, metadata[3].getTables().size());
		// Two identical cases with a failing setup both give null, so the second one's setup is
		// run and fails again rather than being skipped.
		assertNull("no plan without its setup", metadata[4]);
		assertNull("its setup is run again", metadata[5]);
	}
}
