/*
 * Draws a small vertical level meter: a grid in the foreground colour over a dark background, with
 * a coloured bar rising from the bottom in proportion to _loading out of _max. setLoading stores
 * the value and schedules updateValue through GuiUtil.invokeLater. updateValue refreshes the
 * tooltip and repaints. paintComponent then works out the percentage, picks a colour band running
 * from C1 to C6, and fills the bar.
 */
package com.telrito.dfc.gui.ResourceMgr;

import com.telrito.common.util.ToolUtilities;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/** 负载条
 */
public class LoadingWidget extends JComponent{
	
	/**
	 * Volatile because a non-painting thread may write these values, as the demo in main does,
	 * while painting reads them.
	 */
	volatile int _max     = 100 ;
	volatile int _loading = 0  ;
	String _label ;
	
	public LoadingWidget(){
		this("Loading") ;
	}
	
	public LoadingWidget(String label){
		_label = label ;
		setOpaque(true) ;
		setBackground(new Color(0  ,50,0)) ;
		setForeground(new Color(0  ,170,0)) ;
		
		GuiUtil.setFixSize(this,15,16) ;
	}
	
	public String getLabel(){
		return _label ;
	}
	
	public void setLabel(String label){
		_label = label ;
	}
	
	public void setLoading(int loading){
		_loading = loading ;
		GuiUtil.invokeLater(this,"updateValue",loading) ;
	}
	
	public void updateValue(int loading){
		updateTooltip(loading);
		
		repaint() ;
	}
	
	/**
	 * The parameter is not used, so the text always reads the stored value. "%" is appended only
	 * when the maximum is exactly 100, because only then is the raw value a percentage.
	 */
	public void updateTooltip(int loading){
		if( getMax() == 100 ){
			setToolTipText( getLabel() + " : " + getLoading() + "%" ) ;
		}else{
			setToolTipText( getLabel() + " : " + getLoading() + "" ) ;
		}
	}
	
	public int getMax(){
		return _max ;
	}
	
	public void setMax(int max){
		_max = max ;
	}
	
	public int getLoading(){
		return _loading ;
	}
	
	/**
	 * Example: a loading of 30 with a max of 200 gives 15.0. Values above the max give more than
	 * 100.
	 */
	public float getLoadingPercent(){
		return _loading * 100.0f / getMax() ;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g ;
		
		int iheight = getHeight() - 1 ;
		int iWidth  = getWidth()  - 1 ;
		// Skips painting when either dimension is 1 pixel or less, so the grid spacing below is
		// never computed for an empty area.
		if( iheight <= 0 || iWidth <= 0 ) return ;
		
		g2.setColor(getBackground()) ;
		g2.fillRect(0,0,iWidth+1,iheight+1) ;
		
		int iLineCnt = 6 ;
		// Draws seven horizontal lines, offset by half a step. For a height of 16, iheight is 15
		// and iDis is 2, so the lines fall at y = 1, 3, ..., 13.
		int iDis = iheight/iLineCnt ;
		float iHalfDis = iDis/2f ;
		g2.setColor(getForeground()) ;
		for(int i=0;i<=iLineCnt;i++){
			int iY = (int)(i*iDis+iHalfDis) ;
			g2.drawLine(0,iY,iWidth,iY);
		}
		
		iLineCnt = 5 ;
		// Vertical lines sit at multiples of iDisX for i from 0 to 6. A width of 15 gives iDisX 2
		// and lines at x = 0, 2, ..., 12.
		int iDisX = (iWidth-2)/iLineCnt ;
		iHalfDis = iDisX/2f ;
		for(int i=0;i<=iLineCnt+1;i++){
			int iX = i*iDisX ;
			g2.drawLine(iX,0,iX,iheight);
		}
		
		final Color C1 = Color.green       ;
		final Color C2 = new Color(180,235,0) ;
		final Color C3 = new Color(220,205,0) ;
		final Color C4 = new Color(245,160,0) ;
		final Color C5 = new Color(245,100,0) ;
		final Color C6 = new Color(255,0,0) ;


		g2.setColor(Color.green) ;
		float iLoading = getLoadingPercent() ;
		// Colour bands by percentage: below 20 uses C1, then C2, C3, C4 and C5 at the 40, 65, 80
		// and 95 bounds, and C6 from 95 up. The 15% example above stays C1.
		if( iLoading < 20 ) 
			g2.setColor(C1) ;
		else if( iLoading < 40 )
			g2.setColor(C2) ;
		else if( iLoading < 65 )
			g2.setColor(C3) ;
		else if( iLoading < 80 )
			g2.setColor(C4) ;
		else if( iLoading < 95 )
			g2.setColor(C5) ;
		else 
			g2.setColor(C6) ;

		float iV = iheight * iLoading / 100f ;
		// Any nonzero load is drawn at least one pixel tall, so small values stay visible.
		if( iLoading > 0 && iV < 1 ) iV = 1 ;
		// Clamped at 0 so that loads above 100% fill to the top. Example: iheight 15 at 50% gives
		// iV 7.5 and a fill starting at y = 7.
		int iy1 = Math.max(0,(int)(iheight-iV)) ;
		g2.fillRect(0,iy1,iWidth,iheight+2) ;
		
		//draw border
		g2.setColor(Color.darkGray) ;
		g2.drawLine(0,0,iWidth,0);
		g2.drawLine(0,0,0,iheight);
		
		g2.setColor(Color.gray) ;
		g2.drawLine(iWidth,iheight,iWidth,0);
		g2.drawLine(iWidth,iheight,0,iheight);
	}
	
	public static void main(String args[]){
		JFrame frm = new JFrame() ;
		final LoadingWidget w = new LoadingWidget() ;
		w.setMax(100);
		w.setLoading(10) ;
		JPanel p = new JPanel() ;
		p.add(w) ;
		frm.getContentPane().add(p) ;

		frm.setPreferredSize(new Dimension(300,400)) ;
		frm.pack() ;
		GuiUtil.centerWindow(frm) ;
		frm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE) ;
		frm.setVisible(true) ;
		
		new Thread(){
			public void run(){
				int i = 0 ;
				while(true){
					// Steps by one hundredth of the maximum every 100 ms and wraps once the count
					// reaches max + 10, so the bar briefly shows more than 100%. With a maximum
					// below 100 the integer step is 0 and the count never moves.
					i += w.getMax()/100 ;
					if( i >= w.getMax()+10 ) i = 0 ;
					w.setLoading(i) ;
					ToolUtilities.sleep(100);
				}
			}
		}.start();
	}
	
	
}
