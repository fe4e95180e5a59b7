/*
 * Checks that QueryPlanFactory picks a plan generator class from the server type and version held
 * by a connection manager, and that hasSupport answers per server type. Each case builds a new
 * server identifier and manager and compares only the class of the generator that comes back.
 */
package com.lanronia.plan.core.facilities.queryplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.plan.core.core.connection.ConnectionManagerImpl;
import com.lanronia.plan.core.facilities.queryplan.db2.DB2PlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.oracle.OraclePlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.oracle.OraclePlanGenerator10;
import com.lanronia.plan.core.facilities.queryplan.oracle.OraclePlanGenerator102;
import com.lanronia.plan.core.facilities.queryplan.oracle.OraclePlanGenerator9;
import com.lanronia.plan.core.facilities.queryplan.sqlserver.SQLServerPlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.sybase.SybasePlanGenerator;
import com.lanronia.sql.model.infrastructure.EnumParserVersion;

import org.junit.Test;

public class QueryPlanFactoryTest
{
	/**
	 * Only the server type and major.minor version vary between calls; the parser version is
	 * always ORACLE, so any difference in the result comes from the server identifier alone.
	 */
	private static Class<?> generatorFor(EnumServerType type, int major, int minor)
	{
		ServerIdentifier server = new ServerIdentifier(type,
				new ServerVersion(major, minor), "jdbc:none", "scott", "");
		return QueryPlanFactory.getGenerator(
				new ConnectionManagerImpl(EnumParserVersion.ORACLE, server)).getClass();
	}

	@Test
	public void choosesTheGeneratorByServerTypeAndVersion()
	{
		// The Oracle cases pin the version boundaries: 8.1 and 9.0 both get the base generator,
		// 9.2 gets the 9 one, 10.1 the 10 one, and both 10.2 and 11.0 get the 10.2 one, so a
		// version above 10.2 is expected to fall to the newest generator.
		assertEquals(OraclePlanGenerator.class, generatorFor(EnumServerType.ORACLE, 8, 1));
		assertEquals(OraclePlanGenerator.class, generatorFor(EnumServerType.ORACLE, 9, 0));
		assertEquals(OraclePlanGenerator9.class, generatorFor(EnumServerType.ORACLE, 9, 2));
		assertEquals(OraclePlanGenerator10.class, generatorFor(EnumServerType.ORACLE, 10, 1));
		assertEquals(OraclePlanGenerator102.class, generatorFor(EnumServerType.ORACLE, 10, 2));
		assertEquals(OraclePlanGenerator102.class, generatorFor(EnumServerType.ORACLE, 11, 0));
		// DB2, SQL Server and Sybase are each checked at a single version, so these lines show
		// only the type mapping and not any version split.
		assertEquals(DB2PlanGenerator.class, generatorFor(EnumServerType.DB2, 9, 0));
		assertEquals(SQLServerPlanGenerator.class, generatorFor(EnumServerType.SQLSERVER, 10, 0));
		assertEquals(SybasePlanGenerator.class, generatorFor(EnumServerType.SYBASE, 15, 0));
		assertTrue(QueryPlanFactory.hasSupport(EnumServerType.SYBASE));
		// An anonymous EnumServerType with an id and name that no generator is mapped to;
		// hasSupport is expected to answer false for it rather than throw.
		assertFalse(QueryPlanFactory.hasSupport(new EnumServerType(3, "OTHER") {
			private static final long serialVersionUID = 1L;
		}));
	}
}
