package com.meldevik.util;

import com.meldevik.data.ConfigWindowManager.StrategyElement;

import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Shows the server's tree of strategies and folders in a JTree.  Every node is
 * the StrategyElement itself, so renderers and listeners can cast the values
 * they get.  Folders hold their children; strategies are the leaves.
 */
public class StrategyTreeModel implements TreeModel {
	private final StrategyElement root;

	/**
	 * @param root The top of the tree, as ConfigWindowManager.getStrategyTree()
	 * returns it.  May be null, which gives an empty tree.
	 */
	public StrategyTreeModel(StrategyElement root) {
		// A null root is kept as is, and JTree shows nothing when getRoot() returns null.
		this.root = root;
	}

	public Object getRoot() {
		return root;
	}

	public Object getChild(Object parent, int index) {
		// JTree asks only for indexes below getChildCount(), which is 0 for strategies, so a
		// strategy's null child list is never indexed here.
		return ((StrategyElement) parent).getChildren().get(index);
	}

	/**
	 * Strategies return null from getChildren(), so they count as having no
	 * children.
	 */
	public int getChildCount(Object parent) {
		List<StrategyElement> children = ((StrategyElement) parent).getChildren();
		if (children == null)
			return 0;
		return children.size();
	}

	/**
	 * A folder is never a leaf, even an empty one.
	 */
	public boolean isLeaf(Object node) {
		return !((StrategyElement) node).isFolder();
	}

	public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || child == null)
			return -1;
		List<StrategyElement> children = ((StrategyElement) parent).getChildren();
		if (children == null)
			return -1;
		// This gives -1 when the child is not among the parent's children, as TreeModel requires.
		// The list's indexOf does the matching.
		return children.indexOf(child);
	}

	/**
	 * The tree is not editable, so nothing changes here.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	/**
	 * The tree never changes once built (a reload builds a new model), so there
	 * are no events to send and listeners are not kept.
	 */
	public void addTreeModelListener(TreeModelListener l) {
	}

	public void removeTreeModelListener(TreeModelListener l) {
	}
}
