/*
 * Command-line driver that builds a server identity from the arguments and gets a plan generator
 * over a connection manager for it. It generates plans for an SQL text or a file and prints each
 * query followed by its plan tree, indented two spaces per level.
 */
package com.lanronia.plan.core.example;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.plan.core.core.connection.ConnectionManagerImpl;
import com.lanronia.plan.core.facilities.queryplan.PlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.QueryPlanFactory;
import com.lanronia.plan.core.model.PlanStep;
import com.lanronia.plan.core.model.QueryPlan;
import com.lanronia.sql.model.infrastructure.EnumCharacterSet;
import com.lanronia.sql.model.infrastructure.EnumParserVersion;

import java.util.List;

/**
 * Prints the query plans of a script:
 * PlanExample TYPE VERSION JDBC_URL USER PASSWORD (SQL | @FILE)
 */
public final class PlanExample
{
	private PlanExample()
	{
	}

	public static void main(String[] args) throws Exception
	{
		// A version such as 11.2 gives major 11 and minor 2, and a bare 12 gives minor 0; parts
		// after the second are ignored.
		String[] version = args[1].split("\\.");
		// args[0] must name both a public field of EnumServerType and a constant of
		// EnumParserVersion, or the reflection lookup or valueOf throws.
		ServerIdentifier server = new ServerIdentifier(
				(EnumServerType) EnumServerType.class.getField(args[0]).get(null),
				new ServerVersion(Integer.parseInt(version[0]),
						version.length > 1 ? Integer.parseInt(version[1]) : 0),
				args[2], args[3], args[4]);
		PlanGenerator generator = QueryPlanFactory.getGenerator(
				new ConnectionManagerImpl(EnumParserVersion.valueOf(args[0]), server));
		boolean isFile = args[5].startsWith("@");
		List<QueryPlan> plans = generator.generatePlans(
				isFile ? args[5].substring(1) : args[5], isFile, EnumCharacterSet.UTF_8);
		for (QueryPlan plan : plans)
		{
			System.out.println(plan.getQuery());
			print(plan.getPlanStepRoot(), "  ");
			System.out.println();
		}
	}

	private static void print(PlanStep step, String indent)
	{
		String extra = step.getDetailedExtraInformation();
		// A step without an operation prints its object name instead of its description, and extra
		// information is appended in brackets only when it is not empty.
		System.out.println(indent
				+ (step.getOperation() == null ? step.getObjectName() : step.getDescription())
				+ (extra.length() > 0 ? "  [" + extra + "]" : ""));
		for (PlanStep child : step.getChildren())
		{
			print(child, indent + "  ");
		}
	}
}
