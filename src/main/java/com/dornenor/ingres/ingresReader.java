/*
 * Reads Ingres database tables into FME features through the IFMEReader plugin interface. open()
 * connects through ingresCommon and builds tableList_ from its keyword/value parameters or,
 * failing those, from the mapping file's DEF lines. readSchema() and read() both consume that list
 * from the front: readSchema() gives one schema feature per table, and read() runs one SELECT per
 * table and returns one row per call until the list runs out. setConstraints() swaps in a new list
 * and new query state (where clause, envelope, metadata request, SQL statement or key join) before
 * the next reads. tableList_, readResult_ and currentTable_ act as a shared cursor, so a table's
 * result set stays open across read() calls until it is exhausted.
 */
package com.dornenor.ingres;

import COM.safe.fme.pluginbuilder.IFMEMappingFile;
import COM.safe.fme.pluginbuilder.IFMEReader;
import COM.safe.fmeobjects.IFMECoordSysManager;
import COM.safe.fmeobjects.IFMEFeature;
import COM.safe.fmeobjects.IFMEGeometryTools;
import COM.safe.fmeobjects.IFMELogFile;
import COM.safe.fmeobjects.IFMEPoint;
import COM.safe.fmeobjects.IFMESession;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* 
* Reader processes
* 
**/
public final class ingresReader implements IFMEReader
{
   /**
    * Names from the factory; readerTypeName_ decides spatial mode and whether open() checks the
    * server version.
    */
   private String readerTypeName_, readerKeyword_, versionNum_;
   /**
    * Taken from the session in open(); the extents and envelope code create points with it, so it
    * is null until open() has run.
    */
   private IFMEGeometryTools fmeGeometryTools_ = null;
   private String dataset_;
   /**
    * Set at the end of open() and cleared by a successful close(); setConstraints() opens the
    * reader itself while this is false.
    */
   private boolean readyToRead_;

   private final int kFeatureReaderId;
   private java.sql.Connection ingresConnection_;               // connections for use by this reader 
   /**
    * Queue of table names, consumed from index 0; metadata, schema and data reads each remove the
    * head once that table is done. For fme_execute_sql it holds the SQL text as its only entry.
    * null means no list is chosen yet, and readSchemaHelper then fills it from the catalog.
    */
   private List<String> tableList_;
   /**
    * Set together with readResult_ and cleared together with it when a result ends; a non-null
    * value lets read() go on even when tableList_ is already empty.
    */
   private ingresTableDefinition currentTable_;                 // current schema definition
   /**
    * Open cursor over the current table; while non-null, read() continues this result instead of
    * introspecting and querying the head table again.
    */
   private java.sql.ResultSet readResult_;
   /**
    * Set by setNewConstraints; if open() runs afterwards without table parameters, the DEF lines
    * then do not overwrite the list the constraint chose.
    */
   private boolean setConstraintsSet_;

   /**
    * Raw SQL condition from fme_where, appended verbatim after WHERE in generated SELECTs.
    */
   private String whereClause_;
   /**
    * WKT polygon of the constraint geometry's bounding box, used in an ST_Intersects filter.
    */
   private String intersectEnvelope_;
   private ArrayList<String> metadataList_;                    // non-null if fme_metadata

   /**
    * True only for the one reader type tested in open(); it controls geometry entries in schema
    * features and the server version requirement.
    */
   private boolean spatialReader_;
   /**
    * Set by RETRIEVE_ALL_TABLE_NAMES=YES; schema features then carry no attributes or geometry
    * types, and the spatial reader skips tables without geometry.
    */
   private boolean readAll_;
   /**
    * Pending statement from fme_execute_sql; the next readHelper call moves it into tableList_ and
    * clears it.
    */
   private String executeSQL_;

   /**
    * Features already returned by db joins, keyed by joinKey; a later join with the same key
    * values is answered from here without a query.
    */
   private java.util.Hashtable<String,ArrayList<IFMEFeature>> featureCache;
   /**
    * Cache key of the active db join, or null outside a join; while set, every feature read is
    * appended to featureCache under it.
    */
   private String joinKey;
   /**
    * Working copy of a cached join list; readHelper hands out its entries from the front.
    */
   private ArrayList<IFMEFeature> cachedResult;

   /**
    * constructor stores information from the readerfactory
    *
    * @param readerTypeName name of reader
    * @param readerKeyword keyword of the reader
    * @param mappingFile information about parameter configurations in the workspace
    * @param logFile reference to the Logfile
    */
   public ingresReader (String readerTypeName, String readerKeyword, IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysMan, IFMESession fmeSession)
   {
      // Every cursor and constraint field starts empty; open() or setConstraints() must run before
      // any read.
      kFeatureReaderId = 0x00015416;
      ingresConnection_ = null;
      featureCache = new java.util.Hashtable<String,ArrayList<IFMEFeature>>();
      joinKey = null;
      cachedResult = null;

      versionNum_ = "";
      dataset_ = "";
      tableList_ = null;
      currentTable_ = null;

      readyToRead_ = false;
      readResult_ = null;
      setConstraintsSet_ = false;

      whereClause_ = null;
      intersectEnvelope_ = null;
      metadataList_ = null;

      spatialReader_ = false;
      readAll_ = false;
      executeSQL_ = null;

      readerTypeName_ = readerTypeName;
      readerKeyword_ = readerKeyword;
      // These four final fields are declared at the end of the class and are assigned only here.
      mappingFile_ = mappingFile;
      logFile_ = logFile;
      coordSysMan_ = coordSysMan;
      fmeSession_ = fmeSession;
   }

