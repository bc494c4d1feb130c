package com.mivorio.dev258918.app241386;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Radio73219 as its host runs it (see Host), with the station stand-in. It waits for
 * the station list, prints what the screen shows and saves it as target/radio73219.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Radio73219Start {
	@Test
	public void start() throws Exception {
		Radio73219 radio = new Host().launch().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		StringBuilder screen = new StringBuilder("\n== Radio73219 ==\nAction bar: ").append(radio.getSupportActionBar().getTitle()).append('\n');
		ListView list = radio.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			AudioItem item = (AudioItem) list.getItemAtPosition(i);
			screen.append("Row ").append(i + 1).append(": ").append(item.getTitle()).append(" - ").append(item.getDescription()).append('\n');
		}
		screen.append("Controls:");
		for (int id : new int[] { R.id.play, R.id.pause, R.id.stop }) {
			screen.append(' ').append(radio.getResources().getResourceEntryName(id)).append(radio.findViewById(id).getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)");
		}
		screen.append("; title \"").append(((TextView) radio.findViewById(R.id.track_title)).getText())
				.append("\"; time ").append(((TextView) radio.findViewById(R.id.time_current)).getText()).append('\n');
		System.out.println(screen);

		View decor = radio.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/radio73219.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved as target/radio73219.png");
	}
}
