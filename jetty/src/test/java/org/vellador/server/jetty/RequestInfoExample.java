package org.vellador.server.jetty;

import org.vellador.server.Context;

/**
 * Serves the request information page on the port given as the first argument, until killed.
 */
public class RequestInfoExample {

  public static void main(String[] args) {
    JettyServer server = new JettyServer();
    server.addConnector().setPort(Integer.valueOf(args[0]));
    Context context = server.addContext();
    context.setRequestInfoServlet();
    server.start();
    server.join();
  }
}
