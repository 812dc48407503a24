package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IMKeyTest {

  @Test
  public void studyKeyIsPartOfTheDigestOfStudyAndSession() {
    // characters 3..10 of base64(MD5("1.2.3.4" + "12345")); the P of the session id is dropped
    assertEquals("fvLUgm6J", IMKey.genStudyKey("1.2.3.4", "P12345"));
    assertTrue(IMKey.checkStudyKey("1.2.3.4", "12345", "fvLUgm6J"));
    assertFalse(IMKey.checkStudyKey("1.2.3.5", "12345", "fvLUgm6J"));
  }
}
