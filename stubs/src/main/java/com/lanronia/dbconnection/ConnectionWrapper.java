package com.lanronia.dbconnection;

import java.sql.Connection;

/**
 * Stand-in for the maker's connection library: a connection to a server,
 * served by ServerIdentifier over the JDBC driver's connection.
 */
public interface ConnectionWrapper extends Connection
{
}
