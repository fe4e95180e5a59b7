package com.lanronia.plan.core.facilities.queryplan.sqlserver.digester;

import java.util.Arrays;
import java.util.List;

/**
 * Strings used by the XML plan parser.<br/>
 * These strings are sometimes tags, attributes, or display strings.<br/>
 * 
 */
public final class XMLPlanStrings 
{
	//our top-level tags in the fragment that is given to the digester
	public static final String PARAMS = "PARAMS";
	public static final String STATEMENT = "STATEMENT";
	public static final String PARSING_DONE = "DONE";
	public static final String CURRENT_NODE_NO = "CURRENT_NODE_NO";
	public static final String CURRENT_NODE_TEMP_VALS = "CURRENT_NODE_TEMP_VALS";
	public static final String ARGUMENTS_TEMP_VALS = "ARGUMENTS_TEMP_VALS";
	public static final String PLAN_FOUND = "PLAN_FOUND";//used because the plan tree is traversed as the file is parsed
	
	public static final String STMT = "Stmt";//top-level node
	public static final String STMT_TEXT = "StatementText";//attribute for top-level node
	public static final String NODE_ID = "NodeId";//node id attribute for RelOp and Stmt nodes
	public static final String STMT_TYPE = "StatementType";
	
	//attributes used in some of the fields below
	public static final String PLAN_ROW = "PLAN_ROW";//top-level node (inside which appear the set of plan-related xml nodes)
	public static final String SUBTREE_TOTAL_COST = "EstimatedTotalSubtreeCost";
	public static final String STMT_SUBTREE_TOTAL_COST = "StatementSubTreeCost";
	public static final String PHYSICAL_OP = "PhysicalOp";
	public static final String IO = "EstimateIO";
	public static final String CPU = "EstimateCPU";
	public static final String AVG_ROW_SIZE = "AvgRowSize";
	public static final String ROWS = "EstimateRows";
	public static final String EXECUTIONS = "Executions";
	public static final String ARGUMENTS = "Arguments";
	public static final String WARNINGS = "Warnings";
	public static final String PARALLEL = "Parallel";
	public static final String COLUMN_REFERENCE = "ColumnReference";
	public static final String ALIAS = "Alias";
	
	//object-specific
	public static final String DB = "Database";
	public static final String SCHEMA = "Schema";
	public static final String TABLE = "Table";
	public static final String COLUMN = "Column";
	public static final String OBJECT = "Object";
	public static final String SERVER = "Server";
	public static final String INDEX = "Index";
	public static final String FILTERED = "Filtered";
	public static final String TABLE_REF_ID = "TableReferencedId";
	public static final String INDEX_KIND = "IndexKind";
	
	//additional information nodes
	public static final String SCALAR_OPERATOR = "ScalarOperator";
	public static final String SCALAR_STR = "ScalarString";
	public static final String OUTPUT_LIST = "OutputList";
	public static final String DEFINED_VALUES = "DefinedValues";

	//warning elements
	public static final String COLUMNS_WITH_NO_STATS = "ColumnsWithNoStatistics";
	public static final String COLUMNS_WITH_NO_STATS_MSG = "NO STATS:";
	public static final String NO_JOIN = "NoJoinPredicate";
	public static final String NO_JOIN_MSG = "NO JOIN PREDICATE";
	
	//iterators
	public static final String HASH = "Hash";
	/**
	 * {0} and {1} are positional slots. With "a" and "b" this pattern gives "HASH:(a=b)".
	 */
	public static final String HASH_VALUE = "HASH:({0}={1})";
	public static final String HASH_KEY_BUILD = "HashKeysBuild";
	public static final String HASH_KEY_PROBE = "HashKeysProbe";
	public static final String PROBE_RESIDUAL = "ProbeResidual";
	public static final String RESIDUAL = "Residual";
	public static final String RESIDUAL_VALUE = "RESIDUAL:({0})";
	
	public static final String INDEX_SCAN = "IndexScan";
	public static final String OBJECT_VALUE = "OBJECT:({0})";
	
