/* Stand-in for the DrJava-derived editor class of the same name (not served): only the members the project calls, on plain Swing. */
package dr.rice.cs.drjava.model.definitions.reducedmodel;

import java.awt.Color;

/**
 * How a piece of code is drawn: a colour with bold and italic flags, packed in a long
 * (bits 0-23 RGB, bit 24 bold, bit 25 italic).
 */
public class HighlightStatus {
	public static final int NORMAL = 0, KEYWORD = 1, RESERVED = 2, STRING = 3, COMMENT = 4, NUMBER = 5;

	private final int state;
	private final long reserveStatus;

	public HighlightStatus(int state, long reserveStatus) {
		this.state = state;
		this.reserveStatus = reserveStatus;
	}

	public int getState() {
		return state;
	}

	public long getReserveStatus() {
		return reserveStatus;
	}

	public static long getReserveStatus(Color color, boolean bold, boolean italic) {
		return (color.getRGB() & 0xFFFFFFL) | (bold ? 1L << 24 : 0) | (italic ? 1L << 25 : 0);
	}

	public static Color getColor(long status) {
		return new Color((int) (status & 0xFFFFFF));
	}

	public static boolean isBold(long status) {
		return (status & (1L << 24)) != 0;
	}

	public static boolean isItalic(long status) {
		return (status & (1L << 25)) != 0;
	}
}
