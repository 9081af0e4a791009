package com.dornenor.ingres;

import COM.safe.fmeobjects.IFMEFeature;
import COM.safe.fmeobjects.IFMEGeometry;
import COM.safe.fmeobjects.IFMEGeometryTools;
import COM.safe.fmeobjects.IFMELogFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Describes one Ingres column as introspected or written, including its spatial reference details
 * when it holds geometry.
 */
final public class ingresColumnDefinition {

  // Column data properties
  private String name_ = null;
  private String type_ = null;
  private String FMEType_ = null;
  private int length_ = 0;
  private int scale_ = 0;
  private int srid_ = -1;
  private String authName_ = null;
  private int authSrid_ = -1;
  private String srsWKT_ = null;
  private boolean geometry_ = false;
  private boolean isOID_ = false;
  private boolean updateColumn_ = false;

  /**
   * Copies this column definition
   */
  public Object clone() {
    // Copies every field one by one, so a field added to the class must also be added here or
    // clones will silently keep its default.
    ingresColumnDefinition col = new ingresColumnDefinition();
    col.authName_ = authName_;
    col.authSrid_ = authSrid_;
    col.FMEType_ = FMEType_;
    col.geometry_ = geometry_;
    col.isOID_ = isOID_;
    col.length_ = length_;
    col.name_ = name_;
    col.scale_ = scale_;
    col.srid_ = srid_;
    col.srsWKT_ = srsWKT_;
    col.type_ = type_;
    col.updateColumn_ = updateColumn_;
    return col;
  }

  /**
   * Used to indicate when a column should be updated during an update operation
   */
  public boolean isUpdateColumn() {
    return updateColumn_;
  }

  /**
   * Sets flag used to indicate when a column should be updated during an update operation
   */
  public void setUpdateColumn(boolean updateColumn) {
    updateColumn_ = updateColumn;
  }

  /**
   * Gets the authority name of the column, if set
   */
  public String getAuthName() {
    return authName_;
  }

  /**
   * Sets the authority name of the column, if present
   */
  public void setAuthName(String authName) {
    authName_ = authName;
  }

  /**
   * Gets the authority code of the column, if set
   */
  public int getAuthSrid() {
    return authSrid_;
  }

  /**
   * Sets the authority code of the column, if present
   */
  public void setAuthSrid(int authSrid) {
    authSrid_ = authSrid;
  }

  /**
   * Gets the WKT of the column, if set
   */
  public String getSrsWKT() {
    return srsWKT_;
  }

  /**
   * Sets the WKT of the column, if present
   */
  public void setSrsWKT(String srsWKT) {
    srsWKT_ = srsWKT;
  }

  /**
   * Gets the FME native type for this column
   */
  public String getFMEType() {
    return FMEType_;
  }

  /**
   * Gets the FME native type for this column
   * @param standard if true,we return ANSI standard names
   */
  public String getFMEType(boolean standard) throws Exception {
    // Only rewrites the name when standard names are asked for; unmatched or null types fall
    // through and come back unchanged.
    if (standard && FMEType_ != null) {
      if (FMEType_.startsWith("number")) {
        // For example "number(10,2)" becomes "decimal(10,2)".
        return FMEType_.replaceAll("number", "decimal");
      }
      if (FMEType_.startsWith("long")) {
        // For example "longvarchar" becomes "long varchar".
        return FMEType_.replace("long", "long ");
      }
      if (FMEType_.equals("ingres_point")) {
        return "point";
      }
      if (FMEType_.equals("ingres_line")) {
        return "linestring";
      }
      if (FMEType_.equals("ingres_polygon")) {
        return "polygon";
      }
      if (FMEType_.equals("ingres_multipoint")) {
        return "multipoint";
      }
      if (FMEType_.equals("ingres_multiline")) {
        return "multilinestring";
      }
      if (FMEType_.equals("ingres_multipolygon")) {
        return "multipolygon";
      }
      if (FMEType_.equals("ingres_geometrycollection")) {
        return "geometrycollection";
      }
      if (FMEType_.equals("ingres_geometry")) {
        return "geometry";
      }
      if (FMEType_.equals("bool")) {
        return "boolean";
      }
      if (FMEType_.equals("timestamptz")|| FMEType_.equals("timetz")) {
        // For example "timestamptz" becomes "timestamp with time zone".
        return FMEType_.replace("tz", " with time zone");
      }
    }
    return FMEType_;
  }

