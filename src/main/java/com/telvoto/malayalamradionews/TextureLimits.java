package com.telvoto.malayalamradionews;

/**
 * The largest bitmap size a hardware canvas accepts, as MaxTextureSizeLinearLayout records it on
 * its first draw. 0 until then.
 */
public final class TextureLimits {
  public static int maxWidth;
  public static int maxHeight;

  private TextureLimits() {
  }
}
