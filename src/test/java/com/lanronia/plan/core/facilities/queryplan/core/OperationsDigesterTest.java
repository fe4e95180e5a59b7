package com.lanronia.plan.core.facilities.queryplan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.plan.core.model.Operation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OperationsDigesterTest
{
	@Test
	public void loadsTheOperationsOfAServerType()
	{
		OperationsDigester digester = new OperationsDigester();
		digester.loadOperations(EnumServerType.DB2.toString());
		List<Operation> operations = new ArrayList<Operation>(digester.getOperations());
		assertEquals(6, operations.size());
		assertEquals("TBSCAN", operations.get(3).getName());
		assertEquals("Table scan", operations.get(3).getDisplayName());

		OperationsDigester sybase = new OperationsDigester();
		sybase.loadOperations(EnumServerType.SYBASE.toString());
		assertTrue(sybase.getOperations().isEmpty());
	}
}