   /**
    * opens the database connection and collects the tables to read
    * 
    * @param paramValues dataset name, followed by keyword/value pairs
    */
   public void open(java.util.ArrayList<String> paramValues) throws Exception 
   {
     long ingresVersion;

     // Element 0 is always the dataset; the remaining elements are keyword/value pairs.
     dataset_ = paramValues.get(0);

     // Only the reader type com.dornenor.ingres.ingres is spatial; others read geometry columns
     // without declaring geometry types.
     spatialReader_ = readerTypeName_.toLowerCase().equals("com.dornenor.ingres.ingres");

    // open database connection
     ArrayList<String> connString = ingresCommon.getConnectionInfo(mappingFile_, logFile_);
     // A failure shows up as a null return rather than an exception, hence the check below.
     ingresConnection_ = ingresCommon.openIngresConnection(connString, dataset_, logFile_);
     if (ingresConnection_ == null)
     {
        throw new Exception("Ingres: Opening the INGRES Format Reader on dataset " + dataset_);
     }

     // ingresVersion only records whether the server is new enough: it stays 1000 for the reader
     // type named below or for servers at 10.1 and above, and drops to 1 otherwise. For example,
     // 9.x and 10.0 give 1, while 10.1 and 11.0 keep 1000. The check below compares against 10.
     ingresVersion = 1000;
     if (!readerTypeName_.equalsIgnoreCase("com.dornenor.ingres.vectorwise"))
     {
        if (ingresConnection_.getMetaData().getDatabaseMajorVersion() < 10)
           ingresVersion = 1;
        else if ((ingresConnection_.getMetaData().getDatabaseMajorVersion() == 10) && (ingresConnection_.getMetaData().getDatabaseMinorVersion() < 1))
           ingresVersion = 1;
     }

     // check if Ingres Spatial version before 10.1
     if (ingresVersion < 10)
     {
        // Older servers are refused only for the spatial reader; other reader types go on.
        if (spatialReader_)
        {
           throw new Exception("You must use Ingres 10.1 or newer for Ingres Spatial reader. Try Ingres Non-Spatial reader instead");
        }
     }

     logFile_.logMessageString("Ingres: Ingres connection opened successfully", 0);

     // Geometry tools are needed later for extents metadata and for envelope constraints.
     fmeGeometryTools_ = fmeSession_.getGeometryTools();

    // use the parameters passed to the open() call for establishing table names,
    // otherwise the DEF lines
     if (paramValues.size() > 1)
     {
        int startIndex = 0;
        // once all tables are requested, single table IDs are ignored
        boolean retrieveAllTables = false;

        // When the dataset is repeated as the second element, pairs start at index 2 instead of 1:
        // ["db","+ID","t1"] reads the pair at 1, and ["db","db","+ID","t1"] reads it at 2. Because
        // of index+1 < size, a trailing keyword without a value is ignored.
        if (paramValues.get(0).equals(paramValues.get(1)))
           startIndex = 1;

        for (int index = startIndex + 1; index + 1< paramValues.size(); index += 2)
        {
           String feature_param = paramValues.get(index);

           // Each +ID or IDs value is appended in order and duplicates are kept, so a table listed
           // twice is read twice.
           if (!retrieveAllTables && (feature_param.equals("+ID") || feature_param.equals("IDs")))
           {
              if (tableList_ == null)
                 tableList_ = new ArrayList<String>();

              tableList_.add(paramValues.get(index +1));
           }
           else if (feature_param.equals("RETRIEVE_ALL_TABLE_NAMES"))
           {
              // YES discards any IDs gathered so far, and the flag makes later IDs be ignored;
              // tableList_ stays null, so readSchemaHelper queries the catalog for all tables.
              if (paramValues.get(index +1).equals("YES"))
              {
                  retrieveAllTables = true;
                  tableList_ = null;
                  readAll_ = true;
              }
           }
        }
     }
     else
     {
        // take the feature types from the DEF lines
       Iterator lines = mappingFile_.fetchDefLines();
       // Only when no constraint has set the list yet; element 1 of each DEF line is taken as the
       // table name.
       if (!setConstraintsSet_)
       {
         tableList_ = new ArrayList<String>();
         while (lines.hasNext())
         {
            ArrayList one_line = (ArrayList) lines.next();
            tableList_.add((String) one_line.get(1));
         }
       }
     }

     readyToRead_ = true;
   }

   /**
    * Aborts the reading process
    */
   public void abort() throws Exception
   {
      // The cursor is closed before the connection; a failure there is logged at level 2 instead
      // of thrown, so close() still runs.
      if (readResult_ != null)
      {
         try
         {
            readResult_.close();
         }
         catch (Exception ex)
         {
            logFile_.logMessageString("Ingres: abort failed. Provider error: " + ex.getMessage(), 2);
         }
         readResult_ = null;
      }

      close();
   }

   /**
    * closes the connection of the IngresReader
    */
   public void close() throws Exception
   {
     // Closing a reader that never opened a connection does nothing.
     if (ingresConnection_ == null)
       return;

     try
     {
        ingresConnection_.close();
        // readyToRead_ is cleared only when the close succeeds; a failure is rethrown with a fixed
        // message.
        readyToRead_ = false;
     }
     catch (Exception e)
     {
        throw new Exception("Ingres Connection for the Reader cannot be properly closed");
     }
   }

   /**
    * @return kFeatureReaderID
    */
   public int id()
   {
     return kFeatureReaderId;
   }

   /**
    * Reads a feature and returns it
    */
   public IFMEFeature read(IFMEFeature freeFMEFeat) throws Exception
   {
     // readHelper returns the passed feature filled in, a different (cached) feature, or null. In
     // every case except the first, the passed feature is disposed here, and this also happens
     // when readHelper throws, because nonFree is then still null.
     IFMEFeature nonFree = null;

     try
     {
       nonFree =  readHelper(freeFMEFeat);
     }
     finally
     {
       if (nonFree != freeFMEFeat)
       {
         freeFMEFeat.dispose();
       }
     }

     return nonFree;
   }

