/* Stand-in for the DrJava-derived editor class of the same name (not served): only the members the project calls, on plain Swing. */
package dr.rice.cs.drjava.ui;

import java.awt.Color;
import java.awt.Font;

public class DRConstant {
	public static final Font FONT_MAIN = new Font(Font.MONOSPACED, Font.PLAIN, 13);
	public static final Color SELECTED_TEXT_FOREGROUND_COLOR = Color.black;
	public static final Color SELECTED_TEXT_BACKGROUND_COLOR = new Color(0xB4, 0xD5, 0xFF);
	public static final Color CURRENT_CARET_LINE_COLOR = new Color(0xF0, 0xF5, 0xFF);
	public static final Color DEBUG_BREAKPOINT_COLOR = new Color(0xFF, 0xE0, 0x90);
	public static final Color COMPILE_ERROR_COLOR = new Color(0xFF, 0xC8, 0xC8);
	public static final Color COMPILE_WARN_COLOR = new Color(0xFF, 0xF0, 0xB0);
}
