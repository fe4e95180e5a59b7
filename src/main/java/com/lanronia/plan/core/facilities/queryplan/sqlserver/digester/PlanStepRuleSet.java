/*
 * Registers Digester rules that turn a SQL Server XML showplan into a map of XMLPlanStep objects
 * keyed by node id, for the one statement whose text matches the defined statement. StatementRule
 * finds that statement, pushes the step map with a root step under key "-1", and marks parsing
 * done when the statement element closes. QueryPlanRule adds one step per RelOp with its parent
 * id, while ExtraStepInformationRule and ArgumentsStepInformationRule attach output lists, defined
 * values, warnings, objects and argument text to the current step. The rules share state through a
 * params map on the Digester's PARAMS named stack, which holds the statement, the found and done
 * flags, the current node number and two text buffers. Every rule except StatementRule does
 * nothing until the plan is found and after parsing is done.
 */
package com.lanronia.plan.core.facilities.queryplan.sqlserver.digester;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;
import org.apache.commons.digester.RuleSetBase;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;

/**
 * The rule set holding rules to build an XMLPlanStep from the SQL Server's XML Plan. 
 */
public class PlanStepRuleSet extends RuleSetBase {

	/**
	 * Patterns are matched by the RegexRules that XMLPlanDigester installs, where * stands for any
	 * run of characters. When several rules match one element, the Digester calls their begin
	 * methods in the order they are added here and their end methods in reverse.
	 */
	@Override
	public void addRuleInstances(Digester digester) {
		// The trailing wildcard covers every statement element kind; StatementRule re-checks the
		// element name itself so that it acts only on statement elements.
		digester.addRule("ShowPlanXML/BatchSequence/Batch/Statements/Stmt*", new StatementRule());
		// Matches RelOp at any depth, so nested operators each get their own step.
		digester.addRule("*/RelOp", new QueryPlanRule());
		// One instance serves all of these patterns; it has no fields and writes everything to the
		// params map and the current step.
		ExtraStepInformationRule stepInfoRule = new ExtraStepInformationRule();
		digester.addRule("*/RelOp/OutputList", stepInfoRule);
		digester.addRule("*/RelOp/OutputList/ColumnReference", stepInfoRule);
		digester.addRule("*/RelOp/*/Object", stepInfoRule);
		digester.addRule("*/RelOp/*/Warnings", stepInfoRule);
		digester.addRule("*/RelOp/*/Warnings/ColumnsWithNoStatistics", stepInfoRule);
		digester.addRule("*/RelOp/*/Warnings/ColumnsWithNoStatistics/ColumnReference", stepInfoRule);
		digester.addRule("*/RelOp/*/DefinedValues", stepInfoRule);
		digester.addRule("*/RelOp/*/DefinedValues/DefinedValue/ColumnReference", stepInfoRule);
		digester.addRule("*/RelOp/*/DefinedValues/DefinedValue/ScalarOperator", stepInfoRule);
		// One shared instance lets its fields carry the argument pattern, the collected values and
		// the column count from child elements such as ColumnReference to the end of the enclosing
		// list or operator element.
		ArgumentsStepInformationRule stepArgRule = new ArgumentsStepInformationRule();
		digester.addRule("*/RelOp/Hash", stepArgRule);
		digester.addRule("*/RelOp/Hash/HashKeysBuild/ColumnReference", stepArgRule);
		digester.addRule("*/RelOp/Hash/HashKeysProbe", stepArgRule);
		digester.addRule("*/RelOp/Hash/HashKeysProbe/ColumnReference", stepArgRule);
		digester.addRule("*/RelOp/Hash/ProbeResidual", stepArgRule);
		digester.addRule("*/RelOp/Hash/ProbeResidual/ScalarOperator", stepArgRule);
		digester.addRule("*/RelOp/IndexScan", stepArgRule);
		digester.addRule("*/RelOp/IndexScan/Object", stepArgRule);
		digester.addRule("*/RelOp/IndexScan/Predicate", stepArgRule);
		digester.addRule("*/RelOp/IndexScan/Predicate/ScalarOperator", stepArgRule);
		digester.addRule("*/RelOp/IndexScan/SeekPredicates", stepArgRule);
		digester.addRule("*/RelOp/IndexScan/SeekPredicates/*/RangeColumns", stepArgRule);
		digester.addRule("*/RelOp/IndexScan/SeekPredicates/*/RangeColumns/ColumnReference", stepArgRule);
		digester.addRule("*/RelOp/IndexScan/SeekPredicates/*/RangeExpressions", stepArgRule);
		digester.addRule("*/RelOp/IndexScan/SeekPredicates/*/RangeExpressions/ScalarOperator", stepArgRule);
		// Seek Predicates
		for (String seekPredType : XMLPlanStrings.SEEK_PREDICATE_TYPES) {
			// The begin call for these elements takes the comparison operator from the scan type
			// attribute, and PAIR later uses it between each range column and its expression.
			digester.addRule("*/RelOp/IndexScan/SeekPredicates/*/" + seekPredType, stepArgRule);
		}
		digester.addRule("*/RelOp/ComputeScalar", stepArgRule);
		digester.addRule("*/RelOp/ComputeScalar/DefinedValues", stepArgRule);
		digester.addRule("*/RelOp/ComputeScalar/DefinedValues/DefinedValue/ScalarOperator", stepArgRule);
		digester.addRule("*/RelOp/Merge", stepArgRule);
		digester.addRule("*/RelOp/Merge/Residual", stepArgRule);
		digester.addRule("*/RelOp/Merge/Residual/ScalarOperator", stepArgRule);
		digester.addRule("*/RelOp/Merge/InnerSideJoinColumns", stepArgRule);
		digester.addRule("*/RelOp/Merge/InnerSideJoinColumns/ColumnReference", stepArgRule);
		digester.addRule("*/RelOp/Merge/OuterSideJoinColumns", stepArgRule);
		digester.addRule("*/RelOp/Merge/OuterSideJoinColumns/ColumnReference", stepArgRule);
		digester.addRule("*/RelOp/NestedLoops", stepArgRule);
		digester.addRule("*/RelOp/NestedLoops/OuterReferences", stepArgRule);
		digester.addRule("*/RelOp/NestedLoops/OuterReferences/ColumnReference", stepArgRule);
		digester.addRule("*/RelOp/NestedLoops/Predicate", stepArgRule);
		digester.addRule("*/RelOp/NestedLoops/Predicate/ScalarOperator", stepArgRule);
		digester.addRule("*/RelOp/TableScan", stepArgRule);
		digester.addRule("*/RelOp/TableScan/Object", stepArgRule);
		digester.addRule("*/RelOp/TableScan/Predicate", stepArgRule);
		digester.addRule("*/RelOp/TableScan/Predicate/ScalarOperator", stepArgRule);
	}

