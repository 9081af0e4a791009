package com.dornenor.ingres;

import COM.safe.fme.pluginbuilder.FMEHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** Runs the start on mapping and data text of a test's own, against a database in the test's folder. */
public class ingresTestHost {
  private final Path dir_;
  /** What the plug-in logged during the last run. */
  public String log = "";

  public ingresTestHost(Path dir) {
    dir_ = dir;
    // The database lives in a subfolder, apart from the test.map and test.txt that run writes to
    // dir_.
    System.setProperty("ingres.stub.dir", dir.resolve("db").toString());
    // A version left set by another test would make this host look like an old Ingres.
    System.clearProperty("ingres.stub.version");
  }

  /** A mapping file for the creator; later lines override the default keywords. */
  public static String mapping(String creator, String... lines) {
    // The connection values match the URL in query, so both reach the same database.
    return "CREATOR com.dornenor.ingres." + creator + "\nOPEN testdb\n_HOST localhost\n_PORT II7\n_USER_NAME ingres\n"
        + "_PASSWORD secret\n_DATASET testdb\n_WRITER_MODE INSERT\n_SPATIAL_COLUMN_NAME geom\n_BATCH_INSERTS YES\n"
        + "_TRANSACTION_INTERVAL 1000\n_START_TRANSACTION 0\n_GENERIC_GEOMETRY YES\n" + String.join("\n", lines) + "\n";
  }

  /** Runs the start in a mode; data holds the features or constraints, one a line. Gives what it printed. */
  public String run(String mode, String mapping, String data) throws Exception {
    Path map = Files.writeString(dir_.resolve("test.map"), mapping);
    // Without data the reader is opened with the mapping's OPEN values and read to the end.
    Path file = data == null ? null : Files.writeString(dir_.resolve("test.txt"), data);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream oldErr = System.err;
    // System.err is swapped so that log holds what the run wrote there. It is restored, and log
    // set, even when the run throws.
    System.setErr(new PrintStream(err, true));
    try {
      new FMEHost(map.toString(), new PrintStream(out, true)).run(mode, file == null ? null : file.toString());
    } finally {
      System.setErr(oldErr);
      log = err.toString();
    }
    return out.toString();
  }

  /** The rows of a query, each as its values joined by "|". */
  public List<String> query(String sql) throws Exception {
    Class.forName("com.ingres.jdbc.IngresDriver");
    List<String> rows = new ArrayList<String>();
    try (Connection conn = DriverManager.getConnection("jdbc:ingres://localhost:II7/testdb;UID=ingres;PWD=secret;")) {
      java.sql.Statement statement = conn.createStatement();
      // Statements without a result set, such as DELETE, give an empty list.
      if (!statement.execute(sql)) {
        return rows;
      }
      ResultSet rs = statement.getResultSet();
      while (rs.next()) {
        List<String> values = new ArrayList<String>();
        // A SQL NULL is returned as null by getString, and String.join writes it as "null".
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          values.add(rs.getString(i));
        }
        rows.add(String.join("|", values));
      }
    }
    return rows;
  }
}
