/*
 * Dark-themed JFreeChart vertical bar chart with one Long count per agent. showData stores each
 * entry as a column under the single row ROW_KEY, keyed by a KeyValuePair of the id and the name
 * from JMsTrackPanel.getAgentName. Moving the mouse over a bar or category label shows
 * "name(value)" in the title. Clicking passes the key to OnClickItem, which does nothing here. The
 * value axis is rescaled from the data after every load.
 */
package com.telrito.dfc.gui.microService;

import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Paint;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.CategoryLabelEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.IntervalBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;

public class JMsAlarmAgentPanel extends JPanel {
	/** 定义图表所要显示的数据集对象 */
	DefaultCategoryDataset   _dataSet   = new DefaultCategoryDataset();
	static Color COLOR_BACK = new Color(53, 92, 125);
	static Color COLOR_LABEL = new Color(112, 175, 206);
	static final String sTitle = dfcutil.getString("Agent Alarm");
	/**
	 * Built from _dataSet at field initialisation, so the chart draws whatever showData puts into
	 * that dataset. sTitle is a static field and is already set when this runs.
	 */
	JFreeChart   jCntChart = ChartFactory.createBarChart(  sTitle, null, null, _dataSet,PlotOrientation.VERTICAL, true, false, false);
	
	/**
	 * Paints every bar in COLOR_LABEL whatever its row or column.
	 */
	public class CustomRenderer extends IntervalBarRenderer {
		public Paint getItemPaint(int i, int j) {
			return COLOR_LABEL;
		}
	}
	
	public JMsAlarmAgentPanel() {
		ChartPanel chartPanel = new ChartPanel(jCntChart);
		jCntChart.getTitle().setPaint(COLOR_LABEL);
		jCntChart.getPlot().setBackgroundPaint(COLOR_BACK);
		jCntChart.getPlot().setOutlinePaint(COLOR_BACK);
		jCntChart.setBackgroundPaint(COLOR_BACK); //设置图表的背景色
		
		// Category names are hidden, so the hover title is what names a bar.
		jCntChart.getCategoryPlot().getDomainAxis().setTickLabelsVisible(false);
		jCntChart.getCategoryPlot().getDomainAxis().setLabelPaint(COLOR_LABEL);
		
		jCntChart.getCategoryPlot().getDomainAxis().setTickLabelPaint(COLOR_LABEL);
		jCntChart.getCategoryPlot().getRangeAxis().setTickLabelPaint(COLOR_LABEL);
		jCntChart.getCategoryPlot().getRangeAxis().setTickLabelsVisible(false);
		
		// Placeholder range. autoSetRange at the end of the constructor replaces it.
		jCntChart.getCategoryPlot().getRangeAxis().setRangeWithMargins(0, 10); //设置Y轴范围（含边距）
		jCntChart.getCategoryPlot().setBackgroundPaint(COLOR_BACK);    //设置 Plot 区域背景色
		jCntChart.getCategoryPlot().setDomainGridlinesVisible(false);
		jCntChart.getCategoryPlot().setRangeGridlinesVisible(false);
		
		jCntChart.getLegend().setVisible(false);
		
		BarRenderer render = new CustomRenderer();
		render.setShadowVisible(false);
		render.setDrawBarOutline(false);
		// JFreeChart reads this as a fraction of the axis length, so a bar is at most 3% wide.
		render.setMaximumBarWidth(0.03);
		render.setMinimumBarLength(0);
		render.setBaseItemLabelsVisible(true);
		render.setBaseItemLabelPaint(COLOR_LABEL); //图注数据颜色
		// Shows each bar's value as a label on the bar.
		render.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());	 //图注数据
		
		render.setBarPainter(new StandardBarPainter());
		render.setDrawBarOutline(false);
		jCntChart.getCategoryPlot().setRenderer((CategoryItemRenderer) render);
		
