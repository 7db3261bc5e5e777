/*
 * Edits a Java code step with a Java IDE panel subclass whose hooks call back into this editor.
 * The main class name, PSM RDN, runtime context, modification events and ETL building all come
 * from here. showData loads the cell's main class and code, and gives the compiler the other Java
 * units of the current model object. getETLFromGui puts the panel's code onto a clone of the
 * cell's T_Java, or onto a new one. The toolbar gains an Example button that pops up a sample
 * class.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_Java;
import com.project.gui.Javac.JavaEditor;
import com.project.gui.Javac.JavaIDEPanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.ModifyListener;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.mda.PIMBase;

import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;

public class JETLEditor_Java extends JBasicETLEditor {

	/**
	 * Main class name used when there is no action panel; it is also the class name in the example
	 * code.
	 */
	public static final String DEFAULT_ETL_CLASS = "ETL";

	JobEditor _jobEditor = null;
	ETLCell etlCell = null;

	public JavaIDEPanel javaIDE;

	public JETLEditor_Java() {
		this(false);
	}

	public JETLEditor_Java(boolean isOutputInternal) {
		// The hooks below forward to the enclosing editor. isOutputInternal is passed to the panel
		// unchanged.
		javaIDE = new JavaIDEPane_dfc(dfcutil.getInstance(), isOutputInternal) {
			/** 示例 */
			protected JButton jBtn_Example;

			@Override
			public String getPsmRdn() {
				return JETLEditor_Java.this.getMo().getRDN();
			}

			@Override
			public String getMainClass() {
				// With an action panel, the attribute's name becomes the main class; otherwise it
				// is DEFAULT_ETL_CLASS.
				return JETLEditor_Java.this.getActionPanel() == null ? DEFAULT_ETL_CLASS : JETLEditor_Java.this.getActionPanel()._attr.getName();
			}

			@Override
			public JToolBar initToolbar() {
				jBtn_Example = new JButton("  " + dfcutil.getString("Example"), GuiResource.getIcon("help_rect_16.png"));
				jBtn_Example.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						OnBtnShowHelp();
					}
				});

				// The Example button is created before the base toolbar is built, then added after
				// horizontal glue so that it sits at the right end.
				JToolBar toolBar =  super.initToolbar();
				toolBar.add(MBox.HGlue());
				toolBar.add(jBtn_Example);
				return toolBar;
			}

			public void OnCodeModified() {
				// Code edits are reported only if a ModifyListener has been set.
				if (JETLEditor_Java.this.getModifyListener() != null)
					JETLEditor_Java.this.getModifyListener().OnListenerModified();
			}

			@Override
			public TRuntimeContext getExtendRC(boolean blReload) {
				// Needs showData to have set the job editor first; otherwise this throws a
				// NullPointerException.
				return JETLEditor_Java.this._jobEditor.getExtendRC(blReload);
			}

			@Override
			public TEtl getETLFromGui() throws Exception {
				return JETLEditor_Java.this.getETLFromGui();
			}

			public void OnBtnShowHelp() {
				// The sample class is named ETL to match the file name passed to setCode below. It
				// loops 100 times, calling rpc, tracing the PSM GUID and the index, and sleeping
				// 100 each pass.
				String sCode = "import com.telrito.dfc.mgr.etl.component.JavaExecutor;\n";
				sCode += "import com.telrito.common.util.ToolUtilities;\n";
				sCode += "import modeldef.com.telrito.dfc.mda.PIMBase;\n\n";
				sCode += "public class ETL extends JavaExecutor\n";
				sCode += "{\n";
				sCode += "    public Object execute() throws Exception\n";
				sCode += "    {\n";
				sCode += "        for (int i=0; i<100; i++)\n";
				sCode += "        {\n";
				sCode += "            rpc();\n";
				sCode += "            trace(\"Example Loop (\"+ PIMBase.getGUID($PSM$) +\"): \" + i);\n";
				sCode += "           ToolUtilities.sleep(100);\n";
				sCode += "        }\n";
				sCode += "        return null;\n";
				sCode += "    }\n";
				sCode += "}";
				JavaEditor jCodeHelp = new JavaEditor(null);
				jCodeHelp.setIgnoreMainClassError(true);
				jCodeHelp.setCode("ETL.java", sCode);
				int iWidth = 550;
				jCodeHelp.setPreferredSize(new Dimension(iWidth, 400));

				JPopupMenu pop = new JPopupMenu();
				pop.add(jCodeHelp);
				// x is the button width minus the popup width, so the popup's right edge lines up
				// with the button's. For a 90-pixel button, x = 90 - 550 = -460, and y places the
				// popup just below the button.
				pop.show(jBtn_Example, jBtn_Example.getWidth() - iWidth, jBtn_Example.getHeight());
			}

			public void OnOpenExtDeclaration(CodeDeclareInfo dec) throws Exception {
				SvGuiUtil.gotoJavaDeclaration(dec);
			}
		};
	}

	public JComponent getETLComponent() {
		this.setLayout(new GridLayout(1, 1));
		Box mainBox = MBox.createVerticalBox();
		mainBox.add(MBox.VStrut(5));

		mainBox.add(javaIDE);

		this.add(mainBox);

		setPreferredSize(new Dimension(800, 600));
		return this;
	}

	@Override
	public TEtl getETLFromGui() throws Exception {
		T_Java script = null;
		// A new T_Java is used when there is no cell or DPI; otherwise the clone keeps the step's
		// other settings.
		if (etlCell == null || etlCell.getDpi() == null) {
			script = new T_Java();
		} else {
			script = (T_Java) etlCell.getDpi().clone();
		}

		script.setCode(javaIDE.getCode(), false);

		return script;
	}

	public void showData(JobEditor jobEditor, ETLCell cell) {
		this._jobEditor = jobEditor;
		etlCell = cell;

		// Assumes the cell's DPI is a T_Java; another type throws ClassCastException here.
		T_Java t = (T_Java) etlCell.getDpi();

		javaIDE.setMainClass(t.getMainClass());
		javaIDE.setCode(t.getSourceKey(), t.getCode());

		/** 额外单元关联 */
		Map<String, CompilationUnit> extUnits = PIMBase.getJavaUnits(getMo());
		//剔除自身单元
		extUnits.remove(t.getMainClass());
		// The compiler is given extra units only when at least one remains after the step's own
		// class is removed.
		if (!ToolUtilities.isObjectEmpty(extUnits))
			//对编译器加载CompilationUnit
			javaIDE.getCodePanel().getCompiler().setExtUnits(extUnits.values());
	}

	ModifyListener _lsnr = null;

	public ModifyListener getModifyListener() {
		return _lsnr;
	}

	public void setModifyListener(ModifyListener lsnr) {
		_lsnr = lsnr;
	}

	@Override
	public void setModifyEnable(boolean blEditable) {
		try{
			// Any error, including a non-Exception Throwable from the nested panel, is printed and
			// swallowed, so the caller never sees it.
			javaIDE.getCodePanel().jCodePanel.setEditable(blEditable);
		}catch(Throwable err){
			err.printStackTrace();
		}
	}
}
