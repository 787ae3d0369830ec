/*
 * Maps a java.sql.Types code to the binary wire type used for a column's values.
 */
package com.elverel.jdbc;

import java.sql.Types;

enum BinaryType
{
    NULL,
    BYTE,
    SHORT,
    INT,
    LONG,
    FLOAT,
    DOUBLE,
    CHAR,
    STRING;

    public static BinaryType fromSQLType(int sqlType)
    {
        // All integer SQL types widen to LONG and all exact and approximate numerics to DOUBLE.
        // Character, binary, date, time and OTHER travel as STRING, and any unlisted code yields
        // NULL. SHORT, INT, FLOAT and CHAR are never returned here.
        switch (sqlType)
        {
        case Types.BIGINT:
        case Types.INTEGER:
        case Types.SMALLINT:
            return LONG;
        case Types.TINYINT:
        case Types.BIT:
        case Types.BOOLEAN:
            return BYTE;
        case Types.DECIMAL:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.NUMERIC:
            return DOUBLE;

        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGNVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGVARCHAR:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.OTHER:
            return STRING;
        default:
            return NULL;
        }
    }
}
