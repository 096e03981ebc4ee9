package com.qualevik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.qualevik.identityx.SessionState;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test host: drives the app under Robolectric as a device would (starts, waits, reads the screen). */
public final class Host {

	/** How long a step may take at most: the stand-ins and the app's worker threads share a busy machine. */
	public static final long WAIT = 60000;

	private Host() {
	}

	/**
	 * A new install: the app's process-wide singletons go back to their first state, as they are
	 * when a device starts the app afresh (Robolectric keeps statics from one test to the next).
	 */
	public static void reset() throws Exception {
		settle();
		controllers.clear();
		callers.clear();
		clear("com.qualevik.identityx.model.VaultStoreFactory", "realVaultStore", null);
		clear("com.qualevik.identityx.model.IXServiceFactory", "service", null);
		clear("com.qualevik.identityx.api.IXService", "instance", null);
		clear("com.qualevik.identityx.api.IXService", "refreshingTransactions", false);
		clear("com.qualevik.identityx.api.IXService", "refreshingKeys", false);
		clear("com.qualevik.identityx.api.IXService", "initializing", false);
		clear("com.qualevik.identityx.api.IXService", "deviceLockedUniqueId", false);
		clear("com.qualevik.identityx.api.platform.CertificateManager", "p12", null);
		clear("com.qualevik.identityx.api.platform.CertificateManager", "priv", null);
		clear("com.qualevik.identityx.api.platform.CertificateManager", "keymanagers", null);
		clear("com.qualevik.identityx.api.platform.Device", "context", null);
		clear("com.qualevik.identityx.api.platform.Device", "uid", null);
		clear("com.qualevik.identityx.api.platform.Device", "prefix", "UID");
		clear("com.qualevik.api.Locator", "instance", null);
		clear("com.qualevik.vaultx.api.CloudVaultStore", "devicecode", null);
		clear("com.qualevik.vaultx.ui.MainFileNavActivity", "inValidateActionBarMenu", false);
		clear("com.qualevik.vaultx.ui.dialog.VaultUIUtils", "dialog", null);
		clear("com.qualevik.vaultx.ui.dialog.VaultUIUtils", "builder", null);
		SessionState.getInstance().setService(null);
		SessionState.getInstance().setTransaction(null);
	}

