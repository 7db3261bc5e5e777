package com.telrito.dfc.SubjectView.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;

import org.junit.Test;

import com.telrito.dfc.SubjectView.GuidSearchResult;

/** A GUID search hit is shown as formatted text: the gray info line is a span, not raw markup. */
public class GuidSearchHitTest {

	@Test
	public void hitShowsFormattedText() {
		GuidSearchPanel panel = new GuidSearchPanel();
		GuidSearchResult hit = new GuidSearchResult();
		hit._guid = "orders";
		hit._type = 1;
		JLabel cell = (JLabel) panel.jTbl_MO.getCellRenderer(0, 0).getTableCellRendererComponent(panel.jTbl_MO, hit, false, false, 0, 0);
		String text = cell.getText();
		assertTrue(text, text.startsWith("<html>orders<br><span "));
		assertFalse(text, text.contains("&lt;"));
	}
}
