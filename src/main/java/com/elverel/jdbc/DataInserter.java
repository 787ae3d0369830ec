/*
 * Inserts rows through a prepared statement in batches, pulling each parameter value from a bound
 * column source. The constructor reads the statement's parameter metadata, turns off auto-commit
 * and creates one binder per parameter. Callers bind a column source for every parameter with
 * bindColumn, then call batch repeatedly. Each batch call binds and queues the requested rows,
 * executes them as one batch and commits. close logs the accumulated timings, closes the statement
 * and restores auto-commit.
 */
package com.elverel.jdbc;

import com.elverel.util.TabLogging;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class DataInserter
{
  private final static Logger LOGGER = TabLogging.getLogger(DataInserter.class.getName());
  private PreparedStatement statement;
  private ParameterMetaData metadata;
  /**
   * Indexed from 0, while JDBC parameters are numbered from 1: slot i feeds parameter i + 1
   * through binders.get(i).
   */
  private ColumnSource[] columnSources = null;
  private List<ParameterBinder> binders = new ArrayList<ParameterBinder>();

  private long totalRows = 0;
  private long elapsedBinding = 0;
  private long elapsedInsert = 0;

  public DataInserter(PreparedStatement statement) throws TableauJDBCException
  {
    try
    {
      this.statement = statement;
      metadata = statement.getParameterMetaData();
      columnSources = new ColumnSource[metadata.getParameterCount()];
      // Auto-commit is off so that rows become durable only at the single commit in batch.
      this.statement.getConnection().setAutoCommit(false);
      LOGGER.info(String.format("Creating data inserter with %d parameters.", metadata.getParameterCount()));
      for (int i = 1; i <= metadata.getParameterCount(); ++i)
        binders.add(ParameterBinder.newInstance(statement, metadata, i));
    }
    catch (SQLException e)
    {
      TableauJDBCException e2 = new TableauJDBCException ("Could not create data inserter.", e);
      LOGGER.severe(e2.getMessage());
      try
      {
        close();
      }
      catch (Exception ignore) {}
      throw e2;
    }
  }

  /**
   * Example: with 3 parameters, batch(2) makes 6 binder calls, 2 addBatch calls, one executeBatch
   * and one commit. Returns false if any statement reports EXECUTE_FAILED; the commit still runs
   * and totalRows counts the requested rows either way.
   */
  public boolean batch(int numElements) throws Exception
  {
    long startBinding = System.currentTimeMillis();
    totalRows += numElements;

    for (int i = 0; i < numElements; ++i)
    {
      // Bind Values
      addRow();
    }
    elapsedBinding += System.currentTimeMillis() - startBinding;

    long startInsert = System.currentTimeMillis();
    int[] result = statement.executeBatch();
    boolean success = true;

    for (int i = 0; i < result.length; ++i)
    {
      if (result[i] == Statement.EXECUTE_FAILED)
      {
        success = false;
      }
    }

    statement.getConnection().commit();
    elapsedInsert += System.currentTimeMillis() - startInsert;
    return success;
  }

  public void bindColumn(ByteBuffer buffer, int index) throws Exception
  {
    bindColumn(new BinaryColumnBuffer(buffer), index);
  }

  public void bindColumn(ColumnSource columnBuffer, int index) throws Exception
  {
    columnSources[index] = columnBuffer;
  }

  private final void addRow() throws Exception
  {
    for (int i = 0; i < metadata.getParameterCount(); ++i)
    {
      binders.get(i).bindParameter(columnSources[i]);
    }
    statement.addBatch();
  }

  /**
   * Returns the parameter metadata as a JSON string; with no metadata the array is empty.
   */
  public String getParameterMetadata() throws Exception
  {
    ArrayList<JDBCMetadataRecord> md = new ArrayList<JDBCMetadataRecord> ();
    if (metadata != null)
    {
      for (int i = 1; i <= metadata.getParameterCount(); ++i)
        md.add (makeJDBCMetadataRecord(metadata, i));
    }

    return JDBCMetadataRecord.toString(md);
  }

  private static JDBCMetadataRecord makeJDBCMetadataRecord(ParameterMetaData pMetadata, int column) throws SQLException
  {
        JDBCMetadataRecord result = new JDBCMetadataRecord();
        result.setOrdinal (column);
        result.setMetadataType (JDBCMetadataRecord.MetadataType.COLUMN);
        result.setRemoteType (pMetadata.getParameterType(column));
        result.setScale (pMetadata.getScale(column));
        result.setPrecision (pMetadata.getPrecision(column));
        // Only parameterNoNulls counts as non-nullable, so unknown nullability is reported as
        // nullable. Parameter records carry no name or label.
        result.setNullable (pMetadata.isNullable(column) != ParameterMetaData.parameterNoNulls);
        return result;
  }

  public void close() throws SQLException
  {
    // Elapsed times are kept in milliseconds, so 2500 is logged as 2.500000 sec.
    LOGGER.info(String.format("   [Time] DataInserter: Total time spent binding %d rows: %f sec.", totalRows, elapsedBinding/1000.0));
    LOGGER.info(String.format("   [Time] DataInserter: Total driver time spent inserting %d rows: %f sec.", totalRows, elapsedInsert/1000.0));
    // The connection is taken first, as a closed statement can no longer hand it out.
    Connection connection = statement.getConnection();
    try
    {
      if (statement != null)
        statement.close();
    }
    finally
    {
      connection.setAutoCommit(true);
    }
  }
}
