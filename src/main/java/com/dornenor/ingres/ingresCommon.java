package com.dornenor.ingres;

import COM.safe.fme.pluginbuilder.IFMEMappingFile;
import COM.safe.fmeobjects.IFMELogFile;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Shared helpers for the reader and writer: mapping file keywords, connections, type mapping and
 * table introspection.
 */
public class ingresCommon {

  /**
   * Gets the mapping file's keyword value
   */
  public static String getKeywordValue(IFMEMappingFile mappingFile, IFMELogFile logFile, String keyword)  throws Exception {
    try {
      String value = mappingFile.fetchString(keyword);
      // An empty value is logged but still returned; only a failed lookup returns null.
      if(value.length()==0) {
        logFile.logMessageString("Ingres: Error reading the mapping file, empty value found for keyword '"+keyword+"'", 2);
      }
      return value;
    } catch(Exception ex) {
      logFile.logMessageString("Ingres: Error reading the mapping file, was unable to find the keyword '"+keyword+"'", 2);
    }
    return null;
  }

  /*
   * Collects Ingres connection information
   */
  public static ArrayList<String> getConnectionInfo(IFMEMappingFile mappingFile, IFMELogFile logFile) throws Exception {
    // Order is fixed as host, port, user name and password, matching the indexes
    // openIngresConnection reads.
    ArrayList<String> connectionValues = new ArrayList<String>();
    connectionValues.add(ingresCommon.getKeywordValue(mappingFile, logFile, "_HOST"));
    connectionValues.add(ingresCommon.getKeywordValue(mappingFile, logFile, "_PORT"));
    connectionValues.add(ingresCommon.getKeywordValue(mappingFile, logFile, "_USER_NAME"));
    connectionValues.add(ingresCommon.getKeywordValue(mappingFile, logFile, "_PASSWORD"));
    return connectionValues;
  }

  /**
   * Opens an Ingres connection using driver.connect if there's a driver,
   * otherwise it will use the drivermanager. The parameters are host, port,
   * user name and password, in that order.
   */
  public static Connection openIngresConnection(ArrayList<String> params,
      String database, IFMELogFile logFile) {
    Driver driver = null;
    try {
      // The driver is loaded by name; if that fails, the connection falls back to DriverManager.
      driver = (Driver) Class.forName("com.ingres.jdbc.IngresDriver").newInstance();
    } catch (Exception e) {
      logFile.logMessageString("Ingres: Error loading the Ingres driver. Provider error: " + e.getMessage(), 1);
    }
    Connection conn = null;
    // The password appears in this string, so the string should not be logged.
    String connectionString = "jdbc:ingres://"+params.get(0)+":"+params.get(1)+"/"+database+";UID="+params.get(2)+";PWD="+params.get(3)+";";
    try {
      if(driver!=null) {
        conn = driver.connect(connectionString, null);
      } else {
        conn = DriverManager.getConnection(connectionString);
      }
      // Turn off auto commit
      conn.setAutoCommit(false);
      // Ingres 10 and above supports MVCC. Let's enable it.
      if(conn.getMetaData().getDatabaseMajorVersion()>=10) {
        Statement s = conn.createStatement();
        s.execute("SET LOCKMODE SESSION WHERE LEVEL=MVCC");
        s.close();
      }
    } catch (Exception e) {
      logFile.logMessageString("Ingres: Error opening Ingres connection. Provider error: " + e.getMessage(), 2);
      try {
        if(conn!=null) conn.close();
      } catch(Exception ce) {
        // Do nothing
      }
      // Callers receive null when the connection or its session setup fails.
      return null;
    }
    return conn;
  }

  /**
   * Converts one of the Point, LineString, Polygon, MultiPolygon, ... values to the
   * equivalent Ingres geometry types. Assumes the type value is in all
   * caps.
   *
   * @return null if the geometry type is not handled by Ingres.
   */
  public static String mapGeometry(String geometryType) {
    String geometry = null;
    // Matches exact upper-case names only; any other spelling returns null.
    if (geometryType.equals("GEOMETRY")) {
      geometry = "ingres_geometry";
    } else if (geometryType.equals("POINT")) {
      geometry = "ingres_point";
    } else if (geometryType.equals("LINESTRING")) {
      geometry = "ingres_line";
    } else if (geometryType.equals("POLYGON")) {
      geometry = "ingres_polygon";
    } else if (geometryType.equals("MULTIPOINT")) {
      geometry = "ingres_multipoint";
    } else if (geometryType.equals("MULTILINESTRING")) {
      geometry = "ingres_multiline";
    } else if (geometryType.equals("MULTIPOLYGON")) {
      geometry = "ingres_multipolygon";
    } else if (geometryType.equals("GEOMETRYCOLLECTION")) {
      geometry = "ingres_geometrycollection";
    }
    return geometry;
  }

