// A stand-in for the market-alerts server, for running and testing the client here: the download
// command (protocol.md §10). Its replies are raw file bytes: an icon drawn here for every .gif (the
// alert and filter icons), the rules file ConfigDemo.TIPro.1.xml beside the stand-in, and an empty
// body for anything else.
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

final class DownloadCommands {
	private DownloadCommands() {
	}

	private static final String CONFIG_DEMO = "ConfigDemo.TIPro.1.xml";

	/** Answers every request exactly once, with an empty body when there is nothing to send. */
	static void download(Session session, Map<String, String> message) {
		String location = message.getOrDefault("location", "");
		String file = message.getOrDefault("file", "");
		byte[] body = new byte[0];
		try {
			if ("/Misc/".equals(location) && CONFIG_DEMO.equals(file)) {
				body = Files.readAllBytes(StandIn.dataFile(CONFIG_DEMO));
			} else if (file.endsWith(".gif")) {
				body = icon(file.substring(0, file.length() - ".gif".length()));
			}
		} catch (IOException | RuntimeException ex) {
			ex.printStackTrace();
		}
		session.reply(message, body);
	}

	/** A 40 x 20 GIF (the client's icon size) showing the code on a light ground. */
	private static byte[] icon(String code) throws IOException {
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(0xE8EEF4));
		graphics.fillRect(0, 0, 40, 20);
		graphics.setColor(Color.DARK_GRAY);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
		graphics.drawString(code, 2, 14);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", out);
		return out.toByteArray();
	}
}
