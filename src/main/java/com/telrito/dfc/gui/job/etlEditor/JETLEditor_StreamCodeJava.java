/*
 * Provides a two-tab Swing editor for a T_StreamJava step. The first tab is a Java IDE panel for
 * the step's source, and the second is a JPsmCodePanel_LJava that prepares parameters. showData
 * stores the job editor and cell, builds the map of input names to classes for the script panel,
 * and then loads the Java code with a fixed main class name. getETLFromGui clones the cell's step,
 * or starts a blank one, and copies the script and Java code into it. Both panels' anonymous
 * subclasses call back into this editor for the runtime context, the step and edit notices, which
 * reach the single registered ModifyListener.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.mgr.SourceKeyUtil;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;
import com.telrito.dfc.mgr.etl.DataProviderIntf;
import com.telrito.dfc.mgr.etl.EtlUtil;
import com.telrito.dfc.mgr.etl.RSNamePaire;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.SparkCallInfo;
import com.telrito.dfc.mgr.etl.component.T_StreamJava;
import com.project.gui.Javac.JavaEditor;
import com.project.gui.Javac.JavaIDEPanel;
import com.project.gui.MvelEditor.ide.JCodeIDEPanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.ModifyListener;

import dr.rice.cs.drjava.ui.JBasicCodePanel;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;

import org.mvel2.OpTime;

@SuppressWarnings("rawtypes")
public class JETLEditor_StreamCodeJava extends JBasicETLEditor
{
	JobEditor _jobEditor = null;

	ETLCell etlCell = null;

	TJob_Flow currGuiJob = null;

	public JPsmCodePanel_LJava jScriptPanel ;


	public JTabbedPane jTab_Main ;

	public JavaIDEPanel jCodeIDE ;

	/**
	 * Gives callers the inner code component of the IDE, the same one whose document is watched
	 * and whose editable flag is toggled below.
	 */
	public JBasicCodePanel getRealCodePanel() {
		return jCodeIDE.getCodePanel().jCodePanel;
	}

	public JETLEditor_StreamCodeJava() {
		this(false);
	}

	public JETLEditor_StreamCodeJava(boolean isOutputInternal) {
		jScriptPanel = new JPsmCodePanel_LJava(dfcutil.getInstance(),isOutputInternal)
		{
			@Override
			public TRuntimeContext getExtendRC(boolean blReload) {
				// Null until showData stores the job editor; otherwise the job editor's context
				// gets three globals added on each call.
				TRuntimeContext rc = JETLEditor_StreamCodeJava.this._jobEditor==null ? null : JETLEditor_StreamCodeJava.this._jobEditor.getExtendRC(blReload);
				if (rc != null)
				{
					// Unqualified getCode binds to the script panel's own method, since the
					// anonymous class inherits one.
					rc.putGlobalParam("$SOURCE_CODE$", getCode());
					rc.putGlobalParam("$SPARK_CALLER$", new SparkCallInfo());
					rc.putGlobalParam("$op_time$", new OpTime(jOpTime.getOpTime()));
				}

				return rc;
			}

			@Override
			public TEtl getETLFromGui() throws Exception
			{
				return JETLEditor_StreamCodeJava.this.getETLFromGui();
			}

			public void OnCodeModified()
			{
				if (JETLEditor_StreamCodeJava.this.getModifyListener() != null)
					JETLEditor_StreamCodeJava.this.getModifyListener().OnListenerModified();
			}
		};
		jTab_Main = new JTabbedPane();

		// Anonymous IDE subclass that drops the toolbar, forwards edit notices, and takes its
		// context and step from the outer editor.
		jCodeIDE = new JavaIDEPane_dfc(dfcutil.getInstance(),isOutputInternal)
		{

			protected JButton jBtn_Example;

			/**
			 * Opens the example code popup when triggered.
			 */
			class ShowHelpActionListener implements ActionListener
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					OnBtnShowHelp();
				}
			}

			// Returning null means this IDE panel has no toolbar of its own.
			@Override
			public JToolBar initToolbar()
			{
				return null;
			}

			public void OnCodeModified()
			{
				if (JETLEditor_StreamCodeJava.this.getModifyListener() != null)
					JETLEditor_StreamCodeJava.this.getModifyListener().OnListenerModified();
			}


			@Override
			public TRuntimeContext getExtendRC(boolean blReload){
				// Unlike the script panel, this passes the job editor's context on unchanged and
				// adds no globals to it.
				return JETLEditor_StreamCodeJava.this._jobEditor.getExtendRC(blReload);
			}

			@Override
			public TEtl getETLFromGui() throws Exception
			{
				return JETLEditor_StreamCodeJava.this.getETLFromGui();
			}

			// Builds a sample class named ETL that extends JavaExecutor and loops 100 times,
			// calling rpc and trace and sleeping 100 on each pass. The sample is shown in a 550 by
			// 400 JavaEditor inside a popup.
			public void OnBtnShowHelp()
			{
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
				jCodeHelp.setCode("ETL.java", sCode);
				// The sample is displayed without main class error reporting.
				jCodeHelp.setIgnoreMainClassError(true);
				int iWidth = 550;
				jCodeHelp.setPreferredSize(new Dimension(iWidth, 400));


				JPopupMenu pop = new JPopupMenu();
				pop.add(jCodeHelp);
				// The x offset lines up the popup's right edge with the button's right edge; for
				// an 80-wide button it is 80 - 550 = -470. The popup's top sits at the button's
				// bottom edge.
				pop.show(jBtn_Example, jBtn_Example.getWidth() - iWidth, jBtn_Example.getHeight());
			}

			// Shows the declaration's log text in a message dialog instead of navigating to it.
			public void OnOpenExtDeclaration(CodeDeclareInfo dec) throws Exception {
				JOptionPane.showMessageDialog(this, dec.toLogString());
			}

		};

		// The watched document belongs to the IDE's inner code panel, so each Java edit notifies
		// the listener.
		jCodeIDE.getCodePanel().jCodePanel.getDocument().addDocumentListener(new GuiUtil.MyDocumentListener()
		{
			public void fireDocumentChanged(DocumentEvent e)
			{
				if (JETLEditor_StreamCodeJava.this.getModifyListener() != null)
					JETLEditor_StreamCodeJava.this.getModifyListener().OnListenerModified();
			}
		});

		// The IDE panel is wrapped in a scroll pane, as the plain text editor is in the sibling
		// editor.
		jTab_Main.addTab(dfcutil.getString("Source Code"), GuiResource.getIcon("RT/code_16.png"), new JScrollPane(jCodeIDE));
		jTab_Main.addTab(dfcutil.getString("Prepare Parameters"), GuiResource.getIcon("RT/LJavaScript_16.png"), jScriptPanel);
	}

	@Override
	public JComponent getETLComponent()
	{
		setLayout(new GridLayout(1, 1));
		add(jTab_Main);
		this.setPreferredSize(new Dimension(800, 600));
		return this;
	}

	@Override
	public TEtl getETLFromGui() throws Exception
	{
		T_StreamJava etl = null;
		if (null != etlCell && null != etlCell.getDpi())
		{
			// The clone keeps the stored step unchanged until the caller saves; with no cell or
			// step, a blank T_StreamJava is used.
			etl = (T_StreamJava)etlCell.getDpi().clone();
		}
		else
		{

			etl = new T_StreamJava();
		}
		etl.setScript(jScriptPanel.getCode(), false);
		// Name and description are replaced only when the source key is non-empty.
		if (!ToolUtilities.isStringEmpty(etl.getSourceKey()))
		{
			etl.setName(SourceKeyUtil.getAttrName(etl.getSourceKey()));
			etl.setDesc(SourceKeyUtil.getAttrDesc(etl.getSourceKey()));
		}

		// The Java tab's text always overwrites the code copied from the clone.
		etl.setCode(jCodeIDE.getCode());

		return etl;
	}

	@Override
	public void showData(JobEditor jobEditor, ETLCell cell)
	{
		_jobEditor = jobEditor;
		etlCell = cell;
		try
		{
			currGuiJob = (TJob_Flow)jobEditor.getDataFromGui();
		}
		catch (FlowConfigException e)
		{
			e.printStackTrace();
		}
		// Inputs are built from the defaults, then the visible input result sets as
		// DataProviderIntf, then the non-null global parameters by runtime class. A later put with
		// the same name replaces an earlier one.
		Map<String, Class> mapInputs = JCodeIDEPanel.getDefaultInputExtend();

		// Casting throws ClassCastException if the cell holds another step type.
		T_StreamJava t = (T_StreamJava)etlCell.getDpi();

		List<RSNamePaire> allInputs = EtlUtil.getVisibleInputRS(currGuiJob, etlCell.getKey() + "");
		Iterator<RSNamePaire> itrs = allInputs.iterator();
		while (itrs.hasNext())
		{
			RSNamePaire rsName = itrs.next();
			mapInputs.put(rsName.getDPName(), DataProviderIntf.class);
		}

		jScriptPanel.setCode(t.getSourceKey(), t.getScript());
		TRuntimeContext jobEditorRC = _jobEditor==null ? null : _jobEditor.getExtendRC();
		if (null != jobEditorRC && jobEditorRC.hasGlobalParams())
		{
			for (Map.Entry<String, Object> entry : jobEditorRC.getGlobalParams().entrySet())
			{
				String sAttName = entry.getKey();
				Object objValue = entry.getValue();
				if (objValue == null)
					continue;
				mapInputs.put(sAttName, objValue.getClass());
			}
		}
		jScriptPanel.setInputExtend(mapInputs);
		if (null != jobEditorRC)
		{
			jScriptPanel.setExtendClassBin(jobEditorRC.getMapExtClass());
		}
		// The Java code is loaded last, keyed by the step's source key. The main class name is
		// then fixed to MainClass each time data is shown.
		jCodeIDE.setCode(t.getSourceKey(), t.getCode());
		jCodeIDE.setMainClass("MainClass");

	}

	ModifyListener _lsnr = null;

	@Override
	public ModifyListener getModifyListener()
	{
		return _lsnr;
	}

	@Override
	public void setModifyListener(ModifyListener lsnr)
	{
		_lsnr = lsnr;
	}

	@Override
	public void setModifyEnable(boolean blEditable)
	{
		try
		{
			// If the first call throws, the Java tab keeps its editable state; the error is only
			// printed.
			jScriptPanel.getCodePanel().getCodePanel().setEditable(blEditable);
			jCodeIDE.getCodePanel().jCodePanel.setEditable(blEditable);
		}
		catch (Throwable err)
		{
			err.printStackTrace();
		}
	}
}