  /**
   * Returns whether a type is geometry
   */
  public static boolean isGeometry(String geometryType) {
    return geometryType.equals("ingres_point")||geometryType.equals("ingres_line")||
      geometryType.equals("ingres_polygon")||geometryType.equals("ingres_multipoint")||
      geometryType.equals("ingres_multiline")||geometryType.equals("ingres_multipolygon")||
      geometryType.equals("ingres_geometrycollection")||geometryType.equals("ingres_geometry");
  }

  /**
   * Runs an Ingres column introspection query and adds any columns to an
   * Ingres definition.
   *
   * @return true if there is a column definition was returned
   */
  public static boolean introspectColumn(ingresTableDefinition table, String tableName,  IFMELogFile logFile, Connection conn, boolean excludeGeom) throws Exception {
    if(tableName==null) {
      tableName = table.getTableName();
    }
    // Escape quotes so the name stays inside its SQL string literal
    String quotedName = tableName==null ? null : tableName.replace("'", "''");
    boolean isLegacy = false;
    String query=null;
    String geomType = null;
    boolean status = false;
    int majorVersion = conn.getMetaData().getDatabaseMajorVersion();
    // Versions 10.1 and later join geometry_columns for SRIDs; earlier ones use a query without
    // SRIDs.
    if(majorVersion>10 || (majorVersion==10 && conn.getMetaData().getDatabaseMinorVersion()>=1)) {
      query = "SELECT i.column_name, i.column_length, i.column_nulls, i.column_scale, i.column_datatype,"+
              "i.column_defaults, i.column_default_val,  g.srid "+
              "FROM iicolumns i LEFT JOIN geometry_columns g ON i.column_name = g.f_geometry_column "+
              "AND g.f_table_name = '"+quotedName+"' "+
              "WHERE i.table_name = '"+quotedName+"' "+
              "ORDER BY column_name";
    } else {
      isLegacy = true;
      query = "SELECT i.column_name, i.column_length, i.column_nulls, i.column_scale, i.column_datatype, "+
              "i.column_defaults, i.column_default_val "+
              "FROM iicolumns i WHERE i.table_name = '"+quotedName+"' "+
              "ORDER BY column_name";
    }
    Statement stmnt = null;
    ResultSet rs = null;
    boolean foundGeom=false;
    int srid=0;
    try {
      stmnt = conn.createStatement();
      String defVal=null;
      try {
          // If this query fails, the method returns false with no columns and no error.
          rs = stmnt.executeQuery(query);
      } catch(Exception e) {
          // Introspection query not supported, nothing found
          return status;
      }
      // Examine each column
      while(rs.next()) {
        status=true;
        ingresColumnDefinition column = new ingresColumnDefinition();
        column.setName(rs.getString(1).trim());
        column.setLength(rs.getInt(2));
        column.setScale(rs.getInt(4));
        column.setType(rs.getString(5).trim());
        String defFlag=rs.getString(6).trim();
        defVal=rs.getString(7);
        if(!rs.wasNull()) {
          defVal=defVal.trim();
          // Only the first column whose default draws from a sequence becomes the OID column.
          if(table.getOIDColumn()==null && defFlag.equals("Y") && !defVal.equals("") && defVal.startsWith("next value for")) {
            column.setOID(true);
          }
        }
        if(isLegacy==false) {
          srid = rs.getInt(8);
          geomType = ingresCommon.mapGeometry(column.getType());
          if(geomType!=null) {
            // Only the first geometry column is kept; later ones are skipped entirely, not added
            // as plain columns.
            if(!foundGeom) {
              foundGeom=true;
            } else {
              logFile.logMessageString("Ingres: Multiple geometries found, ignoring geometry "+column.getName(), 1);
              continue;
            }
            // wasNull here refers to the SRID read just before, and a null SRID is stored as -1.
            if(rs.wasNull()) {
              column.setSrid(-1);
            } else {
              column.setSrid(srid);
            }
            column.setGeometry(true);
            table.setGeometryType(geomType);
          }
        }
        // Excluded geometry columns still set the table's geometry type above, which the caller
        // overrides afterwards.
        if(excludeGeom && column.isGeometry()) {
            continue;
        }
        table.addColumn(column);
        table.setPersisted(true);
      }
      rs.close();
    } catch(Exception e) {
      throw new Exception("Ingres: Failed Ingres introspection. Provider error: " + e.getMessage());
    } finally {
      if(stmnt!=null) stmnt.close();
    }
    return status;
  }

