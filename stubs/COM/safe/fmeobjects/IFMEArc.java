/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

public interface IFMEArc extends IFMECurve {
  int optimalArcTypeRetrieval() throws FMEException;

  void getCenterPoint(IFMEPoint point) throws FMEException;

  void getStartPoint(IFMEPoint point) throws FMEException;

  void getEndPoint(IFMEPoint point) throws FMEException;

  double getRotation() throws FMEException;

  double getPrimaryRadius() throws FMEException;

  double getSecondaryRadius() throws FMEException;

  double getStartAngle() throws FMEException;

  double getSweepAngle() throws FMEException;

  boolean hasExplicitEndpoints() throws FMEException;

  double getBulge() throws FMEException;

  void getPropertiesAs3Points(IFMEPoint p1, IFMEPoint p2, IFMEPoint p3) throws FMEException;
}
