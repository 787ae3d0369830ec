/*
 * Binds the column source's next value to the statement as a long parameter.
 */
package com.elverel.jdbc;

class LongParameterBinder extends ParameterBinder
{
    LongParameterBinder()
    {
        super();
    }

    @Override
    void bindParameterNonNull(final ColumnSource cs) throws Exception
    {
        long value = cs.getLong();
        statement.setLong(parameterIndex, value);
    }
}
