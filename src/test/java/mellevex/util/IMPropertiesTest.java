/*
 * Checks that IMProperties keeps values through .rec files it writes itself and reads hand-written
 * ones, and that its static helpers read, set and remove single keys in a file. A multi-line value
 * comes back whole from recRead and split per line from readValuesFromFile.
 */
package mellevex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class IMPropertiesTest {

  @Test
  public void recFileKeepsMultiLineValues() throws Exception {
    // The sub folder does not exist yet, so recWrite has to create it for the exists check to
    // pass.
    File f = new File(Files.createTempDirectory("rec").toFile(), "sub/ctx.rec");
    IMProperties p = new IMProperties();
    // Both \n and \r\n separators must split into the same three values.
    p.setProperty("cFields", "PANM\nPAID\r\nSTAT");
    p.setProperty("path", "C:\\dir\\n1");
    p.setProperty("eq", "a=b");
    p.recWrite(f.getPath());
    assertTrue(f.exists());
    IMProperties q = new IMProperties();
    q.recRead(f.getPath());
    assertEquals(p, q);
    assertArrayEquals(new String[] { "PANM", "PAID", "STAT" },
      IMProperties.readValuesFromFile(f.getPath(), "cFields", null));
    assertEquals("PAID", IMProperties.readValueFromFile(f.getPath(), "cFields", 1, "x"));
    // Index 3 is past the three values, so the default comes back.
    assertEquals("x", IMProperties.readValueFromFile(f.getPath(), "cFields", 3, "x"));
  }

  @Test
  public void handWrittenFileAndMissingFile() throws Exception {
    File f = File.createTempFile("hand", ".rec");
    // The comment, the blank line and the line without '=' are dropped, so size is 1, and the
    // spaces around key and value are trimmed.
    Files.write(f.toPath(), "# comment\n 10.0.0.0/8 = OR \n\nbad line\n".getBytes());
    IMProperties p = new IMProperties();
    p.recRead(f.getPath());
    assertEquals(1, p.size());
    assertEquals("OR", p.getProperty("10.0.0.0/8"));
    IMProperties.setValueInFile(f.getPath(), "k", "v");
    IMProperties.removeValueFromFile(f.getPath(), "10.0.0.0/8");
    assertNull(IMProperties.readValueFromFile(f.getPath(), "10.0.0.0/8"));
    assertEquals("v", IMProperties.readValueFromFile(f.getPath(), "k"));
    IMProperties none = new IMProperties();
    none.recRead(f.getPath() + ".missing");
    assertTrue(none.isEmpty());
  }
}
