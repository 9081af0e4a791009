package com.dornenor.ingres;

import COM.safe.fmeobjects.FMEException;
import COM.safe.fmeobjects.IFMEAggregate;
import COM.safe.fmeobjects.IFMEArc;
import COM.safe.fmeobjects.IFMEArea;
import COM.safe.fmeobjects.IFMEAreaIterator;
import COM.safe.fmeobjects.IFMEBRepSolid;
import COM.safe.fmeobjects.IFMEBox;
import COM.safe.fmeobjects.IFMECSGSolid;
import COM.safe.fmeobjects.IFMECompositeSolid;
import COM.safe.fmeobjects.IFMECompositeSurface;
import COM.safe.fmeobjects.IFMECurve;
import COM.safe.fmeobjects.IFMECurveIterator;
import COM.safe.fmeobjects.IFMEDonut;
import COM.safe.fmeobjects.IFMEEllipse;
import COM.safe.fmeobjects.IFMEExtrusion;
import COM.safe.fmeobjects.IFMEFace;
import COM.safe.fmeobjects.IFMEGeometry;
import COM.safe.fmeobjects.IFMEGeometryIterator;
import COM.safe.fmeobjects.IFMEGeometryTools;
import COM.safe.fmeobjects.IFMEGeometryVisitor;
import COM.safe.fmeobjects.IFMELine;
import COM.safe.fmeobjects.IFMEMesh;
import COM.safe.fmeobjects.IFMEMultiArea;
import COM.safe.fmeobjects.IFMEMultiCurve;
import COM.safe.fmeobjects.IFMEMultiPoint;
import COM.safe.fmeobjects.IFMEMultiSolid;
import COM.safe.fmeobjects.IFMEMultiSurface;
import COM.safe.fmeobjects.IFMEMultiText;
import COM.safe.fmeobjects.IFMENull;
import COM.safe.fmeobjects.IFMEPath;
import COM.safe.fmeobjects.IFMEPoint;
import COM.safe.fmeobjects.IFMEPointIterator;
import COM.safe.fmeobjects.IFMEPolygon;
import COM.safe.fmeobjects.IFMERectangleFace;
import COM.safe.fmeobjects.IFMESegmentIterator;
import COM.safe.fmeobjects.IFMESession;
import COM.safe.fmeobjects.IFMESimpleArea;
import COM.safe.fmeobjects.IFMESimpleAreaIterator;
import COM.safe.fmeobjects.IFMEText;
import COM.safe.fmeobjects.IFMETextIterator;
import COM.safe.fmeobjects.IFMETriangleFan;
import COM.safe.fmeobjects.IFMETriangleStrip;

/**
 * Visitor class that visits a piece of geometry for Ingres
 */
public class ingresGeometryVisitor implements IFMEGeometryVisitor {

  /**
   * The GeometryTools object used to create geometry objects.
   */
  private IFMEGeometryTools fmeGeometryTools_ = null;

  /**
   * The session object passed on to nested visitors.
   */
  private IFMESession fmeSession_ = null;

  /**
   * The resulting geometry string.
   */
  private String geomString_ = "";

  /**
   * Constructor that requires a IFMEGeometryTools object and a IFMESession
   * object.
   */
  public ingresGeometryVisitor(IFMEGeometryTools geometryTools,
      IFMESession session) {
    // The session is only handed on to nested visitors; the tools also create the scratch points
    // that the arc writers fill.
    fmeGeometryTools_ = geometryTools;
    fmeSession_ = session;
  }

  /**
   * Returns the API version being used by this visitor class.
   */
  public int getVersion() {
    return 1;
  }

  /**
   * Retrieves the resulting geometry string.
   */
  public String getGeomString() {
    // This is empty until a visit method completes. Each visit replaces the string rather than
    // appending, so one visitor can serve several geometries in turn. A visit that returns early
    // leaves the previous string in place: a null polygon, donut or ellipse boundary, or an
    // unmatched arc type.
    return geomString_;
  }

