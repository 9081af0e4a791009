/* Stand-in for FME's API (FME cannot be had here): only the members the plug-in calls. */
package COM.safe.fmeobjects;

public class FMEException extends Exception {
  public FMEException(String message, int number, String trace) {
    super(message + (trace == null || trace.isEmpty() ? "" : " (" + trace + ")"));
  }
}
