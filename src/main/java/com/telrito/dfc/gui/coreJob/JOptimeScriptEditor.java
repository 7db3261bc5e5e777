/*
 * Code editor for an operation-time script, built on the local Java script panel and always
 * launched in the local process. getExtendRC exposes the flow time as $flow_time$ and the flow
 * from getFlowMo as $flow$. getOtherInputExtendClass declares the same two names with their types.
 * A Help button shows an example script in a popup.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.MBox;
import com.telrito.common.util.SrvRes;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.etlEditor.JCodePanel_LJava;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.project.gui.MvelEditor.JMvelEditor;
import com.project.gui.common.GuiResource;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

import org.mvel2.OpTime;

public abstract class JOptimeScriptEditor extends JCodePanel_LJava {
    public JOptimeScriptEditor() {
        super(dfcutil.getInstance(), true);

        selectAgent("LAUNCH_IN_LOCAL_PROCESS");
        jOpTime.setVisible(true);
        jOpTime.jLab.setText(SrvRes.getString("OpTime") + " : ");
    }

    JButton jBtn_Help;

    @Override
    public JToolBar initToolbar() {
        JToolBar toolBar = super.initToolbar();

        jBtn_Help = new JButton("  " + dfcutil.getString("Help"), GuiResource.getIcon("help_rect_16.png"));
        jBtn_Help.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                OnBtnShowHelp();
            }
        });

        toolBar.add(MBox.HGlue());
        toolBar.add(jBtn_Help);
        return toolBar;
    }

    public abstract DCoreRoot getFlowMo();

    @Override
    public T_LJavaScript callback_getETLFromGui() throws Exception {
        return null;
    }

    @Override
    public String getEnv() {
        return null;
    }

    @Override
    public TRuntimeContext getExtendRC(boolean blReload) {
        TRuntimeContext rc = new TRuntimeContext();
        rc.putGlobalParam("$flow_time$", new OpTime(getOpTime()));
        rc.putGlobalParam("$flow$", getFlowMo());
        return rc;
    }

    @Override
    public Map<String, Class> getOtherInputExtendClass(Map<String, Class> defaultInputClass) {
        Map<String, Class> map = new TreeMap<String, Class>();
        map.put("$flow_time$", OpTime.class);
        map.put("$flow$", DCoreRoot.class);
        return map;
    }

    public void OnBtnShowHelp() {
        String sCode = dfcutil.getString("Optime_Calculator_Example");

        JMvelEditor jCodeHelp = new JMvelEditor(null);
        jCodeHelp.setCode("help", sCode);
        int iWidth = 550;
        jCodeHelp.setPreferredSize(new Dimension(iWidth, 250));

        JPopupMenu pop = new JPopupMenu();
        pop.add(jCodeHelp);

        // x is the button width minus the popup width, so the popup's right edge lines up with the
        // button's right edge, just below the button.
        pop.show(jBtn_Help, jBtn_Help.getWidth() - iWidth, jBtn_Help.getHeight());
    }
}
