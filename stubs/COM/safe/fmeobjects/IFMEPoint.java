/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

public interface IFMEPoint extends IFMEGeometry {
  double getX();

  double getY();

  double getZ();

  void setX(double x);

  void setY(double y);
}
