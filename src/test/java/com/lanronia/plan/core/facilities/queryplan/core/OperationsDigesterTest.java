/*
 * Tests OperationsDigester, which loads the plan operations listed for one server type. The first
 * test reads the DB2 and Sybase entries; the second loads a private copy of the digester class
 * through a class loader that hides "operations.xml" and expects loadOperations to fail with a
 * RuntimeException.
 */
package com.lanronia.plan.core.facilities.queryplan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.plan.core.model.Operation;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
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
		// The operations are copied into a list so they can be read by index; the checks on entry
		// 3 rely on getOperations keeping the catalogue's order.
		List<Operation> operations = new ArrayList<Operation>(digester.getOperations());
		assertEquals(6, operations.size());
		assertEquals("TBSCAN", operations.get(3).getName());
		assertEquals("Table scan", operations.get(3).getDisplayName());

		OperationsDigester sybase = new OperationsDigester();
		sybase.loadOperations(EnumServerType.SYBASE.toString());
		// A server type with no operations in the catalogue is expected to give an empty
		// collection, not an error.
		assertTrue(sybase.getOperations().isEmpty());
	}

	@Test
	public void failsWhenTheCatalogueIsMissing() throws Exception
	{
		final String name = OperationsDigester.class.getName();
		// This loader answers null for exactly "operations.xml" and defines the digester itself,
		// so a lookup of that name through the digester's own loader finds nothing.
		ClassLoader withoutCatalogue = new ClassLoader(getClass().getClassLoader())
		{
			@Override
			public URL getResource(String resource)
			{
				return "operations.xml".equals(resource) ? null : super.getResource(resource);
			}

			@Override
			protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException
			{
				// Every other class is left to the parent; only the digester has to be redefined,
				// because a class defined by the parent would have the parent as its loader and
				// still see the catalogue.
				if (!name.equals(className))
				{
					return super.loadClass(className, resolve);
				}
				try
				{
					// Paths.get on the resource URI needs the class file to be a plain file; a
					// class inside a jar fails here and comes out as ClassNotFoundException.
					byte[] code = Files.readAllBytes(Paths.get(getParent().getResource(
							className.replace('.', '/') + ".class").toURI()));
					return defineClass(className, code, 0, code.length);
				}
				catch (Exception e)
				{
					throw new ClassNotFoundException(className, e);
				}
			}
		};
		// This class differs from the test's own OperationsDigester, so it can't be cast to it and
		// is built and called by reflection.
		Object digester = withoutCatalogue.loadClass(name).getConstructor().newInstance();
		try
		{
			digester.getClass().getMethod("loadOperations", String.class).invoke(digester, "DB2");
			fail("no catalogue, no error");
		}
		catch (InvocationTargetException e)
		{
			// Method.invoke wraps whatever loadOperations throws in InvocationTargetException, so
			// the check is on its cause.
			assertTrue(e.getCause() instanceof RuntimeException);
		}
	}
}
