package mellevex.dicom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reader of a DICOM Part 10 file (128-byte preamble, "DICM", the explicit VR little endian
 * meta group 0002) whose data set is in Implicit VR Little Endian (1.2.840.10008.1.2) or
 * Explicit VR Little Endian (1.2.840.10008.1.2.1). Sequences of defined and undefined length
 * are read into their items. With an output directory, the native pixel data
 * (7FE0,0010) are written there as pixeldata.raw.
 */
public class DicomParser {

  public static final String IMPLICIT_LE = "1.2.840.10008.1.2";
  public static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
  /**
   * Tags are kept as group << 16 | element, here (7FE0,0010).
   */
  static final int PIXEL_DATA = 0x7FE00010;
  static final int ITEM = 0xFFFEE000, ITEM_END = 0xFFFEE00D, SEQ_END = 0xFFFEE0DD;
  /**
   * An all-ones length, read as unsigned, marks an undefined length.
   */
  static final long UNDEFINED = 0xFFFFFFFFL;
  /** the explicit VRs with a 4-byte length (after 2 reserved bytes) */
  static final String LONG_VRS = "OB OD OF OL OV OW SQ SV UC UN UR UT UV";
  /** the VR of the tags read in binary or as a sequence, for implicit VR data sets */
  static final Map<Integer, String> IMPLICIT_VRS = new HashMap<Integer, String>();
  static {
    IMPLICIT_VRS.put(0x00280010, "US");
    IMPLICIT_VRS.put(0x00280011, "US");
    IMPLICIT_VRS.put(PIXEL_DATA, "OW");
    // Without this entry, a defined-length interpretation sequence in implicit VR data would be
    // stored raw instead of as items.
    IMPLICIT_VRS.put(ReportDicomFile.INTERPRETATIONS, "SQ");
  }

  /** A data set: the elements of the file or of a sequence item. */
  public static class Dataset {
    Map<Integer, String> m_vrs = new HashMap<Integer, String>();
    Map<Integer, byte[]> m_values = new HashMap<Integer, byte[]>();
    Map<Integer, List<Dataset>> m_items = new HashMap<Integer, List<Dataset>>();
    Charset m_charset;

    Dataset(Charset cs) {
      m_charset = cs;
    }

    /**
     * The value as text (binary US/UL/SS/SL as numbers, multiple values separated by '\'),
     * without padding; null when absent, empty or not text.
     */
    public String getElementValue(int group, int element) {
      int tag = (group << 16) | element;
      byte[] v = m_values.get(tag);
      if (v == null) return null;
      String vr = m_vrs.get(tag);
      String s;
      if ("US SS UL SL".indexOf(vr) >= 0) {
        // US and SS values take 2 bytes, UL and SL 4.
        int n = vr.charAt(1) == 'S' ? 2 : 4;
        ByteBuffer b = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        StringBuffer sb = new StringBuffer();
        // Trailing bytes too few for a whole value are ignored.
        for (int i = 0; i + n <= v.length; i += n) {
          // Unsigned VRs are masked, e.g. bytes FF FF give 65535 as US and -1 as SS.
          long x = n == 2 ? (vr.charAt(0) == 'U' ? b.getShort(i) & 0xFFFF : b.getShort(i))
                          : (vr.charAt(0) == 'U' ? b.getInt(i) & 0xFFFFFFFFL : b.getInt(i));
          sb.append(i > 0 ? "\\" : "").append(x);
        }
        s = sb.toString();
      } else if (vr.startsWith("O") || "SQ".equals(vr) || "FL FD".indexOf(vr) >= 0) {
        return null;
      } else {
        // Strips padding spaces and NULs at both ends, e.g. "CT " gives "CT".
        s = new String(v, m_charset).replaceAll("^[ \\x00]+|[ \\x00]+$", "");
      }
      return s.length() == 0 ? null : s;
    }

    public String getElementValue(int group, int element, String dflt) {
      String v = getElementValue(group, element);
      return v == null ? dflt : v;
    }

    /** The items of a sequence (empty when absent). */
    public List<Dataset> getItems(int group, int element) {
      List<Dataset> items = m_items.get((group << 16) | element);
      // An absent sequence gives a fresh list; adding to it does not change the dataset.
      return items == null ? new ArrayList<Dataset>() : items;
    }
  }

  String m_path;
  String m_outDir;
  Dataset m_dataset;
  ByteBuffer m_buf;
  boolean m_explicit;
  String m_transferSyntax;

  /** @param path the DICOM file */
  public DicomParser(String path) {
    m_path = path;
  }

  public boolean parse() throws IOException {
    return parse(null);
  }

