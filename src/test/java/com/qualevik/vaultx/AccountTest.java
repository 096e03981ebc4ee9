/*
 * Drives the vault app's "More" tab, session and account expiry, and the package-replaced receiver
 * through Robolectric. Each UI test starts from a fresh vault made by Journeys.newVault with one
 * PIN, then compares what the screens show with the records read back from StandIns' vault and
 * gateway. Private helpers pick action bar tabs by position (1 for devices, 3 for More) and find
 * the fragment of a given type among the activity's support fragments. tearDown puts the session
 * lifetime back to 600 after every test because one test lowers it.
 */
package com.qualevik.vaultx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.qualevik.Host;
import com.qualevik.Journeys;
import com.qualevik.Settings;
import com.qualevik.vaultx.ui.AboutFragment;
import com.qualevik.vaultx.ui.DeviceListFragment;
import com.qualevik.vaultx.ui.HelpActivity;
import com.qualevik.vaultx.ui.VaultXActivity;
import com.zenrivio.personallocker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;

import standin.StandIns;
import standin.Vault;

/** The "More" tab (account, activation code, tutorial, help, re-enroll, sign out), sessions and the receiver. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The owner's PIN for every new vault here; reEnrollWithANewPin later proves that this value
	 * stops opening the vault once it has been replaced.
	 */
	private static final String PIN = "246810";

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	@After
	public void tearDown() throws Exception {
		// Runs even when sessionExpiryOpensANewSession fails before its own reset to 600, so a
		// lifetime of 5 is never carried into the next test.
		StandIns.start().setSessionTtl(600);
	}

	@Test
	public void sendActivationCodeByMailOrShowIt() throws Exception {
		Activity main = Journeys.newVault(PIN);
		String code = new Settings(main).getString("user.code");
		AboutFragment about = more(main);
		about.getView().findViewById(R.id.btnSendActivationCode).performClick();
		Host.idle();
		// No activity resolves a text/html send yet, so the tap shows a dialog carrying the
		// activation code instead of starting mail; closing it removes the text.
		assertTrue(Host.shows(main, main.getString(R.string.unable_to_send_activation_code_info, code)));
		Host.click(main, main.getString(R.string.close_button));
		assertFalse(Host.shows(main, main.getString(R.string.unable_to_send_activation_code_info, code)));

		// Registering a resolve entry for ACTION_SEND of type text/html makes the package manager
		// report a mail app, so the same tap now starts a chooser that wraps a send intent whose
		// text holds the code.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "Compose";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), mail);
		about.getView().findViewById(R.id.btnSendActivationCode).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(code));
	}

	@Test
	public void accountView() throws Exception {
		Activity main = Journeys.newVault(PIN);
		Vault.Account vault = StandIns.start().vault().account(new Settings(main).getString("user.code"));
		long opened = vault.lastAccessed;
		File document = new File(main.getExternalFilesDir(null), "scan.pdf");
		// 11 * 1024 * 1024 zero bytes, which the tab reports as 11 MB of 2 GB; 11 / 2048 is about
		// 0.54 %, yet the bar shows 1, so the percentage is not cut down to 0.
		Files.write(document.toPath(), new byte[11 * 1024 * 1024]);
		// Adds the file through the add-document context item, answers the picker with the file's
		// URI and saves the security level chosen on the next screen.
		main.onContextItemSelected(new RoboMenuItem(R.id.add_new_document));
		Host.answer(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
		Host.click(main, R.id.btnSaveSecurityLevel);
		// Done when the vault holds it and the list no longer shows it pending.
		assertTrue(Host.await(() -> vault.items.size() == 1 && "VERIFIED".equals(vault.items.values().iterator().next().state)
				&& Host.shows(main, "scan.pdf") && !Host.shows(main, main.getString(R.string.pending)), Host.WAIT));
		AboutFragment about = more(main);
		// Waits until the storage line counts the file before the exact comparisons below, so they
		// are not made against a tab that is still loading.
		assertTrue(Host.await(() -> text(about, R.id.storageDetails).startsWith("1 files"), Host.WAIT));
		assertEquals(main.getString(R.string.my_account_title, main.getString(R.string.short_prod_name), "1.5"), text(about, R.id.myAccount));
		assertEquals("1 files, 11 MB of 2 GB used", text(about, R.id.storageDetails));
		assertEquals(1, ((ProgressBar) about.getView().findViewById(R.id.progressBar)).getProgress());
		assertEquals("1%", text(about, R.id.progressBarText));
		// The exact moment of last access is unknown, so the shown text is compared against every
		// whole second from vault creation to the vault's current lastAccessed. For example, a
		// 90-second span tries 91 instants, and because SHORT formats show no seconds these give
		// only a few distinct strings.
		String shown = text(about, R.id.lastAccessedDetails);
		boolean accessed = false;
		for (long t = opened; t <= vault.lastAccessed; t += 1000) {
			Date time = new Date(t);
			accessed |= shown.equals(main.getString(R.string.last_accessed_details,
					DateFormat.getDateInstance(DateFormat.SHORT).format(time), DateFormat.getTimeInstance(DateFormat.SHORT).format(time)));
		}
		// The shown text is the failure message, so a mismatch prints what the tab displayed.
		assertTrue(shown, accessed);
	}

	@Test
	public void tutorialOverlayAndHelpTips() throws Exception {
		Activity main = Journeys.newVault(PIN);
		// Gaining window focus is what brings up the helper overlay with both hint messages.
		main.onWindowFocusChanged(true);
		Host.idle();
		assertTrue(Host.shows(main, main.getString(R.string.adding_files_helper_msg)));
		assertTrue(Host.shows(main, main.getString(R.string.delegate_helper_msg)));
		// An ACTION_DOWN at (10, 10) sent to the hint's parent is enough to dismiss the overlay.
		TextView hint = (TextView) Host.view(main, main.getString(R.string.adding_files_helper_msg));
		((View) hint.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Host.idle();
		assertFalse(Host.shows(main, main.getString(R.string.adding_files_helper_msg)));

		more(main).getView().findViewById(R.id.btnTutorial).performClick();
		Host.idle();
		// The tutorial button sends the pager back to its first page and shows the in-app alerts
		// for files and friends.
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(Host.shows(main, main.getString(R.string.files_in_app_alert)));
		assertTrue(Host.shows(main, main.getString(R.string.delegates_in_app_alert)));

		more(main).getView().findViewById(R.id.btnHelpTips).performClick();
		Activity help = Host.next(main);
		assertEquals(HelpActivity.class, help.getClass());
	}

	@Test
	public void reEnrollWithANewPin() throws Exception {
		Activity main = Journeys.newVault(PIN);
		String profile = new Settings(main).getString("user.id");
		more(main).getView().findViewById(R.id.btnNeedToReEnroll).performClick();
		Activity verify = Journeys.awaitNext(main);
		// The first PIN screen only verifies the current PIN, so it has no confirm field. The
		// second screen sets the new PIN and does show one.
		assertFalse(verify.findViewById(R.id.confirm).isShown());
		Journeys.pin(verify, PIN);
		Activity update = Journeys.awaitNext(main);
		assertTrue(update.findViewById(R.id.confirm).isShown());
		Journeys.pin(update, "975310");
		assertTrue(Host.await(() -> main.getString(R.string.re_enroll_success).equals(ShadowToast.getTextOfLatestToast()), Host.WAIT));
		// The gateway profile must now hold the new PIN, not just the device.
		assertEquals("975310", StandIns.start().gateway().profile(profile).pin);

		// After a restart the old PIN must fail. The failure dialog is dismissed and the capture
		// screen is left before the next restart.
		Activity again = Journeys.restart();
		Activity capture = Journeys.awaitNext(again);
		Journeys.enterPin(capture, PIN, null);
		assertTrue(Host.await(() -> Host.shows(capture, capture.getString(R.string.vault_authentication_failed)), Host.WAIT));
		Host.click(capture, capture.getString(R.string.continue_button));
		Host.back(capture);
		Activity unlocked = Journeys.restart();
		Journeys.pin(Journeys.awaitNext(unlocked), "975310");
		assertTrue(Host.await(() -> Host.shows(unlocked, unlocked.getString(R.string.locker_empty_msg)), Host.WAIT));
	}

	@Test
	public void sessionExpiryOpensANewSession() throws Exception {
		Activity main = Journeys.newVault(PIN);
		Settings settings = new Settings(main);
		Vault.User user = StandIns.start().vault().account(settings.getString("user.code")).user(settings.getString("user.id"));
		long login = user.lastLogin;
		// Opens the devices tab so that the refresh below goes to its list.
		devices(main);
		// Expires the current session and gives new ones a lifetime of 5. The refresh then asks
		// for the PIN, and the session that PIN opens soon expires, raising the session-expired
		// message.
		StandIns.start().vault().expireSessions();
		StandIns.start().setSessionTtl(5);
		refresh(main);
		Journeys.pin(Journeys.awaitNext(main), PIN);
		// lastLogin moving past its earlier value shows that the PIN opened a new session.
		assertTrue(Host.await(() -> user.lastLogin > login, Host.WAIT));

		long relogin = user.lastLogin;
		assertTrue(Host.await(() -> Host.shows(main, main.getString(R.string.session_expired)), Host.WAIT));
		// Back to 600 before continuing, so the session opened next lasts through the final
		// checks.
		StandIns.start().setSessionTtl(600);
		Host.click(main, main.getString(R.string.continue_button));
		Journeys.pin(Journeys.awaitNext(main), PIN);
		assertTrue(Host.await(() -> user.lastLogin > relogin, Host.WAIT));
		assertFalse(Host.shows(main, main.getString(R.string.session_expired)));
	}

	@Test
	public void expiredAccountAsksToRenewAndGraceShowsDaysLeft() throws Exception {
		Activity main = Journeys.newVault(PIN);
		String code = new Settings(main).getString("user.code");
		Vault.Account vault = StandIns.start().vault().account(code);
		devices(main);
		// Moving the account to "Grace" makes the next refresh show the days left instead of the
		// expired message.
		StandIns.start().vault().setExpiration(code, "Grace");
		refresh(main);
		// One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
		long day = 24 * 3600 * 1000L;
		// Days left: the stand-in's grace period (30 days) after the expiry day.
		long days = (vault.expiry + (30 + 1) * day - System.currentTimeMillis()) / day;
		assertTrue(Host.await(() -> Host.shows(main, main.getString(R.string.account_grace_period, days)), Host.WAIT));
		Host.click(main, main.getString(R.string.dismiss_button));

		StandIns.start().vault().setExpiration(code, "Expired");
		refresh(main);
		assertTrue(Host.await(() -> Host.shows(main, main.getString(R.string.account_expired)), Host.WAIT));
		Host.click(main, main.getString(R.string.account_renew));
		Intent renew = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, renew.getAction());
		// The renew link carries the vault's code as vaultId.
		assertTrue(renew.getDataString().endsWith("/renew?vaultId=" + code));
	}

	@Test
	public void signOutReturnsToTheStart() throws Exception {
		Activity main = Journeys.newVault(PIN);
		more(main).getView().findViewById(R.id.signOut).performClick();
		Activity home = Journeys.awaitNext(main);
		assertEquals(VaultXActivity.class, home.getClass());
		// Signing out finishes the file screen as well as starting the start screen.
		assertTrue(main.isFinishing());
	}

	@Test
	public void packageReplacedReceiverTrimsTheUid() throws Exception {
		Settings settings = new Settings(RuntimeEnvironment.getApplication());
		// A 40-character uid. After the package-replaced broadcast only its first 36 characters
		// remain, and the 1.5 install flag is set.
		settings.setString("uid", "0123456789abcdef0123456789abcdef01234567");
		// The broadcast is limited to this package so it reaches the app's own receiver; Host.idle
		// then lets that receiver run.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		Host.idle();
		assertEquals("0123456789abcdef0123456789abcdef0123", settings.getString("uid"));
		assertTrue(settings.getBoolean("application.V1.5.installed"));
	}


	/** Opens the devices tab and waits for its list. */
	private static void devices(Activity main) {
		((SherlockFragmentActivity) main).getSupportActionBar().getTabAt(1).select();
		Host.idle();
		// Waits for at least one device row, so a later refresh acts on a loaded list.
		assertTrue(Host.await(() -> page(main, DeviceListFragment.class).getListView().getCount() > 0, Host.WAIT));
	}

	/** Taps the refresh button of the tab on display. */
	private static void refresh(Activity main) {
		// Builds the options menu as the activity would and selects its device_list_refresh item.
		// Both callers have the devices tab on display.
		MenuBuilder menu = new MenuBuilder(main);
		((SherlockFragmentActivity) main).onCreateOptionsMenu(menu);
		((SherlockFragmentActivity) main).onOptionsItemSelected(menu.findItem(R.id.device_list_refresh));
		Host.idle();
	}

	/**
	 * Tab index 3 holds the AboutFragment on the owner's screen; selects it and returns that
	 * fragment.
	 */
	private static AboutFragment more(Activity main) {
		((SherlockFragmentActivity) main).getSupportActionBar().getTabAt(3).select();
		Host.idle();
		return page(main, AboutFragment.class);
	}

	private static String text(Fragment page, int id) {
		return ((TextView) page.getView().findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T page(Activity main, Class<T> type) {
		for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return (T) fragment;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