   /**
    * Produces the next feature in this order: cached join results first, then a metadata feature
    * for the head table when metadata was requested, otherwise the next row of the open result,
    * opening a query on the head table when none is open. Returns null when nothing remains.
    */
   public IFMEFeature readHelper(IFMEFeature feature) throws Exception
   {
     int i;

     String fmeGeometry, curValue, query;
     java.sql.Statement stmt;
     IFMEPoint point, maxPoint;
     ResultSet extents;
     java.util.Calendar cal;
     IFMEFeature nonFreeFeature;
     String readError, geomColumn;
     String ingresColumnType, attrName;
     byte[] geomValue;
     long longVal;
     double doubleVal;
     boolean boolVal;

     readError = null;
     fmeGeometry = null;

     // run a possible non-schema satisfying sql statement
     if (executeSQL_ != null)
     {
        // The statement replaces the whole table list and then goes through introspect like a
        // table name; for a select query, getTableName() is later run as the query text.
        tableList_.clear();
        tableList_.add(executeSQL_);
        executeSQL_ = null;
     }

     // Cached join features come before anything else; after the last one, a single null ends the
     // join and cachedResult is cleared so later calls take the normal path.
     if (cachedResult != null)
     {
        if (cachedResult.size() > 0)
        {
          nonFreeFeature = cachedResult.get(0);
          cachedResult.remove(0);
          return nonFreeFeature;
        }
        else
        {
          cachedResult = null;
          return null;
        }
     }

     // Ends reading only when no table is left and none is in progress; an open table keeps
     // reading even after its name has been removed.
     if (tableList_.size() == 0 && currentTable_ == null)
     {
        return null;
     }

     // One metadata feature per table per call: every requested name is computed for the head
     // table, then the head is removed.
     if (metadataList_ != null)
     {
        // return schema metadata
        ingresTableDefinition tableDef = ingresCommon.introspect(tableList_.get(0), logFile_, ingresConnection_, false);
        for (i=0; i<metadataList_.size(); i++)
        {
           attrName = metadataList_.get(i);
           if (attrName.equals("fme_contains_spatial_column"))
           {
              feature.setStringAttribute(attrName, tableDef.getGeometryColumn() == null ? "no" : "yes");
           }
           else if (attrName.equals("fme_dimension"))
           {
              // we only support 2D geometry
              feature.setIntAttribute(attrName, 2);
           }
           else if (attrName.equals("fme_extents"))
           {
              // continue moves on to the next requested name and leaves the extent attributes
              // unset for a table without geometry.
              if (tableDef.getGeometryColumn() == null) continue;
              stmt = ingresConnection_.createStatement();
              // ST_Extent aggregates over every row of the table, so a single statement gives the
              // whole bounding box as WKT.
              query = "SELECT AsText(ST_Extent(" + tableDef.getGeometryColumn().escapeName() + ")) AS mbr FROM " + tableDef.escapeTableName();
              try
              {
                 extents = stmt.executeQuery(query);
                 if (extents.next())
                 {
                    // Ingres writes no space after the type name; one is put there for the split below.
                    fmeGeometry = extents.getString("mbr").trim().replaceFirst(" ?\\(", " (");
                    point = fmeGeometryTools_.createPoint();
                    maxPoint = fmeGeometryTools_.createPoint();
                    // A single-point extent such as "POINT (3 4)" splits into "POINT","(3","4)";
                    // the parentheses become spaces, which parseDouble ignores, so min and max are
                    // both (3,4).
                    if (fmeGeometry.startsWith("POINT"))
                    {
                       // single point
                       point.setX(Double.parseDouble(fmeGeometry.split(" ")[1].replace('(', ' ')));
                       maxPoint.setX(Double.parseDouble(fmeGeometry.split(" ")[1].replace('(', ' ')));
                       point.setY(Double.parseDouble(fmeGeometry.split(" ")[2].replace(')', ' ')));
                       maxPoint.setY(Double.parseDouble(fmeGeometry.split(" ")[2].replace(')', ' ')));
                    }
                    else if (fmeGeometry.startsWith("POLYGON"))
                    {
                       // bounding box
                       String tmpX = fmeGeometry.split(" ")[1].replace('(', ' ').trim();
                       String tmpY = fmeGeometry.split(" ")[2].replace(',', ' ').trim();
                       // Token 5 already ends in a bare number and needs no cleanup. Example:
                       // "POLYGON ((1 2, 3 2, 3 4, 1 4, 1 2))" splits on spaces into
                       // "POLYGON","((1","2,","3","2,","3","4,", ...; indices 1,2 give the minimum
                       // and 5,6 the maximum corner.
                       String tmpMaxX = fmeGeometry.split(" ")[5]; // note: no replace or trim here
                       String tmpMaxY = fmeGeometry.split(" ")[6].replace(',', ' ').trim();
                       point.setX(Double.parseDouble(tmpX));
                       point.setY(Double.parseDouble(tmpY));
                       maxPoint.setX(Double.parseDouble(tmpMaxX));
                       maxPoint.setY(Double.parseDouble(tmpMaxY));
                    }
                    else
                    {
                       // empty table or something unusual
                       continue;
                    }
                    // Reached only when a POINT or POLYGON extent was parsed; any other text
                    // leaves these four attributes unset.
                    feature.setDoubleAttribute("fme_min_x", point.getX());
                    feature.setDoubleAttribute("fme_min_y", point.getY());
                    feature.setDoubleAttribute("fme_max_x", maxPoint.getX());
                    feature.setDoubleAttribute("fme_max_y", maxPoint.getY());
                 }
                 extents.close();
              }
              catch (Exception e)
              {
                // Failures are logged at level 2 and only the extent attributes are lost; the
                // other requested metadata is still computed.
                logFile_.logMessageString("Ingres: extent calculation failed. Provider error: " + e.getMessage(), 2);
              }
              finally
              {
                 stmt.close();
              }
           }
           else if (attrName.equals("fme_coordinate_system"))
           {
              ingresColumnDefinition geomCol = tableDef.getGeometryColumn();
              // -1 means no spatial reference; a table without a geometry column is treated the
              // same way and gets no attribute.
              int srid = geomCol == null ? -1 : geomCol.getSrid();
              if (srid != -1)
              {
                 try
                 {
                    // An EPSG authority gives "EPSG:<srid>" directly; otherwise the column's WKT
                    // goes to the coordinate system manager and the name it returns is stored.
                    if (geomCol.getAuthName() != null && geomCol.getAuthName().equals("EPSG"))
                    {
                        feature.setStringAttribute(attrName, "EPSG:" + geomCol.getSrid());
                    }
                    else
                    {
                        feature.setStringAttribute(attrName, coordSysMan_.defineCoordSysFromOGCDef(geomCol.getSrsWKT(), ""));
                    }
                 }
                 catch (Exception e)
                 {
                     logFile_.logMessageString("Ingres: failed to set Spatial Reference System. Provider error: " + e.getMessage(), 1);
                 }
              }
           }
           else if (attrName.equals("fme_num_entries"))
           {
              // getRowCount gives 0 when the count fails, so a failed count and an empty table
              // look alike.
              feature.setIntAttribute(attrName, getRowCount(tableDef));
           }
           else if (attrName.equals("fme_feature_identifier"))
           {
              ingresColumnDefinition oidColumn = tableDef.getOIDColumn();
              if (oidColumn != null)
              {
                 // Stores the name of the OID column, not a value; a table without one gets no
                 // attribute.
                 feature.setStringAttribute("fme_feature_identifier", oidColumn.getName());
              }
           }
           else if (attrName.equals("fme_geometry"))
           {
              ingresColumnType = null;
              fmeGeometry = null;

              if (tableDef.getGeometryColumn() == null)
              {
                 // no geometry column
                 fmeGeometry = "fme_no_geom";
              }
              else
              {
                 ingresColumnType = tableDef.getGeometryColumn().getType();
                 if (ingresColumnType.equals("POINT"))
                    fmeGeometry = "fme_point";
                 else if (ingresColumnType.equals("LINESTRING"))
                    fmeGeometry = "fme_line";
                 else if (ingresColumnType.equals("POLYGON"))
                    fmeGeometry = "fme_area";
                 else if (ingresColumnType.equals("MULTIPOINT"))
                    fmeGeometry = "fme_point";
                 else if (ingresColumnType.equals("MULTILINESTRING"))
                    fmeGeometry = "fme_line";
                 else if (ingresColumnType.equals("MULTIPOLYGON"))
                    fmeGeometry = "fme_area";
                 else if (ingresColumnType.equals("GEOMETRYCOLLECTION"))
                    fmeGeometry = "fme_collection";
                 else
                 {
                    fmeGeometry = "fme_no_geom";
                    logFile_.logMessageString("Ingres: Unknown geometry read: '" + ingresColumnType + "'", 2);
                 }
              }

              // GEOMETRY is not in the chain above, so it first became fme_no_geom and logged an
              // unknown-geometry message; this branch then replaces that with the four possible
              // types.
              if ("GEOMETRY".equals(ingresColumnType))
              {
                 feature.setStringAttribute("fme_geometry{0}", "fme_point");
                 feature.setStringAttribute("fme_geometry{1}", "fme_line");
                 feature.setStringAttribute("fme_geometry{2}", "fme_area");
                 feature.setStringAttribute("fme_geometry{3}", "fme_collection");
              }
              else
                 feature.setStringAttribute("fme_geometry{0}", fmeGeometry);
           }
           else
           {
              // Any unsupported requested name aborts the whole read with an exception.
              throw new Exception("INGRES read metadata, invalid attribute name '" + attrName + "'.");
           }
        }
        // The head is removed only after all requested names are computed, so the next call
        // describes the next table.
        feature.setFeatureType(tableDef.getTableName());
        tableList_.remove(0);
        return feature;
     } // end of metadata section

     // A new query is issued only when no result is open; later calls keep stepping through the
     // same result.
     if (readResult_ == null)
     {
        // normal data read
        currentTable_ = ingresCommon.introspect(tableList_.get(0), logFile_, ingresConnection_, false);

        String tablePart = null;
        ingresColumnDefinition geomCol;
        // For a real table, columns are listed one by one so that each geometry column comes back
        // as WKB under its own name, e.g. "SELECT id, AsBinary(geom) AS geom FROM t";
        // getBytes(attrName) below depends on that alias. A select query is run as it stands.
        if (!currentTable_.isSelectQuery())
        {
           tablePart = "SELECT ";
           geomColumn = "";
           Iterator colIter = currentTable_.getColumns().iterator();
           while (colIter.hasNext())
           {
              ingresColumnDefinition colDef = (ingresColumnDefinition) colIter.next();
              if (colDef.isGeometry())
              {
                 geomColumn = colDef.escapeName();
                 tablePart += "AsBinary(" + geomColumn + ") AS " + geomColumn;
              }
              else
              {
                 tablePart += colDef.escapeName();
              }
              if (colIter.hasNext())
                 tablePart += ", ";
           }
           tablePart += " FROM " + currentTable_.escapeTableName();

           // whereClause_ is inserted verbatim, so it must be valid SQL for this table.
           if (whereClause_ != null)
              tablePart += " WHERE " + whereClause_;
           // With both filters set, the query ends in "WHERE <where> AND ST_Intersects(geom,
           // PolyFromText('<envelope>', srid)) = 1".
           if (intersectEnvelope_ != null && currentTable_.getGeometryColumn() != null)
           {
              if (whereClause_ == null)
                 tablePart += " WHERE ";
              else
                 tablePart += " AND ";
              // geomColumn is the geometry column seen in the SELECT loop; a table without one
              // takes no envelope.
              tablePart += "ST_Intersects(" + geomColumn + ", PolyFromText('" + intersectEnvelope_ + "'";
              geomCol = currentTable_.getGeometryColumn();
              int srid = geomCol.getSrid();
              // The srid is passed only when the column has one, so the envelope is in the
              // column's reference system.
              if (srid != -1)
                 tablePart += ", " + srid;
              tablePart += ")) = 1";
           }
        }
        else
        {
           tablePart = currentTable_.getTableName();
        }

        try
        {
           // The statement is not closed here; it is closed through readResult_.getStatement()
           // once the result is exhausted.
           stmt = ingresConnection_.createStatement();
           readResult_ = stmt.executeQuery(tablePart);
        }
        catch (Exception e)
        {
           throw new Exception("Ingres: Error reading feature values. Provider error: " + e.getMessage());
        }
     }

     try
     {
       // Each call consumes exactly one row.
       if (!readResult_.next())
       {
         // reached the end of the table, prepare to move to the next one...
         if (tableList_.size() > 0)
            tableList_.remove(0);

         // The statement is closed before its result; both fields are then cleared so the next
         // call introspects the new head table.
         readResult_.getStatement().close();
         readResult_.close();
         readResult_ = null;
         currentTable_ = null;

         // Recursing through readHelper() leaves the caller's feature to the outer read(), which
         // disposes it once if the next table yields nothing.
         return readHelper(feature);
       }

       // Columns are read by name from the current row, and each one sets one attribute or the
       // geometry.
       for (ingresColumnDefinition colDef : currentTable_.getColumns())
       {
          attrName = colDef.getName();
          ingresColumnType = colDef.getType();

         // contains() is used, so the order of these tests decides the branch: NCHAR, VARCHAR and
         // LONG VARCHAR all land here, and BYTE VARYING and LONG BYTE land in the next branch.
         if (ingresColumnType.contains("CHAR"))
         {
            // (N)CHAR/(NC)VARCHAR
            curValue = readResult_.getString(attrName);
            if (readResult_.wasNull())
               feature.setAttributeNullWithType(attrName, 12);
            else
               feature.setStringAttribute(attrName, curValue);
         }
         else if (ingresColumnType.contains("BYTE"))
         {
            // handle binary
            geomValue = readResult_.getBytes(attrName);
            if (readResult_.wasNull())
               feature.setAttributeNullWithType(attrName, 12);
            else
               feature.setByteArrayAttribute(attrName, geomValue);
         }
         else if (ingresCommon.mapGeometry(ingresColumnType) != null)
         {
            fmeGeometry = ingresCommon.mapGeometry(ingresColumnType);
            geomValue = readResult_.getBytes(attrName);
            if (!readResult_.wasNull())
            {
               // A select query's geometry was not wrapped in AsBinary, so the raw value is passed
               // through extractWKB first; if that fails, the column is skipped with a log entry.
               if (currentTable_.isSelectQuery())
               {
                  // extract the geometry from the returned value
                  geomValue = ingresCommon.extractWKB(geomValue, logFile_);
                  if (geomValue == null)
                  {
                     logFile_.logMessageString("Ingres: invalid WKB encountered ", 1);
                     continue;
                  }
               }

               try
               {
                  // The flag attribute is present only while the WKB import runs and is removed
                  // right after it.
                  feature.setStringAttribute("_ogc_do_not_simplify_single_item_collections_", "TRUE");
                  // An import failure is logged at level 1 and skips only this column; the row is
                  // still returned.
                  feature.importGeometryFromOGCWKB(geomValue);
                  feature.removeAttribute("_ogc_do_not_simplify_single_item_collections_");

               }
               catch (Exception e)
               {
                  logFile_.logMessageString("Ingres: invalid WKB encountered ", 1);
                  continue;
               }

               // Only the generic type is narrowed: codes 1, 2 and 4 map to point, line and
               // polygon, and anything else is reported as a geometry collection.
               if (fmeGeometry.equals("ingres_geometry"))
               {
                  // refine the generic type now with the actual type
                  switch (feature.getGeometryType())
                  {
                     case 1:
                        fmeGeometry = "ingres_point";
                        break;
                     case 2:
                        fmeGeometry = "ingres_line";
                        break;
                     case 4:
                        fmeGeometry = "ingres_polygon";
                        break;
                     default:
                        fmeGeometry = "ingres_geometrycollection";
                        break;
                  }
               }
            }

            // This also runs for a NULL geometry, so the feature gets the column's coordinate
            // system either way: the EPSG authority first, then non-empty WKT, otherwise none.
            ingresColumnDefinition geomCol = currentTable_.getGeometryColumn();
            if (geomCol.getAuthName() != null && geomCol.getAuthName().equals("EPSG"))
            {
               feature.setCoordSys("EPSG:" + currentTable_.getGeometryColumn().getSrid());
            }
            else if (geomCol.getSrsWKT() != null && !geomCol.getSrsWKT().equals(""))
            {
               feature.setCoordSys(coordSysMan_.defineCoordSysFromOGCDef(geomCol.getSrsWKT(), ""));
            }
         }
         else if (ingresColumnType.contains("INTEGER"))
         {
            // any value assigned, within 64bit limits, should fit
            longVal = readResult_.getLong(attrName);
            if (readResult_.wasNull())
               feature.setAttributeNullWithType(attrName, 13);
            else
               feature.setLongAttribute(attrName, longVal);
         }
         else if (ingresColumnType.contains("FLOAT") || ingresColumnType.contains("DECIMAL") || ingresColumnType.contains("MONEY"))
         {
            // read as double
            doubleVal = readResult_.getDouble(attrName);
            if (readResult_.wasNull())
               feature.setAttributeNullWithType(attrName, 9);
            else
               feature.setDoubleAttribute(attrName, doubleVal);
         }
         else if (ingresColumnType.contains("BOOLEAN"))
         {
            boolVal = readResult_.getBoolean(attrName);
            if (readResult_.wasNull())
               feature.setAttributeNullWithType(attrName, 1);
            else
               feature.setBooleanAttribute(attrName, boolVal);
         }
         else if (ingresColumnType.startsWith("TIMESTAMP"))
         {
            curValue = null;
            java.sql.Timestamp ts = readResult_.getTimestamp(attrName);
            if (readResult_.wasNull())
               feature.setAttributeNullWithType(attrName, 12);
            else
            {
               // YYYYMMDDhhmmss.cccTZHR
               cal = java.util.Calendar.getInstance();
               // Calendar.getInstance() uses the JVM's default zone, so the fields and ZONE_OFFSET
               // below follow that zone. An offset of -18000000 ms divided by 3600000 gives -5,
               // written as "-05", and a 5.5-hour offset is truncated to "+05".
               cal.setTime(ts);
               curValue = String.format("%04d%02d%02d%02d%02d%02d.%03d",
                              cal.get(java.util.Calendar.YEAR),
                              cal.get(java.util.Calendar.MONTH) + 1,
                             cal.get(java.util.Calendar.DATE),
                             cal.get(java.util.Calendar.HOUR_OF_DAY),
                             cal.get(java.util.Calendar.MINUTE),
                             cal.get(java.util.Calendar.SECOND),
                             cal.get(java.util.Calendar.MILLISECOND));
               if (ingresColumnType.contains("WITH TIME ZONE") || ingresColumnType.contains("WITH LOCAL TIME ZONE"))
               {
                  curValue += String.format("%+03d",
                                  cal.get(java.util.Calendar.ZONE_OFFSET)/3600000); // zone offset in whole hours
               }

               feature.setStringAttribute(attrName, curValue);
            }
         }
         else if (ingresColumnType.startsWith("TIME"))
         {
            curValue = null;
            java.sql.Time time = readResult_.getTime(attrName);
            if (readResult_.wasNull())
               feature.setAttributeNullWithType(attrName, 12);
            else
            {
               // hhmmss.cccTZHR
               cal = java.util.Calendar.getInstance();
               // Same layout as the timestamp branch without the date part, and the zone suffix is
               // added only for zoned types.
               cal.setTime(time);
               curValue = String.format("%02d%02d%02d.%03d",
                               cal.get(java.util.Calendar.HOUR_OF_DAY),
                               cal.get(java.util.Calendar.MINUTE),
                               cal.get(java.util.Calendar.SECOND),
                               cal.get(java.util.Calendar.MILLISECOND));

               if (ingresColumnType.contains("WITH TIME ZONE") || ingresColumnType.contains("WITH LOCAL TIME ZONE"))
               {
                  curValue += String.format("%+03d",
                                  cal.get(java.util.Calendar.ZONE_OFFSET)/3600000); // zone offset in whole hours
               }

               feature.setStringAttribute(attrName, curValue);
            }
         }
         else if (ingresColumnType.startsWith("DATE")
               || ingresColumnType.startsWith("ANSIDATE")
               || ingresColumnType.startsWith("INGRESDATE"))
         {
            // All three date type families give YYYYMMDD without a time part.
            java.sql.Date date = readResult_.getDate(attrName);
            if (readResult_.wasNull())
               feature.setAttributeNullWithType(attrName, 12);
            else
            {
               // YYYYMMDD
               cal = java.util.Calendar.getInstance();
               cal.setTime(date);
               curValue = String.format("%04d%02d%02d",
                               cal.get(java.util.Calendar.YEAR),
                             cal.get(java.util.Calendar.MONTH) + 1,
                             cal.get(java.util.Calendar.DATE));
               feature.setStringAttribute(attrName, curValue);
            }
         }
        else
        {
          // Unknown types are logged and skipped; the rest of the row is still returned.
          curValue = null;
           logFile_.logMessageString("Ingres: Invalid attribute type '" + ingresColumnType + "' for column '" + attrName + "' in table '" + currentTable_.getTableName() + "'", 1);
           continue;
        }
      } // next colDef in currentTable_.getColumns()    
    } // close try {
    catch (Exception ex)
    {
        // Any failure while handling the row, including one from the recursive call, ends up here
        // and is rethrown with the provider message attached.
        readError = ex.getMessage();
      throw new Exception("Ingres: Error reading feature values. Provider error: " + readError);
    }

    // fmeGeometry holds the mapped type of the last geometry column handled in this row; a row
    // without one gets no ingres_type.
    if (fmeGeometry != null)
      feature.setStringAttribute("ingres_type", fmeGeometry);
   feature.setFeatureType(currentTable_.getTableName());

   // During a db join, each returned feature is also stored under the join key so a later
   // identical join can reuse it.
   if (joinKey != null)
   {
      ArrayList<IFMEFeature> joinHit;
      if (featureCache.containsKey(joinKey))
      {
         joinHit = featureCache.get(joinKey);
      }
      else
      {
         joinHit = new ArrayList<IFMEFeature>();
         featureCache.put(joinKey, joinHit);
      }
      joinHit.add(feature);
   }
   return feature;
}

/**
    * Reads a feature schema and returns it
    */
   public IFMEFeature readSchema(IFMEFeature freeFMEFeat) throws Exception
   {
      // Same ownership rule as read(): the passed feature is disposed whenever the helper returns
      // something else or throws.
      IFMEFeature notFree = null;

      try
      {
         notFree = readSchemaHelper(freeFMEFeat);
      }
      finally
      {
        if (notFree != freeFMEFeat)
        {
          freeFMEFeat.dispose();
        }
      }
      return notFree;
   }

