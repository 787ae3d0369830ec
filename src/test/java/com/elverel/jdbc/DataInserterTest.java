/*
 * Checks DataInserter against a live H2 table. Each test binds one column per parameter, either
 * packed with Example.pack or from its own ColumnSource, then runs batch and reads the rows back
 * over a separate connection. Table t is created before each test and dropped after it, so every
 * test starts empty. Failures are checked by message and cause, and getParameterMetadata is parsed
 * as JSON.
 */
package com.elverel.jdbc;

import static com.elverel.example.Example.pack;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataInserterTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive as connections open and close, so
     * rows() reaches the same table and t must be dropped explicitly after each test.
     */
    private static final String URL = "jdbc:h2:mem:inserter;DB_CLOSE_DELAY=-1";
    private Connection connection;

    @BeforeEach
    void open() throws SQLException
    {
        connection = DriverManager.getConnection(URL);
        // l is NOT NULL and is also the key rows() sorts by.
        connection.createStatement().execute("CREATE TABLE t (b BOOLEAN, l INTEGER NOT NULL, d NUMERIC(10, 2), s VARCHAR(20), dt DATE)");
    }

    @AfterEach
    void drop() throws SQLException
    {
        connection.createStatement().execute("DROP TABLE t");
        connection.close();
    }

    private List<String> rows() throws SQLException
    {
        // A second connection sees only what batch has committed.
        try (Connection other = DriverManager.getConnection(URL))
        {
            ResultSet rs = other.createStatement().executeQuery("SELECT * FROM t ORDER BY l");
            List<String> rows = new java.util.ArrayList<>();
            // Each row becomes its five getObject values joined by '|', so a SQL NULL shows as the
            // text null.
            while (rs.next())
                rows.add(rs.getObject(1) + "|" + rs.getObject(2) + "|" + rs.getObject(3) + "|" + rs.getObject(4) + "|" + rs.getObject(5));
            return rows;
        }
    }

    @Test
    void insertsPackedBuffersInBatchesAndRestoresAutoCommit() throws Exception
    {
        DataInserter inserter = new DataInserter(connection.prepareStatement("INSERT INTO t VALUES (?, ?, ?, ?, ?)"));
        // Each buffer is one column: a 12-byte header, one null-flag byte per element, then the
        // non-null values. pack((byte) 1, null, (byte) 0) has value size 1 + 0 + 1 = 2 and is 12 +
        // 3 + 2 = 17 bytes. pack("äb", "c", null) has value size (4 + 4) + (4 + 2) = 14 and is 29
        // bytes.
        ByteBuffer[] buffers = {
            pack((byte) 1, null, (byte) 0),
            pack(1L, 2L, 3L),
            pack(null, 2.5, -1.25),
            pack("äb", "c", null),
            pack("2026-12-24", null, "2000-01-31"),
        };
        // bindColumn takes a zero-based index; the metadata ordinals checked below are one-based.
        for (int i = 0; i < buffers.length; ++i)
            inserter.bindColumn(buffers[i], i);

        // The first call commits rows one and two only; the second takes the one remaining row, so
        // the inserter keeps its place in every column between batches.
        assertTrue(inserter.batch(2));
        assertEquals(2, rows().size());
        assertTrue(inserter.batch(1));
        inserter.close();

        // The column types convert the values: bytes 1 and 0 come back as true and false, 2.5 as
        // 2.50 at scale 2, and the strings as DATE values.
        assertEquals(List.of("true|1|null|äb|2026-12-24", "null|2|2.50|c|null", "false|3|-1.25|null|2000-01-31"), rows());
        // After batch and close, the caller's connection is back in auto-commit mode.
        assertTrue(connection.getAutoCommit());
    }

    @Test
    void insertsFromCallersColumnSource() throws Exception
    {
        // Only l and s are listed, so the other three columns stay NULL.
        PreparedStatement statement = connection.prepareStatement("INSERT INTO t (l, s) VALUES (?, ?)");
        DataInserter inserter = new DataInserter(statement);
        // Any ColumnSource can feed a column; ArraySource offers only the Long and String getters
        // these two parameters call.
        inserter.bindColumn(new ArraySource(7L, 8L), 0);
        inserter.bindColumn(new ArraySource("x", null), 1);
        assertTrue(inserter.batch(2));
        inserter.close();
        assertEquals(List.of("null|7|null|x|null", "null|8|null|null|null"), rows());
    }

    @Test
    void reportsBadBuffersAndStatements() throws Exception
    {
        PreparedStatement statement = connection.prepareStatement("INSERT INTO t (l) VALUES (?)");
        DataInserter inserter = new DataInserter(statement);
        // The absolute putInt overwrites only the header's first int and leaves the position
        // alone, so that field alone makes bindColumn fail.
        ByteBuffer bad = pack(1L).putInt(0, 0x12345678);
        assertEquals("Invalid binary format.", assertThrows(Exception.class, () -> inserter.bindColumn(bad, 0)).getMessage());

        // On a closed statement the constructor fails, and the SQLException is kept as the cause.
        statement.close();
        TableauJDBCException closed = assertThrows(TableauJDBCException.class, () -> new DataInserter(statement));
        assertEquals("Could not create data inserter.", closed.getMessage());
        assertInstanceOf(SQLException.class, closed.getCause());

        // A BLOB parameter has no binder; the cause's message carries the numeric Types.BLOB code.
        connection.createStatement().execute("CREATE TABLE blobs (b BLOB)");
        TableauJDBCException noBinder = assertThrows(TableauJDBCException.class, () -> new DataInserter(connection.prepareStatement("INSERT INTO blobs VALUES (?)")));
        assertEquals("Could not create data inserter.", noBinder.getMessage());
        assertTrue(noBinder.getCause().getMessage().contains(String.valueOf(Types.BLOB)));
        connection.createStatement().execute("DROP TABLE blobs");
    }

    @Test
    void describesParametersAsJson() throws Exception
    {
        DataInserter inserter = new DataInserter(connection.prepareStatement("INSERT INTO t (l, d, s) VALUES (?, ?, ?)"));
        // The JSON holds a metadata array with one object per parameter, in parameter order.
        JsonObject json = Json.createReader(new StringReader(inserter.getParameterMetadata())).readObject();
        inserter.close();

        List<JsonObject> parameters = json.getJsonArray("metadata").getValuesAs(JsonObject.class);
        assertEquals(3, parameters.size());
        int[] types = { Types.INTEGER, Types.NUMERIC, Types.VARCHAR };
        for (int i = 0; i < 3; ++i)
        {
            JsonObject p = parameters.get(i);
            assertEquals("COLUMN", p.getString("class"));
            assertEquals(types[i], p.getInt("remote-type"));
            assertEquals(i + 1, p.getInt("ordinal"));
            // H2 reports unknown nullability for parameters, NOT NULL columns included.
            assertTrue(p.getBoolean("contains-null"));
        }
        // NUMERIC(10, 2) gives precision 10 and scale 2; VARCHAR(20) gives precision 20 and no
        // scale key at all.
        assertEquals(10, parameters.get(1).getInt("precision"));
        assertEquals(2, parameters.get(1).getInt("scale"));
        assertEquals(20, parameters.get(2).getInt("precision"));
        assertFalse(parameters.get(2).containsKey("scale"));
    }

    /** A caller's own column source over Long and String values, null for a null element. */
    private static class ArraySource implements ColumnSource
    {
        private final Object[] values;
        /**
         * isNextNull and hasNext only read index; each getter and getNull move it past the current
         * element.
         */
        private int index = 0;

        ArraySource(Object... values)
        {
            this.values = values;
        }

        public boolean hasNext() { return index < values.length; }
        public boolean isNextNull() { return values[index] == null; }
        public long getLong() { return (Long) values[index++]; }
        public String getString() { return (String) values[index++]; }
        public void getNull() { ++index; }
        /**
         * The other getters throw, so a binder asking for any other type fails the test.
         */
        public byte getByte() { throw new UnsupportedOperationException(); }
        public short getShort() { throw new UnsupportedOperationException(); }
        public int getInt() { throw new UnsupportedOperationException(); }
        public float getFloat() { throw new UnsupportedOperationException(); }
        public double getDouble() { throw new UnsupportedOperationException(); }
        public char getChar() { throw new UnsupportedOperationException(); }
    }
}
