/*
 * Checks that ingresGeometryVisitor turns FME geometries into Ingres metafile geometry text, and
 * that it refuses meshes. Each case goes from WKT to JTS to WKB into an FMEFeature. The visitor
 * then walks the feature's geometry, and its accumulated string is compared.
 */
package com.dornenor.ingres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import COM.safe.fmeobjects.FMEException;
import COM.safe.fmeobjects.FMEFeature;
import COM.safe.fmeobjects.FMESession;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;

public class ingresGeometryVisitorTest {

  private String render(String wkt) throws Exception {
    FMEFeature feature = new FMEFeature();
    // Set before import, so the one-member GEOMETRYCOLLECTION below is expected to stay an
    // aggregate rather than shrink to its member.
    feature.setStringAttribute("_ogc_do_not_simplify_single_item_collections_", "TRUE");
    // WKBWriter(3) keeps a Z ordinate when present, so the POINT Z case yields three numbers.
    feature.importGeometryFromOGCWKB(new WKBWriter(3).write(new WKTReader().read(wkt)));
    FMESession session = new FMESession();
    ingresGeometryVisitor visitor = new ingresGeometryVisitor(session.getGeometryTools(), session);
    feature.getGeometry().acceptGeometryVisitor(visitor);
    return visitor.getGeomString();
  }

  @Test
  public void rendersGeometriesAsMetafileText() throws Exception {
    assertEquals("ingres_point 1.5 2.0 END", render("POINT (1.5 2)"));
    assertEquals("ingres_point 1.5 2.0 3.0 END", render("POINT Z (1.5 2 3)"));
    // Each element is a keyword, its numbers, then END. The 2 after ingres_line is not a vertex
    // count, since the four-vertex ring below also shows 2.
    assertEquals("ingres_line 2 0.0 0.0 1.0 2.0 END", render("LINESTRING (0 0, 1 2)"));
    assertEquals("ingres_polygon ingres_line 2 0.0 0.0 1.0 0.0 1.0 1.0 0.0 0.0 END END",
        render("POLYGON ((0 0, 1 0, 1 1, 0 0))"));
    // A polygon with a hole becomes an ingres_donut that holds the outer ring's polygon, then the
    // hole's polygon, then its own END.
    assertEquals("ingres_donut ingres_polygon ingres_line 2 0.0 0.0 4.0 0.0 4.0 4.0 0.0 0.0 END END "
        + "ingres_polygon ingres_line 2 1.0 1.0 2.0 1.0 2.0 2.0 1.0 1.0 END END END",
        render("POLYGON ((0 0, 4 0, 4 4, 0 0), (1 1, 2 1, 2 2, 1 1))"));
    assertEquals("ingres_aggregate ingres_multipoint ingres_point 1.0 2.0 END ingres_point 3.0 4.0 END END END",
        render("GEOMETRYCOLLECTION (MULTIPOINT ((1 2), (3 4)))"));
  }

  @Test
  public void meshIsRefused() {
    FMESession session = new FMESession();
    ingresGeometryVisitor visitor = new ingresGeometryVisitor(session.getGeometryTools(), session);
    // Passing null shows that the FMEException does not depend on the mesh's contents.
    assertThrows(FMEException.class, () -> visitor.visitMesh(null));
  }
}
