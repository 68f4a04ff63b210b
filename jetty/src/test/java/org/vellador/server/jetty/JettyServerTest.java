package org.vellador.server.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.vellador.server.Connector;
import org.vellador.server.Context;
import org.vellador.server.ServerException;

public class JettyServerTest {

  /**
   * Holds each server made by newServer, so servers are stopped even when a test fails partway
   * through.
   */
  private final List<JettyServer> servers = new ArrayList<JettyServer>();

  @After
  public void stopServers() {
    for (JettyServer server : servers) {
      // As the lifecycle test shows, stop throws IllegalStateException on a server that was not
      // started; catching it lets the loop go on to the remaining servers.
      try {
        server.stop();
      } catch (IllegalStateException notStarted) {
        // never started
      }
    }
  }

  @Test
  public void requestInfoPageShowsTheRequest() throws Exception {
    JettyServer server = newServer();
    int port = addConnector(server);
    server.addContext().setRequestInfoServlet();
    server.start();

    // The parameter a repeats, so the page must list both values, and b decodes to <x&y>, which
    // must appear HTML-escaped.
    HttpURLConnection get = open(port, "/some/path?a=1&a=2&b=%3Cx%26y%3E");
    get.setRequestProperty("X-Test", "hello");
    String page = read(get);
    assertTrue(get.getContentType().startsWith("text/html"));
    assertContains(page, "<title>HTTP Request Information</title>");
    // The unnamed context has an empty context path, so the whole request path arrives as path
    // info.
    assertContains(page, "Context Path: </b></td><td></td>");
    assertContains(page, "Path Info: </b></td><td>/some/path</td>");
    assertContains(page, "<tr><td>X-Test</td><td>hello</td></tr>");
    assertContains(page, "a: </b></td><td><ul>");
    assertContains(page, "<li>1</li><li>2</li>");
    assertContains(page, "b: </b></td><td>&lt;x&amp;y&gt;</td>");

    HttpURLConnection post = open(port, "/form");
    // Writing a body makes HttpURLConnection send a POST, and the form field is expected to be
    // listed like a query parameter.
    post.setDoOutput(true);
    OutputStream body = post.getOutputStream();
    body.write("name=value".getBytes("ISO-8859-1"));
    body.close();
    assertContains(read(post), "name: </b></td><td>value</td>");

    String plain = read(open(port, "/"));
    // The substring starts at the Parameters heading, so the empty marker is checked in that
    // section and not in the headers section.
    assertContains(plain.substring(plain.indexOf("<h2>Parameters</h2>")), "<i>&lt;empty&gt;</i>");
  }

  @Test
  public void contextsAreServedOnEveryConnector() throws Exception {
    JettyServer server = newServer();
    int firstPort = addConnector(server);
    int secondPort = addConnector(server);
    server.addContext().setServlet(new NameServlet("root"));
    Context app = server.addContext();
    app.setName("app");
    app.setServlet(new NameServlet("app"));
    server.start();

    for (int port : new int[] {firstPort, secondPort}) {
      // A request to /app/x goes to the context named app, with context path /app and path info
      // /x.
      assertEquals("app /app /x", read(open(port, "/app/x")));
      // /application starts with the letters app but is not under /app, so the root context serves
      // it, and its empty context path gives two spaces.
      assertEquals("root  /application", read(open(port, "/application")));
      assertEquals("root  /", read(open(port, "/")));
    }
  }

  @Test
  public void lifecycle() throws Exception {
    final JettyServer server = newServer();
    // Before start, stop and join both throw IllegalStateException.
    assertThrows(IllegalStateException.class, new ThrowingRunnable() {
      public void run() { server.stop(); }
    });
    assertThrows(IllegalStateException.class, new ThrowingRunnable() {
      public void run() { server.join(); }
    });
    final Connector connector = server.addConnector();
    connector.setUnusedPort();
    final Context context = server.addContext();
    context.setRequestInfoServlet();
    server.start();

    // Once started, a second start or any change to connectors or contexts throws
    // IllegalStateException.
    for (ThrowingRunnable afterStart : new ThrowingRunnable[] {
        new ThrowingRunnable() { public void run() { server.start(); } },
        new ThrowingRunnable() { public void run() { server.addConnector(); } },
        new ThrowingRunnable() { public void run() { server.addContext(); } },
        new ThrowingRunnable() { public void run() { server.removeConnector(connector); } },
        new ThrowingRunnable() { public void run() { server.removeContext(context); } }}) {
      assertThrows(IllegalStateException.class, afterStart);
    }

    // join must block while the server runs: the thread is still alive after 500 ms and ends
    // within 10 s of stop.
    Thread joiner = new Thread(new Runnable() {
      public void run() { server.join(); }
    });
    joiner.start();
    joiner.join(500);
    assertTrue(joiner.isAlive());
    server.stop();
    joiner.join(10000);
    assertFalse(joiner.isAlive());
    // After stop, the connector's port refuses new connections.
    assertThrows(ConnectException.class, new ThrowingRunnable() {
      public void run() throws IOException { new Socket("127.0.0.1", connector.getPort()).close(); }
    });
  }

