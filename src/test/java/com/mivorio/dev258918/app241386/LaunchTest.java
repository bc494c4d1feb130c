/*
 * Launches the activity and checks its first screen: the action bar title and color, the station
 * list with its PLS entry expanded, the background image and the control buttons.
 */
package com.mivorio.dev258918.app241386;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
	@Test
	public void opensWithActionBarStationsAndControlBar() {
		Radio73219 radio = new Host().launch().get();

		assertEquals("Radio73219", radio.getSupportActionBar().getTitle());
		View decor = radio.getWindow().getDecorView();
		// The decor is drawn into a bitmap. Native graphics mode makes the drawn pixels real, so
		// the pixel two rows from the top, in the middle, must match the theme color.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		assertEquals(radio.getResources().getColor(R.color.theme_color), screen.getPixel(decor.getWidth() / 2, 2));

		// The PLS entry is replaced by its two streams
		ListView list = radio.getListView();
		// There are four rows because the PLS entry is expanded, and its two streams sit at rows 1
		// and 2.
		assertEquals(4, list.getCount());
		assertEquals("Placeholder Stations One", ((AudioItem) list.getItemAtPosition(1)).getTitle());
		assertEquals("Placeholder Stations Two", ((AudioItem) list.getItemAtPosition(2)).getTitle());
		assertNotNull(((ImageView) radio.findViewById(R.id.background_image)).getDrawable());

		// The player is stopped at launch, so play is shown and pause is hidden.
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.stop).getVisibility());
		assertEquals(0xFFBEBEBE, ((TextView) radio.findViewById(R.id.track_title)).getCurrentTextColor());
	}
}
