package com.meldevik.util;

import javax.swing.Icon;
import javax.swing.JMenu;

/**
 * A JMenu that can show a check mark.
 */
public class JMenuWithCheck
	extends JMenu
{
	/**
	 * Construct an unchecked menu with no name.
	 */
	public JMenuWithCheck () {
		// The check state must be set before setChecked so the field and the icon agree from the
		// start.
		this ("", false);
	}
	
	/**
	 * Construct a menu with a name and initial state.
	 * 
	 * @param name equivalent to the first parameter of the
	 *     {@link JMenu#JMenu(String)} constructor.
	 * @param checked set to true to display the menu initially 
	 *     as checked while false to display the menu initially as 
	 *     unchecked.
	 */
	public JMenuWithCheck (String name, boolean checked) {
		super (name);
		this.checked = checked;
		// The check mark is drawn as text through TextIcon. It is shown by setting the menu's
		// icon, and cleared by setting null.
		icon = new TextIcon (this, "\u2713");
		setChecked (checked);
	}
	/**
	 * The current state of the menu.
	 * 
	 * @see #isChecked
	 * @see #setChecked
	 */
	private boolean checked;
	/**
	 * Get the current state of the menu:  Checked or not.
	 * 
	 * @return the value of the <tt>checked</tt> field.
	 */
	public boolean isChecked () {
		return checked;
	}
	/**
	 * Set the state of the menu:  Checked or not.
	 * 
	 * @param checked establishes state of the menu as you would 
	 *  view it:  checked or not.
	 */
	public void setChecked (boolean checked) {
		this.checked = checked;
		if (checked) {
			setIcon (icon);
		} else {
			setIcon (null);
		}
	}
	/**
	 * The only icon that this menu knows how to display.
	 * This is initialized by the constructor.
	 */
	private Icon icon;
}
