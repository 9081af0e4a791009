/*
 * Runs the writer plug-in through ingresTestHost and checks the outcome with direct SQL queries on
 * the temporary database. Each test starts from the default keywords of ingresTestHost.mapping and
 * overrides only what it exercises. The tests cover type mapping, geometry-type filtering,
 * transaction interval and start, truncate and drop, update and delete, coordinate-system
 * registration, and template fan-out. They also cover what survives an abort, and the non-spatial
 * and vectorwise creators under a forced 9.4 server version.
 */
package com.dornenor.ingres;

import static com.dornenor.ingres.ingresTestHost.mapping;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ingresWriterTest {
  @TempDir
  Path dir;

  private ingresTestHost host;

  @BeforeEach
  public void setUp() {
    host = new ingresTestHost(dir);
  }

  @AfterEach
  public void tearDown() {
    // Cleared after each test, so the 9.4 version forced in one test does not reach the next.
    System.clearProperty("ingres.stub.version");
  }

  @Test
  public void createsTableAndInsertsRows() throws Exception {
    // The table takes multipoints. The POINT is stored as a one-member multipoint, the LINESTRING
    // is discarded and logged, and the MULTIPOINT Z loses its Z values.
    host.run("write", mapping("ingres", "_BATCH_INSERTS NO", "_GENERIC_GEOMETRY NO",
        "DEF parcels name varchar(20) n int4 big int8 f float8 price number(10,2) d date ts timestamp t time ok bool "
            + "ingres_type ingres_multipoint ingres_create_with_oids yes ingres_spatial_column shape"),
        "parcels\tPOINT (1 2)\t@EPSG:4326\tname=a\tn=5\tbig=5000000000\tf=123.456\tprice=12.34\td=20240115\tts=20240115103000\tt=134501\tok=true\n"
            + "parcels\tLINESTRING (0 0, 1 1)\t@EPSG:4326\tname=b\tingres_type=ingres_line\n"
            + "parcels\tMULTIPOINT Z ((3 4 5), (6 7 8))\t@EPSG:4326\tname=c\tok=false\n");
    // Digit strings become dates and times, so 20240115103000 is stored as 2024-01-15 10:30:00.
    // Unset attributes are null, and int8 holds 5000000000, which is beyond int4 range. The
    // discarded line takes no OID, so c gets 2.
    assertEquals(Arrays.asList("a|5|5000000000|123.456|12.34|2024-01-15|2024-01-15 10:30:00|13:45:01|TRUE|MULTIPOINT((1 2))|1",
        "c|null|null|null|null|null|null|null|FALSE|MULTIPOINT((3 4), (6 7))|2"),
        host.query("SELECT name, n, big, f, price, d, ts, t, ok, AsText(shape), ingres_oid FROM parcels"));
    // The geometry column is registered under the ingres_spatial_column name shape, with SRID
    // 4326.
    assertEquals(Arrays.asList("shape|4326"), host.query("SELECT f_geometry_column, srid FROM geometry_columns"));
    assertTrue(host.log.contains("discarding feature of type ingres_line"), host.log);
  }

  @Test
  public void transactionIntervalAndStartingTransaction() throws Exception {
    // With two features per transaction and a start at transaction 1, r1 and r2 are skipped. r3
    // and r4 are written, and the log reports the commit at feature 4.
    host.run("write", mapping("ingres", "_TRANSACTION_INTERVAL 2", "_START_TRANSACTION 1",
        "DEF tx name varchar(20) ingres_type ingres_point"),
        "tx\tPOINT (1 1)\t\tname=r1\ntx\tPOINT (2 2)\t\tname=r2\ntx\tPOINT (3 3)\t\tname=r3\ntx\tPOINT (4 4)\t\tname=r4\n");
    assertEquals(Arrays.asList("r3|POINT(3 3)", "r4|POINT(4 4)"), host.query("SELECT name, AsText(geom) FROM tx"));
    assertTrue(host.log.contains("committing feature 4"), host.log);
    // an update and a delete count one feature each: the third feature commits both
    assertThrows(Exception.class, () -> host.run("write", mapping("ingres", "_WRITER_MODE UPDATE", "_TRANSACTION_INTERVAL 2",
        "DEF tx name varchar(20) ingres_type ingres_point ingres_mode INHERIT_FROM_WRITER"),
        "tx\t\t\tname=u3\tfme_where=name = 'r3'\ntx\t\t\tfme_db_operation=DELETE\tfme_where=name = 'r4'\n"
            + "tx\t\t\tname=x\tfme_where=name = 'none'\nnosuch\t\t\tname=x\n"));
    // The run fails at the unknown type nosuch after that commit, so u3 remains and r4 stays
    // deleted.
    assertEquals(Arrays.asList("u3"), host.query("SELECT name FROM tx"));
  }

  @Test
  public void truncatesAndDropsExistingTables() throws Exception {
    host.run("write", mapping("ingres", "DEF t name varchar(10) ingres_type ingres_point ingres_create_with_oids yes"),
        "t\tPOINT (1 1)\t\tname=old\n");
    // Truncating keeps the table but removes its rows, so only new remains.
    host.run("write", mapping("ingres", "DEF t name varchar(10) ingres_type ingres_point ingres_truncate_table yes"),
        "t\tPOINT (2 2)\t\tname=new\n");
    assertEquals(Arrays.asList("new"), host.query("SELECT name FROM t"));
    // Dropping rebuilds the table from the new DEF, adding column n, and the OID starts again at
    // 1.
    host.run("write", mapping("ingres",
        "DEF t name varchar(10) n int4 ingres_type ingres_point ingres_drop_table yes ingres_create_with_oids yes"),
        "t\tPOINT (3 3)\t\tname=again\tn=3\n");
    assertEquals(Arrays.asList("again|3|1"), host.query("SELECT name, n, ingres_oid FROM t"));
  }

  @Test
  public void updatesAndDeletes() throws Exception {
    // Three rows, with OIDs 1 to 3 in insert order.
    host.run("write", mapping("ingres", "DEF u code varchar(10) pop int4 ingres_type ingres_point ingres_create_with_oids yes"),
        "u\tPOINT (1 1)\t\tcode=A\tpop=10\nu\tPOINT (2 2)\t\tcode=B\tpop=20\nu\tPOINT (3 3)\t\tcode=C\tpop=30\n");
    // In UPDATE mode each feature is matched by fme_where; fme_db_operation=DELETE turns the
    // second one into a delete of C.
    host.run("write", mapping("ingres", "_WRITER_MODE UPDATE",
        "DEF u code varchar(10) pop int4 ingres_type ingres_point ingres_mode INHERIT_FROM_WRITER"),
        "u\t\t\tpop=11\tfme_where=code = 'A'\nu\t\t\tfme_db_operation=DELETE\tfme_where=code = 'C'\n");
    // key columns on a table with an OID column
    host.run("write", mapping("ingres",
        "DEF u code varchar(10) pop int4 ingres_type ingres_point ingres_mode UPDATE INGRES_UPDATE_KEY_COLUMNS code"),
        "u\t\t\tcode=B\tpop=22\n");
    // B is updated through its key column and keeps OID 2, and C's row is gone.
    assertEquals(Arrays.asList("A|11|1", "B|22|2"), host.query("SELECT code, pop, ingres_oid FROM u ORDER BY code"));
    // With neither fme_where nor key columns, update mode rejects the delete with this message.
    Exception e = assertThrows(Exception.class, () -> host.run("write", mapping("ingres",
        "DEF u code varchar(10) ingres_type ingres_point ingres_mode UPDATE"), "u\t\t\tfme_db_operation=DELETE\tcode=B\n"));
    assertEquals("Ingres: WRITER update and delete mode requires fme_where", e.getMessage());
  }

  @Test
  public void findsOrRegistersCoordinateSystems() throws Exception {
    // A WKT with a Transverse_Mercator projection, which has no existing srid in the database.
    String wkt = "PROJCS[\"Local grid\",GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]],"
        + "PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],UNIT[\"metre\",1]]";
    host.run("write", mapping("ingres", "DEF a n int4 ingres_type ingres_point", "DEF b n int4 ingres_type ingres_point",
        "DEF c n int4 ingres_type ingres_point", "DEF d n int4 ingres_type ingres_point"),
        "a\tPOINT (1 1)\t@EPSG:4326\tn=1\nb\tPOINT (1 1)\t@" + wkt + "\tn=2\nc\tPOINT (1 1)\t@" + wkt + "\tn=3\nd\tPOINT (1 1)\t\tn=4\n");
    // EPSG:4326 keeps its code. The WKT is registered once as 4327 and c reuses it, and d, with no
    // coordinate system, gets a null srid.
    assertEquals(Arrays.asList("a|4326", "b|4327", "c|4327", "d|null"),
        host.query("SELECT f_table_name, srid FROM geometry_columns ORDER BY f_table_name"));
    // Exactly one new spatial_ref_sys row exists, and it holds the WKT text unchanged.
    assertEquals(Arrays.asList("4327|" + wkt), host.query("SELECT srid, srtext FROM spatial_ref_sys WHERE srid <> 4326"));
  }

  @Test
  public void fansOutFromTemplate() throws Exception {
    // fan_a and fan_b take their definition from tmpl through fme_template_feature_type, and each
    // gets its own table.
    host.run("write", mapping("ingres", "DEF tmpl name varchar(10) ingres_type ingres_point"),
        "fan_a\tPOINT (1 1)\t\tname=a\tfme_template_feature_type=tmpl\nfan_b\tPOINT (2 2)\t\tname=b\tfme_template_feature_type=tmpl\n");
    assertEquals(Arrays.asList("a|POINT(1 1)"), host.query("SELECT name, AsText(geom) FROM fan_a"));
    assertEquals(Arrays.asList("b|POINT(2 2)"), host.query("SELECT name, AsText(geom) FROM fan_b"));
  }

  @Test
  public void abortKeepsOnlyCommittedTransactions() throws Exception {
    // With two features per transaction, a and b are committed before c. The error at nosuch
    // aborts the run, so c's open transaction is not kept.
    assertThrows(Exception.class, () -> host.run("write", mapping("ingres", "_TRANSACTION_INTERVAL 2",
        "DEF ab name varchar(10) ingres_type ingres_point"),
        "ab\tPOINT (1 1)\t\tname=a\nab\tPOINT (2 2)\t\tname=b\nab\tPOINT (3 3)\t\tname=c\nnosuch\tPOINT (3 3)\t\tname=x\n"));
    assertEquals(Arrays.asList("a", "b"), host.query("SELECT name FROM ab"));
    // a batched insert that fails at the closing commit fails the close, and none of the batch is kept
    assertThrows(Exception.class, () -> host.run("write", mapping("ingres", "DEF ab name varchar(10) ingres_type ingres_point"),
        "ab\tPOINT (4 4)\t\tname=d\nab\tPOINT (5 5)\t\tname=far too long\n"));
    assertEquals(Arrays.asList("a", "b"), host.query("SELECT name FROM ab"));
  }

  @Test
  public void nonSpatialAndVectorwiseWriters() throws Exception {
    // On the default version, both creators honour ingres_create_with_oids, so each table holds
    // name and then OID 1.
    for (String creator : new String[] { "ingres_db", "vectorwise" }) {
      host.run("write", mapping(creator, "DEF " + creator + " name varchar(10) ingres_type ingres_point ingres_create_with_oids yes"),
          creator + "\tPOINT (1 1)\t\tname=a\n");
      assertEquals(Arrays.asList("a|1"), host.query("SELECT * FROM " + creator));
    }
    // At 9.4 the spatial writer fails even with no features to write.
    System.setProperty("ingres.stub.version", "9.4");
    Exception e = assertThrows(Exception.class, () -> host.run("write", mapping("ingres", "DEF old n int4 ingres_type ingres_point"), ""));
    assertEquals("You must use Ingres 10.1 or newer for Ingres Spatial writer. Try Ingres Non-Spatial writer instead", e.getMessage());
    // At 9.4 the non-spatial writer still works but logs that it skips the OID column, so the row
    // holds only a.
    host.run("write", mapping("ingres_db", "DEF old name varchar(10) ingres_type ingres_point ingres_create_with_oids yes"),
        "old\tPOINT (1 1)\t\tname=a\n");
    assertEquals(Arrays.asList("a"), host.query("SELECT * FROM old"));
    assertTrue(host.log.contains("OID creation not supported with your version of Ingres"), host.log);
    // vectorwise at 9.4 still creates the OID column.
    host.run("write", mapping("vectorwise", "DEF vw name varchar(10) ingres_type ingres_point ingres_create_with_oids yes"),
        "vw\tPOINT (1 1)\t\tname=a\n");
    assertEquals(Arrays.asList("a|1"), host.query("SELECT * FROM vw"));
  }
}