  @Test
  public void startFailsOnInvalidConfiguration() throws Exception {
    // Each server below lacks one required piece, and start must throw ServerException.
    JettyServer noConnector = newServer();
    noConnector.addContext().setRequestInfoServlet();
    assertStartFails(noConnector);

    JettyServer noContext = newServer();
    addConnector(noContext);
    assertStartFails(noContext);

    JettyServer noPort = newServer();
    noPort.addConnector();
    noPort.addContext().setRequestInfoServlet();
    assertStartFails(noPort);

    JettyServer noServlet = newServer();
    addConnector(noServlet);
    noServlet.addContext();
    assertStartFails(noServlet);

    JettyServer samePort = newServer();
    // The second connector gets the port of the first, which start rejects by message.
    samePort.addConnector().setPort(addConnector(samePort));
    samePort.addContext().setRequestInfoServlet();
    assertContains(assertStartFails(samePort).getMessage(), "duplicate connector port");

    JettyServer samePath = newServer();
    addConnector(samePath);
    samePath.addContext().setRequestInfoServlet();
    samePath.addContext().setRequestInfoServlet();
    assertStartFails(samePath);

    // Port 0 makes the socket bind a free port, which stays held until the finally block, so the
    // server cannot bind it.
    ServerSocket taken = new ServerSocket(0);
    JettyServer portTaken = newServer();
    try {
      portTaken.addConnector().setPort(taken.getLocalPort());
      portTaken.addContext().setRequestInfoServlet();
      assertTrue(assertStartFails(portTaken).getCause() instanceof BindException);
    } finally {
      taken.close();
    }
    // The port is free again and the same server now starts, so a failed start leaves the server
    // able to start.
    portTaken.start();
    assertContains(read(open(taken.getLocalPort(), "/")), "HTTP Request Information");
  }

  @Test
  public void argumentChecks() {
    final JettyServer server = newServer();
    final Connector connector = server.addConnector();
    final Context context = server.addContext();
    context.setRequestInfoServlet();
    final JettyServer other = newServer();

    // Covers port 0, empty names, names with a slash, null removals, and removal of an item from a
    // different server.
    for (ThrowingRunnable invalid : new ThrowingRunnable[] {
        new ThrowingRunnable() { public void run() { connector.setPort(0); } },
        new ThrowingRunnable() { public void run() { context.setName(""); } },
        new ThrowingRunnable() { public void run() { context.setName("a/b"); } },
        new ThrowingRunnable() { public void run() { server.removeConnector(null); } },
        new ThrowingRunnable() { public void run() { server.removeContext(null); } },
        new ThrowingRunnable() { public void run() { server.removeConnector(other.addConnector()); } },
        new ThrowingRunnable() { public void run() { server.removeContext(other.addContext()); } }}) {
      assertThrows(IllegalArgumentException.class, invalid);
    }

    connector.setUnusedPort();
    // Removing the only connector leaves the server with none, so start fails.
    server.removeConnector(connector);
    assertStartFails(server);
  }

  private JettyServer newServer() {
    JettyServer server = new JettyServer();
    servers.add(server);
    return server;
  }

  private static int addConnector(JettyServer server) {
    Connector connector = server.addConnector();
    // setUnusedPort picks the port; returning getPort gives callers the number to build URLs.
    connector.setUnusedPort();
    return connector.getPort();
  }

  /**
   * Returns the exception so callers can inspect its message or cause.
   */
  private static ServerException assertStartFails(final JettyServer server) {
    return assertThrows(ServerException.class, new ThrowingRunnable() {
      public void run() { server.start(); }
    });
  }

  private static void assertContains(String text, String part) {
    assertTrue("expected " + part + " in:\n" + text, text.contains(part));
  }

  private static HttpURLConnection open(int port, String path) throws IOException {
    return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
  }

  private static String read(HttpURLConnection connection) throws IOException {
    // Anything other than 200 fails the test before the body is read.
    assertEquals(200, connection.getResponseCode());
    // The \A delimiter matches only at the start of input, so the whole body is one token; an
    // empty body gives no token, and read returns an empty string.
    Scanner scanner = new Scanner(connection.getInputStream(), "ISO-8859-1").useDelimiter("\\A");
    try {
      return scanner.hasNext() ? scanner.next() : "";
    } finally {
      scanner.close();
    }
  }

  private static class NameServlet extends HttpServlet {
    private final String name;

    NameServlet(String name) {
      this.name = name;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
      // Prints the name, context path and path info separated by single spaces, so an empty
      // context path shows as two spaces.
      response.getWriter().print(name + " " + request.getContextPath() + " " + request.getPathInfo());
    }
  }
}