	/**
	 * Rule that finds the defined statement in the plan and pushes the map of steps.
	 */
	private static class StatementRule extends CustomStepRule {

		/**
		 * Set only when this rule has pushed the step map, so finish knows whether it must push an
		 * empty one.
		 */
		private boolean planFound;

		/* (non-Javadoc)
		 * @see org.apache.commons.digester.Rule#begin(java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		public void begin(String namespace, String name, Attributes attributes) throws SQLException {
			// Once end has set PARSING_DONE, any later statement is ignored, so only the first
			// matching statement is used.
			if (!name.startsWith(XMLPlanStrings.STMT) || isPlanParsingDone()) { return; }
			final Map<String,Object> params = getParamsMap();
			String definedStatement = params.get(XMLPlanStrings.STATEMENT).toString();
			// Both sides have all whitespace removed, and the defined statement must contain the
			// plan's text. For example, "SELECT a FROM t" becomes "SELECTaFROMt" and matches a
			// StatementText of "select a\nfrom t".
			if (!isPlanFound() && StringUtils.containsIgnoreCase(definedStatement, getStatementText(name, attributes))) {
				params.put(XMLPlanStrings.PLAN_FOUND, true);
				final String statementSubTreeCost = attributes.getValue(XMLPlanStrings.STMT_SUBTREE_TOTAL_COST);
				// A matching statement without a subtree cost is rejected: the flag is reset and
				// no map is pushed, so a later statement can still match.
				if (StringUtils.isEmpty(statementSubTreeCost)) {
					params.put(XMLPlanStrings.PLAN_FOUND, false);
				} else {
					this.planFound = true;
					final XMLPlanStep step = new XMLPlanStep();
					// Id -1 is the value QueryPlanRule seeds its parent stack with, so top-level
					// RelOps record this statement step as their parent.
					step.setId(-1);
					step.setTotalSubtreeCost(statementSubTreeCost);
					step.setStmtType(attributes.getValue(XMLPlanStrings.STMT_TYPE));

					final Map<String,XMLPlanStep> stepMap = new HashMap<String,XMLPlanStep>();
					stepMap.put(String.valueOf(step.getId()), step);
					// Pushed onto the Digester's main stack, where getStepsMap peeks it for the
					// rest of the parse.
					getDigester().push(stepMap);
				}
			}
		}

		/**
		 * Returns null for an element without attributes, and containsIgnoreCase returns false for
		 * a null search string, so such an element never matches.
		 */
		private String getStatementText(String name, Attributes attributes) throws SQLException {
			if (attributes.getLength() == 0) {
				return null;
			}
			return attributes.getValue(XMLPlanStrings.STMT_TEXT).replaceAll("\\s", "");
		}

