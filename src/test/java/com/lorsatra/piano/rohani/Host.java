/*
 * Test helpers that stand in for Android's service host under Robolectric, shared by
 * PlaylistManagerTest and StartServices. Started services are taken from the application's queue
 * one at a time, built with a controller, and polled until they stop themselves, while the main
 * looper is idled so queued work and broadcasts get delivered. Broadcasts are collected by action
 * prefix, and the last exact match can be picked out.
 */
package com.lorsatra.piano.rohani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests and StartServices: runs each service that the app starts, as
 * Android would, and hands on the broadcasts sent meanwhile.
 */
final class Host {
	/**
	 * Prefix of every action and extra name the app uses; broadcasts and last prepend it, so
	 * callers pass only the rest.
	 */
	static final String P = "com.lorsatra.piano.rohani.";

	private Host() { }

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the services started so far, and those that they start, until none is left. */
	static void runStartedServices() throws Exception {
		idle();
		// Each call removes one intent from the queue, and a run service may queue more, so the
		// loop ends only when nothing is left.
		for(Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) run(intent);
	}

	/**
	 * Runs the started service that the intent names. It works on its own thread, as on Android,
	 * and is destroyed once it stops itself.
	 */
	static void run(final Intent intent) throws Exception {
		// The intent must name a component; otherwise getComponent() is null and this throws.
		// asSubclass throws if the class is not a Service.
		final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		final ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		// The service works on another thread, so this polls rather than checking once.
		await(() -> shadowOf(service.get()).isStoppedBySelf());
		// Destroying and idling afterwards delivers anything posted during teardown before the
		// next service runs.
		service.destroy();
		idle();
	}

	/** Idles the main looper until the condition holds; fails after about 20 seconds. */
	static void await(final BooleanSupplier condition) throws InterruptedException {
		for(int tries = 0; !condition.getAsBoolean(); tries++) {
			// 4000 tries of 5 ms sleep each gives the 20 seconds, plus whatever idling takes.
			if(tries == 4000) throw new AssertionError("timed out");
			Thread.sleep(5);
			idle();
		}
		// One more idle delivers work posted between the last poll and the condition turning true.
		idle();
	}

	/** The broadcasts sent so far whose action starts with P + prefix. */
	static List<Intent> broadcasts(final String prefix) {
		final List<Intent> found = new ArrayList<Intent>();
		for(Intent intent : shadowOf(app()).getBroadcastIntents()) {
			if(intent.getAction() != null && intent.getAction().startsWith(P + prefix)) found.add(intent);
		}
		return found;
	}

	/** The last broadcast sent with the action P + action, or null. */
	static Intent last(final String action) {
		final List<Intent> found = broadcasts(action);
		// Searches backwards so the latest exact match wins, skipping longer actions that only
		// share the prefix.
		for(int i = found.size() - 1; i >= 0; i--) {
			if(found.get(i).getAction().equals(P + action)) return found.get(i);
		}
		return null;
	}
}
