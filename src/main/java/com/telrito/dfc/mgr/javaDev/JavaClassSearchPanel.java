package com.telrito.dfc.mgr.javaDev;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Searches the classes of all open Java projects (and their jars) by name as the user types, and
 * lists them for selection.
 */
public class JavaClassSearchPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Most classes listed for one search. */
	public static final int MAX_RESULT = 200;

	public JTextField jTxt_Key = new JTextField();
	DefaultListModel<ClassNameInfoExt> _model = new DefaultListModel<ClassNameInfoExt>();
	JList<ClassNameInfoExt> jList = new JList<ClassNameInfoExt>(_model);

	/** Waits for a pause in typing before asking the server. */
	Timer _searchTimer = new Timer(300, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			doSearch();
		}
	});

	public JavaClassSearchPanel() {
		super(new BorderLayout(2, 2));
		_searchTimer.setRepeats(false);
		jTxt_Key.setToolTipText(dfcutil.getString("Class name"));
		jTxt_Key.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				_searchTimer.restart();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				_searchTimer.restart();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				_searchTimer.restart();
			}
		});
		add(jTxt_Key, BorderLayout.NORTH);
		add(new JScrollPane(jList), BorderLayout.CENTER);
	}

	public void doSearch() {
		_model.clear();
		String sKey = jTxt_Key.getText().trim();
		if (sKey.isEmpty())
			return;
		try {
			List<ClassNameInfoExt> lst = dfcutil.getDfcIntf().searchClassInfo(sKey, true, MAX_RESULT);
			if (lst != null) {
				for (ClassNameInfoExt info : lst)
					_model.addElement(info);
			}
			if (!_model.isEmpty())
				jList.setSelectedIndex(0);
		} catch (Exception exp) {
			ToolUtilities.error("JavaClassSearch", exp);
		}
	}

	public List<ClassNameInfoExt> getSelectCodes() {
		return new ArrayList<ClassNameInfoExt>(jList.getSelectedValuesList());
	}

	public ClassNameInfoExt getSelectClassInfo() {
		return jList.getSelectedValue();
	}

	/** The source of the selected class; null when none is selected or it has no source code. */
	public JavaCode getSelectCode() throws Exception {
		ClassNameInfoExt info = getSelectClassInfo();
		if (info == null || ToolUtilities.isStringEmpty(info.getCodeRDN()))
			return null;
		return dfcutil.getDfcIntf().getJavaCode(info.getCodeRDN());
	}
}
