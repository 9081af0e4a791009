/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

public interface IFMEDonut extends IFMEArea {
  IFMESimpleArea getOuterBoundaryAsSimpleArea() throws FMEException;

  IFMESimpleAreaIterator getIterator() throws FMEException;
}
