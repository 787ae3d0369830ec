/*
 * Binds the column source's next element to one statement parameter. newInstance picks the binder
 * for the parameter's binary type; bindParameter binds SQL NULL for a null element and leaves any
 * other value to the subclass.
 */
package com.elverel.jdbc;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;

abstract class ParameterBinder
{
    PreparedStatement statement;
    int parameterIndex;
    int sqlType;

    static ParameterBinder newInstance(final PreparedStatement statement, final ParameterMetaData metadata, final int index) throws SQLException
    {
        int sqlType = metadata.getParameterType(index);
        ParameterBinder binder;
        switch (BinaryType.fromSQLType(sqlType))
        {
        case BYTE:
            binder = new ByteParameterBinder();
            break;
        case LONG:
            binder = new LongParameterBinder();
            break;
        case DOUBLE:
            binder = new DoubleParameterBinder();
            break;
        case STRING:
            binder = new StringParameterBinder();
            break;
        default:
            throw new SQLException(String.format("Parameter %d has SQL type %d, which has no binary form.", index, sqlType));
        }
        binder.statement = statement;
        binder.parameterIndex = index;
        binder.sqlType = sqlType;
        return binder;
    }

    void bindParameter(final ColumnSource cs) throws Exception
    {
        if (cs.isNextNull())
        {
            cs.getNull();
            statement.setNull(parameterIndex, sqlType);
        }
        else
            bindParameterNonNull(cs);
    }

    abstract void bindParameterNonNull(final ColumnSource cs) throws Exception;
}
