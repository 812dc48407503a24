package mellevex.dicom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: writes a DICOM Part 10 file in explicit VR (sequences of defined length) or
 * implicit VR (sequences of undefined length) little endian.
 */
class DicomWriter {

  boolean m_explicit;
  ByteArrayOutputStream m_out = new ByteArrayOutputStream();

  DicomWriter(boolean explicit) {
    m_explicit = explicit;
  }

  void le(long v, int bytes) {
    for (int i = 0; i < bytes; i++) m_out.write((int) (v >> (8 * i)));
  }

  void header(int group, int element, String vr, long len) {
    le(group, 2);
    le(element, 2);
    if (!m_explicit) {
      le(len, 4);
    } else if (DicomParser.LONG_VRS.contains(vr)) {
      m_out.writeBytes((vr + "\0\0").getBytes());
      le(len, 4);
    } else {
      m_out.writeBytes(vr.getBytes());
      le(len, 2);
    }
  }

  DicomWriter add(int group, int element, String vr, byte[] v) {
    header(group, element, vr, v.length);
    m_out.writeBytes(v);
    return this;
  }

  /** A text value, padded to an even length. */
  DicomWriter add(int group, int element, String vr, String value) {
    return add(group, element, vr, (value + (value.length() % 2 == 1 ? "UI".equals(vr) ? "\0" : " " : ""))
               .getBytes(StandardCharsets.ISO_8859_1));
  }

  DicomWriter addUS(int group, int element, int v) {
    return add(group, element, "US", new byte[] { (byte) v, (byte) (v >> 8) });
  }

  /** A sequence of these items (writers of the same VR encoding). */
  DicomWriter addSequence(int group, int element, DicomWriter... items) {
    int len = 0;
    for (DicomWriter it : items) len += 8 + it.m_out.size();
    header(group, element, "SQ", m_explicit ? len : 0xFFFFFFFFL);
    for (DicomWriter it : items) {
      le(0xFFFE, 2);
      le(0xE000, 2);
      le(m_explicit ? it.m_out.size() : 0xFFFFFFFFL, 4);
      m_out.writeBytes(it.m_out.toByteArray());
      if (!m_explicit) {
        le(0xFFFE, 2); le(0xE00D, 2); le(0, 4);
      }
    }
    if (!m_explicit) {
      le(0xFFFE, 2); le(0xE0DD, 2); le(0, 4);
    }
    return this;
  }

  /** Writes the file: preamble, "DICM", the meta group with the transfer syntax, the data set. */
  File write(File f) throws IOException {
    DicomWriter meta = new DicomWriter(true)
      .add(0x0002, 0x0010, "UI", m_explicit ? DicomParser.EXPLICIT_LE : DicomParser.IMPLICIT_LE);
    f.getParentFile().mkdirs();
    FileOutputStream fos = new FileOutputStream(f);
    fos.write(new byte[128]);
    fos.write("DICM".getBytes());
    fos.write(meta.m_out.toByteArray());
    fos.write(m_out.toByteArray());
    fos.close();
    return f;
  }
}
