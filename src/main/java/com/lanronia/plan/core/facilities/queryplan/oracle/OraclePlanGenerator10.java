/*
 * Oracle 10 variant of the plan generator. It supplies version-10 statements for creating,
 * checking and reading the plan table, cursor-plan queries with and without a child number, and a
 * source label built from the SQL id. It also shows five extra-information columns.
 */
package com.lanronia.plan.core.facilities.queryplan.oracle;

import com.lanronia.plan.core.core.ConnectionManager;
import com.lanronia.plan.core.core.oracle.OracleResourceBundle;
import com.lanronia.plan.core.facilities.queryplan.PlanGenerator;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class OraclePlanGenerator10 extends OraclePlanGenerator9 {
    
    
    public OraclePlanGenerator10(final ConnectionManager connectionManager) {
        super(connectionManager);
        extraInformationShownColumnCount = 5;
    }
    
    @Override
    protected String getCreateExplainPlanQuery() {
        return MessageFormat.format(OracleResourceBundle.getString("ExplainPlanCreateTable10"), new Object[] {EXPLAIN_PLAN_TABLE});
    }
    
    
    @Override
    protected String getColumnsString() {
        return OracleResourceBundle.getString("ExplainPlanExtraInformationNames10");
    }
    
    @Override
    protected String getColumnsLabelString() {
        return OracleResourceBundle.getString("ExplainPlanExtraInformationLabels10");
    }
    
    
    @Override
    protected String getSelectExplainPlanTableQuery() {
        return OracleResourceBundle.getString("ExplainPlanReadQuery10");
    }
    
    
    @Override
    protected String getVSQLPLANQuery() {
        return OracleResourceBundle.getString("V_SQL_PLAN_10");
    }
    
    @Override
    protected String getVSQLPLANNoChildQuery() {
        return OracleResourceBundle.getString("V_SQL_PLAN_10_NOCHILD");
    }
    
    @Override
    protected String getVSQLSourceString(final Map<PlanGenerator.Param, String> params) {
        // Only called for cursor plans, which needed a non-null params map holding a SQL id. So
        // params is never null here.
        final String childNumber = params.get(PlanGenerator.Param.CHILD_NUMBER);
        if (StringUtils.isEmpty(childNumber)) {
            // With no child number, PlanSource_1 gets the SQL id alone; otherwise PlanSource_2
            // gets the SQL id as {0} and the child number as {1}.
            return MessageFormat.format(OracleResourceBundle.getString("PlanSource_1"), new Object[] {params
                    .get(PlanGenerator.Param.SQL_ID)});
        }
        return MessageFormat.format(OracleResourceBundle.getString("PlanSource_2"), new Object[] {params
                .get(PlanGenerator.Param.SQL_ID), childNumber});
    }
}
