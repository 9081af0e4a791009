/*
 * Factory for the Ingres format: each call builds a new ingresReader or ingresWriter and passes
 * the caller's type name, keyword, mapping file, log file, coordinate system manager and session
 * through unchanged.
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

public final class ingres_db implements IFMEReaderCreator, IFMEWriterCreator
{
    public IFMEReader createReader( IFMEMappingFile mappingFile, 
            IFMELogFile logFile,
            IFMECoordSysManager coordSysMan,
            IFMESession fmeSession, 
            String readerTypeName, 
            String readerKeyword) throws Exception
    {
        return new ingresReader(readerTypeName, readerKeyword, mappingFile, logFile, coordSysMan, fmeSession);
    }
            
    public IFMEWriter createWriter( IFMEMappingFile mappingFile, 
            IFMELogFile logFile,
            IFMECoordSysManager coordSysMan,
            IFMESession fmeSession, 
            String writerTypeName,
            String writerKeyword) throws Exception
    {
            // The writer type name passed here decides whether ingresWriter acts as a spatial
            // writer and whether it checks the server version.
            return new ingresWriter(writerTypeName, writerKeyword, mappingFile, logFile, coordSysMan, fmeSession);
    }
}
