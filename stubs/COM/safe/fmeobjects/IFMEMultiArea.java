/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

public interface IFMEMultiArea extends IFMEGeometry {
  IFMEAreaIterator getIterator() throws FMEException;
}
