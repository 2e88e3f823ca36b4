/*
 * Mutable pair of two strings, a name and a value, held in public fields.
 */
package com.taldavel.mobile.util;

public class Tuple
{
  public Tuple(String name, String value)
  {
    Name = name;
    Value = value;
  }
  
  public String Name;
  public String Value;
  
}
