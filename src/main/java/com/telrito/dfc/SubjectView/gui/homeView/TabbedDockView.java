/*
 * Dockable window whose whole area is one tabbed pane; callers add tabs through getTabbedPane.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.dfc.gui.DFCBaseDockView;

import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

/**
 * <p>一个具有收缩功能的窗口</p>
 *
 */
public class TabbedDockView extends DFCBaseDockView {

    public TabbedDockView(String skey, String sTitle, Icon icon) {

        getDockKey().setKey(skey);
        getDockKey().setName(sTitle);
        getDockKey().setIcon(icon);
        setLayout(new GridLayout(1, 1));
        // The field initializer has already run when this body executes, so jTabPanel is not null
        // here.
        add(jTabPanel);
    }

    JTabbedPane jTabPanel = new JTabbedPane();

    public JTabbedPane getTabbedPane() {
        return jTabPanel;
    }

}
