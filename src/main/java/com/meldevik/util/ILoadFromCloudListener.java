package com.meldevik.util;

import org.w3c.dom.Element;

/**
 * Interface that will provide method to load the xml elements
 */
public interface ILoadFromCloudListener {
	/**
	 * Called with the element loaded from the cloud.
	 */
	public void onResponse(Element nodeList);
}