  /**
   * Extracts the WKB from an Ingres geometry value
   */
  public static byte[] extractWKB(byte[] value, IFMELogFile logFile) throws Exception {
    byte[] wkb = null;
    ByteBuffer byteBuffer = ByteBuffer.wrap(value);
    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    final byte geom = 1;
    // The value is little-endian; a leading short of 1 marks a geometry, and any other value
    // returns null.
    short base = byteBuffer.getShort(0);
    switch (base) {
    case geom:
      try {
        int offset = byteBuffer.getInt(6);
        int wkbLength = byteBuffer.getInt(10);
        if(offset > 0 && wkbLength > 0) {
          wkb = new byte[wkbLength];
          // The WKB starts 14 bytes plus the offset at byte 6 into the value; its length comes
          // from byte 10.
          System.arraycopy(value, 14+offset, wkb, 0, wkbLength);
        }
      } catch(Exception e) {
        logFile.logMessageString("Ingres: invalid WKB encountered " + e.toString(),1);
        throw e;
      }
      break;
    }
    return wkb;
  }

  public static ingresTableDefinition introspect(String tableName, IFMELogFile logFile, Connection conn, boolean excludeGeom) throws Exception {
    ingresTableDefinition table = new ingresTableDefinition(tableName);
    try
    {
      introspectColumn(table,null,logFile,conn,excludeGeom);
      // Column not found, check if this is a query and introspect it through a temporary CTAS table
      // TODO: What about triggers and foreign key constraints?
      // In other words, how do we safely drop the CTAS table?
      if(table.getColumns().size()==0 && tableName.toLowerCase().trim().startsWith("select")) {
        String query = tableName.trim();
        // Only the leading select is limited; subqueries and literals stay as they are.
        query = query.replaceFirst("(?i)^select", "select first 1");
        // The temporary name comes from the connection's hash code, so reuse on one connection
        // hits the same table name.
        String uniqueTableName = "fme_tmp_"+conn.hashCode();
        query = "CREATE TABLE "+uniqueTableName+" AS "+query;
        // Try to clean up the table now, its not an error if the call fails
        try {
          Statement stmnt = conn.createStatement();
          // Drops any leftover table from an earlier failed run before creating it again.
          stmnt.execute("DROP TABLE "+uniqueTableName);
          stmnt.close();
        } catch(Exception e) {
          // Do nothing
        }
        Statement stmnt = conn.createStatement();
        try {
          stmnt.execute(query);
          ingresCommon.introspectColumn(table,uniqueTableName,logFile,conn,excludeGeom);
          stmnt.execute("DROP TABLE "+uniqueTableName);
        } catch (Exception ex) {
          // We can't tell where we were at this point, so the table is dropped if it exists;
          // its not an error if the call fails.
          try {
            stmnt.execute("DROP TABLE "+uniqueTableName);
          } catch(Exception e) {
            // Do nothing
          }
          throw ex;
        } finally {
          stmnt.close();
        }
        table.setSelectQuery(true);
      }
      // Grab additional detail
      ingresColumnDefinition geom = table.getGeometryColumn();
      // Spatial reference details are looked up only when an SRID is known.
      if(geom!=null && geom.getSrid()!=-1) {
        Statement stmnt = conn.createStatement();
        try {
          ResultSet rs = stmnt.executeQuery("SELECT auth_name, auth_srid, srtext FROM spatial_ref_sys WHERE srid = "+geom.getSrid());
          if(rs.next()) {
            geom.setAuthName(rs.getString(1));
            geom.setAuthSrid(rs.getInt(2));
            geom.setSrsWKT(rs.getString(3));
          }
          rs.close();
        } finally {
          stmnt.close();
        }
      }
      if(excludeGeom) {
          // Marks the table as having no geometry when geometry is excluded, overriding what
          // introspection set.
          table.setGeometryType("ingres_null");
      }
    } catch(Exception e) {
      StringWriter writer = new StringWriter();
      e.printStackTrace(new PrintWriter(writer));
      throw new Exception("Ingres: Failed Ingres introspection. Provider error: '" + e.getMessage()+"'. Stack trace: "+writer.toString());
    }
    return table;
  }
}