	public static final String SEEK_PREDICATES = "SeekPredicates";
	/**
	 * A bare prefix with no slot and no closing parenthesis, unlike the other *_VALUE patterns.
	 */
	public static final String SEEK_VALUE = "SEEK:(";
	/**
	 * Arrays.asList gives a fixed-size list, so add and remove throw
	 * UnsupportedOperationException.
	 */
	public static final List<String> SEEK_PREDICATE_TYPES =
			Arrays.asList("Prefix", "StartRange", "EndRange", "IsNotNull");
	public static final String RANGE_EXPRS = "RangeExpressions";
	public static final String SCAN_TYPE = "ScanType";
	
	public static final String COMPUTESCALAR = "ComputeScalar";
	public static final String COMPUTESCALAR_VALUE = "DEFINE:({0})";
	
	public static final String MERGE = "Merge";
	/**
	 * Two slots: "a" and "b" give "MERGE:(a)=(b)".
	 */
	public static final String MERGE_VALUES = "MERGE:({0})=({1})";
	public static final String INNER_JOIN = "InnerSideJoinColumns";
	public static final String OUTER_JOIN = "OuterSideJoinColumns";
	
	public static final String NESTED_LOOPS = "NestedLoops";
	public static final String OUTER_REF = "OuterReferences";
	public static final String OUTER_REF_VALUE = "OUTER REFERENCES:({0})";
	
	public static final String PREDICATE = "Predicate";
	public static final String PREDICATE_VALUE = "WHERE:({0})";
	public static final String TABLE_SCAN = "TableScan";
	
	//Additional info. titles
	private static String[] extraInformationList = new String[] 
            		{IO, CPU, AVG_ROW_SIZE, ROWS, EXECUTIONS, ARGUMENTS,
            		DEFINED_VALUES, OUTPUT_LIST, WARNINGS, PARALLEL};
	
	/**
	 * Those operations contain useful information and in this digester will have their fields parsed
	 */
	public static final List<String> OPERATIONS_TO_PARSE = Arrays.asList(
			HASH, INDEX_SCAN, TABLE_SCAN, MERGE, NESTED_LOOPS, COMPUTESCALAR);
	
	/**
	 * This class holds constants only, and the private constructor blocks instances.
	 */
	private XMLPlanStrings()
	{
	}
	
	/**
	 * Returns a list of additional information titles
	 * @return the additional information titles
	 */
	public static String[] getExtraInformationKeys()
	{
		// Returns the shared array itself, so writing into it changes the keys every later caller
		// sees.
		return extraInformationList;
	}
	
	/**
	 * Returns a boolean value based on the incoming str.<br/>
	 * SQL server's plan provides us with an "expensive parallelism" and "is parallel thing" by using boolean string.<br/>
	 * Using this method, we convert it to a true/false logic. 
	 * 
	 * @param str showPlan xml provides us with 1 for true and anything else for false. If "1" is the incoming string - this method will return true. For any other strings, the return value will be false.
	 * @return boolean
	 */
	public static boolean getBooleanValue(String str)
	{
		// Only the exact string "1" gives true. Null, "0", "true" and " 1" all give false.
		return "1".equals(str);
	}
	
	/**
	 * Maps comparison-operator constant names to their display text. See getOp.
	 */
	public enum CompareOpType
	{
    	
		EQ("="),
		GE(">="),
		GT(">"),
		IS("IS"),
		IS_NOT("IS NOT"),
		IS_NOT_NULL("IS NOT NULL"),
		IS_NULL("IS NULL"),
		LE("<="),
		LT("<"),
		NE("!="),
		ONE_NULL("ONE NULL");
    	
		private String operator;
    	
		private CompareOpType(String operator)
		{
			this.operator = operator;
		}
    	
		public static String getOp(String opType)
		{
			// Takes the constant name, not the symbol: "GE" gives ">=", while ">=" throws
			// IllegalArgumentException. The lookup is case-sensitive, and null throws
			// NullPointerException.
			return valueOf(opType).operator;
		}
    	
	}
	
}