  /**
   * Sets the FME native type for this column
   */
  public void setFMEType(String FMEType) {
    FMEType_ = FMEType;
  }

  /**
   * Gets whether this is the OID column
   */
  public boolean isOID() {
    return isOID_;
  }

  /**
   * Sets whether this is the OID column
   */
  public void setOID(boolean isOID) {
    isOID_ = isOID;
  }

  /**
   * Gets the column's name
   */
  public String getName() {
    return name_;
  }

  /**
   * Gets this column's escaped name
   */
  public String escapeName() {
    // Wraps the name in double quotes without doubling any quote already inside the name.
    return "\"" + name_ + "\"";
  }

  /**
   * Sets the column's name
   */
  public void setName(String name) {
    name_ = name;
  }

  /**
   * Gets the Ingres type backing this column
   */
  public String getType() {
    return type_;
  }

  /**
   * Sets the Ingres type backing this column
   */
  public void setType(String type) {
    type_ = type;
  }

  /**
   * Gets the Ingres length of this column
   */
  public int getLength() {
    return length_;
  }

  /**
   * Sets the length of this column
   */
  public void setLength(int length) {
    length_ = length;
  }

  /**
   * Gets the Ingres scale of this column
   */
  public int getScale() {
    return scale_;
  }

  /**
   * Sets the scale of this column
   */
  public void setScale(int scale) {
    scale_ = scale;
  }

  /**
   * Gets the SRID of this column
   */
  public int getSrid() {
    return srid_;
  }

  /**
   * Sets the SRID of this column
   */
  public void setSrid(int srid) {
    srid_ = srid;
  }

  /**
   * Gets whether the column supports geometry
   */
  public boolean isGeometry() {
    return geometry_;
  }

  /**
   * Sets whether the column supports geometry
   */
  public void setGeometry(boolean geometry) {
    geometry_ = geometry;
  }

  /**
   * FME type patterns to Ingres types
   */
  public static String typeMap[][] = { { "char\\(\\d+\\)", "CHAR" },
      { "nchar\\(\\d+\\)", "NCHAR" }, { "bool", "BOOL" },
      { "varchar\\(\\d+\\)", "VARCHAR" },
      { "nvarchar\\(\\d+\\)", "NVARCHAR" },
      { "byte\\(\\d+\\)", "BYTE" }, { "varbyte\\(\\d+\\)", "BYTE VARYING" },
      { "longbyte", "LONG BYTE" }, { "longvarchar", "LONG VARCHAR" },
      { "longnvarchar", "LONG NVARCHAR" }, { "int2", "INTEGER" },
      { "int1", "INTEGER" }, { "int4", "INTEGER" }, { "int8", "INTEGER" },
      { "number\\(\\d+,\\d+\\)", "DECIMAL" }, { "float4", "FLOAT" },
      { "money", "MONEY" }, { "float8", "FLOAT" }, { "date", "DATE" },
      { "time", "TIME" }, { "timestamp", "TIMESTAMP" }, { "timetz", "TIME" }, { "timestamptz", "TIMESTAMP" } };

  /**
   * Takes an FME type and returns the Ingres type of the first pattern it matches, or null if none
   * match.
   */
  public static String FMEToIngresType(String fmeType){
    // Order matters: the first matching pattern wins, and patterns are full-string regular
    // expressions.
    for (int i = 0; i < typeMap.length; i++) {
      String[] mappedType = typeMap[i];
      if (fmeType.matches(mappedType[0])) {
        return mappedType[1];
      }
    }
    return null;
  }

