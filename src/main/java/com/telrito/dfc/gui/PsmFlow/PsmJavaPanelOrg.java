/*
 * Shows one attribute's Java source inside a JavaIDEPanel whose toolbar starts with a sample-code
 * button and hides the timing, remote launch and terminate controls. It keeps the same flow as
 * PsmJavaPanel: showData stores the attribute, loads the code and passes the model object's other
 * Java units to the compiler, edits notify the owning MoAttributePanel, and restoreGui copies the
 * caret position to a replacement panel. _attr is null until showData runs, so the sample button
 * and getDefaultCode depend on it having been called.
 */
package com.telrito.dfc.gui.PsmFlow;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.model.inf.model.Attribute;
import com.project.gui.Javac.JavaIDEPanel;
import com.project.gui.common.GuiResource;

import dr.rice.cs.drjava.ui.JBasicCodePanel;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.mda.PIMBase;

import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;

public class PsmJavaPanelOrg extends JPanel implements GuiRestorer
{
    MoAttributePanel _psmPanel = null;
    public Attribute _attr;

    public JavaIDEPanel javaIDE;

    public PsmJavaPanelOrg(MoAttributePanel psmPanel)
    {
        this._psmPanel = psmPanel;

        initJavaIDE();
        setLayout(new GridLayout(1, 1));
        add(javaIDE);
    }

    public void initJavaIDE()
    {
        // The false argument is passed unchanged to the JavaIDEPanel constructor; the overrides
        // below add the sample button, change notification and declaration navigation.
        javaIDE = new JavaIDEPanel(dfcutil.getInstance(), false)
        {

            protected JButton jBtn_Example;

            @Override
            public JToolBar initToolbar()
            {
                JButton jBtn_InitCode = new JButton("  " + dfcutil.getString("Init Sample Code"), GuiResource.getIcon("help_rect_16.png"));
                jBtn_InitCode.addActionListener(new ActionListener()
                {

                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // Replaces the whole editor text with the default code of the attribute
                        // shown at the moment of the click.
                        setCode(null, getDefaultCode(), true);
                    }
                });

                // The base toolbar is built first, then the three controls are hidden and the
                // sample button is inserted at index 0 so it comes first.
                JToolBar toolBar = super.initToolbar();
                jOpTime.setVisible(false);
                jBtn_RemoteLaunch.setVisible(false);
                jBtn_Terminate.setVisible(false);

                toolBar.add(jBtn_InitCode, 0);

                toolBar.addSeparator();

                return toolBar;
            }

            public void OnCodeModified()
            {
                // Only the owning attribute panel is notified; the base OnCodeModified is not
                // called.
                PsmJavaPanelOrg.this._psmPanel.fireChangedNotify(this);
            }

            public String getDefaultCode()
            {
                // Registered demo code for the attribute name wins; otherwise an empty class named
                // after the attribute is returned.
                String demoCode = CmpUtil.getDemoCode(_attr.getName());
                if (!ToolUtilities.isStringEmpty(demoCode))
                {
                    return demoCode;
                }

                String sCode = "public class " + _attr.getName() + "\n";
                sCode += "{\n";

                sCode += "}";
                return sCode;
            }

            public void OnOpenExtDeclaration(CodeDeclareInfo dec) throws Exception
            {
                SvGuiUtil.gotoJavaDeclaration(dec);
            }
        };
    }

    public synchronized void showData(Attribute attr, String code)
    {
        this._attr = attr;

        String sMainClass = attr.getName();
        // _attr is set before this so that getDefaultCode and the toolbar button see the new
        // attribute.
        javaIDE.setCode(sMainClass, code);
        javaIDE.setMainClass(sMainClass);

        Map<String, CompilationUnit> extUnits = PIMBase.getJavaUnits(this._psmPanel.getOriginalMO());
        // The map's other units become external compilation units; with none left, the compiler's
        // external units are not touched.
        extUnits.remove(sMainClass); // 主类代码已由 setCode 传入
        if (!ToolUtilities.isObjectEmpty(extUnits))
        {
            javaIDE.getCodePanel().getCompiler().setExtUnits(extUnits.values());
        }
    }

    @Override
    public void restoreGui(Component newComp)
    {
        JBasicCodePanel codePanel = javaIDE.getCodePanel().jCodePanel;
        // newComp must be a PsmJavaPanelOrg, or the cast throws ClassCastException.
        JBasicCodePanel newCodePanel = ((PsmJavaPanelOrg) newComp).javaIDE.getCodePanel().jCodePanel;

        // The caret is copied first, then moved to the offset at the top-left of the old visible
        // area when that maps to a non-negative offset; any error is only printed and the copied
        // caret stays.
        int pos = codePanel.getCaretPosition();
        newCodePanel.setCaretPos(pos);

        try
        {
            Rectangle rect = codePanel.getVisibleRect();
            int iPos = codePanel.viewToModel(new Point(rect.x, rect.y));

            if (iPos >= 0)
            {
                newCodePanel.setCaretPos(iPos);
            }
        } catch (Throwable err)
        {
            err.printStackTrace();
        }
    }

    public String getCode()
    {
        return javaIDE.getCode();
    }

}
