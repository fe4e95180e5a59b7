/*
 * Loads operation definitions for one server type from the classpath resource operations.xml with
 * Commons Digester and keeps them by name. Each operation element under operations/<serverType>
 * becomes an Operation whose name and longName come from its name and displayName attributes. The
 * digester then passes it to addOperation on this object, which sits at the bottom of the digester
 * stack. Any failure while loading or parsing is rethrown as a RuntimeException.
 */
package com.lanronia.plan.core.facilities.queryplan.core;

import com.lanronia.plan.core.model.Operation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.digester.Digester;

public class OperationsDigester
{
	private Map<String, Operation> operations = new LinkedHashMap<String, Operation>();

	public Collection<Operation> getOperations() {
		return this.operations.values();
	}

	public void loadOperations(String serverType)
	{
		try {
			Digester digester = new Digester();
			digester.setClassLoader(this.getClass().getClassLoader());
			digester.setNamespaceAware(false);
			digester.setValidating(false);
			digester.push(this);
			StringBuffer pattern = new StringBuffer();
			pattern.append("operations/");
			pattern.append(serverType);
			pattern.append("/");
			pattern.append("operation");
			digester.addObjectCreate(pattern.toString(), Operation.class);
			digester.addSetProperties(pattern.toString(), "name", "name"); //$NON-NLS-1$
			digester.addSetProperties(pattern.toString(), "displayName", "longName"); //$NON-NLS-1$
			digester.addSetNext(pattern.toString(), "addOperation");
			digester.parse(this.getClass().getClassLoader().getResourceAsStream("operations.xml")); //$NON-NLS-1$
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public void addOperation(Operation op)
	{
		// Insertion order is kept; a repeated name replaces the earlier operation without moving
		// its position.
		this.operations.put(op.getName(), op);
	}
}
