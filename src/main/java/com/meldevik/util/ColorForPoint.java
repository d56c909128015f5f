/*
 * Holds three colors for a point (below, at, above) and compares two holders by the ARGB int of
 * each color, so alpha counts.
 */
package com.meldevik.util;

import java.awt.Color;

public class ColorForPoint
{
  public Color Below;
  public Color At;
  public Color Above;

  public boolean isEqualTo(Object obj) {
	  boolean retVal;
	  try {
		  ColorForPoint c = (ColorForPoint)obj;
		  retVal = this.Equals(c);
	  }
	  catch(ClassCastException e) {
		  retVal = false;
	  }
	  return retVal;
  }
  
  public boolean Equals(ColorForPoint obj)
  {
    return this.Below.getRGB() == obj.Below.getRGB()
      && this.At.getRGB() == obj.At.getRGB()
      && this.Above.getRGB() == obj.Above.getRGB();
  }

  public int GetHashCode()
  {
    // Shifts bind tighter than XOR: Below ^ (At << 3) ^ (Above << 6).
    return this.Below.getRGB() ^ this.At.getRGB() << 3 ^ this.Above.getRGB() << 6;
  }

}
