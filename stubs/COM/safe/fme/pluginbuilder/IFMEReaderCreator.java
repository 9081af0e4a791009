/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fme.pluginbuilder;

import COM.safe.fmeobjects.IFMECoordSysManager;
import COM.safe.fmeobjects.IFMELogFile;
import COM.safe.fmeobjects.IFMESession;

public interface IFMEReaderCreator {
  IFMEReader createReader(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager,
      IFMESession session, String typeName, String keyword) throws Exception;
}