		/* (non-Javadoc)
		 * @see org.apache.commons.digester.Rule#end(java.lang.String, java.lang.String)
		 */
		public void end(String namespace, String name) throws Exception {
			if (!name.startsWith(XMLPlanStrings.STMT) || isPlanParsingDone()) { return; }
			// Closing the matched statement element sets PARSING_DONE, which makes every rule skip
			// the rest of the document.
			if (isPlanFound()) {
				Map<String,Object> params = getParamsMap();
				params.put(XMLPlanStrings.PARSING_DONE, true);
			}
		}

		/* (non-Javadoc)
		 * @see org.apache.commons.digester.Rule#finish()
		 */
		public void finish() throws Exception {
			// When no statement matched, an empty map is pushed so that the PLAN_FOUND flag below
			// has a place to go and the main stack still ends with a step map.
			if (!this.planFound) {
				getDigester().push(new HashMap<String,XMLPlanStep>());
			}
			getStepsMap().put(XMLPlanStrings.PLAN_FOUND, isPlanFound());
		}
	}

	/**
	 * Rule to build the basic query plan.
	 */
	private static class QueryPlanRule extends CustomStepRule {

		/* Stack holding the current parent node no. */ 
		private Stack<Integer> parentNodes;

		/**
		 * Seeds the stack with -1, the statement step's id, so the outermost RelOp becomes its
		 * child.
		 */
		public QueryPlanRule() {
			parentNodes = new Stack<Integer>();
			parentNodes.push(-1);
		}

		/* (non-Javadoc)
		 * @see org.apache.commons.digester.Rule#begin(java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		public void begin(String namespace, String name, Attributes attributes) throws SQLException {
			// For nested RelOps 0 containing 1 and 2, the stack goes [-1], then [-1,0] with parent
			// -1, then [-1,0,1] with parent 0. After end of 1 it is [-1,0] again, so 2 also gets
			// parent 0.
			if (isPlanParsingDone() || !isPlanFound()) { return; }
			// Arguments collected for the enclosing operator before this child RelOp began are
			// written now, while CURRENT_NODE_NO still names the enclosing step.
			addArguments();
			final String nodeIdStr = attributes.getValue(XMLPlanStrings.NODE_ID);
			final int nodeId = Integer.parseInt(nodeIdStr);
			final int parentNodeId = parentNodes.peek();
			parentNodes.push(nodeId);

			final String totalSubTreeCost = attributes.getValue(XMLPlanStrings.SUBTREE_TOTAL_COST);
			final String physicalOp = attributes.getValue(XMLPlanStrings.PHYSICAL_OP);
			final boolean isParallel = XMLPlanStrings.getBooleanValue(attributes.getValue(XMLPlanStrings.PARALLEL));
			final String estimateIO = attributes.getValue(XMLPlanStrings.IO);
			final String estimateCPU = attributes.getValue(XMLPlanStrings.CPU);
			final String avgRowSize = attributes.getValue(XMLPlanStrings.AVG_ROW_SIZE);
			final String estimateRows = attributes.getValue(XMLPlanStrings.ROWS);

			final XMLPlanStep step = new XMLPlanStep();
			step.setId(nodeId);
			step.setStmtType(XMLPlanStrings.PLAN_ROW);
			step.setPhysicalOp(physicalOp);
			step.setLogicalOp(attributes.getValue("LogicalOp"));
			step.setTotalSubtreeCost(totalSubTreeCost);
			step.setParentId(parentNodeId);
			step.addExtraInfo(XMLPlanStrings.IO, estimateIO);
			step.addExtraInfo(XMLPlanStrings.CPU, estimateCPU);
			step.addExtraInfo(XMLPlanStrings.AVG_ROW_SIZE, avgRowSize);
			step.addExtraInfo(XMLPlanStrings.ROWS, estimateRows);
			step.addExtraInfo(XMLPlanStrings.EXECUTIONS, "");
			step.addExtraInfo(XMLPlanStrings.PARALLEL, isParallel);

			Map<String, Object> params = getParamsMap();
			// Stored as a string to match the step map keys, so the other rules can find this step
			// for the elements nested in this RelOp.
			params.put(XMLPlanStrings.CURRENT_NODE_NO, nodeIdStr);

			Map<String, Object> stepMap = getStepsMap();
			stepMap.put(nodeIdStr, step);
		}

		/**
		 * Moves the ARGUMENTS_TEMP_VALS buffer into the ARGUMENTS extra info of the current step
		 * and empties the buffer. If there is no current step, the buffer is kept.
		 */
		private void addArguments() {
			final Map<String, Object> params = getParamsMap();
			final String currentNodeNoStr = (String) params.get(XMLPlanStrings.CURRENT_NODE_NO);
			final Map<String,Object> stepMap = getStepsMap();
			final XMLPlanStep step = (XMLPlanStep) stepMap.get(currentNodeNoStr);
			if (step != null) {
				String argumentsTmpStr = (String) params.get(XMLPlanStrings.ARGUMENTS_TEMP_VALS);
				if (StringUtils.isNotEmpty(argumentsTmpStr)) {
					// stripEnd removes any trailing commas and spaces, dropping the SEPARATOR left
					// after the last argument, so "X, Y, " becomes "X, Y".
					argumentsTmpStr = StringUtils.stripEnd(argumentsTmpStr, ", ");
					step.addExtraInfo(XMLPlanStrings.ARGUMENTS, argumentsTmpStr);
					params.put(XMLPlanStrings.ARGUMENTS_TEMP_VALS, "");
				}
			} 
		}

