package mellevex.archive;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * STAND-IN for an archive server, which is not part of this program: an HTTP server on
 * 127.0.0.1 that answers every request (the staging of ArchiveRetrieve) "OK" and stages nothing.
 * Each request is appended to &lt;user.home&gt;/var/log/stubs.log. Run it as
 * java -cp target/classes mellevex.archive.ArchiveServerStandIn &lt;port&gt;.
 */
public class ArchiveServerStandIn {

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ex -> {
      String q = URLDecoder.decode(String.valueOf(ex.getRequestURI().getRawQuery()), StandardCharsets.UTF_8);
      new File(System.getProperty("user.home") + "/var/log").mkdirs();
      try (FileWriter w = new FileWriter(System.getProperty("user.home") + "/var/log/stubs.log", true)) {
        w.write(new Date() + " archive " + ex.getRequestURI().getPath() + " " + q + "\n");
      }
      byte[] answer = "OK\n".getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, answer.length);
      ex.getResponseBody().write(answer);
      ex.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]));
  }
}