   /**
    * Builds one schema feature per call for the head of tableList_: each column becomes a
    * sequenced attribute with an FME type string, and the spatial reader adds fme_geometry{n}
    * entries. Returns null once the list is empty.
    */
   public IFMEFeature readSchemaHelper(IFMEFeature feature) throws Exception
   {
     String query;
     java.sql.ResultSet queryResult;
     boolean has_geometry;
     has_geometry = false;

     // With no list chosen, the catalog supplies every user table (system_use 'U'), leaving out
     // index entries (table_type 'I') and names matching 'iietab_%'. Each name is trimmed before
     // it is stored.
     if (tableList_ == null)
     {
        query = "SELECT DISTINCT table_name FROM iitables WHERE system_use = 'U' AND table_name NOT LIKE 'iietab_%' AND table_type != 'I'";

        // get list of all valid data tables

        tableList_ = new ArrayList<String>();
        try
        {
           java.sql.Statement stmt = ingresConnection_.createStatement();
           queryResult = stmt.executeQuery(query);

           while (queryResult.next())
           {
              tableList_.add(queryResult.getString(1).trim());
           }
           stmt.close();
         }
         catch(Exception ex)
         {
            throw new Exception("Ingres: Error during Ingres schema read. Error message: " + ex.getMessage());
         }
      }
      else if (tableList_.size() == 0)
      {
        return null;
      }

    ////////////////////////////////////////////////////////////////////////
    // get information about schema of the next table                     //
    ////////////////////////////////////////////////////////////////////////

    try
    {
       // Types are matched with equals here, unlike contains in readHelper, so any type not listed
       // below makes the whole schema read throw.
       for (ingresColumnDefinition colDef : ingresCommon.introspect(tableList_.get(0), logFile_, ingresConnection_, false).getColumns())
       {
          String ingresColumnType = colDef.getType();
          String ingresTypeVal = null;
          String attrName = colDef.getName();
          int length = colDef.getLength();
          int precision = colDef.getScale();
          String fmeAttrType;

          if (ingresColumnType.equals("INTEGER")) 
          {
              // Length in bytes picks the integer width: length 2 gives int2, and any length other
              // than 1, 2 or 4 gives int8.
              switch (length)
              {
                  case 1:
                      fmeAttrType = "int1";
                      break;
                  case 2:
                      fmeAttrType = "int2";
                      break;
                  case 4:
                      fmeAttrType = "int4";
                      break;
                  case 8:
                      fmeAttrType = "int8";
                      break;
                  default:
                      fmeAttrType = "int8";
                      break;
              }
          }
          else if (ingresColumnType.equals("FLOAT"))
          {
              // Length 4 gives float4; every other length gives float8.
              switch (length)
              {
                  case 4:
                      fmeAttrType = "float4";
                      break;
                  case 8:
                      fmeAttrType = "float8";
                      break;
                  default:
                      fmeAttrType = "float8";
                      break;
              }
          }
          else if (ingresColumnType.equals("CHAR"))
          {
              fmeAttrType = String.format("char(%d)", length);
          }
          else if (ingresColumnType.equals("NCHAR"))
          {
              fmeAttrType = String.format("nchar(%d)", length);
          }
          else if (ingresColumnType.equals("VARCHAR"))
          {
              fmeAttrType = String.format("varchar(%d)", length);
          }
          else if (ingresColumnType.equals("NVARCHAR"))
          {
              fmeAttrType = String.format("nvarchar(%d)", length);
          }
          else if (ingresColumnType.equals("DECIMAL"))
          {
             // Length and scale go straight into the type string, e.g. length 10 and scale 2 give
             // "number(10,2)".
             fmeAttrType = String.format("number(%d,%d)", length, precision);
          }
          else if (ingresColumnType.equals("LONG VARCHAR"))
          {
              fmeAttrType = "longvarchar";
          }
           else if (ingresColumnType.equals("LONG NVARCHAR"))
           {
              fmeAttrType = "longnvarchar";
           }
          else if (ingresColumnType.equals("LONG BYTE"))
           {
              fmeAttrType = "longbyte";
           }
          else if (ingresColumnType.equals("BYTE"))
          {
              fmeAttrType = String.format("byte(%d)", length);
          }
          else if (ingresColumnType.equals("BYTE VARYING"))
          {
              fmeAttrType = String.format("varbyte(%d)", length);
          }
          else if (ingresColumnType.equals("MONEY"))
          {
             fmeAttrType = "money";
          }
          else if ((ingresTypeVal = ingresCommon.mapGeometry(ingresColumnType)) != null)
          {
             // Only the first geometry column counts; later ones are skipped entirely, including
             // as attributes.
             if (has_geometry)
             {
                // Multiple geometry columns
                logFile_.logMessageString("Ingres: Multiple geometries found, ignoring geometry " + attrName, 1);
                continue;
             }

             // geometry is not added as a regular attribute
             fmeAttrType = null;
          }
          else if (ingresColumnType.startsWith("TIMESTAMP"))
          {
              fmeAttrType = "timestamp";
          }
          else if (ingresColumnType.startsWith("TIME"))
          {
              fmeAttrType = "time";
          }
          else if (ingresColumnType.startsWith("DATE") || ingresColumnType.startsWith("ANSIDATE") || ingresColumnType.startsWith("INGRESDATE"))
          {
              fmeAttrType = "date";
          }
          else if (ingresColumnType.startsWith("BOOLEAN"))
          {
              fmeAttrType = "bool";
          }
          else
          {
              // A single unmapped column aborts the schema read for this table and all later ones.
              throw new Exception("Ingres: Error during Ingres schema read. Error message: unknown attribute type '" + ingresColumnType + "' for column '" + attrName + "' in table '" + tableList_.get(0) + "'");
          }

          // add the attribute to the schema
          if (fmeAttrType != null && !readAll_)
             feature.setSequencedAttribute(attrName, fmeAttrType);

          // Non-geometry columns stop here, and so do geometry columns on a non-spatial reader, so
          // has_geometry stays false for non-spatial readers.
          if (ingresTypeVal == null || !spatialReader_)
          {
             continue;
          }

          if (!readAll_)
          {
             // The generic type lists all eight possible geometry types, starting with
             // ingres_null.
             if (ingresTypeVal.equals("ingres_geometry"))
             {
                // inline the types since 'fme_geometry' doesn't refer to
                // a specific component of a geometrycollection
                feature.setStringAttribute("fme_geometry{0}", "ingres_null");
                feature.setStringAttribute("fme_geometry{1}", "ingres_point");
                feature.setStringAttribute("fme_geometry{2}", "ingres_line");
                feature.setStringAttribute("fme_geometry{3}", "ingres_polygon");
                feature.setStringAttribute("fme_geometry{4}", "ingres_multipoint");
                feature.setStringAttribute("fme_geometry{5}", "ingres_multiline");
                feature.setStringAttribute("fme_geometry{6}", "ingres_multipolygon");
                feature.setStringAttribute("fme_geometry{7}", "ingres_geometrycollection");
             }
             else
             {
                // A specific column type declares ingres_null plus its own mapped type.
                feature.setStringAttribute("fme_geometry{0}", "ingres_null");
                feature.setStringAttribute("fme_geometry{1}", ingresTypeVal);
             }
          }
          has_geometry = true;
       }
    }
    catch (Exception ex)
    {
       throw new Exception("Ingres: Error during Ingres schema read. Error message: " + ex.getMessage());
    }

    feature.setFeatureType(tableList_.get(0));

    // has_geometry is true only when the spatial reader saw a geometry column.
    if (!has_geometry)
    {
      if (spatialReader_ && readAll_)
      {
        // don't include this with readAll
        feature.resetFeature();
        tableList_.remove(0);
        // Tables without geometry are skipped for the spatial reader when all tables are read; the
        // feature is reset and the next table is tried recursively, which ends with null once the
        // list is empty and leaves disposing the feature to the outer readSchema().
        return readSchemaHelper(feature);
      }

      // Outside read-all mode, a table without geometry still declares ingres_null as its only
      // geometry type.
      if (!readAll_)
      {
        feature.setStringAttribute("fme_geometry{0}", "ingres_null");
      }
    }

    // The head is removed only after the feature is complete, so a schema error leaves the failing
    // table at the front.
    tableList_.remove(0);

      return feature;
   }

