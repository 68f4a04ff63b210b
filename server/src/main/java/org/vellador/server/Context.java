package org.vellador.server;

import javax.servlet.Servlet;

import org.vellador.util.Strings;

public abstract class Context
{
  protected static final String MATCH_ALL_URL_PATTERN = "/*";
  
  private String name;
  private Servlet servlet;
  
  /**
   * Gets the name of the context.
   * 
   * @return the name of the context.
   */
  public String getName()
  {
    return name;
  }
  
  /**
   * Sets the name of the context. The argument can be <code>null</code>
   * to represent the root context.
   * 
   * @param name the name of the context. Can be <code>null</code>
   * to represent the root context.
   * 
   * @throws IllegalArgumentException if the argument is an empty string
   * or contains slash.
   */
  public void setName(String name)
  {
    if (name != null)
    {
      if (name.length() == 0)
        throw new IllegalArgumentException("Name can not be empty.");
      if (name.contains("/"))
        throw new IllegalArgumentException("Name can not contains slash.");
    }
        
    this.name = name;
  }
  
  public String getContextPath()
  {
    return "/" + Strings.emptyIfNull(name);
  }
  
  /**
   * Gets the servlet.
   * 
   * @return the servlet.
   */
  public Servlet getServlet()
  {
    return servlet;
  }
  
  public void setServlet(Servlet servlet)
  {
    this.servlet = servlet;
  }
  
  public void setRequestInfoServlet()
  {
    servlet = new RequestInfoServlet();
  }
  
  protected void validate()
  {
    if (servlet == null)
      throw new ServerException("Context servlet is not set.");
  }
  
  protected abstract void configure(Object serverImpl);
}
