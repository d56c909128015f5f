/*
 * Pairs an id and any object with a description. toString returns the description, so components
 * that render items through toString show it.
 */
package com.meldevik.gui.oddsmaker;

public class ChooserItem {
	
	private String id;
	private Object object = null;
	private String description = "";

	public ChooserItem(String id, Object object, String description) {
		this.id = id;
		this.object = object;
		this.description = description;
	}

	public String getId() {
		return this.id;
	}
	
	public Object getObject() {
		return this.object;
	}
	
    public String toString()
    {
        return description;
    }
    
    public String stringValue()
    {
    	return description;
    }
}
