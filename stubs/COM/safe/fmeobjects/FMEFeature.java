/*
 * FME host stand-in (FME cannot be had here): a feature with a feature type, attributes kept in the
 * order they were set, a coordinate system ("" when none) and a geometry held as JTS.
 */
package COM.safe.fmeobjects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;

public class FMEFeature implements IFMEFeature {
  /** The value of an attribute set to null with a type. */
  private static final class TypedNull {
    final int type_;

    TypedNull(int type) {
      type_ = type;
    }
  }

  private final Map<String, Object> attributes_ = new LinkedHashMap<String, Object>();
  private String featureType_ = "";
  private String coordSys_ = "";
  private FMEGeometry geometry_ = new FMENullGeometry();

  public IFMENullMissingType getAttributeNullMissingAndType(String name) {
    final Object value = attributes_.get(name);
    return () -> value == null || value instanceof TypedNull;
  }

  public IFMEGeometry getGeometry() {
    return geometry_;
  }

  public void setGeometry(IFMEGeometry geometry) {
    geometry_ = (FMEGeometry) geometry;
  }

  public IFMEGeometry removeGeometry() {
    IFMEGeometry removed = geometry_;
    geometry_ = new FMENullGeometry();
    return removed;
  }

  public byte[] exportGeometryToOGCWKB() throws FMEException {
    Geometry g = geometry_.jts();
    if (g == null) {
      throw new FMEException("The feature has no geometry to export", 0, "");
    }
    return new WKBWriter(geometry_.is3D() ? 3 : 2).write(g);
  }

  public void importGeometryFromOGCWKB(byte[] wkb) throws FMEException {
    try {
      Geometry g = new WKBReader().read(wkb);
      // A collection of one part is simplified to that part unless the feature asks otherwise.
      if (g.getNumGeometries() == 1 && g.getGeometryN(0) != g
          && !"TRUE".equals(attributes_.get("_ogc_do_not_simplify_single_item_collections_"))) {
        g = g.getGeometryN(0);
      }
      geometry_ = FMEGeometry.wrap(g);
    } catch (ParseException e) {
      throw new FMEException("Invalid WKB: " + e.getMessage(), 0, "");
    }
  }

  public int getGeometryType() {
    return geometry_.typeCode();
  }

  public String getStringAttribute(String name) {
    Object value = attributes_.get(name);
    return value == null || value instanceof TypedNull ? null
        : value instanceof byte[] ? new String((byte[]) value) : value.toString();
  }

  /** The attribute's text, or FMEException when it is missing or null. */
  private String text(String name) throws FMEException {
    String value = getStringAttribute(name);
    if (value == null) {
      throw new FMEException("Attribute '" + name + "' is missing or null", 0, "");
    }
    return value.trim();
  }

  /** The attribute parsed as a number, or FMEException when it is missing, null or not a number. */
  private <T> T number(String name, Function<String, T> parse) throws FMEException {
    try {
      return parse.apply(text(name));
    } catch (NumberFormatException e) {
      throw new FMEException("Attribute '" + name + "' is not a number", 0, "");
    }
  }

  public int getIntAttribute(String name) throws FMEException {
    return number(name, Integer::parseInt);
  }

  public double getDoubleAttribute(String name) throws FMEException {
    return number(name, Double::parseDouble);
  }

  public float getFloatAttribute(String name) throws FMEException {
    return number(name, Float::parseFloat);
  }

  public boolean getBooleanAttribute(String name) throws FMEException {
    String value = text(name).toLowerCase();
    if (value.equals("true") || value.equals("yes") || value.equals("1")) {
      return true;
    } else if (value.equals("false") || value.equals("no") || value.equals("0")) {
      return false;
    }
    throw new FMEException("Attribute '" + name + "' is not a boolean", 0, "");
  }

  public byte[] getByteArrayAttribute(String name) throws FMEException {
    Object value = attributes_.get(name);
    return value instanceof byte[] ? (byte[]) value : text(name).getBytes();
  }

  public List<String> getListAttribute(String name) {
    List<String> list = new ArrayList<String>();
    for (int i = 0; attributes_.containsKey(name + "{" + i + "}"); i++) {
      list.add(getStringAttribute(name + "{" + i + "}"));
    }
    return list;
  }

  public void getAllAttributeNames(ArrayList<String> names) {
    names.clear();
    names.addAll(attributes_.keySet());
  }

  public boolean attributeExists(String name) {
    return attributes_.containsKey(name);
  }

  /** The attribute's value as set: a String, Integer, Long, Double, Boolean, byte[] or null. */
  public Object getAttributeValue(String name) {
    Object value = attributes_.get(name);
    return value instanceof TypedNull ? null : value;
  }

  public void setStringAttribute(String name, String value) {
    attributes_.put(name, value);
  }

  public void setIntAttribute(String name, int value) {
    attributes_.put(name, value);
  }

  public void setLongAttribute(String name, long value) {
    attributes_.put(name, value);
  }

  public void setDoubleAttribute(String name, double value) {
    attributes_.put(name, value);
  }

  public void setBooleanAttribute(String name, boolean value) {
    attributes_.put(name, value);
  }

  public void setByteArrayAttribute(String name, byte[] value) {
    attributes_.put(name, value);
  }

  public void setAttributeNullWithType(String name, int type) {
    attributes_.put(name, new TypedNull(type));
  }

  public void setSequencedAttribute(String name, String value) {
    attributes_.remove(name);
    attributes_.put(name, value);
  }

  public void removeAttribute(String name) {
    attributes_.remove(name);
  }

  public String getFeatureType() {
    return featureType_;
  }

  public void setFeatureType(String featureType) {
    featureType_ = featureType;
  }

  public String getCoordSys() {
    return coordSys_;
  }

  public void setCoordSys(String coordSys) {
    coordSys_ = coordSys == null ? "" : coordSys;
  }

  public void resetFeature() {
    attributes_.clear();
    featureType_ = "";
    coordSys_ = "";
    geometry_ = new FMENullGeometry();
  }

  /**
   * dispose does nothing in this stub because the feature is held entirely in Java memory; in FME,
   * dispose frees the native feature behind the object.
   */
  public void dispose() {
  }
}