		/* (non-Javadoc)
		 * @see org.apache.commons.digester.Rule#end(java.lang.String, java.lang.String)
		 */
		public void end(String namespace, String name) throws Exception {
			if (isPlanParsingDone() || !isPlanFound()) { return; }
			Map<String, Object> params = getParamsMap();
			// Flushes arguments gathered after the last child RelOp, or by a RelOp with no
			// children.
			if (StringUtils.isNotEmpty((String) params.get(XMLPlanStrings.ARGUMENTS_TEMP_VALS))) {
				addArguments();
			}
			parentNodes.pop();
			int parentNodeId = parentNodes.peek();
			// After the pop, the current node goes back to the enclosing RelOp, or to "-1" after
			// the top one, so elements that follow a child RelOp attach to its parent.
			params.put(XMLPlanStrings.CURRENT_NODE_NO, String.valueOf(parentNodeId));
		}

	}

	/**
	 * This rule class adds 'Arguments' information to the
	 * XMLPlanStep.
	 */
	private static class ArgumentsStepInformationRule extends CustomStepRule {

		private static final String AND = " AND ";
		/**
		 * Quoted braces come out as literal braces, so MessageFormat.format(PAIR, 0, op, 2) yields
		 * the second-level pattern "{0}op{2} AND ", which is later filled with the collected
		 * values.
		 */
		private static final String PAIR = "'{'{0}'}'{1}'{'{2}'}'"+AND;
		/**
		 * Formatted with an index i, this yields "{i}, ", a placeholder for building the column
		 * lists of the second-level patterns.
		 */
		private static final String COLUMN_VALUE = "'{'{0}'}'"+SEPARATOR;
		private static final String ALIAS_STR = " AS {0}";

		/**
		 * Values collected in document order; they fill the placeholders of currentArg or of the
		 * patterns built in end.
		 */
		private List<String> currentArgValue = new ArrayList<String>();
		private String currentArg = "";
		/**
		 * When true, the argument is written as soon as a scalar or object value arrives, and
		 * column references are not counted. When false, values wait for the end of their list.
		 */
		private boolean addArgValue;

		/**
		 * Counts the first-side column references. In the second-level patterns, indexes 0 to n-1
		 * refer to those columns and n onward refer to the rest.
		 */
		private int numberOfColumns;

		private String operator = "";

