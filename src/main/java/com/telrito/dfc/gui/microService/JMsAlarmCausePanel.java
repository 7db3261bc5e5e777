/*
 * Shows a horizontal bar chart in a panel. The chart is built once over _dataSet, so whatever
 * values are put into that dataset are what it draws; setTitle changes only the chart title.
 */
package com.telrito.dfc.gui.microService;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Bar chart of alarm counts per cause (a cause of type T, shown by its text).
 */
@SuppressWarnings("serial")
public class JMsAlarmCausePanel<T> extends JPanel {
	protected final DefaultCategoryDataset _dataSet = new DefaultCategoryDataset();
	/**
	 * Arguments: empty title, no axis labels, no legend, tooltips on, no URLs.
	 */
	protected final JFreeChart jCntChart = ChartFactory.createBarChart("", null, null, _dataSet, PlotOrientation.HORIZONTAL, false, true, false);

	public JMsAlarmCausePanel() {
		super(new BorderLayout());
		jCntChart.getPlot().setBackgroundPaint(new Color(53, 92, 125));
		add(new ChartPanel(jCntChart), BorderLayout.CENTER);
	}

	public void setTitle(String title) {
		jCntChart.setTitle(title);
	}
}
