/*
 * Holds component I/O settings as a Properties table with a "type" entry and converts the whole
 * table to and from properties-format text; loadConf returns null for blank input instead of an
 * empty table.
 */
package modeldef.com.telrito.dfc.component;

import com.telrito.common.util.ToolUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

public class CmpIOConf extends Properties implements Serializable {

	private static final long	serialVersionUID	= 3565044459879937568L;

	public static final String	KEY_IO_TYPE			= "type";

	public static String getTypeKey() {
		return KEY_IO_TYPE;
	}

	public String getType() {
		return this.getProperty(KEY_IO_TYPE);
	}

	public void setType(String type) {
		this.setProperty(KEY_IO_TYPE, type);
	}

	public String saveText() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Properties.store also writes a timestamp comment line, so saving the same entries twice
		// can give different text.
		this.store(out, "");
		return out.toString();
	}

	public void load(String s) throws IOException {
		this.load(ToolUtilities.string2Input(s));
	}


	public static CmpIOConf loadConf(String s) throws IOException {
		// The trim check makes whitespace-only text, such as "  ", count as blank.
		if (ToolUtilities.isStringEmpty(s) || ToolUtilities.isStringEmpty(s.trim())) {
			return null;
		}
		CmpIOConf conf = new CmpIOConf();
		conf.load(s);
		return conf;

	}
}