  /**
   * Reads the file.
   *
   * @param outDir where to write the pixel data, or null
   * @return false when it is not a Part 10 file in a transfer syntax read here
   */
  public boolean parse(String outDir) throws IOException {
    m_outDir = outDir;
    FileChannel ch = FileChannel.open(new File(m_path).toPath(), StandardOpenOption.READ);
    try {
      // The mapping stays readable after the channel is closed.
      m_buf = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size()).order(ByteOrder.LITTLE_ENDIAN);
    } finally {
      ch.close();
    }
    // A shorter file cannot hold the preamble and the marker, which is read here as a little
    // endian int.
    if (m_buf.limit() < 132 || m_buf.getInt(128) != 0x4D434944) return false; // "DICM"
    m_buf.position(132);
    // The meta group is always explicit VR, whatever the transfer syntax.
    m_explicit = true;
    Dataset meta = new Dataset(StandardCharsets.ISO_8859_1);
    while (m_buf.remaining() >= 8 && m_buf.getShort(m_buf.position()) == 2) readElement(meta);
    String ts = m_transferSyntax = meta.getElementValue(0x0002, 0x0010);
    if (!IMPLICIT_LE.equals(ts) && !EXPLICIT_LE.equals(ts)) return false;
    m_explicit = EXPLICIT_LE.equals(ts);
    m_dataset = new Dataset(StandardCharsets.ISO_8859_1);
    // The data set runs to the end of the file.
    readItem(m_dataset, m_buf.limit());
    // The datasets hold copied bytes, so the mapped buffer is no longer needed.
    m_buf = null;
    return true;
  }

  /** Reads elements into ds up to end (-1: up to the item delimiter). */
  void readItem(Dataset ds, long end) throws IOException {
    // With end -1, reading stops at the item delimiter or when fewer than 8 bytes remain.
    while (end < 0 ? m_buf.remaining() >= 8 : m_buf.position() < end) {
      if (readElement(ds) == ITEM_END) return;
    }
  }

  /** Reads one element into ds; returns its tag. */
  int readElement(Dataset ds) throws IOException {
    int tag = (m_buf.getShort() & 0xFFFF) << 16 | (m_buf.getShort() & 0xFFFF);
    // Item and delimiter tags (group FFFE) carry no VR; their 4-byte length is skipped.
    if ((tag >>> 16) == 0xFFFE) {
      m_buf.getInt();
      return tag;
    }
    String vr;
    long len;
    // Group 0002 is explicit VR even in an implicit VR data set.
    if (m_explicit || (tag >>> 16) == 2) {
      vr = "" + (char) m_buf.get() + (char) m_buf.get();
      if (LONG_VRS.indexOf(vr) >= 0) {
        // The two reserved bytes.
        m_buf.getShort();
        len = m_buf.getInt() & 0xFFFFFFFFL;
      } else {
        len = m_buf.getShort() & 0xFFFF;
      }
    } else {
      len = m_buf.getInt() & 0xFFFFFFFFL;
      vr = IMPLICIT_VRS.containsKey(tag) ? IMPLICIT_VRS.get(tag) : "UN";
    }
    ds.m_vrs.put(tag, vr);
    // An undefined length is read as a sequence of items, whatever the VR.
    if (len == UNDEFINED || "SQ".equals(vr)) {
      readSequence(ds, tag, len);
    } else if (tag == PIXEL_DATA && ds == m_dataset) {
      if (m_outDir != null) writePixelData((int) len);
      m_buf.position(m_buf.position() + (int) len);
    } else {
      byte[] v = new byte[(int) len];
      m_buf.get(v);
      ds.m_values.put(tag, v);
      // Text is decoded when read, so a UTF-8 character set applies to all text of this dataset;
      // items created after this take it on.
      if (tag == 0x00080005 && new String(v).trim().endsWith("ISO_IR 192")) ds.m_charset = StandardCharsets.UTF_8;
    }
    return tag;
  }

  /** Reads the items of a sequence of length len (UNDEFINED: up to the sequence delimiter). */
  void readSequence(Dataset ds, int tag, long len) throws IOException {
    List<Dataset> items = new ArrayList<Dataset>();
    // Registered before reading, so an empty sequence still has an entry, with no items.
    ds.m_items.put(tag, items);
    // A defined length ends len bytes after the first item header.
    long end = len == UNDEFINED ? -1 : m_buf.position() + len;
    while (end < 0 ? m_buf.remaining() >= 8 : m_buf.position() < end) {
      int t = (m_buf.getShort() & 0xFFFF) << 16 | (m_buf.getShort() & 0xFFFF);
      long ilen = m_buf.getInt() & 0xFFFFFFFFL;
      // The delimiter ends an undefined-length sequence; its length was read and is ignored.
      if (t == SEQ_END) return;
      if (t != ITEM) throw new IOException("bad sequence item in " + m_path);
      Dataset item = new Dataset(ds.m_charset);
      items.add(item);
      readItem(item, ilen == UNDEFINED ? -1 : m_buf.position() + ilen);
    }
  }

  void writePixelData(int len) throws IOException {
    // A duplicate, so that m_buf's position and limit stay where they are; readElement skips the
    // bytes afterwards.
    ByteBuffer pix = m_buf.duplicate();
    pix.limit(pix.position() + len);
    FileOutputStream fos = new FileOutputStream(m_outDir + "/pixeldata.raw");
    try {
      fos.getChannel().write(pix);
    } finally {
      fos.close();
    }
  }

  public Dataset getDataset() {
    return m_dataset;
  }

  /** The directory given to parse(String), or null. */
  public String getOutputDirectory() {
    return m_outDir;
  }

  /** The path of the file. */
  public String getPath() {
    return m_path;
  }

  /** The transfer syntax UID of the file's meta group once parse has read it, else null. */
  public String getTransferSyntax() {
    return m_transferSyntax;
  }
}
