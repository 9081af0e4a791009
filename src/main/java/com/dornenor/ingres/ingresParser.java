package com.dornenor.ingres;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;

/**
 * Class with utility methods to parse tokens from lines in an Ingres metafile
 */
public class ingresParser {

  /**
   * Reads the next line of a file, skipping lines that are blank.
   */
  public String readLine(LineNumberReader reader) throws Exception {
    // An I/O failure surfaces as a plain Exception whose message names the reader.
    return readNextNonBlankLine(reader);
  }

  /**
   * Tokenizes each token in the next line of a file, skipping lines that are
   * blank. Returns null at the end of the file.
   */
  public ArrayList<String> tokenizeLineFromFile(LineNumberReader reader)
      throws Exception {
    String line = readNextNonBlankLine(reader);
    return line == null ? null : tokenizeLineFromString(line);
  }

  /**
   * Tokenizes the tokens in a string.
   */
  public ArrayList<String> tokenizeLineFromString(String str) {
    ArrayList<String> splitLine = new ArrayList<String>();
    String[] parts;
    String[] splitParts;

    // if the input string length is zero, returns an empty list
    if (str.length() == 0) {
      return splitLine;
    }

    // handle new lines and escape characters
    str = removeEscapeCharacters(convertNewLines(str));

    // split all string parts, separated by "
    parts = str.split("\"");
    // Pieces at odd indexes lie between a pair of quotes and are added as they stand, spaces kept;
    // the other pieces are split on spaces. For example, ingres_text ingres_point 1.0 2.0 END "a
    // b" 3.0 0.0 END yields ingres_text, ingres_point, 1.0, 2.0, END, a b, 3.0, 0.0, END.
    for (int i = 0; i < parts.length; i++) {
      if ((i + 1) % 2 == 0) {
        // add all elements between "
        splitLine.add(parts[i]);
      } else {
        // split all the elements, separated by space
        splitParts = parts[i].trim().split(" ");
        for (int j = 0; j < splitParts.length; j++) {
          // Runs of spaces leave empty pieces, which are dropped.
          if (splitParts[j].length() == 0) {
            continue;
          }
          // Header labels are dropped only outside quotes, so just their values reach the caller.
          if (splitParts[j].equals("VERSION:")) {
            continue;
          }
          if (splitParts[j].equals("COORDINATE_SYSTEM:")) {
            continue;
          }
          if (splitParts[j].equals("FEATURE_TYPE:")) {
            continue;
          }
          if (splitParts[j].equals("ID:")) {
            continue;
          }
          if (splitParts[j].equals("GEOMETRY:")) {
            continue;
          }

          // add all strings that are not blank or labels
          splitLine.add(splitParts[j]);
        }
      }
    }

    // returns the split line
    return splitLine;
  }

  /**
   * Reads the next non-blank line of a file
   * 
   * @param reader
   *          The line number reader object
   * @return the next non-blank line, trimmed, or null at the end of the file
   */
  private String readNextNonBlankLine(LineNumberReader reader)
      throws Exception {
    String currentLine = "";

    try {
      currentLine = reader.readLine();
    } catch (IOException ex) {
      String msg = "Cannot read line from file '" + reader + "'. "
          + "There may be an issue with the file.";
      throw new Exception(msg);
    }
    if (currentLine == null) {
      return null;
    }
    // Trimming makes a line holding only whitespace count as blank; such lines are skipped by
    // recursing.
    currentLine = currentLine.trim();
    if (currentLine.length() == 0) {
      // read the next line
      return readNextNonBlankLine(reader);
    }

    // remove line ending characters
    while (currentLine.charAt(currentLine.length() - 1) == '\r'
        || currentLine.charAt(currentLine.length() - 1) == '\n') {
      currentLine = currentLine.substring(0, currentLine.length() - 1);
    }
    return currentLine;
  }

  /**
   * Removes escape characters (\) from a string. An escaped quote keeps the
   * quote; any other escape sequence is removed entirely.
   * 
   * @param str
   *          The input string
   * @return The input string with escape characters removed
   */
  private String removeEscapeCharacters(String str) {
    // For example, say \"hi\" becomes say "hi", while a\tb, written with a literal backslash,
    // becomes ab.
    String temp = str;
    int nIndex = temp.indexOf('\\', 0);

    // A backslash that ends the string escapes nothing and is kept.
    while (nIndex != -1 && nIndex + 1 < temp.length()) {
      if (temp.charAt(nIndex + 1) != '"') {
        temp = temp.substring(0, nIndex) + temp.substring(nIndex + 2, temp.length());
        nIndex = temp.indexOf('\\', nIndex);
      } else {
        temp = temp.substring(0, nIndex) + temp.substring(nIndex + 1, temp.length());
        nIndex = temp.indexOf('\\', nIndex + 1);
      }
    }

    return temp;
  }

  /**
   * Replaces written new line escapes (backslash n) in a string with new line characters.
   * 
   * @param str
   *          The input string
   * @return The input string with replaced new lines
   */
  private String convertNewLines(String str) {
    return str.replace("\\n", "\n");
  }
}
