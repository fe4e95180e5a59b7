package com.lanronia.plan.core.facilities.queryplan.sybase;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.plan.core.core.ConnectionManager;
import com.lanronia.plan.core.core.StatementExecutor;
import com.lanronia.plan.core.core.sybase.SybaseResourceBundle;
import com.lanronia.plan.core.facilities.queryplan.PlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.core.PlanGeneratorBase;
import com.lanronia.plan.core.model.CaseContext;
import com.lanronia.plan.core.model.PlanMetadata;
import com.lanronia.plan.core.model.QueryPlan;
import com.lanronia.plan.core.model.infrastructure.PlanStepBase;
import com.lanronia.plan.core.model.infrastructure.QueryPlanBase;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents a plan generator for the Sybase.
 */
public class SybasePlanGenerator extends PlanGeneratorBase
{

	public SybasePlanGenerator(ConnectionManager manager)
    {
	    super(manager);
    }
	
	/**
     * {@inheritDoc}
     */
	@Override
	public PlanMetadata[] getPlansMetadata(CaseContext[] caseContexts, Connection connection,
			Map<PlanGenerator.Param, String> params) throws SQLException
	{
		//if there are no case-contexts, we return null
		if(caseContexts == null)
			return null;

		EnumServerType serverType = connectionManager.getServerType();
		// Saved so the finally block can restore the caller's mode, even when the loop throws.
		boolean oldAutoCommit = connection.getAutoCommit();
		PlanMetadata[] results = new PlanMetadata[caseContexts.length];
		List<String> contextChangeStatements = null;
		Statement tempStatement = null;
		// Zero means no setup has run yet. An empty statement list hashes to 1, so even an empty
		// setup counts as new the first time. Contexts whose lists hash equal are treated as
		// having the same setup.
		int prevContextStatementsHashCode = 0;
		int prevCleanupStatementsHashCode = 0;
		
		if(caseContexts.length > 0 && caseContexts[0] != null)
		{
			contextChangeStatements = prepareContextChangeStatements(caseContexts[0].getCleanupStatements(),serverType);
			prevCleanupStatementsHashCode = contextChangeStatements.hashCode();
		}
				
		try
		{
			// Auto-commit is off so setup, statement and cleanup can be committed or rolled back
			// explicitly.
			connection.setAutoCommit(false);
			tempStatement = connection.createStatement();
			
		    int index = 0;
			while(index < caseContexts.length)
			{
				if(caseContexts[index] != null)
				{
					//optimization.
					//for subsequent case-contexts, we keep track of the hashcode for setup and cleanup statements for each context.
					//with this way, we don't run each setup statement on each round where it's not necessary.
					//for example if the case-contexts are:
					//C1: set ANSI on / statement stmt1 / set ANSI off
					//C2: set ANSI on / statement stmt2 / set ANSI off
					//C3: set ANSI on / statement stmt3 / set ANSI off
					//this way this turns into:
					//set ANSI on
					//statement stmt1
					//set ANSI off
					//set ANSI on
					//statement stmt2
					//set ANSI off
					//statement stmt3
					//set ANSI off after the loop is done
					try
					{
						contextChangeStatements = prepareContextChangeStatements(caseContexts[index].getSetupStatements(),serverType);
						
						int setupHashCode = contextChangeStatements.hashCode();						
						if(setupHashCode != prevContextStatementsHashCode)
						{
							prevContextStatementsHashCode = setupHashCode;
							
							//execute the setup statements; no plan without them, and the next context runs them again
							if(!executeContextChangeStatements(contextChangeStatements, tempStatement))
							{
								// The hash is reset so the next context runs its setup again even
								// if it is identical. Skipping leaves results[index] null.
								prevContextStatementsHashCode = 0;
								connection.rollback();
								index++;
								continue;
							}

							//the setup statement should be available during the analysis of the statement plan
							connection.commit();
						}
					}
					catch(SQLException sqlEx)
					{
						//continue with next statement
					}
					
					// Explain output is enabled and quoted identifiers are turned off before every
					// statement. The finally block reverses both.
					executeSingleCommand(tempStatement, SybaseResourceBundle.getString("ShowAllExplainPlanTable"));
					executeSingleCommand(tempStatement, SybaseResourceBundle.getString("TurnOffQuotedIdentifier"));
					// results[index] is filled only when the statement runs and produces warnings.
					// Otherwise it stays null.
					if(executeSingleCommand(tempStatement,caseContexts[index].getStatement()))
					{
						// The plan text arrives as a chain of SQL warnings, which are concatenated
						// with no separator.
						SQLWarning sqlw = tempStatement.getWarnings();
						if(sqlw != null)
						{
							StringBuffer messageBuffer = new StringBuffer(sqlw.getMessage());
							while((sqlw = sqlw.getNextWarning()) != null)
							{
								messageBuffer.append(sqlw.getMessage());
							}
							
							String message = messageBuffer.toString();
							List<String> messages = new LinkedList<String>();
							messages.add(message);
							List<Float> costs = new LinkedList<Float>();
							
							// try to parse out the total IO cost
							String searchMsg = "Total estimated I/O cost for statement";
							int costMsgStartIdx = message.lastIndexOf(searchMsg);
							if (costMsgStartIdx != -1) {
								String restMessage = message.substring(costMsgStartIdx);
								// we just want the number after the :
								String costMessage = restMessage.split(":")[1].trim();
								// cut off the trailing period to leave just the numerical portion
								String potentialNumber = costMessage.substring(0, costMessage.length()-1);
								try {
									float cost = Float.parseFloat(potentialNumber);
									costs.add(Float.valueOf(cost));
								} catch (NumberFormatException nfe) {
									// the number did not make sense, just ignore
								}
							}
							
							results[index] = new PlanMetadata(costs, messages);
							
							// execute the cleanup statements
							contextChangeStatements = prepareContextChangeStatements(caseContexts[index].getCleanupStatements(),serverType);
							
							//for the current context prepare the next context's hash code
							int nextContextCleanUpStatementsHashCode=0;
							// Stays 0 when this is the last context or the next one is null, so
							// the final context normally runs its cleanup here.
							if(index+1 < caseContexts.length && caseContexts[index+1] != null)
							{
								nextContextCleanUpStatementsHashCode = prepareContextChangeStatements(caseContexts[index+1].getCleanupStatements(),serverType).hashCode();
							}
							
							//rollback the current context only if the next context cleanup statements are different
							if(nextContextCleanUpStatementsHashCode != prevCleanupStatementsHashCode)
							{
								//abort the current context
								connection.rollback();
								prevCleanupStatementsHashCode = nextContextCleanUpStatementsHashCode;
								
								//run the cleanup statements of the current context
								executeContextChangeStatements(contextChangeStatements, tempStatement);

								//commit the cleanup statements
								connection.commit();						
							}
						}
					}
				}
				
				index++;
			}
		}
		finally
		{
			// Quoted identifiers and explain output are restored before the statement closes. The
			// nested finally restores auto-commit even if the commit throws.
			if(tempStatement != null)
			{
				executeSingleCommand(tempStatement, SybaseResourceBundle.getString("TurnOnQuotedIdentifier"));
				executeSingleCommand(tempStatement, SybaseResourceBundle.getString("NoShowAllExplainPlanTable"));
				tempStatement.close();
			}
			try
			{
				connection.commit();
			}
			finally
			{
				connection.setAutoCommit(oldAutoCommit);
			}
		}
		
		return results;
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
    protected QueryPlan generatePlan(Connection connection, String query, Map<PlanGenerator.Param, String> params) throws SQLException
    {
		// Stays null when the query produces no warnings.
		QueryPlanBase queryPlan = null;
		Statement tempStatement = null;
		
		try
		{
			tempStatement = connection.createStatement();
			StatementExecutor.execute(connectionManager,tempStatement, SybaseResourceBundle.getString("ShowAllExplainPlanTable"));
			tempStatement.close();
			tempStatement = connection.createStatement();
			StatementExecutor.execute(connectionManager,tempStatement, SybaseResourceBundle.getString("TurnOffQuotedIdentifier"));
			StatementExecutor.execute(connectionManager,tempStatement, query);
			SQLWarning sqlw = tempStatement.getWarnings();
			if(sqlw != null)
			{
				StringBuffer messageBuffer = new StringBuffer(sqlw.getMessage());
				while((sqlw = sqlw.getNextWarning()) != null)
				{
					messageBuffer.append(sqlw.getMessage());
				}
				
				// The whole warning text becomes the object name of a single step. It is not split
				// into a step tree.
				queryPlan = new QueryPlanBase(getBasePlanStep(messageBuffer.toString().trim()));
			}
		}
		finally
		{
			if(tempStatement != null)
				tempStatement.close();
			// A fresh statement is created so the settings are restored even when the try block
			// failed before or after closing the first one.
			tempStatement = connection.createStatement();
			StatementExecutor.execute(connectionManager,tempStatement, SybaseResourceBundle.getString("TurnOnQuotedIdentifier"));
			StatementExecutor.execute(connectionManager, tempStatement, SybaseResourceBundle.getString("NoShowAllExplainPlanTable"));
			tempStatement.close();
		}
    	
    	return queryPlan;    	
    }
	
	/**
	 * Generates a plan-step whose object name is the given plan text.
	 * 
	 * @param planText the plan text
	 * @return PlanStep
	 */
	private PlanStepBase getBasePlanStep(String planText)
	{
		PlanStepBase base = new PlanStepBase();
		base.setObjectName(planText);
		return base;
	}

	/**
     * {@inheritDoc}
     */
	@Override
    protected String getColumnsString()
    {
		// Column strings are not supported for this server type, so any call throws.
		throw new UnsupportedOperationException();
    }

	/**
     * {@inheritDoc}
     */
	@Override
    protected String getColumnsLabelString()
    {
		throw new UnsupportedOperationException();
    }

}
