package mellevex.archive;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * STAND-IN for an archive server, which is not part of this program: an HTTP server on
 * 127.0.0.1 that holds studies as folders, one per study UID with its DICOM files, under the
 * folder it is started with. To a request of ArchiveRetrieve (cStudy=...&amp;cDest=...&amp;cPartial=...
 * &amp;cUser=...) it answers "OK" once it has sent the files of every asked study with dcmtk's
 * storescu to the AE title cDest at 127.0.0.1:&lt;receiver port&gt;; when it does not hold them all it
 * sends nothing and answers "not held: &lt;study UIDs&gt;" (HTTP 404), and a failed storescu is
 * answered with its output (HTTP 500). Each request is appended to &lt;user.home&gt;/var/log/stubs.log.
 * Run it as java -cp target/classes mellevex.archive.ArchiveServerStandIn &lt;port&gt; &lt;folder&gt;
 * &lt;receiver port&gt;.
 */
public class ArchiveServerStandIn {

  public static HttpServer start(int port, File folder, int receiverPort) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ex -> {
      String q = String.valueOf(ex.getRequestURI().getRawQuery()), dest = "";
      new File(System.getProperty("user.home") + "/var/log").mkdirs();
      try (FileWriter w = new FileWriter(System.getProperty("user.home") + "/var/log/stubs.log", true)) {
        w.write(new Date() + " archive " + ex.getRequestURI().getPath() + " " + URLDecoder.decode(q, StandardCharsets.UTF_8) + "\n");
      }
      List<String> studies = new ArrayList<String>(), missing = new ArrayList<String>();
      for (String p : q.split("&")) {
        String v = URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8);
        if (p.startsWith("cStudy=")) studies.add(v);
        else if (p.startsWith("cDest=")) dest = v;
      }
      for (String s : studies) if (!new File(folder, s).isDirectory()) missing.add(s);
      int code = missing.isEmpty() ? 200 : 404;
      String answer = missing.isEmpty() ? "OK" : "not held: " + String.join(" ", missing);
      for (int i = 0; code == 200 && i < studies.size(); i++) {
        Process p = new ProcessBuilder("storescu", "+sd", "-aec", dest, "127.0.0.1", "" + receiverPort,
                                       new File(folder, studies.get(i)).getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
          if (p.waitFor() != 0) {
            code = 500;
            answer = "sending " + studies.get(i) + " failed: " + out;
          }
        } catch (InterruptedException e) {
          throw new IOException(e);
        }
      }
      byte[] bytes = (answer + "\n").getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(code, bytes.length);
      ex.getResponseBody().write(bytes);
      ex.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2]));
  }
}
