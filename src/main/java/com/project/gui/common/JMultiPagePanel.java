package com.project.gui.common;

import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MultiPage.MultiPageResult;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A pager bar: first/previous/next/last buttons, a page size choice and the shown range. A page
 * is fetched with CallBack_LoadPage (in the background only where asynchronous load is turned on:
 * callers read the shown page right after loading it) and shown with showData;
 * OnBeginLoadData/OnStopLoadData frame each load.
 */
public abstract class JMultiPagePanel<T> extends JPanel {
	private static final long serialVersionUID = 1L;

	protected final StringResource _res;
	protected final int _style;
	protected volatile int _currentPos = 0;
	protected volatile int _totalCount = 0;
	protected boolean _asynLoad = false;
	protected boolean _inInit = false;

	@SuppressWarnings("rawtypes")
	protected JComboBox jCmb_PageSize = new JComboBox();
	protected JButton jBtn_First = GuiUtil.createToolButton("first.png", text("First Page"));
	protected JButton jBtn_Prev = GuiUtil.createToolButton("previous.png", text("Previous Page"));
	protected JButton jBtn_Next = GuiUtil.createToolButton("next.png", text("Next Page"));
	protected JButton jBtn_Last = GuiUtil.createToolButton("last.png", text("Last Page"));
	protected JLabel jLab_Info = new JLabel();

	public JMultiPagePanel(StringResource res) {
		this(res, 0);
	}

	/** style is kept but changes nothing: every style shows the same bar. */
	public JMultiPagePanel(StringResource res, int style) {
		_res = res;
		_style = style;
		_inInit = true;
		initPageCombox();
		_inInit = false;
		jbInit();
	}

	protected String text(String key) {
		return _res == null ? key : _res.getText(key);
	}

	void jbInit() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		jCmb_PageSize.setMaximumSize(new Dimension(90, 22));
		add(jBtn_First);
		add(jBtn_Prev);
		add(Box.createHorizontalStrut(4));
		add(jLab_Info);
		add(Box.createHorizontalStrut(4));
		add(jBtn_Next);
		add(jBtn_Last);
		add(Box.createHorizontalStrut(4));
		add(jCmb_PageSize);
		jBtn_First.addActionListener(e -> loadPageData(0));
		jBtn_Prev.addActionListener(e -> loadPageData(Math.max(0, _currentPos - getPageSize())));
		jBtn_Next.addActionListener(e -> loadPageData(_currentPos + getPageSize()));
		jBtn_Last.addActionListener(e -> loadPageData(lastPagePos()));
		jCmb_PageSize.addActionListener(e -> {
			if (!_inInit) {
				loadPageData(0);
			}
		});
		updateInfo();
	}

	/** Fills the page-size choice; the default page size is selected. */
	@SuppressWarnings("unchecked")
	protected void initPageCombox() {
		for (int n : new int[] { 20, 50, 100, 200, 500 }) {
			jCmb_PageSize.addItem(new KeyValuePair<Integer, Integer>(n, n));
		}
		GuiUtil.setComboSelValue(jCmb_PageSize, getDefaultPageSize());
	}

	public int getDefaultPageSize() {
		return 50;
	}

	/** Fetches the page starting at startPos of pageSize rows. */
	protected abstract MultiPageResult<T> CallBack_LoadPage(int startPos, int pageSize) throws Exception;

	/** Shows the rows of the page. */
	public void showData(List<T> lstData) {
	}

	public void showData(MultiPageResult<T> result) {
		showData(result == null || result.getListData() == null ? new ArrayList<T>() : result.getListData());
	}

	public void showError(Throwable err) {
		err.printStackTrace();
	}

	protected void OnBeginLoadData() {
	}

	protected void OnStopLoadData() {
	}

	public void setAsynchronizeLoad(boolean asyn) {
		_asynLoad = asyn;
	}

	public int getCurrentPos() {
		return _currentPos;
	}

	public int getTotalCount() {
		return _totalCount;
	}

	public int getPageSize() {
		Object v = GuiUtil.getComboValue(jCmb_PageSize);
		return v instanceof Integer ? (Integer) v : getDefaultPageSize();
	}

	/** Selects the page size; reloads from the first row when reload is set. */
	public void setPageSize(int size, boolean reload) {
		_inInit = true;
		try {
			GuiUtil.setComboSelValue(jCmb_PageSize, size);
		} finally {
			_inInit = false;
		}
		if (reload) {
			reloadData();
		}
	}

	public void reloadData() {
		loadPageData(0);
	}

	public void refreshCurrentPage() {
		loadPageData(_currentPos);
	}

	public void loadPageDataLater(int startPos) {
		SwingUtilities.invokeLater(() -> loadPageData(startPos));
	}

	/** Loads and shows the page at startPos (the background thread unless asynchronous load is off). */
	public void loadPageData(int startPos) {
		int pos = Math.max(0, startPos);
		int size = getPageSize();
		OnBeginLoadData();
		if (!_asynLoad) {
			doLoad(pos, size);
			return;
		}
		Thread t = new Thread(() -> doLoad(pos, size), "MultiPageLoad");
		t.setDaemon(true);
		t.start();
	}

	void doLoad(int pos, int size) {
		MultiPageResult<T> result = null;
		Throwable error = null;
		try {
			result = CallBack_LoadPage(pos, size);
		} catch (Throwable err) {
			error = err;
		}
		MultiPageResult<T> res = result;
		Throwable err = error;
		Runnable show = () -> {
			try {
				if (err != null) {
					showError(err);
				} else {
					_currentPos = res == null ? pos : res.getStartPos();
					_totalCount = res == null ? 0 : res.getTotalCount();
					showData(res);
					updateInfo();
				}
			} finally {
				OnStopLoadData();
			}
		};
		if (SwingUtilities.isEventDispatchThread() || !_asynLoad) {
			show.run();
		} else {
			SwingUtilities.invokeLater(show);
		}
	}

	int lastPagePos() {
		int size = Math.max(1, getPageSize());
		return _totalCount <= 0 ? 0 : ((_totalCount - 1) / size) * size;
	}

	void updateInfo() {
		int size = getPageSize();
		int end = Math.min(_totalCount, _currentPos + size);
		jLab_Info.setText(_totalCount == 0 ? "0 / 0" : (_currentPos + 1) + "-" + end + " / " + _totalCount);
		jBtn_First.setEnabled(_currentPos > 0);
		jBtn_Prev.setEnabled(_currentPos > 0);
		jBtn_Next.setEnabled(end < _totalCount);
		jBtn_Last.setEnabled(end < _totalCount);
	}
}
