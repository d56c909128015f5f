/*
 * Checks that the alert and filter icons returned by the program's ImageCacheManager, reached
 * through the ConnectionMaster that Environment holds, end up at ImageCacheManager's icon size
 * once the StandIn server started by StandInFixture has served them.
 */
package com.meldevik.data;

import static com.meldevik.StandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meldevik.StandInFixture;
import com.meldevik.gui.Environment;

/** Icons downloaded from the stand-in server. */
class ImageCacheManagerTest {

	@BeforeAll
	static void startStandIn() {
		StandInFixture.start();
	}

	@Test
	void alertAndFilterIconsArriveInTheIconSize() {
		ImageCacheManager images = Environment.getInstance().getConnectionMaster().getImageCacheManager();
		ImageIcon alert = images.getAlert("NHP");
		ImageIcon filter = images.getFilter("MinPrice");
		// The sizes are checked inside waitFor because the test expects them to reach the icon
		// size only after the calls return; only the filter's width is checked.
		assertTrue(waitFor(5, () -> ImageCacheManager.ICON_WIDTH == alert.getIconWidth()
				&& ImageCacheManager.ICON_HEIGHT == alert.getIconHeight()
				&& ImageCacheManager.ICON_WIDTH == filter.getIconWidth()));
	}
}
