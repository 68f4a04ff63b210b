/*
 * Adapts the generic Server lifecycle to Jetty, supplying Jetty-backed connector and context
 * factories, creating the Jetty server, and starting, joining and stopping it through casts of the
 * opaque implementation object.
 */
package org.vellador.server.jetty;

import org.vellador.server.Server;
import org.vellador.server.ServerException;
import org.mortbay.jetty.handler.ContextHandlerCollection;

/**
 * @see Server
 */
public class JettyServer extends Server {

  @Override
  protected JettyConnector newConnector() {
    return new JettyConnector();
  }

  @Override
  protected JettyContext newContext() {
    return new JettyContext();
  }

  protected Object newImplementation() {
    org.mortbay.jetty.Server server =
        new org.mortbay.jetty.Server();
    // The collection is installed up front so JettyContext.configure can cast getHandler() and add
    // each web app to it.
    server.setHandler(new ContextHandlerCollection());
    return server;
  }

  protected void start(
      Object serverImpl) {
    // Unchecked exceptions are rethrown as is; only checked ones from Jetty are wrapped in
    // ServerException, here and in join and stop.
    try {
      ((org.mortbay.jetty.Server) serverImpl).start();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new ServerException(e);
    }
  }

  protected void join(
      Object serverImpl) {
    try {
      ((org.mortbay.jetty.Server) serverImpl).join();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new ServerException(e);
    }
  }

  protected void stop(
      Object serverImpl) {
    try {
      ((org.mortbay.jetty.Server) serverImpl).stop();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new ServerException(e);
    }
  }
}