   /**
    *  @return whether supports spatial functionality
    */
   public boolean spatialEnabled() throws Exception
   {
     // Always reports spatial support, whatever the reader type.
     return true;
   }

   /**
    * Closes any open result and clears all constraint state. tableList_ and featureCache are left
    * as they are, so cached join features stay available to later joins.
    */
   public void resetConstraints() throws Exception
   {
     setConstraintsSet_ = false;

     try
     {
         // A close failure is logged at level 1 and the fields below are still cleared.
         if (readResult_ != null)
         {
            readResult_.getStatement().close();
            readResult_.close();
         }
     }
     catch (Exception ex)
     {
         logFile_.logMessageString("Ingres: constraint error: " + ex.getMessage(), 1);
     }
     readResult_ = null;
     currentTable_ = null;
     whereClause_ = null;
     intersectEnvelope_ = null;
     metadataList_ = null;
     executeSQL_ = null;
     joinKey = null;
   }

   /**
    * applies the constraints, opening the reader first if needed
    * 
    * @param feat IFMEFeature include the constraint
    */
   public void setConstraints(IFMEFeature feat) throws Exception
   {
      // setConstraints may come before open(); the reader is then opened with only the _DATASET
      // keyword value, so open() loads the DEF lines and the constraint replaces that list right
      // after.
      if (!readyToRead_)
      {
         // open the reader on the configured dataset first
         ArrayList<String> parameters = new java.util.ArrayList<String>();
         parameters.add(ingresCommon.getKeywordValue(mappingFile_, logFile_, "_DATASET"));
         open(parameters);
      }

      try
      {
         setNewConstraints(feat);
      }
      catch(Exception e1)
      {
        throw e1;
      }
   }

