package standin;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in Sybase ASE server: H2 in MSSQLServer mode. It takes itself the set
 * showplan, set noexec and set quoted_identifier commands. While showplan is
 * on, a statement leaves ASE's showplan text as SQLWarnings on its Statement;
 * while noexec is on, a statement is not run.
 */
class SybaseStandIn extends StandIn
{
	private static final String SET_COMMAND = "set\\s+(showplan|noexec|quoted_identifier)\\s+(on|off)";
	private static final Pattern SET = Pattern.compile(SET_COMMAND, Pattern.CASE_INSENSITIVE);
	private static final Pattern SET_COMMANDS = Pattern.compile("(\\s*" + SET_COMMAND + ")+\\s*",
			Pattern.CASE_INSENSITIVE);

	private boolean showplan;
	private boolean noexec;

	protected String mode()
	{
		return "MSSQLServer";
	}

	protected boolean run(String sql, StandInDriver.StatementHandler statement)
			throws SQLException
	{
		if (SET_COMMANDS.matcher(sql).matches())
		{
			Matcher set = SET.matcher(sql);
			while (set.find())
			{
				boolean on = "on".equalsIgnoreCase(set.group(2));
				if ("showplan".equalsIgnoreCase(set.group(1)))
				{
					showplan = on;
				}
				else if ("noexec".equalsIgnoreCase(set.group(1)))
				{
					noexec = on;
				}
			}
			return true;
		}
		if (showplan && firstWord(sql).matches("SELECT|INSERT|UPDATE|DELETE"))
		{
			showplan(derive(sql), statement);
		}
		return noexec;
	}

	/** Leaves ASE's showplan text of a statement's steps, line by line */
	private void showplan(Step root, StandInDriver.StatementHandler statement)
	{
		List<Step> tables = new ArrayList<Step>();
		tables(root, tables);
		statement.warn("QUERY PLAN FOR STATEMENT 1 (at line 1).\n");
		statement.warn("\n    STEP 1\n");
		statement.warn("        The type of query is " + root.statementType + ".\n");
		for (Step table : tables)
		{
			statement.warn("\n        FROM TABLE\n");
			statement.warn("            " + table.table + "\n");
			statement.warn("        Nested iteration.\n");
			if (table.kind == Step.TABLE_SCAN)
			{
				statement.warn("        Table Scan.\n");
				statement.warn("        Forward scan.\n");
				statement.warn("        Positioning at start of table.\n");
			}
			else
			{
				statement.warn("        Index : " + table.index + "\n");
				statement.warn("        Forward scan.\n");
				statement.warn("        Positioning by key.\n");
				statement.warn("        Keys are:\n");
				statement.warn("            " + table.condition.split(" ")[0] + " ASC\n");
			}
			statement.warn("        Using I/O Size 2 Kbytes for data pages.\n");
		}
		statement.warn("\nTotal estimated I/O cost for statement 1 (at line 1): "
				+ Math.round(root.cost) + ".\n");
	}

	private static void tables(Step step, List<Step> tables)
	{
		if (step.kind >= Step.TABLE_SCAN)
		{
			tables.add(step);
		}
		for (Step child : step.children)
		{
			tables(child, tables);
		}
	}
}
