/*
 * Time rule defined by a block of text, which it saves as CDATA inside a Rule_User_Define element
 * and reads back from an element's text. Matching and preloading are handed to a plugin instance
 * that the plugin manager creates in the constructor, and this rule passes itself along on each
 * call. clone makes a copy by saving to XML and loading it again, so the copy gets its own plugin
 * instance but the same definition text.
 */
package com.telrito.dfc.mgr.dcore;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;

import java.util.Calendar;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class TimeUserRule implements TimeRule{
	private static final long serialVersionUID = -3686448731088798605L;

	String defineText = null;
	
	TimeRulePlugin plugin = null;

	public TimeUserRule(){
		plugin = SysPluginMgr.newInstance(TimeRulePlugin.class);
	}
	
	@Override
	public int isMatch( Calendar calOptime, boolean isSearchNext ) throws Exception 
	{
		return plugin.isMatch(this ,calOptime, isSearchNext);
	}

	public static final String RULE_DEF_TEXT = "DefText";
	
	@Override
	public Element saveXML() throws Exception {
		DocumentFactory doc = DocumentFactory.getInstance();
		Element ele = doc.createElement( "Rule_User_Define");


		ele.addCDATA(defineText);
		return ele;
	}

	@Override
	public void loadFromXml(Element ele) throws Exception {
		// A null element leaves the current definition text unchanged rather than clearing it.
		if( ele == null ) return;

		defineText = ele.getText();
	}

	public String getDefineText() {
		return defineText;
	}

	public void setDefineText(String defineText) {
		this.defineText = defineText;
	}

	@Override
	public String getName() {
		return dfcutil.getString("User Define Rule");
	}

	@Override
	public Object clone() {
		TimeUserRule newO = new TimeUserRule();
		try {
			newO.loadFromXml( saveXML() );
			return newO ;
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	@Override
	public void preLoad( Calendar calOptime, boolean isSearchNext ) {
		try {
			plugin.preLoad(this, calOptime, isSearchNext);
		} catch (Exception exp) {
			// Rethrown through ToolUtilities because this override declares no checked exceptions,
			// unlike the plugin call.
			ToolUtilities.throwRuntimeException(exp);
		}
	}

	@Override
	public boolean isSecondLevel() {
		return false;
	}
}
