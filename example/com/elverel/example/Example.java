/*
 * Does the native parent process's part: opens an H2 in-memory connection, packs one column buffer
 * per parameter from the rows on the command line (each "tinyint,bigint,double,varchar", an empty
 * field is null), inserts them through DataInserter and prints what comes back. Started with the
 * JNI log handler, it first loads the stand-in library from the path in example.jni.library.
 */
package com.elverel.example;

import com.elverel.jdbc.DataInserter;
import com.elverel.jdbc.JDBCMetadataRecord;
import com.elverel.util.TabLogging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Example
{
    public static void main(String[] args) throws Exception
    {
        if ("tab.logging.handler.jni".equals(System.getProperty("tab.logging.handler")))
            System.load(Paths.get(System.getProperty("example.jni.library")).toAbsolutePath().toString());

        Object[][] columns = new Object[4][args.length];
        for (int row = 0; row < args.length; ++row)
        {
            String[] fields = args[row].split(",", -1);
            columns[0][row] = fields[0].isEmpty() ? null : Byte.valueOf(fields[0]);
            columns[1][row] = fields[1].isEmpty() ? null : Long.valueOf(fields[1]);
            columns[2][row] = fields[2].isEmpty() ? null : Double.valueOf(fields[2]);
            columns[3][row] = fields[3].isEmpty() ? null : fields[3];
        }

        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:example"))
        {
            connection.createStatement().execute("CREATE TABLE example (b TINYINT, l BIGINT, d DOUBLE, s VARCHAR(100))");
            PreparedStatement statement = connection.prepareStatement("INSERT INTO example VALUES (?, ?, ?, ?)");
            DataInserter inserter = new DataInserter(statement);
            for (int i = 0; i < columns.length; ++i)
                inserter.bindColumn(pack(columns[i]), i);
            System.out.println(inserter.getParameterMetadata());
            System.out.println("batch: " + inserter.batch(args.length));
            inserter.close();

            ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM example");
            while (rs.next())
                System.out.println(rs.getObject(1) + "," + rs.getObject(2) + "," + rs.getObject(3) + "," + rs.getObject(4));
            System.out.println(JDBCMetadataRecord.toString(JDBCMetadataRecord.makeJDBCMetadataRecords(rs.getMetaData())));
        }
        TabLogging.logGCMetrics();
        TabLogging.logMemoryMetrics();
    }

    /**
     * Packs Byte, Long, Double and String values (null for a null element) in native byte order,
     * in the layout BinaryColumnBuffer reads.
     */
    public static ByteBuffer pack(Object... values)
    {
        int valueSize = 0;
        for (Object v : values)
            valueSize += v == null ? 0 : v instanceof Byte ? 1 : v instanceof String ? 4 + 2 * ((String) v).length() : 8;

        ByteBuffer buffer = ByteBuffer.allocate(12 + values.length + valueSize).order(ByteOrder.nativeOrder());
        buffer.putInt(0x74626C6F).putInt(values.length).putInt(valueSize);
        for (Object v : values)
            buffer.put((byte) (v == null ? 1 : 0));
        for (Object v : values)
        {
            if (v instanceof Byte)
                buffer.put((Byte) v);
            else if (v instanceof Long)
                buffer.putLong((Long) v);
            else if (v instanceof Double)
                buffer.putDouble((Double) v);
            else if (v instanceof String)
                buffer.putInt(2 * ((String) v).length()).put(((String) v).getBytes(StandardCharsets.UTF_16LE));
        }
        return buffer.flip();
    }
}