   /**
    * @param constraint IFMEFeature include the constraint
    */
   public void setNewConstraints(IFMEFeature constraint) throws Exception
   {
     // Each constraint starts from cleared state, so nothing from a previous constraint carries
     // over.
     resetConstraints();

      String searchType = constraint.getStringAttribute("fme_search_type");
      IFMEPoint lowerLeft, upperRight;

     if (searchType.equals("fme_all_features"))
     {
         // The constraint's feature type list replaces tableList_.
         tableList_ = constraint.getListAttribute("fme_feature_type");

         // this still appears under the "fme_all_features" category
         try
         {
           // An absent fme_where throws and is ignored, and an empty one leaves the clause unset;
           // either way no WHERE text is added.
           String where = constraint.getStringAttribute("fme_where");
           if (where.length() > 0)
              whereClause_ = where;
         }
         catch (Exception e)
         {
         }

     }
     else if (searchType.equals("fme_envelope_intersects"))
     {
         tableList_ = constraint.getListAttribute("fme_feature_type");

         // this still appears under the "fme_envelope_intersects" category
         try
         {
           String where = constraint.getStringAttribute("fme_where");
           if (where.length() > 0)
              whereClause_ = where;
         }
         catch (Exception e)
         {
         }

         if (constraint.getGeometry() != null)
         {
            // get bounding box of geometry
              lowerLeft = fmeGeometryTools_.createPoint();
              upperRight = fmeGeometryTools_.createPoint();
            constraint.getGeometry().bounds(lowerLeft, upperRight);
            // Arguments 1 to 4 are minX, minY, maxY and maxX, so bounds (1,2)-(3,4) give the ring
            // (1 2, 1 4, 3 4, 3 2, 1 2) with six decimals each. Locale.ROOT keeps '.' as the
            // decimal separator whatever the default locale.
            intersectEnvelope_ = String.format(java.util.Locale.ROOT, "POLYGON((%1$f %2$f, %1$f %3$f, %4$f %3$f, %4$f %2$f, %1$f %2$f))",
                  lowerLeft.getX(), lowerLeft.getY(), upperRight.getY(), upperRight.getX());
         }
         else
         {
            // Without a geometry, intersectEnvelope_ stays null and the tables are read without a
            // spatial filter.
            logFile_.logMessageString("Ingres: constraint error: invalid envelope", 1);
         }
     }
     else if (searchType.equals("fme_metadata"))
     {
         tableList_ = constraint.getListAttribute("fme_feature_type");
         ArrayList<String> allAttrs;
         String attrName;

         // find out what metadata is being requested
         metadataList_ = new ArrayList<String>();
         allAttrs = new ArrayList<String>();
         constraint.getAllAttributeNames(allAttrs);
         for (int i=0; i<allAttrs.size(); i++)
         {
            attrName = allAttrs.get(i);
            // Every other attribute on the constraint counts as a requested metadata name;
            // startsWith also drops list entries such as fme_feature_type{0}.
            if (!attrName.startsWith("fme_search_type") && !attrName.startsWith("fme_feature_type"))
            {
               metadataList_.add(attrName);
            }
         }

         // When nothing specific is requested, a default set of six names is used.
         if (metadataList_.size() == 0)
         {
            metadataList_.add("fme_dimension");
            metadataList_.add("fme_geometry");
            metadataList_.add("fme_extents");
            metadataList_.add("fme_num_entries");
            metadataList_.add("fme_feature_identifier");
            metadataList_.add("fme_coordinate_system");
         }

         // Appended in every case, so each metadata feature reports whether a spatial column
         // exists.
         metadataList_.add("fme_contains_spatial_column");
     }
        else if (searchType.equals("fme_db_join"))
        {
            ingresTableDefinition currentTable;
            tableList_ = constraint.getListAttribute("fme_feature_type");
            // Only the first feature type is introspected; the join reads from that table.
            currentTable = ingresCommon.introspect(constraint.getStringAttribute("fme_feature_type{0}"), logFile_, ingresConnection_, false);
            ArrayList<ingresColumnDefinition> dbColumns = new ArrayList<ingresColumnDefinition>();
            String keyVal, dbJoinWhere;
            boolean firstTime = false;
            // joinKey stays set until the next constraint, so this join's features are cached under it.
            joinKey = "";
            dbJoinWhere = "";

            String selectSQL = "SELECT ";
            List<String> keyCols = constraint.getListAttribute("fme_key_columns");
            List<String> keyValues = constraint.getListAttribute("fme_key_values");
            List<String> selectCols = null;
            ingresColumnDefinition colDef;
            ArrayList<ingresColumnDefinition> keyDefs = new ArrayList<ingresColumnDefinition>();

            // Builds a condition such as "k1 = ? AND k2 = ?", with values bound later; keyValues
            // needs at least as many entries as keyCols.
            for (int i=0; i<keyCols.size(); i++)
            {
               if (firstTime)
                  dbJoinWhere += " AND ";
               colDef = currentTable.getColumn(keyCols.get(i));
               dbJoinWhere += colDef.escapeName() + " = ?";
               keyDefs.add(colDef);
               firstTime = true;
               // Each key value is prefixed with its length, so values "1","23" and "12","3" give
               // different cache keys.
               joinKey += keyValues.get(i).length() + ":" + keyValues.get(i);
            }

            // On a hit, the cached list is copied because readHelper removes entries as it serves
            // them, and the cached original must stay whole. No query runs in that case.
            if (featureCache.containsKey(joinKey))
            {
               cachedResult = new ArrayList<IFMEFeature>(featureCache.get(joinKey));
            }
            else
            {
               selectCols = constraint.getListAttribute("fme_select_columns");
               firstTime = false;
               for (int i=0; i<selectCols.size(); i++)
               {
                  String dbCol = selectCols.get(i);
                  if (firstTime)
                     selectSQL += ",";
                  colDef = currentTable.getColumn(dbCol);
                  // geometry is fetched as WKB, as in a table read
                  selectSQL += colDef.isGeometry() ? "AsBinary(" + colDef.escapeName() + ") AS " + colDef.escapeName() : colDef.escapeName();
                  dbColumns.add(colDef);
                  firstTime = true;
               }

               // The table definition is cut down to the selected columns so that readHelper reads
               // only columns present in this result.
               currentTable.overrideColumns(dbColumns);
               selectSQL += " FROM " + currentTable.escapeTableName();
               selectSQL += " WHERE " + dbJoinWhere;

               java.sql.PreparedStatement joinStmt = ingresConnection_.prepareStatement(selectSQL);
               for (int i=0; i<keyDefs.size(); i++)
               {
                  keyVal = keyValues.get(i);
                  // JDBC parameters are 1-based, so key i binds to placeholder i + 1.
                  setKeyParameter(joinStmt, i + 1, keyDefs.get(i).getType(), keyVal);
               }
               readResult_ = joinStmt.executeQuery();
           }
           // With currentTable_ and readResult_ set, the first read() steps through this join
           // result instead of introspecting the head table.
           currentTable_ = currentTable;
     }
        else if (searchType.equals("fme_execute_sql"))
        {
           // Only stored here; the next readHelper call makes it the sole list entry.
           executeSQL_ = constraint.getStringAttribute("fme_sql_statement");
        }
     else
     {
         // An unsupported type is only logged; state stays cleared and setConstraintsSet_ is still
         // set below.
         logFile_.logMessageString("Ingres: setConstraints() error: the attribute 'fme_search_type' was set to the invalid/unsupported value '" + 
         searchType + "'", 2);
     }
     setConstraintsSet_ = true;
   }

