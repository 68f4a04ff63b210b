/*
 * Adds one Jetty NIO select-channel listener, on the port inherited from Connector, to a Jetty
 * server.
 */
package org.vellador.server.jetty;

import org.vellador.server.Connector;
import org.mortbay.jetty.nio.SelectChannelConnector;

public class JettyConnector extends Connector {

  protected void configure(
      Object serverImpl) {
    // serverImpl must be a Jetty Server; any other type throws ClassCastException.
    org.mortbay.jetty.Server jettyServer = (org.mortbay.jetty.Server) serverImpl;

    org.mortbay.jetty.Connector connector = new SelectChannelConnector();
    connector.setPort(getPort());
    jettyServer.addConnector(connector);
  }
}
