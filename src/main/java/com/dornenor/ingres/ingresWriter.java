/*
 * Writes FME features into Ingres or VectorWise tables over a JDBC connection. open connects,
 * reads the writer keywords, and builds one table definition per mapping-file def line. write then
 * finds or clones the feature's table definition, drops, truncates or creates the table as
 * flagged, and inserts, updates or deletes one row. Inserts use one cached prepared statement per
 * table; with batching on they are only sent by commitTransaction, which write calls when a block
 * of transactionInterval_ features is full and close calls at the end. open must run before write,
 * which relies on the connection, tableList_ and statement cache that open sets up.
 */
package com.dornenor.ingres;

import COM.safe.fme.pluginbuilder.IFMEMappingFile;
import COM.safe.fme.pluginbuilder.IFMEWriter;
import COM.safe.fmeobjects.IFMECoordSysManager;
import COM.safe.fmeobjects.IFMEFeature;
import COM.safe.fmeobjects.IFMEGeometryTools;
import COM.safe.fmeobjects.IFMELogFile;
import COM.safe.fmeobjects.IFMESession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ingresWriter implements IFMEWriter
{
    private final IFMELogFile logFile_;
    private final IFMEMappingFile mappingFile_;
    private final IFMESession fmeSession_;
    private final IFMECoordSysManager coordSysMan_;
    private IFMEGeometryTools fmeGeometryTools_;
    private ingresGeometryVisitor visitor_ = null;
    
    private String writerTypeName_ = "";
    private String writerKeyword_ = "";
    private String dataset_ = "";
    private int idCounter_ = 0;
    /**
     * Fixed value returned by id(); every instance of this class reports the same one.
     */
    private int kFeatureWriterId = 87062;
    
    private Connection ingresConnection_ = null;
    /**
     * Table definitions known to the writer: one per def line, plus clones made for multi-writer
     * features. write looks features up here by table name and replaces an entry after creating
     * its table.
     */
    private ArrayList<ingresTableDefinition> tableList_ = null;
    /**
     * INSERT statements keyed by table name, built on the first insert into a table and reused for
     * the rest of the run, so that a table's batch builds up on a single statement.
     */
    private HashMap<String, PreparedStatement> preparedInsertStatementList_ = null;
    private String spatialColumnName_ = null;
    private String writerMode_ = null;
    /**
     * Features per transaction block, read from _TRANSACTION_INTERVAL in open.
     */
    private int transactionInterval_ = 1000;
    /**
     * Zero-based index of the first block that is really written; features in earlier blocks are
     * counted and skipped.
     */
    private int startTransaction_ = 0;
    /**
     * Features counted in the current block, including skipped, discarded, updated and deleted
     * ones; write resets it to 0 after each commit.
     */
    private int rowsWritten_ = 0;
    /**
     * Zero-based index of the current block, compared with startTransaction_ in write.
     */
    private int currentTransaction_ = 0;
    private boolean spatialWriter_ = false;
    /**
     * True for servers older than 10.1; it stops the spatial writer in open and OID columns in
     * addMappingFileDefLine.
     */
    private boolean oldIngres_ = false;
    /**
     * Set only for servers newer than 10.1, and passed to buildCreateSQL when a table is created.
     */
    private boolean inlineSupport_ = false;
    /**
     * When true, inserts are added to a batch and only executed in commitTransaction instead of
     * one at a time.
     */
    private boolean batchInserts_ = true;
    /**
     * When true, each def-line ingres_type other than ingres_null becomes ingres_geometry; the
     * keyword is only read for the spatial writer.
     */
    private boolean genericGeometry_ = true;
    
    public ingresWriter(  String writerTypeName,
            String writerKeyword,
            IFMEMappingFile mappingFile,
            IFMELogFile logFile,
            IFMECoordSysManager coordSysMan,
            IFMESession fmeSession )
    {
        writerTypeName_ = writerTypeName;
        writerKeyword_ = writerKeyword;
        mappingFile_ = mappingFile;
        logFile_ = logFile;
        coordSysMan_ = coordSysMan;
        fmeSession_ = fmeSession;
    }
    
    /**
     * Gets the session's geometry tools and builds the geometry visitor, then keeps the dataset
     * name that open passes to the connection.
     */
    private void openSetup(String dataset)
    { 
            fmeGeometryTools_ = fmeSession_.getGeometryTools();
            visitor_ = new ingresGeometryVisitor(fmeGeometryTools_, fmeSession_);
        
            dataset_ = dataset;
    }

    /** 
     * Called to open the dataset to be written to.
     * @param datasetLines the dataset lines; the first one is the dataset
     * @throws Exception if there are any failures during open
     */

    public void open(ArrayList<String> datasetLines) throws Exception
    {    
        int intVersion = 0;
        int intMinorVersion = 0;
        openSetup(datasetLines.get(0));
        String spatialCommand;
        
        // Only the type name com.dornenor.ingres.ingres, in any letter case, makes a spatial
        // writer; any other name, the VectorWise one included, writes without spatial columns.
        spatialWriter_ = writerTypeName_.toLowerCase().equals("com.dornenor.ingres.ingres");

        ingresConnection_ = ingresCommon.openIngresConnection(ingresCommon.getConnectionInfo(mappingFile_, logFile_), dataset_, logFile_);
        
        // Checked here because the version lookup and every later step need the connection.
        if (ingresConnection_ == null) throw new Exception("Failed to open Ingres Connection");

        // Version checking is skipped for VectorWise
        if (!writerTypeName_.equalsIgnoreCase("com.dornenor.ingres.vectorwise"))
        {
            intVersion = ingresConnection_.getMetaData().getDatabaseMajorVersion();
            intMinorVersion = ingresConnection_.getMetaData().getDatabaseMinorVersion();
            
            // Examples: 9.x and 10.0 are old; 10.1 is accepted without inline support; 10.2 or
            // 11.0 also get inline support. For VectorWise both flags keep their false defaults.
            if (intVersion < 10) oldIngres_ = true;
            else if (intVersion == 10 && intMinorVersion < 1) oldIngres_ = true;
            else 
            {
                oldIngres_ = false;
                if (intVersion > 10 || intMinorVersion > 1) inlineSupport_ = true;
            }
        }

        if (oldIngres_ && spatialWriter_)
        {
            throw new Exception ("You must use Ingres 10.1 or newer for Ingres Spatial writer. Try Ingres Non-Spatial writer instead");
        }
        // Read before the def lines are processed, because addMappingFileDefLine copies it into
        // tables whose ingres_mode is INHERIT_FROM_WRITER.
        writerMode_ = ingresCommon.getKeywordValue(mappingFile_, logFile_, "_WRITER_MODE");
        
        // Also needed before the def lines, as each new table definition takes this name unless
        // its line sets ingres_spatial_column.
        if (spatialWriter_) spatialColumnName_ = ingresCommon.getKeywordValue(mappingFile_, logFile_, "_SPATIAL_COLUMN_NAME");

        batchInserts_ = ingresCommon.getKeywordValue(mappingFile_, logFile_, "_BATCH_INSERTS").equals("YES");
        // Integer.parseInt throws if either keyword is not a whole number, so open fails before
        // any table is read.
        transactionInterval_ = Integer.parseInt(ingresCommon.getKeywordValue(mappingFile_, logFile_, "_TRANSACTION_INTERVAL"));
        startTransaction_ = Integer.parseInt(ingresCommon.getKeywordValue(mappingFile_, logFile_, "_START_TRANSACTION"));
        
        // Must be known before the def lines, where it decides how each ingres_type is stored.
        if (spatialWriter_) genericGeometry_ = ingresCommon.getKeywordValue(mappingFile_, logFile_, "_GENERIC_GEOMETRY").equalsIgnoreCase("YES");
        
        /*
         * Mapping File Processing
         */

        Iterator mappingLineList = mappingFile_.fetchDefLines(); // all our def lines

        // Each def line introspects its table, so this loop needs the connection opened above.
        tableList_ = new ArrayList<ingresTableDefinition>();

        while (mappingLineList.hasNext())
        {
            addMappingFileDefLine((ArrayList<String>) mappingLineList.next());
        }

        preparedInsertStatementList_ = new HashMap<String, PreparedStatement>();
        
        if (spatialWriter_)
        {
            try
            {
                // The grant runs as the user named by _USER_NAME; if it is refused, open only logs
                // a warning at level 1 and still succeeds.
                spatialCommand = "GRANT INSERT ON spatial_ref_sys TO " + ingresCommon.getKeywordValue(mappingFile_, logFile_, "_USER_NAME");
                Statement statement = ingresConnection_.createStatement();
                statement.execute(spatialCommand);
                statement.close();
            }
            catch (Exception ee)
            {
                logFile_.logMessageString("Ingres: cannot write to spatial_ref_sys, some operations may fail", 1);
            }
            
        }
    }

    public void abort() throws Exception
    {
        // Batched inserts not yet executed are never sent, while blocks already committed by
        // earlier intervals stay in the database.
        rollbackTransaction();
        ingresConnection_.close();
    }

	/**
	 * Called to close a file that was previously opened for writing or to
	 * finish writing features to the connection.
	 * 
	 * @throws Exception
	 *             if there are any failures during close
	 */
    public void close() throws Exception
    {
        // Returns quietly when open never got a connection.
        if (ingresConnection_ == null) return;
        try
        {
            // Sends pending batches and commits; finally closes the connection even when this
            // fails, and the failure is rethrown with the provider message.
            commitTransaction();
        }
        catch (Exception ee)
        {
            throw new Exception("Failed to close Ingres Connection. Provider error: " + ee.getMessage());
        }
        finally
        {
            ingresConnection_.close();
        }
    }

	/**
	 * Called to write an IFMEFeature to the current file.
	 * 
	 * @param feature
	 *            the feature to be written
	 * @throws Exception
	 *             if the feature was not created or an error has occurred.
	 */
    public void write(IFMEFeature feature) throws Exception
    {
        String fType = feature.getFeatureType();
        String fTemplateType = null;
        ingresTableDefinition currentTable = null;
        ingresTableDefinition newtable = null;
        String wMode = null;
        String fDBOperation = null;
        String fWhere = null;
        
        // A feature with fme_template_feature_type may name a table that has no def line; it then
        // borrows the settings of that template table.
        if (feature.attributeExists("fme_template_feature_type")) fTemplateType = feature.getStringAttribute("fme_template_feature_type");
        
        for (int ii = 0; ii < tableList_.size(); ii++)
        {
            // Exact name match; the loop does not stop early, so with duplicate names the last
            // match wins.
            if (fType.equals(tableList_.get(ii).getTableName())) currentTable = tableList_.get(ii);
        }
        if (currentTable == null)
        {
            // if data is coming from a multi-writer, then this data element will exist
            if (fTemplateType != null)
            {
                //We get the table that is in the actual database
                ingresTableDefinition bareTable = ingresCommon.introspect(fType, logFile_, ingresConnection_, false);
                //We get our "template" table, as defined in the mapping file 
                for (int ii = 0; ii < tableList_.size(); ii++)
                {
                    if (fTemplateType.equals(tableList_.get(ii).getTableName()))
                    {
                        //First of all we clone the template table
                        newtable = (ingresTableDefinition) tableList_.get(ii).clone();
                        // The clone keeps the template's settings under the feature's own table
                        // name.
                        newtable.setTableName(fType);
                        
                        //The clone takes its persisted state from the table in the database
                        newtable.setPersisted(bareTable.isPersisted());
                        
                        currentTable = newtable;
                        // Appended so that later features of this type are found by the first
                        // lookup loop.
                        tableList_.add(currentTable);
                    }
                }
            }
        }
        if (currentTable == null)
        {
            // Reached when the type has neither a def line nor a matching template.
            throw new Exception("Ingres Writer: could not find feature type '" + fType + "'");
        }
        
        // rows before the starting transaction are counted but not written
        if (rowsWritten_ == 0) startTransaction();

        // Trace with interval 1000 and start block 2: features 1 to 1000 are counted in block 0
        // and skipped; feature 1001 commits, moves to block 1 and is skipped; feature 2001
        // commits, moves to block 2 and is the first one written.
        if (rowsWritten_ >= transactionInterval_)
        {
            commitTransaction();
            rowsWritten_ = 0;
            currentTransaction_++;
        }
        
        // Skipped features still count toward the block so that block boundaries stay at the same
        // feature numbers.
        if (startTransaction_ > currentTransaction_)
        {
            rowsWritten_++;
            return;
        }
        
        // drop mode
        if (currentTable.isDrop())
        {
            // Logged because the drop happens even though earlier features were skipped.
            if (startTransaction_ > 0) logFile_.logMessageString("Ingres: Feature type '" + feature.getFeatureType() +"' dropped with Starting Feature set", 1); 
            
            try
            {
                Statement statement = ingresConnection_.createStatement() ;
                try
                {
                    // Tries the IF EXISTS form first and falls back to a plain DROP TABLE if that
                    // statement is rejected; a failing fallback is only logged.
                    statement.execute("DROP TABLE IF EXISTS " + currentTable.escapeTableName());
                }
                catch (Exception ee)
                {
                    try
                    {
                        statement.execute("DROP TABLE " + currentTable.escapeTableName());
                    }
                    catch (Exception eee)
                    {
                        logFile_.logMessageString(String.format("Ingres: Failed to drop table '%s': %s", currentTable.getTableName(), eee.getMessage()), 1);
                    }
                    
                }
                statement.close();
                // Marking the table unpersisted makes the create step below build it again;
                // clearing the drop flag stops later features of this table from dropping it
                // again.
                currentTable.setPersisted(false);
                currentTable.setDrop(false);
            }
            catch (Exception ee)
            {
                logFile_.logMessageString(String.format("Ingres: Failed to drop table '%s': %s", currentTable.getTableName(), ee.getMessage()), 2);
            }
        }

        // truncate mode
        if (currentTable.isTruncate())
        {
            if (startTransaction_ > 0) logFile_.logMessageString("Ingres: Feature type '" + feature.getFeatureType() +"' truncated with Starting Feature set", 1);
            try
            {
                Statement statement = ingresConnection_.createStatement();
                // MODIFY ... TO TRUNCATED empties the table in place. The flag is cleared only on
                // success, so after a failure the next feature of this table tries again.
                statement.execute("MODIFY " + currentTable.escapeTableName() + " TO TRUNCATED");
                statement.close();
                currentTable.setTruncate(false);
            }
            catch (Exception ee)
            {
                logFile_.logMessageString("Ingres: failed to truncate table: " + currentTable.getTableName(), 2);
            }
        }
        
        // create table if it doesn't exist already
        if (currentTable.isPersisted() == false)
        {
            Statement statement;
            // Adds a geometry column unless the table's type is ingres_null, using the coordinate
            // system of the first feature written to the table.
            if (!(currentTable.getGeometryType().equals("ingres_null"))) currentTable.addGeometryColumn(feature.getCoordSys(), coordSysMan_, ingresConnection_);
            String cmd = currentTable.buildCreateSQL(spatialWriter_, inlineSupport_);
            try
            {
                statement = ingresConnection_.createStatement();
                try
                {
                    statement.execute(cmd);
                }
                finally
                {
                    statement.close();
                }
                // The new table is committed at once, before it is introspected below.
                ingresConnection_.commit();
                // Re-reads the created table from the database so that the definition matches its
                // real columns.
                ingresTableDefinition newTable = ingresCommon.introspect(currentTable.getTableName(), logFile_, ingresConnection_, !spatialWriter_);
                
                //We issue this loop to replace the tableDefinition in tableList_
                for (int ii = tableList_.size() - 1; ii >= 0; ii--)
                {
                    // Replaces the old entry at the same position so that later features find the
                    // persisted definition.
                    if (tableList_.get(ii).getTableName().equals(newTable.getTableName()))
                    {
                        tableList_.remove(ii);
                        tableList_.add(ii, newTable);
                        break;
                    }
                }
                // Def-line settings are carried over before the introspected definition is used
                // for this feature.
                newTable.copySettingsFrom(currentTable);
                currentTable = newTable;
            }
            catch (Exception ee)
            {
                throw new Exception(String.format("Ingres failed to create table '%s': %s", fType, ee.getMessage()));
            }
            
        }
        // Choose a writer mode
        try 
        {
            // A missing or unreadable attribute leaves fDBOperation null; a null value also ends
            // up here, since toUpperCase then throws.
            fDBOperation = feature.getStringAttribute("fme_db_operation").toUpperCase();
        }
        catch (Exception ee) {}

        // A table in INSERT mode always inserts; for any other mode the feature's fme_db_operation
        // wins, e.g. table mode UPDATE with fme_db_operation delete gives DELETE.
        if (fDBOperation == null  || currentTable.getWriterMode().equals("INSERT"))
        {
            wMode = currentTable.getWriterMode();
        }
        else
        {
            wMode = fDBOperation;
        }

        try
        {
            // Kept as plain text and appended as the WHERE clause for update and delete.
            fWhere = feature.getStringAttribute("fme_where");
        }
        catch (Exception ee) {}
        
        String cGeometryType = currentTable.getGeometryType();// column geom type
        String fGeometryType = feature.getStringAttribute("ingres_type"); //feature geom type
        int fMajorGeometryType = feature.getGeometryType(); //major geom type 
        
        // A feature is discarded only when both types are known, the column is not the generic
        // ingres_geometry, the names differ and the major type disagrees: e.g. a column whose type
        // contains multipoint with a major type other than 1. A column type that contains none of
        // multipoint, multiline or multipolygon never discards here.
        if (cGeometryType != null && fGeometryType != null && !cGeometryType.equalsIgnoreCase("ingres_geometry") && !fGeometryType.equalsIgnoreCase(cGeometryType) &&
                ((cGeometryType.contains("multipoint") && fMajorGeometryType != 1) ||
                (cGeometryType.contains("multiline") && fMajorGeometryType != 2) ||
                (cGeometryType.contains("multipolygon") && fMajorGeometryType != 4)))
        {
            logFile_.logMessageString("Ingres: Feature type does not match geometry column type, discarding feature of type " + fGeometryType, 1);
            // Discarded features still count toward the transaction block.
            rowsWritten_++;
            return;
        }
        
        if (wMode.equals("INSERT"))
        {
            PreparedStatement pStatement = null;

            // Built once per table; later features only rebind values.
            if (preparedInsertStatementList_.containsKey(currentTable.getTableName()))
            {
                pStatement = preparedInsertStatementList_.get(currentTable.getTableName());
            }
            else
            {
                // Example: for columns name and geom with srid 4326 the two lists become the
                // escaped names "name, geom" and "?, GeomFromWKB(?, 4326)".
                String insertCommand = "INSERT INTO " + currentTable.escapeTableName() + " (%s) VALUES (%s)";
                String names = "";
                String placeholders = "";
                boolean commas = false;
                for (int i = 0; i < currentTable.getColumns().size(); i++)
                {
                    ingresColumnDefinition preparedColumn = currentTable.getColumns().get(i);
                    
                    // OID columns are left out of both lists.
                    if (preparedColumn.isOID() == false)
                    {
                        if (commas)
                        {
                            placeholders += ", ";
                            names += ", ";

                        }
                        commas = true;
                        
                        names += preparedColumn.escapeName();
                        
                        if (preparedColumn.isGeometry())
                        {
                            placeholders += "GeomFromWKB(?";
                            // An srid of -1 leaves the srid argument out of GeomFromWKB.
                            if (preparedColumn.getSrid() != -1)
                            {
                                placeholders += ", " + preparedColumn.getSrid() + ")";
                            }
                            else
                            {
                                placeholders += ")";
                            }

                        }
                        else placeholders += "?";
                        
                        
                    }
                }
                
                insertCommand = String.format(insertCommand, names, placeholders);
                    
                pStatement = ingresConnection_.prepareStatement(insertCommand);
                preparedInsertStatementList_.put(currentTable.getTableName(), pStatement);
                
                
            }
            // Binds this feature's values to the statement, which must happen before execute or
            // addBatch.
            currentTable.prepareTable(feature, pStatement, false, false, logFile_, fmeGeometryTools_);
            
            try
            {
                if (batchInserts_ == false)
                {
                    pStatement.execute();
                }
                else
                {
                    // With batching, provider errors for this row only surface later, when
                    // commitTransaction runs executeBatch.
                    pStatement.addBatch();
                    if (currentTable.hasInserts() == false)
                    {
                        // Marks the table so that commitTransaction runs its batch.
                        currentTable.setInserts(true);
                    }
                }
                rowsWritten_++;
            }
            catch (Exception ee)
            {
                throw new Exception("Ingres: writer insert failed. Provider error: " + ee.getMessage());
            }
        }
        else if (wMode.equals("UPDATE"))
        {
            // Counted before the statement runs, so a feature with nothing to update still counts.
            rowsWritten_++;
            PreparedStatement pStatement = null;
            String updateCommand = "";
                       
            try 
            {
                updateCommand = currentTable.getUpdateSQL(feature);
            }
            catch (ingresTableDefinition.NothingToUpdateException ee)
            {
                //There is nothing to update, so the statement is not executed
               return; 
            }
            
            // An explicit fme_where takes precedence over update key columns; the statement is
            // prepared for this feature and closed afterwards.
            if (fWhere != null)
            {
                updateCommand += " WHERE " + fWhere;
                pStatement = ingresConnection_.prepareStatement(updateCommand);
                try
                {
                    currentTable.prepareTable(feature, pStatement, true, true, logFile_, fmeGeometryTools_);
                    pStatement.execute();
                }
                catch (Exception ee)
                {
                    throw new Exception("Ingres: writer update failed", ee);
                }
                finally
                {
                    pStatement.close();
                }
            }
            else
            {
                if (currentTable.getUpdateColumns().size() > 0)
                {
                    // Example: key columns a and b give " WHERE a = ? AND b = ?" with escaped
                    // names.
                    updateCommand += " WHERE ";
                    for (int i = 0; i < currentTable.getUpdateColumns().size(); i++)
                    {
                        ingresColumnDefinition updateColumn = currentTable.getUpdateColumns().get(i);
                        updateCommand += updateColumn.escapeName() + " = ?";
                        if (i + 1 < currentTable.getUpdateColumns().size())
                        {
                            updateCommand += " AND ";
                        }
                    }
                    pStatement = ingresConnection_.prepareStatement(updateCommand);
                    try
                    {
                        int updatedColumn = currentTable.prepareTable(feature, pStatement, true, true, logFile_, fmeGeometryTools_);
                        // The first key placeholder follows the SET parameters: e.g. 5 columns and
                        // a return value of 2 give index 4, so keys bind at 4, 5 and so on.
                        int where = currentTable.getColumns().size() + 1 - updatedColumn;

                        for (int i = 0; i < currentTable.getUpdateColumns().size(); i++)
                        {
                            currentTable.getUpdateColumns().get(i).prepare(feature, pStatement, i + where, logFile_, fmeGeometryTools_);
                        }
                        pStatement.execute();
                    }
                    catch (Exception ee)
                    {
                        throw new Exception("Ingres: writer update failed", ee);
                    }
                    finally
                    {
                        pStatement.close();
                    }
                }
                else
                {
                    // An update needs either fme_where or update key columns.
                    throw new Exception("Ingres: WRITER update and delete mode requires fme_where");
                }
            }
        }
        else if (wMode.equals("DELETE"))
        {
            rowsWritten_++;
            if (fWhere != null )
            {
                String deleteCommand = "DELETE FROM " + currentTable.escapeTableName() + " WHERE " + fWhere;
                try
                {
                    Statement statement = ingresConnection_.createStatement();
                    try
                    {
                        statement.execute(deleteCommand);
                    }
                    finally
                    {
                        statement.close();
                    }
                }
                catch (Exception ee)
                {
                    // A failed delete is only logged at level 2, while a failed update aborts the
                    // write.
                    logFile_.logMessageString("Couldn't delete from '" + currentTable.getTableName() + "' with WHERE clause '" + fWhere + "'", 2);
                }
            }
            else
            {
                throw new Exception("Ingres: WRITER update and delete mode requires fme_where");
            }
        }        
        else
        {
            // Reached for any mode other than INSERT, UPDATE or DELETE.
            throw new Exception("Ingres Writer Mode '" + writerMode_ + "' is not supported");
        }
    }

    /**
	 * Returns the writer ID unique within session.
	 */
    public int id()
    {
        return kFeatureWriterId;
    }

    /**
     * Called to indicate to the writer to commit the current transaction.
     */
    public void commitTransaction() throws Exception
    {
        // Logs the feature count at the end of the current block, e.g. block 2 with interval 1000
        // logs 3000.
        logFile_.logMessageString("Ingres: committing feature " + (currentTransaction_+1) * transactionInterval_,0 );

        try 
        {
            // Executes the pending batch of each table that has one and clears its flag, so an
            // empty statement is never sent.
            for (int i = 0; i < tableList_.size(); i++)
            {
                ingresTableDefinition preparedTable = tableList_.get(i);
                if (preparedInsertStatementList_.containsKey(preparedTable.getTableName()))
                {
                    if (preparedTable.hasInserts())
                    {
                        PreparedStatement pStatement = preparedInsertStatementList_.get(preparedTable.getTableName());
                        pStatement.executeBatch();
                        
                        preparedTable.setInserts(false);
                    }
                }
            }
        }
        catch (Exception ee)
        {
            logFile_.logMessageString("Ingres: One or more features were not saved. Provider error: ", 1);
            logFile_.logMessageString("Reason for failure '" + ee.getMessage() + "'", 0);
            // The error is logged and rethrown, so the commit below does not run.
            throw new Exception("Ingres: One or more features were not saved. Provider error: " + ee.getMessage());
        }
        try
        {
            // Skips the commit if the connection is already closed.
            if (ingresConnection_.isClosed() == false) ingresConnection_.commit();
        }
        catch (Exception ee)
        {
            throw new Exception("Ingres: commit failed. Provider error: " + ee.getMessage());
        }
    }


	/**
	 * Called to indicate to the writer to start a new transaction. Nothing
	 * needs to be done here.
	 */
    public void startTransaction() throws Exception
    {
    }


	/**
	 * Called to indicate to the writer to rollback all work done within the
	 * current transaction.
	 */
    public void rollbackTransaction() throws Exception
    {
        // Discards everything since the last commit, including the statements of batches already
        // executed.
        ingresConnection_.rollback();
    }

    /**
     * Turns one def line into a table definition: index 1 holds the table name, and the entries
     * from index 2 form key and value pairs. Needs the connection and the writer keywords that
     * open reads before it is called.
     */
    public void addMappingFileDefLine(ArrayList<String> currentline) throws Exception
    {

        String fName = null;
        String key = null;
        String value = null;
        
        fName = currentline.get(1);
                
        // Introspected now, so the definition reflects the table as it exists in the database; the
        // result is added to tableList_ before the settings are applied.
        ingresTableDefinition currentTable = ingresCommon.introspect(fName, logFile_, ingresConnection_, !spatialWriter_);
        
        tableList_.add(currentTable);
        currentTable.setSpatialColumnName(spatialColumnName_);
        
        // Stops at size-1 so that each key has a value; an odd trailing entry is ignored.
        for (int i = 2; i < currentline.size()-1; i+=2)
        {
            key = currentline.get(i);
            value = currentline.get(i+1);
            
            // Checked first: any pair whose value is a known FME type is taken as an attribute
            // type mapping, whatever its key.
            if (ingresColumnDefinition.FMEToIngresType(value) != null)
            {
                // FME Type Mapping Line
                currentTable.setFMEType(key, value);
            }
            else if (key.equals("ingres_drop_table")) 
            {
                currentTable.setDrop(value.toLowerCase().equals("yes")); //drops it during write loop
            }
            else if (key.equals("ingres_truncate_table")) 
            {
                currentTable.setTruncate(value.toLowerCase().equals("yes")); //truncates it during write loop
            }
            else if (key.equals("ingres_create_with_oids")) 
            {
                // On old servers the option is ignored and only a warning is logged.
                if (oldIngres_) logFile_.logMessageString("Ingres: OID creation not supported with your version of Ingres", 1);
                else
                {
                    currentTable.setCreateOIDColumn(value.toLowerCase().equals("yes")); //creates it during write loop

                }
            }
            else if (key.equals("ingres_mode"))
            {
                // INHERIT_FROM_WRITER takes _WRITER_MODE from open; any other value is stored as
                // given.
                if (value.toUpperCase().equals("INHERIT_FROM_WRITER")) currentTable.setWriterMode(writerMode_);
                else currentTable.setWriterMode(value);
            }
            else if (key.equals("ingres_spatial_column"))
            {
                currentTable.setSpatialColumnName(value);
            }
            else if (key.toUpperCase().endsWith("UPDATE_KEY_COLUMNS"))
            {
                currentTable.setUpdateColumns(value);
            }
            else if (key.equalsIgnoreCase("ingres_type"))
            {
                // With generic geometry on, every type except ingres_null becomes ingres_geometry,
                // which the geometry check in write never rejects.
                if (genericGeometry_ && !value.equalsIgnoreCase("ingres_null")) currentTable.setGeometryType("ingres_geometry");
                else currentTable.setGeometryType(value);
            }
            else if (key.equalsIgnoreCase("ingres_inline_size"))
            {
                // Integer.parseInt throws on a non-numeric value, failing open.
                currentTable.setInlineSize(Integer.parseInt(value));
            }
            else if (key.equalsIgnoreCase("ingres_table_page_size"))
            {
                currentTable.setPageSize(Integer.parseInt(value));
            }
            else if (key.equalsIgnoreCase("ingres_data_compression"))
            {
                currentTable.setDataCompression((value.equalsIgnoreCase("YES")));
            }
        }
        
    }
    
    /**
     * Returns whether this writer supports writing more than one file to the current mapping file.
     * @return true if the writer writes more than one file to the current mapping file, false otherwise.
     */
    public boolean multiFileWriter()
    {
        // Always false, for both the Ingres and VectorWise writers.
        return false;
    }
}
