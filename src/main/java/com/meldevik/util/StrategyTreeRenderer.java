/*
 * Draws each node of a strategy tree as this one shared label, with an icon chosen from the node's
 * icon code and the node's name as text. Each render maps the icon code to a classpath image path.
 * The active-arrow icon then replaces that choice for the node last passed to
 * setDoubleClickedElement. Finally the image is loaded and set on the label with the name. State
 * kept between calls: the last ":)" node rendered, which getCurrentSettingsElement returns, the
 * double-clicked node, and a first-load flag.
 */
package com.meldevik.util;

import com.meldevik.data.ConfigWindowManager;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import org.apache.log4j.Logger;

public class StrategyTreeRenderer extends JLabel implements
		TreeCellRenderer {
	private static final Logger logger = Logger
			.getLogger(StrategyTreeRenderer.class.getName());
	private static final String pathBlueInfo = "/resources/BlueInfo.png";
	private static final String pathCurrActive = "/resources/CurrentlyActiveArrow.png";
	private static final String pathFolder = "/resources/folder.png";
	private static final String pathGreenArrowUp = "/resources/GreenArrowUp.png";
	private static final String pathRedArrowDown = "/resources/RedArrowDown.png";
	private static final String pathSmileyFace = "/resources/SmileyFace.png";
	private static final String pathYellowStar = "/resources/YellowStar.png";
	private static final String pathAlert = "/resources/alert.png";
	private static final String pathTopList = "/resources/toplist.png";
	ConfigWindowManager.StrategyElement currentSettings;
	ConfigWindowManager.ConfigurationType cType;

	ConfigWindowManager.StrategyElement doubleClickedNode = null;
	String imagePath = "";

	/**
	 * Stays true until a node not named "Current Settings" is double-clicked. While it is true, a
	 * ":)" node named "Current Settings" gets the active arrow.
	 */
	private boolean isThisFirstLoad = true;

	public StrategyTreeRenderer(ConfigWindowManager.ConfigurationType cType) {
		this.cType = cType;
	}

	// This method is called each time a node of the tree needs to be rendered.
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {

		// The cast is unchecked, so every node in the tree must be a StrategyElement.
		ConfigWindowManager.StrategyElement node = (ConfigWindowManager.StrategyElement) value;

		// Pick the icon for this node.
		if (node.getIcon().equals("+")) {
			imagePath = pathGreenArrowUp;
		} else if (node.getIcon().equals("-")) {
			imagePath = pathRedArrowDown;
		} else if (node.getIcon().equals("*")) {
			imagePath = pathYellowStar;
		} else if (node.getIcon().equals("folder")) {
			imagePath = pathFolder;
		} else if (node.getIcon().equals(":)")) {
			// Each ":)" node rendered replaces this field, so the value depends on which rows were
			// painted last.
			currentSettings = node;
			if (node.getName().equals("Current Settings") && isThisFirstLoad) {
				imagePath = pathCurrActive;
			} else {
				// Other ":)" nodes show the alert icon for ALERTS configurations and the top-list
				// icon for every other type.
				if (cType == ConfigWindowManager.ConfigurationType.ALERTS) {
					imagePath = pathAlert;
				} else {
					imagePath = pathTopList;
				}
			}

		} else {
			imagePath = pathBlueInfo;
		}

		// The double-clicked node is marked with the active arrow.
		if (doubleClickedNode != null && doubleClickedNode.equals(node)) {
			 imagePath = pathCurrActive;
		}

		try {
			// The image is read from the classpath on every render. If reading throws an
			// IOException, it is only logged, and the label keeps the icon and text from the
			// previous render.
			InputStream img = this.getClass().getResourceAsStream(imagePath);
			BufferedImage img1 = ImageIO.read(img);
			ImageIcon imageIcon = new ImageIcon(img1);
			this.setIcon(imageIcon);
			this.setText(node.getName());

		} catch (IOException ex) {
			logger.warn(ex);
		}
		return this;
	}

	/**
	 * Only records the node; its arrow appears when the tree next renders. Double-clicking any
	 * node other than "Current Settings" clears the first-load flag, and nothing here sets it
	 * back.
	 */
	public void setDoubleClickedElement(Object o) {
		ConfigWindowManager.StrategyElement test = (ConfigWindowManager.StrategyElement) o;
		if (!test.getName().equals("Current Settings")) {
			isThisFirstLoad = false;
		}
		doubleClickedNode = test;

	}

	// Returns the last rendered settings node.
	public ConfigWindowManager.StrategyElement getCurrentSettingsElement() {
		return currentSettings;
	}
}
