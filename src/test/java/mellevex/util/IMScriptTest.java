package mellevex.util;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class IMScriptTest {

  /** a script that takes one argument and exits with its length */
  public static class LengthScript extends IMScript {
    protected boolean parseArguments(String[] args, Properties props) {
      if (args.length != 1) return false;
      props.setProperty("word", args[0]);
      return true;
    }

    protected int runCommand(Properties props, int iterationNr) {
      return props.getProperty("word").length() + iterationNr;
    }
  }

  @Test
  public void runParsesThenRuns() {
    assertEquals(3, new LengthScript().run(new String[] { "abc" }));
    assertEquals(2, new LengthScript().run(new String[0]));
  }
}
