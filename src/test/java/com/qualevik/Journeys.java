package com.qualevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenrivio.personallocker.R;

import java.util.concurrent.atomic.AtomicInteger;

import standin.StandIns;

/** The user's way through the app's first screens, step by step, as the tests take it. */
public final class Journeys {

	private static final AtomicInteger codes = new AtomicInteger(700000);

	private Journeys() {
	}

	/** A new activation code that the config service knows and no vault holds yet. */
	public static String newCode() throws Exception {
		String code = String.valueOf(codes.incrementAndGet());
		StandIns.start().issueCode(code);
		return code;
	}

	/** Pages through the welcome tour with its right button and returns to the activation screen. */
	public static Activity welcome(Activity welcome) {
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager);
		while (!welcome.isFinishing()) {
			((FragmentActivity) welcome).getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem())
					.getView().findViewById(R.id.imgBtnRight).performClick();
			Host.idle();
		}
		return Host.back(welcome);
	}

	/** Ticks both boxes, continues, and returns to the activation screen. */
	public static Activity terms(Activity terms) {
		((CheckBox) terms.findViewById(R.id.chkBoxTc)).setChecked(true);
		((CheckBox) terms.findViewById(R.id.chkBoxPp)).setChecked(true);
		terms.findViewById(R.id.btnContinue).performClick();
		Host.idle();
		return Host.back(terms);
	}

	/** A new install up to the activation screen with its code entry (tour and terms done). */
	public static Activity activation() throws Exception {
		StandIns.start();
		Activity activation = Host.launch();
		welcome(Host.next(activation));
		terms(Host.next(activation));
		return activation;
	}

	/** Enters the code and waits until the screen has moved on (or shown a dialog). */
	public static void enterCode(Activity activation, String code) {
		((EditText) activation.findViewById(R.id.code)).setText(code);
		activation.findViewById(R.id.continueButton).performClick();
		Host.await(() -> activation.isFinishing() || Host.texts(activation).size() > 8, Host.WAIT);
	}

	/** Waits until the screen starts another one, then opens it. */
	public static Activity awaitNext(Activity from) throws Exception {
		if (!Host.await(() -> shadowOf(from).peekNextStartedActivity() != null, Host.WAIT)) {
			throw new AssertionError(from.getClass().getSimpleName() + " opened no screen: " + Host.texts(from));
		}
		return Host.next(from);
	}

	/** Types a PIN (and its confirmation where the capture asks for one) and continues. */
	public static void enterPin(Activity capture, String pin, String confirmation) {
		((EditText) capture.findViewById(R.id.pin)).setText(pin);
		EditText confirm = (EditText) capture.findViewById(R.id.confirm);
		if (confirm != null && confirm.isShown()) {
			confirm.setText(confirmation);
		}
		capture.findViewById(R.id.submitPin).performClick();
		Host.idle();
	}

	/** Runs a capture that asks for the PIN alone to its end and hands its result back. */
	public static Activity pin(Activity capture, String pin) {
		enterPin(capture, pin, pin);
		Host.await(() -> capture.isFinishing(), Host.WAIT);
		return Host.back(capture);
	}

	/**
	 * A new vault: a new install activated with a new code, this device enrolled with the PIN;
	 * returns the file screen (MainFileNavActivity) showing the vault.
	 */
	public static Activity newVault(String pin) throws Exception {
		Activity activation = activation();
		enterCode(activation, newCode());
		Activity home = awaitNext(activation);
		pin(awaitNext(home), pin);
		return awaitNext(home);
	}

	/** The app started anew on the same device: its storage stays, its process state does not. */
	public static Activity restart() throws Exception {
		Host.reset();
		Activity home = Host.next(Host.launch());
		return awaitNext(home);
	}
}
