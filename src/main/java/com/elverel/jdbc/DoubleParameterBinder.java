/*
 * Binds the column source's next value to the statement as a double parameter.
 */
package com.elverel.jdbc;

class DoubleParameterBinder extends ParameterBinder
{
    DoubleParameterBinder()
    {
        super();
    }

    @Override
    void bindParameterNonNull(final ColumnSource cs) throws Exception
    {
        double value = cs.getDouble();
        statement.setDouble(parameterIndex, value);
    }
}
