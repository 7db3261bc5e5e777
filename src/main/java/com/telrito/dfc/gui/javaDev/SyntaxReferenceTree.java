/*
 * Shows, grouped by class, the hits of a server search for a name's uses or for a text in a Java
 * project's code, and opens the code at a hit on double click. Both event handlers build a title
 * and pass the server's progress handle to startSearch. startSearch cancels any running search,
 * clears the tree and starts a thread that polls the handle every 200 ms to move the progress bar.
 * When the handle finishes, the result goes back to the GUI thread, which drops it unless that
 * search is still current, and showResult fills the tree. OnDBClick uses the project RDN kept by
 * startSearch to find a hit's code.
 */
package com.telrito.dfc.gui.javaDev;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.IntRange;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.dfc.SubjectView.gui.MainEditor.JavaCodeRdnOpener;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.project.gui.common.BasicDockView;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A view listing where a name is used (or a text occurs) in the code of a Java project, grouped by
 * class; a double click opens the code at the place. The server searches; the view follows its
 * progress and may cancel it.
 */
@SuppressWarnings("serial")
public class SyntaxReferenceTree extends BasicDockView {
	final DefaultMutableTreeNode _root = new DefaultMutableTreeNode();
	final DefaultTreeModel _model = new DefaultTreeModel(_root);
	final JTree jTree = new JTree(_model);
	final JLabel jLab_Title = new JLabel(" ");
	final JProgressBar jProgress = new JProgressBar(0, 100);
	final JButton jBtn_Stop = new JButton(dfcutil.getString("Stop"));
	/**
	 * The search whose result the view is waiting for, or null when none is; replacing it is how
	 * an older search's late result gets discarded.
	 */
	volatile SrvProgressIntf<List<CodeDeclareInfo>> _currSearch = null;
	/**
	 * Project of the last search; OnDBClick resolves a hit's class within it.
	 */
	String _projectRDN = null;

