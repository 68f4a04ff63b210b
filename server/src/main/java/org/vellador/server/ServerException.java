package org.vellador.server;

/**
 * Thrown when a {@link Server} can not be configured, started, joined
 * or stopped.
 */
public class ServerException extends RuntimeException
{
  public ServerException(String message)
  {
    super(message);
  }
  
  public ServerException(Throwable cause)
  {
    super(cause);
  }
}