		chartPanel.addChartMouseListener(new ChartMouseListener() {
			public void chartMouseMoved(ChartMouseEvent event) {
				// Cursor and title are reset on every move, then set again only while the pointer
				// is over a label or a bar.
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				updateTitle(null);
				if (event.getEntity() != null) {
					if (event.getEntity() instanceof CategoryLabelEntity) {
						setCursor(new Cursor(Cursor.HAND_CURSOR));
						KeyValuePair key = (KeyValuePair) ((CategoryLabelEntity) event.getEntity()).getKey();
						Object value = _dataSet.getValue(ROW_KEY, key);
						// For key ("a1", "Agent 1") with value 7, the title becomes "Agent 1(7)".
						updateTitle(""+(key == null ? null: key.getValue()) +"("+value+")");
					}else if (event.getEntity() instanceof CategoryItemEntity) {
						setCursor(new Cursor(Cursor.HAND_CURSOR));
						CategoryItemEntity itemEntity = (CategoryItemEntity) event.getEntity();
						KeyValuePair key = (KeyValuePair) itemEntity.getColumnKey();
						Object value = _dataSet.getValue(ROW_KEY, key);
						updateTitle(""+(key == null ? null: key.getValue()) +"("+value+")");
					}
				}
			}
			
			public void chartMouseClicked(ChartMouseEvent event) {
				ChartEntity ent = event.getEntity();
				// Label clicks are passed on even with a null key, while bar clicks are passed on
				// only when the key is non-null.
				if(ent instanceof CategoryLabelEntity){
					KeyValuePair key =  (KeyValuePair) ((CategoryLabelEntity) event.getEntity()).getKey();
					OnClickItem(key);
				}else if (event.getEntity() instanceof CategoryItemEntity) {
					KeyValuePair key = (KeyValuePair) ((CategoryItemEntity) event.getEntity()).getColumnKey();
					if(key != null){
						OnClickItem(key);
					}
				}
			}
		});
		
		setBackground(COLOR_BACK);
		GuiUtil.setGridLayout(this, chartPanel);
		autoSetRange();
	}
	
	
	

	/**
	 * Empty hook, so clicks have no effect unless a subclass overrides it.
	 */
	public void OnClickItem(KeyValuePair serviceKey) {
	}

	public void updateTitle(String moveOnService) {
		// Null or empty input restores the default "Agent Alarm" title.
		if(ToolUtilities.isStringEmpty(moveOnService)){
			jCntChart.setTitle(sTitle);
		}else{
			jCntChart.setTitle(moveOnService);
		}
	}

	/**
	 * Replaces every column. Bar order follows the LinkedHashMap's insertion order.
	 */
	public void showData(LinkedHashMap<String, Long> lstData) {
		removeAllValue();
		for(Map.Entry<String, Long> entry : lstData.entrySet()) {
			_dataSet.addValue(entry.getValue(), ROW_KEY, new KeyValuePair(entry.getKey(), JMsTrackPanel.getAgentName(entry.getKey())) );
		}
		autoSetRange();
	}
	public void removeAllValue(){
		// Each removal shifts the next column down to index 0, so the loop always removes index 0
		// until none are left.
		while(_dataSet.getColumnCount() > 0){
			_dataSet.removeColumn(0);
		} 
	}
	
	/**
	 * The single row that holds every count.
	 */
	public static final String ROW_KEY = "HIT";
	
	/**
	 * The axis top is the largest value times 110/100, in integer arithmetic, with a floor of 5. A
	 * maximum of 20 gives 22, 7 gives 7 (770/100), and 3 or an empty dataset gives 5. Null values
	 * count as 0.
	 */
	public void autoSetRange(){
		long num = 0;
		for(int  i = 0 ; i < _dataSet.getColumnCount() ; i++){
			for(int jj = 0 ; jj < _dataSet.getRowCount() ; jj++){
				num = Math.max(num , ToolUtilities.getLong(_dataSet.getValue(jj, i), 0L));
			}
		}
		jCntChart.getCategoryPlot().getRangeAxis().setRange(0, Math.max(5, (num * 110 / 100)));
	}
	
}
