/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

public interface IFMEMultiPoint extends IFMEGeometry {
  IFMEPointIterator getIterator() throws FMEException;
}
