/*
 * Turns bit-flag style integers into SWT fonts and colors for the client's widgets. getFont reads
 * the size bits and the bold, italic or normal bits, derives a height and SWT style from the
 * display's system font, and caches the resulting font in a FontRegistry keyed by those bits.
 * getColor maps the color bits to display system colors, switching to list foreground and
 * background colors in high-contrast mode; applyFont sets both color and font on a control. The
 * static fields read the current Display and the workbench theme when the class loads, so the
 * class has to be first loaded on the UI thread while the workbench is running.
 */
package com.ibm.openactivities.client.common.util;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class FontHelper {
  /**
   * Flags are combined with | into one style int. getFont reads the size and font-style bits, and
   * getColor reads the color bits.
   */
  public static int NO_STYLE = 0;  
  
  // font styles
  public static int FONT_STYLE_BOLD = 1;
  public static int FONT_STYLE_NORMAL = 2;
  public static int FONT_STYLE_ITALIC = 1 << 2;
  
  // font sizes
  public static int FONT_SIZE_NORMAL = 1 << 3;
  public static int FONT_SIZE_LARGE = 1 << 4;
  public static int FONT_SIZE_SMALL = 1 << 5;
  
  // colors
  public static int FONT_COLOR_WHITE = 1 << 5;
  public static int FONT_COLOR_BLACK = 1 << 6;
  public static int FONT_COLOR_BLUE = 1 << 7;
  public static int FONT_COLOR_DARKBLUE = 1 << 8;
  public static int FONT_COLOR_GRAY = 1 << 9;
  public static int FONT_COLOR_GREEN = 1 << 10;
  
  // Special stye
  public static int FONT_SIZE_LARGER = 1 << 11;
  
  /**
   * For example, NORMAL_WHITE works out to 2 | 8 | 32 = 42.
   */
  public static int NORMAL_WHITE = FONT_STYLE_NORMAL | FONT_SIZE_NORMAL | FONT_COLOR_WHITE;
  public static int BOLD_WHITE = FONT_STYLE_BOLD | FONT_SIZE_NORMAL | FONT_COLOR_WHITE;
  
  public static int NORMAL_BLACK = FONT_STYLE_NORMAL | FONT_SIZE_NORMAL | FONT_COLOR_BLACK;
  public static int BOLD_BLACK = FONT_STYLE_BOLD | FONT_SIZE_NORMAL | FONT_COLOR_BLACK;  

  public static int NORMAL_GRAY = FONT_STYLE_NORMAL | FONT_SIZE_NORMAL | FONT_COLOR_GRAY;
  public static int BOLD_GRAY = FONT_STYLE_BOLD | FONT_SIZE_NORMAL | FONT_COLOR_GRAY;
  
  public static int NORMAL_BLUE = FONT_STYLE_NORMAL | FONT_SIZE_NORMAL | FONT_COLOR_BLUE;
  /**
   * 1 | 8 | 128 = 137. getFont keys this as 9 (bold plus normal size), so every bold, normal-size
   * color preset shares one cached font.
   */
  public static int BOLD_BLUE = FONT_STYLE_BOLD | FONT_SIZE_NORMAL | FONT_COLOR_BLUE;

  public static int NORMAL_DARKBLUE = FONT_STYLE_NORMAL | FONT_SIZE_NORMAL | FONT_COLOR_DARKBLUE;
  public static int BOLD_DARKBLUE = FONT_STYLE_BOLD | FONT_SIZE_NORMAL | FONT_COLOR_DARKBLUE;
  
  public static int NORMAL_GREEN = FONT_STYLE_NORMAL | FONT_SIZE_NORMAL | FONT_COLOR_GREEN;
  public static int BOLD_GREEN = FONT_STYLE_BOLD | FONT_SIZE_NORMAL | FONT_COLOR_GREEN;

  // height of the current system font
  private static int SYSTEM_FONT_HEIGHT = Display.getCurrent().getSystemFont().getFontData()[0].getHeight();

  // font candidates for help body and header text
  public static final FontData[] HELP_BODY_FONT_DATA = new FontData [] { new FontData("Tahoma", (SYSTEM_FONT_HEIGHT+1), SWT.NORMAL),
                                                                         new FontData("Arial", (SYSTEM_FONT_HEIGHT+1), SWT.NORMAL),
                                                                         new FontData("Helvetica", (SYSTEM_FONT_HEIGHT+1), SWT.NORMAL),
                                                                         new FontData("sans-serif", (SYSTEM_FONT_HEIGHT+1), SWT.NORMAL)  };
  
  /**
   * Header candidates are bold at the system height + 4, while body candidates are normal at + 1;
   * for example, a 9-point system font gives 13 and 10. Both lists use SYSTEM_FONT_HEIGHT,
   * captured once at class load from Display.getCurrent(), which returns null off the UI thread.
   */
  public static final FontData[] HELP_HEADER_FONT_DATA = new FontData [] { new FontData("Tahoma", (SYSTEM_FONT_HEIGHT+4), SWT.BOLD),
                                                                           new FontData("Arial", (SYSTEM_FONT_HEIGHT+4), SWT.BOLD),
                                                                           new FontData("Helvetica", (SYSTEM_FONT_HEIGHT+4), SWT.BOLD),
                                                                           new FontData("sans-serif", (SYSTEM_FONT_HEIGHT+4), SWT.BOLD)  };
  
  /**
   * Returns the system font height captured at class load, not the current one.
   */
  public static int getFontSizeForNodePreview() {
    return SYSTEM_FONT_HEIGHT;
  }
  
  /**
   * the jface.resource.ColorRegistry holding custom colors keyed by their RGB values
   */
  private static ColorRegistry colorRegistry = new ColorRegistry();

  
  /**
   * the jface.resource.FontRegistry
   */
  private static FontRegistry fontRegistry = new FontRegistry();
      
  /**
   * the default font height
   */
  private static int DEFAULT_HEIGHT = 0;
  
  /**
   * Commonly used fonts
   */
  public static Font FONT_TABLE_ITEM_TITLE = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getFontRegistry().get("FONT_TABLE_ITEM_TITLE");
  /**
   * These theme fonts and the colors below are looked up once, at class load, from the workbench's
   * current theme. The workbench must already exist, and a later theme switch does not update
   * these fields.
   */
  public static Font FONT_TABLE_ITEM_AUTHOR = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getFontRegistry().get("FONT_TABLE_ITEM_AUTHOR");
  
  /**
   * Commonly used colors
   */
  public static Color COLOR_TABLE_LINE = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry().get("COLOR_TABLE_LINE");
  public static Color COLOR_DUE_DATE_FOREGROUND = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry().get("COLOR_DUE_DATE_FOREGROUND");
  public static Color COLOR_ICON_BACKGROUND = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry().get("COLOR_ICON_BACKGROUND");
  public static Color COLOR_TABLE_ITEM_AUTHOR = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry().get("COLOR_TABLE_ITEM_AUTHOR");
  public static Color COLOR_SECTION_BACKGROUND = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry().get("COLOR_SECTION_BACKGROUND");
  public static Color COLOR_SECTION_FOREGROUND = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry().get("COLOR_SECTION_FOREGROUND");
  
  /**
   * Returns the registered font for a combination of
   * FONT_STYLE_BOLD, FONT_STYLE_NORMAL, FONT_STYLE_ITALIC and
   * FONT_SIZE_NORMAL, FONT_SIZE_SMALL, FONT_SIZE_LARGE, FONT_SIZE_LARGER.
   * Fonts are created on demand and cached in the font registry.
   * @param style
   * @return
   */
  public static Font getFont(int style)
  {
    // styleFns collects only the recognised size and font-style bits and becomes the cache key.
    // Color bits never enter the key.
    int styleFns = NO_STYLE;    
    
    // get the default system font
    FontData[] defaultFonts = Display.getDefault().getSystemFont().getFontData();      
    
    // Outside high contrast, the first font data is renamed before registration; in high contrast,
    // the system face is kept. Both branches take the system font height.
    if (!Display.getDefault().getHighContrast()) {
      defaultFonts[0].setName("Arial sans-serif");
      DEFAULT_HEIGHT = defaultFonts[0].getHeight();
    }
    else {
      DEFAULT_HEIGHT = defaultFonts[0].getHeight();
    }
    
    // check for font size
    int fontSize = DEFAULT_HEIGHT;
    
    // Only the first matching size bit counts, checked in the order normal, small, large, larger.
    // A 9-point default gives 9, 8, 10 or 11. When no size bit is set, the default height is used
    // and no size bit enters the key.
    if ((style & FONT_SIZE_NORMAL) > 0) {
      fontSize = DEFAULT_HEIGHT;
      styleFns |= FONT_SIZE_NORMAL;
    }
    
    else if ((style & FONT_SIZE_SMALL) > 0) {
      fontSize = DEFAULT_HEIGHT - 1;
      styleFns |= FONT_SIZE_SMALL;
    }
    
    else if ((style & FONT_SIZE_LARGE) > 0) {
      fontSize = DEFAULT_HEIGHT + 1;
      styleFns |= FONT_SIZE_LARGE;
    }
    
    else if ((style & FONT_SIZE_LARGER) > 0) {
      fontSize = DEFAULT_HEIGHT + 2;
      styleFns |= FONT_SIZE_LARGER;
    }
    
    // bold and italic are added on top of the default font style
    int styleFn = defaultFonts[0].getStyle();

    // FONT_STYLE_NORMAL overrides bold and italic. A style of 2 | 1 keeps the system font's own
    // style and keys only on the normal bit.
    if ((style & FONT_STYLE_NORMAL) > 0) {
      styleFns |= FONT_STYLE_NORMAL;
    }
    
    else {
      if ((style & FONT_STYLE_BOLD) > 0) {
        styleFn = (styleFn | SWT.BOLD);
        styleFns |= FONT_STYLE_BOLD;               
      }
      if ((style & FONT_STYLE_ITALIC) > 0) {
        styleFn = (styleFn | SWT.ITALIC);
        styleFns |= FONT_STYLE_ITALIC;
      }
    }
        
    String styleFnKey = String.valueOf(styleFns);
    
    // A hit returns the font registered the first time this key was seen. Later changes to the
    // system font or the high-contrast setting do not alter a font that is already cached.
    if (fontRegistry.hasValueFor(styleFnKey)) {
      return fontRegistry.get(styleFnKey);
    }
    
    // The height and style are applied only when a new key is registered.
    defaultFonts[0].setHeight(fontSize);
    defaultFonts[0].setStyle(styleFn);
    fontRegistry.put(styleFnKey, defaultFonts);
    
    return fontRegistry.get(styleFnKey);        
  }  
  
  /**
   * Applies the foreground color and font for the style to the control
   * @param control
   * @param style
   */
  public static void applyFont(Control control, int style)
  {
    // Color and font come from the same style int. For example, BOLD_GRAY gives dark gray text in
    // the bold, normal-size font.
    FontHelper.applyForeground(control, style);
    control.setFont(FontHelper.getFont(style));
  }

  public static void applyForeground(Control control, int style) {
    control.setForeground(FontHelper.getColor(style));
  }
  
  /**
   * Color based on the style. In high contrast mode 
   * SWT.COLOR_LIST_BACKGROUND is used for white text
   * and SWT.COLOR_LIST_FOREGROUND for all other colors 
   * @param style
   * @return
   */
  public static Color getColor(int style)
  {      
    // Color bits are tested in the order black, blue, dark blue, gray, green, white, and the first
    // match wins. If none is set, the style value itself is passed on as an SWT color constant.
    int color = SWT.COLOR_BLACK;
    
    if (!Display.getDefault().getHighContrast()) {
      if ((style & FONT_COLOR_BLACK) > 0) {
        color = SWT.COLOR_BLACK;
      }
      
      else if ((style & FONT_COLOR_BLUE) > 0) {
        color = SWT.COLOR_BLUE;
      }
      
      else if ((style & FONT_COLOR_DARKBLUE) > 0) {
        color = SWT.COLOR_DARK_BLUE;
      }    
      
      else if ((style & FONT_COLOR_GRAY) > 0) {
        color = SWT.COLOR_DARK_GRAY;
      }  
      
      else if ((style & FONT_COLOR_GREEN) > 0) {
        color = SWT.COLOR_DARK_GREEN;
      }    
      
      else if ((style & FONT_COLOR_WHITE) > 0) {
        color = SWT.COLOR_WHITE;
      }    
      
      else
        color = style;
    }
    else {
      // In high contrast, every text color maps to the list foreground and white maps to the list
      // background, so text follows the system contrast scheme.
      if ((style & FONT_COLOR_BLACK) > 0) {
        color = SWT.COLOR_LIST_FOREGROUND;
      }
      
      else if ((style & FONT_COLOR_BLUE) > 0) {
        color = SWT.COLOR_LIST_FOREGROUND;
      }
      
      else if ((style & FONT_COLOR_DARKBLUE) > 0) {
        color = SWT.COLOR_LIST_FOREGROUND;
      }    
      
      else if ((style & FONT_COLOR_GRAY) > 0) {
        color = SWT.COLOR_LIST_FOREGROUND;
      }  
      
      else if ((style & FONT_COLOR_GREEN) > 0) {
        color = SWT.COLOR_LIST_FOREGROUND;
      }    
      
      else if ((style & FONT_COLOR_WHITE) > 0) {
        color = SWT.COLOR_LIST_BACKGROUND;
      }    
      
      else
        color = style;
    }
    
    // System colors belong to the display, so callers must not dispose the returned color.
    return Display.getDefault().getSystemColor(color);
  }

  /**
   * Custom colors created from the given RGB values. In
   * high contrast mode, it will return the non-custom colors instead.
   * @param r
   * @param g
   * @param b
   * @param highConrastColor
   * @return
   */
  public static Color getCustomColor(int r, int g, int b, int highConrastColor) {
    if (!Display.getDefault().getHighContrast()) {
      // The key is the three components joined with dots, so (0, 102, 204) becomes 0.102.204.
      // Putting the same RGB again on later calls keeps a single entry per color.
      colorRegistry.put(String.valueOf(r) + "." + g + "." + b, new RGB(r, g, b));
      return colorRegistry.get(String.valueOf(r) + "." + g + "." + b);
    }
    else {
      // highConrastColor goes through getColor, so it is read as a FontHelper color flag, or
      // failing that as an SWT color constant.
      return getColor(highConrastColor);
    }
  }
  
  /**
   * Get the font registry that will be use to get the custom font
   * @return
   */
  public static FontRegistry getFontRegistry() {
  	// Exposes the registry that getFont fills, keyed by the decimal string of the recognised size
  	// and style bits.
  	return fontRegistry;
  }
}
