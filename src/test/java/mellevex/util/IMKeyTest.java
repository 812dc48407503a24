package mellevex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IMKeyTest {

  @Test
  public void studyKeyNeedsTheServersSecret() {
    // the P of the session id is dropped
    assertTrue(IMKey.checkStudyKey("1.2.3.4", "12345", IMKey.genStudyKey("1.2.3.4", "P12345")));
    // A key for one study does not validate another.
    assertFalse(IMKey.checkStudyKey("1.2.3.5", "12345", IMKey.genStudyKey("1.2.3.4", "P12345")));
    // characters 3..10 of base64(MD5("1.2.3.4" + "12345")): anyone can compute it from the study and the session id
    assertFalse(IMKey.checkStudyKey("1.2.3.4", "12345", "fvLUgm6J"));
  }
}
