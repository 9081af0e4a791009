/* FME host stand-in (FME cannot be had here): the log file, printed to standard error. */
package COM.safe.fmeobjects;

public class FMELogFile implements IFMELogFile {
  private static final String[] SEVERITY = { "INFORM", "WARN", "ERROR", "FATAL" };

  public void logMessageString(String message, int severity) {
    String name = severity >= 0 && severity < SEVERITY.length ? SEVERITY[severity] : String.valueOf(severity);
    System.err.println(name + " " + message);
  }
}
