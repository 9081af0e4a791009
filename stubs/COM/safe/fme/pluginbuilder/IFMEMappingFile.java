/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fme.pluginbuilder;

import COM.safe.fmeobjects.FMEException;

public interface IFMEMappingFile {
  String fetchString(String keyword) throws FMEException;

  /** Each element is a list of strings: keyword, feature type, then name/value pairs. */
  java.util.Iterator fetchDefLines() throws FMEException;
}
