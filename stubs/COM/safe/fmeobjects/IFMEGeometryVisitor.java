/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

public interface IFMEGeometryVisitor {
  void visitAggregate(IFMEAggregate geometry) throws FMEException;

  void visitPoint(IFMEPoint geometry) throws FMEException;

  void visitMultiPoint(IFMEMultiPoint geometry) throws FMEException;

  void visitArc(IFMEArc geometry) throws FMEException;

  void visitLine(IFMELine geometry) throws FMEException;

  void visitPath(IFMEPath geometry) throws FMEException;

  void visitMultiCurve(IFMEMultiCurve geometry) throws FMEException;

  void visitMultiArea(IFMEMultiArea geometry) throws FMEException;

  void visitPolygon(IFMEPolygon geometry) throws FMEException;

  void visitDonut(IFMEDonut geometry) throws FMEException;

  void visitText(IFMEText geometry) throws FMEException;

  void visitMultiText(IFMEMultiText geometry) throws FMEException;

  void visitEllipse(IFMEEllipse geometry) throws FMEException;

  void visitNull(IFMENull geometry) throws FMEException;

  void visitTriangleFan(IFMETriangleFan geometry) throws FMEException;

  void visitTriangleStrip(IFMETriangleStrip geometry) throws FMEException;

  void visitFace(IFMEFace geometry) throws FMEException;

  void visitRectangleFace(IFMERectangleFace geometry) throws FMEException;

  void visitCompositeSurface(IFMECompositeSurface geometry) throws FMEException;

  void visitMultiSurface(IFMEMultiSurface geometry) throws FMEException;

  void visitExtrusion(IFMEExtrusion geometry) throws FMEException;

  void visitBox(IFMEBox geometry) throws FMEException;

  void visitBRepSolid(IFMEBRepSolid geometry) throws FMEException;

  void visitCSGSolid(IFMECSGSolid geometry) throws FMEException;

  void visitCompositeSolid(IFMECompositeSolid geometry) throws FMEException;

  void visitMultiSolid(IFMEMultiSolid geometry) throws FMEException;

  void visitMesh(IFMEMesh geometry) throws FMEException;
}
