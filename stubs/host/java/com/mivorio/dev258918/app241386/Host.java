package com.mivorio.dev258918.app241386;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of Android that runs an app's services, which Robolectric leaves out,
 * shared by the start and the tests. It hands the real AudioService's binder to bindService and
 * delivers each started intent to the real service class: one instance a class, created on first
 * use and destroyed once it stops itself after its latest intent, as Android does. As a device
 * would, it gives MediaPlayer every source (a minute long, prepared at once), and it runs the
 * station stand-in as the JVM's HTTP proxy.
 */
public final class Host {
	public static final StationServer stations = startStations();

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<String, Integer> latestStartIds = new HashMap<>();
	private int startId;
	public final AudioService audioService;

	public Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		audioService = (AudioService) service(AudioService.class.getName());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(new Intent(app, AudioService.class)));
	}

	private static StationServer startStations() {
		try {
			StationServer server = new StationServer(new File("stubs/stations"));
			server.useAsProxy();
			return server;
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private Service service(String className) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			}
			catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, controller);
		}
		return controller.get();
	}

	// Opens Radio73219 and runs until its station list shows
	public ActivityController<Radio73219> launch() {
		ActivityController<Radio73219> controller = Robolectric.buildActivity(Radio73219.class).setup();
		Radio73219 radio = controller.get();
		runUntil(() -> radio.getListAdapter() != null && radio.getListAdapter().getCount() > 0);
		return controller;
	}

	// Delivers the started intents, runs what the main thread has to do, and stops the services
	// that stopped themselves
	public void run() {
		Intent intent;
		// Intents reach their service only when a test calls run, not on their own as Android
		// delivers them.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String className = intent.getComponent().getClassName();
			service(className).onStartCommand(intent, 0, ++startId);
			latestStartIds.put(className, startId);
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
			ShadowService shadow = shadowOf(entry.getValue().get());
			// Unlike Android, which keeps a service that stopped itself alive while clients are
			// bound to it, this destroys it whether bound or not.
			if (shadow.isStoppedBySelf() && latestStartIds.get(entry.getKey()) == shadow.getStopSelfId()) {
				entry.getValue().destroy();
				it.remove();
			}
		}
	}

	// Runs until the condition holds; the services' worker threads run meanwhile
	public void runUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		run();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out");
			}
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			run();
		}
	}
}
