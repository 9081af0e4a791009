/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fme.pluginbuilder;

import COM.safe.fmeobjects.IFMEFeature;

import java.util.ArrayList;

public interface IFMEWriter {
  void open(ArrayList<String> datasetLines) throws Exception;

  void write(IFMEFeature feature) throws Exception;

  void close() throws Exception;

  void abort() throws Exception;

  int id();

  void startTransaction() throws Exception;

  void commitTransaction() throws Exception;

  void rollbackTransaction() throws Exception;

  boolean multiFileWriter();
}
