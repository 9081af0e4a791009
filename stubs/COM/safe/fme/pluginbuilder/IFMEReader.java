/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fme.pluginbuilder;

import COM.safe.fmeobjects.IFMEFeature;

import java.util.ArrayList;

public interface IFMEReader {
  void open(ArrayList<String> paramValues) throws Exception;

  void abort() throws Exception;

  void close() throws Exception;

  int id();

  IFMEFeature read(IFMEFeature freeFeature) throws Exception;

  IFMEFeature readSchema(IFMEFeature freeFeature) throws Exception;

  void setConstraints(IFMEFeature constraint) throws Exception;

  boolean getProperties(String propertyName, ArrayList<String> propertiesRet) throws Exception;

  boolean spatialEnabled() throws Exception;
}