	/**
	 * Lets the app's busy worker threads from the test before end (those waiting for work are left),
	 * so none of them brings the old singletons back into the next one.
	 */
	private static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT / 3;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			boolean app = thread.getName().startsWith("Thread-") || thread.getClass().getName().startsWith("com.qualevik");
			Thread.State state = thread.getState();
			if (app && state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING) {
				thread.join(Math.max(1, end - System.currentTimeMillis()));
			}
		}
	}

	private static void clear(String type, String name, Object value) throws Exception {
		Field field = Class.forName(type).getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Grants the manifest's permissions, as a device does for a targetSdk 22 app. */
	public static Application device() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
					Long.toHexString(new Random().nextLong()));
		}
		return app;
	}

	/** Starts the manifest's MAIN/LAUNCHER activity. */
	public static Activity launch() throws ClassNotFoundException {
		Application app = device();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();
	private static final Map<Activity, Object[]> callers = new HashMap<Activity, Object[]>();

	/**
	 * Opens the screen that the activity asked for last, as a device does: the caller pauses, the new
	 * screen comes up, and the caller stops (or goes away when it finished itself). Returns null when
	 * the activity asked for none.
	 */
	public static Activity next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		ActivityController<? extends Activity> caller = controllers.get(from);
		if (caller != null) {
			caller.pause();
		}
		Activity started = start(intent);
		if (caller != null) {
			if (from.isFinishing()) {
				caller.stop().destroy();
				controllers.remove(from);
			} else {
				caller.stop();
			}
		}
		idle();
		callers.put(started, new Object[] {from, intent});
		return started;
	}

	/**
	 * Goes back from a screen (finished, or left with Back) to the one that started it, handing its
	 * result over as a device does, and returns that one.
	 */
	public static Activity back(Activity finished) {
		Object[] caller = callers.remove(finished);
		Activity from = (Activity) caller[0];
		ActivityController<? extends Activity> screen = controllers.remove(finished);
		screen.pause();
		ActivityController<? extends Activity> previous = controllers.get(from);
		previous.restart().start();
		shadowOf(from).receiveResult((Intent) caller[1], shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		previous.resume().topActivityResumed(true);
		screen.stop().destroy();
		idle();
		return from;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (at most the given time). */
	public static boolean await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The root views of the screen's windows on display, the screen first and its dialogs after it. */
	public static List<View> windows(Activity screen) {
		List<View> roots = new ArrayList<View>();
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		for (String name : global.getViewRootNames()) {
			View root = global.getRootView(name);
			if (root != null && root.isShown()
					&& (root == screen.getWindow().getDecorView() || owner(root.getContext()) == screen)) {
				roots.add(root);
			}
		}
		return roots;
	}

	private static Context owner(Context context) {
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context;
	}

	/** The texts the screen shows, window by window. */
	public static List<String> texts(Activity screen) {
		List<String> texts = new ArrayList<String>();
		for (View root : windows(screen)) {
			collect(root, texts);
		}
		return texts;
	}

	/** Taps the view with that id in the screen's windows (its dialogs first). */
	public static void click(Activity screen, int id) {
		List<View> roots = windows(screen);
		for (int i = roots.size() - 1; i >= 0; i--) {
			View view = roots.get(i).findViewById(id);
			if (view != null && view.isShown()) {
				view.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no view " + id + " on " + texts(screen));
	}

	/** Taps the button (or other text) that reads exactly so in the screen's windows (its dialogs first). */
	public static void click(Activity screen, String text) {
		view(screen, text).performClick();
		idle();
	}

	/** The view that reads exactly so in the screen's windows (its dialogs first). */
	public static View view(Activity screen, String text) {
		List<View> roots = windows(screen);
		for (int i = roots.size() - 1; i >= 0; i--) {
			View view = find(roots.get(i), text);
			if (view != null) {
				return view;
			}
		}
		throw new AssertionError("no \"" + text + "\" on " + texts(screen));
	}

	private static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static boolean shows(Activity screen, String text) {
		for (String shown : texts(screen)) {
			if (shown.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws every window, dialogs centred over the activity, into a PNG. */
	public static void screenshot(Activity screen, File file) throws Exception {
		List<View> roots = windows(screen);
		int width = 480, height = 800;
		if (!roots.isEmpty() && roots.get(0).getWidth() > 0) {
			width = roots.get(0).getWidth();
			height = roots.get(0).getHeight();
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (View root : roots) {
			int save = canvas.save();
			canvas.translate((width - root.getWidth()) / 2f, root == roots.get(0) ? 0 : (height - root.getHeight()) / 2f);
			root.draw(canvas);
			canvas.restoreToCount(save);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Answers the screen outside the app (a file chooser, the camera) that the activity started last
	 * for a result, as a device does: the activity is paused and stopped while that screen shows,
	 * then gets the result and resumes. That screen is no longer among those waiting to be opened.
	 */
	public static void answer(Activity from, int resultCode, Intent data) {
		Intent asked = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).getNextStartedActivity();
		ActivityController<? extends Activity> caller = controllers.get(from);
		caller.pause().stop();
		caller.restart().start();
		shadowOf(from).receiveResult(asked, resultCode, data);
		caller.resume().topActivityResumed(true);
		idle();
	}

	// ---- Identity SDK host values (added for the identity SDK tests) ----

	/*
	 * Android's default KeyStore type is BKS, which holds secret keys of any algorithm name; the
	 * JVM's is PKCS12, which refuses the offline (OTP) key's. Robolectric installs BouncyCastle,
	 * which serves BKS.
	 */
	static {
		java.security.Security.setProperty("keystore.type", "BKS");
	}

	/**
	 * The screen recreated as a device does on a configuration change (its state saved, a new
	 * instance made from it); returns the new instance, which takes the old one's place.
	 */
	public static Activity recreate(Activity screen) {
		ActivityController<? extends Activity> controller = controllers.remove(screen).recreate();
		controllers.put(controller.get(), controller);
		Object[] caller = callers.remove(screen);
		if (caller != null) {
			callers.put(controller.get(), caller);
		}
		idle();
		return controller.get();
	}
}
