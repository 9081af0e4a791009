/*
 * Ingres stand-in (no Ingres server can be had here): takes the place of the Ingres JDBC driver and
 * the server together. A URL jdbc:ingres://host:port/db;UID=u;PWD=p; opens an H2 database kept in a
 * file named after host, port and db under the folder of the system property "ingres.stub.dir"
 * (default target/ingres), so what one run writes the next run reads. On first connection it makes
 * the catalog that the plug-in queries (spatial_ref_sys, iitables, iicolumns, geometry_columns), the
 * domains int1 and money and the spatial functions, computed with JTS. Ingres-only SQL is rewritten
 * for H2, geometry values fetched with getBytes come back in Ingres' stored layout, and the database
 * version is 10.2 unless the system property "ingres.stub.version" names another (e.g. 9.4).
 */
package com.ingres.jdbc;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.Aggregate;
import org.h2.value.Value;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;

public class IngresDriver implements Driver {
  private static final Pattern URL = Pattern.compile("jdbc:ingres://([^:/]*):([^/]*)/([^;]*)(;.*)?");
  private static final String WGS84 = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]],"
      + "PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]]";
  private static final String[] CATALOG = {
    "CREATE DOMAIN int1 AS TINYINT",
    "CREATE DOMAIN money AS DECIMAL(14,2)",
    "CREATE TABLE spatial_ref_sys (srid INTEGER PRIMARY KEY, auth_name VARCHAR(256), auth_srid INTEGER, srtext VARCHAR(2048))",
    "INSERT INTO spatial_ref_sys VALUES (4326, 'EPSG', 4326, '" + WGS84 + "')",
    "CREATE VIEW iitables AS SELECT table_name, CASE table_type WHEN 'VIEW' THEN 'V' ELSE 'T' END AS table_type,"
        + " CASE WHEN table_name IN ('spatial_ref_sys', 'iitables', 'iicolumns', 'geometry_columns') THEN 'S' ELSE 'U' END AS system_use"
        + " FROM information_schema.tables WHERE table_schema = 'public'",
    "CREATE VIEW iicolumns AS SELECT table_name, column_name,"
        + " CASE WHEN domain_name = 'money' THEN 'MONEY'"
        + " WHEN data_type IN ('tinyint', 'smallint', 'integer', 'bigint') THEN 'INTEGER'"
        + " WHEN data_type IN ('real', 'double precision') THEN 'FLOAT'"
        + " WHEN data_type IN ('numeric', 'decimal') THEN 'DECIMAL'"
        + " WHEN data_type = 'character' THEN 'CHAR' WHEN data_type = 'character varying' THEN 'VARCHAR'"
        + " WHEN data_type = 'character large object' THEN 'LONG VARCHAR'"
        + " WHEN data_type = 'binary' THEN 'BYTE' WHEN data_type = 'binary varying' THEN 'BYTE VARYING'"
        + " WHEN data_type = 'binary large object' THEN 'LONG BYTE'"
        + " WHEN data_type = 'date' THEN 'ANSIDATE'"
        + " WHEN data_type IN ('time', 'timestamp') THEN UPPER(data_type) || ' WITHOUT TIME ZONE'"
        + " WHEN data_type = 'geometry' THEN COALESCE(geometry_type, 'GEOMETRY')"
        + " ELSE UPPER(data_type) END AS column_datatype,"
        + " CASE WHEN data_type IN ('tinyint', 'smallint', 'integer', 'bigint') THEN numeric_precision / 8"
        + " WHEN data_type = 'real' THEN 4 WHEN data_type = 'double precision' THEN 8"
        + " WHEN data_type IN ('numeric', 'decimal') THEN numeric_precision"
        + " WHEN data_type LIKE '%large object' THEN 0 ELSE COALESCE(character_maximum_length, 0) END AS column_length,"
        + " COALESCE(numeric_scale, 0) AS column_scale,"
        + " CASE is_nullable WHEN 'YES' THEN 'Y' ELSE 'N' END AS column_nulls,"
        + " CASE WHEN is_identity = 'YES' OR column_default IS NOT NULL THEN 'Y' ELSE 'N' END AS column_defaults,"
        + " CASE WHEN is_identity = 'YES' THEN 'next value for \"' || table_name || '_oid_seq\"' ELSE column_default END"
        + " AS column_default_val FROM information_schema.columns WHERE table_schema = 'public'",
    "CREATE VIEW geometry_columns AS SELECT table_name AS f_table_name, column_name AS f_geometry_column,"
        + " geometry_srid AS srid FROM information_schema.columns WHERE table_schema = 'public' AND data_type = 'geometry'",
    "CREATE ALIAS GeomFromWKB FOR \"com.ingres.jdbc.IngresDriver.geomFromWKB\"",
    "CREATE ALIAS PolyFromText FOR \"com.ingres.jdbc.IngresDriver.polyFromText\"",
    "CREATE ALIAS AsBinary FOR \"com.ingres.jdbc.IngresDriver.asBinary\"",
    "CREATE ALIAS AsText FOR \"com.ingres.jdbc.IngresDriver.asText\"",
    "CREATE ALIAS ST_Intersects FOR \"com.ingres.jdbc.IngresDriver.intersects\"",
    "CREATE AGGREGATE ST_Extent FOR \"com.ingres.jdbc.IngresDriver$Extent\"" };

  private static final GeometryFactory FACTORY = new GeometryFactory();

  static {
    try {
      DriverManager.registerDriver(new IngresDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith("jdbc:ingres://");
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    Matcher m = URL.matcher(url);
    if (!m.matches()) {
      throw new SQLException("Invalid Ingres URL: " + url);
    }
    // The info argument is ignored: only UID and PWD written in the URL reach H2 as user and
    // password. Under the JDBC Driver contract, a user and password passed to
    // DriverManager.getConnection arrive in info, and a real driver uses them.
    Properties props = new Properties();
    if (m.group(4) != null) {
      for (String pair : m.group(4).split(";")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          props.setProperty(pair.substring(0, eq).toUpperCase(), pair.substring(eq + 1));
        }
      }
    }
    File dir = new File(System.getProperty("ingres.stub.dir", "target/ingres"));
    String name = (m.group(1) + "_" + m.group(2) + "_" + m.group(3)).replaceAll("[^A-Za-z0-9_.-]", "_");
    Connection conn = DriverManager.getConnection("jdbc:h2:file:" + new File(dir, name).getAbsolutePath()
        + ";DATABASE_TO_LOWER=TRUE", props.getProperty("UID", ""), props.getProperty("PWD", ""));
    synchronized (IngresDriver.class) {
      Statement s = conn.createStatement();
      ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'spatial_ref_sys'");
      rs.next();
      if (rs.getInt(1) == 0) {
        for (String sql : CATALOG) {
          s.execute(sql);
        }
      }
      s.close();
    }
    return (Connection) wrap(conn, Connection.class);
  }

  /** Wraps a JDBC object of H2's so that SQL is rewritten and the version and geometry values are Ingres'. */
  private static Object wrap(Object target, Class<?> type) {
    return Proxy.newProxyInstance(IngresDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
      String name = method.getName();
      if (name.equals("getDatabaseMajorVersion") || name.equals("getDatabaseMinorVersion")) {
        String[] version = System.getProperty("ingres.stub.version", "10.2").split("\\.");
        return Integer.parseInt(version[name.contains("Major") ? 0 : 1]);
      }
      if (name.equals("getBytes") && target instanceof ResultSet) {
        ResultSet rs = (ResultSet) target;
        int column = args[0] instanceof String ? rs.findColumn((String) args[0]) : (Integer) args[0];
        if (rs.getMetaData().getColumnTypeName(column).startsWith("GEOMETRY")) {
          Geometry value = (Geometry) rs.getObject(column);
          return value == null ? null : storedLayout(value);
        }
      }
      if (args != null && args.length > 0 && args[0] instanceof String
          && (name.startsWith("execute") || name.equals("addBatch") || name.equals("prepareStatement"))) {
        args[0] = rewrite((String) args[0]);
        if (args[0] == null) {
          return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
        }
      }
      Object result;
      try {
        result = method.invoke(target, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
      Class<?> ret = method.getReturnType();
      if (result != null && (ret == Statement.class || ret == PreparedStatement.class || ret == ResultSet.class
          || ret == DatabaseMetaData.class)) {
        return wrap(result, ret);
      }
      return result;
    });
  }

  /** Rewrites Ingres-only SQL for H2; null for a statement that has nothing to do here. */
  static String rewrite(String sql) {
    String s = sql.trim();
    // Ingres applies SET LOCKMODE, but here it is never run. The proxy instead answers execute
    // with false, executeUpdate with 0, and any other call, prepareStatement included, with null.
    if (s.toUpperCase().startsWith("SET LOCKMODE")) {
      return null;
    }
    Matcher modify = Pattern.compile("(?i)MODIFY\\s+(\\S+)\\s+TO\\s+TRUNCATED").matcher(s);
    if (modify.matches()) {
      return "TRUNCATE TABLE " + modify.group(1);
    }
    s = s.replaceAll("(?i)\\bselect\\s+first\\s+(\\d+)", "SELECT TOP $1");
    if (s.matches("(?is)CREATE\\s+TABLE\\s+\\S+\\s*\\(.*")) {
      s = s.replaceAll("(?i)GENERATED\\s+ALWAYS\\s+AS\\s+\"[^\"]*\"\\s+IDENTITY", "GENERATED ALWAYS AS IDENTITY");
      // Everything from a closing parenthesis followed by WITH PAGE_SIZE to the end of the
      // statement is cut off. So the page size, and any WITH option after it, has no effect here,
      // whereas Ingres builds the table with the page size given.
      s = s.replaceAll("(?is)\\)\\s*WITH\\s+PAGE_SIZE\\s*=.*$", ")");
      // type names stand outside the quoted column names
      String[] parts = s.split("\"", -1);
      for (int i = 0; i < parts.length; i += 2) {
        parts[i] = parts[i].replaceAll("(?i)\\blong\\s+n?varchar\\b", "CLOB").replaceAll("(?i)\\blong\\s+byte\\b", "BLOB")
            .replaceAll("(?i)\\bvarbyte\\s*\\(", "VARBINARY(").replaceAll("(?i)\\bbyte\\s*\\(", "BINARY(")
            .replaceAll("(?i)\\b(point|linestring|polygon|multipoint|multilinestring|multipolygon|geometrycollection|geometry)"
                + "(\\s*\\(\\s*\\d+\\s*\\))?(\\s+SRID\\s+(\\d+))?", "GEOMETRY($1,$4)")
            .replaceAll(",(null)?\\)", ")").replaceAll("GEOMETRY\\((\\w+),(\\d+)\\)", "GEOMETRY($1, $2)");
      }
      s = String.join("\"", parts);
    }
    return s;
  }

  /** An Ingres geometry value: short 1, the offset of the WKB (after 14) at byte 6, its length at byte 10. */
  private static byte[] storedLayout(Geometry g) {
    byte[] wkb = asBinary(g);
    ByteBuffer b = ByteBuffer.allocate(18 + wkb.length).order(ByteOrder.LITTLE_ENDIAN);
    b.putShort(0, (short) 1).putInt(2, g.getSRID()).putInt(6, 4).putInt(10, wkb.length).putInt(14, g.getSRID());
    b.position(18);
    b.put(wkb);
    return b.array();
  }

  public static Geometry geomFromWKB(byte[] wkb) throws ParseException {
    return geomFromWKB(wkb, 0);
  }

  public static Geometry geomFromWKB(byte[] wkb, int srid) throws ParseException {
    if (wkb == null) {
      return null;
    }
    Geometry g = new WKBReader().read(wkb);
    g.setSRID(srid);
    return g;
  }

  public static Geometry polyFromText(String wkt) throws ParseException {
    return polyFromText(wkt, 0);
  }

  public static Geometry polyFromText(String wkt, int srid) throws ParseException {
    if (wkt == null) {
      return null;
    }
    Geometry g = new WKTReader().read(wkt);
    g.setSRID(srid);
    return g;
  }

  public static byte[] asBinary(Geometry g) {
    if (g == null) {
      return null;
    }
    boolean z = false;
    for (Coordinate c : g.getCoordinates()) {
      z |= !Double.isNaN(c.getZ());
    }
    return new WKBWriter(z ? 3 : 2).write(g);
  }

  /** WKT as Ingres writes it: no space between a type name and its parenthesis. */
  public static String asText(Geometry g) {
    return g == null ? null : new WKTWriter().write(g).replaceAll("([A-Z]) \\(", "$1(");
  }

  public static Integer intersects(Geometry a, Geometry b) {
    return a == null || b == null ? null : a.intersects(b) ? 1 : 0;
  }

  /** ST_Extent: the bounding box of the geometries, a point where they are one point. */
  public static class Extent implements Aggregate {
    private final Envelope envelope_ = new Envelope();

    public int getInternalType(int[] inputTypes) {
      return Value.GEOMETRY;
    }

    public void add(Object value) {
      if (value != null) {
        envelope_.expandToInclude(((Geometry) value).getEnvelopeInternal());
      }
    }

    public Object getResult() {
      if (envelope_.isNull()) {
        return null;
      }
      if (envelope_.getWidth() == 0 && envelope_.getHeight() == 0) {
        return FACTORY.createPoint(new Coordinate(envelope_.getMinX(), envelope_.getMinY()));
      }
      double x0 = envelope_.getMinX(), y0 = envelope_.getMinY(), x1 = envelope_.getMaxX(), y1 = envelope_.getMaxY();
      return FACTORY.createPolygon(new Coordinate[] { new Coordinate(x0, y0), new Coordinate(x1, y0),
          new Coordinate(x1, y1), new Coordinate(x0, y1), new Coordinate(x0, y0) });
    }
  }

  public int getMajorVersion() {
    return 10;
  }

  public int getMinorVersion() {
    return 2;
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() {
    return Logger.getLogger("com.ingres.jdbc");
  }
}
