/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

public interface IFMEAreaIterator {
  boolean next() throws FMEException;

  IFMEArea getPart() throws FMEException;

  void dispose() throws FMEException;
}
