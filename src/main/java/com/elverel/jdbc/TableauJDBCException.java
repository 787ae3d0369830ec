/*
 * Checked exception for a JDBC failure of this library, carrying the SQLException that caused it.
 */
package com.elverel.jdbc;

public class TableauJDBCException extends Exception
{
    public TableauJDBCException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
