/*
 * Checks QueryPlan.compare against an Oracle server: two plans generated separately for the same
 * full-table query compare equal, while a lookup by primary key, which gives a different step
 * tree, does not.
 */
package com.lanronia.plan.core.model.infrastructure;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.plan.core.core.connection.ConnectionManagerImpl;
import com.lanronia.plan.core.facilities.queryplan.PlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.QueryPlanFactory;
import com.lanronia.plan.core.model.QueryPlan;
import com.lanronia.sql.model.infrastructure.EnumParserVersion;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Runs against the stand-in Oracle (stubs/). */
public class QueryPlanBaseTest
{
	private static final List<String> NONE = Collections.emptyList();

	@Test
	public void comparesPlansByTheirStepTrees() throws Exception
	{
		ServerIdentifier server = new ServerIdentifier(EnumServerType.ORACLE, new ServerVersion(10, 2),
				"jdbc:standin:oracle:mem:compare_test", "scott", "");
		Connection connection = server.getConnection();
		Statement statement = connection.createStatement();
		statement.execute("CREATE TABLE items (id NUMBER(10) PRIMARY KEY, name VARCHAR2(20))");
		statement.execute("INSERT INTO items VALUES (1, 'a'), (2, 'b')");
		connection.close();
		// The generator is made only after the table and its rows exist, through QueryPlanFactory
		// for an Oracle connection manager.
		PlanGenerator generator = QueryPlanFactory.getGenerator(
				new ConnectionManagerImpl(EnumParserVersion.ORACLE, server));
		QueryPlan scan = generator.generatePlan("SELECT * FROM items", NONE, NONE, null);
		QueryPlan scanAgain = generator.generatePlan("SELECT * FROM items", NONE, NONE, null);
		QueryPlan lookup = generator.generatePlan("SELECT * FROM items WHERE id = 1", NONE, NONE, null);
		assertTrue(scan.compare(scanAgain));
		assertFalse(scan.compare(lookup));
	}
}
