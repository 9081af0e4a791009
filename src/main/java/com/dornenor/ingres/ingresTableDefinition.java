/*
 * Describes one Ingres table for the writer, holding its name, an ordered list of column
 * definitions and its options, and turns that into SQL. addGeometryColumn replaces any geometry
 * column with one whose SRID it finds in or adds to spatial_ref_sys, buildCreateSQL emits CREATE
 * TABLE text and getUpdateSQL an UPDATE ... SET list. prepareTable binds a feature's values by
 * walking the same column list, so parameter positions depend on column order and on which columns
 * each method skips.
 */
package com.dornenor.ingres;

import COM.safe.fmeobjects.IFMECoordSysManager;
import COM.safe.fmeobjects.IFMEFeature;
import COM.safe.fmeobjects.IFMEGeometryTools;
import COM.safe.fmeobjects.IFMELogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * clone builds a new instance instead of calling super.clone, copies every field and fills a new
 * column list with each column's own clone, so adding or removing columns on the copy leaves this
 * list alone.
 */
public final class ingresTableDefinition implements Cloneable
{
	private String tableName_ = null;
	private ArrayList<ingresColumnDefinition> columns_ = null;
	/**
	 * When true, buildCreateSQL returns null instead of CREATE TABLE text.
	 */
	private boolean persisted_ = false;
	private boolean truncate_ = false;
	private boolean drop_ = false;
	private boolean createOIDColumn_ = false;
	private String spatialColumnName_ = "shape";
	private String writerMode_ = "INSERT";
	private boolean inserts_ = false;
	private String geometryType_ = null;
	private boolean selectQuery_ = false;
	

	/**
	 * inlineSize_ becomes the parenthesized geometry length in buildCreateSQL, pageSize_ the
	 * PAGE_SIZE value, and dataCompression_ adds COMPRESSION=(DATA).
	 */
	private int inlineSize_ = 2048;
	private int pageSize_ = 8192;
	private boolean dataCompression_ = true;
	
	@Override
	public Object clone() 
	{
		ingresTableDefinition clone = new ingresTableDefinition(getTableName());
		ArrayList<ingresColumnDefinition> cols = new ArrayList<ingresColumnDefinition>();
		
		clone.setCreateOIDColumn(isCreateOIDColumn());
		clone.setDrop(isDrop());
		clone.setInserts(hasInserts());
		clone.setSelectQuery(isSelectQuery());
		clone.setSpatialColumnName(getSpatialColumnName());
		clone.setGeometryType(getGeometryType());
		clone.setPersisted(isPersisted());
		clone.setTableName(getTableName());
		clone.setTruncate(isTruncate());
		clone.setWriterMode(getWriterMode());
		clone.setPageSize(getPageSize());
		clone.setInlineSize(getInlineSize());
		clone.setDataCompression(isDataCompression());
		
		for (int i = 0; i < columns_.size(); i++)
		{
			cols.add((ingresColumnDefinition)columns_.get(i).clone());
		}
		clone.overrideColumns(cols);
		
		return(clone);
	}
	
	
	public int getInlineSize() 
	{
		return inlineSize_;
	}


	public void setInlineSize(int inlineSize) 
	{
		this.inlineSize_ = inlineSize;
	}


	public int getPageSize() 
	{
		return pageSize_;
	}


	public void setPageSize(int pageSize) 
	{
		this.pageSize_ = pageSize;
	}


	public boolean isDataCompression() 
	{
		return dataCompression_;
	}


	public void setDataCompression(boolean dataCompression) 
	{
		this.dataCompression_ = dataCompression;
	}


	public boolean isSelectQuery()
	{
		return selectQuery_;
	}


	public void setSelectQuery(boolean selectQuery) 
	{
		this.selectQuery_ = selectQuery;
	}


	public boolean hasInserts() 
	{
		return inserts_;
	}


	public void setInserts(boolean inserts) 
	{
		this.inserts_ = inserts;
	}


	public String getWriterMode() 
	{
		return writerMode_;
	}


	public void setWriterMode(String writerMode) 
	{
		this.writerMode_ = writerMode;
	}


	public String getSpatialColumnName() 
	{
		return spatialColumnName_;
	}


	public void setSpatialColumnName(String spatialColumnName) 
	{
		this.spatialColumnName_ = spatialColumnName;
	}


	public boolean isCreateOIDColumn() 
	{
		return createOIDColumn_;
	}


	public void setCreateOIDColumn(boolean createOIDColumn) 
	{
		this.createOIDColumn_ = createOIDColumn;
	}


	public boolean isTruncate() 
	{
		return truncate_;
	}


	public void setTruncate(boolean truncate) 
	{
		this.truncate_ = truncate;
	}


	public boolean isDrop() 
	{
		return drop_;
	}


	public void setDrop(boolean drop) 
	{
		this.drop_ = drop;
	}


