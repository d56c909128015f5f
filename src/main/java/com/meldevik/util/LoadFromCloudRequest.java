package com.meldevik.util;

import com.meldevik.data.SendManager;
import com.meldevik.serverconnection.TalkWithServer;

import java.util.Map;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 * A facility for fetching a layout from the cloud.
 */
public class LoadFromCloudRequest
	implements TalkWithServer.IResponseListener
{
	/**
	 * Create a Load from Cloud request.
	 * 
	 * @param sendManager sends the request to the server.
	 * @param code is the key that we will use to access the 
	 *     desired layout.
	 * @param loadFromCloudListener will be informed when the 
	 *     server's response arrives.
	 */
	public LoadFromCloudRequest (
		SendManager sendManager,
		String code,
		ILoadFromCloudListener loadFromCloudListener)
	{
		this.sendManager = sendManager;
		this.code = code;
		this.loadFromCloudListener = loadFromCloudListener;
		// The message is built once and reused for every resend.
		command = TalkWithServer.createMessage (
			"command", "cloud_import", "code", code);
		sendCloudRequest ();
	}
	
	private final SendManager sendManager;
	private final String code;
	private final Map<String, byte []> command;
	private final ILoadFromCloudListener loadFromCloudListener; 
	
	private void sendCloudRequest () {
		sendManager.sendMessage (command, this);
	}
	
	@Override
	public void onResponse (final byte [] body, Object clientId) {
		// Handling moves to the Swing event thread, so the retry and the listener both run on the
		// event dispatch thread.
		SwingUtilities.invokeLater (new Runnable () {
			@Override
			public void run() {
				// A null body means the message was dropped. The same command is sent again, with
				// no limit on retries.
				if (null == body) {
					// We have a dropped message.
					sendCloudRequest ();
				} else {
					loadResponse (body);
				}
			}
		});
	}
	
	private void loadResponse(byte [] body) {
		Element apiWrapper = XmlHelper.get (body);
		Element layout = XmlHelper.getChildElement (apiWrapper, "LAYOUT");
		// The LAYOUT element holds the layout as escaped XML text, so that text is parsed a second
		// time to get the element passed to the listener.
		Element wrapper = XmlHelper.get (
			XmlHelper.getText (layout, ""));
		if (null != loadFromCloudListener) {
			loadFromCloudListener.onResponse (wrapper);
		}
	}
}
