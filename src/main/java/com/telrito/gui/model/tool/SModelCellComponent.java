/*
 * Builds the Swing view of a model vertex as a vertical box. The box holds a bold title row with
 * an icon, a one-pixel separator with a gap below it, and one row for each attribute that passes
 * SModelCell.isAttrVisible. The component fixes its size to the cell's geometry times the current
 * view scale rather than to its children's preferred size. As a result, the size computed by
 * SModelCell.autoResize decides the visible area, and rows that do not fit are cut off.
 */
package com.telrito.gui.model.tool;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.ModelExt;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxGraph;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * 模型节点单元渲染GUI
 *
 */
public class SModelCellComponent extends JComponent {

	protected SModelCell cell;
	protected mxGraphComponent graphContainer;
	protected mxGraph graph;

	protected Box mainBox;

	public SModelCellComponent(SModelCell cell, mxGraphComponent graphContainer) {
		super();
		this.cell = cell;
		this.graphContainer = graphContainer;
		this.graph = graphContainer.getGraph();

		this.mainBox = Box.createVerticalBox();

		// A 1×1 grid makes the single box fill the whole component.
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);

		mainBox.setOpaque(true);
		mainBox.setBackground(SModelGraphConst.COLOR_CELL_BACKGROUND);
		this.setOpaque(true);
		this.setBorder(BorderFactory.createLineBorder(SModelGraphConst.COLOR_CELL_BORDER));
		this.setToolTipText(null);

		this.showModel(cell.getModel());
	}

	public void showModel(ModelExt model) {
		// Clearing first lets showModel be called again without duplicating rows.
		mainBox.removeAll();

		{
			String sTitle = model.getNameText();
			JLabel jLabTitle = new JLabel(sTitle);
			jLabTitle.setFont(new Font("Dialog", Font.BOLD, 12));
			jLabTitle.setIcon(GuiResource.getIcon("dfc/pim.png"));
			jLabTitle.setForeground(SModelGraphConst.COLOR_CELL_TITLE);
			mainBox.add(MBox.createHBar(22, MBox.HGlue(), jLabTitle, MBox.HGlue()));
		}

		{
			JPanel sep = new JPanel();
			sep.setBorder(BorderFactory.createLineBorder(SModelGraphConst.COLOR_CELL_BORDER));
			// Preferred width 100 with an unbounded maximum width lets the separator stretch
			// across the box while staying one pixel high.
			sep.setPreferredSize(new Dimension(100, 1));
			sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
			Box seprator = MBox.createHBar(1, sep);
			mainBox.add(seprator);
			mainBox.add(MBox.VStrut(SModelCell.sepGap));
		}

		{
			List<Attribute> lstAttrs = model.getLstAttr();
			for (int i = 0; i < lstAttrs.size(); i++) {
				Attribute attr = lstAttrs.get(i);
				if (!SModelCell.isAttrVisible(attr)) {
					continue;
				}
				String name = attr.getNameText();
				JLabel jLabAttr = new JLabel(name);
				String icon = "dfc/text_field.png";
				// Static-typed attributes use the text field icon, and other types ask PIMBase for
				// a factory icon. If that lookup gives an empty string, the label gets no icon.
				if (!PIMBase.isStaticType(attr.getCustomerExtension())) {
					icon = PIMBase.getFactoryTypeIcon(attr.getCustomerExtension());
				}
				if (!ToolUtilities.isStringEmpty(icon)) {
					jLabAttr.setIcon(GuiResource.getIcon(icon));
				}
				jLabAttr.setForeground(SModelGraphConst.COLOR_CELL_CONTEXT);
				mainBox.add(MBox.createHBar(20, MBox.HStrut(SModelCell.insetH), jLabAttr, MBox.HGlue()));
			}
		}

		mainBox.validate();

		/* 自动变形――已交由cell完成 */
		double ratio = graph.getView().getScale();
		// Sizes are truncated to int. For example, a 120×95 geometry at scale 1.5 gives 180×142,
		// since 142.5 is cut down to 142.
		GuiUtil.setFixSize(this, (int) (cell.getGeometry().getWidth() * ratio), (int) (cell.getGeometry().getHeight() * ratio));
	}
}
