/*
 * Wraps a model object as a graph vertex that is drawn by a Swing component, and sizes the vertex
 * geometry from the model's title and its visible attributes. Setting the value recomputes that
 * size and the tooltip. createCellComponent builds the component, which reads the geometry back to
 * fix its own pixel size.
 */
package com.telrito.gui.model.tool;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.ModelExt;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.swing.extend.SwingComponentCell;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxUtils;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.util.List;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class SModelCell extends SwingComponentCell {

	public static final int insetH = 3;
	public static final int sepGap = 5;
	public static final int iconSize = 16;

	public SModelCell(ModelExt model) {
		// The key is a freshly allocated id, so getKey is unique per cell and does not depend on
		// the model.
		this.setId(ToolUtilities.allockUUID());
		this.setValue(model);
		assert (model != null);
		this.setStyle(mxUtils.setStyle(this.getStyle(), mxConstants.STYLE_STROKECOLOR, SModelGraphConst.COLOR_SWING_COMPONENT_BORDER));
	}

	@Override
	public String getKey() {
		return this.getId();
	}

	@Override
	public String getName() {
		return this.getModel() == null ? super.getName() : this.getModel().getName();
	}

	@Override
	public void setValue(Object obj) {
		super.setValue(obj);
		this.autoResize();
		// The tooltip falls back to an empty string when no model is set.
		setToolTip(this.getValue() == null ? "" : this.getValue().getNameText());
	}

	@Override
	public ModelExt getValue() {
		return (ModelExt) super.getValue();
	}

	public String getTitle() {
		return this.getValue() == null ? "" : this.getValue().getNameText();
	}

	public String getLabel() {
		return this.getTitle();
	}

	public void autoResize() {
		if (getValue() == null) {
			return;
		}

		// Width is 22 plus the widest text, and never less than 22. Height is 35 for the title
		// plus 20 for each visible attribute. For example, a model with three visible attributes
		// gets a height of 35 + 3 × 20 = 95.
		int width = 22;
		int height = 0;
		{
			String sTitle = this.getTitle();
			width = Math.max(width, 22 + GuiUtil.getTextWidth(sTitle, true));
			height += 35;
		}

		{
			List<Attribute> lstAttrs = getValue().getLstAttr();
			for (int i = 0; i < lstAttrs.size(); i++) {
				Attribute attr = lstAttrs.get(i);
				if (!isAttrVisible(attr)) {
					continue;
				}
				String name = attr.getNameText();
				width = Math.max(width, 22 + GuiUtil.getTextWidth(name, false));
				height += 20;
			}
		}

		// A new geometry keeps the current x and y and replaces only the width and height.
		mxGeometry orgG = getGeometry();//创建新的Geometry对象
		mxGeometry newG = new mxGeometry(orgG.getX(), orgG.getY(), width, height);
		setGeometry(newG);
	}

	/**
	 * 判断属性是否可以显示
	 */
	public static boolean isAttrVisible(Attribute attr) {
		// An attribute is shown only when PIMBase reports it as not fixed and as visible.
		// autoResize and SModelCellComponent both use this test, so the computed size and the
		// drawn rows count the same attributes.
		return !PIMBase.isAttrFixed(attr.getName()) && PIMBase.isAttrVisible(attr.getName());
	}

	public synchronized Component createCellComponent(mxGraphComponent graphCmp) {
		return new SModelCellComponent(this, graphCmp);
	}

	public void setName(String name) {
		try {
			getValue().setName(name);
		} catch (McValidationException exp) {
			// The checked validation exception is passed to ToolUtilities.throwRuntimeException,
			// so callers of setName need not declare it.
			ToolUtilities.throwRuntimeException(exp);
		}
	}

	public ModelExt getModel() {
		return this.getValue();
	}

}
