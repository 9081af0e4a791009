/*
 * FME host stand-in (FME cannot be had here): the coordinate system manager. It knows EPSG:4326 and
 * every coordinate system defined through it from OGC WKT.
 */
package COM.safe.fmeobjects;

import java.util.LinkedHashMap;
import java.util.Map;

public class FMECoordSysManager implements IFMECoordSysManager {
  public static final String WGS84_WKT = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]],"
      + "PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]]";

  private final Map<String, String> definitions_ = new LinkedHashMap<String, String>();

  public FMECoordSysManager() {
    definitions_.put("EPSG:4326", WGS84_WKT);
  }

  public String getCoordSysAsOGCDef(String coordSysName) throws FMEException {
    if (coordSysName.equals("")) {
      return "";
    }
    String wkt = definitions_.get(coordSysName);
    if (wkt == null) {
      throw new FMEException("Unknown coordinate system '" + coordSysName + "'", 0, "");
    }
    return wkt;
  }

  /** Gives the name of a coordinate system with this WKT, defining it under a new name if none has it. */
  public String defineCoordSysFromOGCDef(String wkt, String coordSysName) throws FMEException {
    if (wkt == null || wkt.trim().isEmpty()) {
      throw new FMEException("Empty coordinate system definition", 0, "");
    }
    for (Map.Entry<String, String> entry : definitions_.entrySet()) {
      if (entry.getValue().equals(wkt) && (coordSysName.equals("") || entry.getKey().equals(coordSysName))) {
        return entry.getKey();
      }
    }
    String name = coordSysName.equals("") ? "_FME_WKT_" + definitions_.size() : coordSysName;
    definitions_.put(name, wkt);
    return name;
  }
}
