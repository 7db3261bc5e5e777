/*
 * A Swing SQL editor panel built on a code-pane base class. The constructor sets keywords, hooks
 * document changes and calls jbInit, which builds the line-number ruler, the help label,
 * caret-line highlighting and the completion popup. processKeyEvent sends editing keys to the
 * OnKey handlers. Each document change queues work in a lazy pool, whose handler runs doCompile.
 * doCompile parses the text with a cloned SqlScanner under _lockCmp and posts errors and warnings
 * back through showCompileResult. Breakpoints are kept in ClientDebugMgr, keyed by getSourceKey()
 * and line number.
 */
package com.project.gui.sql;

import com.telrito.client.util.MBox;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.sqlComponent.SqlColumnInfo;
import com.telrito.dfc.mgr.sqlComponent.SqlFuncInfo;
import com.telrito.dfc.mgr.sqlComponent.SqlKeywords;
import com.telrito.dfc.mgr.sqlComponent.SqlParseResult;
import com.telrito.dfc.mgr.sqlComponent.SqlScanner;
import com.telrito.dfc.mgr.sqlComponent.SqlTableInfo;
import com.telrito.dfc.mgr.sqlComponent.SqlVar;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import dr.rice.cs.drjava.model.definitions.DefinitionsDocument;
import dr.rice.cs.drjava.model.definitions.DefinitionsEditorKit;
import dr.rice.cs.drjava.ui.DRConstant;
import dr.rice.cs.drjava.ui.DefinitionsPane;
import dr.rice.cs.drjava.ui.JBasicCodePanel;
import dr.rice.cs.drjava.ui.JFocusBar;
import dr.rice.cs.drjava.ui.LineEnumRule;
import dr.rice.cs.drjava.ui.LineHighlighterPainter;
import dr.rice.cs.drjava.ui.swing.HighlightManager;
import dr.rice.cs.util.swing.BorderlessScrollPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;

import org.mvel2.ast.Pos;
import org.mvel2.debug.ClientDebugMgr;

/**
 * SQL 代码编辑器。<br>
 * 包含表、函数、字段的智能提示，语法检查，Tab 缩进，行注释与调试断点功能。
 */
public class JSqlEditor extends JBasicCodePanel {
    /**
     * Wraps this editor; its row header holds jLineEnumRule. It is created in jbInit, so
     * hideLineNumRule and showLineNumRule depend on jbInit having run, which every constructor
     * path ensures.
     */
    JScrollPane jScrPanel;
	public JLabel jBtn_Help;
    Box jMainBox;

	/**
	 * Starts empty; every breakpoint lookup, registration and removal in ClientDebugMgr uses this
	 * key, so changing it changes which breakpoints the ruler shows.
	 */
	String _sourceKey = ""; // 源码标识

	/**
	 * Created at the end of jbInit; Alt+/ and the period key fill it with matches from the current
	 * scanner.
	 */
	protected JSqlPop jSqlPop; // 代码提示窗口句柄

