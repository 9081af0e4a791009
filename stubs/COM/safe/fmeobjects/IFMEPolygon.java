/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

public interface IFMEPolygon extends IFMESimpleArea {
  IFMECurve getBoundaryAsCurve() throws FMEException;
}