   /**
    * Returns list of all valid properties.
    * 
    * @param propertyName the property for which values are being requested
    * @param propertiesRet array of property values
    */
   public boolean getProperties(String propertyName, java.util.ArrayList<String> propertiesRet)
   throws Exception
   {
      // Results are flat pairs of a group name then a property name; "*" gathers every group.
      // Returns false when the name matches no group.
      propertiesRet.clear();
      boolean success = false;

      if (propertyName.equals("fme_search_type") || propertyName.equals("*"))
      {
         propertiesRet.add("fme_search_type");
         propertiesRet.add("fme_all_features");
         propertiesRet.add("fme_search_type");
         propertiesRet.add("fme_envelope_intersects");
         propertiesRet.add("fme_search_type");
         propertiesRet.add("fme_metadata");
         propertiesRet.add("fme_search_type");
         propertiesRet.add("fme_execute_sql");
         propertiesRet.add("fme_search_type");
         propertiesRet.add("fme_db_join");
         success = true;
      }
      if (propertyName.equals("fme_all_features") || propertyName.equals("*"))
      {
         propertiesRet.add("fme_all_features");
         propertiesRet.add("fme_feature_type");
         propertiesRet.add("fme_all_features");
         propertiesRet.add("fme_where");
         propertiesRet.add("fme_all_features");
         propertiesRet.add("fme_type");
         success = true;
      }
      if (propertyName.equals("fme_envelope_intersects") || propertyName.equals("*"))
      {
         propertiesRet.add("fme_envelope_intersects");
         propertiesRet.add("fme_feature_type");
         propertiesRet.add("fme_envelope_intersects");
         propertiesRet.add("fme_where");
         propertiesRet.add("fme_envelope_intersects");
         propertiesRet.add("fme_type");
         success = true;
      }
      if (propertyName.equals("fme_metadata") || propertyName.equals("*"))
      {
         propertiesRet.add("fme_metadata");
         propertiesRet.add("fme_geometry");
         propertiesRet.add("fme_metadata");
         propertiesRet.add("fme_contains_spatial_column");
         propertiesRet.add("fme_metadata");
         propertiesRet.add("fme_dimension");
         propertiesRet.add("fme_metadata");
         propertiesRet.add("fme_min_x");
         propertiesRet.add("fme_metadata");
         propertiesRet.add("fme_max_x");
         propertiesRet.add("fme_metadata");
         propertiesRet.add("fme_min_y");
         propertiesRet.add("fme_metadata");
         propertiesRet.add("fme_max_y");
         propertiesRet.add("fme_metadata");
         propertiesRet.add("fme_feature_identifier");
         propertiesRet.add("fme_metadata");
         propertiesRet.add("fme_feature_type");
         propertiesRet.add("fme_metadata");
         propertiesRet.add("fme_num_entries");
         propertiesRet.add("fme_metadata");
         propertiesRet.add("fme_extents");
         propertiesRet.add("fme_metadata");
         propertiesRet.add("fme_coordinate_system");
         success = true;
      }
      if (propertyName.equals("fme_execute_sql") || propertyName.equals("*"))
      {
         propertiesRet.add("fme_execute_sql");
         propertiesRet.add("fme_sql_statement");
         success = true;
      }
      if (propertyName.equals("fme_db_join") || propertyName.equals("*"))
      {
         propertiesRet.add("fme_db_join");
         propertiesRet.add("fme_feature_type");
         propertiesRet.add("fme_db_join");
         propertiesRet.add("fme_select_columns");
         propertiesRet.add("fme_db_join");
         propertiesRet.add("fme_key_columns");
         propertiesRet.add("fme_db_join");
         propertiesRet.add("fme_key_values");
         success = true;
      }
      return success;
   }

