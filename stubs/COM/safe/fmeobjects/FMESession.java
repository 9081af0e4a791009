/* FME host stand-in (FME cannot be had here): the session that hands out the geometry tools. */
package COM.safe.fmeobjects;

public class FMESession implements IFMESession {
  private final IFMEGeometryTools tools_ = new FMEGeometryTools();

  public IFMEGeometryTools getGeometryTools() {
    return tools_;
  }
}
