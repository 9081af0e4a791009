/*
 * Checks how ingresParser reads and tokenizes metafile lines, including skipped blank lines and
 * the end of input.
 */
package com.dornenor.ingres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class ingresParserTest {

  @Test
  public void readsAndTokenizesMetafileLines() throws Exception {
    LineNumberReader reader = new LineNumberReader(new StringReader(
        "\n   \nVERSION: 1\n\nID: 7 GEOMETRY: ingres_text ingres_point 1.0 2.0 END \"ID: a  b\" END\n"));
    ingresParser parser = new ingresParser();
    // Empty and whitespace-only lines are skipped, and the first line with text is returned whole.
    assertEquals("VERSION: 1", parser.readLine(reader));
    // The leading ID: label is dropped and tokens split on whitespace. A double-quoted string
    // stays one token, keeping its inner spaces and its own ID: text.
    assertEquals(Arrays.asList("7", "ingres_text", "ingres_point", "1.0", "2.0", "END", "ID: a  b", "END"),
        parser.tokenizeLineFromFile(reader));
    // the end of the file, after blank lines
    assertNull(parser.readLine(reader));
    // Input holding only blank lines gives null at once.
    assertNull(parser.tokenizeLineFromFile(new LineNumberReader(new StringReader("\n \n"))));
  }
}
