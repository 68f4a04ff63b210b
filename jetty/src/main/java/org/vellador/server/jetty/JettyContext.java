/*
 * Builds a Jetty web application context at the configured context path, optionally serving one
 * servlet for every URL, and registers it with the server's handler collection.
 */
package org.vellador.server.jetty;

import javax.servlet.Servlet;

import org.vellador.server.Context;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.webapp.WebAppContext;

public class JettyContext extends Context {

  private static final String DUMMY_WAR = "dummy_war";

  private static final String DEFAULT_DESCRIPTOR = "DefaultDescriptor.xml";

  protected void configure(
      Object serverImpl) {
    WebAppContext context = new WebAppContext();
    Servlet servlet = getServlet();

    context.setContextPath(getContextPath());
    // Both resources are looked up beside this class; if either is absent, toString throws
    // NullPointerException.
    context.setResourceBase(getClass().getResource(DUMMY_WAR).toString());
    context.setDefaultsDescriptor(getClass().getResource(DEFAULT_DESCRIPTOR).toString());
    // A null servlet still yields a registered context, just with no servlet mapped.
    if (servlet != null) {
      context.addServlet(new ServletHolder(servlet), MATCH_ALL_URL_PATTERN);
    }

    org.mortbay.jetty.Server jettyServer = (org.mortbay.jetty.Server) serverImpl;
    // Relies on the handler being the ContextHandlerCollection installed by
    // JettyServer.newImplementation; any other handler fails this cast.
    ContextHandlerCollection contexts = (ContextHandlerCollection) jettyServer.getHandler();
    contexts.addHandler(context);
  }
}
