/*
 * Edits a file entity, made of a file path name and a separator, for one attribute of a managed
 * object, and lets the user list the files it matches. showEntity records the object and
 * attribute, loads the FileEntity and fills both fields. getDataFrmGui builds a new FileEntity
 * from the fields and converts it to a string. The Query button builds the entity, resolves an
 * environment through getCurrentEnv and shows the results in a modal dialog. Subclasses supply
 * getOriginalMo and getStaticAttrFrmGui, and can override OnModified, which runs on every text
 * change.
 */
package com.telrito.dfc.gui.psm.entity;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.entity.FileEntity;
import com.telrito.dfc.mgr.entity.FileEntityUtil;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.env.EnvMO;

public abstract class FileEntityEditorPanel extends JPanel implements EntityEditorIntf 
	 
{
	
	/*
	 * 单个实体的属性编辑面板。 这里要获取FileEntity数据。必需对应一个对应的attribute,及其元模型。
	 * 
	 * TODO 其他实体类型，因为没有多余的属性表针对实体生成对应的属性设置界面，要扩展本面板的话可继承本面板。
	 * 
	 */
	private static final long serialVersionUID = 7991883770527885446L;
	
	protected ManagedData _psm = null;
	protected Attribute _attr = null; 
	/**
	 * The entity last loaded from the object, or null when there was none.
	 */
	protected FileEntity _currValue = null;
	
	protected JTextField jTxt_FileName = new JTextField();
	protected JTextField jTxt_FileSpliter = new JTextField();
	protected JButton jBtn_Query = new JButton("  " +dfcutil.getString("Query")+" ... ", GuiResource.getIcon("search.png"));
	
	public FileEntityEditorPanel() {
		this.jbInit();
	}

	/**
	 * Returns the box that is also added to the panel.
	 */
	public Box jbInit() {
		Box box = MBox.createVerticalBox();
		box.add(MBox.VStrut(5));
		box.add(MBox.createHBar(22, new Component[] { MBox.HStrut(5), new GuiUtil.RightLabel( dfcutil.getString("File Path Name")+" : " , 80), MBox.HStrut(5), jTxt_FileName, MBox.HStrut(3),jBtn_Query,MBox.HStrut(5) }));
		box.add(MBox.VStrut(5));
		box.add(MBox.createHBar(22, new Component[] { MBox.HStrut(5), new GuiUtil.RightLabel( dfcutil.getString("File Separator")+" : " , 80), MBox.HStrut(5), jTxt_FileSpliter, MBox.HStrut(5) }));
		
		this.setLayout(new GridLayout(1, 1));
		 
		this.add(box);
		this.jBtn_Query.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {  
				OnBtnQuery();
			}
		});
		
		// One listener serves both fields, so an edit in either one calls OnModified.
		DocumentListener lsnr = new GuiUtil.MyDocumentListener() {
			public void fireDocumentChanged(DocumentEvent e) {
				OnModified();
			}
		};
		this.jTxt_FileName.getDocument().addDocumentListener(lsnr);
		jTxt_FileSpliter.getDocument().addDocumentListener(lsnr);
		return box;
	} 
	
	public ImageIcon getEntityIcon() {
		return GuiResource.getIcon("dfc/file_entity_16.png");
	}

	@Override
	public void showEntity(ManagedData psm, Model pim, Attribute attr) throws Exception {
		
		// _attr and _psm are stored even when the method returns early, so getAttribute and the
		// query still see them.
		this._currValue = null;
		this._attr = attr; // 加入对应属性，用于之后从gui里获取值出来处理
		this._psm = psm;

		// On any null argument, or when no entity exists, the fields keep whatever text they
		// already had.
		if (psm == null || pim == null || attr == null) {
			return;
		}

		this._currValue = (FileEntity) dfcutil.getDfcIntf().getEntityFromPsm( psm, attr);
		if (this._currValue == null) {
			return; // 没有实体数据
		}

		this.jTxt_FileName.setText(this._currValue.getFileName());
		// A null separator is shown as an empty field.
		this.jTxt_FileSpliter.setText(ToolUtilities.getString(_currValue.getFileSeparator(), ""));
	}
	 

	/*
	 * 根据界面输入构建文件实体对象
	 */
	public FileEntity getFileEntityFrmGui() throws Exception {
		// Any failure is rethrown with the attribute's display name added to the message.
		try {
			FileEntity entity = new FileEntity();
			entity.setFileName(this.jTxt_FileName.getText());
			entity.setFileSeparator(this.jTxt_FileSpliter.getText());
			return entity;
		} catch (Throwable err) {
			throw new Exception(dfcutil.getString("File entity define error")+" : " + this._attr.getNameText(), err);
		}
	}

	@Override
	public Object getDataFrmGui(boolean validate) throws Exception {
		// The validate flag is not read here, and the entity is rebuilt from the current field
		// text on each call.
		return FileEntityUtil.convert2String( getFileEntityFrmGui()  );
	}

	@Override
	public Attribute getAttribute() {
		return this._attr;
	}
 	 

	/*
	 * 返回原始的MO
	 */
	public abstract ManagedData getOriginalMo() throws Exception ;
	
	public abstract Object getStaticAttrFrmGui(String attrName) throws Exception;
	
	/*
	 * 获取环境，最好是能从界面里获取值到mda对像然后获取变量来。但暂时没有GUI无法获取较麻烦
	 */
	public EnvMO getCurrentEnv() throws Exception {
		
		// An empty or missing "env" value gives a null environment, which is still passed to the
		// query.
		String sEnv = ToolUtilities.getString(getStaticAttrFrmGui("env"), "");
		if( ToolUtilities.isStringEmpty(sEnv)) {
			return null;
		}
		
		ManagedData psm = getOriginalMo();
		if( psm==null ) {
			return null;
		}
		
		// setEnv is applied to the object returned by clone(), not to the one from getOriginalMo.
		psm = (ManagedData) psm.clone();
		PIMBase.setEnv(psm, sEnv);
		
		EnvMO env = dfcutil.getDfcIntf().getEnvByPsm(psm);
		return env;
	}
	
	/*
	 * 查询当前文件实体对应当前配置的实例有哪些？
	 */
	public void OnBtnQuery() {
		try {
			FileEntity entity = this.getFileEntityFrmGui();
			EnvMO envMo = this.getCurrentEnv();  
			// showData starts an asynchronous load, so the panel can fill while the dialog opens.
			FileEntityQueryPanel queryPanel = new FileEntityQueryPanel();
			queryPanel.showData(entity, envMo);
			
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(queryPanel, jBtn_Query, 0, 0, dfcutil.getInstance(), true);
			dlg.setPreferredSize( new Dimension(640, 400));
			// The OK button is hidden because the dialog only displays results.
			dlg.getOkButton().setVisible(false);
			dlg.showModel(true);
			
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	} 
	
	protected void OnModified() {}

	/**
	 * Only the two text fields are affected, and the Query button stays active.
	 */
	@Override
	public void setEditable(boolean isEditable) {
		this.jTxt_FileName.setEditable(isEditable);
		this.jTxt_FileSpliter.setEditable(isEditable);
	}
	@Override
	public Component getComponent() {
		return this;
	} 
}
