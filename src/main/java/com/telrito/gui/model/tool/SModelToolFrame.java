/*
 * Hosts a tabbed editor for .uml model files in a standalone Swing window. Each File menu item
 * sends its click to actionPerformed, which calls the matching On* handler and shows any error in
 * a dialog. New and Open add an SModelToolPanel tab, while Save and Save As pass the request to
 * whichever tab is selected. Closing the window and the Exit item both go through OnBeforeClose,
 * which cancels the close by throwing.
 */
package com.telrito.gui.model.tool;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.MainEditorTabView;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class SModelToolFrame extends JFrame implements ActionListener {
    SModelToolPanel jModelPanel;
    JMenuBar jMenuBar;
    MainEditorTabView mainTab;
    /**
     * Field initializers run before the constructor body, so the items already exist when initMenu
     * adds them. Each one registers this frame as its listener, and actionPerformed identifies the
     * item by reference.
     */
    JMenuItem jMItem_New = GuiUtil.createMenuItem("new_folder.png", dfcutil.getString("New File"), this); 
    JMenuItem jMItem_Open = GuiUtil.createMenuItem("open_folder_16.png", dfcutil.getString("Open File"), this); 
    
    JMenuItem jMItem_Save = GuiUtil.createMenuItem("save_16.png", dfcutil.getString("Save"), this); 
    JMenuItem jMItem_SaveAs = GuiUtil.createMenuItem("save_as_16.png", dfcutil.getString("Save As"), this); 

    JMenuItem jMItem_Exit = GuiUtil.createMenuItem( "exit_16.png", dfcutil.getString("Exit"), this); 
    /**
     * Installs the bar on the root pane and sets shortcuts; Save As uses Ctrl+Shift+S so it does
     * not clash with Ctrl+S for Save.
     */
    public void initMenu() {
        jMenuBar = new JMenuBar();
        JMenu menuFile = new JMenu(dfcutil.getString("File"));
        menuFile.add(jMItem_New);
        menuFile.add(jMItem_Open);
        menuFile.addSeparator();
        menuFile.add(jMItem_Save);
        menuFile.add(jMItem_SaveAs);
        menuFile.addSeparator();
        menuFile.add(jMItem_Exit);
        jMenuBar.add(menuFile);
        getRootPane().setJMenuBar(jMenuBar);
        
        jMItem_New.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                InputEvent.CTRL_MASK));      
        jMItem_Open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                InputEvent.CTRL_MASK));  
        jMItem_Save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                InputEvent.CTRL_MASK));        
        jMItem_SaveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,InputEvent.CTRL_MASK|InputEvent.SHIFT_MASK));  
    }
    
    
    /**
     * The menu is built first; then the content pane is cleared and given a 1x1 GridLayout so the
     * tab view fills the whole frame.
     */
    public SModelToolFrame() {
        initMenu();
        mainTab = new MainEditorTabView();
        Box mainBox = Box.createVerticalBox();
        mainBox.add(mainTab);
        getContentPane().removeAll();
        getContentPane().setLayout(new GridLayout(1, 1));
        getContentPane().add(mainBox);
    }
      /**
     * 新建
     * @throws Exception
     */
    public void OnNew()throws Exception{
        // Shows a save dialog to pick the target of a new, empty model package; no file is written
        // here.
        JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder()); // 设置当前目录路径
        flChsr.setFileFilter(GuiUtil.newFileFilter(new String[]{"uml"})); // 设置文件类型过滤器
        flChsr.setSelectedFile(new File("NewModelPackage.uml")); // 设置选取的文件
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (JFileChooser.APPROVE_OPTION != flChsr.showSaveDialog(CNClientUtil.getTopoWindow())) {
            return;
        }
        
        File exportFile = flChsr.getSelectedFile();
        // Appends the extension when the chosen name lacks it, so choosing "Foo" gives "Foo.uml".
        if (!ToolUtilities.isStringEqual(UMLPackage.FILE_EXT, ToolUtilities.getExtOfFile(exportFile.getAbsolutePath()), true)) {
            exportFile = new File(exportFile.getAbsolutePath() + "." + UMLPackage.FILE_EXT);
        }
        // The folder is remembered before the existence check, so a rejected choice still sets
        // where the next dialog opens.
        GuiUtil.setLastFolder(exportFile);
        // An existing file is refused by throwing; actionPerformed turns this into an error dialog
        // and no tab is added.
        if (exportFile.exists()) {
            throw new Exception(dfcutil.getString("File is already exist"));
        }
        SModelToolPanel panel = new SModelToolPanel();
        // The panel only records its target file; it is first written when that tab is saved.
        panel.setCurrentFile(exportFile);
        mainTab.addDockable(panel);
        mainTab.setSelectedDockable(panel);
    }
    /**
     * 打开文件
     * @throws Exception
     */
    public void OnOpen()throws Exception{
        JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder()); // 设置当前目录路径
        flChsr.setFileFilter(GuiUtil.newFileFilter(new String[]{"uml"})); // 设置文件类型过滤器
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(CNClientUtil.getTopoWindow())) {
            return;
        }
        File importFile = flChsr.getSelectedFile();
        GuiUtil.setLastFolder(importFile);
       
        // If a tab whose DockKey matches the absolute path is already open, that tab is selected
        // instead of loading the file a second time.
        int idx = mainTab.getDockableIndex(new DockKey(importFile.getAbsolutePath()));
        if (idx >= 0) {
            mainTab.setSelectedIndex(idx);
            return;
        }
        
        SModelToolPanel panel = new SModelToolPanel();
        // The file is loaded before the panel is added, so a failing load throws before any tab
        // appears.
        panel.loadFile(importFile);
        mainTab.addDockable(panel);
        mainTab.setSelectedDockable(panel);
    }
    
    public static void main(String[] args) {
        GuiUtil.setDefaultSkin();       
        SModelToolFrame frm = new SModelToolFrame();
        frm.setPreferredSize(new Dimension(800, 600));
        frm.pack();
        GuiUtil.centerWindow(frm);
        // pack and centerWindow set the normal bounds from the 800x600 preferred size; the window
        // then opens maximized.
        frm.setExtendedState(JFrame.MAXIMIZED_BOTH);
        frm.setVisible(true);       
        frm.setIconImage(dfcutil.getIcon("images/dfc/modeling.png").getImage());
        frm.setTitle(dfcutil.getString("Concept Model Tool"));
        // processWindowEvent intercepts WINDOW_CLOSING first, so this exit only runs after the
        // user confirms.
        frm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        // Catches Throwable, so any failure in a handler, including a user-facing refusal from
        // OnNew, ends as a dialog rather than escaping to the event thread.
        try {
            if (e.getSource() == jMItem_New) {
                OnNew();
            }else if (e.getSource() == jMItem_Open) {
                OnOpen();
            }else if (e.getSource() == jMItem_Save) {
                OnSave();
            }else if (e.getSource() == jMItem_SaveAs) {
                OnSaveAs();
            }else if (e.getSource() == jMItem_Exit) {
                OnExit();
            }
        }catch (Throwable err) {
             DetailErrorMsg.showError(this, err);
        }
       
    }
    
    @Override
    protected void processWindowEvent(WindowEvent e) {
        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
            try {
               OnBeforeClose();
            }catch (Throwable err) {
                // Returning without calling super skips the default close operation, which leaves
                // the window open when the user declines.
                return;
            }
        }
        super.processWindowEvent(e);
    }
    
    /**
     * Reports a decline by throwing instead of returning a flag; both callers treat any Throwable
     * as "do not close".
     */
    public void OnBeforeClose() throws Exception{
        if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure to exit") + "?", "", JOptionPane.YES_NO_OPTION)) {
            return;
        }
        throw new Exception("Cancel exit");
    }
    public void OnExit() {
        try {
           OnBeforeClose();
        }catch (Throwable err) {
            return;
        }
        System.exit(0);
    }
    /**
     * 保存
     * @throws Exception
     */
    public void OnSave()throws Exception{
        // Save acts only on the selected tab; if nothing is selected or the tab is another kind of
        // Dockable, nothing happens.
        Dockable dock = mainTab.getSelectedDockable();
        if (dock instanceof SModelToolPanel) {
            ((SModelToolPanel) dock).OnSave();
        }
    }
    
    /**
     * 另存为
     * @throws Exception
     */
    public void OnSaveAs()throws Exception{
        Dockable dock = mainTab.getSelectedDockable();
        if (dock instanceof SModelToolPanel) {
            ((SModelToolPanel) dock).OnSaveAs();
        }
    }
    
}
