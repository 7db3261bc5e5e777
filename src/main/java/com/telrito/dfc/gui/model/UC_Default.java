/*
 * Provides a single-line text control for one attribute, with a narrow "..." button that opens a
 * modal multi-line dialog over the same text. User edits are reported to the owning
 * MoAttributePanel through fireChangedNotify. While showValue writes text itself, it sets
 * _isShowingData so the document listener stays silent. The text pane's editability doubles as the
 * modified flag: isModified returns it, and the dialog uses it to decide whether its text can be
 * edited and applied.
 */
package com.telrito.dfc.gui.model;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
import com.telrito.model.inf.model.Attribute;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;

public class UC_Default extends JPanel implements MoBaseUserCtrl {
	private static final long serialVersionUID = -1070428882905897443L;
	protected JTextPane jText = new JTextPane();
	protected JButton jBtn_MultiLine = new JButton("...");

	protected MoAttributePanel attrPanel = null;
	protected Attribute attr = null;

	public UC_Default() {
		add(jbInit());
		// Selects all text whenever the panel itself gains focus, the same selection that
		// startEdit makes.
		this.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				jText.setSelectionStart(0);
				jText.setSelectionEnd(jText.getText().length());
			}
		});

		GuiUtil.MyDocumentListener lsnr = new GuiUtil.MyDocumentListener() {
			public void fireDocumentChanged(DocumentEvent e) {
				// Skips notifications caused by showValue, so only user edits reach the attribute
				// panel, which must have been set through setMoAttrPanel by then.
				if (_isShowingData)
					return;
				getMoAttrPanel().fireChangedNotify((MoBaseUserCtrl) UC_Default.this);
			}
		};
		this.jText.getDocument().addDocumentListener(lsnr);

		this.jBtn_MultiLine.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnMultiLine();
			}
		});
	}

	public Component jbInit() {
		setLayout(new GridLayout(1, 1));
		GuiUtil.setFixedSize(jBtn_MultiLine, 20, 22);
		this.jBtn_MultiLine.setBorderPainted(false);

		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(1, 1));
		panel.setPreferredSize(new Dimension(0, 0));
		panel.add(jText);
		return MBox.createHBar(22, new Component[] { panel, jBtn_MultiLine });
	}

	protected void OnBtnMultiLine() {
		JTextArea jTxt = new JTextArea();
		jTxt.setLineWrap(true);
		jTxt.setText(jText.getText());
		// The dialog copy is editable only when the inline pane is, and for read-only fields the
		// OK button is hidden below, so the dialog can then only be closed without applying.
		jTxt.setEditable(isModified());

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(new JScrollPane(jTxt), this, dfcutil.getInstance(), false);
		dlg.setPreferredSize(new Dimension(jText.getWidth(), 350));
		dlg.pack();
		dlg.setLocation(jText.getLocationOnScreen());
		dlg.setModal(true);
		GuiUtil.adjustWindowInsideScreen(dlg);
		if (!isModified()) {
			dlg.getOkButton().setVisible(false);
		}
		dlg.setVisible(true);

		if (dlg.isOK() == false)
			return;

		// showValue suppresses the listener, so the change is reported here once, explicitly,
		// after the text is copied back.
		this.showValue(jTxt.getText());
		getMoAttrPanel().fireChangedNotify((MoBaseUserCtrl) this);
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public void showValue(final Object value) {
		// Null shows as empty text; anything else shows its string form, e.g. Integer 5 becomes
		// "5".
		String sValue = value == null ? "" : value + "";
		// Equal text returns early, so no document event and no change notification is produced.
		if (ToolUtilities.isStringEqual(sValue, this.jText.getText()))
			return;

		this._isShowingData = true;
		this.jText.setText(sValue);
		this._isShowingData = false;
	}

	/**
	 * True only while showValue performs its setText.
	 */
	protected boolean _isShowingData = false;

	protected boolean isShowingData() {
		return this._isShowingData;
	}

	@Override
	public void setModifyEnable(boolean blEditable) {
		this.jText.setEditable(blEditable);
	}

	@Override
	public Object getValue() {
		return jText.getText();
	}

	@Override
	public void setMoAttrPanel(MoAttributePanel moAttrPanel) {
		this.attrPanel = moAttrPanel;
	}

	@Override
	public MoAttributePanel getMoAttrPanel() {
		return attrPanel;
	}

	@Override
	public void setMOIAttribute(Attribute attr) {
		this.attr = attr;
	}

	@Override
	public Attribute getMoAttribute() {
		return attr;
	}

	@Override
	public void startEdit() {
		jText.setSelectionStart(0);
		jText.setSelectionEnd(jText.getText().length());
	}

	@Override
	public Object getMO() {
		// Unlike getOriginalMO, this dereferences attrPanel directly, so setMoAttrPanel must have
		// been called first.
		return attrPanel.getMO();
	}

	@Override
	public Object getOriginalMO() {
		return attrPanel == null ? null : attrPanel.getOriginalMO();
	}

	@Override
	public boolean isModified() {
		return jText.isEditable();
	}

	@Override
	public int getPreferHeight() {
		return 22;
	}
}
