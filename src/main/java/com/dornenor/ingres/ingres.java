/*
 * Serves as the plugin entry point that FME calls to get a reader or a writer for a feature type
 * and path, and each call builds a new ingresReader or ingresWriter that receives the same mapping
 * file, log, coordinate system manager and session.
 */
package com.dornenor.ingres;

import COM.safe.fme.pluginbuilder.IFMEMappingFile;
import COM.safe.fme.pluginbuilder.IFMEReader;
import COM.safe.fme.pluginbuilder.IFMEReaderCreator;
import COM.safe.fme.pluginbuilder.IFMEWriter;
import COM.safe.fme.pluginbuilder.IFMEWriterCreator;
import COM.safe.fmeobjects.IFMECoordSysManager;
import COM.safe.fmeobjects.IFMELogFile;
import COM.safe.fmeobjects.IFMESession;

final public class ingres implements IFMEReaderCreator, IFMEWriterCreator {
  public IFMEReader createReader(IFMEMappingFile mappingFile,
      IFMELogFile logFile, IFMECoordSysManager coordSysManager,
      IFMESession session, String featureType, String filePathOrURL) throws Exception {
    // The constructor takes the feature type and path first, ahead of the FME service objects, so
    // the argument order differs from this method's own parameters.
    return new ingresReader(featureType, filePathOrURL,  mappingFile, logFile, coordSysManager, session);
  }

  public IFMEWriter createWriter(IFMEMappingFile mappingFile,
      IFMELogFile logFile, IFMECoordSysManager coordSysManager,
      IFMESession session, String featureType, String filePathOrURL) throws Exception {
    return new ingresWriter(featureType, filePathOrURL, mappingFile, logFile, coordSysManager, session);
  }
}
