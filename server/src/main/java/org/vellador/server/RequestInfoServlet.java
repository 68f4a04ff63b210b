/*
 * Renders an HTML page describing the incoming HTTP request. The page has one table of protocol
 * and connection properties, then tables for headers and parameters. doGet writes the page through
 * printHtml, and POST is answered the same way. Every value passes through printValue, which
 * recursively turns arrays and enumerations into lists, and request text is escaped with
 * escapeHtml before it is written.
 */
package org.vellador.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Installed by Context.setRequestInfoServlet as a ready-made servlet for a context.
 */
class RequestInfoServlet extends HttpServlet
{
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    // The content type is set before getWriter is called, since the servlet API ignores charset
    // changes made after the writer is obtained.
    response.setContentType("text/html");
    printHtml(response.getWriter(), request);
    // Commits the response so the page is sent even though the writer is left open.
    response.flushBuffer();
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    // POST shows the same page; form fields in the body appear in the parameter table through
    // getParameterMap.
    doGet(request, response);
  }

  private void printHtml(PrintWriter out, HttpServletRequest request)
  {
    out.println("<html>");
    out.print("<head><title>");
    out.print("HTTP Request Information");
    out.println("</title></head>");
    out.println("<body>");

    out.println("<h1>HTTP Request Information</h1>");

    out.println("<table border=\"0\">");
    printRow(out, "Protocol", request.getProtocol());
    printRow(out, "Scheme", request.getScheme());
    printRow(out, "Secure", request.isSecure());
    printRow(out, "Server Name", request.getServerName());
    printRow(out, "Server Port", request.getServerPort());
    printRow(out, "Context Path", request.getContextPath());
    printRow(out, "Request URI", request.getRequestURI());
    printRow(out, "Request URL", request.getRequestURL());
    printRow(out, "Path Info", request.getPathInfo());
    printRow(out, "Path Translated", request.getPathTranslated());
    printRow(out, "Character Encoding", request.getCharacterEncoding());
    printRow(out, "Locale", request.getLocale());
    // The enumeration is copied to a list, so printValue shows a single locale plainly and several
    // as a bullet list.
    printRow(out, "Locales", toList(request.getLocales()));
    printRow(out, "Authentication Type", request.getAuthType());
    printRow(out, "Remote Host", request.getRemoteHost());
    printRow(out, "Remote Address", request.getRemoteAddr());
    printRow(out, "Remote Port", request.getRemotePort());
    printRow(out, "Remote User", request.getRemoteUser());
    out.println("</table>");

    printHeaders(out, request);
    printParameters(out, request);
    
    out.println("</body>");
    out.println("</html>");
  }
  
  private void printRow(PrintWriter out, String name, Object value)
  {
    out.println("<tr>");
    out.print("<td><b>");
    out.print(escapeHtml(name));
    out.print(": </b></td>");
    
    out.print("<td>");
    printValue(out, value);
    out.print("</td>");
    
    out.println("</tr>");
  }
  
  private void printValue(PrintWriter out, Object value)
  {
    // The order of checks matters: null, then collections, then arrays (converted and
    // re-dispatched), then everything except maps as escaped text. Map values produce no output.
    // For example, String[]{"a"} becomes a one-item list and prints a, while {"a","b"} prints a
    // list with two items.
    if (value == null)
    {
      // The angle brackets are pre-escaped so the marker displays literally as <null>.
      out.print("<i>&lt;null&gt;</i>");
    }
    else if (value instanceof Collection<?>)
    {
      Collection<Object> values = (Collection<Object>) value;
      if (values.isEmpty())
      {
        out.print("<i>&lt;empty&gt;</i>");
      }
      else if (values.size() == 1)
      {
        printValue(out, values.iterator().next());  
      }
      else
      {
        out.println("<ul>");
        for (Object valueItem : values)
        {
          out.print("<li>");
          printValue(out, valueItem);  
          out.print("</li>");
        }
        out.println("</ul>");
      }
    }
    else if (value.getClass().isArray())
    {
      printValue(out, toList((Object[]) value));
    }
    else if (!(value instanceof Map<?, ?>))
    {
      out.print(escapeHtml(String.valueOf(value)));
    }
  }
  
  // Escapes request-supplied text so it is shown literally in the page.
  private String escapeHtml(String text)
  {
    if (text == null)
      return null;
    // The ampersand is replaced first so entities added by later replacements are not escaped
    // again; "<" becomes "&lt;", not "&amp;lt;".
    return text.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;");
  }
  
  private void printHeaders(PrintWriter out, HttpServletRequest request)
  {
    out.println("<h2>Headers</h2>");
    out.println("<table border=\"1\">");

    out.println("<tr><th>Name</th><th>Value(s)</th></tr>");
    
    Enumeration<String> nameEnm = request.getHeaderNames();
    // Checked once up front so that a request with no headers gets a placeholder row instead of an
    // empty table body.
    if (nameEnm.hasMoreElements())
    {
      while (nameEnm.hasMoreElements())
      {
        String name = nameEnm.nextElement();
        out.print("<tr><td>");
        out.print(escapeHtml(name));
        out.print("</td><td>");
        
        // getHeaders returns every value of a repeated header; for example, two Accept lines
        // become a two-item list.
        printValue(out, toList(request.getHeaders(name)));
        
        out.println("</td></tr>");
      }
    }
    else
    {
      out.println("<tr><td colspan=\"2\"><i>&lt;empty&gt;</i></td></tr>");
    }
    out.println("</table>");

  }
  
  private void printParameters(PrintWriter out, HttpServletRequest request)
  {
    out.println("<h2>Parameters</h2>");
    out.println("<table border=\"1\">");
    
    out.println("<tr><th>Name</th><th>Value(s)</th></tr>");

    // In the servlet API, parameter values are String arrays, so printRow hands them to the array
    // branch of printValue.
    Map<String, Object> map = request.getParameterMap();
    if (map.isEmpty())
    {
      out.println("<tr><td colspan=\"2\"><i>&lt;empty&gt;</i></td></tr>");
    }
    else
    {
      for (Map.Entry<String, Object> entry : map.entrySet())
      {
        printRow(out, entry.getKey(), entry.getValue());
      }
    }
    out.println("</table>");
  }

  private List<Object> toList(Enumeration<Object> enm)
  {
    // Empty input yields an empty list, which printValue shows as <empty>.
    if (!enm.hasMoreElements())
    {
      return Collections.emptyList();
    }
    else
    {
      List<Object> list = new ArrayList<Object>();
      while (enm.hasMoreElements())
      {
        list.add(enm.nextElement());
      }
      return list;
    }
  }
  
  private List<Object> toList(Object[] array)
  {
    // Mirrors the enumeration overload, so an empty array also prints as <empty>.
    if (array.length <= 0)
    {
      return Collections.emptyList();
    }
    else
    {
      List<Object> list = new ArrayList<Object>();
      for (Object item : array)
      {
        list.add(item);
      }
      return list;
    }
  }
}
