package mellevex.hl7;

import mellevex.imsession.IMEnv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * STAND-IN for an HL7 device, which is not part of this program: it listens on 127.0.0.1, port
 * $HL7_STUB_PORT of the site (the sample HL7 device HL7STUB points there), takes MLLP-framed
 * messages, appends each (segments separated by " | ") to &lt;user.home&gt;/var/log/stubs.log and
 * answers "MSA|AA|&lt;control ID&gt;". Run it as
 * java -Duser.home=target/site -cp target/classes mellevex.hl7.HL7DeviceStandIn [port].
 */
public class HL7DeviceStandIn {

  /** The server socket on 127.0.0.1 (port 0: a free one). */
  public static ServerSocket listen(int port) throws IOException {
    return new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
  }

  /** Serves count messages (count &lt; 0: without end), then closes the socket. */
  public static void serve(ServerSocket ss, int count) throws IOException {
    try {
      for (int n = 0; count < 0 || n < count; n++) {
        try (Socket so = ss.accept()) {
          InputStream is = so.getInputStream();
          ByteArrayOutputStream msg = new ByteArrayOutputStream();
          for (int c = is.read(); c >= 0 && c != 0x1c; c = is.read()) if (c != 0x0b) msg.write(c);
          String m = msg.toString("ISO-8859-1").trim();
          String[] msh = m.split("\r")[0].split("\\|", -1);
          new File(System.getProperty("user.home") + "/var/log").mkdirs();
          try (FileWriter w = new FileWriter(System.getProperty("user.home") + "/var/log/stubs.log", true)) {
            w.write(new Date() + " hl7device " + m.replace("\r", " | ") + "\n");
          }
          String ack = "\u000bMSH|^~\\&|HL7STUB||||||ACK|" + (msh.length > 9 ? msh[9] : "") + "|P|2.3\rMSA|AA|"
            + (msh.length > 9 ? msh[9] : "") + "\r\u001c\r";
          so.getOutputStream().write(ack.getBytes(StandardCharsets.ISO_8859_1));
        }
      }
    } finally {
      ss.close();
    }
  }

  public static void main(String[] args) throws IOException {
    serve(listen(Integer.parseInt(args.length > 0 ? args[0] : IMEnv.getEnv("HL7_STUB_PORT").trim())), -1);
  }
}
