/*
 * Maps a java.sql.Types code to the JSON kind that a result-set column's values travel as.
 */
package com.elverel.jdbc;

import java.sql.Types;

public enum JsonValueType
{
    NULL,
    BOOLEAN,
    INTEGER,
    NUMBER,
    STRING;

    public static JsonValueType GetWireType(int sqlType)
    {
        // Follows the binary type: integers travel as INTEGER (TINYINT among them, BIT and BOOLEAN
        // as BOOLEAN), numerics as NUMBER and the STRING types as STRING; any other code is NULL.
        switch (BinaryType.fromSQLType(sqlType))
        {
        case BYTE:
            return sqlType == Types.TINYINT ? INTEGER : BOOLEAN;
        case LONG:
            return INTEGER;
        case DOUBLE:
            return NUMBER;
        case STRING:
            return STRING;
        default:
            return NULL;
        }
    }
}
