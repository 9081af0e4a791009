/*
 * Gathers the string constants shared by the Ingres format code: log and error message texts,
 * feature type and geometry names, SQL column type templates, tag strings for an attribute tag
 * file, keyword suffixes, and reader attribute and search names. The class holds no state and no
 * logic. Each field is a public static final String read through the class name, so no instance is
 * ever needed.
 */
package com.dornenor.ingres;

/**
 * Every field is a compile-time constant, so Java copies its value into each class that reads it
 * when that class is compiled; after changing a value here, recompile the classes that use it or
 * they keep the old text.
 */
public class ingresPriv {
	
	/**
	 * Messages that end in a space or in ": " are prefixes that get a detail concatenated, e.g.
	 * kMsgMappingKeywordNotFound + "HOST" gives "...unable to find the keyword HOST". Messages
	 * with no trailing separator, such as kMsgClosingWriter, are complete on their own.
	 */
	public final static String kMsgMappingKeywordNotFound = "Ingres: Error reading the mapping file, was unable to find the keyword ";
	public final static String kMsgMappingKeywordEmpty = "Ingres: Error reading the mapping file, empty value found for keyword ";
	/**
	 * kMsgErrorOpeningSingleWriter and kMsgErrorOpeningMultiWriter hold the same text, so a logged
	 * line does not show which of the two writer paths produced it.
	 */
	public final static String kMsgErrorOpeningSingleWriter = "Ingres: Error opening the INGRES File Writer on dataset ";
	public final static String kMsgClosingWriter = "Ingres: Closing the INGRES Format File Writer";
	public final static String kMsgOpeningMultiWriter = "Ingres: Opening the INGRES Format Directory Writer on dataset ";
	public final static String kMsgErrorOpeningMultiWriter = "Ingres: Error opening the INGRES File Writer on dataset ";
	public final static String kMsgErrorOpeningAttrWriter = "Ingres: Error opening the Attribute File ";
	public final static String kMsgWriteFeatureErr = "Ingres: Error writing a feature to the output file";
	/**
	 * Names only raster geometry, while kMsgUnsupportedGeometry further down names both raster and
	 * 3D geometry.
	 */
	public final static String kMsgUnsupportedGeomWarn = "Ingres: Raster geometry is not supported, the feature will not be written";
	/**
	 * The Fixed and Vari opening messages share one text, so log output alone cannot distinguish
	 * the two reader kinds.
	 */
	public final static String kMsgOpeningReaderFixed = "Ingres: Opening the INGRES Format Reader on dataset ";
	public final static String kMsgOpeningReaderVari = "Ingres: Opening the INGRES Format Reader on dataset ";
	public final static String kMsgOpenedReader = "Ingres: Ingres connection opened successfully";
	public final static String kMsgErrorOpeningReaderFixed = "Ingres: Error opening the INGRES File Reader on dataset: ";
	public final static String kMsgErrorOpeningReaderVari = "Ingres: Error opening the INGRES Reader on dataset: ";
	public final static String kMsgErrorLoadingDriver = "Ingres: Error loading the Ingres driver. Provider error: ";
	public final static String kMsgErrorOpeningConnection = "Ingres: Error opening Ingres connection. Provider error: ";
	public final static String kMsgSchemaError = "Ingres: Error during Ingres schema read. Error message: ";
	/**
	 * Ends with "geometry " so the name of the ignored geometry can be appended.
	 */
	public final static String kMsgMutlipleGeometries = "Ingres: Multiple geometries found, ignoring geometry ";
	public final static String kMsgIntrospectError = "Ingres: Failed Ingres introspection. Provider error: ";
	public final static String kMsgClosingReader = "Ingres: Closing the INGRES Format File Reader";
	public final static String kMsgEmptyDataset = "Ingres: The feature dataset is empty";
	public final static String kMsgReadHeaderErr = "Ingres: Error reading format header";
	public final static String kMsgCreateGeometryErr = "Ingres: Error creating geometry ";	
	public final static String kMsgReadFeatureErr = "Ingres: Error reading feature values. Provider error: ";
	public final static String kMsgGetGeometryErr = "Ingres: Error getting geometry elements";
	public final static String kMsgRowCountErr = "Ingres: row count failed";
	public final static String kMsgAbortErr = "Ingres: abort failed. Provider error: ";
	public final static String kMsgExtentErr = "Ingres: extent calculation failed. Provider error: ";
	public final static String kMsgSRSErr = "Ingres: failed to set Spatial Reference System. Provider error: ";
	public final static String kMsgConstraintErr = "Ingres: constraint error: ";
	public final static String kMsgCommit = "Ingres: committing feature ";
	public final static String kMsgSRSGrantErr = "Ingres: cannot write to spatial_ref_sys, some operations may fail";
	/**
	 * A String.format pattern rather than a prefix: the first %s takes the table name and the
	 * second the error text, e.g. ("roads", "locked") gives "Ingres: Failed to drop table 'roads':
	 * locked".
	 */
	public final static String kMsgDropErr = "Ingres: Failed to drop table '%s': %s";
	public final static String kMsgTruncateErr = "Ingres: failed to truncate table: ";
	public final static String kMsgWriteErr = "Ingres: writer insert failed. Provider error: ";
	public final static String kMsgUpdateErr = "Ingres: writer update failed";
	/**
	 * The quoted fme_where is the same text as kFMERead_Where, the reader attribute name for that
	 * clause.
	 */
	public final static String kMsgNoWhereErr = "Ingres: WRITER update and delete mode requires fme_where";
	public final static String kMsgCommitErr = "Ingres: commit failed. Provider error: ";
	public final static String kMsgUnknownGeometry = "Ingres: Unknown geometry read: ";
	public final static String kMsgInvalidFormat = "Ingres: Format of read geometry is invalid";
	public final static String kMsgCastGeometryErr = "Ingres: Geometry specified cannot be casted to needed geometry";
	public final static String kMsgExtractGeomErr = "Ingres: Error in extracting the geometry from a feature";
	public final static String kMsgUnsupportedGeometry = "Ingres: Raster and 3D geometry is not supported, the feature will not be written";
	public final static String kMsgBatchSaveError = "Ingres: One or more features were not saved. Provider error: ";
	public final static String kMsgDiscardFeature = "Ingres: Feature type does not match geometry column type, discarding feature of type ";
	/**
	 * Takes one %s through String.format, the table name; kMsgEmptySelect likewise takes the SQL
	 * text.
	 */
	public final static String kMsgTableNotFound = "Ingres: Table '%s' not found";
	public final static String kMsgEmptySelect = "Ingres: Select SQL '%s' returned no results";
	public final static String kMsgUnsupportedType = "Ingres: type is not supported ";
	public final static String kMsgFailedPrepare = "Ingres: failed to prepare column ";
	public final static String kMsgInvalidDateTime = "Ingres: invalid date/time type ";
	public final static String kMsgInvalidWKB = "Ingres: invalid WKB encountered ";
	public final static String kMsgOIDNotSupported = "Ingres: OID creation not supported with your version of Ingres";
			
	
public final static String kAttrFeatureId = "ingres_id";
public final static String kAttrFeatureType = "ingres_type";

/**
 * kINGRESPoint, kINGRESLine, kINGRESPolygon, kINGRESText, kINGRESEllipse and kINGRESNull hold the
 * same strings as kPoint, kLine, kPolygon, kText, kEllipse and kNull below, so comparisons by
 * value treat each pair as one name. kINGRESMultiText ("ingres_multi_text") differs from
 * kMultiText ("ingres_multitext") by an underscore and does not match it, and kINGRESArc and
 * kINGRESCollection have no equal string among the later names.
 */
public final static String kINGRESPoint = "ingres_point";
public final static String kINGRESLine = "ingres_line";
public final static String kINGRESPolygon = "ingres_polygon";	
public final static String kINGRESArc = "ingres_arc";
public final static String kINGRESText = "ingres_text";
public final static String kINGRESMultiText = "ingres_multi_text";
public final static String kINGRESEllipse = "ingres_ellipse";
public final static String kINGRESCollection = "ingres_collection";
public final static String kINGRESNull= "ingres_null";

public final static String kOGCDefTag = "OGC_DEF";
public final static String kWKTForm = "";

/**
 * Starts with an underscore, like the connection keywords from kHost through kGenericGeometry.
 */
public final static String kCoordSysKeyword = "_COORDINATE_SYSTEM";

/**
 * Every geometry name carries the "ingres_" prefix; kRaster names the geometry that the
 * unsupported-geometry messages say will not be written.
 */
public final static String kGeometry = "ingres_geometry";
public final static String kPoint = "ingres_point";
public final static String kMultiPoint = "ingres_multipoint";
public final static String kArcBCP = "ingres_arcbcp";
public final static String kArcBB = "ingres_arcbb";
public final static String kArcB3P = "ingres_arcb3p";
public final static String kLine = "ingres_line";
public final static String kMultiLine = "ingres_multiline";
public final static String kPath = "ingres_path";
public final static String kMultiCurve = "ingres_multicurve";
public final static String kPolygon = "ingres_polygon";
public final static String kMultiPolygon = "ingres_multipolygon";
public final static String kEllipse = "ingres_ellipse";
public final static String kDonut = "ingres_donut";	
public final static String kMultiArea = "ingres_multiarea";
public final static String kText = "ingres_text";
public final static String kMultiText = "ingres_multitext";
public final static String kAggregate = "ingres_aggregate";
public final static String kNull = "ingres_null";
public final static String kRaster = "ingres_raster";
public final static String kGeometryCollection = "ingres_geometrycollection";

/**
 * Entries containing %d are String.format templates: kChar with 10 gives "char(10)", kVarbyte with
 * 256 gives "varbyte(256)", and kDecimal takes precision then scale, so 10 and 2 give
 * "number(10,2)". Entries without %d are used as they stand.
 */
public final static String kBool = "bool";
public final static String kChar = "char(%d)";
public final static String kNchar = "nchar(%d)";
public final static String kVarchar = "varchar(%d)";
public final static String kNvarchar = "nvarchar(%d)";
public final static String kLongvarchar = "longvarchar";
public final static String kLongnvarchar = "longnvarchar";
public final static String kInt1 = "int1";
public final static String kInt2 = "int2";
public final static String kInt4 = "int4";
public final static String kInt8 = "int8";
/**
 * number(20,0) holds 20 digits with no fraction; the largest unsigned 64-bit value,
 * 18446744073709551615, has 20 digits, so every such value fits, while the signed int8 type stops
 * at 9223372036854775807.
 */
public final static String kUInt64 = "number(20,0)";
public final static String kIdentity = "identity";
public final static String kFloat4 = "float4";
public final static String kFloat8 = "float8";
public final static String kMoney = "money";
public final static String kDecimal = "number(%d,%d)";
public final static String kDate = "date";
public final static String kTime = "time";
public final static String kTimeTz = "timetz";
public final static String kTimeStamp = "timestamp";
public final static String kTimeStampTz = "timestamptz";
/**
 * Same text as String.format(kChar, 1).
 */
public final static String kChar1 = "char(1)";
public final static String kByte = "byte(%d)";
public final static String kVarbyte = "varbyte(%d)";
public final static String kLongbyte = "longbyte";
 
