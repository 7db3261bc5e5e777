/*
 * Supplies the hooks that an attribute editing panel (MoAttributePanel) calls to build each
 * attribute's input box, label, tooltip and popup help, and to build the database and file entity
 * editor panels. Building the input box is handed straight back to the panel, and every attribute
 * is reported visible. The text helpers turn Attribute metadata into localized strings through
 * dfcutil.getString. The entity editor factories return anonymous subclasses whose change
 * callbacks lead back upward: the columns and advance panels call the entity editor's
 * fireDataChanged, and the entity editors call the panel's fireChangedNotify, which publishes a
 * CMB_PSM_EDITOR_MODIFY GUI event keyed by the original object's RDN.
 */
package com.telrito.dfc.gui.model;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.psm.entity.DBEntityAdvancePanel;
import com.telrito.dfc.gui.psm.entity.DBEntityColumnsPanel;
import com.telrito.dfc.gui.psm.entity.DBEntityEditorPanel;
import com.telrito.dfc.gui.psm.entity.FileEntityEditorPanel;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.project.gui.common.component.JPopupLabel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * <p>1.本扩展提供模型属性的编辑界面 ，可以在此类中替换默认的 某个因子的显示。
 * <br>2.如果未被本扩展类替换，则执行默认行为。
 */
public class PSMEditorHandler {
    public JComponent createAttribBox(final MoAttributePanel attrPanel, final ManagedData mo, Attribute attr, boolean blEditable) throws Exception {
        return attrPanel.createAttribBox(mo, attr, blEditable);
    }

    protected boolean isAttrVisible(MoAttributePanel attrPanel, String sAttrName) {
        return true;
    }

    public String getAttrTooltips(MoAttributePanel attrPanel, Attribute attr) {
        if (attr == null) {
            return null;
        }

        // The tooltip is the localized type name, then the nullability in parentheses, then the
        // description on its own line. For example, a non-nullable attribute of type "String"
        // described as "Order key" gives "String(Can not be null)\nOrder key", with the first two
        // parts passed through dfcutil.getString, before textToHtml converts it.
        String sNull = "(" + (attr.getCanBeEmpty() ? dfcutil.getString("Can be null") : dfcutil.getString("Can not be null")) + ")";
        String sMinMax = null;
        String sDesc = attr.getDescription();
        // A non-blank description gets a leading newline and a null one becomes empty, while a
        // blank but non-null one is appended unchanged.
        if (sDesc != null && !sDesc.trim().equals("")) {
            sDesc = "\n" + sDesc;
        } else if (sDesc == null) {
            sDesc = "";
        }
        return ToolUtilities.textToHtml(dfcutil.getString(attr.getType()) + sNull + (sMinMax == null ? "" : sMinMax) + sDesc);
    }

