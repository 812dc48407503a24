package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import mellevex.imsession.IMEnv;

/**
 * The parameters of a form post, multipart/form-data or not. A file field gives the path of its
 * upload, saved in $TMP (no value when no file was sent); the other fields are the request's
 * parameters. A multipart post needs the page's multipart-config (WEB-INF/web.xml).
 */
public class MultipartRequest
{
  Map<String, String> m_params = new LinkedHashMap<String, String>();

  public MultipartRequest(HttpServletRequest request) throws IOException, ServletException
  {
    String type = request.getContentType();
    // Matched ignoring case; parameters such as the boundary may follow.
    if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
      for (Part p : request.getParts()) {
        // Skips non-file parts and empty file fields, so an empty file field has no value.
        if (p.getSubmittedFileName() == null || p.getSize() == 0) continue;
        // Nothing here deletes the saved file.
        File tmp = File.createTempFile("upload", ".tmp", new File(IMEnv.getEnv("TMP")));
        try (InputStream is = p.getInputStream()) {
          // REPLACE_EXISTING is needed because createTempFile has already made the empty file.
          Files.copy(is, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // When two file parts share a name, the later path wins.
        m_params.put(p.getName(), tmp.getPath());
      }
    }
    for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements(); ) {
      String name = e.nextElement();
      // Upload paths are not overwritten by a parameter of the same name. Only the first value of
      // a parameter is kept.
      if (!m_params.containsKey(name)) m_params.put(name, request.getParameter(name));
    }
  }

  public Enumeration<String> getParameterNames()
  {
    return Collections.enumeration(m_params.keySet());
  }

  /** The field's value; of a file field, the path of the saved upload. */
  public String getParameter(String name)
  {
    return m_params.get(name);
  }
}
