/*
 * Shows one attribute's Java source in a code editor, with a button above it that replaces the
 * text with sample code. showData must run before anything that reads _attr (the main-class and
 * default-code methods and the button), since _attr stays null until then. Each edit is passed on
 * to the owning MoAttributePanel through fireChangedNotify. Breakpoints are keyed by main class,
 * line and the model object's RDN and kept in the shared JavaGuiDebugger. restoreGui carries the
 * caret position over to a replacement panel of the same class.
 */
package com.telrito.dfc.gui.PsmFlow;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.common.util.javac.LvBreakpoint;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.javaDev.JavaEditorEx;
import com.telrito.dfc.gui.javaDev.JavaGuiDebugger;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.model.inf.model.Attribute;
import com.project.gui.common.GuiResource;

import dr.rice.cs.drjava.ui.JBasicCodePanel;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

import modeldef.com.telrito.dfc.mda.PIMBase;

import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;

public class PsmJavaPanel extends JPanel implements GuiRestorer
{
    MoAttributePanel _psmPanel = null;
    public Attribute _attr;

    protected JButton jBtn_InitCode;
    public JavaEditorEx jCodePane;

    /**
     * initJavaPanel has to run before the box is built, because the box adds jCodePane, which is
     * null until then.
     */
    public PsmJavaPanel(MoAttributePanel psmPanel)
    {
        this._psmPanel = psmPanel;

        initJavaPanel();

        jBtn_InitCode = new JButton("  " + dfcutil.getString("Init Sample Code"), GuiResource.getIcon("help_rect_16.png"));
        jBtn_InitCode.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Replaces the whole editor text with getDefaultCode(), which reads _attr, so
                // clicking before showData has run fails on a null attribute.
                jCodePane.setCode(null, getDefaultCode(), true);
            }
        });

        Box box = Box.createVerticalBox();
        box.add(MBox.createHBar(22, new Component[] { jBtn_InitCode, MBox.HGlue() }));
        box.add(jCodePane);
        // A 1x1 grid makes the single vertical box fill the whole panel.
        setLayout(new GridLayout(1, 1));
        add(box);
    }

    public void initJavaPanel()
    {
        // These overrides read _attr and the owning panel each time they are called, so they
        // always follow the latest showData.
        jCodePane = new JavaEditorEx(dfcutil.getInstance())
        {

            @Override
            public void OnCodeModified()
            {
                super.OnCodeModified();
                // The base handling runs first, then the owning attribute panel is told that this
                // editor changed.
                _psmPanel.fireChangedNotify(this);
            }

            @Override
            public void OpenExtDeclaration(CodeDeclareInfo dec) throws Exception
            {
                SvGuiUtil.gotoJavaDeclaration(dec);
            }

            /** 断点相关处理, 协助界面绘制断点  */
            @Override
            public boolean isLineBreakPoint(int iLine)
            {
                // A line counts as having a breakpoint when the debugger finds one matching this
                // main class, line and model RDN.
                return JavaGuiDebugger.getInstance().getExistBreakpoint(new LvBreakpoint(this.getMainClass(), iLine, PsmJavaPanel.this.getPsmRdn())) != null;
            }

            @Override
            public void OnToggleBreakpoint(String fullCl, int iLineNo, boolean isNewBP)
            {
                try
                {
                    // One breakpoint is built from the line and then added or removed depending on
                    // isNewBP; any failure is shown in an error dialog instead of reaching the
                    // editor.
                    LvBreakpoint bk = this.createBreakpoint(iLineNo);
                    if (isNewBP)
                    {
                        JavaGuiDebugger.getInstance().addBreakpoint(bk);
                    } else
                    {
                        JavaGuiDebugger.getInstance().removeBreakpoint(bk);
                    }
                } catch (Exception exp)
                {
                    DetailErrorMsg.showError(exp);
                }
            }

            /** 返回主类名  */
            @Override
            public String getMainClass()
            {
                return _attr.getName();
            }

            @Override
            public String getSourceKey()
            {
                return PsmJavaPanel.this.getPsmRdn();
            }

            @Override
            public String getProjectRdn()
            {
                return null;
            }
        };

    }

    public String getMainClass()
    {
        return _attr.getName();
    }

    public String getPsmRdn()
    {
        // Gives null while the attribute panel has no model object, so breakpoints and the source
        // key then carry a null RDN.
        return this._psmPanel.getMO() == null ? null : this._psmPanel.getMO().getRDN();
    }

    public String getDefaultCode()
    {
        // Registered demo code for the attribute name wins; otherwise an empty class is generated,
        // e.g. attribute "Foo" gives "public class Foo\n{\n}".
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

    public synchronized void showData(Attribute attr, String code)
    {
        // _attr is stored first because the editor callbacks and getDefaultCode read it.
        this._attr = attr;

        String sMainClass = attr.getName();
        jCodePane.setCode(sMainClass, code);
        jCodePane.setMainClass(sMainClass);

        // The other Java units of the original model object are handed to the compiler as external
        // units so the main class can refer to them; when none remain after the removal,
        // setExtUnits is not called.
        Map<String, CompilationUnit> extUnits = PIMBase.getJavaUnits(this._psmPanel.getOriginalMO());
        extUnits.remove(sMainClass); // 主类代码已由 setCode 传入
        if (!ToolUtilities.isObjectEmpty(extUnits))
        {
            jCodePane.getCompiler().setExtUnits(extUnits.values());
        }
    }

    @Override
    public void restoreGui(Component newComp)
    {
        // newComp must be a PsmJavaPanel, or the cast throws ClassCastException.
        JBasicCodePanel codePanel = jCodePane.jCodePanel;
        JBasicCodePanel newCodePanel = ((PsmJavaPanel) newComp).jCodePane.jCodePanel;

        // The caret is first copied as-is, then moved to the offset at the top-left of the old
        // visible area; with caret 500 and first visible offset 120 it ends at 120. If the mapping
        // fails or gives a negative offset, the copied caret stays.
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
        return jCodePane.getCode();
    }

}
