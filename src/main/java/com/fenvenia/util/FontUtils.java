/*
 * Loads typefaces from the app's assets by file name and keeps each one in a static map, so later
 * calls for the same font reuse one Typeface instead of reading the asset again.
 */
package com.fenvenia.util;

import android.content.Context;
import android.graphics.Typeface;

import de.quarevik.app.main.QuareVik;

import java.util.HashMap;

public class FontUtils
{
  public static final String ROBOTO_BOLD = "RobotoBold.ttf";
  
  private static final HashMap<String, Typeface> TYPEFACE_CACHE = new HashMap<String, Typeface>();
  
  public static Typeface getTypeface(final String fontName) {
    final Context context = QuareVik.getInstance();
    final Typeface typeface;
    if (TYPEFACE_CACHE.containsKey(fontName)) {
      typeface = TYPEFACE_CACHE.get(fontName);
    } else {
      typeface = Typeface.createFromAsset(context.getAssets(), fontName);
      if (typeface != null) {
        TYPEFACE_CACHE.put(fontName, typeface);
      }
    }
    return typeface;
  }
}
