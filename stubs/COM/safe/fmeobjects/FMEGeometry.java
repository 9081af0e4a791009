/*
 * FME host stand-in (FME cannot be had here): FME's geometries, held as JTS geometries. Each kind
 * calls its own visit method; wrap() picks the kind for a JTS geometry.
 */
package COM.safe.fmeobjects;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public abstract class FMEGeometry implements IFMEGeometry {
  static final GeometryFactory FACTORY = new GeometryFactory();

  private final Geometry jts_;

  FMEGeometry(Geometry jts) {
    jts_ = jts;
  }

  /** The JTS geometry this one holds; null for the null geometry. */
  public Geometry jts() {
    return jts_;
  }

  /** FME's geometry type code: 0 none, 1 point, 2 line, 4 polygon, 8 donut, 512 multi-part. */
  public abstract int typeCode();

  public static FMEGeometry wrap(Geometry g) {
    if (g == null || g.isEmpty()) {
      return new FMENullGeometry();
    } else if (g instanceof Point) {
      Coordinate c = g.getCoordinate();
      return new FMEPoint(c.getX(), c.getY(), c.getZ());
    } else if (g instanceof LineString) {
      return new FMELine((LineString) g);
    } else if (g instanceof Polygon) {
      return ((Polygon) g).getNumInteriorRing() == 0 ? new FMEPolygon((Polygon) g) : new FMEDonut((Polygon) g);
    } else if (g instanceof MultiPoint) {
      return new FMEMultiPoint((MultiPoint) g);
    } else if (g instanceof MultiLineString) {
      return new FMEMultiCurve((MultiLineString) g);
    } else if (g instanceof MultiPolygon) {
      return new FMEMultiArea((MultiPolygon) g);
    }
    return new FMEAggregate((GeometryCollection) g);
  }

  public boolean is3D() {
    Geometry g = jts();
    if (g == null) {
      return false;
    }
    for (Coordinate c : g.getCoordinates()) {
      if (!Double.isNaN(c.getZ())) {
        return true;
      }
    }
    return false;
  }

  public void bounds(IFMEPoint min, IFMEPoint max) throws FMEException {
    if (jts() == null) {
      throw new FMEException("A null geometry has no bounds", 0, "");
    }
    Envelope e = jts().getEnvelopeInternal();
    min.setX(e.getMinX());
    min.setY(e.getMinY());
    max.setX(e.getMaxX());
    max.setY(e.getMaxY());
  }

  /**
   * dispose does nothing here, unlike FME, where it frees the native geometry behind the object.
   */
  public void dispose() {
  }

  /** The parts of a multi-part geometry, wrapped, for its iterator. */
  List<FMEGeometry> parts() {
    List<FMEGeometry> parts = new ArrayList<FMEGeometry>();
    for (int i = 0; i < jts().getNumGeometries(); i++) {
      parts.add(wrap(jts().getGeometryN(i)));
    }
    return parts;
  }

  /** Walks a list of parts; each iterator interface casts the part to its own type. */
  static class Parts<T> {
    private final List<? extends FMEGeometry> parts_;
    private int index_ = -1;

    Parts(List<? extends FMEGeometry> parts) {
      parts_ = parts;
    }

    public boolean next() {
      return ++index_ < parts_.size();
    }

    @SuppressWarnings("unchecked")
    T part() {
      return (T) parts_.get(index_);
    }

    /**
     * Disposing an iterator does nothing in this stub, unlike FME, where it frees the iterator's
     * native object.
     */
    public void dispose() {
    }
  }
}

class FMENullGeometry extends FMEGeometry implements IFMENull {
  FMENullGeometry() {
    super(null);
  }

  public int typeCode() {
    return 0;
  }

  public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException {
    visitor.visitNull(this);
  }
}

class FMEPoint extends FMEGeometry implements IFMEPoint {
  private double x_, y_, z_;

  FMEPoint(double x, double y, double z) {
    super(null);
    x_ = x;
    y_ = y;
    z_ = z;
  }

  public Geometry jts() {
    return FACTORY.createPoint(new Coordinate(x_, y_, z_));
  }

  public int typeCode() {
    return 1;
  }

  public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException {
    visitor.visitPoint(this);
  }

  public boolean is3D() {
    return !Double.isNaN(z_);
  }

  public double getX() {
    return x_;
  }

  public double getY() {
    return y_;
  }

  public double getZ() {
    return Double.isNaN(z_) ? 0.0 : z_;
  }

  public void setX(double x) {
    x_ = x;
  }

  public void setY(double y) {
    y_ = y;
  }
}

