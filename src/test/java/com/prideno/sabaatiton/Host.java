package com.prideno.sabaatiton;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Test helper: plays the system's part around the app in Robolectric, as a device would. It answers
 * a screen's bind with a real AudioService, hands each started service its intent (AudioService's to
 * onStartCommand, an IntentService's to onHandleIntent), gives every media source a one-minute clip
 * and serves the remote tracks with the stub server on the port the track arrays name. Tests that
 * use the screens' managed dialogs add {@code @Config(shadows = Host.ManagedDialogs.class)}.
 */
final class Host implements Closeable {
	/**
	 * Managed dialogs as Android runs them: prepared on every show, dismissed on remove, saved and
	 * shown again when the activity is recreated. (Robolectric's own keeps them apart from the activity.)
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Dialogs.class, activity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(Dialogs.class, activity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Dialogs.class, activity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Dialogs {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}

	static final int TRACK_MS = 60000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	/** The actions of the intents handed to services, in order. */
	final List<String> delivered = new ArrayList<String>();
	private final ServiceController<AudioService> audio;
	/** The screens opened, closed at the end: LocalBroadcastManager outlives a test's application. */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private StubServer server;
	private int startId;

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		audio = Robolectric.buildService(AudioService.class).create();
		audioService = audio.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
	}

	/** Binds a server to the port the track arrays name; another build may hold the port for a while. */
	static <T> T onDefaultPort(Callable<T> bind) throws Exception {
		for(int attempt = 0; ; attempt++) {
			try {
				return bind.call();
			} catch(BindException e) {
				if(attempt == 600) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** A station on the port whose status page is no page; asked counts the requests for it. */
	static HttpServer noPageStation(int port, AtomicInteger asked) throws Exception {
		HttpServer station = onDefaultPort(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
		station.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(200, 10);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write("ICY 200 OK".getBytes());
			}
		});
		station.start();
		return station;
	}

	/** Starts the stub server on its port. */
	StubServer server() throws Exception {
		if(server == null) server = onDefaultPort(() -> StubServer.start(StubServer.DEFAULT_PORT));
		return server;
	}

	void stopServer() {
		if(server != null) server.close();
		server = null;
	}

	@Override
	public void close() {
		for(ActivityController<? extends Activity> screen : screens) {
			if(!screen.get().isDestroyed()) screen.pause().stop().destroy();
		}
		stopServer();
		audio.destroy();
	}

	/** Taps the section titled so on the home screen and starts the screen it asks for. */
	ActivityController<? extends Activity> open(Activity home, String title) throws ClassNotFoundException {
		ListView sections = (ListView) home.findViewById(R.id.sections);
		for(int i = 0; i < sections.getCount(); i++) {
			if(title.equals(sections.getItemAtPosition(i))) {
				sections.performItemClick(sections.getAdapter().getView(i, null, sections), i, i);
			}
		}
		Intent intent = shadowOf(home).getNextStartedActivity();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		screens.add(screen);
		settle();
		return screen;
	}

	/** Long-presses a track's row and picks the item of its menu. */
	void trackMenu(View row, int item) {
		assertTrue(row.performLongClick());
		settle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<String>();
		for(int i = 0; i < items.getCount(); i++) titles.add(items.getItemAtPosition(i).toString());
		int i = titles.indexOf(app.getString(item));
		assertTrue(titles.toString(), i >= 0);
		items.performItemClick(null, i, i);
		settle();
	}

	/** Runs the main looper and hands every started service its intent until none is left. */
	void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			deliver(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void deliver(Intent intent) {
		try {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			// Robolectric lists bindService intents with the started ones; the screens bind with START only.
			if(service == AudioService.class && intent.getAction().equals("com.prideno.sabaatiton.audio.action.START")) {
				return;
			} else if(service == AudioService.class) {
				audioService.onStartCommand(intent, 0, ++startId);
			} else if(IntentService.class.isAssignableFrom(service)) {
				Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), intent).create().get(), intent);
			} else {
				return;
			}
		} catch(ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		delivered.add(intent.getAction());
	}

	/** Settles until the condition holds, while background work (the AsyncTasks) runs; false after 20 s. */
	boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for(int i = 0; i < 200; i++) {
			settle();
			if(condition.getAsBoolean()) return true;
			Thread.sleep(100);
		}
		return false;
	}
}
