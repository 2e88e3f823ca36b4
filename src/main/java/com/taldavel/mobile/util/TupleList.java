/*
 * ArrayList of Tuple with linear lookups by name, where the first match wins.
 */
package com.taldavel.mobile.util;

import java.util.ArrayList;

public class TupleList
  extends ArrayList<Tuple>
{

  private static final long serialVersionUID = 5358403087632693132L;
  
  public boolean hasName(String name)
  {
    for(Tuple t : this)
    {
      // A tuple with a null Name that is reached before any match throws NullPointerException.
      if( t.Name.equals(name))
        return true;
    }

    return false;    
  }

  /**
   * Returns null both when there is no match and when the match's Value is null; hasName tells
   * these apart.
   */
  public String valueForName(String name)
  {
    for(Tuple t : this)
    {
      if( t.Name.equals(name))
        return t.Value;
    }

    return null;
  }
}
