/*
 * Translates a SQLException into the SQLSTATE reported to callers, replacing vendor error codes
 * with standard states where the connection's class calls for it.
 */
package com.elverel.jdbc;

import java.sql.SQLException;
import java.util.HashMap;

public class JDBCProtocolDiagnostic
{
   public static final String sqlStateNoDriver = "IM003";
   public static final String sqlStateInvalidAuthMode = "28000";

   public static String getEquivalentSqlState( SQLException e, HashMap<String, String> connectionMap )
   {
      // Without connection attributes, without a class, or for any class but sqlserver, the
      // driver's own state is returned.
      if (connectionMap == null)
         return e.getSQLState();

      switch (String.valueOf(connectionMap.get("class")))
      {
      case "sqlserver" :
         return getSqlState_SqlServer(e) ;

      default :
         return e.getSQLState();
      }
   }

   public static String getSqlState_SqlServer (SQLException e)
   {
      switch (e.getErrorCode())
      {
         case 18456 : // Logon failure
             return sqlStateInvalidAuthMode;
         default: return e.getSQLState();
      }
   }
}
