package com.galronor.gratatata_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests under Robolectric: a started service is created once and
 * gets each intent started for it, as Android does, and the main looper runs.
 */
final class Host {
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	/**
	 * LocalBroadcastManager is one instance for the process; each test gets a new one, so that
	 * receivers of an earlier test's services hear nothing of this one.
	 */
	Host() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T) controller(type.getName(), new Intent(app(), type)).get();
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> controller(String name, Intent intent) {
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(name, controller);
		}
		return controller;
	}

	/**
	 * Stops the service as Android does once it is stopped: the next start makes a new one.
	 */
	void stop(Class<? extends Service> type) {
		services.remove(type.getName()).destroy();
	}

	/**
	 * Delivers the services started so far and runs the main looper until done holds.
	 */
	void await(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 10_000;
		while (true) {
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				controller(intent.getComponent().getClassName(), intent).withIntent(intent).startCommand(0, ++startId);
			}
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The local broadcasts of the given actions, in the order received.
	 */
	static List<Intent> listen(String... actions) {
		final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/**
	 * An HTTP server on this machine's loopback address; stop it when done.
	 */
	static HttpServer http(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