   /* Implementation methods */

   // bind a join key value according to the column type
   private static void setKeyParameter(java.sql.PreparedStatement stmt, int index, String type, String value) throws java.sql.SQLException
   {
      // CHAR types bind as strings, INTEGER as a long after trimming, and numeric types as
      // BigDecimal; a non-numeric value for a numeric key throws NumberFormatException. Any other
      // type binds as a string.
      if (type.contains("CHAR"))
         stmt.setString(index, value);
      else if (type.contains("INTEGER"))
         stmt.setLong(index, Long.parseLong(value.trim()));
      else if (type.contains("FLOAT") || type.contains("DECIMAL") || type.contains("MONEY"))
         stmt.setBigDecimal(index, new java.math.BigDecimal(value.trim()));
      else
         stmt.setString(index, value);
   }


   // get the number of rows in the table
   private int getRowCount(ingresTableDefinition tableDef)
   {
     // Returns 0 when the count fails or yields no row, logging at level 2; the statement is
     // closed in finally either way.
     String query;
     java.sql.Statement sysStmt = null;
     java.sql.ResultSet queryResult;
     int numRows = 0;

     try
     {
         query = "SELECT COUNT(*) FROM " + tableDef.escapeTableName();
         sysStmt = ingresConnection_.createStatement();
         queryResult = sysStmt.executeQuery(query);
         if (queryResult.next())
           numRows = queryResult.getInt(1);
         else
      logFile_.logMessageString("Ingres: row count failed", 2);

        queryResult.close();
      }
        catch(Exception e)
      {
            logFile_.logMessageString("Ingres: row count failed. Error message: " + e.getMessage(), 2);
      }
      finally
      {
         try
         {
            if (sysStmt != null) sysStmt.close();
         }
         catch (Exception e)
         {
         }
      }

      return numRows;
    }

   /**
    * Assigned once in the constructor; later code uses them without null checks.
    */
   private final IFMELogFile logFile_;
   private final IFMEMappingFile mappingFile_;
   private final IFMECoordSysManager coordSysMan_;
   private final IFMESession fmeSession_;
}