	public SyntaxReferenceTree() {
		setLayout(new BorderLayout());
		jTree.setRootVisible(false);
		jTree.setShowsRootHandles(true);
		jTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only the left button opens; triple clicks pass too.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() >= 2) {
					try {
						OnDBClick();
					} catch (Exception exp) {
						DetailErrorMsg.showError(SyntaxReferenceTree.this, exp);
					}
				}
			}
		});
		jProgress.setVisible(false);
		jBtn_Stop.setVisible(false);
		jBtn_Stop.addActionListener(e -> stopSearch());
		Box bar = Box.createHorizontalBox();
		bar.add(jLab_Title);
		bar.add(Box.createHorizontalGlue());
		bar.add(jProgress);
		bar.add(jBtn_Stop);
		add(bar, BorderLayout.NORTH);
		add(new JScrollPane(jTree), BorderLayout.CENTER);
	}

	/** A hit: shown by its code text. */
	static class RefNode extends DefaultMutableTreeNode {
		final CodeDeclareInfo _info;

		RefNode(CodeDeclareInfo info) {
			// The user object, and so the row's text, is the hit's code text.
			super(info.getCodeText());
			_info = info;
		}
	}

	/** Parameters: the JavaCode and the offset of the name in it. */
	public void OnSearchSyntaxReference(GuiEvent evt) {
		try {
			JavaCode code = (JavaCode) evt.getParam(0);
			// An offset into the code; wordAt widens it to the whole identifier around it.
			int pos = evt.getInt(1);
			String word = wordAt(code.getCodeS(), pos);
			startSearch(DNParser.getRDN(code.getPDN()), dfcutil.getString("References") + " : " + word,
					dfcutil.getDfcIntf().searchSyntaxReference(code, word, pos));
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	/** Parameters: the project RDN and the text. */
	public void OnEvtSearchTextInCode(GuiEvent evt) {
		try {
			String pjRDN = evt.getString(0);
			String text = evt.getString(1);
			// An empty text starts nothing and leaves the previous hits shown.
			if (ToolUtilities.isStringEmpty(text))
				return;
			startSearch(pjRDN, dfcutil.getString("Search Text") + " : " + text, dfcutil.getDfcIntf().searchTextInCode(pjRDN, text));
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	/**
	 * pos is clamped into 0..length, then widened both ways over identifier characters. Example:
	 * "a.fooBar(x)" with pos 4 gives start 2 and end 8, so "fooBar"; between two non-identifier
	 * characters it returns "".
	 */
	static String wordAt(String code, int pos) {
		int start = Math.max(0, Math.min(pos, code.length())), end = start;
		while (start > 0 && Character.isJavaIdentifierPart(code.charAt(start - 1)))
			start--;
		while (end < code.length() && Character.isJavaIdentifierPart(code.charAt(end)))
			end++;
		return code.substring(start, end);
	}

	/** Follows the server search off the GUI thread, then shows its hits. */
	protected void startSearch(String projectRDN, String title, SrvProgressIntf<List<CodeDeclareInfo>> search) {
		// Cancelling first makes the old search's thread fail the identity check below.
		stopSearch();
		_projectRDN = projectRDN;
		_currSearch = search;
		jLab_Title.setText(title);
		_root.removeAllChildren();
		_model.reload();
		jProgress.setValue(0);
		jProgress.setVisible(true);
		jBtn_Stop.setVisible(true);
		Thread thr = new Thread(() -> {
			List<CodeDeclareInfo> result = null;
			Throwable error = null;
			try {
				while (search.isAlive()) {
					int percent = search.getPercent();
					// Each value is captured per loop pass and set on the GUI thread.
					SwingUtilities.invokeLater(() -> jProgress.setValue(percent));
					Thread.sleep(200);
				}
				// Once the handle stops, its result or its exception is taken; a failure while
				// polling becomes the error too.
				if (search.isResultOK())
					result = search.getResult();
				else
					error = search.getException();
			} catch (Throwable err) {
				error = err;
			}
			final List<CodeDeclareInfo> hits = result;
			final Throwable failure = error;
			SwingUtilities.invokeLater(() -> {
				// Another search or stopSearch replaced this one, so its hits must not overwrite
				// the tree.
				if (_currSearch != search)
					return;
				_currSearch = null;
				jProgress.setVisible(false);
				jBtn_Stop.setVisible(false);
				if (failure != null)
					DetailErrorMsg.showError(this, failure);
				// After a failure, hits is null, so the tree ends empty with a count of 0.
				showResult(hits);
			});
		}, "SyntaxReferenceTree");
		// Daemon, so a poll still running does not keep the JVM alive.
		thr.setDaemon(true);
		thr.start();
	}

	public void stopSearch() {
		SrvProgressIntf<List<CodeDeclareInfo>> search = _currSearch;
		// Cleared before cancelling, so the thread's final update finds no matching search and
		// leaves the view alone.
		_currSearch = null;
		jProgress.setVisible(false);
		jBtn_Stop.setVisible(false);
		if (search != null) {
			try {
				search.setCancel(true);
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}
	}

	/** The hits under one node per class, expanded. */
	public void showResult(List<CodeDeclareInfo> hits) {
		_root.removeAllChildren();
		// Insertion order keeps class nodes in the order of each class's first hit; hits with no
		// class share the "" node.
		Map<String, DefaultMutableTreeNode> classes = new LinkedHashMap<String, DefaultMutableTreeNode>();
		if (hits != null)
			for (CodeDeclareInfo info : hits) {
				String cls = info.getDeclareClass() == null ? "" : info.getDeclareClass();
				DefaultMutableTreeNode clsNode = classes.get(cls);
				if (clsNode == null) {
					clsNode = new DefaultMutableTreeNode(cls);
					classes.put(cls, clsNode);
					_root.add(clsNode);
				}
				clsNode.add(new RefNode(info));
			}
		for (DefaultMutableTreeNode clsNode : classes.values())
			clsNode.setUserObject(clsNode.getUserObject() + " (" + clsNode.getChildCount() + ")");
		_model.reload();
		// The row count grows as rows expand, so the loop also reaches the rows it uncovers.
		for (int i = 0; i < jTree.getRowCount(); i++)
			jTree.expandRow(i);
		String title = jLab_Title.getText();
		// Strips the previous "  [n]" so counts don't stack: "References : foo  [2]" becomes
		// "References : foo  [5]" for five hits.
		int idx = title.lastIndexOf("  [");
		jLab_Title.setText((idx > 0 ? title.substring(0, idx) : title) + "  [" + (hits == null ? 0 : hits.size()) + "]");
	}

	/** Opens the code of the selected hit and selects the hit in it. */
	public void OnDBClick() throws Exception {
		TreePath path = jTree.getSelectionPath();
		// Class rows and an empty selection do nothing.
		if (path == null || !(path.getLastPathComponent() instanceof RefNode))
			return;
		CodeDeclareInfo info = ((RefNode) path.getLastPathComponent())._info;
		if (!info.hasValidPosition())
			return;
		String codeRdn = dfcutil.getDfcIntf().getJavaCodeRdn(_projectRDN, info.getDeclareClass());
		// No code RDN for the class means there is nothing to open.
		if (ToolUtilities.isStringEmpty(codeRdn))
			return;
		JavaCodeRdnOpener.openEditor(codeRdn);
		// Sent after the editor is opened, with the hit's source range to select.
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.SELECT_JAVA_CODE, codeRdn, new IntRange(info.getSourceStart(), info.getSourceEnd()));
	}
}
