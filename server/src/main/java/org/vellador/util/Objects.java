package org.vellador.util;

public final class Objects
{
  private Objects()
  {
  }
  
  /**
   * Returns the argument if it is not <code>null</code>.
   * 
   * @param object the object to check.
   * @return the argument.
   * 
   * @throws IllegalArgumentException if the argument is <code>null</code>.
   */
  public static <T> T nonNull(T object)
  {
    if (object == null)
      throw new IllegalArgumentException("Argument can not be null.");
    
    return object;
  }
}
