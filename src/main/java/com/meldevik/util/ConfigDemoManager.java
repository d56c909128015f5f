package com.meldevik.util;

import com.meldevik.data.ConnectionMaster;
import com.meldevik.serverconnection.TalkWithServer;

import java.util.Map;

import org.w3c.dom.Element;

public class ConfigDemoManager
{

	private Element configDemoXml;
	private final ConnectionMaster connectionMaster;
	private boolean xmlIsDone;

	public Element getConfigDemoXml() { return configDemoXml;}

	public ConfigDemoManager(ConnectionMaster connectionMaster)
	{
		this.connectionMaster = connectionMaster;
		requestData();
	}

	private void requestData()
	{
		String name = "ConfigDemo.TIPro.1.xml";
		Map<String, byte[]> msg = TalkWithServer.createMessage(
				"command", "download",
				"location", "/Misc/",
				"file", "ConfigDemo.TIPro.1.xml");
		TalkWithServer.IResponseListener response = new TalkWithServer.IResponseListener()
		{
			@Override public void onResponse(byte[] body, Object clientId)
			{
				// A null body means failure and the request is sent again with no limit or delay;
				// a non-null body is kept, parsed, as the XML.
				if (body != null)
					response(true, body);
				else
					requestData();
			}
		};
		connectionMaster.getSendManager().sendMessage(msg, response);
	}

	private void response(boolean success, byte[] body )
	{
		configDemoXml = XmlHelper.get(body);
		xmlIsDone = true;
	}
}
