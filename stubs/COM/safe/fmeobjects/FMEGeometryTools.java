/*
 * FME host stand-in (FME cannot be had here): the geometry tools. The stand-in's geometries have no
 * arcs, so refining gives a copy.
 */
package COM.safe.fmeobjects;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;

public class FMEGeometryTools implements IFMEGeometryTools {
  public IFMEPoint createPoint() {
    return new FMEPoint(0.0, 0.0, Double.NaN);
  }

  public IFMEGeometry force2D(IFMEGeometry geometry) {
    Geometry g = ((FMEGeometry) geometry).jts();
    if (g == null) {
      return geometry;
    }
    g = g.copy();
    g.apply(new CoordinateSequenceFilter() {
      public void filter(CoordinateSequence seq, int i) {
        seq.setOrdinate(i, CoordinateSequence.Z, Coordinate.NULL_ORDINATE);
      }

      public boolean isDone() {
        return false;
      }

      public boolean isGeometryChanged() {
        return true;
      }
    });
    return FMEGeometry.wrap(g);
  }

  public IFMEGeometry refineGeometry(IFMEGeometry geometry, int options) {
    Geometry g = ((FMEGeometry) geometry).jts();
    return g == null ? geometry : FMEGeometry.wrap(g.copy());
  }
}