	public boolean isPersisted() 
	{
		return persisted_;
	}


	public void setPersisted(boolean persisted) 
	{
		this.persisted_ = persisted;
	}


	/**
	 * The column list starts empty rather than null, so addColumn and the lookups work right after
	 * construction.
	 */
	public ingresTableDefinition(String tableName)
	{
		this.tableName_ = tableName;
		columns_ = new ArrayList<ingresColumnDefinition>();
	}
	
	
	/**
	 * Keeps the caller's list object itself, so later changes through either reference affect
	 * both.
	 */
	public void overrideColumns(ArrayList<ingresColumnDefinition> columns)
	{
		columns_ = columns;
	}
	
	
	public void addColumn(ingresColumnDefinition def)
	{
		columns_.add(def);
	}
	
	
	public ArrayList<ingresColumnDefinition> getColumns()
	{
		return(columns_);
	}
	
	
	public String getTableName()
	{
		return(tableName_);
	}
	
	
	/**
	 * Wraps the name in double quotes, e.g. roads becomes "roads", as used in the CREATE TABLE and
	 * UPDATE text.
	 */
	public String escapeTableName()
	{		
		return("\"" + tableName_ + "\"");
	}
	
	
	public void setTableName(String tableName)
	{
		this.tableName_ = tableName;
	}
	
	
	public void setGeometryType(String geometryType)
	{
		geometryType_ = geometryType;
	}
	
	
	public String getGeometryType()
	{
		return(geometryType_);
	}
	
	
	/*
	 * For creating brand new tables, we have to add in the geometry information to the table (if there is a geometry)
	 */
	public void addGeometryColumn(String crs, IFMECoordSysManager mgr, Connection conn) throws Exception
	{
		ingresColumnDefinition gDef = null;
		String ogcDef = null;
		
		// Walks backwards so removing an entry does not shift entries still to be checked;
		// afterwards the column added below is the only geometry column.
		for (int i = columns_.size() - 1; i >= 0; i--)
		{
			if (columns_.get(i).isGeometry())
			{
				columns_.remove(i);
			}
		}
		
		gDef = new ingresColumnDefinition();
		gDef.setName(spatialColumnName_);
		gDef.setFMEType(geometryType_);
		gDef.setGeometry(true);
		
		// Fetched up front because both the LIKE search and the new-row insert below use it.
		ogcDef = mgr.getCoordSysAsOGCDef(crs);
		boolean foundSRS = false;
		// An empty CRS gets SRID -1, which buildCreateSQL and getUpdateSQL read as no SRID to
		// write.
		if (crs.equals(""))
		{
			gDef.setSrid(-1);
			foundSRS = true;
		}
		else if (crs.startsWith("EPSG"))
		{
			// "EPSG:4326" becomes 4326; a CRS such as "EPSG4326" keeps its letters after
			// replaceAll, so parseInt throws NumberFormatException.
			int epsgNumber = Integer.parseInt(crs.replaceAll("EPSG:", ""));
			Statement st = conn.createStatement();
			try
			{
				ResultSet rs = st.executeQuery("SELECT srid FROM spatial_ref_sys WHERE auth_srid = " + epsgNumber + " AND auth_name = 'EPSG'");
				if (rs.next())
				{
					gDef.setSrid(rs.getInt(1));
					foundSRS = true;
				}
				rs.close();
			}
			finally
			{
				st.close();
			}
		}
				
		// Reached for non-EPSG systems and for EPSG codes with no row; the pattern "%" + ogcDef +
		// "%" matches any srtext containing the OGC definition.
		if (!foundSRS)
		{
			PreparedStatement st = conn.prepareStatement("SELECT srid, auth_srid, auth_name FROM spatial_ref_sys WHERE srtext LIKE ?");
			try
			{
				st.setString(1, "%" + ogcDef + "%");
				ResultSet rs = st.executeQuery();
				if (rs.next())
				{
					gDef.setSrid(rs.getInt(1));
					foundSRS = true;
				}
				rs.close();
			}
			finally
			{
				st.close();
			}
		}
		
		if (!foundSRS)
		{
			// The new SRID is one above the largest present; MAX over an empty table yields SQL
			// NULL, which getInt reads as 0, so the first SRID written is 1.
			int newID = -1;
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("SELECT MAX(srid) from spatial_ref_sys");
			if (rs.next())
			{
				newID = rs.getInt(1);
				newID++;
			}
			else
			{
				throw new Exception("Failed to find a new SRID");
			}

			rs.close();
			st.close();
			PreparedStatement insert = conn.prepareStatement("INSERT INTO spatial_ref_sys (srid, srtext) VALUES (?, ?)");
			try
			{
				insert.setInt(1, newID);
				insert.setString(2, ogcDef);
				insert.execute();
			}
			finally
			{
				insert.close();
			}
			gDef.setSrid(newID);
		}
		
		addColumn(gDef);
	}

	
	/**
	 * Returns the first geometry column or null; after addGeometryColumn there is exactly one.
	 */
	public ingresColumnDefinition getGeometryColumn()
	{
		for (int i = 0; i < columns_.size(); i++)
		{
			if (columns_.get(i).isGeometry())
			{
				return(columns_.get(i));
			}
		}
		
		return(null);
	}
	
	
	public ingresColumnDefinition getOIDColumn()
	{
		for (int i = 0; i < columns_.size(); i++)
		{
			if (columns_.get(i).isOID())
			{
				return(columns_.get(i));
			}
		}
		
		return(null);
	}
	
	
	/**
	 * Picks the name of the generated identity column: with columns "ingres_oid" and
	 * "INGRES_OID_1", the scan moves to ingres_oid_1, restarts, hits INGRES_OID_1 and returns
	 * "ingres_oid_2".
	 */
	private String fixOidName()
	{
		String oidName = "ingres_oid";
		String baseName = oidName;
		int ndx = 0;
		int append = 0;
		// The scan restarts from the first column after each rename, so the returned name is
		// unique even when "ingres_oid" and "ingres_oid_1" both already exist. The comparison
		// ignores case and passes over the table's own OID column.
		while (ndx < columns_.size())
		{
			if (!columns_.get(ndx).isOID() && oidName.equalsIgnoreCase(columns_.get(ndx).getName()))
			{
				append++;
				oidName = baseName + "_" + append;
				ndx = 0;
			}
			else
			{
				ndx++;
			}
		}
		return(oidName);
	}
	
	
	/**
	 * e.g. table roads with two columns typed T1 and T2 and compression on gives: CREATE TABLE
	 * "roads" ( c1 T1, c2 T2) WITH PAGE_SIZE=8192, COMPRESSION=(DATA), where c1 and c2 are the
	 * escaped column names.
	 */
	public String buildCreateSQL(boolean useGeometry, boolean useGeometryLength) throws Exception
	{
		String create = "CREATE TABLE ";
		String typeStr = null;
		boolean started = false;
		
		// A table that already exists yields null, so callers must check before executing.
		if (isPersisted())
		{
			return(null);
		}
		
		create = create + escapeTableName() + " ( ";
		
		for (int i = 0; i < columns_.size(); i++)
		{
			ingresColumnDefinition col = columns_.get(i);
			typeStr = col.getFMEType(true);
			// A column whose type string is null is left out entirely, with no comma for it.
			if (typeStr != null) 
			{
				if (useGeometry || !col.isGeometry())
				{
					if (started)
					{
						create = create + ", ";
					}
					started = true;
					create = create + col.escapeName() + " " + typeStr;
					if (col.isGeometry() && useGeometryLength)
					{
						create = create + "(" + inlineSize_ + ")";
					}
					// SRID -1 writes no SRID clause; 4326 appends " SRID 4326".
					if (col.isGeometry() && (col.getSrid() != -1))
					{
						create = create + " SRID " + col.getSrid();
					}
				}
			}
		}
		
		// For table roads the sequence is named roads_oid_seq.
		if (isCreateOIDColumn())
		{
			// The comma is left out when no column came before it.
			create = create + (started ? ", " : "") + "\"" + fixOidName() + "\" INT GENERATED ALWAYS AS \"" + tableName_ + "_oid_seq\" IDENTITY NOT NULL ";
		}
		create = create + ") WITH PAGE_SIZE=" + getPageSize();
		if (isDataCompression())
		{
			create = create + ", COMPRESSION=(DATA)";
		}
		return(create);
	}
	
	
	/**
	 * Matches names case-sensitively, unlike getColumn, so "Name" against a column "name" adds a
	 * new column instead of updating it.
	 */
	public void setFMEType(String colName, String fmeType) throws Exception
	{
		ingresColumnDefinition col = null;
		
		for (int i = 0; i < columns_.size(); i++)
		{
			col = columns_.get(i);
			if (col.getName().equals(colName))
			{
				col.setFMEType(fmeType);
				return;
			}
		}
		
		/*
		 * If we got here, create it right now. This is for using an existing table whereby we could not 
		 * create the column list before hand.
		 */
		col = new ingresColumnDefinition();
		col.setName(colName);
		col.setType(ingresColumnDefinition.FMEToIngresType(fmeType));
		col.setFMEType(fmeType);
		columns_.add(col);
	}
	
	
	public ingresColumnDefinition getColumn(String colName)
	{
		for (int i = 0; i < columns_.size(); i++)
		{
			if (columns_.get(i).getName().toLowerCase().equals(colName.toLowerCase()))
			{
				return(columns_.get(i));
			}
		}
		
		return(null);
	}
	
	
	/*
	 * When updating an existing table using an update or update/insert operation, we need to know which
	 * columns need to have an update statement run against them. The update columns are specified as a comma
	 * separated list.
	 * 
	 */
	public void setUpdateColumns(String columns) throws Exception
	{
		ingresColumnDefinition col = null;
		String[] updateCols = null;
		
		if (columns == null)
		{
			return;
		}
		
		// "id, code" splits to "id" and " code", which are trimmed before lookup; an empty string
		// yields one empty name, which throws unless a column has that name. Columns marked before
		// a failing name stay marked.
		updateCols = columns.split(",");
		
		for (int i = 0; i < updateCols.length; i++)
		{
			col = getColumn(updateCols[i].trim());
			if (col == null)
			{
				throw new Exception("Invalid column name '" + updateCols[i] + "', not found");
			}
			col.setUpdateColumn(true);
		}
	}
	
	
	/*
	 * Returns the columns that are to be used in the update statements. They are sorted in
	 * the order that they appear in the table.
	 */
	public ArrayList<ingresColumnDefinition> getUpdateColumns()
	{
		ArrayList<ingresColumnDefinition> updateCols = new ArrayList<ingresColumnDefinition>();
		ingresColumnDefinition col = null;
		
		for (int i = 0; i < columns_.size(); i++)
		{
			col = columns_.get(i);
			if (col.isUpdateColumn())
			{
				updateCols.add(col);
			}
		}
		
		return(updateCols);
	}
	
	
	/**
	 * Only sets update flags and never clears them; a name in prevTable with no matching column
	 * here makes getColumn return null and the call throws NullPointerException. The writer mode
	 * is the only other setting copied.
	 */
	public void copySettingsFrom(ingresTableDefinition prevTable)
	{
		/*
		 * Persisted tables need their update columns set correctly and the writer mode.
		 */
		for (int i = 0; i < prevTable.getUpdateColumns().size(); i++)
		{
			getColumn(prevTable.getUpdateColumns().get(i).getName()).setUpdateColumn(true);
		}
		
		writerMode_ = prevTable.getWriterMode();
	}
	
	
	public final class NothingToUpdateException extends Exception {}
	
	
	/**
	 * Builds only the SET part, with no WHERE clause, leaving out OID columns, update-flagged
	 * columns and columns the feature lacks. E.g. columns a, b (update-flagged) and geometry shape
	 * with SRID 4326, feature has a and shape: UPDATE "t" SET a = ?, shape = GeomFromWKB(?, 4326).
	 */
	public String getUpdateSQL(IFMEFeature feature) throws NothingToUpdateException
	{
		String updateSQL = "UPDATE " + escapeTableName() + " SET ";
		ingresColumnDefinition col = null;
		boolean started = false;
		
		for (int i = 0; i < getColumns().size(); i++)
		{
			col = getColumns().get(i);
			if (!col.isOID() && !col.isUpdateColumn() && feature.attributeExists(col.getName()))
			{
				if (started)
				{
					updateSQL += ", ";
				}
				started = true;
				
				// Column names are escaped, as in buildCreateSQL.
				updateSQL += col.escapeName() + " = ";
				if (col.isGeometry())
				{
					updateSQL += "GeomFromWKB(?";
					if (col.getSrid() != -1)
					{
						updateSQL += ", " + col.getSrid() + ")";
					}
					else
					{
						updateSQL += ")";
					}
				}
				else
				{
					updateSQL += "?";
				}
			}
		}
		
		if (!started)
		{
			throw new NothingToUpdateException();
		}
		else
		{
			return(updateSQL);
		}
	}
	
	
	/**
	 * Binds each remaining column to parameter i + 1 - colSkip, keeping positions dense: columns
	 * [oid, a, b] bind a to 1 and b to 2. Returns the number of skipped columns.
	 */
	public int prepareTable(IFMEFeature feature, PreparedStatement insertStmt, boolean skipUpdateColumns, 
			boolean onlyNonNull, IFMELogFile logFile, IFMEGeometryTools geomTools) throws Exception
	{
		ingresColumnDefinition col = null;
		int colSkip = 0;
		
		for (int i = 0; i < getColumns().size(); i++)
		{
			col = getColumns().get(i);
			
			if (col.isOID())
			{
				colSkip++;
				continue;
			}
			
			if (skipUpdateColumns && col.isUpdateColumn())
			{
				colSkip++;
				continue;
			}
			
			// With skipUpdateColumns and onlyNonNull both true, the bound columns are exactly the
			// SET columns getUpdateSQL builds for the same feature, in the same order, so the two
			// stay aligned.
			if (onlyNonNull && !feature.attributeExists(col.getName()))
			{
				colSkip++;
				continue;
			}
			
			col.prepare(feature, insertStmt, (i + 1 - colSkip), logFile, geomTools);
		}
		
		return(colSkip);
	}
	
}
