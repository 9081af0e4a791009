/*
 * Tests ingresCommon's connection opening and table introspection against a database kept in each
 * test's temporary folder. The open helper passes host, port, user and password as the parameter
 * list for dataset testdb. Every logged message is collected, so a failure can be checked from the
 * last entry. The introspection test creates a table from an ingresTableDefinition, then checks
 * that introspect recovers its columns, geometry type, SRID, authority and OID column, both for a
 * table name and for a SELECT query.
 */
package com.dornenor.ingres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.safe.fmeobjects.FMECoordSysManager;
import COM.safe.fmeobjects.IFMELogFile;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ingresCommonTest {
  @TempDir
  Path dir;

  private final ArrayList<String> log = new ArrayList<String>();
  /**
   * Keeps only the message text, in order of arrival; severity is ignored.
   */
  private final IFMELogFile logFile = (message, severity) -> log.add(message);

  @BeforeEach
  public void useTempDatabase() {
    // Runs before every test, so each test starts with its own empty database folder.
    System.setProperty("ingres.stub.dir", dir.toString());
  }

  private Connection open(String password) {
    return ingresCommon.openIngresConnection(new ArrayList<String>(Arrays.asList("localhost", "II7", "ingres", password)),
        "testdb", logFile);
  }

  @Test
  public void connectionChecksThePassword() throws Exception {
    Connection conn = open("secret");
    assertNotNull(conn);
    conn.close();
    // A wrong password gives null rather than an exception, and the last log entry carries the
    // fixed prefix followed by the provider's message.
    assertNull(open("wrong"));
    assertTrue(log.get(log.size() - 1).startsWith("Ingres: Error opening Ingres connection. Provider error: "), log.toString());
  }

  @Test
  public void introspectsTablesAndSelects() throws Exception {
    Connection conn = open("secret");
    ingresTableDefinition def = new ingresTableDefinition("roads");
    def.setFMEType("name", "varchar(20)");
    def.setFMEType("lanes", "int4");
    def.setFMEType("length", "float8");
    def.setFMEType("cost", "number(10,2)");
    def.setFMEType("opened", "date");
    def.setSpatialColumnName("geom");
    def.setGeometryType("ingres_point");
    def.setCreateOIDColumn(true);
    // The coordinate system is set through the open connection before the table is created;
    // introspection below reads back SRID 4326 with authority EPSG.
    def.addGeometryColumn("EPSG:4326", new FMECoordSysManager(), conn);
    conn.createStatement().execute(def.buildCreateSQL(true, true));
    // another table's geometry column with the name of one of this table's columns
    conn.createStatement().execute("CREATE TABLE other (name GEOMETRY)");

    ingresTableDefinition table = ingresCommon.introspect("roads", logFile, conn, false);
    StringBuilder columns = new StringBuilder();
    for (ingresColumnDefinition col : table.getColumns()) {
      columns.append(col.getName()).append(':').append(col.getType()).append(':').append(col.getLength())
          .append(':').append(col.getScale()).append(' ');
    }
    // Columns come back sorted by name, with ingres_oid added as INTEGER of length 4. number(10,2)
    // maps to DECIMAL with length 10 and scale 2, and date maps to ANSIDATE. name stays VARCHAR
    // despite the other table's geometry column of that name.
    assertEquals("cost:DECIMAL:10:2 geom:POINT:0:0 ingres_oid:INTEGER:4:0 lanes:INTEGER:4:0 length:FLOAT:8:0 "
        + "name:VARCHAR:20:0 opened:ANSIDATE:0:0 ", columns.toString());
    assertEquals("ingres_point", table.getGeometryType());
    ingresColumnDefinition geom = table.getGeometryColumn();
    assertEquals(4326, geom.getSrid());
    assertEquals("EPSG", geom.getAuthName());
    assertEquals(4326, geom.getAuthSrid());
    assertEquals("ingres_oid", table.getOIDColumn().getName());
    // The definition is marked persisted because it was read from an existing table.
    assertTrue(table.isPersisted());

    ingresTableDefinition select = ingresCommon.introspect("SELECT name, geom FROM roads", logFile, conn, false);
    // Text starting with SELECT is taken as a query; only its two selected columns are reported,
    // and geom keeps the table's SRID.
    assertTrue(select.isSelectQuery());
    assertEquals(2, select.getColumns().size());
    assertEquals(4326, select.getGeometryColumn().getSrid());
    conn.close();
  }
}