  /**
   * Returns the pattern of the first entry with this Ingres type, so INTEGER always maps back to
   * "int2" and FLOAT to "float4", and the result may be a regex rather than a literal type.
   */
  public static String ingresToFMEType(String ingresType){
    for (int i = 0; i < typeMap.length; i++) {
      String[] mappedType = typeMap[i];
      if (mappedType[1].equals(ingresType)) {
        return mappedType[0];
      }
    }
    return null;
  }

  /**
   * Prepares a prepared statement with a feature's attribute. This method is
   * used to set the prepared statement arguments.
   */
  public void prepare(IFMEFeature feature, PreparedStatement pstm, int index,
      IFMELogFile logFile, IFMEGeometryTools gutils)
      throws Exception {
    try {
    // The geometry branch is only reached when the attribute named after the column is missing or
    // null; geometry columns are expected to have no such attribute.
    if (feature.getAttributeNullMissingAndType(getName()).isMissingOrNull()) {
      // Non-geometry columns whose attribute is missing or null are bound as SQL NULL in the else
      // branch.
      if (ingresCommon.mapGeometry(getType()) != null) {
        String columnType = getType().toLowerCase();
        // Geometry that needs cleansing to 2D and refining
        if (feature.getGeometry().is3D()) {
          logFile.logMessageString("Ingres: Forcing 3D geometry '"+getName()+"' to be 2D",1);
          feature.setGeometry(gutils.force2D(feature.getGeometry()));
        }
        // (Fast) refine the geometry to remove arcs, ellipses, paths
        if (feature.getStringAttribute("fme_type").equalsIgnoreCase(
            "fme_arc")
            || feature.getStringAttribute("fme_type").equalsIgnoreCase(
                "fme_ellipse")
            || feature.getStringAttribute("fme_type").equalsIgnoreCase(
                "fme_path")) {
          IFMEGeometry g = feature.removeGeometry();
          // Refines arcs, ellipses and paths into simple segments so they can be exported as OGC
          // WKB.
          IFMEGeometry rg = gutils.refineGeometry(g, 144);
          // The removed and refined geometries are disposed once handed over to the feature.
          g.dispose();
          feature.setGeometry(rg);
          rg.dispose();
        }
        // Coerce simple to multi geometries
        byte[] wkb = feature.exportGeometryToOGCWKB();
        ByteBuffer bb = ByteBuffer.wrap(wkb, 1, 4);
        ByteOrder endianess = (wkb[0]==1)?ByteOrder.LITTLE_ENDIAN:ByteOrder.BIG_ENDIAN;
        bb.order(endianess);
        int wkbtype = bb.getInt();
        // Types 1, 2 and 3 are point, linestring and polygon; they are wrapped when the column
        // expects the matching multi type.
        if ((columnType.contains("multipoint") && wkbtype == 1)
            || (columnType.contains("multiline") && wkbtype == 2)
            || (columnType.contains("multipolygon") && wkbtype == 3)) {
          // copy the endianess        
          // Build up new WKB for multi* types
          byte[] blob = new byte[9 + wkb.length];
          // Simple type plus 3 gives the multi type, for example 1 becomes 4 for multipoint.
          wkbtype += 3;
          ByteBuffer converter = ByteBuffer.allocate(4);
          converter.order(endianess);
          converter.putInt(wkbtype);
          byte[] array = converter.array();
          blob[0] = wkb[0];
          System.arraycopy(array, 0, blob, 1, 4);
          converter.clear();
          // Member count is always 1.
          converter.putInt(1);
          System.arraycopy(converter.array(), 0, blob, 5, 4);
          System.arraycopy(wkb, 0, blob, 9, wkb.length);
          wkb = blob;
        }
        pstm.setBytes(index, wkb);
      } else {
        pstm.setNull(index, Types.NULL);
      }
    } else if (getType().equals("INTEGER")) {
      try {
          pstm.setLong(index, Long.parseLong(feature.getStringAttribute(getName())));
      } catch(Exception e) {
          // We may be passing double value to field of type INTEGER.
          pstm.setLong(index, (long)feature.getDoubleAttribute(getName()));
      }
    } else if (getType().equals("FLOAT") || getType().equals("DECIMAL") || getType().equals("MONEY")) {
      pstm.setDouble(index,feature.getDoubleAttribute(getName()));
    } else if (getType().contains("CHAR")) {
        pstm.setString(index,feature.getStringAttribute(getName()));
    } else if (getType().contains("TIME")) {
        Calendar cal=Calendar.getInstance();
        String value=feature.getStringAttribute(getName());
        if (getType().contains("TIMESTAMP")) {
            // TODO: We are stripping out millis/nanos/tz for now
            Date dateTemp = (new SimpleDateFormat("yyyyMMddHHmmss")).parse(value.replaceAll("\\.\\d+","").replaceAll("[-+]\\d\\d",""));
            cal.setTime(new java.sql.Date(dateTemp.getTime()));
            if(value.contains(".")) {
                String temp=value.split("[.]")[1];
                temp=temp.split("[+]")[0];
                temp=temp.split("[-]")[0];
                int intTemp=Integer.parseInt(temp);
                // Only a copy of the calendar's date is changed, so the fractional part does not
                // reach the bound value.
                cal.getTime().setTime(cal.getTimeInMillis()+intTemp);
            }
            if(value.contains("+")) {
                String temp="+"+value.split("[+]")[1];
                // Offset is read as whole hours and converted to milliseconds; "+02" gives
                // 7,200,000.
                cal.set(Calendar.ZONE_OFFSET, Integer.parseInt(temp)*60*1000*60);
            } else if(value.contains("-")) {
                String temp="-"+value.split("-")[1];
                cal.set(Calendar.ZONE_OFFSET, Integer.parseInt(temp)*60*1000*60);
            }
            pstm.setTimestamp(index,new java.sql.Timestamp(cal.getTimeInMillis()),cal);
        }else if(getType().contains("TIME")){
            // Parsing stops after the seconds, so fractions or an offset after them do not fail it.
            Date dtTemp=(new SimpleDateFormat("HHmmss")).parse(feature.getStringAttribute(getName()));
            cal.setTime(new java.sql.Date(dtTemp.getTime()));
            if(value.contains(".")) {
                String temp=value.split("[.]")[1];
                temp=temp.split("[+]")[0];
                temp=temp.split("[-]")[0];
                int intTemp=Integer.parseInt(temp);
                cal.getTime().setTime(cal.getTimeInMillis()+intTemp);
            }
            if(value.contains("+")) {
                String temp="+"+value.split("[+]")[1];
                cal.set(Calendar.ZONE_OFFSET, Integer.parseInt(temp)*60*1000*60);
            } else if(value.contains("-")) {
                String temp="-"+value.split("-")[1];
                cal.set(Calendar.ZONE_OFFSET, Integer.parseInt(temp)*60*1000*60);
            }
            pstm.setTime(index,new java.sql.Time(cal.getTimeInMillis()),cal);
        }else{
            logFile.logMessageString("Ingres: invalid date/time type "+getType(),1);
            pstm.setNull(index, Types.NULL);
        }
    } else if (getType().contains("DATE")) {
        Date dt=(new SimpleDateFormat("yyyyMMdd")).parse(feature.getStringAttribute(getName()));
        pstm.setDate(index, new java.sql.Date(dt.getTime()));
    } else if (getType().equals("BOOLEAN")) {
        pstm.setBoolean(index, feature.getBooleanAttribute(getName()));
    } else if (getType().contains("BYTE")) {
        pstm.setBytes(index, feature.getByteArrayAttribute(getName()));
    } else {
      logFile.logMessageString("Ingres: type is not supported "+getType(),1);
      pstm.setNull(index, Types.NULL);
    }
  } catch (Exception e) {
      // Any failure while binding leaves the parameter as SQL NULL and logs the cause instead of
      // stopping the write.
      pstm.setNull(index, Types.NULL);
      logFile.logMessageString("Ingres: failed to prepare column "+getName()+", "+e.getMessage(),1);
  }
  }
}
