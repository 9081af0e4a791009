/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

public interface IFMEGeometry {
  void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException;

  void dispose() throws FMEException;

  boolean is3D();

  void bounds(IFMEPoint min, IFMEPoint max) throws FMEException;
}
