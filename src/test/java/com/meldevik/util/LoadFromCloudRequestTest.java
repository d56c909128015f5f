package com.meldevik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.meldevik.StandInFixture;
import com.meldevik.data.SendManager;
import com.meldevik.gui.Environment;
import com.meldevik.serverconnection.TalkWithServer;

/** Layouts saved to the stand-in server's cloud, listed, loaded, and imported by their share codes. */
class LoadFromCloudRequestTest {
	private static SendManager sendManager;

	@BeforeAll
	static void startStandIn() {
		StandInFixture.start();
		sendManager = Environment.getInstance().getConnectionMaster().getSendManager();
	}

	/** Sends a one-shot command and gives its parsed reply. */
	private static Element send(Object... fields) throws Exception {
		CompletableFuture<byte[]> reply = new CompletableFuture<>();
		sendManager.sendMessage(TalkWithServer.createMessage(fields), (body, clientId) -> reply.complete(body));
		// The future holds the raw reply bytes; get throws TimeoutException after five seconds,
		// and XmlHelper.get parses the bytes into the root element.
		return XmlHelper.get(reply.get(5, TimeUnit.SECONDS));
	}

	private static List<CloudLayoutItem> list() throws Exception {
		return XmlHelper.getChildElements(send("command", "cloud_list", "wording", "E*TRADE"), "ROWS").stream()
				.map(CloudLayoutItem::new).collect(Collectors.toList());
	}

	private static CloudLayoutItem item(String id) throws Exception {
		// Gives null when no listed layout has the ID, which the check after cloud_delete relies
		// on.
		return list().stream().filter(item -> id.equals(item.getID())).findFirst().orElse(null);
	}

	/** The window of the layout that the share code imports, through LoadFromCloudRequest; null for none. */
	private static Element imported(String code) throws Exception {
		CompletableFuture<Element> layout = new CompletableFuture<>();
		// Only the callback is needed, so the request object is not kept.
		new LoadFromCloudRequest(sendManager, code, definition -> layout.complete(definition));
		// When the code imports nothing the definition is null, and findElement then gives null as
		// well, as the revoked-code check expects.
		return XmlHelper.findElement(layout.get(5, TimeUnit.SECONDS), "WINDOW");
	}

	@Test
	void aSavedLayoutIsListedLoadedImportedRevokedAndDeleted() throws Exception {
		String config = "form=1&sort=MaxRV&count=5&show0=D_Symbol&show1=RV&show2=&WN=Cloud+movers";
		Document layout = XmlHelper.createEmptyDocument("LAYOUT");
		Element window = XmlHelper.newElement(layout.getDocumentElement(), "WINDOW");
		XmlHelper.setAttribute(window, "FORM_TYPE", "TOP_LIST_WINDOW");
		XmlHelper.setAttribute(window, "CONFIG", config);
		Element saved = XmlHelper.findElement(send("command", "cloud_save", "name", "Cloud movers", "icon", "TOP_LIST",
				"layout", XmlHelper.toString(layout)), "SAVED");
		String id = XmlHelper.getStringAttribute(saved, "ID", "");
		// Both default to an empty string when the reply lacks them.
		String code = XmlHelper.getStringAttribute(saved, "CODE", "");

		CloudLayoutItem item = item(id);
		assertEquals("Cloud movers", item.getShortDescription());
		assertEquals("Top List Window", item.getFileType());
		assertEquals(code, item.getCode());
		// cloud_load returns the layout as text inside a LAYOUT element, so that text is parsed a
		// second time to reach its WINDOW.
		Element loaded = XmlHelper.get(XmlHelper.getText(
				XmlHelper.getChildElement(send("command", "cloud_load", "id", id), "LAYOUT"), ""));
		assertEquals(config, XmlHelper.getStringAttribute(XmlHelper.findElement(loaded, "WINDOW"), "CONFIG", null));
		assertEquals(config, XmlHelper.getStringAttribute(imported(code), "CONFIG", null));
		// The layout the stand-in holds from the start, which the welcome page links to.
		assertEquals("ALERT_WINDOW", XmlHelper.getStringAttribute(imported("HIGHS"), "FORM_TYPE", null));

		send("command", "cloud_revoke", "id", id);
		// Revoking clears the share code but leaves the layout listed, so item(id) is still found,
		// with an empty code.
		assertEquals("", item(id).getCode());
		assertNull(imported(code));
		send("command", "cloud_delete", "id", id);
		assertNull(item(id));
		assertTrue(list().stream().anyMatch(listed -> "HIGHS".equals(listed.getCode())));
	}
}