		/* (non-Javadoc)
		 * @see org.apache.commons.digester.Rule#begin(java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		public void begin(String namespace, String name, Attributes attributes) throws SQLException {
			if (isPlanParsingDone() || !isPlanFound()) { return; }
			Map<String, Object> params = getParamsMap();
			// The start of an operator element resets the buffer and the collected values and
			// turns argument collection on for its descendants.
			if (XMLPlanStrings.OPERATIONS_TO_PARSE.contains(name)) {
				// Init argument parsing
				params.put(XMLPlanStrings.ARGUMENTS_TEMP_VALS, "");
				params.put(XMLPlanStrings.ARGUMENTS, true);
				currentArgValue.clear();
				numberOfColumns = 0;
			}
			if (Boolean.TRUE.equals(params.get(XMLPlanStrings.ARGUMENTS))) {
				computeArguments(name, attributes);
			}
		}

		/**
		 * The first branch chooses the argument pattern and whether values are written at once.
		 * The checks that follow add the element's value and, where allowed, format the argument
		 * into ARGUMENTS_TEMP_VALS right away.
		 */
		private void computeArguments(final String name, final Attributes attributes) {
			Map<String, Object> params = getParamsMap();
			// Whether the collected values are written out for this element
			boolean addValue = false;
			if (name.equals(XMLPlanStrings.HASH)) {
				currentArg = XMLPlanStrings.HASH_VALUE;
			} else if (name.equals(XMLPlanStrings.MERGE)) {
				currentArg = XMLPlanStrings.MERGE_VALUES;
			} else if (name.equals(XMLPlanStrings.OUTER_REF)) {
				currentArg = XMLPlanStrings.OUTER_REF_VALUE;
				addArgValue = true;
			} else if (name.equals(XMLPlanStrings.PREDICATE)) {
				currentArg = XMLPlanStrings.PREDICATE_VALUE;
				addArgValue = true;
			} else if (name.equals(XMLPlanStrings.SEEK_PREDICATES)) {
				currentArg = XMLPlanStrings.SEEK_VALUE;
				// The seek prefix is written at once, and the range pairs are appended to it as
				// each RangeExpressions element ends.
				params.put(XMLPlanStrings.ARGUMENTS_TEMP_VALS, ((String)params.get(XMLPlanStrings.ARGUMENTS_TEMP_VALS)).concat(currentArg));
			} else if (name.equals(XMLPlanStrings.PROBE_RESIDUAL) || name.equals(XMLPlanStrings.RESIDUAL)) {
				currentArg = XMLPlanStrings.RESIDUAL_VALUE;
				addArgValue = true;
			} else if (name.equals(XMLPlanStrings.HASH_KEY_PROBE)) {
				addArgValue = true;
			} else if (name.equals(XMLPlanStrings.OUTER_JOIN)) {
				addArgValue = true;
			} else if (name.equals(XMLPlanStrings.INDEX_SCAN) || name.equals(XMLPlanStrings.TABLE_SCAN)) {
				currentArg = XMLPlanStrings.OBJECT_VALUE;
				addArgValue = true;
			} else if (name.equals(XMLPlanStrings.COMPUTESCALAR)) {
				currentArg = XMLPlanStrings.COMPUTESCALAR_VALUE;
				addArgValue = true;
			} else {
				// Elements seen before any argument pattern is chosen contribute nothing.
				if (StringUtils.isEmpty(currentArg)) { return; }
				if (XMLPlanStrings.SEEK_PREDICATE_TYPES.contains(name)) {
					operator = XMLPlanStrings.CompareOpType.getOp(attributes.getValue(XMLPlanStrings.SCAN_TYPE));
				}
			}
			if (name.equals(XMLPlanStrings.SCALAR_OPERATOR)) {
				String scalarString = attributes.getValue(XMLPlanStrings.SCALAR_STR);
				currentArgValue.add(scalarString);
				// Seek range expressions and patterns starting with the literal DEFINE:( only
				// collect scalars here; end formats them once the whole list is known.
				if (!currentArg.startsWith(XMLPlanStrings.SEEK_VALUE) && !currentArg.startsWith("DEFINE:(")) {
					addValue = addArgValue;
				}
			} else if (name.equals(XMLPlanStrings.COLUMN_REFERENCE) && StringUtils.isNotEmpty(currentArg)) {
				currentArgValue.add(getColumnReferenceValue(name, attributes));
				// the columns are written at the end of their list; those of a first side are counted
				if (!addArgValue) {
					// Outside the immediate-write modes, each column is counted; for example, two
					// build-side hash keys give numberOfColumns 2 before the probe side starts.
					numberOfColumns++;
				}
			} else if (name.equals(XMLPlanStrings.OBJECT) && addArgValue) {
				String db = attributes.getValue(XMLPlanStrings.DB);
				String schema = attributes.getValue(XMLPlanStrings.SCHEMA);
				String table = attributes.getValue(XMLPlanStrings.TABLE);
				String index = attributes.getValue(XMLPlanStrings.INDEX);
				String alias = attributes.getValue(XMLPlanStrings.ALIAS);
				String obj = "";
				// Joins the non-empty name parts with dots and then adds the alias, so db "D",
				// table "T" and alias "A" give "D.T AS A".
				for (String str : new String[] {db, schema, table, index}) {
					if (StringUtils.isNotEmpty(str)) {
						obj = obj.concat(str).concat(DOT);
					}
				}
				obj = StringUtils.stripEnd(obj, DOT);
				if (StringUtils.isNotEmpty(alias)) {
					obj = obj.concat(MessageFormat.format(ALIAS_STR, alias));
				}
				currentArgValue.add(obj);
				addValue = addArgValue;
			}
			// Writes the argument only when the element allowed it and at least one value was
			// collected.
			if (addValue && !currentArgValue.isEmpty()) {
				addArgumentValue(params, currentArg, currentArgValue);
			}
		}