    public JLabel createAttrLabel(MoAttributePanel attrPanel, String sName, String sTooltip, String sPopupString, int iWidth) {
        // For "tmpltID" the name is looked up here, and the result is looked up again when the
        // label text is built below.
        if (ToolUtilities.isStringEqual(sName, "tmpltID")) {
            sName = dfcutil.getString(sName);
        }

        JLabel label = new JLabel(dfcutil.getString(sName) + " : ");
        // The caller chooses the width and the height is fixed at 22, with the text right-aligned.
        label.setPreferredSize(new Dimension(iWidth, 22));
        if (!ToolUtilities.isStringEmpty(sTooltip)) {
            label.setToolTipText(ToolUtilities.textToHtml(sTooltip));
        }
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        if (!ToolUtilities.isStringEmpty(sPopupString)) {
            label.setCursor(new Cursor(Cursor.HAND_CURSOR));
            // The popup text is stored as the label's name so the click listener can read it back
            // from the event source; the popup opens 25 pixels below the label's top, just under
            // its 22-pixel height.
            label.setName(sPopupString);
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    JLabel label = (JLabel) e.getSource();
                    JPopupLabel pop = new JPopupLabel(label.getName(), 350, 100, 100, 220);
                    pop.setBackground(new Color(0xFFFFE6));
                    pop.show(label, 0, 25);
                }
            });
        }

        return label;
    }

    public String getAttrPopHelp(MoAttributePanel attrPanel, Attribute attr) {
        // Requires a non-null attribute. Builds multi-line help from the field name, the label
        // (only when non-empty), the data type and the nullability as true or false. The factor
        // type is added only for customer-extension attributes, and the description follows after
        // a blank line with an indent.
        String sHelp = dfcutil.getString("Field Name") + " : " + attr.getName();
        if (!ToolUtilities.isStringEmpty(attr.getLable())) {
            sHelp += "\n" + dfcutil.getString("Lable_Lang") + " : " + attr.getLable();
        }
        sHelp += "\n" + dfcutil.getString("Data Type") + " : " + attr.getType();
        sHelp += "\n" + dfcutil.getString("Can be null") + " : " + attr.getCanBeEmpty();
        // 因子判断
        if (attr.isCustomerExtension()) {
            sHelp += "\n" + dfcutil.getString("Factor Type") + " : " + PIMBase.getExtTypeDesc(attr.getCustomerExtension());
        }

        if (!ToolUtilities.isStringEmpty(attr.getDescription())) {
            sHelp += "\n\n" + dfcutil.getString("Description") + " : \n        " + attr.getDescription();
        }
        return sHelp;
    }

    public DBEntityEditorPanel createDBEntityEditor(final MoAttributePanel psmEditor) {
        // The returned editor routes its three callbacks to psmEditor: a modification fires the
        // panel's change notice with this editor as the source, and attribute values and the
        // original object are read from the panel.
        return new DBEntityEditorPanel() {

            @Override
            protected void OnModified() {
                psmEditor.fireChangedNotify(this); //刷新列表。
            }

            @Override
            public Object getStaticAttrFrmGui(String sAttrName) throws Exception {
                return psmEditor.getAttrDataFrmGui(sAttrName);
            }

            @Override
            public ManagedData getOriginalMo() throws Exception {
                return psmEditor.getOriginalMO();
            }
        };
    }

    public FileEntityEditorPanel createFileEntityEditor(final MoAttributePanel psmEditor) {
        // Uses the same wiring as the database entity editor, for file entities.
        return new FileEntityEditorPanel() {

            @Override
            protected void OnModified() {
                psmEditor.fireChangedNotify(this); //刷新列表。
            }

            @Override
            public Object getStaticAttrFrmGui(String sAttrName) throws Exception {
                return psmEditor.getAttrDataFrmGui(sAttrName);
            }

            @Override
            public ManagedData getOriginalMo() throws Exception {
                return psmEditor.getOriginalMO();
            }
        };
    }

    public DBEntityColumnsPanel createDBEntityColumnsPanel(final DBEntityEditorPanel entityEditor) {
        // Edits to the columns table are forwarded to the owning entity editor's fireDataChanged.
        return new DBEntityColumnsPanel() {
            private static final long serialVersionUID = 7600650775717610757L;

            @Override
            public void OnTableDataChanged() {
                entityEditor.fireDataChanged();
            }
        };
    }

    public DBEntityAdvancePanel createDBEntityAdvancePanel(final DBEntityEditorPanel entityEditor) {
        // Uses the same forwarding for the DBEntityAdvancePanel.
        return new DBEntityAdvancePanel() {
            private static final long serialVersionUID = -7527987356174167408L;

            @Override
            public void OnDataChanged() {
                entityEditor.fireDataChanged();
            }
        };
    }

    public void fireChangedNotify(final MoAttributePanel attPanel, Object cmp) {
        //进行通知
        dfcutil.fireSyncGuiEvent2(AllGuiEvents.CMB_PSM_EDITOR_MODIFY, attPanel.getOriginalMO().getRDN(), attPanel);

    }
}
