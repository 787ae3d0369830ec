/*
 * Binds the column source's next value to the statement as a byte parameter.
 */
package com.elverel.jdbc;

class ByteParameterBinder extends ParameterBinder
{
    ByteParameterBinder()
    {
        super();
    }

    @Override
    void bindParameterNonNull(final ColumnSource cs) throws Exception
    {
        byte value = cs.getByte();
        statement.setByte(parameterIndex, value);
    }
}
