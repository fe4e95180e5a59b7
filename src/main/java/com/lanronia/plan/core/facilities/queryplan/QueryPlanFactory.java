/*
 * Picks the plan generator for a connection from the numeric server type code and, for Oracle,
 * also from the server version. hasSupport answers true for exactly the codes that getGenerator
 * maps to a generator. Every generator receives the same ConnectionManager, which it later uses
 * for connections, parser version and statement logging.
 */
package com.lanronia.plan.core.facilities.queryplan;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.plan.core.core.ConnectionManager;
import com.lanronia.plan.core.facilities.queryplan.core.PlanGeneratorBase;
import com.lanronia.plan.core.facilities.queryplan.db2.DB2PlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.oracle.OraclePlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.oracle.OraclePlanGenerator10;
import com.lanronia.plan.core.facilities.queryplan.oracle.OraclePlanGenerator102;
import com.lanronia.plan.core.facilities.queryplan.oracle.OraclePlanGenerator9;
import com.lanronia.plan.core.facilities.queryplan.postgresql.PostgreSQLPlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.sqlserver.SQLServerPlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.sybase.SybasePlanGenerator;

public final class QueryPlanFactory
{
	private QueryPlanFactory()
	{
	};

	public static PlanGenerator getGenerator(ConnectionManager connectionManager)
	{
		EnumServerType serverType = connectionManager.getServerType();
		ServerVersion serverVersion = connectionManager.getServerVersion();
		PlanGeneratorBase planGenerator = null;

		// Unknown type codes reach the default branch and the method returns null, so callers can
		// test hasSupport first.
		switch (serverType.getType()) {
			case 1: // DB2
				planGenerator = new DB2PlanGenerator(connectionManager);
				break;
			case 2: // Oracle
				// The Oracle tests run from oldest to newest and rely on compareTo returning
				// exactly -1 for a lower version; a version between 10.0 and 10.2 fails the first
				// two tests and gets OraclePlanGenerator10, while a null version skips every test
				// and gets OraclePlanGenerator102.
				if (serverVersion != null && serverVersion.compareTo(ServerVersion.V9_2) == -1) {
					planGenerator = new OraclePlanGenerator(connectionManager);
				} else if (serverVersion != null && serverVersion.compareTo(ServerVersion.V10_0) == -1) {
					planGenerator = new OraclePlanGenerator9(connectionManager);
				} else if (serverVersion != null && serverVersion.compareTo(ServerVersion.V10_2) == -1) {
					planGenerator = new OraclePlanGenerator10(connectionManager);
				} else {
					planGenerator = new OraclePlanGenerator102(connectionManager);
				}
				
				break;
			case 4: // SQL Server
				planGenerator = new SQLServerPlanGenerator(connectionManager);
				break;
			case 5: // Sybase
				planGenerator = new SybasePlanGenerator(connectionManager);
				break;
			case 6: // PostgreSQL
				planGenerator = new PostgreSQLPlanGenerator(connectionManager);
				break;
			default:
				break;
		}

		return planGenerator;
	}

	public static boolean hasSupport(EnumServerType serverType)
	{
		switch (serverType.getType()) {
			case 1:
			case 2:
			case 5:
			case 4:
			case 6:
				return true;
		}

		return false;
	}
}
