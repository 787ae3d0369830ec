/*
 * Binds the column source's next value to the statement as a string parameter.
 */
package com.elverel.jdbc;

class StringParameterBinder extends ParameterBinder
{
    StringParameterBinder()
    {
        super();
    }

    @Override
    void bindParameterNonNull(final ColumnSource cs) throws Exception
    {
        String value = cs.getString();
        statement.setString(parameterIndex, value);
    }
}