		/**
		 * Appends the formatted argument plus SEPARATOR to the buffer, then clears the pattern,
		 * the values, the flag and the count so the next argument starts fresh.
		 */
		private void addArgumentValue(Map<String, Object> params, String argument, List<String> args) {
			params.put(XMLPlanStrings.ARGUMENTS_TEMP_VALS, 
					((String)params.get(XMLPlanStrings.ARGUMENTS_TEMP_VALS))
					.concat(MessageFormat.format(currentArg, currentArgValue.toArray()))
					.concat(SEPARATOR));
			currentArg = "";
			currentArgValue.clear();
			addArgValue = false;
			numberOfColumns = 0;
		}

		/* (non-Javadoc)
		 * @see org.apache.commons.digester.Rule#end(java.lang.String, java.lang.String)
		 */
		public void end(String namespace, String name) throws Exception {
			if (isPlanParsingDone() || !isPlanFound()) { return; }
			Map<String, Object> params = getParamsMap();
			// With two range columns c0 and c1 and expressions e0 and e1, the built pattern is
			// "{0}op{2} AND {1}op{3} AND ", and formatting it gives "c0ope0 AND c1ope1 AND ".
			if (name.equals(XMLPlanStrings.RANGE_EXPRS)) {
				String conditionStr = "";
				for (int i = 0; i < numberOfColumns; i++) {
					conditionStr = conditionStr.concat(MessageFormat.format(PAIR, i, operator, i+numberOfColumns));
				}
				params.put(XMLPlanStrings.ARGUMENTS_TEMP_VALS,
						((String)params.get(XMLPlanStrings.ARGUMENTS_TEMP_VALS))
						.concat(MessageFormat.format(conditionStr, currentArgValue.toArray()))
				);
				currentArgValue.clear();
				addArgValue = false;
				numberOfColumns = 0;
			} else if (name.equals(XMLPlanStrings.SEEK_PREDICATES)) {
				// Removes the trailing conjunction left by the last PAIR, then closes the seek
				// text with ")" and SEPARATOR.
				params.put(XMLPlanStrings.ARGUMENTS_TEMP_VALS,
						StringUtils.stripEnd(((String)params.get(XMLPlanStrings.ARGUMENTS_TEMP_VALS)), AND).concat(")").concat(SEPARATOR));
				currentArg = "";
				currentArgValue.clear();
				addArgValue = false;
				numberOfColumns = 0;
			} else if ((name.equals(XMLPlanStrings.OUTER_JOIN) || name.equals(XMLPlanStrings.HASH_KEY_PROBE)) && StringUtils.isNotEmpty(currentArg)) {
				// With more than one column per side, the pattern's {0} and {1} are first replaced
				// by lists such as "{0}, {1}" and "{2}, {3}". A single column per side uses the
				// pattern as it is.
				if (numberOfColumns > 1) {
					String inner = "";
					String outer = "";
					String separatorStr = COLUMN_VALUE;
					for (int i = 0; i < numberOfColumns; i ++) {
						inner = inner.concat(MessageFormat.format(separatorStr, i));
						outer = outer.concat(MessageFormat.format(separatorStr, i+numberOfColumns));
					}
					currentArg = MessageFormat.format(currentArg, StringUtils.stripEnd(inner, SEPARATOR),
							StringUtils.stripEnd(outer, SEPARATOR));
				}
				addArgumentValue(params, currentArg, currentArgValue);
			} else if ((name.equals(XMLPlanStrings.OUTER_REF) || name.equals(XMLPlanStrings.DEFINED_VALUES)) && !currentArgValue.isEmpty()) {
				// Builds "{0}, {1}, ..." with one placeholder per collected value, puts that into
				// the pattern's {0}, and then formats the result with the values.
				String values = "";
				for (int i = 0; i < currentArgValue.size(); i ++) {
					values = values.concat(MessageFormat.format(COLUMN_VALUE, i));
				}
				currentArg = MessageFormat.format(currentArg, StringUtils.stripEnd(values, SEPARATOR));
				addArgumentValue(params, currentArg, currentArgValue);
			}
			// The end of the operator element turns collection off, so later elements outside it
			// add nothing.
			if (XMLPlanStrings.OPERATIONS_TO_PARSE.contains(name)) {
				// Close Arguments parsing
				params.put(XMLPlanStrings.ARGUMENTS, false);
			}
		}
	}

