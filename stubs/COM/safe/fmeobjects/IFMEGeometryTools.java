/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

public interface IFMEGeometryTools {
  IFMEPoint createPoint() throws FMEException;

  IFMEGeometry force2D(IFMEGeometry geometry) throws FMEException;

  IFMEGeometry refineGeometry(IFMEGeometry geometry, int options) throws FMEException;
}
