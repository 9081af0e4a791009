/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

public interface IFMECoordSysManager {
  String getCoordSysAsOGCDef(String coordSysName) throws FMEException;

  String defineCoordSysFromOGCDef(String wkt, String coordSysName) throws FMEException;
}
