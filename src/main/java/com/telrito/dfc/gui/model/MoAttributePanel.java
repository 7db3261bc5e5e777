/*
 * Builds a Swing panel that shows one ManagedData object as rows of labels and editors, and writes
 * edited values back into that same object. showMo resets the panel and looks up the object's
 * model and attribute definitions. It filters the attributes by the display flags and by a
 * PSMEditorHandler, then builds each editor through createAttrEditor, which appends a
 * MoAttrController to _ListAttrCtrl. getDatafrmUI later walks that list and converts each editor
 * value by its declared type into the object. The before/after create and update hooks ask the
 * extension panels in order, then the config item's listener. _isShowingData suppresses change
 * notifications while showMo is building the rows.
 */
package com.telrito.dfc.gui.model;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserPanelIntf;
import com.telrito.dfc.gui.model.toolConf.MoConfItem;
import com.telrito.dfc.gui.model.toolConf.MoControllerConf;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.ModelExt;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.usertype.ByteArray;
import com.telrito.model.inf.usertype.MultiEnum;
import com.telrito.model.inf.usertype.SingleEnum;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JPopupLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * PSM管理面板
 * 
 * 此组件用于显示和编辑PSM数据:处理数据的显示和编辑
 */
public class MoAttributePanel extends JPanel implements ActionListener
{

	private static final long				serialVersionUID				= 2459115366467943685L;

	/**
	 * Object currently shown; getDatafrmUI writes editor values into this instance in place, so
	 * getMO and getOriginalMO can return the same reference.
	 */
	ManagedData								_mo								= null;
	/**
	 * Model resolved for _mo by setMO; set to null when a null object is shown.
	 */
	Model									_model							= null;
	/**
	 * Optional configuration; when getConfigItem returns null, showMo skips extension rows and
	 * monitor wiring, and the lifecycle hooks depend only on the extension panels.
	 */
	MoConfItem								_confItem						= null;
	/**
	 * Holds the last box built by createSysAttrBox.
	 */
	protected Component						_sysAttrPanel					= null;

	/**
	 * MO_ID and MO_PARENTID are passed as the description of the read-only ID and parent editors,
	 * and createAttrEditor passes that description into their MoAttrController entry.
	 */
	public static final String				MO_ID							= "MO_ID";
	public static final String				MO_NAME							= "MO_NAME";
	public static final String				MO_DISPLAYNAME					= "MO_DISPLAYNAME";
	public static final String				MO_PARENTID						= "MO_PARENTID";

	/**
	 * Replaced on every showMo; the old one is removed first because the panel uses a one-cell
	 * GridLayout.
	 */
	protected JScrollPane					jScrollPane						= null;
	protected Box							_mainBox						= null;
	/**
	 * System-attribute bar whose visibility follows jChk_ShowSystem.
	 */
	protected Box							_hBoxSystem						= null;
	/**
	 * Titled box that receives the attribute rows, or the left/right column boxes in two-column
	 * mode.
	 */
	protected Box							_attrBox						= null;
	/**
	 * One entry per editor made by createAttrEditor, including system and extension rows; cleared
	 * at the start of showMo so getDatafrmUI only writes back editors of the current object.
	 */
	protected ArrayList<MoAttrController>	_ListAttrCtrl					= new ArrayList<MoAttrController>();
	/**
	 * Extension panels asked by getDatafrmUI and by the four lifecycle hooks, in list order.
	 */
	protected ArrayList<MoBaseUserPanelIntf>	_ListExtPanel					= new ArrayList<MoBaseUserPanelIntf>();
	/**
	 * Added to the model bar only in debug mode.
	 */
	protected JCheckBox						jChk_ShowSystem					= new JCheckBox(dfcutil.getString("Show System Attributes"), false);
	protected JButton						jBtn_ShowModelInfo				= GuiUtil.createToolButton("dfc/pim.png", dfcutil.getString("Show Model Information"));
	/**
	 * Registers this panel as its listener, so clicks reach actionPerformed.
	 */
	protected JButton						jBtn_SelectOnTree				= GuiUtil.createToolButton("dfc/synchronize.png", dfcutil.getString("Select PIM"), this);

	/**
	 * The system, static, dynamic and action flags are overwritten by each showMo call; the entity
	 * and template flags change only through their setters and persist across calls.
	 */
	protected boolean						_blShowSystemAttr				= true;
	protected boolean						_blShowStaticAttr				= true;
	protected boolean						_blShowDynamicAttr				= true;
	protected boolean						_blShowActionAttr				= false;
	protected boolean						_blShowEntity					= false;
	protected boolean						_blShowTemplateAtt				= true;

	/**
	 * When true, visible attribute rows alternate between a left and a right column.
	 */
	protected boolean						_isDivide2Columns				= false;
	protected int							_column							= 2;

