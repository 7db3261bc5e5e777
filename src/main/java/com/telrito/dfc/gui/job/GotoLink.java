/*
 * An edge for GOTO relations between two ETL cells. It is drawn dashed and rounded with a classic
 * end arrow in the fixed LINE_COLOR, and its tooltip is the inherited one prefixed with the
 * localized "GOTO".
 */
package com.telrito.dfc.gui.job;

import com.telrito.dfc.gui.dfcutil;
import com.mxgraph.util.mxConstants;

/**
 *
 * 节点间的GOTO关系
 */
public class GotoLink extends CellLink{
    /**
     * Hex RGB without "#": getLineColor adds the "#", while the style string uses it bare.
     */
    public static final String LINE_COLOR="FF6090";
    
    public GotoLink(ETLCell source, ETLCell target) {
        super(source, target);
        this.setToolTip(dfcutil.getString("GOTO") +" : "+super.getToolTip());
    }
    
    /**
     * Instance state plays no part; every GotoLink gets the same style for a given orientation.
     */
    public String getStyle(boolean blVertical) {
        return getDefaultStyle(blVertical);
    }
    @Override
    public String getLineColor() {
        return "#" + LINE_COLOR;
    }

    /**
     * A vertical layout uses entityRelationEdgeStyle and a horizontal one uses the _V variant.
     * Vertical yields
     * "rounded=1;dashed=true;shape=connector;endArrow=classic;strokeColor=FF6090;edgeStyle=entityRelationEdgeStyle".
     */
    public static String getDefaultStyle(boolean blVertical){
        String style = mxConstants.STYLE_EDGE + "=" +(blVertical ? 
                "entityRelationEdgeStyle"  :
                "entityRelationEdgeStyle_V") ;
        return new StringBuilder(mxConstants.STYLE_ROUNDED)
                .append("=1;")
                .append(mxConstants.STYLE_DASHED)
                .append("=true;")
                .append(mxConstants.STYLE_SHAPE)
                .append("=").append(mxConstants.SHAPE_CONNECTOR).append(";")
                .append(mxConstants.STYLE_ENDARROW)
                .append("=classic").append(";")
                .append(mxConstants.STYLE_STROKECOLOR)
                .append("=").append(LINE_COLOR).append(";")
                .append(style).toString();
    }
}
