/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

public interface IFMEMultiSurface extends IFMEGeometry {
  IFMEMultiCurve getAsWireframe() throws FMEException;
}