	public MoAttributePanel()
	{
		jChk_ShowSystem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				MoAttributePanel.this.OnBtnShowHideSystems();
			}
		});

		jBtn_ShowModelInfo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				MoAttributePanel.this.OnClickModelInfo();
			}
		});

	}

	/**
	 * Matches the system bar to the checkbox; when no object has been shown yet it only repaints.
	 * createModelBar schedules this later so the initial unchecked state hides the bar once built.
	 */
	public void OnBtnShowHideSystems()
	{
		if (_hBoxSystem != null)
		{
			_hBoxSystem.setVisible(jChk_ShowSystem.isSelected());
		}
		GuiUtil.repaintLater(this);
	}

	/**
	 * Shows a popup with model name, label, class path and description; needs _model to be set. A
	 * failed path lookup is printed and only drops the path line.
	 */
	public void OnClickModelInfo()
	{
		String sHelp = dfcutil.getString("PIM Name") + " : " + _model.getName();
		sHelp += "\n" + dfcutil.getString("PIM Label") + " : " + ToolUtilities.getString(_model.getLable(), "");
		try
		{
			String sFullPath = dfcutil.getDfcIntf().getFullClassNameByModel(_model.getRDN());
			sHelp += "\n" + dfcutil.getString("Model Path") + " : " + sFullPath;
		} catch (Exception exp)
		{
			exp.printStackTrace();
		}

		if (!ToolUtilities.isStringEmpty(_model.getDescription()))
		{
			sHelp += "\n\n" + dfcutil.getString("PIM Develop Tutorial") + " : \n        " + _model.getDescription();
		}

		JPopupLabel pop = new JPopupLabel(sHelp, 350, 200, 100, 250);
		pop.setBackground(new Color(255, 255, 230));
		// Opens the popup 25 pixels below the button's origin.
		pop.show(jBtn_ShowModelInfo, 0, 25);
	}

	public List<MoAttrController> getListControlls()
	{
		return _ListAttrCtrl;
	}

	/**
	 * Linear scan returning the first controller whose m_AttrName matches, so on duplicate names
	 * the earliest row wins; null when the list is empty or nothing matches.
	 */
	public MoAttrController getControlByName(String sAttrName, boolean blIgnoreCase)
	{
		if (_ListAttrCtrl == null || _ListAttrCtrl.isEmpty())
		{
			return null;
		}

		for (int i = 0; i < _ListAttrCtrl.size(); i++)
		{
			MoAttrController ctrl = _ListAttrCtrl.get(i);
			if (ToolUtilities.compareString(sAttrName, ctrl.m_AttrName, blIgnoreCase) == 0)
			{
				return ctrl;
			}
		}
		return null;
	}

	/**
	 * A null object clears the model; otherwise the model is looked up from the object's RDN, and
	 * a failed lookup is only printed, leaving _model unchanged.
	 */
	private void setMO(ManagedData mo)
	{
		_mo = mo;
		if (_mo == null)
		{
			_model = null;
		} else
		{
			try
			{
				_model = getModelByMO();
			} catch (Exception exp)
			{
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Needs _mo to be non-null, since the lookup uses its RDN.
	 */
	public Model getModelByMO() throws RemoteException, McException, Exception
	{
		return dfcutil.getDfcIntf().getModelByMO(_mo.getRDN());
	}

	/**
	 * Returns the object with editor values written in; if collecting them throws, returns _mo,
	 * which may already hold the values written before the failure.
	 */
	public ManagedData getMO()
	{
		try
		{
			return getDatafrmUI();
		} catch (Exception exp)
		{
			exp.printStackTrace();
			return getOriginalMO();
		}
	}

	public ManagedData getOriginalMO()
	{
		return _mo;
	}

	public Model getModel()
	{
		return _model;
	}

	public MoConfItem getConfigItem()
	{
		return _confItem;
	}

	/**
	 * Hook for subclasses to hide attributes by name; here every attribute passes.
	 */
	protected boolean isAttrVisible(String attrName)
	{
		return true;
	}

	/**
	 * True only while showMo runs; reset in its finally block even after an error, so
	 * fireChangedNotify ignores editors filling in their initial values.
	 */
	protected boolean _isShowingData = false;

	protected boolean isShowingData()
	{
		return _isShowingData;
	}

	/**
	 * Attribute definitions fetched by the object's RDN; needs _mo to be set.
	 */
	public List<Attribute> getMoAttributeDef() throws Exception
	{
		return dfcutil.getDfcIntf().getMoAttrList(_mo.getRDN());
	}

	/**
	 * Rebuilds the whole panel for one object: reset the lists and containers, add the model bar
	 * and optional system bar, add the filtered attribute rows, add the extension rows, then wire
	 * the monitor listeners. Wiring must come last because it looks up controllers that the
	 * earlier steps registered.
	 */
	public void showMo(ManagedData mo, boolean blShowSys, boolean blShowStatic, boolean blShowDyna, boolean blShowAction, boolean blEditable)
	{
		_isShowingData = true;
		try
		{
			_blShowSystemAttr = blShowSys;
			_blShowActionAttr = blShowAction;
			_blShowDynamicAttr = blShowDyna;
			_blShowStaticAttr = blShowStatic;

			if (jScrollPane != null) this.remove(jScrollPane);

			setMO(mo);
			_mainBox = Box.createVerticalBox();

			// createAttrEditor only appends, so without this clear, editors of a previous object
			// would stay in the list and be written back by getDatafrmUI.
			_ListAttrCtrl.clear();
			_ListExtPanel.clear();

			jScrollPane = new JScrollPane(_mainBox);
			_mainBox.setOpaque(true);
			this.setLayout(new GridLayout(1, 1));
			this.add(jScrollPane);

			_attrBox = MBox.createVerticalBox();
			_attrBox.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("PSM Factor") + " : "));

			// With a null object the panel ends up with just the empty titled area and trailing
			// glue.
			if (mo != null)
			{
				// The system box is always built, even when not added, so its read-only editors
				// are always registered in _ListAttrCtrl.
				_hBoxSystem = MBox.createHBar(new Component[] { MBox.HGlue(), createSysAttrBox(_mo), MBox.HGlue() });
				_hBoxSystem.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

				JComponent modelBar = createModelBar(_mo);
				if (modelBar != null)
				{
					_mainBox.add(MBox.VStrut(10));
					_mainBox.add(modelBar);
					_mainBox.add(MBox.VStrut(10));
					_mainBox.add(MBox.VSeperator());
				}

				if (_blShowSystemAttr)
				{
					_mainBox.add(_hBoxSystem);
				}

				List<Attribute> lstAttrs = getMoAttributeDef();

				MoConfItem confItem = getConfigItem();

				if (confItem != null)
				{
					confItem.getMapExtPanel();
				}

				// Counts visible rows only, so hidden attributes do not affect the left/right
				// alternation.
				int div = 0;
				Box leftBox = Box.createVerticalBox();
				Box rightBox = Box.createVerticalBox();

				// One handler instance decides visibility and builds the row for every attribute
				// in the loop.
				PSMEditorHandler handler = GuiPluginMgr.newInstance(PSMEditorHandler.class);
				if (lstAttrs != null && !lstAttrs.isEmpty())
				{
					for (int i = 0; i < lstAttrs.size(); i++)
					{
						Attribute attr = lstAttrs.get(i);
						// An attribute with no ID takes its list index, e.g. the third definition
						// with ID -1 gets ID 2.
						if (attr.getID() < 0)
						{
							attr.setID(i);
						}

						// A template attribute is one named tmpltID on an object that is not a
						// template root; with _blShowTemplateAtt it is shown even when
						// isAttrVisible rejects its name.
						boolean isTemplateAttr = ToolUtilities.isStringEqual("tmpltID", attr.getName()) && mo.isTemplateRoot() == false; //这里过滤和指定了模版的属性
						boolean showThisTempAttr = isTemplateAttr && this._blShowTemplateAtt;  //显示

						// A row needs three things: it passes the name check (or the template
						// exception), the handler accepts it, and its extension type matches an
						// enabled flag. Dependent-PSM attributes need no flag.
						if ((this.isAttrVisible(attr.getName()) || showThisTempAttr) 
						        && handler.isAttrVisible(this, attr.getName()) 
								&& 
								(
								(PIMBase.isStaticType(attr.getCustomerExtension()) && _blShowStaticAttr) 
								|| (PIMBase.isDBEntity(attr.getCustomerExtension()) && _blShowEntity)  // entity attr 
								|| (PIMBase.isFileEntity(attr.getCustomerExtension()) && _blShowEntity) // file entity attr 
								|| (PIMBase.isActionOrVeirfy(attr.getCustomerExtension()) && _blShowActionAttr) 
								|| (PIMBase.isDynamicType(attr.getCustomerExtension()) && _blShowDynamicAttr) 
								|| (PIMBase.isStaticType(attr.getCustomerExtension()) && _blShowStaticAttr) 
								|| (PIMBase.isTable(attr.getCustomerExtension()) && _blShowStaticAttr) 
								|| (PIMBase.isETable(attr.getCustomerExtension()) && _blShowStaticAttr)
								|| (PIMBase.isGTable(attr.getCustomerExtension()) && _blShowStaticAttr) 
								|| (PIMBase.isDS(attr.getCustomerExtension()) && _blShowStaticAttr) 
								|| (PIMBase.isServer(attr.getCustomerExtension()) && _blShowStaticAttr) 
								|| (PIMBase.isJavaCode(attr.getCustomerExtension()) && _blShowActionAttr) 
								|| (PIMBase.isFBom(attr.getCustomerExtension()) && _blShowActionAttr) 
								|| PIMBase.isDependPsm(attr.getCustomerExtension())
								))
						{
							Box box = _attrBox;

							// Example with visible rows A, B, C: div 0 puts A left, 1 puts B
							// right, 2 puts C left.
							if (_isDivide2Columns)
							{
								if ((div++) % 2 == 0)
								{
									box = leftBox;
								} else
								{
									box = rightBox;
								}
							}

							box.add(handler.createAttribBox(this, _mo, attr, blEditable));
							box.add(MBox.VGlue());
						}
					}

					_mainBox.add(MBox.VStrut(10));

					// When every row went left, e.g. a single visible attribute, the left column
					// is added alone so no empty right column takes space.
					if (_isDivide2Columns)
					{
						if (rightBox.getComponentCount() <= 0)
						{
							_attrBox.add(leftBox);
						} else
						{
							_attrBox.add(MBox.createHBar(new Component[] { leftBox, rightBox }));
						}
					}

					// Glue on both sides centres the attribute box horizontally.
					_mainBox.add(MBox.createHBar(new Component[] { MBox.HGlue(), _attrBox, MBox.HGlue() }));
				}

				// Each configured extension control gets its own row, built with the controller
				// instance from its configuration.
				if (confItem != null)
				{
					List<MoControllerConf> extCtrls = confItem.getExtendCtrls();
					if (extCtrls != null && !extCtrls.isEmpty())
					{
						Box extBox = Box.createVerticalBox();
						extBox.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Extend Function:")));
						List<MoBaseUserPanelIntf> lstCtrls = new ArrayList<MoBaseUserPanelIntf>();
						for (Iterator<MoControllerConf> it = extCtrls.iterator(); it.hasNext();)
						{
							MoControllerConf extCtrl = it.next();
							extBox.add(createExtAttrBox(_mo, extCtrl));
							extBox.add(MBox.VGlue());
						}

						_mainBox.add(MBox.createHBar(new Component[] { MBox.HGlue(), extBox, MBox.HGlue() }));
						_mainBox.add(MBox.VGlue());
					}// if(extCtrls != null ...)
				}

				// For each monitor entry, the controller named by getAttrName listens to property
				// changes of the controller named by getMonitorChange. Both names are matched
				// case-sensitively, and an entry is skipped when either is missing or the listener
				// control is not a PropertyChangeListener.
				if (getConfigItem() != null)
				{
					List<MoControllerConf> lstQoCtrls = getConfigItem().getMonitorTarget();
					if (lstQoCtrls != null)
					{
						for (Iterator<MoControllerConf> it = lstQoCtrls.iterator(); it.hasNext();)
						{
							MoControllerConf srcCtrl = it.next();
							String sMoniTarget = srcCtrl.getMonitorChange();

							MoAttrController lsnCtrl = getControlByName(srcCtrl.getAttrName(), false);
							MoAttrController targetCtrl = getControlByName(sMoniTarget, false);
							if (targetCtrl != null && lsnCtrl != null)
							{
								if (lsnCtrl.getCtrl() instanceof PropertyChangeListener)
								{
									targetCtrl.getCtrl().addPropertyChangeListener((PropertyChangeListener) lsnCtrl.getCtrl());
									// 初始化的时候触发一下
									targetCtrl.getCtrl().firePropertyChange("Property_Change_Data", false, true);

								}
							}
						}
					}// if (lstQoCtrls != null
				}// if (getConfigItem() != null)
			}// if (mo != null)
		} catch (Throwable exp)
		{
			// Any Throwable is printed and the panel keeps whatever was built before the failure.
			exp.printStackTrace();
		} finally
		{
			_isShowingData = false;
		}

		// Runs after the finally block, so the trailing glue and refresh happen even after an
		// error.
		_mainBox.add(MBox.VGlue());
		this.updateUI();
	}

	/**
	 * A failed fetch leaves the object null, so the panel is rebuilt empty; otherwise every flag
	 * is on and rows are editable.
	 */
	public void showMo(String sRDN)
	{
		ManagedData mo = null;
		try
		{
			mo = dfcutil.getDfcIntf().getMo(sRDN);
		} catch (Throwable exp)
		{
			exp.printStackTrace();
		}
		showMo(mo, true, true, true, true, true);
	}

	/**
	 * Builds the top bar with a read-only model-path field, the debug-only checkbox and the
	 * model-info button. The path editor is registered as a system controller with a null
	 * description. An exception from getModelPath propagates into showMo's catch.
	 */
	public JComponent createModelBar(ManagedData mo) throws Exception
	{
		Box bar = Box.createHorizontalBox();
		// Caps the height at 22 so the vertical main box does not stretch the bar.
		bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));

		bar.add(MBox.HStrut(15));

		bar.add(new JLabel(dfcutil.getString("Model Path") + " : "));

		MoBaseUserCtrl ctrl = createAttrEditor(getModelPath(), null, 150, null, true, false);
		bar.add(ctrl.getComponent());

		if (ToolUtilities.isDebug())
		{
			bar.add(MBox.HStrut(1));
			bar.add(jChk_ShowSystem);
		}

		bar.add(MBox.HStrut(3));
		bar.add(jBtn_ShowModelInfo);
		jBtn_ShowModelInfo.setPreferredSize(new Dimension(28, 23));
		jBtn_ShowModelInfo.setMaximumSize(new Dimension(28, 23));
		bar.add(MBox.HStrut(15));

		// Deferred so the checkbox state is applied after showMo has added the system bar.
		GuiUtil.invokeLater(this, "OnBtnShowHideSystems", null);
		return bar;
	}

	/**
	 * Builds read-only rows. The six ID and copy-source rows are created and their editors
	 * registered every time, but they are only added in debug mode. Name and label rows are always
	 * added; needs _model to be set.
	 */
	public Box createSysAttrBox(ManagedData mo) throws Exception
	{
		Box box = MBox.createVerticalBox();

		int iLabelWidth = 160;
		int iEditorWidth = 200;

		// Each row has a 160-pixel label, a 5-pixel gap, a 200-pixel editor and a 10-pixel tail,
		// in a bar 22 pixels high.
		Box hboxID = MBox.createHBar(new Component[] { createAttrLabel(dfcutil.getString("MO ID"), null, null, iLabelWidth), MBox.HStrut(5), createAttrEditor(mo.getRDN(), MO_ID, iEditorWidth, null, true, false).getComponent(), MBox.HStrut(10) }, 22);
		Box hboxPID = MBox.createHBar(new Component[] { createAttrLabel(dfcutil.getString("Parent"), null, null, iLabelWidth), MBox.HStrut(5), createAttrEditor(mo.getPDN(), MO_PARENTID, iEditorWidth, null, true, false).getComponent(), MBox.HStrut(10) }, 22);
		Box hboxInstID = MBox.createHBar(new Component[] { createAttrLabel(dfcutil.getString("Instance Parent"), null, null, iLabelWidth), MBox.HStrut(5), createAttrEditor(PIMBase.getTmpltID(mo), "Instance Parent", iEditorWidth, null, true, false).getComponent(), MBox.HStrut(10) }, 22);
		Box hboxDepPsm = MBox.createHBar(new Component[] { createAttrLabel(dfcutil.getString("Copy From PSM"), null, null, iLabelWidth), MBox.HStrut(5), createAttrEditor(PIMBase.getCopyFromPSM(mo), "Copy From PSM", iEditorWidth, null, true, false).getComponent(), MBox.HStrut(10) }, 22);
		Box hboxInFlow = MBox.createHBar(new Component[] { createAttrLabel(dfcutil.getString("Copy In Flow"), null, null, iLabelWidth), MBox.HStrut(5), createAttrEditor(PIMBase.getCopyInFlow(mo), "Copy In Flow", iEditorWidth, null, true, false).getComponent(), MBox.HStrut(10) }, 22);
		Box hboxParentDFP = MBox.createHBar(new Component[] { createAttrLabel(dfcutil.getString("Parent DFP"), null, null, iLabelWidth), MBox.HStrut(5), createAttrEditor(PIMBase.getParentDFP(mo), "Parent DFP", iEditorWidth, null, true, false).getComponent(), MBox.HStrut(10) }, 22);

		if (ToolUtilities.isDebug())
		{
			box.add(MBox.VGlue());
			box.add(hboxID);
			box.add(MBox.VGlue());
			box.add(hboxPID);

			box.add(MBox.VGlue());
			box.add(hboxInstID);

			box.add(MBox.VGlue());
			box.add(hboxDepPsm);

			box.add(MBox.VGlue());
			box.add(hboxInFlow);

			box.add(MBox.VGlue());
			box.add(hboxParentDFP);
		}

		Box hboxModelName = MBox.createHBar(new Component[] { createAttrLabel(dfcutil.getString("PIM Name"), null, null, iLabelWidth), MBox.HStrut(5), createAttrEditor(_model.getName(), null, iEditorWidth, null, true, false).getComponent(), MBox.HStrut(10) }, 22);
		Box hboxModelLabel = MBox.createHBar(new Component[] { createAttrLabel(dfcutil.getString("PIM Label"), null, null, iLabelWidth), MBox.HStrut(5), createAttrEditor(_model.getLable(), null, iEditorWidth, null, true, false).getComponent(), MBox.HStrut(10) }, 22);

		box.add(MBox.VGlue());
		box.add(hboxModelName);
		box.add(MBox.VGlue());
		box.add(hboxModelLabel);
		box.add(MBox.VGlue());

		// Kept in its own try so a failed path lookup drops only this row.
		try
		{
			String sFullPath = getModelPath();

			Box hboxModelPath = MBox.createHBar(new Component[] { createAttrLabel(dfcutil.getString("Model Path"), null, null, iLabelWidth), MBox.HStrut(5), createAttrEditor(sFullPath, null, iEditorWidth, null, true, false).getComponent(), MBox.HStrut(10) }, 22);
			box.add(hboxModelPath);
			box.add(MBox.VGlue());
		} catch (Exception exp)
		{
			exp.printStackTrace();
		}

		box.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("System Attributes") + " : "));

		_sysAttrPanel = box;

		return box;
	}

	/**
	 * Uses the class name a ModelExt already holds; other models are resolved through
	 * dfcutil.getDfcIntf() by their RDN.
	 */
	public String getModelPath() throws Exception
	{
		if (getModel() instanceof ModelExt)
		{
			return ((ModelExt) getModel()).getCurrentClassName();
		}
		return dfcutil.getDfcIntf().getFullClassNameByModel(getModel().getRDN());
	}

	/**
	 * Label width used by createAttribBox; subclasses can override it.
	 */
	public int getAttriLabelWidth()
	{
		return 160;
	}

	/**
	 * Builds one attribute row. The label gets " *" when the attribute cannot be empty and a help
	 * icon when it has a description; the editor shows the attribute value, or the user property
	 * when that value is missing or not valid.
	 */
	public JComponent createAttribBox(ManagedData mo, Attribute attr, boolean blEditable) throws Exception
	{
		String sAttName = attr.getName();
		String sPopHelp = getAttrPopupHelp(attr);

		JLabel label = createAttrLabel((attr.getNameText() + (attr.getCanBeEmpty() ? "" : " *")), sAttName, sPopHelp, getAttriLabelWidth());
		if (!ToolUtilities.isStringEmpty(attr.getDescription()))
		{
			label.setIcon(GuiResource.getIcon("help_16.png"));
		}

		// The non-null value is cast to MOFMOAttribute for the validity check.
		Object value = mo.getAttribute(attr.getName());

		// 属性值为空或无效时改用用户属性
		if (value == null || !((MOFMOAttribute) value).isValid())
		{
			value = mo.getUserProperty(attr.getName());
		}
		
		MoBaseUserCtrl ctrl = createAttrEditor(value, attr.getDescription(), 200, attr, false, blEditable);
		return MBox.createHBar(ctrl.getPreferHeight(), new Component[] { label, MBox.HStrut(10), ctrl.getComponent(), MBox.HStrut(10) });
	}

	/**
	 * The help text comes from the handler obtained through GuiPluginMgr.
	 */
	public String getAttrPopupHelp(Attribute attr)
	{
		PSMEditorHandler handler = GuiPluginMgr.newInstance(PSMEditorHandler.class);
		String sHelp = handler.getAttrPopHelp(this, attr);
		return sHelp;
	}

	/**
	 * Joins the field name, optional label, data type and nullability into help text, adding the
	 * factor type for customer-extension attributes and the description when it is not empty.
	 */
	public String createAttrPopPanel(ManagedData mo, Attribute attr)
	{
		String sHelp = dfcutil.getString("Field Name") + " : " + attr.getName();
		if (!ToolUtilities.isStringEmpty(attr.getLable()))
		{
			sHelp += "\n" + dfcutil.getString("Lable_Lang") + " : " + attr.getLable();
		}
		sHelp += "\n" + dfcutil.getString("Data Type") + " : " + attr.getType();
		sHelp += "\n" + dfcutil.getString("Can be null") + " : " + attr.getCanBeEmpty();
		if (attr.isCustomerExtension())
		{
			sHelp += "\n" + dfcutil.getString("Factor Type") + " : " + PIMBase.getExtTypeDesc(attr.getCustomerExtension());
		}
		if (!ToolUtilities.isStringEmpty(attr.getDescription()))
		{
			sHelp += "\n\n" + dfcutil.getString("Description") + " : \n        " + attr.getDescription();
		}

		return sHelp;
	}

	/**
	 * The label shows the configured description when there is one, else the attribute name, 120
	 * pixels wide. The whole object is passed as the editor value.
	 */
	public Box createExtAttrBox(ManagedData mo, MoControllerConf extCtrl) throws Exception
	{
		String sName = extCtrl.getAttrName();
		if (extCtrl.hasDescription())
		{
			sName = extCtrl.getDesc();
		}
		JComponent label = createAttrLabel(sName, extCtrl.getAttrName(), "", 120);
		MoBaseUserCtrl ctrl = this.createAttrEditor(mo, extCtrl.getAttrName(), 200, null, false, true, extCtrl);
		Box box = MBox.createHBar(ctrl.getPreferHeight(), new Component[] { label, MBox.HStrut(10), ctrl.getComponent(), MBox.HStrut(10) });
		return box;
	}

	public JLabel createAttrLabel(String sName, String sTooltip, String sPopupString, int iWidth)
	{
		PSMEditorHandler handler = GuiPluginMgr.newInstance(PSMEditorHandler.class);
		return handler.createAttrLabel(this, sName, sTooltip, sPopupString, iWidth);
	}

	/**
	 * Convenience overload with no controller configuration.
	 */
	public MoBaseUserCtrl createAttrEditor(Object value, String sDescription, int iWidth, Attribute attr, boolean blSystem, boolean blEditable) throws Exception
	{
		return createAttrEditor(value, sDescription, iWidth, attr, blSystem, blEditable, null);
	}

	/**
	 * An MOFMOAttribute value is unwrapped to its raw value, and a blank value is replaced by the
	 * attribute default. The controller comes from the configuration or from UCFactory, then gets
	 * a tooltip, this panel, the attribute, the edit state and a size. Finally it shows the value
	 * and is registered in _ListAttrCtrl as a system, extension or normal entry.
	 */
	public MoBaseUserCtrl createAttrEditor(Object value, String sDescription, int iWidth, Attribute attr, boolean blSystem, boolean blEditable, MoControllerConf ctrlConf) throws Exception
	{
		PSMEditorHandler handler = GuiPluginMgr.newInstance(PSMEditorHandler.class);
		MoBaseUserCtrl usrCtrl = null;

		if(value instanceof MOFMOAttribute ){
			MOFMOAttribute moAttValue=(MOFMOAttribute)value;
			value=moAttValue.getValue(); 
		}

		if (attr !=null && attr.getDefaultValue() != null )
		{
			String sDefault = attr.getDefaultValue();
			// Example: default "8080" with an empty value shows "8080", while a value "0" is kept
			// because its text is not empty.
			if( sDefault != null && !sDefault.trim().equals("")  ){
				String sOldValue = ToolUtilities.getString(value, "" );
				if( ToolUtilities.isStringEmpty(sOldValue ) ){
					value = sDefault;
				}
			}
		}
		
		if (ctrlConf == null)
		{
			if (ctrlConf != null)
			{
				usrCtrl = (MoBaseUserCtrl) ctrlConf.getCtrlIntance();
			}
			if (usrCtrl == null)
			{
				usrCtrl = UCFactory.createUserController(value, attr);
			}
		} else
		{
			usrCtrl = (MoBaseUserCtrl) ctrlConf.getCtrlIntance();
		}

		// A plain description becomes the tooltip only when there is no attribute; with an
		// attribute the handler supplies the tooltip.
		if (attr == null && sDescription != null && !sDescription.trim().equals("") )
		{
			usrCtrl.setToolTipText(sDescription);
		} else if (attr != null )
		{
			usrCtrl.setToolTipText(handler.getAttrTooltips(this, attr));
		}

		usrCtrl.setMoAttrPanel(this);
		usrCtrl.setMOIAttribute(attr);
		usrCtrl.setModifyEnable(blEditable);
		usrCtrl.getComponent().setBorder(BorderFactory.createLineBorder(new Color(240, 220, 255)));
		// Width comes from the caller, height from the control's own preferred height.
		usrCtrl.getComponent().setPreferredSize(new Dimension(iWidth, usrCtrl.getPreferHeight()));

		// When called from showMo this runs while _isShowingData is true, so change notifications
		// raised here are ignored.
		usrCtrl.showValue(value);
		if (blSystem)
		{
			_ListAttrCtrl.add(new MoAttrController(blSystem, sDescription, sDescription, null, usrCtrl));
		} else if (ctrlConf != null && ctrlConf.isExtendCtrl())
		{
			_ListAttrCtrl.add(new MoAttrController(true, ctrlConf.getAttrName(), usrCtrl));
		} else
		{
			// Normal entries are keyed by the attribute name, so attr must be non-null on this
			// path.
			_ListAttrCtrl.add(new MoAttrController(blSystem, attr.getName(), sDescription, attr, usrCtrl));
		}

		return usrCtrl;
	}

	public ManagedData getDataFrmUI_Total() throws Exception
	{
		return getDatafrmUI();
	}

	/**
	 * Returns null when no object is shown. Otherwise it writes each non-system editor value into
	 * _mo in list order, then lets every extension panel check its input. Customer-extension
	 * attributes are stored as their string form, and other attributes go through
	 * setAttributeValue. The first failure throws, and later controllers are not written.
	 */
	public ManagedData getDatafrmUI() throws Exception
	{
		if (_mo == null)
		{
			return null;
		}

		for (int i = 0; i < _ListAttrCtrl.size(); i++)
		{
			MoAttrController ctrl = _ListAttrCtrl.get(i);
			Object value = ctrl.m_Editor.getValue();
			if (!ctrl.m_blSystem)
			{
				if (ctrl.m_attr.isCustomerExtension())
				{
					String sValue = ToolUtilities.getString(value, "");
					_mo.setAttribute(ctrl.m_AttrName, ToolUtilities.getString(sValue, null));
				} else
				{
					if (!ctrl.m_blExtend)
					{
						setAttributeValue(ctrl.m_attr, _mo, ctrl.m_AttrName, value);
					}
				}
			}
		}

		for (int i = 0; i < _ListExtPanel.size(); i++)
		{
			MoBaseUserPanelIntf extPanel = _ListExtPanel.get(i);
			extPanel.checkInputData();
		}

		return _mo;
	}
	
	/**
	 * Reads the live editor value of the first controller whose attribute name matches exactly,
	 * without touching _mo; controllers with no attribute are skipped, and null means no match.
	 */
	public Object getAttrDataFrmGui( String sAttrName ){
		for (int i = 0; i < _ListAttrCtrl.size(); i++)
		{
			MoAttrController ctrl = _ListAttrCtrl.get(i);
			if( ctrl.m_attr != null && ctrl.m_attr.getName().equals( sAttrName ) ){
				return ctrl.m_Editor.getValue();
			}
		}

		return null;
	}
	
	/**
	 * 获取所有本地二进制数据
	 */
	public Map<String, MOFMOAttribute> getByteFilesFrmGui() throws Exception
	{
		if (_mo == null)
		{
			return null;
		}

		// A TreeMap keeps entries sorted by attribute name. Only ByteArray attributes whose editor
		// reports a change are included, each value cast to byte[] and wrapped.
		Map<String, MOFMOAttribute> mapAttrs = new TreeMap<String, MOFMOAttribute>();
		for (int i = 0; i < _ListAttrCtrl.size(); i++)
		{
			MoAttrController ctrl = _ListAttrCtrl.get(i);
			if( ctrl.m_attr != null && ctrl.m_attr.getType().equals("ByteArray") && ctrl.m_Editor.isModified()){
				Object value = ctrl.m_Editor.getValue();
				mapAttrs.put( ctrl.m_attr.getName(), new MOFMOAttribute( new ByteArray((byte[])value)) );
			}
		}
		
		return mapAttrs;
	}

	/**
	 * Converts a value by the attribute's type name, matched ignoring case. Binary types are
	 * stored as-is, and null clears them. Other values are trimmed to text, where empty text
	 * clears the attribute; otherwise the text is parsed to the declared type.
	 */
	public static void setAttributeValue(Attribute attribute, ManagedData mo, String sAttrName, Object value) throws Exception
	{
		if (attribute == null)
		{
			// A missing definition is reported with the attribute name.
			throw new Exception(sAttrName + " " + dfcutil.getString("is not a valid attribute"));
		}

		String sDType = attribute.getType();

		try
		{
			if (ToolUtilities.compareString(sDType, "ByteArray", true) == 0 || ToolUtilities.compareString(sDType, "AttachObject", true) == 0)
			{
				if (value == null)
				{
					mo.setAttribute(sAttrName, (Object) null);
				} else if (ToolUtilities.compareString(sDType, "ByteArray", true) == 0)
				{
					mo.setAttribute(sAttrName, (byte[]) value);
				} else if (ToolUtilities.compareString(sDType, "AttachObject", true) == 0)
				{
					mo.setAttribute(sAttrName, (AttachObject) value);
				}
			} else
			{
				// Example: "  42 " becomes "42" before parsing; an all-space value becomes empty
				// and clears the attribute.
				String sValue = (value == null) ? null : ToolUtilities.getString(value, "").trim();

				if (ToolUtilities.isStringEmpty(sValue))
				{
					mo.setAttribute(sAttrName, (Object) null);
				} else if (ToolUtilities.compareString(sDType, "Boolean", true) == 0)
				{
					mo.setAttribute(sAttrName, ToolUtilities.getBoolean(sValue));
				} else if (ToolUtilities.compareString(sDType, "Date", true) == 0)
				{
					// Uses the original value cast to Date, not the trimmed text, and stores its
					// epoch milliseconds.
					mo.setAttribute(sAttrName, ((Date) value).getTime());
				} else if (ToolUtilities.compareString(sDType, "Double", true) == 0)
				{
					mo.setAttribute(sAttrName, ToolUtilities.getDouble(sValue));
				} else if (ToolUtilities.compareString(sDType, "Float", true) == 0)
				{
					mo.setAttribute(sAttrName, ToolUtilities.getFloat(sValue));
				} else if (ToolUtilities.compareString(sDType, "Integer", true) == 0)
				{
					mo.setAttribute(sAttrName, ToolUtilities.getInteger(sValue));
				} else if (ToolUtilities.compareString(sDType, "Long", true) == 0)
				{
					mo.setAttribute(sAttrName, ToolUtilities.getLong(sValue));
				} else if (ToolUtilities.compareString(sDType, "Short", true) == 0)
				{
					// Parsed as long and then narrowed, so 70000 becomes 4464 (70000 - 65536).
					mo.setAttribute(sAttrName, (short) ToolUtilities.getLong(sValue));
				} else if (ToolUtilities.compareString(sDType, "String", true) == 0)
				{
					mo.setAttribute(sAttrName, sValue);
				} else
				{
					// Types with no match above are parsed as single or multiple enums, or stored
					// as plain text.
					if (attribute.isSingleEnum())
					{
						mo.setAttribute(sAttrName, SingleEnum.parse(sValue));
					} else if (attribute.isMultiEnum())
					{
						mo.setAttribute(sAttrName, MultiEnum.parse(sValue));
					} else
					{
						mo.setAttribute(sAttrName, sValue);
					}
				}
			}
		} catch (Exception exp)
		{
			// Any conversion error is rethrown with the attribute's display name and the original
			// message.
			throw new Exception(dfcutil.getString("Failed to set value of") + " (" + attribute.getNameText() + ") : " + exp.getMessage());
		}
	}

	/**
	 * Each extension panel is asked in order and the first false stops the chain; then the config
	 * listener decides, and the result is true when there is none. The other three hooks follow
	 * the same pattern.
	 */
	public boolean afterCreate(ManagedData arg0) throws Exception
	{
		for (int i = 0; i < this._ListExtPanel.size(); i++)
		{
			MoBaseUserPanelIntf extPanel = _ListExtPanel.get(i);
			if (!extPanel.afterCreatePMO(arg0))
			{
				return false;
			}
		}

		MoConfItem item = this.getConfigItem();
		if (item != null && item.hasListener())
		{
			return item.afterCreate(this, arg0);
		} else
		{
			return true;
		}
	}

	/**
	 * Same chain as afterCreate, using the update callbacks.
	 */
	public boolean afterUpdate(ManagedData arg0) throws Exception
	{
		for (int i = 0; i < this._ListExtPanel.size(); i++)
		{
			MoBaseUserPanelIntf extPanel = _ListExtPanel.get(i);
			if (!extPanel.afterUpdatePMO(arg0))
			{
				return false;
			}
		}

		MoConfItem item = this.getConfigItem();
		if (item != null && item.hasListener())
		{
			return item.afterUpdate(this, arg0);
		} else
		{
			return true;
		}
	}

	/**
	 * Same chain, run before creation; any false result stops the chain and is returned.
	 */
	public boolean beforeCreate(ManagedData arg0) throws Exception
	{
		for (int i = 0; i < this._ListExtPanel.size(); i++)
		{
			MoBaseUserPanelIntf extPanel = _ListExtPanel.get(i);
			if (!extPanel.beforeCreatePMO(arg0))
			{
				return false;
			}
		}

		MoConfItem item = this.getConfigItem();
		if (item != null && item.hasListener())
		{
			return item.beforeCreate(this, arg0);
		} else
		{
			return true;
		}
	}

	/**
	 * Same chain, run before an update.
	 */
	public boolean beforeUpdate(ManagedData arg0) throws Exception
	{
		for (int i = 0; i < this._ListExtPanel.size(); i++)
		{
			MoBaseUserPanelIntf extPanel = _ListExtPanel.get(i);
			if (!extPanel.beforeUpdatePMO(arg0))
			{
				return false;
			}
		}

		MoConfItem item = this.getConfigItem();
		if (item != null && item.hasListener())
		{
			return item.beforeUpdate(this, arg0);
		} else
		{
			return true;
		}
	}

	/**
	 * Ignored while showMo is building rows; otherwise forwarded to the handler with this panel.
	 */
	public void fireChangedNotify(Component cmp)
	{
		if (this.isShowingData())
		{
			return;
		}

		PSMEditorHandler handler = GuiPluginMgr.newInstance(PSMEditorHandler.class);
		handler.fireChangedNotify(this, cmp);
	}

	/**
	 * Same as the Component overload, for notifications raised by a user control.
	 */
	public void fireChangedNotify(MoBaseUserCtrl cmp)
	{
		if (this.isShowingData())
		{
			return;
		}

		PSMEditorHandler handler = GuiPluginMgr.newInstance(PSMEditorHandler.class);
		handler.fireChangedNotify(this, cmp);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Only the select-on-tree button is handled here; the other buttons have their own
		// listeners.
		if (e.getSource() == jBtn_SelectOnTree)
		{
			this.OnSelectOnTree();
		}
	}

	public void OnSelectOnTree()
	{
		// getMO first writes editor values into the object; it is then cast to MDBase, and the RDN
		// of its model is sent with true in a tree select-and-expand event.
		if (this.getMO() != null)
		{
			String pimRDN = ((MDBase) this.getMO()).getModelRDN();
			dfcutil.fireSyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_NODE, DNParser.getRDN(pimRDN), Boolean.valueOf(true));
		}
	}

	public boolean isShowEntity()
	{
		return _blShowEntity;
	}

	/**
	 * Takes effect on the next showMo call.
	 */
	public void setShowEntity(boolean _blShowEntity)
	{
		this._blShowEntity = _blShowEntity;
	}

	public boolean isDivid2Columns()
	{
		return _isDivide2Columns;
	}

	/**
	 * Read only while showMo lays out rows, so it applies on the next rebuild.
	 */
	public void setDivide2Columns(boolean _isDivid2Columns)
	{
		this._isDivide2Columns = _isDivid2Columns;
	}

	public boolean isShowTemplateAtt()
	{
		return this._blShowTemplateAtt;
	}

	/**
	 * Controls whether tmpltID rows on non-root objects bypass isAttrVisible on the next showMo.
	 */
	public void setShowTemplateAtt(boolean blShowTemplateAtt)
	{
		this._blShowTemplateAtt = blShowTemplateAtt;
	}
}
