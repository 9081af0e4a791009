/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

import java.util.ArrayList;
import java.util.List;

public interface IFMEFeature {
  IFMENullMissingType getAttributeNullMissingAndType(String name) throws FMEException;

  IFMEGeometry getGeometry() throws FMEException;

  void setGeometry(IFMEGeometry geometry) throws FMEException;

  IFMEGeometry removeGeometry() throws FMEException;

  byte[] exportGeometryToOGCWKB() throws FMEException;

  void importGeometryFromOGCWKB(byte[] wkb) throws FMEException;

  int getGeometryType() throws FMEException;

  String getStringAttribute(String name) throws FMEException;

  int getIntAttribute(String name) throws FMEException;

  double getDoubleAttribute(String name) throws FMEException;

  float getFloatAttribute(String name) throws FMEException;

  boolean getBooleanAttribute(String name) throws FMEException;

  byte[] getByteArrayAttribute(String name) throws FMEException;

  List<String> getListAttribute(String name) throws FMEException;

  void getAllAttributeNames(ArrayList<String> names) throws FMEException;

  boolean attributeExists(String name);

  void setStringAttribute(String name, String value) throws FMEException;

  void setIntAttribute(String name, int value) throws FMEException;

  void setLongAttribute(String name, long value) throws FMEException;

  void setDoubleAttribute(String name, double value) throws FMEException;

  void setBooleanAttribute(String name, boolean value) throws FMEException;

  void setByteArrayAttribute(String name, byte[] value) throws FMEException;

  void setAttributeNullWithType(String name, int type) throws FMEException;

  void setSequencedAttribute(String name, String value) throws FMEException;

  void removeAttribute(String name) throws FMEException;

  String getFeatureType() throws FMEException;

  void setFeatureType(String featureType) throws FMEException;

  String getCoordSys() throws FMEException;

  void setCoordSys(String coordSys) throws FMEException;

  void resetFeature() throws FMEException;

  void dispose();
}
