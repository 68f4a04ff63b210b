package org.vellador.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.vellador.util.Objects;
import org.vellador.util.Strings;

/**
 * Represents the JavaBean properties of a web server.
 *
 */
public abstract class Server
{
  private final List<Connector> connectors = new ArrayList<Connector>();
  private final List<Context> contexts = new ArrayList<Context>();
  
  private Object serverImpl;

  private void checkNotStarted()
  {
    if (serverImpl != null)
      throw new IllegalStateException("Server is started.");
  }
  
  private void checkStarted()
  {
    if (serverImpl == null)
      throw new IllegalStateException("Server is not started.");
  }
  
  /**
   * Starts the server. 
   * 
   * @throws IllegalStateException if the server is started.
   * @throws ServerException if errors occur while starting
   * the server.
   */
  public void start()
  {
    checkNotStarted();
    
    if (connectors.isEmpty())
      throw new ServerException("No connector is added.");
    
    if (contexts.isEmpty())
      throw new ServerException("No context is added");
    
    // Protects against exceptions during startup.
    for (Connector connector : connectors)
    {
      connector.validate();
    }
    for (Context context : contexts)
    {
      context.validate();
    }
    
    checkNoDuplicateConnectorPort();
    checkNoDuplicateContextPath();
    
    // Initializes the underlying server implementation.
    serverImpl = newImplementation();
    try
    {
      for (Connector connector : connectors)
      {
        connector.configure(serverImpl);
      }
      for (Context context : contexts)
      {
        context.configure(serverImpl);
      }
      start(serverImpl);
    }
    catch (RuntimeException e)
    {
      // A failed start leaves the server not started; what started is stopped.
      Object failedImpl = serverImpl;
      serverImpl = null;
      stop(failedImpl);
      throw e;
    }
  }
  
  private void checkNoDuplicateConnectorPort()
  {
    HashSet<Integer> portSet = new HashSet<Integer>();
    
    for (Connector connector : connectors)
    {
      Integer port = connector.getPort();
      if (port == null)
        throw new AssertionError();
        
      if (portSet.contains(port))
        throw new ServerException("Server contains duplicate connector port:" + port);
      
      portSet.add(port);
    }
  }

  private void checkNoDuplicateContextPath() 
  {
    Set<String> contextPaths = new HashSet<String>();
    
    for (Context context : contexts)
    {
      String contextPath = Strings.emptyIfNull(context.getContextPath());
      if (contextPaths.contains(contextPath))
        throw new ServerException("Server contains duplicate context path: " + contextPath);
      
      contextPaths.add(contextPath);
    }
  }

  /**
   * Blocks the calling thread until the server is stopped.
   * 
   * @throws IllegalStateException if the server is not started.
   */
  public void join()
  {
    checkStarted();
    join(serverImpl);
  }
  
  /**
   * Stops the server.
   * 
   * @throws IllegalStateException if the server is not started.
   */
  public void stop()
  {
    checkStarted();
    stop(serverImpl);
  }
  
  /**
   * Adds a connector to this server. 
   * 
   * @return the connector added.
   * 
   * @throws IllegalStateException if the server is started.
   */
  public Connector addConnector()
  {
    checkNotStarted();
    
    Connector connector = Objects.nonNull(newConnector());
    connectors.add(connector);
    return connector;
  }
  
  /**
   * Removes a connector from this server.
   * 
   * @param connector the connector to be removed from this server.
   * 
   * @throws IllegalArgumentException if the argument is
   * <code>null</code> or is not added.
   * @throws IllegalStateException if the server is started.
   */
  public void removeConnector(Connector connector)
  {
    checkNotStarted();
    
    if (!connectors.contains(Objects.nonNull(connector)))
      throw new IllegalArgumentException("Invalid connector.");
    
    connectors.remove(connector);
  }
  
  /**
   * Adds a context to this server.
   * 
   * @return a new context.
   * 
   * @throws IllegalStateException if the server is started.
   */
  public Context addContext()
  {
    checkNotStarted();

    Context context = Objects.nonNull(newContext());
    contexts.add(context);
    return context;
  }
  
  /**
   * Removes a context from this server.
   * 
   * @param context the context to be removed from this server.
   * 
   * @throws IllegalArgumentException if the argument is
   * <code>null</code> or is not added.
   * @throws IllegalStateException if the server is started.
   */
  public void removeContext(Context context)
  {
    checkNotStarted();
    
    if (!contexts.contains(Objects.nonNull(context)))
      throw new IllegalArgumentException("Invalid context.");
    
    contexts.remove(context);
  }

  protected abstract Connector newConnector(); 
  protected abstract Context newContext();
  protected abstract Object newImplementation();
  protected abstract void start(Object serverImpl);
  protected abstract void join(Object serverImpl);
  protected abstract void stop(Object serverImpl);
}
