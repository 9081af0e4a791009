/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

public interface IFMELine extends IFMECurve {
  int numPoints() throws FMEException;

  void getPointsXY(double[] x, double[] y) throws FMEException;

  void getPointsXYZ(double[] x, double[] y, double[] z) throws FMEException;
}