	/**
	 * This rule class adds output list, defined values, warnings and object
	 * information to the XMLPlanStep.
	 */
	private static class ExtraStepInformationRule extends CustomStepRule {

		/**
		 * Used as a set of characters: strip removes leading and trailing [ and ], so "[dbo]"
		 * becomes "dbo".
		 */
		private static final String DELIMITERS = "[]";
		/**
		 * Produces "left=right, ", pairing the columns gathered so far with the scalar that
		 * defines them.
		 */
		private static final String SCALAR_STR = "{0}={1}"+SEPARATOR;

		/* (non-Javadoc)
		 * @see org.apache.commons.digester.Rule#begin(java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		public void begin(String namespace, String name, Attributes attributes) throws SQLException {
			// CURRENT_NODE_TEMP_VALS is the text buffer shared by the list elements below; end
			// writes it to the current step.
			if (isPlanParsingDone() || !isPlanFound()) { return; }
			Map<String, Object> params = getParamsMap();
			if (name.equals(XMLPlanStrings.OUTPUT_LIST) || name.equals(XMLPlanStrings.DEFINED_VALUES)) {
				params.put(XMLPlanStrings.CURRENT_NODE_TEMP_VALS, "");
			} else if (name.equals(XMLPlanStrings.COLUMN_REFERENCE)) {
				// Each column reference is appended with a trailing SEPARATOR.
				params.put(XMLPlanStrings.CURRENT_NODE_TEMP_VALS, ((String) params.get(XMLPlanStrings.CURRENT_NODE_TEMP_VALS))
						.concat(getColumnReferenceValue(name, attributes)).concat(SEPARATOR));
			} else if (name.equals(XMLPlanStrings.SCALAR_OPERATOR)) {
				String currentValues = (String) params.get(XMLPlanStrings.CURRENT_NODE_TEMP_VALS);
				String scalarString = attributes.getValue(XMLPlanStrings.SCALAR_STR);
				currentValues = StringUtils.stripEnd(currentValues, SEPARATOR);
				// The buffer is replaced, not appended to: "a, " becomes "a=expr1, ", and a second
				// value then gives "a=expr1, b=expr2, ".
				params.put(XMLPlanStrings.CURRENT_NODE_TEMP_VALS, MessageFormat.format(SCALAR_STR, currentValues, scalarString));
			} else if (name.equals(XMLPlanStrings.OBJECT)) {
				final String currentNodeNoStr = (String) params.get(XMLPlanStrings.CURRENT_NODE_NO);
				final XMLPlanStep step = (XMLPlanStep) getStepsMap().get(currentNodeNoStr);
				String refId = attributes.getValue(XMLPlanStrings.TABLE_REF_ID);
				step.setStepObject(step.new StepObjectInfo(
						attributes.getValue(XMLPlanStrings.SERVER), 
						this.stripDelimiter(attributes.getValue(XMLPlanStrings.DB)), 
						this.stripDelimiter(attributes.getValue(XMLPlanStrings.SCHEMA)), 
						this.stripDelimiter(attributes.getValue(XMLPlanStrings.TABLE)),
						this.stripDelimiter(attributes.getValue(XMLPlanStrings.INDEX)),
						XMLPlanStrings.getBooleanValue(attributes.getValue(XMLPlanStrings.FILTERED)),
						attributes.getValue(XMLPlanStrings.ALIAS),
						refId != null ? Integer.valueOf(refId) : null,
						attributes.getValue(XMLPlanStrings.INDEX_KIND)));
			} else if (name.equals(XMLPlanStrings.WARNINGS)) {
				// Starts the warnings text with the no-join message when that attribute is true,
				// or empty otherwise.
				String value = XMLPlanStrings.getBooleanValue(attributes.getValue(XMLPlanStrings.NO_JOIN)) ? XMLPlanStrings.NO_JOIN_MSG : "";
				params.put(XMLPlanStrings.CURRENT_NODE_TEMP_VALS, value);
			} else if (name.equals(XMLPlanStrings.COLUMNS_WITH_NO_STATS)) {
				params.put(XMLPlanStrings.CURRENT_NODE_TEMP_VALS, XMLPlanStrings.COLUMNS_WITH_NO_STATS_MSG);
			}
		}

		private String stripDelimiter(String name) {
			return StringUtils.strip(name, DELIMITERS);
		}

		/* (non-Javadoc)
		 * @see org.apache.commons.digester.Rule#end(java.lang.String, java.lang.String)
		 */
		public void end(String namespace, String name) throws Exception {
			if (isPlanParsingDone() || !isPlanFound()) { return; }
			Map<String, Object> params = getParamsMap();
			String currentNodeNoStr = (String) params.get(XMLPlanStrings.CURRENT_NODE_NO);
			// Removes the trailing SEPARATOR before the value is stored.
			String currentValues = StringUtils.stripEnd((String)params.get(XMLPlanStrings.CURRENT_NODE_TEMP_VALS), SEPARATOR);
			final XMLPlanStep step = (XMLPlanStep) getStepsMap().get(currentNodeNoStr);
			// Only these three list elements store text; the ends of their child elements leave
			// the buffer for the list to finish.
			if (name.equals(XMLPlanStrings.OUTPUT_LIST) || name.equals(XMLPlanStrings.DEFINED_VALUES) || name.equals(XMLPlanStrings.WARNINGS)) {
				step.addExtraInfo(name, currentValues);
			}
		}
	}

