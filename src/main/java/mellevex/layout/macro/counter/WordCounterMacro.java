package mellevex.layout.macro.counter;

import mellevex.layout.LayoutPart;

/**
 * Counts the words (runs of non-blank characters) of the field named by "content", as
 * CharCounterMacro counts its characters.
 */
public class WordCounterMacro extends CharCounterMacro {

  public WordCounterMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  protected int count(String text) {
    String t = text.trim();
    // Blank text must be caught first, since splitting an empty string gives one element. For
    // example, "  a  b " gives 2.
    return t.length() == 0 ? 0 : t.split("\\s+").length;
  }

  @Override
  protected boolean isWordCounter() {
    return true;
  }
}