	/* end attribute stuff */

/* ----- Attributy Tag File strings ----- */
/* High level tags */

public final static String kVersionTag = "VERSION:";
/**
 * The high-level tags and sub tags end in a colon, unlike the bare block names such as
 * kFeatureSchemaDefTag and kEndTag.
 */
public final static String kCoordSysTag = "COORDINATE_SYSTEM:";

/* Sub Tags */

public final static String kFeatureTypeTag = "FEATURE_TYPE:";
public final static String kIdTag = "ID:";
public final static String kGeometryTag = "GEOMETRY:";

/* Now To The Attributes */

public final static String kFeatureSchemaDefTag = "FEATURE_SCHEMA_DEFINITION";

/* These guys do basically nothing */

public final static String kStartAttrDefTag = "{";
public final static String kEndAttrDefTag = "}";
public final static String kEndTag = "END";

/* Alright, we end features like this */

public final static String kEndFeatureTypeTag = "END_FEATURE_TYPE";
public final static String kEndFeatureSchemaDefTag = "END_FEATU RE_SCHEMA_DEFINITION";

// the various stuff we need for the reader
public final static String kHost = "_HOST";
/**
 * Like kHost, every keyword name in this group begins with an underscore; kUsername and kPassword
 * are keyword names, not credentials.
 */
public final static String kPort = "_PORT";
public final static String kDataset = "_DATASET";
public final static String kUsername = "_USER_NAME";
public final static String kPassword = "_PASSWORD";
public final static String kWriterMode = "_WRITER_MODE";
public final static String kSpatialColumnName = "_SPATIAL_COLUMN_NAME";
public final static String kTransactionInterval = "_TRANSACTION_INTERVAL";
public final static String kStartTransaction = "_START_TRANSACTION";
public final static String kGenericGeometry = "_GENERIC_GEOMETRY";

/**
 * Has no colon, like the END tags above it.
 */
public final static String kFeatureEndFileTag = "END_FILE";

/* ---- Reader Strings ---- */
public final static String kFME_ReaderPropAll = "*";
/**
 * All reader names here begin with "fme_", apart from the property wildcard kFME_ReaderPropAll,
 * whose value is "*".
 */
public final static String kFMERead_FeatureType = "fme_feature_type";
public final static String kFMERead_FMEType = "fme_type";
public final static String kFMERead_Geometry = "fme_geometry";
public final static String kFMERead_ContainsSpatialColumn = "fme_contains_spatial_column";
public final static String kFMERead_Dimension = "fme_dimension";
/**
 * These four drop the "Read_" part of the other constant names but keep the same "fme_" value
 * prefix.
 */
public final static String kFMEMinX = "fme_min_x";
public final static String kFMEMinY = "fme_min_y";
public final static String kFMEMaxX = "fme_max_x";
public final static String kFMEMaxY = "fme_max_y";
public final static String kFMERead_FeatureIdentifier = "fme_feature_identifier";
public final static String kFMERead_NumEntries = "fme_num_entries";
public final static String kFMERead_Extents = "fme_extents";
public final static String kFMERead_CoordSystem = "fme_coordinate_system";
public final static String kFMERead_SearchType = "fme_search_type";
public final static String kFMERead_AllFeatures = "fme_all_features";
public final static String kFMERead_EnvelopeIntersects = "fme_envelope_intersects";
public final static String kFMERead_EnvelopeIDs = "fme_envelope_ids";
public final static String kFMERead_Closest = "fme_closest";
public final static String kFMERead_SpecifiedFeature = "fme_specified_feature";
public final static String kFMERead_SpecifiedFeaturelist = "fme_specified_feature_list";
public final static String kFMERead_SpecifiedFeatureRange = "fme_specified_feature_range";
public final static String kFMERead_ExecuteSQL = "fme_execute_sql";
public final static String kFMERead_SQLStatement = "fme_sql_statement";
public final static String kFMERead_SelectColumns = "fme_select_columns";
public final static String kFMERead_KeyColumns = "fme_key_columns";
public final static String kFMERead_KeyValues = "fme_key_values";
public final static String kFMERead_DBJoin = "fme_db_join";
public final static String kFMERead_Metadata = "fme_metadata";
public final static String kFMERead_Where = "fme_where";
public final static String kFMERead_GetVersionList = "fme_get_version_list";
public final static String kFMERead_GetHistoricalVersionList = "fme_get_historical_version_list";
}