	/**
	 * Base for all four rules. It reads the shared params map and the step map from the Digester
	 * stacks and formats column references.
	 */
	private static class CustomStepRule extends Rule {

		protected static final String SEPARATOR = ", ";
		protected static final String DOT = ".";

		/**
		 * True only after the found statement's element has closed.
		 */
		protected boolean isPlanParsingDone() {
			Boolean done = (Boolean) getParamsMap().get(XMLPlanStrings.PARSING_DONE);
			return Boolean.TRUE.equals(done);
		}

		/**
		 * True only while a statement with a subtree cost has matched. That is the case only after
		 * StatementRule has pushed the step map, so getStepsMap then returns it.
		 */
		protected boolean isPlanFound() {
			Boolean found = (Boolean) getParamsMap().get(XMLPlanStrings.PLAN_FOUND);
			return Boolean.TRUE.equals(found);
		}

		/**
		 * Reads the params map that XMLPlanDigester.load pushes onto the PARAMS named stack before
		 * parsing.
		 */
		@SuppressWarnings("unchecked")
		protected Map<String,Object> getParamsMap() {
			return (Map<String,Object>) getDigester().peek(XMLPlanStrings.PARAMS);
		}

		/**
		 * Peeks the top of the main stack, which holds the step map pushed by StatementRule or by
		 * its finish method.
		 */
		@SuppressWarnings("unchecked")
		protected Map<String, Object> getStepsMap() {
			return (Map<String, Object>) getDigester().peek();
		}

		/**
		 * An alias replaces the database, schema and table prefix: table "T" with column "C" gives
		 * "T.C", and alias "A" gives "A.C".
		 */
		protected String getColumnReferenceValue(String name, Attributes attributes) {
			String value = "";
			if (StringUtils.isNotEmpty(attributes.getValue(XMLPlanStrings.ALIAS))) {
				value = appendColumnRefVal(value, attributes.getValue(XMLPlanStrings.ALIAS));
			} else {
				String database = attributes.getValue(XMLPlanStrings.DB);
				String schema = attributes.getValue(XMLPlanStrings.SCHEMA);
				String table = attributes.getValue(XMLPlanStrings.TABLE);
				value = appendColumnRefVal(value, database);
				value = appendColumnRefVal(value, schema);
				value = appendColumnRefVal(value, table);
			}
			String column = attributes.getValue(XMLPlanStrings.COLUMN);
			value = value.concat(column);
			return value;
		}

		/**
		 * Adds the part and a dot only when the part is non-empty, so missing name parts leave no
		 * stray dots.
		 */
		private String appendColumnRefVal(String value, String part) {
			if (StringUtils.isNotEmpty(part)) {
				return value.concat(part).concat(DOT);
			}
			return value;
		}
	}
}
