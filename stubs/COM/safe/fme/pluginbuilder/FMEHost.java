/*
 * FME host stand-in (FME cannot be had here): the start. It does FME's part and no more: loads the
 * creator class that the mapping file names, builds the writer or reader, feeds it features and
 * constraints read from text files, and prints what comes back.
 *
 *   write  <mapping> <features>     opens a writer, writes each feature, closes it (aborts on an error)
 *   schema <mapping>                prints each feature of readSchema
 *   read   <mapping> [<constraints>] prints each feature of read; with constraints, one reader that the
 *                                   host has not opened takes each constraint line in turn
 *
 * The mapping file names the creator (CREATOR class) and the open parameters (OPEN dataset pairs...).
 * A features or constraints line holds, tab-separated: feature type, geometry as WKT (empty for
 * none), then name=value attributes and, optionally, @name or @WKT for the coordinate system.
 * A feature is printed the same way: type, geometry, coordinate system, then its attributes.
 */
package COM.safe.fme.pluginbuilder;

import COM.safe.fmeobjects.FMECoordSysManager;
import COM.safe.fmeobjects.FMEFeature;
import COM.safe.fmeobjects.FMEGeometry;
import COM.safe.fmeobjects.FMELogFile;
import COM.safe.fmeobjects.FMESession;
import COM.safe.fmeobjects.IFMEFeature;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;

public class FMEHost {
  private final FMEMappingFile mappingFile_;
  private final FMELogFile logFile_ = new FMELogFile();
  private final FMECoordSysManager coordSysManager_ = new FMECoordSysManager();
  private final FMESession session_ = new FMESession();
  private final PrintStream out_;

  public FMEHost(String mappingFile, PrintStream out) throws Exception {
    mappingFile_ = new FMEMappingFile(Paths.get(mappingFile));
    out_ = out;
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2 || !(args[0].equals("write") && args.length == 3 || args[0].equals("schema")
        || args[0].equals("read"))) {
      System.err.println("usage: write <mapping> <features> | schema <mapping> | read <mapping> [<constraints>]");
      System.exit(2);
    }
    try {
      new FMEHost(args[1], System.out).run(args[0], args.length > 2 ? args[2] : null);
    } catch (Exception e) {
      System.err.println("ERROR " + e.getMessage());
      System.exit(1);
    }
  }

  public void run(String mode, String file) throws Exception {
    String typeName = mappingFile_.fetchString("CREATOR");
    Object creator = Class.forName(typeName).getDeclaredConstructor().newInstance();
    ArrayList<String> openParams = FMEMappingFile.tokenize(mappingFile_.fetchString("OPEN"));
    if (mode.equals("write")) {
      IFMEWriter writer = ((IFMEWriterCreator) creator).createWriter(mappingFile_, logFile_, coordSysManager_, session_,
          typeName, "INGRES");
      writer.open(openParams);
      try {
        for (String line : Files.readAllLines(Paths.get(file))) {
          if (!line.trim().isEmpty()) {
            writer.write(parse(line, true));
          }
        }
      } catch (Exception e) {
        writer.abort();
        throw e;
      }
      writer.close();
      return;
    }
    IFMEReader reader = ((IFMEReaderCreator) creator).createReader(mappingFile_, logFile_, coordSysManager_, session_,
        typeName, "INGRES");
    if (file == null) {
      reader.open(openParams);
      drain(reader, mode.equals("schema"));
    } else {
      for (String line : Files.readAllLines(Paths.get(file))) {
        if (line.trim().isEmpty()) {
          continue;
        }
        FMEFeature constraint = parse(line, false);
        String searchType = constraint.getStringAttribute("fme_search_type");
        ArrayList<String> properties = new ArrayList<String>();
        reader.getProperties("fme_search_type", properties);
        if (!listsSearchType(properties, searchType)) {
          out_.println("# the reader does not take fme_search_type " + searchType);
          continue;
        }
        out_.println("# " + searchType);
        reader.setConstraints(constraint);
        drain(reader, false);
      }
    }
    reader.close();
  }

  /** Whether the reader's category/value pairs list this search type. */
  private static boolean listsSearchType(ArrayList<String> properties, String searchType) {
    for (int i = 0; i + 1 < properties.size(); i += 2) {
      if (properties.get(i).equals("fme_search_type") && properties.get(i + 1).equals(searchType)) {
        return true;
      }
    }
    return false;
  }

  private void drain(IFMEReader reader, boolean schema) throws Exception {
    IFMEFeature feature;
    while ((feature = schema ? reader.readSchema(new FMEFeature()) : reader.read(new FMEFeature())) != null) {
      out_.println(format((FMEFeature) feature));
    }
  }

  /** A feature from a tab-separated line; a feature's fme_type follows the geometry unless the line gives it. */
  public FMEFeature parse(String line, boolean feature) throws Exception {
    String[] fields = line.split("\t");
    FMEFeature result = new FMEFeature();
    result.setFeatureType(fields[0]);
    Geometry g = fields.length > 1 && !fields[1].trim().isEmpty() ? new WKTReader().read(fields[1]) : null;
    result.setGeometry(FMEGeometry.wrap(g));
    if (feature) {
      result.setStringAttribute("fme_type", g == null ? "fme_no_geom" : g.getDimension() == 0 ? "fme_point"
          : g.getDimension() == 1 ? "fme_line" : g.getGeometryType().equals("GeometryCollection") ? "fme_collection" : "fme_area");
    }
    for (int i = 2; i < fields.length; i++) {
      if (fields[i].startsWith("@")) {
        String cs = fields[i].substring(1);
        result.setCoordSys(cs.contains("[") ? coordSysManager_.defineCoordSysFromOGCDef(cs, "") : cs);
      } else if (fields[i].contains("=")) {
        int eq = fields[i].indexOf('=');
        result.setStringAttribute(fields[i].substring(0, eq), fields[i].substring(eq + 1));
      }
    }
    return result;
  }

  public static String format(FMEFeature feature) {
    Geometry g = ((FMEGeometry) feature.getGeometry()).jts();
    StringBuilder s = new StringBuilder(feature.getFeatureType()).append('\t')
        .append(g == null ? "" : new WKTWriter(3).write(g)).append('\t').append(feature.getCoordSys());
    ArrayList<String> names = new ArrayList<String>();
    feature.getAllAttributeNames(names);
    for (String name : names) {
      Object value = feature.getAttributeValue(name);
      s.append('\t').append(name).append('=');
      if (value instanceof byte[]) {
        for (byte b : (byte[]) value) {
          s.append(String.format("%02x", b));
        }
      } else {
        s.append(value == null ? "<null>" : value);
      }
    }
    return s.toString();
  }
}
