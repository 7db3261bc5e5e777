/*
 * Keeps a process-wide cache of user icons keyed by icon name, loaded from every IconMo on the
 * server. The cache is rebuilt on first use, on a server reload notification and after each
 * create, replace or delete. Each rebuild also mirrors the images into mxGraph under "/"-prefixed
 * keys and fires USER_ICON_CACHED_RELOADED. The static setPoolUserObject fetches icon names and
 * user objects for the image cells of a flow, applies them and styles every cell. Access to the
 * cache is synchronized on the instance.
 */
package com.telrito.dfc.gui.userIcon;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DataCoreLayer.FlowCellGuiPlugin;
import com.telrito.dfc.gui.DataCoreLayer.ImageCell;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.LayoutNode;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.mgr.MDUtil;
import com.mxgraph.swing.extend.BaseGraphEditor;
import com.mxgraph.util.mxUtils;
import com.project.gui.common.GuiResource;

import java.awt.Component;
import java.awt.Image;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.ImageIcon;

import modeldef.com.telrito.dfc.System.IconMo;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class GuiIconMgr
{
	/**
	 * Switches the timing printouts in setPoolUserObject on or off.
	 */
	public static volatile boolean printGetIconTime = true;

	/**
	 * Maps icon name to image and is read and written only under this object's lock.
	 */
	Map<String, ImageIcon> _cache = new TreeMap<String, ImageIcon>();
	public static final String Default_Pool_Icon_Full_Path = "images/dfc/pool_32.png";

	protected static GuiIconMgr _instance = null;

	/**
	 * Creates the instance lazily, synchronized on the class so only one is ever built.
	 */
	static public synchronized GuiIconMgr getInstance()
	{
		if (_instance == null) {
			_instance = new GuiIconMgr();
		}
		return _instance;
	}

	protected GuiIconMgr()
	{
		// A failed first load is only printed; the listener is still registered, so a later server
		// notification can fill the cache.
		try {
			reloadCache();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.USER_ICON_CUD_RELOAD_GUI_CACHE, new GuiEventListener() {

			public Component getBindComponent()
			{
				return CNClientUtil.getTopoWindow();
			}

			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				try {
					reloadCache();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				return false;
			}
		});
	}

	synchronized protected void clearCache()
	{
		_cache.clear();
	}

	/**
	 * Fetches the "icon" attachment outside the lock and uses the default pool image when no icon
	 * comes back, so every listed IconMo gets an entry. A duplicate name replaces the earlier
	 * entry.
	 */
	protected void put2Cache(IconMo mo) throws Exception
	{
		if (mo == null) {
			return;
		}
		AttachObject att = dfcutil.getDfcIntf().getMoAttachObject(mo.getRDN(), "icon");
		ImageIcon icon = IconMo.iconFromMo(att);
		synchronized (this) {
			if (icon == null) {
				icon = GuiResource.getIconWithFullPath(Default_Pool_Icon_Full_Path);
			}
			_cache.put(mo.getName(), icon);
		}
	}

	synchronized public void removeIcon(String sName)
	{
		_cache.remove(sName);
	}

	/**
	 * Runs under the lock from start to finish. It empties the cache, then loads every IconMo by
	 * asking for range 0 to Integer.MAX_VALUE. A failure on one icon is printed and that icon is
	 * skipped.
	 */
	synchronized protected void reloadCache() throws Exception
	{
		clearCache();
		List lstMos = dfcutil.getDfcIntf().getMOList(MDUtil.getClassNameForMo(IconMo.class), null, null, 0, Integer.MAX_VALUE);
		for (Object obj : lstMos) {
			try {
				put2Cache((IconMo) obj);
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}
		//需要同步一份到mxGraph
		TreeMap<String, Image> mxGraphCache = new TreeMap<String, Image>();
		for (Map.Entry<String, ImageIcon> entry : _cache.entrySet()) {
			ImageIcon icon = entry.getValue();
			if (icon != null) {
				// A cache key such as "flag" is published to mxGraph as "/flag".
				mxGraphCache.put("/" + entry.getKey(), icon.getImage());
			}
		}
		BaseGraphEditor.setLocalImageRes(mxGraphCache);
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.USER_ICON_CACHED_RELOADED);
	}

	/**
	 * 设置Pool的Icon和UserObject(extra column value), 获取出错时也会调用cell.initCellStyle(isVertical);
	 */
	public static void setPoolUserObject(Component parentPanel, DCoreRoot flow, Collection<LayoutNode> cells, boolean isVertical)
	{
		if (flow == null || ToolUtilities.isObjectEmpty(cells)) {
			return;//空Flow 不需要后面的内容
		}
		long lStart = System.currentTimeMillis();
		// Only ImageCell keys are sent to the server, and the TreeSet removes duplicate keys.
		Set<String> setCells = new TreeSet<String>();
		for (LayoutNode node : cells) {
			if (node instanceof ImageCell) {
				setCells.add(node.getKey());
			}
		}
		Map<String, String> mapIcons = null;
		Map<String, Serializable> mapUserObjs = null;
		Throwable errWhenGetIcon = null;
		// Any failure in either server call is held until the end so that all cells are still
		// styled. If the icon call fails, user objects are never requested.
		try {
			mapIcons = dfcutil.getDfcIntf().getCorePoolIcon(setCells);
			if (printGetIconTime) {
				System.out.println("Get icon(" + setCells.size() + ") spend time : " + (System.currentTimeMillis() - lStart) + "ms");
			}

			FlowCellGuiPlugin cellGuiPlugin = GuiPluginMgr.newInstance(FlowCellGuiPlugin.class);
			Serializable usrParam = cellGuiPlugin.getUserParam(parentPanel);

			lStart = System.currentTimeMillis();
			mapUserObjs = dfcutil.getDfcIntf().getCorePoolUserObject(usrParam, flow, CNClientUtil.getUser(), setCells);
			if (printGetIconTime) {
				System.out.println("Get user object(" + setCells.size() + ") spend time : " + (System.currentTimeMillis() - lStart) + "ms");
			}

		} catch (Exception exp) {
			errWhenGetIcon = exp;
		}
		for (LayoutNode node : cells) {
			//先设置好Icon和UserObj
			DefaultCell cell = (DefaultCell) node;
			if (cell instanceof ImageCell) {
				if (mapIcons != null && mapIcons.containsKey(cell.getKey())) {
					//检查Icon是否存在
					String icon = mapIcons.get(cell.getKey());
					// An icon name is applied only if it is in the user cache or resolves as a
					// resource path; otherwise the cell keeps its current icon.
					if (!ToolUtilities.isStringEmpty(icon) && getInstance().getIcon(icon) != null) {
						((ImageCell) cell).setUserIcon(icon);
					} else if (!ToolUtilities.isStringEmpty(icon) && GuiResource.getIconWithFullPath(icon) != null) {
						((ImageCell) cell).setUserIcon(icon);
					}
				}
				if (mapUserObjs != null) {
					Serializable userObj = mapUserObjs.get(cell.getKey());
					if (userObj != null) {
						cell.setUserObj(userObj);
					}
				}
			}
			// Runs for each cell, whether or not data was found or fetched.
			cell.initCellStyle(isVertical);
		}
		if (errWhenGetIcon != null) {
			// Thrown only after all cells are styled, wrapping the held failure.
			throw new RuntimeException(dfcutil.getString("Failed to execute icon hook, please check your code"), errWhenGetIcon);
		}
	}

	synchronized public Map<String, ImageIcon> getAllIcons()
	{
		// Returns a copy so callers can iterate it without holding the lock.
		return new TreeMap<String, ImageIcon>(_cache);
	}

	synchronized public ImageIcon getIcon(String name)
	{
		if (name == null) {
			return null;
		}
		return _cache.get(name);
	}

	/**
	 * Returns null for an unknown name. A size different from the cached one builds a new smoothly
	 * scaled icon on every call, for example 16x16 from a 32x32 original; the result is not
	 * cached.
	 */
	public ImageIcon getIcon(String name, int width, int height)
	{
		ImageIcon icon = getIcon(name);
		if (icon == null) {
			return icon;
		}
		if (icon.getIconWidth() == width && icon.getIconHeight() == height) {
			return icon;
		}
		//如果指定的尺寸与原始尺寸不同，则重新计算一个
		return new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
	}

	/**
	 * Asks the server for IconMos whose name matches and returns the first one, or null when none
	 * match.
	 */
	public IconMo getIconMoByName(String name) throws Exception
	{
		List lstMos = dfcutil.getDfcIntf().getMOList(MDUtil.getClassNameForMo(IconMo.class), new NameValuePair("name", name), null, 0, Integer.MAX_VALUE);
		if (ToolUtilities.isObjectEmpty(lstMos)) {
			return null;
		}
		return (IconMo) lstMos.get(0);
	}

	/**
	 * Does nothing for an unknown name; otherwise it deletes on the server and rebuilds the whole
	 * cache.
	 */
	public void deleteIcon(String name) throws Exception
	{
		IconMo mo = getIconMoByName(name);
		if (mo == null) {
			return;
		}
		dfcutil.getDfcIntf().deleteMo(mo.getRDN());
		reloadCache();
	}

	public IconMo createIcon(String newName, ImageIcon newIcon) throws Exception
	{
		IconMo newMo = (IconMo) dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(IconMo.class));
		newMo.setName(newName);
		newMo.setIcon(newIcon);
		newMo = (IconMo) dfcutil.getDfcIntf().createMo(newMo);
		reloadCache();
		return newMo;
	}

	/**
	 * Falls back to createIcon when oldName does not exist. Otherwise it updates a clone under the
	 * new name, and the rebuild drops the old-name entry.
	 */
	public void replaceIcon(String oldName, String newName, ImageIcon newIcon) throws Exception
	{
		IconMo existMo = getIconMoByName(oldName);
		if (existMo == null) {
			createIcon(newName, newIcon);
			return;
		}
		existMo = (IconMo) existMo.clone();
		existMo.setName(newName);
		existMo.setIcon(newIcon);
		dfcutil.getDfcIntf().updateMo(existMo);
		reloadCache();
	}
}
