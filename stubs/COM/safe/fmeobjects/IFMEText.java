/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

public interface IFMEText extends IFMEGeometry {
  IFMEPoint getLocationAsPoint() throws FMEException;

  String getTextString() throws FMEException;

  double getTextSize() throws FMEException;

  double getTextRotation() throws FMEException;
}