class FMELine extends FMEGeometry implements IFMELine {
  private final LineString line_;

  FMELine(LineString line) {
    super(line);
    line_ = line;
  }

  public int typeCode() {
    return 2;
  }

  public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException {
    visitor.visitLine(this);
  }

  public int numPoints() {
    return line_.getNumPoints();
  }

  public void getPointsXY(double[] x, double[] y) {
    getPointsXYZ(x, y, null);
  }

  public void getPointsXYZ(double[] x, double[] y, double[] z) {
    Coordinate[] coords = line_.getCoordinates();
    for (int i = 0; i < coords.length; i++) {
      x[i] = coords[i].getX();
      y[i] = coords[i].getY();
      if (z != null) {
        z[i] = Double.isNaN(coords[i].getZ()) ? 0.0 : coords[i].getZ();
      }
    }
  }
}

class FMEPolygon extends FMEGeometry implements IFMEPolygon {
  private final Polygon polygon_;

  FMEPolygon(Polygon polygon) {
    super(polygon);
    polygon_ = polygon;
  }

  public int typeCode() {
    return 4;
  }

  public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException {
    visitor.visitPolygon(this);
  }

  public IFMECurve getBoundaryAsCurve() {
    return new FMELine(FACTORY.createLineString(polygon_.getExteriorRing().getCoordinateSequence()));
  }
}

class FMEDonut extends FMEGeometry implements IFMEDonut {
  private final Polygon polygon_;

  FMEDonut(Polygon polygon) {
    super(polygon);
    polygon_ = polygon;
  }

  public int typeCode() {
    return 8;
  }

  public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException {
    visitor.visitDonut(this);
  }

  public IFMESimpleArea getOuterBoundaryAsSimpleArea() {
    return new FMEPolygon(FACTORY.createPolygon(polygon_.getExteriorRing().getCoordinateSequence()));
  }

  public IFMESimpleAreaIterator getIterator() {
    List<FMEPolygon> holes = new ArrayList<FMEPolygon>();
    for (int i = 0; i < polygon_.getNumInteriorRing(); i++) {
      holes.add(new FMEPolygon(FACTORY.createPolygon(polygon_.getInteriorRingN(i).getCoordinateSequence())));
    }
    class Iter extends Parts<IFMESimpleArea> implements IFMESimpleAreaIterator {
      Iter() {
        super(holes);
      }

      public IFMESimpleArea getPart() {
        return part();
      }
    }
    return new Iter();
  }
}

class FMEMultiPoint extends FMEGeometry implements IFMEMultiPoint {
  FMEMultiPoint(MultiPoint multi) {
    super(multi);
  }

  public int typeCode() {
    return 512;
  }

  public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException {
    visitor.visitMultiPoint(this);
  }

  public IFMEPointIterator getIterator() {
    class Iter extends Parts<IFMEPoint> implements IFMEPointIterator {
      Iter() {
        super(parts());
      }

      public IFMEPoint getPart() {
        return part();
      }
    }
    return new Iter();
  }
}

class FMEMultiCurve extends FMEGeometry implements IFMEMultiCurve {
  FMEMultiCurve(MultiLineString multi) {
    super(multi);
  }

  public int typeCode() {
    return 512;
  }

  public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException {
    visitor.visitMultiCurve(this);
  }

  public IFMECurveIterator getIterator() {
    class Iter extends Parts<IFMECurve> implements IFMECurveIterator {
      Iter() {
        super(parts());
      }

      public IFMECurve getPart() {
        return part();
      }
    }
    return new Iter();
  }
}

class FMEMultiArea extends FMEGeometry implements IFMEMultiArea {
  FMEMultiArea(MultiPolygon multi) {
    super(multi);
  }

  public int typeCode() {
    return 512;
  }

  public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException {
    visitor.visitMultiArea(this);
  }

  public IFMEAreaIterator getIterator() {
    class Iter extends Parts<IFMEArea> implements IFMEAreaIterator {
      Iter() {
        super(parts());
      }

      public IFMEArea getPart() {
        return part();
      }
    }
    return new Iter();
  }
}

class FMEAggregate extends FMEGeometry implements IFMEAggregate {
  FMEAggregate(GeometryCollection collection) {
    super(collection);
  }

  public int typeCode() {
    return 512;
  }

  public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException {
    visitor.visitAggregate(this);
  }

  public IFMEGeometryIterator getIterator() {
    class Iter extends Parts<IFMEGeometry> implements IFMEGeometryIterator {
      Iter() {
        super(parts());
      }

      public IFMEGeometry getPart() {
        return part();
      }
    }
    return new Iter();
  }
}
