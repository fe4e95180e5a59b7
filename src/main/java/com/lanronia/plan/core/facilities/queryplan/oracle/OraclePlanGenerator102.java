package com.lanronia.plan.core.facilities.queryplan.oracle;

import com.lanronia.plan.core.core.ConnectionManager;
import com.lanronia.plan.core.core.oracle.OracleResourceBundle;
import com.lanronia.plan.core.model.BindVariables;
import com.lanronia.plan.core.model.infrastructure.BindVariablesImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This class will read and populate bind variables from v$sql_plan table for Oracle 10.2 versions.
 *
 */

public class OraclePlanGenerator102 extends OraclePlanGenerator10 {

	public OraclePlanGenerator102(ConnectionManager connectionManager) {
		super(connectionManager);
	}
	
	/**
	 * Retrieves the query to read the records from V$SQL_PLAN
	 * @return The query
	 */
	protected String getVSQLPLANQuery() {
		return OracleResourceBundle.getString("V_SQL_PLAN_102");
	}
	
	/**
	 * Obtains the query to read a plan with no child number.
	 * @return The query
	 */
	protected String getVSQLPLANNoChildQuery() {
		return OracleResourceBundle.getString("V_SQL_PLAN_102_NOCHILD");
	}
	
	/**
	 * Gets the SQL statement for bind variables
	 * @return The query
	 */
	protected String getSQLBindVariables() {
		return OracleResourceBundle.getString("BIND_VARIABLES_10");
	}
	
	/**
	 * Gets the SQL statement for bind variables with no child number
	 * @return The query
	 */
	protected String getSQLBindVariablesNoChild() {
		return OracleResourceBundle.getString("BIND_VARIABLES_10_NOCHILD");
	}
	/**
	 * Gets the SQL statement for bind variables and data
	 * @return The query
	 */
	protected String getSQLBindVariablesData() {
		return OracleResourceBundle.getString("BIND_VARIABLES_BINDDATA");
	}
	
	/**
	 * Gets the SQL statement for bind variables and data with no child number
	 * @return The query
	 */
	protected String getSQLBindVariablesNoChildData() {
		return OracleResourceBundle.getString("BIND_VARIABLES_BINDDATA_NOCHILD");
	}
	
	/**
	 * In order to populate bind variables , we need to process the queries for bind variables and data separately
	 * This is a post-processing method to populate the actual values. Both result sets and their statements are closed.
	 * @param bindVariablesRs Result set from the query to obtain bind vars
	 * @param bindDataRs Result set from the query to obtain bind data
	 * @return Collection of BindVariables merged by position
	 */
	protected Collection<BindVariables> populateBindVariables(ResultSet bindVariablesRs, ResultSet bindDataRs) {
		// Rows are keyed by column 5, the bind position, so a repeated position keeps the last row
		// read. The result is built by iterating HashMaps, so its order is not guaranteed to
		// follow position.
		Map<Integer, BindVariables> bindVariableMap = new HashMap<Integer, BindVariables>();
		Map<Integer, BindVariables> bindDataMap = new HashMap<Integer, BindVariables>();
		Collection<BindVariables> bindVariables = new ArrayList<BindVariables>();
		try {
		// Reading starts before next(), so each result set must already be on its first row. A
		// failed read ends the loop and keeps the rows read so far.
		if (bindVariablesRs != null) {
				do {
					BindVariablesImpl variable = new BindVariablesImpl();
					variable.setName(bindVariablesRs.getString(1));
					variable.setDataType(bindVariablesRs.getInt(2));
					variable.setDataTypeString(bindVariablesRs.getString(3));
					variable.setValue(bindVariablesRs.getString(4));
					variable.setPosition(bindVariablesRs.getInt(5));
					bindVariableMap.put(new Integer(variable.getPosition()), variable);
				} while (bindVariablesRs.next());
			}
		} catch (SQLException e) {
			// keep what has been read so far
		} finally {
			//close the statement and result set
			if (bindVariablesRs != null) {
				try {
					bindVariablesRs.getStatement().close();
					bindVariablesRs.close();
				} catch (SQLException e2) {
					// swallow it, we're exiting
				}
			}
		}
	
		//Populate the data in to different map
		try {
			// Same column layout as the bind variables query, plus the capture date in column 6
			// and the value object in column 7.
			if (bindDataRs != null) {
				do {
					BindVariablesImpl variable = new BindVariablesImpl();
					variable.setName(bindDataRs.getString(1));
					variable.setDataType(bindDataRs.getInt(2));
					variable.setDataTypeString(bindDataRs.getString(3));
					variable.setValue(bindDataRs.getString(4));
					variable.setPosition(bindDataRs.getInt(5));
					variable.setLastCaptured(bindDataRs.getDate(6));
					variable.setValueObject(bindDataRs.getObject(7));
					bindDataMap.put(new Integer(variable.getPosition()),variable);
				} while (bindDataRs.next());
			}
		} catch (SQLException e) {
			// keep what has been read so far
		}finally {
			//close the statement and result set
			if (bindDataRs != null) {
				try {
					bindDataRs.getStatement().close();
					bindDataRs.close();
				} catch (SQLException e2) {
					// swallow it, we're exiting
				}
			}
		}
		
		// Join the two maps
		Set<Integer> positions = bindVariableMap.keySet();
		for (Integer position : positions) {
			// Verify if data exists for this 
			if (bindDataMap.containsKey(position)) {
				// Map information from bind data (generic type and variable value) 
				BindVariablesImpl actualVariable = new BindVariablesImpl();
				// Name, data type and position always come from the bind variable row. The capture
				// date and value object always come from the bind data row.
				actualVariable.setName(bindVariableMap.get(position).getName());
				actualVariable.setDataType(bindVariableMap.get(position).getDataType());
				actualVariable.setPosition(position);
				// Only for data types above 2 the type string and value are taken from bind data
				if (bindVariableMap.get(position).getDataType() > 2 ) {
					actualVariable.setDataTypeString(bindDataMap.get(position).getDataTypeString());
					actualVariable.setValue(bindDataMap.get(position).getValue());					
				}else {
					actualVariable.setDataTypeString(bindVariableMap.get(position).getDataTypeString());
					actualVariable.setValue(bindVariableMap.get(position).getValue());
				}
				// Map the remaining attributes from bind data which is not part of bind variables
				actualVariable.setLastCaptured(bindDataMap.get(position).getLastCaptured());
				actualVariable.setValueObject(bindDataMap.get(position).getValueObject());
				bindVariables.add(actualVariable);
			} else {
				// A position with no bind data row is returned exactly as read, so its capture
				// date and value object are never set.
				bindVariables.add(bindVariableMap.get(position));
			}
		}
		//Finally add the collection of bind data objects (second group), which is not part of first group 
		positions = bindDataMap.keySet();
		// Positions found only in the bind data are appended, unchanged, after all the merged
		// entries.
		for (Integer posn : positions) {
			if (!bindVariableMap.containsKey(posn)) {
				bindVariables.add(bindDataMap.get(posn));
			}
		}
		return bindVariables;
	}
}
