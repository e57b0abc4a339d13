/*
 * Shared SWT colour settings and dialog spacing in pixels; the colour fields hold SWT system
 * colour ids, not Color objects, and every field is public and writable.
 */
package com.ibm.openactivities.client.common.util;

import org.eclipse.swt.SWT;

public class LayoutHelper {

  public static int Border_Color = SWT.COLOR_DARK_GRAY;
  public static int Toggle_Color = SWT.COLOR_DARK_BLUE;

  public static int Dialog_Horizontal_Offset = 15;
  public static int Dialog_Margin_Left = 10;
  public static int Dialog_Margin_Right = 10;
  public static int Dialog_Margin_Top = 10;
  public static int Dialog_Margin_Bottom = 10;
  public static int Hyperlink_Blue = SWT.COLOR_BLUE;
}
