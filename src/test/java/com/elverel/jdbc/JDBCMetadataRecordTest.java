/*
 * Checks two JDBC helpers. JDBCMetadataRecord turns result-set metadata into a JSON metadata
 * array, which the first test reads back with javax.json field by field. JDBCProtocolDiagnostic
 * maps an exception's SQLState, which the second test drives by varying the error code, the
 * connection's class entry and a real H2 error.
 */
package com.elverel.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

class JDBCMetadataRecordTest
{
    @Test
    void describesResultSetColumnsAsJson() throws Exception
    {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:records"))
        {
            connection.createStatement().execute("CREATE TABLE t (id INTEGER NOT NULL, amount DECIMAL(10, 2), name VARCHAR(20), flag BOOLEAN)");
            // Aliasing id as ident separates the column's name from its label.
            ResultSet rs = connection.createStatement().executeQuery("SELECT id AS ident, amount, name, flag FROM t");
            String json = JDBCMetadataRecord.toString(JDBCMetadataRecord.makeJDBCMetadataRecords(rs.getMetaData()));
            List<JsonObject> columns = Json.createReader(new StringReader(json)).readObject().getJsonArray("metadata").getValuesAs(JsonObject.class);

            assertEquals(4, columns.size());
            String[] names = { "ID", "AMOUNT", "NAME", "FLAG" };
            int[] types = { Types.INTEGER, Types.DECIMAL, Types.VARCHAR, Types.BOOLEAN };
            // wire-type is written as the JsonValueType ordinal.
            JsonValueType[] wireTypes = { JsonValueType.INTEGER, JsonValueType.NUMBER, JsonValueType.STRING, JsonValueType.BOOLEAN };
            for (int i = 0; i < 4; ++i)
            {
                JsonObject c = columns.get(i);
                assertEquals("COLUMN", c.getString("class"));
                assertEquals(names[i], c.getString("remote-name"));
                assertEquals(i == 0 ? "IDENT" : names[i], c.getString("label"));
                assertEquals(types[i], c.getInt("remote-type"));
                assertEquals(wireTypes[i].ordinal(), c.getInt("wire-type"));
                // contains-null is false only for the NOT NULL id; unlike the parameter metadata
                // in DataInserterTest, result-set metadata reports nullability.
                assertEquals(i != 0, c.getBoolean("contains-null"));
                assertEquals(i + 1, c.getInt("ordinal"));
            }
            assertEquals(10, columns.get(1).getInt("precision"));
            assertEquals(2, columns.get(1).getInt("scale"));
            // A VARCHAR(20) column carries both lengths as 20.
            assertEquals(20, columns.get(2).getInt("characterLength"));
            assertEquals(20, columns.get(2).getInt("displayCharacterLength"));
        }
        // Null metadata yields an empty array, not an error.
        assertEquals("{\"metadata\":[]}", JDBCMetadataRecord.toString(JDBCMetadataRecord.makeJDBCMetadataRecords(null)));
    }

    @Test
    void translatesSqlServerLogonFailureOnly() throws SQLException
    {
        HashMap<String, String> sqlserver = new HashMap<>(Map.of("class", "sqlserver"));
        SQLException logon = new SQLException("Login failed", "S0001", 18456);
        // Only class sqlserver together with vendor code 18456 maps to 28000. Code 18452, another
        // class, a null map or a map without class all keep the exception's own S0001.
        assertEquals("28000", JDBCProtocolDiagnostic.getEquivalentSqlState(logon, sqlserver));
        assertEquals("S0001", JDBCProtocolDiagnostic.getEquivalentSqlState(new SQLException("other", "S0001", 18452), sqlserver));
        assertEquals("S0001", JDBCProtocolDiagnostic.getEquivalentSqlState(logon, new HashMap<>(Map.of("class", "postgres"))));
        assertEquals("S0001", JDBCProtocolDiagnostic.getEquivalentSqlState(logon, null));
        assertEquals("S0001", JDBCProtocolDiagnostic.getEquivalentSqlState(logon, new HashMap<>()));

        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:diagnostic"))
        {
            SQLException missing = assertThrows(SQLException.class, () -> connection.createStatement().executeQuery("SELECT * FROM missing"));
            // The H2 missing-table error is not the logon code, so its SQLState passes through
            // even with the sqlserver class.
            assertEquals(missing.getSQLState(), JDBCProtocolDiagnostic.getEquivalentSqlState(missing, sqlserver));
        }
    }
}