  /**
   * Writes the geometry as individual parts in the Ingres metafile syntax.
   */
  public void visitAggregate(IFMEAggregate aggregate) throws FMEException {
    // The output is the tag, then each part's own string with its own END, then a closing END, so
    // nested parts stay delimited. An empty aggregate gives "ingres_aggregate END".
    String geomString = "";
    geomString += "ingres_aggregate";
    geomString += " ";
    IFMEGeometryIterator geomIter = aggregate.getIterator();
    try {
      while (geomIter.next()) {
        // A fresh visitor per part means a part whose visit writes nothing contributes an empty
        // string instead of the previous part's text.
        ingresGeometryVisitor geomVisitor = new ingresGeometryVisitor(
            fmeGeometryTools_, fmeSession_);
        IFMEGeometry aggrGeom = geomIter.getPart();
        aggrGeom.acceptGeometryVisitor(geomVisitor);
        geomString += geomVisitor.getGeomString();
        geomString += " ";
      }
    } finally {
      // Disposed in finally so the iterator is released even when a part's visit throws.
      geomIter.dispose();
    }
    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes the geometry as a point geometry in the Ingres metafile syntax.
   */
  public void visitPoint(IFMEPoint point) {
    // A 2D point takes two numbers and a 3D point three, formatted by Java's double-to-string. For
    // example, (1.5, 2) gives "ingres_point 1.5 2.0 END" and (1.5, 2, 3) gives "ingres_point 1.5
    // 2.0 3.0 END".
    String geomString = "";
    geomString += "ingres_point";
    geomString += " ";
    geomString += point.getX();
    geomString += " ";
    geomString += point.getY();
    geomString += " ";
    if (point.is3D()) {
      geomString += point.getZ();
      geomString += " ";
    }
    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes the geometry as individual points in the Ingres metafile syntax.
   */
  public void visitMultiPoint(IFMEMultiPoint multiPoint) throws FMEException {
    // Each point is written in full, with its own ingres_point tag and END, not as bare
    // coordinates.
    String geomString = "";
    geomString += "ingres_multipoint";
    geomString += " ";
    IFMEPointIterator pointIter = multiPoint.getIterator();
    try {
      while (pointIter.next()) {
        ingresGeometryVisitor geomVisitor = new ingresGeometryVisitor(
            fmeGeometryTools_, fmeSession_);
        IFMEPoint point = pointIter.getPart();
        point.acceptGeometryVisitor(geomVisitor);
        geomString += geomVisitor.getGeomString();
        geomString += " ";
      }
    } finally {
      pointIter.dispose();
    }
    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes the geometry using the arc by center point, the arc by bulge or the
   * arc by three points syntax in the Ingres metafile.
   */
  public void visitArc(IFMEArc arc) throws FMEException {
    // visit the arc based on its optimal retrieval type
    if (arc.optimalArcTypeRetrieval() == 0
        || arc.optimalArcTypeRetrieval() == 1) {
      // Retrieval types 0 and 1 both use the center-point form, 2 the bulge form and 3 the
      // three-point form. Any other value writes nothing and leaves geomString_ as it was.
      visitArcBCP(arc);
    } else if (arc.optimalArcTypeRetrieval() == 2) {
      visitArcBB(arc);
    } else if (arc.optimalArcTypeRetrieval() == 3) {
      visitArcB3P(arc);
    }
  }

  /**
   * Writes the geometry in the arc by center point syntax of the Ingres
   * metafile.
   */
  private void visitArcBCP(IFMEArc arc) throws FMEException {
    // Field order is center point, rotation, primary radius, secondary radius, start angle and
    // sweep angle. The start and end points follow only when the arc has explicit endpoints, so
    // the two layouts differ in how many tokens come before the final END.
    String geomString = "";
    // One scratch point is reused: first for the center, then overwritten by the start and end
    // points, each after the previous value has been written out.
    IFMEPoint centerPt = fmeGeometryTools_.createPoint();
    try {
      geomString += "ingres_arcbcp";
      geomString += " ";
      ingresGeometryVisitor geomStringVisitor = new ingresGeometryVisitor(
          fmeGeometryTools_, fmeSession_);
      arc.getCenterPoint(centerPt);
      centerPt.acceptGeometryVisitor(geomStringVisitor);
      geomString += geomStringVisitor.getGeomString();
      geomString += " ";
      geomString += arc.getRotation();
      geomString += " ";
      geomString += arc.getPrimaryRadius();
      geomString += " ";
      geomString += arc.getSecondaryRadius();
      geomString += " ";
      geomString += arc.getStartAngle();
      geomString += " ";
      geomString += arc.getSweepAngle();
      geomString += " ";

      if (arc.hasExplicitEndpoints()) {
        /* visit start & end point */
        arc.getStartPoint(centerPt);
        centerPt.acceptGeometryVisitor(geomStringVisitor);
        geomString += geomStringVisitor.getGeomString();
        geomString += " ";
        arc.getEndPoint(centerPt);
        centerPt.acceptGeometryVisitor(geomStringVisitor);
        geomString += geomStringVisitor.getGeomString();
        geomString += " ";
      }
    } finally {
      /* Dispose of the geometry tools objects created outside the try block */
      centerPt.dispose();
    }
    // END is appended after the finally block, so if a getter or visit throws, the exception
    // propagates and geomString_ is not touched.
    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes the geometry in the arc by bulge syntax of the Ingres metafile.
   */
  private void visitArcBB(IFMEArc arc) throws FMEException {
    // Field order is start point, end point, bulge.
    String geomString = "";
    IFMEPoint arcPt = fmeGeometryTools_.createPoint();
    try {
      geomString += "ingres_arcbb";
      geomString += " ";
      ingresGeometryVisitor geomStringVisitor = new ingresGeometryVisitor(
          fmeGeometryTools_, fmeSession_);
      arc.getStartPoint(arcPt);
      arcPt.acceptGeometryVisitor(geomStringVisitor);
      geomString += geomStringVisitor.getGeomString();
      geomString += " ";
      arc.getEndPoint(arcPt);
      arcPt.acceptGeometryVisitor(geomStringVisitor);
      geomString += geomStringVisitor.getGeomString();
      geomString += " ";
      geomString += arc.getBulge();
      geomString += " ";
    } finally {
      /* Dispose of the geometry tools objects created outside the try block */
      arcPt.dispose();
    }
    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes the geometry as discrete tokens for the three points on the arc in
   * the Ingres metafile syntax.
   */
  private void visitArcB3P(IFMEArc arc) throws FMEException {
    // The three points are written in the order getPropertiesAs3Points fills them: p1, p2, p3.
    String geomString = "";
    IFMEPoint p1 = fmeGeometryTools_.createPoint();
    IFMEPoint p2 = fmeGeometryTools_.createPoint();
    IFMEPoint p3 = fmeGeometryTools_.createPoint();
    try {

      geomString += "ingres_arcb3p";
      geomString += " ";
      ingresGeometryVisitor geomStringVisitor = new ingresGeometryVisitor(
          fmeGeometryTools_, fmeSession_);
      arc.getPropertiesAs3Points(p1, p2, p3);
      p1.acceptGeometryVisitor(geomStringVisitor);
      geomString += geomStringVisitor.getGeomString();
      geomString += " ";
      p2.acceptGeometryVisitor(geomStringVisitor);
      geomString += geomStringVisitor.getGeomString();
      geomString += " ";
      p3.acceptGeometryVisitor(geomStringVisitor);
      geomString += geomStringVisitor.getGeomString();
      geomString += " ";
    } finally {
      /* Dispose of the geometry tools objects created outside the try block */
      p1.dispose();

      p2.dispose();

      p3.dispose();
    }
    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes the geometry in the line syntax of the Ingres metafile.
   */
  public void visitLine(IFMELine line) throws FMEException {
    // The arrays are sized from numPoints before the coordinate getters fill them. The marker
    // after the tag gives the number of values per vertex. A 2D line through (0,0) and (1,2)
    // becomes "ingres_line 2 0.0 0.0 1.0 2.0 END", and a 3D vertex adds its Z after Y. A line with
    // no points is just the tag, marker and END.
    String geomString = "";
    int numPts = line.numPoints();
    double[] xCoords = new double[numPts];
    double[] yCoords = new double[numPts];
    int i = 0;

    geomString += "ingres_line";
    geomString += " ";
    if (line.is3D()) {
      geomString += "3 ";
      double[] zCoords = new double[numPts];
      line.getPointsXYZ(xCoords, yCoords, zCoords);
      for (i = 0; i < numPts; i++) {
        geomString += xCoords[i];
        geomString += " ";
        geomString += yCoords[i];
        geomString += " ";
        geomString += zCoords[i];
        geomString += " ";
      }
    } else {
      geomString += "2 ";
      line.getPointsXY(xCoords, yCoords);
      for (i = 0; i < numPts; i++) {
        geomString += xCoords[i];
        geomString += " ";
        geomString += yCoords[i];
        geomString += " ";
      }
    }
    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes the geometry as individual parts in the Ingres metafile syntax.
   */
  public void visitPath(IFMEPath path) throws FMEException {
    // Each segment is written with its own tag and END, in the order the iterator gives.
    String geomString = "";
    geomString += "ingres_path";
    geomString += " ";
    IFMESegmentIterator segIter = path.getIterator();
    try {
      while (segIter.next()) {
        ingresGeometryVisitor geomVisitor = new ingresGeometryVisitor(
            fmeGeometryTools_, fmeSession_);
        IFMEGeometry pathGeom = segIter.getPart();
        pathGeom.acceptGeometryVisitor(geomVisitor);
        geomString += geomVisitor.getGeomString();
        geomString += " ";
      }
    } finally {
      segIter.dispose();
    }
    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes the geometry as individual parts in the Ingres metafile syntax.
   */
  public void visitMultiCurve(IFMEMultiCurve multiline) throws FMEException {
    String geomString = "";
    geomString += "ingres_multicurve";
    geomString += " ";
    IFMECurveIterator curveIter = multiline.getIterator();
    try {
      while (curveIter.next()) {
        ingresGeometryVisitor geomVisitor = new ingresGeometryVisitor(
            fmeGeometryTools_, fmeSession_);
        // The curve is disposed right after its visit. Its string is already held by the nested
        // visitor, so the append below still works.
        IFMECurve curve = curveIter.getPart();
        try {
          curve.acceptGeometryVisitor(geomVisitor);
        } finally {
          curve.dispose();
        }
        geomString += geomVisitor.getGeomString();
        geomString += " ";
      }
    } finally {
      curveIter.dispose();
    }
    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes the geometry as individual parts in the Ingres metafile syntax.
   */
  public void visitMultiArea(IFMEMultiArea multiarea) throws FMEException {
    String geomString = "";
    geomString += "ingres_multiarea";
    geomString += " ";
    IFMEAreaIterator areaIter = multiarea.getIterator();
    try {
      while (areaIter.next()) {
        ingresGeometryVisitor geomVisitor = new ingresGeometryVisitor(
            fmeGeometryTools_, fmeSession_);
        IFMEArea area = areaIter.getPart();
        area.acceptGeometryVisitor(geomVisitor);
        geomString += geomVisitor.getGeomString();
        geomString += " ";
      }
    } finally {
      areaIter.dispose();
    }
    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes the geometry in the polygon syntax of the Ingres metafile.
   */
  public void visitPolygon(IFMEPolygon polygon) throws FMEException {
    // Only the boundary curve is written, nested inside the polygon tag. A line boundary, for
    // example, gives "ingres_polygon ingres_line 2 ... END END".
    String geomString = "";
    // prepare the geometry string for polygon
    geomString += "ingres_polygon";
    geomString += " ";

    // visit the resulting geometry
    ingresGeometryVisitor geomStringVisitor = new ingresGeometryVisitor(
        fmeGeometryTools_, fmeSession_);

    // get the polygon boundary as a curve; nothing is written without one
    IFMECurve curve = polygon.getBoundaryAsCurve();
    if (curve == null) {
      return;
    }
    try {
      curve.acceptGeometryVisitor(geomStringVisitor);
    } finally {
      curve.dispose();
    }

    // write the geometry string object
    geomString += geomStringVisitor.getGeomString();
    geomString += " ";
    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes the geometry in the donut syntax of the Ingres metafile.
   */
  public void visitDonut(IFMEDonut donut) throws FMEException {
    // The outer boundary is written first, then each inner boundary in iterator order, all between
    // the donut tag and END. A null outer boundary returns before the inner boundaries are read,
    // leaving geomString_ unchanged.
    String geomString = "";
    // prepare the geometry string for donut
    geomString += "ingres_donut";
    geomString += " ";

    // visitor shared by the outer and the inner boundaries
    ingresGeometryVisitor geomStringVisitor = new ingresGeometryVisitor(
        fmeGeometryTools_, fmeSession_);

    // get the outer boundary of the donut as a simple area
    IFMESimpleArea simpleArea = donut.getOuterBoundaryAsSimpleArea();
    if (simpleArea == null) {
      return;
    }

    try {
      simpleArea.acceptGeometryVisitor(geomStringVisitor);
    } finally {
      simpleArea.dispose();
    }

    // write the geometry string object
    geomString += geomStringVisitor.getGeomString();
    geomString += " ";

    // get the inner boundaries of the donut as an iterator
    IFMESimpleAreaIterator areaIter = donut.getIterator();
    try {
      while (areaIter.next()) {
        IFMEArea poly = areaIter.getPart();
        // Each visit overwrites the shared visitor's string, so only this boundary's text is
        // appended.
        poly.acceptGeometryVisitor(geomStringVisitor);

        // write the geometry string object
        geomString += geomStringVisitor.getGeomString();
        geomString += " ";
      }
    } finally {
      areaIter.dispose();
    }
    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes the separate parts of the text geometry in the Ingres metafile
   * syntax.
   */
  public void visitText(IFMEText text) throws FMEException {
    // Order is location point, quoted text, size, rotation. The quotes let the parser keep the
    // text as one token, spaces included.
    String geomString = "";
    // prepare the geometry string for text
    geomString += "ingres_text";
    geomString += " ";

    // visit the point object
    ingresGeometryVisitor geomStringVisitor = new ingresGeometryVisitor(
        fmeGeometryTools_, fmeSession_);
    IFMEPoint p = text.getLocationAsPoint();
    try {
      p.acceptGeometryVisitor(geomStringVisitor);
    } finally {
      p.dispose();
    }

    // append the location, text string, size and rotation
    geomString += geomStringVisitor.getGeomString();
    geomString += " ";
    geomString += "\"" + text.getTextString() + "\"";
    geomString += " ";
    geomString += text.getTextSize();
    geomString += " ";
    geomString += text.getTextRotation();
    geomString += " ";

    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes the separate parts of the multitext geometry in the Ingres metafile
   * syntax.
   */
  public void visitMultiText(IFMEMultiText text) throws FMEException {
    // Each text is written in full, including its own location point and quotes.
    String geomString = "";
    geomString += "ingres_multitext";
    geomString += " ";
    IFMETextIterator textIter = text.getIterator();
    try {
      while (textIter.next()) {
        ingresGeometryVisitor geomStringVisitor = new ingresGeometryVisitor(
            fmeGeometryTools_, fmeSession_);
        IFMEText t = textIter.getPart();
        t.acceptGeometryVisitor(geomStringVisitor);
        geomString += geomStringVisitor.getGeomString();
        geomString += " ";
      }
    } finally {
      textIter.dispose();
    }
    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes the geometry in the ellipse syntax of the Ingres metafile.
   */
  public void visitEllipse(IFMEEllipse ellipse) throws FMEException {
    String geomString = "";
    // prepare the geometry string for ellipse
    geomString += "ingres_ellipse";
    geomString += " ";

    // get the boundary of the ellipse
    ingresGeometryVisitor geomStringVisitor = new ingresGeometryVisitor(
        fmeGeometryTools_, fmeSession_);

    // nothing is written without a boundary arc
    IFMEArc arc = ellipse.getBoundaryAsArc();
    if (arc == null) {
      return;
    }
    try {
      arc.acceptGeometryVisitor(geomStringVisitor);
    } finally {
      arc.dispose();
    }

    // write the geometry
    geomString += geomStringVisitor.getGeomString();
    geomString += " ";
    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes an empty geometry of the NULL syntax in the Ingres metafile.
   */
  public void visitNull(IFMENull noGeom) {
    // The output is always exactly "ingres_null END".
    String geomString = "";
    geomString += "ingres_null";
    geomString += " ";
    geomString += "END";
    geomString_ = geomString;
  }

  /**
   * Writes the triangle fan geometry in the multicurve syntax of the Ingres
   * metafile by first converting it to wireframe geometry.
   */
  public void visitTriangleFan(IFMETriangleFan trifan) throws FMEException {
    // transform closed Triangle Fan into a Multiline
    IFMEMultiCurve wire = trifan.getAsWireframe();
    // Visiting the wireframe with this visitor makes visitMultiCurve set geomString_. The result
    // is therefore tagged ingres_multicurve and keeps no trace of the original type. The wireframe
    // is disposed only after the string has been stored.
    try {
      wire.acceptGeometryVisitor(this);
    } finally {
      wire.dispose();
    }
  }

  /**
   * Writes the triangle strip geometry in the multicurve syntax of the Ingres
   * metafile by first converting it to wireframe geometry.
   */
  public void visitTriangleStrip(IFMETriangleStrip tristrip)
      throws FMEException {
    // transform TriangleStrip to a Multiline
    IFMEMultiCurve wire = tristrip.getAsWireframe();
    // As with the triangle fan, the output is tagged ingres_multicurve.
    try {
      wire.acceptGeometryVisitor(this);
    } finally {
      wire.dispose();
    }
  }

  /**
   * Writes the face geometry in the multicurve syntax of the Ingres metafile by
   * first converting it to wireframe geometry.
   */
  public void visitFace(IFMEFace face) throws FMEException {
    // transform Face to a Multiline
    IFMEMultiCurve wire = face.getAsWireframe();
    // As with the triangle fan, the output is tagged ingres_multicurve.
    try {
      wire.acceptGeometryVisitor(this);
    } finally {
      wire.dispose();
    }
  }

  /**
   * Writes the rectangle geometry in the multicurve syntax of the Ingres
   * metafile by first converting it to wireframe geometry.
   */
  public void visitRectangleFace(IFMERectangleFace ifmeRectangleFace)
      throws FMEException {
    // transform RectangleFace to a Multiline
    IFMEMultiCurve wire = ifmeRectangleFace.getAsWireframe();
    try {
      wire.acceptGeometryVisitor(this);
    } finally {
      wire.dispose();
    }
  }

  /**
   * Writes the composite surface geometry in the multicurve syntax of the Ingres
   * metafile by first converting it to wireframe geometry.
   */
  public void visitCompositeSurface(IFMECompositeSurface ifmeCompositeSurface)
      throws FMEException {
    // transform CompositeSurface to a Multiline
    IFMEMultiCurve wire = ifmeCompositeSurface.getAsWireframe();
    try {
      wire.acceptGeometryVisitor(this);
    } finally {
      wire.dispose();
    }
  }

  /**
   * Writes the multisurface geometry in the multicurve syntax of the Ingres
   * metafile by first converting it to wireframe geometry.
   */
  public void visitMultiSurface(IFMEMultiSurface multiSurface)
      throws FMEException {
    // transform Multi Surface to a Multiline
    IFMEMultiCurve wire = multiSurface.getAsWireframe();
    try {
      wire.acceptGeometryVisitor(this);
    } finally {
      wire.dispose();
    }
  }

  /**
   * Writes the geometry in the multicurve syntax of the Ingres metafile by first
   * converting it to wireframe geometry.
   */
  public void visitExtrusion(IFMEExtrusion extrusion) throws FMEException {
    // transform Extrusion to a Multiline
    IFMEMultiCurve wire = extrusion.getAsWireframe();
    try {
      wire.acceptGeometryVisitor(this);
    } finally {
      wire.dispose();
    }
  }

  /**
   * Writes the box geometry in the mutlicurve syntax of the Ingres metafile by
   * first converting it to wireframe geometry.
   */
  public void visitBox(IFMEBox box) throws FMEException {
    // transform Box to a Multiline
    IFMEMultiCurve wire = box.getAsWireframe();
    try {
      wire.acceptGeometryVisitor(this);
    } finally {
      wire.dispose();
    }
  }

  /**
   * Writes the B-Rep geometry in the multicurve syntax of the Ingres metafile
   * by first converting it to wireframe geometry.
   */
  public void visitBRepSolid(IFMEBRepSolid brepSolid) throws FMEException {
    // transform BRepSolid to a Multiline
    IFMEMultiCurve wire = brepSolid.getAsWireframe();
    try {
      wire.acceptGeometryVisitor(this);
    } finally {
      wire.dispose();
    }
  }

  /**
   * Writes the CSG solid geometry by first evaluating the CSG and then visiting
   * the resulting geometry.
   */
  public void visitCSGSolid(IFMECSGSolid csgSolid) throws FMEException {
    // Evaluate CSG parameters
    IFMEGeometry evaluated = csgSolid.evaluateCSG();
    try {
      // The evaluated result is typed only as IFMEGeometry. Dispatching it to this visitor lets
      // the visit method for its actual type write geomString_.
      evaluated.acceptGeometryVisitor(this);
    } finally {
      evaluated.dispose();
    }
  }

  /**
   * Writes the composite solid geometry in the multicurve syntax of the Ingres
   * metafile by first converting it to wireframe geometry.
   */
  public void visitCompositeSolid(IFMECompositeSolid compositeSolid)
      throws FMEException {
    // transform CompositeSolid to a Multiline
    IFMEMultiCurve wire = compositeSolid.getAsWireframe();
    try {
      wire.acceptGeometryVisitor(this);
    } finally {
      wire.dispose();
    }
  }

  /**
   * Writes the multisolid geometry in the multicurve syntax of the Ingres
   * metafile by first converting it to wireframe geometry.
   */
  public void visitMultiSolid(IFMEMultiSolid multiSolid) throws FMEException {
    // transform MultiSolid to a Multiline
    IFMEMultiCurve wire = multiSolid.getAsWireframe();
    try {
      wire.acceptGeometryVisitor(this);
    } finally {
      wire.dispose();
    }
  }

  /**
   * Mesh geometry is not supported; always throws an exception.
   */
  public void visitMesh(IFMEMesh mesh) throws FMEException {
    // There is no wireframe fallback for meshes: any mesh stops the write with an FMEException,
    // leaving geomString_ unchanged.
    throw new FMEException("This format does not support IFMEMesh.", 0, "trace: Geometry Error.");
  }
}
