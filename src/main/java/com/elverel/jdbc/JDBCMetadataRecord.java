/*
 * Holds the metadata of one column or parameter and serializes lists of such records to JSON.
 * Every field is a nullable wrapper, and toJson emits a key only for fields that are set, so
 * callers choose the output by which setters they call. makeJDBCMetadataRecords fills one record
 * per result-set column from ResultSetMetaData. toString wraps a list of records in a single
 * object under the metadata key, and the tag constants give the JSON key names.
 */
package com.elverel.jdbc;

import com.elverel.util.TabLogging;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class JDBCMetadataRecord
{
    public static final String tagType = "class";
    public static final String tagRemoteName = "remote-name";
    public static final String tagRemoteAlias = "remote-alias";

    public static final String tagRemoteType = "remote-type";
    public static final String tagLocalType = "local-type";
    public static final String tagOrdinal = "ordinal";
    public static final String tagCollation = "collation";
    public static final String tagPrecision = "precision";
    public static final String tagScale = "scale";
    public static final String tagParentName = "parent-name";
    public static final String tagNullable = "contains-null";

    public static final String tagLabel = "label";
    public static final String tagWireType = "wire-type";
    public static final String tagMetadata = "metadata";
    public static final String tagCharcterLength = "characterLength";
    public static final String tagDisplayCharcterLength = "displayCharacterLength";
    public static final String tagOctetLength = "octetLength";
    public static final String tagNumPrecRadix = "num-prec-radix";

    /**
     * Emitted by name under the class key, so renaming a constant changes the JSON.
     */
    public enum MetadataType
    {
        COLUMN,
        FOREIGN_KEY,
        PRIMARY_KEY
    }

    private final static Logger LOGGER = TabLogging.getLogger(JsonResultSet.class.getName());
    /**
     * One shared builder factory, created with no configuration and used by every record.
     */
    private final static JsonBuilderFactory factory = Json.createBuilderFactory(null);
    private MetadataType metadataType;
    private String remoteName;
    private String remoteAlias;
    private String collation;
    private Integer remoteType;
    private Integer precision;
    private Integer scale;
    private Integer ordinal;
    private Integer characterLength;
    private Integer octetLength;
    private Integer displayCharacterLength;
    private Boolean nullable;
    private JsonValueType wireType;
    private Integer numprecradix;

    public Integer getNumPrecRadix ()
    {
      return numprecradix;
    }

    public void setNumPrecRadix(Integer numprecradix)
    {
      this.numprecradix = numprecradix;
    }

    public Integer getdisplayCharacterLength ()
    {
      return displayCharacterLength;
    }

    public void setdisplayCharacterLength(Integer displayCharacterLength)
    {
      this.displayCharacterLength = displayCharacterLength;
    }

    public Integer getcharacterLength ()
    {
      return characterLength;
    }

    public void setcharacterLength(Integer characterLength)
    {
      this.characterLength = characterLength;
    }

    public Integer getoctetLength ()
    {
      return octetLength;
    }

    public void setoctetLength(Integer octetLength)
    {
      this.octetLength = octetLength;
    }

    public MetadataType getMetadataType()
    {
        return metadataType;
    }

    public void setMetadataType(MetadataType metaType)
    {
        this.metadataType = metaType;
    }

    public JsonValueType getWireType()
    {
        return wireType;
    }


    public void setWireType(JsonValueType wireType)
    {
        this.wireType = wireType;
    }


    public String getRemoteName ()
    {
        return remoteName;
    }

    public void setRemoteName (String name)
    {
        this.remoteName = name;
    }

    public String getRemoteAlias ()
    {
        return remoteAlias;
    }

    public void setRemoteAlias (String name)
    {
        this.remoteAlias = name;
    }

    public String getCollation ()
    {
        return collation;
    }

    public void setCollation (String collation)
    {
        this.collation = collation;
    }


    public Integer getOrdinal ()
    {
        return ordinal;
    }

    public void setOrdinal (Integer ordinal)
    {
        this.ordinal = ordinal;
    }

    public Integer getRemoteType ()
    {
        return remoteType;
    }

    public void setRemoteType (Integer remoteType)
    {
        this.remoteType = remoteType;
    }

    public Integer getPrecision ()
    {
        return precision;
    }

    public void setPrecision (Integer precision)
    {
        this.precision = precision;
    }

    public Integer getScale ()
    {
        return scale;
    }

    public void setScale (Integer scale)
    {
        this.scale = scale;
    }

    public Boolean getNullable ()
    {
        return nullable;
    }

    public void setNullable (Boolean nullable)
    {
        this.nullable = nullable;
    }

    /**
     * Example: a record with ordinal 2, type COLUMN, remote type 4, scale 0 and precision 10
     * yields the keys class COLUMN, remote-type 4, precision 10 and ordinal 2; scale is dropped
     * because it is zero.
     */
    public JsonObject toJson() throws Exception
    {
      JsonObjectBuilder result = factory.createObjectBuilder();
      if (metadataType != null)
        result.add(tagType, metadataType.name());
      if (remoteName != null)
        result.add(tagRemoteName, remoteName);
      if (remoteType != null)
        result.add(tagRemoteType, remoteType.intValue());
      // The alias is written under the label key, not remote-alias.
      if (remoteAlias != null)
        result.add(tagLabel, remoteAlias);
      // A zero scale or precision is treated like an unset one and left out of the output.
      if (scale != null && scale.intValue() != 0)
        result.add(tagScale, scale.intValue());
      if (precision != null && precision.intValue() != 0)
          result.add(tagPrecision, precision.intValue());

      // Nullable is written even when false, unlike a zero scale or precision.
      if (nullable != null)
        result.add(tagNullable, nullable.booleanValue());
      if (ordinal != null)
        result.add(tagOrdinal, ordinal.intValue());
      // Written as the enum ordinal, so reordering JsonValueType constants changes the number
      // sent.
      if (wireType != null)
          result.add(tagWireType, wireType.ordinal());

      if (characterLength != null)
          result.add(tagCharcterLength, characterLength.intValue());
      if (displayCharacterLength != null)
          result.add(tagDisplayCharcterLength, displayCharacterLength.intValue());
      if (octetLength != null)
          result.add(tagOctetLength, octetLength.intValue());
      if (numprecradix != null)
          result.add(tagNumPrecRadix, numprecradix.intValue());
      return result.build();
    }

    /**
     * Builds {"metadata": [...]} with one object per record in list order; an empty list gives an
     * empty array.
     */
    public static String toString(ArrayList<JDBCMetadataRecord> records) throws Exception
    {
      JsonArrayBuilder ary = factory.createArrayBuilder();

      for (JDBCMetadataRecord record : records)
        ary.add(record.toJson());


      JsonObjectBuilder mdHeader = factory.createObjectBuilder();
      mdHeader.add(tagMetadata, ary.build());

      return mdHeader.build().toString();
    }

    /**
     * Columns are numbered from 1 as in JDBC; a null metadata argument yields an empty list rather
     * than an error.
     */
    public static ArrayList<JDBCMetadataRecord> makeJDBCMetadataRecords(ResultSetMetaData resultSetMetadata) throws SQLException
    {
      ArrayList<JDBCMetadataRecord> result = new ArrayList<JDBCMetadataRecord> ();
      if (resultSetMetadata != null)
      {
        for (int i = 1; i <= resultSetMetadata.getColumnCount(); ++i)
          result.add (makeJDBCMetadataRecord(resultSetMetadata, i));
      }

      return result;
    }

    /**
     * Fills the fields needed for a result-set column, including name, label, wire type and
     * display size.
     */
    private static JDBCMetadataRecord makeJDBCMetadataRecord(ResultSetMetaData resultSetMetadata, int column) throws SQLException
    {
          JDBCMetadataRecord result = new JDBCMetadataRecord();
          result.setOrdinal (column);
          result.setMetadataType (MetadataType.COLUMN);
          result.setRemoteName (resultSetMetadata.getColumnName(column));
          result.setRemoteAlias (resultSetMetadata.getColumnLabel(column));
          result.setRemoteType (resultSetMetadata.getColumnType(column));
          result.setScale (resultSetMetadata.getScale(column));
          result.setPrecision (resultSetMetadata.getPrecision(column));
          // Only columnNoNulls maps to false, so columnNullableUnknown is reported as
          // nullable.
          result.setNullable (resultSetMetadata.isNullable(column) != ResultSetMetaData.columnNoNulls);
          // The wire type is derived from the same JDBC type code as the remote type.
          result.setWireType(JsonValueType.GetWireType(resultSetMetadata.getColumnType(column)));
          result.setdisplayCharacterLength(resultSetMetadata.getColumnDisplaySize(column));
          // Character length is taken from the precision, so both carry the same number. Octet
          // length and numeric radix stay null here and are omitted from the JSON.
          result.setcharacterLength(resultSetMetadata.getPrecision(column));
          return result;
    }
}