	/**
	 * Each entry is a two-element key/description row, added unchanged to the table built in
	 * OnClickHelpButton.
	 */
	final String[][] _help = {
	    { "Ctrl + D", SrvRes.getString("Delete line") }, //$NON-NLS-1$ //$NON-NLS-2$
	    { "Ctrl + L", SrvRes.getString("Goto line") }, //$NON-NLS-1$ //$NON-NLS-2$
	    { "Ctrl + K", SrvRes.getString("Find next") }, //$NON-NLS-1$ //$NON-NLS-2$
	    { "Ctrl + Shift + K", SrvRes.getString("Find prev") }, //$NON-NLS-1$ //$NON-NLS-2$
	    { "Ctrl + F", SrvRes.getString("Find text") }, //$NON-NLS-1$ //$NON-NLS-2$
	    { "Tab", SrvRes.getString("Move tab forward") }, //$NON-NLS-1$ //$NON-NLS-2$
	    { "Shift + Tab", SrvRes.getString("Move tab backward") }, //$NON-NLS-1$ //$NON-NLS-2$
	    { "Ctrl + Z", SrvRes.getString("Undo") }, { "Ctrl + Y", SrvRes.getString("Redo") } //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	};

	// 行号栏，断点状态由编辑器提供
	LineEnumRule jLineEnumRule = new LineEnumRule(this) {
		// The ruler runs its own toggle first, then the editor updates ClientDebugMgr and
		// schedules a ruler repaint.
		@Override
		public void toggleBreakpoint(int iLineNo) {
			super.toggleBreakpoint(iLineNo);
			JSqlEditor.this.toggleBreakpoint(iLineNo, true);
		}

		// The ruler paints from the editor's answers, so breakpoint markers always reflect
		// ClientDebugMgr rather than any state kept in the ruler.
		public boolean isLineBreakPoint(int iLine) {
			return JSqlEditor.this.isLineBreakPoint(iLine);
		}

		public boolean isLineCurrentRunning(int iLine) {
			return JSqlEditor.this.isLineCurrentRunning(iLine);
		}
	};

	/**
	 * 默认的构造函数，显示标签
	 */
	public JSqlEditor() {
		// The no-argument form shows the label.
		this(true);
	}

	public JSqlEditor(boolean isShowLabel) {
		// Each editor made this way owns a new, empty document.
		this(new DefinitionsDocument());
		setShowLabel(isShowLabel);
	}

	public JSqlEditor(DefinitionsDocument doc) {
		super(doc);

		// 设置代码提示层显示的内容。
		setToolTipText(" "); //$NON-NLS-1$

		// 设置关键字文档
		Set<String> newKeyWords = initKeyWords();
		// 设置关键字
		getDefiDoc().setKeywords(newKeyWords);
		// 设置保留字
		getDefiDoc().setReservedWords(initReservedWords());

		// Every change is forwarded to OnDocChanged, which schedules a compile only once a scanner
		// has been set.
		getDefiDoc().addDocumentListener(new GuiUtil.MyDocumentListener() {
			@Override
            public void fireDocumentChanged(DocumentEvent e) {
				JSqlEditor.this.OnDocChanged(e);
			}
		});

		// 取消回车键的默认绑定
		this.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

		// Runs after the keyword setup and listener registration above, so the UI is built on a
		// fully configured document.
		jbInit();

	}

	/**
	 * 初始化关键字
	 * 
	 * @return 返回初始化关键字
	 */
	public Set<String> initKeyWords() {
		// Called once from the constructor; overriding it changes the words highlighted as
		// keywords.
		return SqlKeywords.getKeywords();
	}

	/**
	 * 初始化保留字符
	 * 
	 * @return 返回初始化保留字
	 */
	public Map<String, Long> initReservedWords() {
		// Null is passed straight to setReservedWords, so by default no reserved words are set.
		return null;
	}

	/**
	 * Callers place this outer box, not the editor itself, because it holds the scroll pane plus
	 * the help and focus column.
	 */
	public Component getTotalPanel() {
		return jMainBox;
	}

	public void hideLineNumRule() {
		// Only the row header is detached; showLineNumRule puts back the same ruler instance, so
		// its state is kept.
		jScrPanel.setRowHeaderView(null);
	}

	public void showLineNumRule() {
		jScrPanel.setRowHeaderView(jLineEnumRule);
	}

	public void jbInit() {
		// Auto-wrap is turned on in the kit, which is then installed through DefinitionsPane's
		// static setter.
		DefinitionsEditorKit editorKit = new DefinitionsEditorKit();

		// 设置自动转行
		editorKit.setAutoWrapped(true);
		DefinitionsPane.setEditorKit(editorKit);

		jMainBox = Box.createHorizontalBox(); // 最顶层容器

		jBtn_Help = new JLabel(GuiResource.getIcon("com/ide/help_10.png"));

		// setScrollPane hands the wrapper to the base class after it is built.
		jScrPanel = new BorderlessScrollPane(JSqlEditor.this, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		setScrollPane(jScrPanel);
		jScrPanel.setBorder(null);
		jScrPanel.getVerticalScrollBar().setBorder(null);
		// 创建行号层
		showLineNumRule();
		// The focus bar sits under the help label in the right-hand column.
		jFocusBar = new JFocusBar(this);

		jMainBox.add(jScrPanel);

		// The 11-pixel cap matches the width given to the bars that hold the label.
		jBtn_Help.setMaximumSize(new Dimension(11, 11));

		// Right-hand column: an 11-pixel bar holding the help label on top, with the focus bar
		// below.
		jMainBox.add(MBox.createVBar(
		        new Component[] { MBox.createHBar(11, new Component[] { jBtn_Help }), jFocusBar }, 11));

		jBtn_Help.setBorder(BorderFactory.createLineBorder(Color.gray));
		jBtn_Help.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jBtn_Help.addMouseListener(new MouseAdapter() {
			@Override
            public void mouseClicked(MouseEvent e) {
				// Only a left click opens the shortcut list.
				if (e.getButton() == MouseEvent.BUTTON1)
					OnClickHelpButton();
			}
		});
		setSelectedTextColor(DRConstant.SELECTED_TEXT_FOREGROUND_COLOR);
		setSelectionColor(DRConstant.SELECTED_TEXT_BACKGROUND_COLOR);

		this.addMouseListener(new MouseAdapter() {
			@Override
            public void mouseClicked(MouseEvent e) {
				// A single right click opens the completion menu from OnRightClick.
				if (GuiUtil.isSingleClickRight(e)) {
					OnRightClick(e);
				}
			}
		});

		// Highlighting and the completion popup are installed last, after the scroll pane and
		// panels exist.
		installCurrentLineHighlighter();

		initSmartPop();
	}

	/**
	 * Indentation is allowed for any selection range.
	 */
	protected boolean shouldIndent(int selStart, int selEnd) {
		return true;
	}

	// ////////////////////////////当前行高亮////////////////////////////////////////
	HighlightManager.HighlightInfo _currlineHighlighter = null; // 当前行高亮器

	/**
	 * One painter is reused for every caret move; only the HighlightInfo in _currlineHighlighter
	 * is replaced.
	 */
	LineHighlighterPainter _currLineHighlightPainter = new LineHighlighterPainter(DRConstant.CURRENT_CARET_LINE_COLOR);

	/**
	 * 安装当前编码行的背景色刷新程序
	 */
	protected void installCurrentLineHighlighter() {
		// On each caret move, the old highlight is removed before the flag is checked, so after
		// disableCurrentLineHighlight the existing highlight disappears at the next caret move.
		// Otherwise a new highlight spanning the caret's whole line is added.
		this.addCaretListener(new CaretListener() {
			@Override
            public void caretUpdate(CaretEvent e) {
				try {
					if (_currlineHighlighter != null) {
						_highlightManager.removeHighlight(_currlineHighlighter);
						_currlineHighlighter.remove();
						_currlineHighlighter = null;
					}
					if (enableCurrentLineHighlight) {
						int iLineStart = getDefiDoc()._getLineStartPos(getCaretPosition());
						int iLineEnd = getDefiDoc()._getLineEndPos(getCaretPosition());
						_currlineHighlighter = _highlightManager.addHighlight(iLineStart, iLineEnd,
						        _currLineHighlightPainter);
						GuiUtil.repaintLater(JSqlEditor.this);
					}

				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		});
	}

	/**
	 * Read on every caret update, so a change takes effect at the next caret move.
	 */
	boolean enableCurrentLineHighlight = true;

	/**
	 * 设置不用当前行的着色
	 */
	public void disableCurrentLineHighlight() {
		this.enableCurrentLineHighlight = false;
	}

	//////////////////////////// DEBUG 当前行的高亮////////////////////////////////////////
	HighlightManager.HighlightInfo _breakpointLineHighlighter = null; // 当前运行到的行

	/**
	 * A separate painter and HighlightInfo let the debugger's run line and the caret line be
	 * highlighted at the same time.
	 */
	LineHighlighterPainter _breakpointLineHighlightPainter = new LineHighlighterPainter(DRConstant.DEBUG_BREAKPOINT_COLOR);

	/**
	 * 显示运行到此行
	 * 
	 * @param iLineNum
	 *            行号，小于等于 0 时只清除高亮
	 */
	@Override
    public void showRunPoint(int iLineNum) {
		// Stored before anything else, so the ruler repaints its run marker even when the call
		// only clears the highlight.
		setCurrRunningLine(iLineNum);
		try {
			if (_breakpointLineHighlighter != null) {
				_highlightManager.removeHighlight(_breakpointLineHighlighter);
				_breakpointLineHighlighter.remove();
				_breakpointLineHighlighter = null;
			}
			if (iLineNum <= 0)
				return;
			// A negative offset means the line is not in the document; the old highlight is then
			// left cleared.
			int iPos = getDefiDoc()._getOffsetOfLine(iLineNum);
			if (iPos < 0)
				return;
			int iLineStart = getDefiDoc()._getLineStartPos(iPos);
			int iLineEnd = getDefiDoc()._getLineEndPos(iPos);
			// Focus is taken before the highlight is added and the view is scrolled to the line.
			this.grabFocus();
			_breakpointLineHighlighter = _highlightManager.addHighlight(iLineStart, iLineEnd,
			        _breakpointLineHighlightPainter);
			scrollToPostion(iPos);
		} finally {
			// In finally, so the repaint also happens on both early returns.
			repaintLater();
		}
	}

	/**
	 * 处理按键事件
	 */
	@Override
    public void processKeyEvent(KeyEvent e) {
		// Home without Ctrl or Shift, Ctrl+D, Ctrl+/ and Tab are consumed, so the inherited key
		// bindings reached through super.processKeyEvent skip them. Ctrl+K, Ctrl+F, Ctrl+L and the
		// period key are not consumed and still reach those bindings. Backspace consumes the event
		// itself only when it outdents.
		if (e.getID() == KeyEvent.KEY_PRESSED && !e.isControlDown()
		        && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_HOME) {
			OnKeyHome(e);
			e.consume();
		}

		else if (e.getID() == KeyEvent.KEY_PRESSED && e.isControlDown() && e.getKeyCode() == KeyEvent.VK_D) {
			OnKeyCtrl_D(e);
			e.consume();
		}

		else if (e.getID() == KeyEvent.KEY_PRESSED && e.isControlDown() && e.getKeyCode() == KeyEvent.VK_SLASH) {
			OnKeyCtrl_Slash(e);
			e.consume();
		}

		else if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_TAB) {
			OnKeyPressTab(e);
			e.consume();
		}

		else if (e.getID() == KeyEvent.KEY_PRESSED && e.isControlDown() && e.getKeyCode() == KeyEvent.VK_K) {
			OnKeyCtrl_K(e);
		}

		else if (e.getID() == KeyEvent.KEY_PRESSED && e.isControlDown() && !e.isShiftDown()
		        && e.getKeyCode() == KeyEvent.VK_F) {
			OnKeyCtrl_F(e);
		}

		else if (e.getID() == KeyEvent.KEY_PRESSED && e.isControlDown() && e.getKeyCode() == KeyEvent.VK_L) {
			OnKeyCtrl_L(e);
		}

		else if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
			OnKeyPressBackspace(e);
		}
		else if (GuiUtil.isAltDown(e) && e.getKeyCode() == KeyEvent.VK_SLASH) {
			OnKeyAlt_Slash();
		}
		// 输入 . 号时触发字段提示
		else if (e.getKeyCode() == KeyEvent.VK_PERIOD&&!e.isShiftDown()) {
			try {
				OnKeyAlt_Period(GuiUtil.isAltDown(e));
			} catch (Throwable exp) {
				exp.printStackTrace();
			}
		}
		super.processKeyEvent(e);
	}

	//////////////////////////// DEBUG////////////////////////////////////////
	/**
	 * 设置当前光标处的断点
	 */
	public void toggleBreakpoint() {
		// A caret line number of 0 or below is ignored.
		int iCurrLine = getDefiDoc().getLineOfOffset(getCaretPosition());
		if (iCurrLine > 0)
			toggleBreakpoint(iCurrLine,true);
	}

	/**
	 * 设置 调试断点
	 */
	public void toggleBreakpoint(int iLineNo) {
		// This overload always repaints the ruler.
		toggleBreakpoint(iLineNo,true);

	}

	/**
	 * 切换调试断点，可选择是否重绘行号栏
	 */
	public void toggleBreakpoint(int iLineNo, boolean blRepaint) {

		// The current state in ClientDebugMgr decides the action. OnToggleBreakpoint runs after
		// the registry changes, with isNewBP true when a breakpoint was added.
		if (isLineBreakPoint(iLineNo)) {
			// 从调试断点中移除
			ClientDebugMgr.getInstance().removeBreakpoint(getSourceKey(), iLineNo);
			OnToggleBreakpoint(getSourceKey(), iLineNo, false);
		} else {
			// 添加到调试断点
			ClientDebugMgr.getInstance().registerBreakpoint(getSourceKey(), iLineNo);
			OnToggleBreakpoint(getSourceKey(), iLineNo, true);
		}
		// Passing false lets a caller toggle several lines and repaint the ruler once.
		if (blRepaint)
			GuiUtil.updateUILater(jLineEnumRule);
	}

	/**
	 * Empty hook for subclasses; it receives the source key, the line and whether the breakpoint
	 * was added.
	 */
	public void OnToggleBreakpoint(String sourceKey, int iLineNo, boolean isNewBP) {

	}
	// ////////////////////////////////////////////////////////////////////////

	public String getSourceKey() {
		return _sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		_sourceKey = sourceKey;
	}

	/**
	 * Queries ClientDebugMgr on every call; the ruler calls this for each line it paints.
	 */
	public boolean isLineBreakPoint(int iLine) {
		return ClientDebugMgr.getInstance().hasBreakpoint(getSourceKey(), iLine);
	}

	/**
	 * 0 means no line is running; showRunPoint sets it, including to 0 or below when clearing.
	 */
	protected int _iCurrRunningLine = 0; // 当前运行到的行

	/**
	 * Synchronized with setCurrRunningLine. It is true only for a positive matching line while
	 * ClientDebugMgr reports a break.
	 */
	protected synchronized boolean isLineCurrentRunning(int iLine) {
		return (_iCurrRunningLine > 0) && (iLine == _iCurrRunningLine) && ClientDebugMgr.getInstance().isBreak();
	}

	protected synchronized void setCurrRunningLine(int iLine) {
		_iCurrRunningLine = iLine;
		// Repaints the ruler so its run-line marker follows the new value.
		jLineEnumRule.repaintLater();
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * 查找指定位置所在单词的范围
	 */
	public Pos getTextWordAtPos(int index) {
		// The scan moves left from index-1 to the first separator, then right to the next one; the
		// end is exclusive. Example: in "select a_b from t" at index 9, the left scan stops at the
		// space at 6, giving a start of 7. The right scan stops at the space at 10, so the result
		// is Pos(7,10), the word "a_b". An index of 0 gives null.
		if (index < 0)
			return null;
		char[] txt = getCode().toCharArray();
		if (txt == null || txt.length <= 0)
			return null;
		try {
			int iStart, iEnd;
			int iPos = index;
			iStart = iPos - 1;
			for (iStart = iPos - 1; iStart > 0; iStart--) {
				if (isDBClickBreakChar(txt[iStart])) {
					iStart++;
					break;
				}
			}
			iEnd = iStart;
			for (iEnd = iStart; iEnd < txt.length; iEnd++) {
				if (isDBClickBreakChar(txt[iEnd]))
					break;
			}
			if (iStart < iEnd)
				return new Pos(iStart, iEnd);
			return null;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * 判断是否为单词分隔字符（字母、数字、_、$ 以外的字符）
	 */
	public boolean isDBClickBreakChar(char chr) {
		// Only ASCII letters, digits, '_' and '$' count as word characters; every other character,
		// including non-ASCII letters, ends a word.
		if (((chr >= 'a') && (chr <= 'z')) || ((chr >= 'A') && (chr <= 'Z')) || ((chr >= '0') && (chr <= '9'))
		        || (chr == '_') || (chr == '$'))
			return false;
		return true;
	}

	/**
	 * 取鼠标位置下的单词范围
	 */
	public Pos getTextUnderMouse(Point pt) {
		// viewToModel gives a negative index when the point maps to no text position.
		int index = this.viewToModel(pt);
		if (index < 0)
			return null;
		return getTextWordAtPos(index);
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		try {
			int index = this.viewToModel(event.getPoint());
			if (index < 0)
				return null;
			// Parser messages take priority: the first result whose inclusive start..end range
			// covers the index supplies the tooltip.
			List<SqlParseResult> lstRs = getCompileResult();
			if (lstRs != null)
				for (SqlParseResult rs : lstRs) {
					if (rs.getStartPos() <= index && rs.getEndPos() >= index) {
						return rs.getMsg();
					}
				}

			if (_compiler == null)
				return null;
			final String tool;
			// Column, table, variable and function objects give their own documentation; anything
			// else falls back to ToolUtilities.getString with a null default.
			Object obj = _compiler.getSyntaxObjectAtPos(index);
			if (obj instanceof SqlColumnInfo) {
				tool = ((SqlColumnInfo) obj).getDoc();
			} else if (obj instanceof SqlTableInfo) {
				tool = ((SqlTableInfo) obj).getDoc();
			} else if (obj instanceof SqlVar) {
				tool = ((SqlVar) obj).getDocument();
			} else if (obj instanceof SqlFuncInfo) {
				tool = (((SqlFuncInfo) obj).getDocument());
			} else {
				tool = ToolUtilities.getString(obj, null);
			}
			if (tool == null)
				return null;
			// The text is converted to HTML for the Swing tooltip. Any Throwable above yields no
			// tooltip instead of an error.
			return ToolUtilities.textToHtml(tool);
		} catch (Throwable err) {
			return null;
		}
	}

	/**
	 * 处理 Home 键的跳转效果
	 */
	public void OnKeyHome(KeyEvent e) {
		int iPos = getCaretPosition();
		if (iPos < 0)
			return;

		// When the first-character position is negative or equals the line end, as on a blank
		// line, the caret goes to the line start instead.
		int i = getDefiDoc()._getLineFirstCharPos(iPos);
		int iEnd = getDefiDoc()._getLineEndPos(iPos);
		if ((i < 0) || (i == iEnd)) {
			i = getDefiDoc()._getLineStartPos(iPos);
		}
		if (i >= 0) {
			setCaretPos(i);
		}
	}

	/**
	 * 处理 删除一行的效果
	 */
	public void OnKeyCtrl_D(KeyEvent e) {
		try {
			// With no selection, the caret's line is used; otherwise every line the selection
			// touches is included.
			int iStart = this.getSelectionStart();
			int iEnd = this.getSelectionEnd();
			if (iEnd <= iStart) {
				iStart = iEnd = this.getCaretPosition();
			}

			iStart = getDefiDoc()._getLineStartPos(iStart);
			iEnd = getDefiDoc()._getLineEndPos(iEnd);

			// 行内有字符时才删除行内容
			if (iEnd > iStart)
				getDefiDoc().remove(iStart, iEnd - iStart);
			// 如果第1个是回车的话，把这个回车也删除掉　
			if (getDefiDoc().getText(iStart, 1).equals("\n") && iStart < getDefiDoc().getLength()) { //$NON-NLS-1$
				// After the text is removed, the newline that followed is also deleted, so the
				// emptied line disappears and the next line moves up.
				getDefiDoc().remove(iStart, 1);
			}
		} catch (Throwable exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * 处理 转到 指定行的效果
	 */
	public void OnKeyCtrl_L(KeyEvent e) {
		// A cancelled or empty entry returns. Non-numeric input becomes -1, and only values from 1
		// to the line count are accepted.
		String sLineNum = JOptionPane.showInputDialog(getTotalPanel(), SrvRes.getString("Input Line Number") + " : "); //$NON-NLS-1$ //$NON-NLS-2$
		if (ToolUtilities.isStringEmpty(sLineNum))
			return;
		int iLine = ToolUtilities.getInteger(sLineNum, -1);
		if ((iLine <= 0) || (iLine > getDefiDoc().getLineCount()))
			return;

		int iPos = getDefiDoc()._getLineStartByLineNum(iLine);
		setCaretPos(iPos);
		scrollToPostion(iPos);
	}

	/**
	 * 处理 查找指定文本的效果
	 */
	public void OnKeyCtrl_F(KeyEvent e) {
		// The search is case-insensitive, forward from the caret, and does not wrap; a miss shows
		// a message dialog.
		String sFindText = JOptionPane.showInputDialog(getTotalPanel(), SrvRes.getString("Input Search Text") + " : "); //$NON-NLS-1$ //$NON-NLS-2$
		if (ToolUtilities.isStringEmpty(sFindText))
			return;
		int iPos = getCaretPosition();
		// 从当前位置向后查找
		if (findAndSelectText(iPos, sFindText, true))
			return;
		JOptionPane.showMessageDialog(getTotalPanel(), SrvRes.getString("Can not find") + " : " + sFindText); //$NON-NLS-1$ //$NON-NLS-2$

	}

	/**
	 * Kept across Ctrl+K presses so that, with nothing selected, the last searched text is used
	 * again.
	 */
	protected String _lastSearchText = null; // 最后一个搜索文本

	/**
	 * 处理 查找 上一个、下一个 查找文本的效果
	 */
	public void OnKeyCtrl_K(KeyEvent e) {
		try {
			int iStart = this.getSelectionStart();
			int iEnd = this.getSelectionEnd();
			// Each match found becomes the selection, so the next press continues from that match.
			String sSelText = getText(iStart, iEnd - iStart);
			if (ToolUtilities.isStringEmpty(sSelText)) {
				// 没有选中文本时使用上次搜索的文本
				if (ToolUtilities.isStringEmpty(_lastSearchText))
					return;
				sSelText = _lastSearchText;
			}
			_lastSearchText = sSelText;
			if (!e.isShiftDown()) // 查找下一个
			{
				// Forward search starts at the selection end. On a miss it beeps and restarts from
				// offset 0, so the search wraps once.
				if (!findAndSelectText(iEnd, sSelText, true)) {
					ToolUtilities.beep();
					// 没找到就从头搜索
					findAndSelectText(0, sSelText, true);
				}
			} else // 查找上一个
			{
				// Backward search ends at the selection start. On a miss it beeps and searches
				// again from the document end.
				if (!findAndSelectText(iStart, sSelText, false)) {
					ToolUtilities.beep();
					// 没找到从尾部搜索
					findAndSelectText(_doc.getLength(), sSelText, false);
				}
			}
		} catch (Throwable exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * 查找可以命中的文本
	 */
	public boolean findAndSelectText(int iPos, String sText, boolean blNext) {
		int iStart = -1;
		int iEnd = -1;
		// Both texts are lowercased for a case-insensitive match. A backward match must end at or
		// before iPos, because only the text before iPos is searched: in "a b a" with the second
		// "a" selected at 4..5, the match found is at 0.
		String sAll = getText().toLowerCase();
		sText = sText.toLowerCase();
		if (blNext)
			iStart = sAll.indexOf(sText, iPos);
		else
			iStart = sAll.substring(0, iPos).lastIndexOf(sText);
		if (iStart < 0)
			return false;
		iEnd = iStart + sText.length();
		// The view scrolls to the match before the selection is set.
		scrollToPostion(iStart);
		select(iStart, iEnd);
		return true;
	}

	/**
	 * 给指定的行添加注释 以行为单位
	 */
	public void setLineComment(String sCmtChar) {
		// Toggles the marker on every line in the selection. The lines are rebuilt one character
		// at a time: a marker at a line start is dropped, and other non-blank lines get one added.
		// Example with "//": "a\n//b" becomes "//a\nb".
		try {
			int iCmtSize = sCmtChar.length();
			getCode().toCharArray();
			int iStart = this.getSelectionStart();
			int iEnd = this.getSelectionEnd();
			if (iEnd <= iStart) {
				iStart = iEnd = this.getCaretPosition();
			}

			// The range is widened to whole lines; an empty range, such as a caret on an empty
			// line, is left alone.
			int iDelStart = getDefiDoc()._getLineStartPos(iStart);
			int iDelEnd = getDefiDoc()._getLineEndPos(iEnd);
			// 必须是多个字符
			if (iDelEnd <= iDelStart)
				return;

			// 选取中的文本
			String sSelText = getDefiDoc().getText(iDelStart, iDelEnd - iDelStart);

			// 新建文本
			StringBuffer sBuf = new StringBuffer();
			for (int i = 0; i < sSelText.length(); i++) {
				int iLastPos = i - 1;
				// A character is at a line start when it is the first of the block or follows a
				// newline.
				boolean blFirstChar = i == 0 || sSelText.charAt(iLastPos) == '\n';
				if (i < sSelText.length() - iCmtSize && sSelText.substring(i, i + iCmtSize).equals(sCmtChar)
				        && blFirstChar) {
					// i skips the rest of the marker, so none of its characters are copied.
					if (iCmtSize > 1)
						i += iCmtSize - 1;
				} else {
					if (blFirstChar) // 每一行开头的地方
					{
						// 空白行不插入注释
						String sLine = getDefiDoc()._getAllLine(iDelStart + i);
						// Blankness is judged from the full document line at that offset, so
						// whitespace-only lines get no marker.
						if (!sLine.trim().equals(""))
							sBuf.append(sCmtChar);
					}
					sBuf.append(sSelText.charAt(i));
				}
			}

			// 设置文本
			getDefiDoc().remove(iDelStart, iDelEnd - iDelStart);
			// Replacing the block takes two document edits: a remove and an insert.
			getDefiDoc().insertString(iDelStart, sBuf.toString(), null);
		} catch (Throwable exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * 处理 // 行注释的切换
	 */
	public void OnKeyCtrl_Slash(KeyEvent e) {
		// Uses "//" as the comment marker.
		setLineComment("//"); //$NON-NLS-1$
	}

	/**
	 * 处理 tab 键的上 与 下 的效果
	 */
	public synchronized void OnKeyPressTab(KeyEvent e)
	{
		// Consumed here as well as in processKeyEvent; synchronized, like OnKeyPressBackspace.
		e.consume();
		pressTab(e.isShiftDown());
	}

	/**
	 * 处理 tab 键的上 与 下 的效果
	 */
	public void pressTab(boolean shiftDown)
	{
		// Both ends of the selection are turned into line numbers; with no selection they are the
		// same line.
		int iStartLine = getDefiDoc().getLineOfOffset(getSelectionStart());
		int iEndLine = getDefiDoc().getLineOfOffset(getSelectionEnd());
		try {
			if (!shiftDown) {
				// On a single line with the caret after its first non-blank character, four spaces
				// are inserted at the caret. Otherwise each line in the range gets four spaces at
				// its start.
				if (iStartLine == iEndLine) {
					// 只有1行的情况，填充空格
					int caret = getCaretPosition();
					int iLineFirstChar = getDefiDoc()._getLineFirstCharPos(caret);
					if (caret > iLineFirstChar) {
						getDefiDoc().insertString(caret, "    ", null); //$NON-NLS-1$
						return;
					}
				}
				// Working from the last line upward, each insertion only shifts text after the
				// lines still to be processed.
				for (int iLine = iEndLine; iLine >= iStartLine; iLine--) {
					int iLineStart = getDefiDoc()._getLineStartByLineNum(iLine);
					getDefiDoc().insertString(iLineStart, "    ", null); //$NON-NLS-1$
				}
			} else {
				for (int iLine = iEndLine; iLine >= iStartLine; iLine--) {
					int iLineStart = getDefiDoc()._getLineStartByLineNum(iLine);
					int iLineEnd = getDefiDoc()._getLineEndByLineNum(iLine);
					int iDelLength = 0;
					// Up to four leading spaces are removed; a tab or any other character stops
					// the count. Example: "  x" loses two spaces, and "      x" loses four.
					for (int iPos = iLineStart; iPos < iLineEnd; iPos++) {
						if (getText(iPos, 1).equals(" ")) { //$NON-NLS-1$
							++iDelLength;
							if (iDelLength >= 4)
								break;
						} else {
							break;
						}
					}
					if (iDelLength > 0)
						getDefiDoc().remove(iLineStart, iDelLength);
				}
			}
		} catch (Throwable exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * 处理退格键：光标前只有空白时按缩进回退
	 */
	public synchronized void OnKeyPressBackspace(KeyEvent e) {
		// With a selection present, the normal backspace handling applies.
		if (!ToolUtilities.isStringEmpty(this.getSelectedText()))
			return;
		int caret = this.getCaretPosition();
		int iLineStartPos = getDefiDoc()._getLineStartPos(caret);
		try {
			// When only whitespace lies between the line start and the caret, the line is
			// outdented and the event consumed, so the default backspace does not also delete.
			// Example: a caret after eight spaces leaves four.
			String sStartText = this.getText(iLineStartPos, caret - iLineStartPos);
			if (sStartText == null || sStartText.length() <= 0)
				return;
			// 处理缩回tab效果
			if (ToolUtilities.isStringEmpty(sStartText.trim())) {
				pressTab(true);
				e.consume();
			}
		} catch (BadLocationException exp) {
			// 位置无效时不处理
		}

	}

	/**
	 * 点击帮助按钮时显示快捷键列表
	 */
	public void OnClickHelpButton() {
		// The header is hidden and the rows come from _help. The popup is 260 pixels wide and
		// shown 260 pixels to the left of the label, so its right edge meets the label's left
		// edge, just below the label.
		SortButtonRenderer.SortableModel model = new SortButtonRenderer.SortableModel(new String[] { "key", "name" }, 0);
		JTable tbl = new JTable(model);
		tbl.setTableHeader(null);
		Color bkg = new Color(0xFC, 0xFF, 0xE6);
		tbl.setBackground(bkg);
		// 表格将不绘制边框
		tbl.setBorder(null);
		for (String[] row : _help) {
			model.addRow(row);
		}
		GuiUtil.adjustTableColumnWidth(tbl);
		JPopupMenu pop = new JPopupMenu();
		JScrollPane scrTable = new JScrollPane(tbl);
		scrTable.setBorder(null);
		pop.add(scrTable);
		pop.setBorder(null);
		pop.setPreferredSize(new Dimension(260, 250));
		pop.show(jBtn_Help, -260, jBtn_Help.getHeight());

	}

	// 设置 SQL 语法扫描器
	public void setCompiler(SqlScanner scn, boolean showLabel) {
		// The label flag is set before the scanner is installed.
		setShowLabel(showLabel);
		setCompiler(scn);
	}

	/**
	 * Under the lock, the scanner's visitor has replacement turned off before the scanner becomes
	 * the active one.
	 */
	public void setCompiler(SqlScanner scn) {
		_lockCmp.lock();
		try
		{
			scn.getVisitor().setDoReplace(false);
			_compiler = scn;
		} finally {
			_lockCmp.unlock();
		}
	}

	/**
	 * The lock guards swaps of _compiler. volatile lets unlocked readers such as OnDocChanged,
	 * getToolTipText and OnRightClick see the latest scanner.
	 */
	ReentrantLock _lockCmp = new ReentrantLock();
	volatile SqlScanner _compiler = null;

	public void OnDocChanged(DocumentEvent e) {
		// The queued value carries no data: the pool's handle ignores its list and runs doCompile
		// once.
		if (_compiler != null) lazyCompile.add(1);
	}

	LazyPool lazyCompile = new LazyPool(200)
	{
		@Override
		public void handle(List objects) {
			doCompile();
		}
	};

	/**
	 * Returns the results under the lock, or null when no scanner is set.
	 */
	public List<SqlParseResult> getCompileResult() {
		_lockCmp.lock();
		try
		{
			if(_compiler==null)
			return null;
			return _compiler.getResults();
		} finally {
			_lockCmp.unlock();
		}
	}

	/**
	 * The SQL passed to the scanner is the whole editor text.
	 */
	public String getSql() {
		return getText();
	}

	/**
	 * 编译代码
	 */
	public void doCompile() {
		// Parsing happens in a clone, which then replaces the old scanner after clearAll on the
		// old one. Exceptions are swallowed, and the lock is released in finally. Results reach
		// showCompileResult through invokeLater by method name, so that method's name and
		// signature must stay matched. OnKeyAlt_Period also calls this on the key-event thread.
		_lockCmp.lock();
		try
		{
			SqlScanner newCmp = _compiler.clone();// 一个线程操作一个compiler,非线程安全的检查器
			newCmp.handleExpression(getSql());
			_compiler.clearAll();
			_compiler = newCmp;
			final List<SqlParseResult> lstRs = _compiler.getResults();
			{
				GuiUtil.invokeLater(this, "showCompileResult", new Object[] { lstRs });
			}
		} catch (Exception e) {
		} finally {
			_lockCmp.unlock();
		}
	}

	/**
	 * Earlier marks are cleared first. Results that are neither errors nor warnings are not
	 * marked.
	 */
	public void showCompileResult(List<SqlParseResult> lstRs) {
		setCompileOK();
		for (SqlParseResult rs : lstRs) {
			if (rs.isError()) {
				addCompileError(rs.getStartPos() - 1, rs.getEndPos() - 1, rs.getMsg());
				continue;
			}
			if (rs.isWarn()) {
				addCompileWarn(rs.getStartPos() - 1, rs.getEndPos() - 1, rs.getMsg());
				continue;
			}
		}

	}

	/**
	 * 初始化智能提示器
	 */
	public void initSmartPop() {
		// The popup is bound to this panel with the main font.
		jSqlPop = new JSqlPop(this);
		jSqlPop.bindTextPanel(this, DRConstant.FONT_MAIN);
	}


	/**
	 * 获取当前文本前面最近的一个单词
	 * 
	 * @param txt
	 *            文本数组
	 * @param offset
	 *            当前位置
	 * @param blExcludePeriod
	 *            是否排除 '.' 号
	 * @param blExcludeSpace
	 *            是否在空格处中断
	 * @param skipString
	 *            是否绕过字符串 Xxx."aa."去掉
	 * @return 返回最后一个单词
	 */
	public String getPrevWord(char[] txt, int offset, boolean blExcludePeriod, boolean blExcludeSpace,boolean skipString) {
		// The scan walks backwards from offset, clamped to the last index, and prepends characters
		// until it hits a separator or an unmatched '('. Parentheses are balanced along the way.
		// With skipString, characters between a pair of single quotes are dropped while the quotes
		// are kept. Example on "select t.na" from its last character: with the period excluded the
		// result is "na", otherwise "t.na". A negative offset or empty text gives "".
		String Ret = "";
		
		int iPos = offset;
		if (iPos >= txt.length)
			iPos = txt.length - 1;
		int iKuoHao = 0;
		int iYinHao = 0;
		for (int i = iPos; i >= 0; i--) {
			if (skipString&&iYinHao > 0) {
				if (txt[i] == '\'') {
					// 不是结束位置
				} else {
					//是字符串的内部跳过
					continue;
				}
			}
			if (txt[i] == '\n' || txt[i] == ',' || txt[i] == '{' || txt[i] == '}' || txt[i] == ';' || txt[i] == '='
			        || txt[i] == '<' || txt[i] == '>' || (blExcludePeriod && txt[i] == '.') || txt[i] == '+'
			        || txt[i] == '!'|| txt[i] == '['|| txt[i] == ']' || txt[i] == '|' || (blExcludeSpace && txt[i] == ' ')) {
				break;
			} else if (txt[i] == ')') {
				iKuoHao++;
			} else if (txt[i] == '(') {
				iKuoHao--;
				if (iKuoHao < 0)
					break;
			} else if(txt[i]=='\'')
			{
				if(iYinHao>0)iYinHao--;
				else iYinHao++;
			}
			Ret = txt[i] + Ret;
		}
		// The result is trimmed, and a trailing period and a leading "return" are removed.
		Ret = Ret.trim();
		if (Ret.endsWith(".")) //$NON-NLS-1$
			Ret = Ret.substring(0, Ret.length() - 1);
		// 去掉开头的 return
		if (Ret.startsWith("return")) {
			Ret = Ret.substring("return".length());
		}
		Ret = Ret.trim();
		return Ret;

	}

	/**
	 * Stored and returned here only; setCompiler(scn, showLabel) also sets it.
	 */
	boolean showLabel = true; // 是否显示标签

	public boolean isShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}


	/**
	 * The whole previous word (periods kept), the prefix after the last period and the word before
	 * it are collected. A non-empty pre-prefix switches to field completion. Otherwise tables,
	 * functions and variables matching the prefix are looked up and shown where the prefix starts.
	 * Example: after "from emp", the prefix is "emp" and the popup anchors three characters before
	 * the caret.
	 */
	public void OnKeyAlt_Slash() {
		int iPos = this.getCaretPosition();
		DefinitionsDocument doc = getDefiDoc();
		try {
			doc.getHighlightStatus(iPos);
			char[] code = getCode().toCharArray();
			int iLineStart = doc._getLineStartPos(iPos);
			int iRelPos = (iPos - iLineStart);// 得到光标的列位置
			doc._getAllLine(iPos);
			// 拿到前一个单词
			String sTotalPreWord = getPrevWord(code, iPos - 1, false, true, false);
			// 拿到前缀
			String sPreFix = getPrevWord(code, iPos - 1, true, true, true);
			// 拿到前前缀
			String sPrePreWord = LvJavac.getPrevPrevWord(sTotalPreWord.toCharArray(), sTotalPreWord.length(), true, true);			

			if (!ToolUtilities.isStringEmpty(sPrePreWord)) {
				OnKeyAlt_Period(true);
				return;
			}
			// 查找匹配的表、函数、变量
			Map<String, Object> setKey = _compiler.searchTableFunc(iLineStart, iPos, sPreFix, sPrePreWord);

			// 显示事件提示
			if (!ToolUtilities.isObjectEmpty(setKey))
				jSqlPop.show(sPreFix, setKey, iPos - sPreFix.length());
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * 处理 . 号的字段提示效果
	 */
	public void OnKeyAlt_Period(boolean isAltDown) throws Exception {
		// With Alt, the insertion point moves just after the nearest earlier period. Without Alt,
		// the text is recompiled first so the scanner sees the current SQL.
		int iPos = this.getSelectionStart();
		// 提示插入的位置，按 Alt 时取前一个 . 号之后
		int iPeriodPos = iPos;
		char[] code = getCode().toCharArray();
		if(isAltDown)
		{
			for (int i = iPos-1; i >= 0; i--) {
				if (code[i] == '.') {
					iPeriodPos=i+1;
					break;
				}
			}
		}else
		{
				// 重新编译语句
				doCompile();
		}
		// Here the line's first-character position, not its start, is passed as the line start.
		int iLineStart = getDefiDoc()._getLineFirstCharPos(iPos);
		//如果最后一个字符为.. 向前移动以方便拿到前缀和前前缀
		if(iPos>=1&&code.length>=iPos&&code[iPos-1]=='.'){
			// A period just before the caret is stepped back onto. Example: for "t." with the
			// caret at 2, scanning from the period gives prefix "" and previous word "t".
			iPos--;
		}
			
		// 拿到前缀
		String sPreFix = getPrevWord(code, iPos, true, true, true);
		// 拿到前一个单词
		String sTotalPreWord = getPrevWord(code, iPos, false, true, false);
		// 查找匹配的字段
		Map keyMap = null;
		// Without a scanner, the popup is still shown, with a null map.
		if (_compiler!=null) keyMap = _compiler.searchField(iLineStart, iPos, sPreFix,sTotalPreWord);

		// The display time is printed only in debug mode.
		long startTime = System.currentTimeMillis();
		try {
			// 显示事件提示
			jSqlPop.show(sPreFix, keyMap, iPeriodPos);
		} finally {
			if (ToolUtilities.isDebug())
				System.out.println("display=" + (System.currentTimeMillis() - startTime) + "ms");
		}

	}

	/**
	 * A separate wrapper not used by jbInit; horizontal scrolling is switched off when scrH is
	 * false.
	 */
	public JScrollPane createScrollPane(boolean scrH) {
		// 应用滚动容器
		JScrollPane scrWhere = new JScrollPane(this);
		if (!scrH)
			scrWhere.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		return scrWhere;
	}

	/**
	 * 右键弹出补全菜单
	 */
	public void OnRightClick(MouseEvent e) {
		// 没有 编译器 的 不给提示
		if(_compiler==null) return;
		
		// Both items call the same handlers as the keys. Their accelerators label the Alt+/ and
		// Alt+. handling done in processKeyEvent, and errors go to DetailErrorMsg instead of being
		// printed.
		JPopupMenu pop = new JPopupMenu();
		JMenuItem mItem1 = GuiUtil.createMenuItem("flag_blue3_16.png",
		        dfcutil.getString("Complete Table/Function/Variable") + "        ", new ActionListener() {
			        @Override
                    public void actionPerformed(ActionEvent e) {
				        try {
					        OnKeyAlt_Slash();
				        } catch (Exception exp) {
					        DetailErrorMsg.showError(exp);
				        }
			        }
		        });
		mItem1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, InputEvent.ALT_DOWN_MASK));
		pop.add(mItem1);

		JMenuItem mItem2 = GuiUtil.createMenuItem("flag_blue2_16.png", dfcutil.getString("Complete Field"),
		        new ActionListener() {
			        @Override
                    public void actionPerformed(ActionEvent e) {
				        try {
					        // The Alt form places the completion after the previous period and
					        // skips the recompile.
					        OnKeyAlt_Period(true);
				        } catch (Exception exp) {
					        DetailErrorMsg.showError(exp);
				        }
			        }
		        });
		mItem2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, InputEvent.ALT_DOWN_MASK));
		pop.add(mItem2);

		pop.show(this, e.getX(), e.getY());
	}

}
