/*
 * FME host stand-in (FME cannot be had here): the mapping file, read from a text file of lines
 * "KEYWORD value" and "DEF <feature type> <name> <value> ..." (a value with spaces in double quotes).
 * Blank lines and lines starting with # are skipped.
 */
package COM.safe.fme.pluginbuilder;

import COM.safe.fmeobjects.FMEException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FMEMappingFile implements IFMEMappingFile {
  private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

  private final Map<String, String> keywords_ = new LinkedHashMap<String, String>();
  private final List<ArrayList<String>> defLines_ = new ArrayList<ArrayList<String>>();

  public FMEMappingFile(Path file) throws IOException {
    for (String line : Files.readAllLines(file)) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      ArrayList<String> tokens = tokenize(line);
      if (tokens.get(0).equals("DEF")) {
        defLines_.add(tokens);
      } else {
        keywords_.put(tokens.get(0), line.substring(tokens.get(0).length()).trim());
      }
    }
  }

  /** Splits a line on spaces, keeping text in double quotes as one token. */
  public static ArrayList<String> tokenize(String line) {
    ArrayList<String> tokens = new ArrayList<String>();
    Matcher m = TOKEN.matcher(line);
    while (m.find()) {
      tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
    }
    return tokens;
  }

  public String fetchString(String keyword) throws FMEException {
    String value = keywords_.get(keyword);
    if (value == null) {
      throw new FMEException("Keyword '" + keyword + "' not found in the mapping file", 0, "");
    }
    return value;
  }

  public Iterator fetchDefLines() {
    List<ArrayList<String>> copy = new ArrayList<ArrayList<String>>();
    for (ArrayList<String> line : defLines_) {
      copy.add(new ArrayList<String>(line));
    }
    return copy.iterator();
  }
}
