/*
 * Checks that StrategyTreeModel exposes StrategyElement objects directly as tree nodes. Child
 * counts, leaf tests and child indices come from getChildren. A JTree built on the model shows
 * those same objects as its rows, and StrategyTreeRenderer draws each row with an icon.
 */
package com.meldevik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConfigWindowManager.AlertStrategy;
import com.meldevik.data.ConfigWindowManager.PrepairedStrategy;
import com.meldevik.data.ConfigWindowManager.StrategyElement;
import com.meldevik.data.ConfigWindowManager.TopListStrategy;

class StrategyTreeModelTest {

	/**
	 * A strategy or folder as ConfigWindowManager makes them: strategies return null children,
	 * folders a list (possibly empty).
	 */
	private static StrategyElement node(String name, String icon, StrategyElement... children) {
		// Only the icon decides the kind: "folder" gives a list, so a folder with no children
		// still differs from a strategy, whose children are null.
		final List<StrategyElement> kids = icon.equals("folder") ? Arrays.asList(children) : null;
		return new StrategyElement() {
			public boolean isFolder() { return kids != null; }
			public String getName() { return name; }
			public String getDescription() { return ""; }
			public String getIcon() { return icon; }
			public int getUserStrategyId() { return -1; }
			public PrepairedStrategy getPrepairedStrategy() { return null; }
			public AlertStrategy getAlertStrategy() { return null; }
			public TopListStrategy getTopListStrategy() { return null; }
			public List<StrategyElement> getChildren() { return kids; }
		};
	}

	@Test
	void treeShowsFoldersAndStrategiesAsTheStrategyElementsThemselves() throws Exception {
		StrategyElement current = node("Current Settings", ":)");
		StrategyElement gappers = node("Gappers", "+");
		StrategyElement examples = node("Examples", "folder", gappers);
		StrategyElement empty = node("Mine", "folder");
		StrategyElement root = node("", "folder", current, examples, empty);
		StrategyTreeModel model = new StrategyTreeModel(root);

		// A strategy's null children count as none and make it a leaf, while an empty folder is
		// not a leaf.
		assertEquals(0, model.getChildCount(gappers));
		assertTrue(model.isLeaf(gappers));
		assertFalse(model.isLeaf(empty));
		assertEquals(1, model.getIndexOfChild(root, examples));
		// An element that is not a direct child of the given parent gives -1.
		assertEquals(-1, model.getIndexOfChild(examples, current));

		// Set up as ConfigWindow does: hidden root, no model while StrategyTreeRenderer (which casts
		// every value) goes in, then the model.
		SwingUtilities.invokeAndWait(() -> {
			JTree tree = new JTree();
			tree.setRootVisible(false);
			// The default JTree model holds sample nodes that are not StrategyElements, so it is
			// removed first; otherwise the renderer's cast would fail on them.
			tree.setModel(null);
			tree.setCellRenderer(new StrategyTreeRenderer(ConfigWindowManager.ConfigurationType.ALERTS));
			tree.setModel(model);
			// getRowCount is read on each pass, so rows added by expanding a folder are reached
			// and nested folders open too.
			for (int row = 0; row < tree.getRowCount(); row++) {
				tree.expandRow(row);
			}
			// With the root hidden, the rows are Current Settings, Examples, Gappers and Mine,
			// which puts Gappers at row 2.
			assertEquals(4, tree.getRowCount());
			assertSame(gappers, tree.getPathForRow(2).getLastPathComponent());
			for (int row = 0; row < tree.getRowCount(); row++) {
				Object value = tree.getPathForRow(row).getLastPathComponent();
				JLabel label = (JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, value,
						false, true, model.isLeaf(value), row, false);
				assertNotNull(label.getIcon());
			}
		});
	}
}
