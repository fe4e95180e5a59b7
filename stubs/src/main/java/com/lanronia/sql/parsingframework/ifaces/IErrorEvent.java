package com.lanronia.sql.parsingframework.ifaces;

/**
 * Stand-in for the maker's SQL parser: an error found in a script.
 */
public interface IErrorEvent
{
	String getMessage();
}
