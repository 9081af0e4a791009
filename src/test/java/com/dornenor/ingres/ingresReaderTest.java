/*
 * Runs the reader plug-in end to end through ingresTestHost and compares its printed lines. Before
 * each test, two writes create the spatial tables cities and lakes with the ingres creator, and
 * the table plain with the ingres_db creator. Each constraint line runs one search type, and the
 * host prints a "# type" header before each result. Some tests build a reader directly to check
 * key caching, abort, and disposal of the free feature. The version property is cleared after
 * every test, so a forced old version cannot carry over.
 */
package com.dornenor.ingres;

import static com.dornenor.ingres.ingresTestHost.mapping;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.safe.fme.pluginbuilder.FMEHost;
import COM.safe.fme.pluginbuilder.FMEMappingFile;
import COM.safe.fme.pluginbuilder.IFMEReader;
import COM.safe.fmeobjects.FMECoordSysManager;
import COM.safe.fmeobjects.FMEFeature;
import COM.safe.fmeobjects.FMELogFile;
import COM.safe.fmeobjects.FMESession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ingresReaderTest {
  /**
   * A projected WKT with no EPSG name; lakes reads back with the coordinate system name
   * _FME_WKT_1.
   */
  private static final String WKT = "PROJCS[\"Local grid\",GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,"
      + "298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]],UNIT[\"metre\",1]]";
  /**
   * Names the three tables by DEF lines alone, so their columns must come from the database.
   */
  private static final String READ = mapping("ingres", "DEF cities", "DEF lakes", "DEF plain");

  @TempDir
  Path dir;

  private ingresTestHost host;

  @BeforeEach
  public void writeTables() throws Exception {
    host = new ingresTestHost(dir);
    // cities gets an OID column and two rows, the second leaving area and founded unset. lakes
    // gets one polygon with a hole, in the WKT coordinate system.
    host.run("write", mapping("ingres", "_GENERIC_GEOMETRY NO",
        "DEF cities name varchar(20) population int4 area float8 founded date ingres_type ingres_point ingres_create_with_oids yes",
        "DEF lakes name varchar(20) depth number(6,2) ingres_type ingres_polygon"),
        "cities\tPOINT (1 1)\t@EPSG:4326\tname=Alpha\tpopulation=100\tarea=1.5\tfounded=19000101\n"
            + "cities\tPOINT (5 5)\t@EPSG:4326\tname=Beta\tpopulation=200\n"
            + "lakes\tPOLYGON ((0 0, 4 0, 4 4, 0 4, 0 0), (1 1, 2 1, 2 2, 1 1))\t@" + WKT + "\tname=Big\tdepth=12.5\n");
    // plain goes through the non-spatial creator with no geometry and no coordinate system.
    host.run("write", mapping("ingres_db", "DEF plain code varchar(5) val int4 ok bool ingres_type ingres_null"),
        "plain\t\t\tcode=A\tval=1\tok=true\n");
  }

  @AfterEach
  public void tearDown() {
    // Tests that force an old server version set this property; clearing it keeps later tests on
    // the default version.
    System.clearProperty("ingres.stub.version");
  }

  @Test
  public void readsSchemas() throws Exception {
    // Attributes are listed by name, and the geometry column itself is not an attribute. In the
    // spatial tables, the fme_geometry entries sort in among the attributes, with the table's
    // geometry type at {1}. In plain, ingres_null comes last.
    assertEquals("cities\t\t\tarea=float8\tfounded=date\tfme_geometry{0}=ingres_null\tfme_geometry{1}=ingres_point\t"
        + "ingres_oid=int4\tname=varchar(20)\tpopulation=int4\n"
        + "lakes\t\t\tdepth=number(6,2)\tfme_geometry{0}=ingres_null\tfme_geometry{1}=ingres_polygon\tname=varchar(20)\n"
        + "plain\t\t\tcode=varchar(5)\tok=bool\tval=int4\tfme_geometry{0}=ingres_null\n", host.run("schema", READ, null));
    // +ID in the OPEN parameters limits the schema to the named table.
    assertEquals("plain\t\t\tcode=varchar(5)\tok=bool\tval=int4\tfme_geometry{0}=ingres_null\n",
        host.run("schema", mapping("ingres", "OPEN testdb +ID plain"), null));
    // Table names only: cities and lakes, with empty geometry and coordinate-system fields and no
    // attributes.
    assertEquals("cities\t\t\nlakes\t\t\n", host.run("schema", mapping("ingres", "OPEN testdb RETRIEVE_ALL_TABLE_NAMES YES"), null));
  }

  @Test
  public void readsFeatures() throws Exception {
    // Unset values read back as <null>, and ingres_type records each feature's geometry type.
    // cities shows OIDs 1 and 2 in insert order, and the lakes polygon comes back with its hole.
    assertEquals("cities\tPOINT (1 1)\tEPSG:4326\tarea=1.5\tfounded=19000101\tingres_oid=1\tname=Alpha\tpopulation=100\tingres_type=ingres_point\n"
        + "cities\tPOINT (5 5)\tEPSG:4326\tarea=<null>\tfounded=<null>\tingres_oid=2\tname=Beta\tpopulation=200\tingres_type=ingres_point\n"
        + "lakes\tPOLYGON ((0 0, 4 0, 4 4, 0 4, 0 0), (1 1, 2 1, 2 2, 1 1))\t_FME_WKT_1\tdepth=12.5\tname=Big\tingres_type=ingres_polygon\n"
        + "plain\t\t\tcode=A\tok=true\tval=1\n", host.run("read", READ, null));
    // fme_where acts as a SQL condition: population > 100 keeps only Beta, whose population is
    // 200.
    assertEquals("# fme_all_features\ncities\tPOINT (5 5)\tEPSG:4326\tarea=<null>\tfounded=<null>\tingres_oid=2\tname=Beta\t"
        + "population=200\tingres_type=ingres_point\n",
        host.run("read", READ, "\t\tfme_search_type=fme_all_features\tfme_feature_type{0}=cities\tfme_where=population > 100\n"));
  }

  @Test
  public void envelopeIntersects() throws Exception {
    // The search box spans 4 to 6 on both axes, so only the cities point at (5 5) intersects it.
    assertEquals("# fme_envelope_intersects\ncities\tPOINT (5 5)\tEPSG:4326\tarea=<null>\tfounded=<null>\tingres_oid=2\tname=Beta\t"
        + "population=200\tingres_type=ingres_point\n", host.run("read", READ,
        "\tPOLYGON ((4 4, 6 4, 6 6, 4 6, 4 4))\tfme_search_type=fme_envelope_intersects\tfme_feature_type{0}=cities\n"));
    // a decimal comma in the default locale, and a table without geometry, which takes no envelope
    Locale locale = Locale.getDefault();
    // The box from 0.5 to 1.5 holds only Alpha's point (1 1). With Locale.GERMANY, the reader must
    // still send those coordinates in a form the query accepts.
    Locale.setDefault(Locale.GERMANY);
    try {
      assertEquals("# fme_envelope_intersects\ncities\tPOINT (1 1)\tEPSG:4326\tarea=1.5\tfounded=19000101\tingres_oid=1\tname=Alpha\t"
          + "population=100\tingres_type=ingres_point\n# fme_envelope_intersects\nplain\t\t\tcode=A\tok=true\tval=1\n", host.run("read", READ,
          "\tPOLYGON ((0.5 0.5, 1.5 0.5, 1.5 1.5, 0.5 0.5))\tfme_search_type=fme_envelope_intersects\tfme_feature_type{0}=cities\n"
              + "\tPOLYGON ((0.5 0.5, 1.5 0.5, 1.5 1.5, 0.5 0.5))\tfme_search_type=fme_envelope_intersects\tfme_feature_type{0}=plain\n"));
    } finally {
      // Restored in finally, so a failing assertion cannot leave later tests in the German locale.
      Locale.setDefault(locale);
    }
  }

  @Test
  public void metadata() throws Exception {
    // Each table reports its dimension, FME geometry class and row count. cities and lakes add an
    // extent taken from their rows; for cities it is 1 to 5, from points (1 1) and (5 5). cities
    // also names ingres_oid as its identifier. plain has no extent and reports no spatial column.
    assertEquals("# fme_metadata\ncities\t\t\tfme_dimension=2\tfme_geometry{0}=fme_point\tfme_min_x=1.0\tfme_min_y=1.0\tfme_max_x=5.0\t"
        + "fme_max_y=5.0\tfme_num_entries=2\tfme_feature_identifier=ingres_oid\tfme_coordinate_system=EPSG:4326\t"
        + "fme_contains_spatial_column=yes\n"
        + "lakes\t\t\tfme_dimension=2\tfme_geometry{0}=fme_area\tfme_min_x=0.0\tfme_min_y=0.0\tfme_max_x=4.0\tfme_max_y=4.0\t"
        + "fme_num_entries=1\tfme_coordinate_system=_FME_WKT_1\tfme_contains_spatial_column=yes\n"
        + "plain\t\t\tfme_dimension=2\tfme_geometry{0}=fme_no_geom\tfme_num_entries=1\tfme_contains_spatial_column=no\n",
        host.run("read", READ, "\t\tfme_search_type=fme_metadata\tfme_feature_type{0}=cities\tfme_feature_type{1}=lakes\t"
            + "fme_feature_type{2}=plain\n"));
  }

  @Test
  public void joinsAndCachesByKeys() throws Exception {
    // The two rows give the same text when their keys are joined, since '1'+'23' and '12'+'3' are
    // both '123'; the join must still tell them apart.
    host.run("write", mapping("ingres_db", "DEF pairs a varchar(5) b varchar(5) v int4 ingres_type ingres_null"),
        "pairs\t\t\ta=1\tb=23\tv=1\npairs\t\t\ta=12\tb=3\tv=2\n");
    String join = "\t\tfme_search_type=fme_db_join\tfme_feature_type{0}=pairs\tfme_key_columns{0}=a\tfme_key_columns{1}=b\t"
        + "fme_select_columns{0}=v\tfme_key_values{0}=";
    String all = "\t\tfme_search_type=fme_all_features\tfme_feature_type{0}=plain\n";
    // One reader takes four joins and a plain read. The repeated 12/3 join returns v=2 again, and
    // the cities join selects geom, so the point comes with it.
    String out = host.run("read", READ, join + "1\tfme_key_values{1}=23\n" + join + "12\tfme_key_values{1}=3\n" + all
        + join + "12\tfme_key_values{1}=3\n\t\tfme_search_type=fme_db_join\tfme_feature_type{0}=cities\tfme_key_columns{0}=name\t"
        + "fme_select_columns{0}=population\tfme_select_columns{1}=geom\tfme_key_values{0}=Alpha\n");
    assertEquals("# fme_db_join\npairs\t\t\tv=1\n# fme_db_join\npairs\t\t\tv=2\n# fme_all_features\nplain\t\t\tcode=A\tok=true\tval=1\n"
        + "# fme_db_join\npairs\t\t\tv=2\n# fme_db_join\ncities\tPOINT (1 1)\tEPSG:4326\tpopulation=100\tingres_type=ingres_point\n", out);
    // the same keys again come from the cache, not the table
    IFMEReader reader = new ingres().createReader(new FMEMappingFile(Files.writeString(dir.resolve("r.map"), READ)),
        new FMELogFile(), new FMECoordSysManager(), new FMESession(), "com.dornenor.ingres.ingres", "INGRES");
    // Used only for its parse method, to build constraint features against the same mapping file.
    FMEHost parser = new FMEHost(dir.resolve("r.map").toString(), System.out);
    // Constraints are set without calling open; the first read gives the row and the second ends
    // the result with null.
    reader.setConstraints(parser.parse(join + "12\tfme_key_values{1}=3", false));
    assertEquals("2", reader.read(new FMEFeature()).getStringAttribute("v"));
    assertNull(reader.read(new FMEFeature()));
    host.query("DELETE FROM pairs");
    reader.setConstraints(parser.parse(join + "12\tfme_key_values{1}=3", false));
    assertEquals("2", reader.read(new FMEFeature()).getStringAttribute("v"));
    reader.close();
  }

  @Test
  public void executesSql() throws Exception {
    // Each result's feature type is the SQL text itself, and the selected geom column becomes the
    // feature's geometry.
    assertEquals("# fme_execute_sql\nSELECT name, geom FROM cities\tPOINT (1 1)\tEPSG:4326\tname=Alpha\tingres_type=ingres_point\n"
        + "SELECT name, geom FROM cities\tPOINT (5 5)\tEPSG:4326\tname=Beta\tingres_type=ingres_point\n",
        host.run("read", READ, "\t\tfme_search_type=fme_execute_sql\tfme_sql_statement=SELECT name, geom FROM cities\n"));
  }

  @Test
  public void unlistedSearchTypeAbortAndClose() throws Exception {
    // The host checks getProperties first, so fme_closest never reaches setConstraints and only
    // this message is printed.
    assertEquals("# the reader does not take fme_search_type fme_closest\n",
        host.run("read", READ, "\t\tfme_search_type=fme_closest\tfme_feature_type{0}=cities\n"));
    IFMEReader reader = new ingres().createReader(new FMEMappingFile(Files.writeString(dir.resolve("r.map"), READ)),
        new FMELogFile(), new FMECoordSysManager(), new FMESession(), "com.dornenor.ingres.ingres", "INGRES");
    // Opened with just the dataset, the reader goes through the DEF tables and starts with cities.
    reader.open(new ArrayList<String>(Arrays.asList("testdb")));
    assertEquals("cities", reader.read(new FMEFeature()).getFeatureType());
    // After abort, reads throw, but close is still called.
    reader.abort();
    assertThrows(Exception.class, () -> reader.read(new FMEFeature()));
    reader.close();
  }

  /** A free feature that counts its disposals. */
  private static class countedFeature extends FMEFeature {
    /**
     * Counts calls instead of freeing anything.
     */
    int disposals;

    @Override
    public void dispose() {
      disposals++;
    }
  }

  @Test
  public void endOfReadDisposesTheFreeFeatureOnce() throws Exception {
    IFMEReader reader = new ingres().createReader(new FMEMappingFile(Files.writeString(dir.resolve("r.map"), READ)),
        new FMELogFile(), new FMECoordSysManager(), new FMESession(), "com.dornenor.ingres.ingres", "INGRES");
    reader.open(new ArrayList<String>(Arrays.asList("testdb")));
    countedFeature free;
    // Each call gets a new free feature. Only the one passed to the final read, which returns
    // null, is checked, and it must be disposed exactly once.
    while (reader.read(free = new countedFeature()) != null) {
    }
    assertEquals(1, free.disposals);
    reader.close();
    // all tables for the spatial reader, the last of which has no geometry
    reader.open(new ArrayList<String>(Arrays.asList("testdb", "RETRIEVE_ALL_TABLE_NAMES", "YES")));
    // readSchema is held to the same rule for its final free feature.
    while (reader.readSchema(free = new countedFeature()) != null) {
    }
    assertEquals(1, free.disposals);
    reader.close();
  }

  @Test
  public void nonSpatialVectorwiseAndOldIngres() throws Exception {
    // For both creators, the cities schema lists only ingres_null as geometry and no geom
    // attribute. Read rows still carry the point and EPSG:4326.
    for (String creator : new String[] { "ingres_db", "vectorwise" }) {
      String map = mapping(creator, "DEF cities");
      assertEquals("cities\t\t\tarea=float8\tfounded=date\tingres_oid=int4\tname=varchar(20)\tpopulation=int4\tfme_geometry{0}=ingres_null\n",
          host.run("schema", map, null));
      assertTrue(host.run("read", map, null).startsWith("cities\tPOINT (1 1)\tEPSG:4326\t"));
    }
    // With the server version forced to 9.4, the spatial reader fails with the message below,
    // while the ingres_db reader still reads plain.
    System.setProperty("ingres.stub.version", "9.4");
    Exception e = assertThrows(Exception.class, () -> host.run("read", READ, null));
    assertEquals("You must use Ingres 10.1 or newer for Ingres Spatial reader. Try Ingres Non-Spatial reader instead", e.getMessage());
    assertEquals("plain\t\t\tcode=A\tok=true\tval=1\n", host.run("read", mapping("ingres_db", "DEF plain"), null));
  }
}
