package org.vellador.util;

public final class Strings
{
  private Strings()
  {
  }
  
  /**
   * Returns an empty string for <code>null</code>, else the argument.
   * 
   * @param string the string, or <code>null</code>.
   * @return the argument, or an empty string if it is <code>null</code>.
   */
  public static String emptyIfNull(String string)
  {
    return string == null ? "" : string;
  }
}
