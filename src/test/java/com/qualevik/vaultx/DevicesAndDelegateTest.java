/*
 * Exercises the devices tab, the friend (delegate) tab and signing in to a shared vault through
 * the app's screens in Robolectric, then checks the results against the StandIns vault and gateway
 * records. withDelegate builds the usual starting point: a new vault whose owner adds a friend
 * enrolled on this same device, leaving the owner's screen on tab 2. signOut, signIn and
 * enterSignIn switch between the owner's and the friend's sessions. settle is called before each
 * of the sign-in screen's taps so the loading dialog is gone first. secondDevice wipes settings,
 * database and files and changes the device id, so the same vault can be activated again as
 * another device.
 */
package com.qualevik.vaultx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.provider.Settings.Secure;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.qualevik.Host;
import com.qualevik.Journeys;
import com.qualevik.Settings;
import com.qualevik.identityx.FileUtils;
import com.qualevik.identityx.api.IXService;
import com.qualevik.vaultx.api.VaultDevice;
import com.qualevik.vaultx.api.VaultUser;
import com.qualevik.vaultx.ui.AboutFragment;
import com.qualevik.vaultx.ui.DeviceListFragment;
import com.qualevik.vaultx.ui.MainFileNavActivity;
import com.qualevik.vaultx.ui.activities.SignInActivity;
import com.qualevik.vaultx.ui.fragments.DelegateFragment;
import com.zenrivio.personallocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.text.DateFormat;
import java.util.Date;

import standin.StandIns;
import standin.Vault;

/** The devices and friend (delegate) tabs, and signing in to a vault shared with a friend. */
@RunWith(RobolectricTestRunner.class)
public class DevicesAndDelegateTest {

	private static final String PIN = "246810";
	/**
	 * Differs from the owner's PIN, so each sign-in shows which profile it opened.
	 */
	private static final String FRIEND_PIN = "112233";
	/**
	 * The nickname typed for the friend; tests later find it on screen and in the friend's vault
	 * record.
	 */
	private static final String FRIEND = "Robin";

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	@Test
	public void devicesListDetailsRemoveAndAdd() throws Exception {
		String code = new Settings(Journeys.newVault(PIN)).getString("user.code");
		// Read before secondDevice changes ANDROID_ID, so this is the first device's id. After the
		// change getUniqueID returns the second device's id, as the check on the remaining row
		// shows.
		String other = IXService.getUniqueID();
		Activity main = secondDevice(code);
		ListView list = devices(main);
		assertTrue(Host.await(() -> list.getCount() == 2, Host.WAIT));
		int row = row(list, other);
		// With two rows, 1 - row is the current device's index (row 0 gives 1, row 1 gives 0).
		// That row is bold and the first device's row is plain.
		assertTrue(bold(list, 1 - row));
		assertFalse(bold(list, row));

		// Opens the first device's details with the owner's alias. Remove leads to instructions
		// and block; blocking drops the row and marks the device blocked in the owner's record.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		Host.idle();
		Vault.User owner = StandIns.start().vault().account(code).users.get(0);
		assertTrue(Host.shows(main, main.getString(R.string.my_devices)));
		assertTrue(Host.shows(main, owner.alias));
		Host.click(main, R.id.btnRemoveDevice);
		assertTrue(Host.shows(main, main.getString(R.string.remove_device_instructions, main.getString(R.string.short_prod_name))));
		Host.click(main, R.id.btnBlockDevice);
		assertTrue(Host.await(() -> list.getCount() == 1, Host.WAIT));
		assertTrue(owner.devices.get(other).blocked);

		// The wait ends only once the refresh puts a different object at position 0. It compares
		// by identity, so an equal but rebuilt row still counts.
		Object shown = list.getItemAtPosition(0);
		MenuBuilder menu = new MenuBuilder(main);
		((SherlockFragmentActivity) main).onCreateOptionsMenu(menu);
		((SherlockFragmentActivity) main).onOptionsItemSelected(menu.findItem(R.id.device_list_refresh));
		assertTrue(Host.await(() -> list.getItemAtPosition(0) != shown, Host.WAIT));
		assertEquals(1, list.getCount());
		assertEquals(IXService.getUniqueID(), ((VaultDevice) list.getItemAtPosition(0)).getId());

		// The add action explains how to add a device; its my-account button opens the
		// my_account_url page formatted with "standin".
		page(main, DeviceListFragment.class).getView().findViewById(R.id.add_action).performClick();
		Host.idle();
		assertTrue(Host.shows(main, main.getString(R.string.add_device_info, main.getString(R.string.short_prod_name))));
		Host.click(main, main.getString(R.string.my_account_button));
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(main.getString(R.string.my_account_url, "standin"), page.getDataString());
	}

	@Test
	public void userWithNoDeviceYetHasNone() {
		// A user with no devices gives null for an unknown device id rather than throwing.
		assertNull(new VaultUser("p1", FRIEND, "DELEGATE", "Active").getDevice("d1"));
	}

	@Test
	public void addDelegateWhoEnrollsOnThisDevice() throws Exception {
		Activity main = withDelegate();
		// The tab hides its add button once a friend exists. The friend sits at index 1 of the
		// account's users, after the owner at 0.
		assertFalse(page(main, DelegateFragment.class).getView().findViewById(R.id.btnAddDelegate).isShown());
		Vault.User friend = StandIns.start().vault().account(code(main)).users.get(1);
		assertEquals(FRIEND, friend.alias);
		assertEquals("DELEGATE", friend.role);
		// The friend's PIN is stored in the friend's own gateway profile.
		assertEquals(FRIEND_PIN, StandIns.start().gateway().profile(friend.profileId).pin);
	}

	@Test
	public void delegateActivityListsWhatTheFriendDid() throws Exception {
		// Signs the owner out, signs in as role 1 (the friend) and adds a folder named Trips so
		// the audit holds an action.
		Activity friend = signIn(signOut(withDelegate()), 1, FRIEND_PIN);
		friend.onContextItemSelected(new RoboMenuItem(R.id.add_new_folder));
		Host.idle();
		type(friend, R.id.etFolderName, "Trips");
		Host.click(friend, R.id.btnSaveFolderName);
		assertTrue(Host.await(() -> Host.shows(friend, "Trips"), Host.WAIT));

		Activity owner = signIn(signOut(friend), 0, PIN);
		tab(owner, 2);
		LinearLayout rows = (LinearLayout) page(owner, DelegateFragment.class).getView().findViewById(R.id.delegateAuditList);
		// Two rows in the audit layout, matching the two audit entries recorded for the friend: a
		// session opened and the folder added.
		assertTrue(Host.await(() -> rows.getChildCount() == 2, Host.WAIT));
		Vault.User delegate = StandIns.start().vault().account(code(owner)).users.get(1);
		assertEquals(2, delegate.audit.size());
		assertTrue(Host.shows(owner, FRIEND));
		assertTrue(Host.shows(owner, owner.getString(R.string.delegate_user_added,
				DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(delegate.created)))));
		assertTrue(Host.shows(owner, "CreateSession"));
		assertTrue(Host.shows(owner, "AddFolder: Trips"));
	}

	@Test
	public void removeDelegate() throws Exception {
		Activity main = withDelegate();
		DelegateFragment tab = page(main, DelegateFragment.class);
		tab.getView().findViewById(R.id.btnRemoveDelegate).performClick();
		Host.idle();
		assertTrue(Host.shows(main, main.getString(R.string.delete_delegate_user_info)));
		// Confirming leaves the owner as the account's only user and brings the add button back.
		Host.click(main, R.id.btnContinue);
		assertTrue(Host.await(() -> Host.shows(main, main.getString(R.string.delegate_remove_success_info)), Host.WAIT));
		assertTrue(tab.getView().findViewById(R.id.btnAddDelegate).isShown());
		assertEquals(1, StandIns.start().vault().account(code(main)).users.size());
	}

	@Test
	public void signInToSharedVaultAsFriend() throws Exception {
		Activity owner = withDelegate();
		Vault.User friend = StandIns.start().vault().account(code(owner)).users.get(1);
		Activity signIn = signOut(owner);
		assertEquals(SignInActivity.class, signIn.getClass());
		Activity main = signIn(signIn, 1, FRIEND_PIN);
		assertEquals(MainFileNavActivity.class, main.getClass());
		assertTrue(Host.await(() -> Host.shows(main, main.getString(R.string.locker_empty_msg)), Host.WAIT));
		// The friend's screen has three tabs, fewer than the owner's, whose More tab is at index
		// 3.
		assertEquals(3, ((SherlockFragmentActivity) main).getSupportActionBar().getTabCount());
		assertEquals(friend.profileId, ((MainFileNavActivity) main).getAccount().getProfileId());
		assertTrue(friend.lastLogin > 0);
	}

	@Test
	public void wrongPinAtSignInIsRefused() throws Exception {
		Activity owner = withDelegate();
		Vault.User friend = StandIns.start().vault().account(code(owner)).users.get(1);
		Activity signIn = signOut(owner);
		// A PIN matching neither profile: the screen shows the failure, starts no activity, and
		// the friend's lastLogin stays 0.
		enterSignIn(signIn, 1, "999999");
		assertTrue(Host.await(() -> Host.shows(signIn, signIn.getString(R.string.vault_authentication_failed)), Host.WAIT));
		assertNull(shadowOf(signIn).getNextStartedActivity());
		assertEquals(0, friend.lastLogin);
	}

	@Test
	public void signInForTheOwnerAloneOpens() throws Exception {
		Activity main = Journeys.newVault(PIN);
		Settings settings = new Settings(main);
		// Opens sign-in directly with only the owner's id and alias. With no friend the sign-in
		// button still shows, and the stored friend alias is empty.
		Activity signIn = Host.start(new Intent(main, SignInActivity.class).putExtra("primaryUserId", settings.getString("user.id"))
				.putExtra("primaryAlias", settings.getString("user.alias")));
		settle(signIn);
		assertTrue(signIn.findViewById(R.id.btnSignIn).isShown());
		assertEquals("", new Settings(signIn).getString("delegate.user.alias"));
	}

	// Steps

	/**
	 * A new vault whose owner adds a friend: the vault asks the owner to confirm and verify with
	 * the PIN, then the friend enrolls on this device (nickname first, then a PIN). Returns the
	 * owner's screen on the friend tab, which shows the friend.
	 */
	private static Activity withDelegate() throws Exception {
		Activity main = Journeys.newVault(PIN);
		tab(main, 2);
		page(main, DelegateFragment.class).getView().findViewById(R.id.btnAddDelegate).performClick();
		// Adding a friend asks the owner to confirm first, then to verify the PIN on a screen
		// without a confirm field.
		assertTrue(Host.await(() -> Host.shows(main, main.getString(R.string.confirm_user)), Host.WAIT));
		Host.click(main, main.getString(R.string.continue_button));
		Activity owner = Journeys.awaitNext(main);
		assertFalse(owner.findViewById(R.id.confirm).isShown());
		Journeys.pin(owner, PIN);
		Activity friend = Journeys.awaitNext(main);
		assertTrue(Host.shows(friend, friend.getString(R.string.create_nickname)));
		Host.click(friend, friend.getString(R.string.continue_button));
		// Continuing with an empty nickname brings up the nickname-required message; the nickname
		// is typed only after that check has been seen.
		Host.click(friend, R.id.btnContinue);
		assertTrue(Host.shows(friend, friend.getString(R.string.delegate_nickname_required)));
		Host.click(friend, friend.getString(R.string.continue_button));
		((EditText) friend.findViewById(R.id.edtNickName)).setText(FRIEND);
		Host.click(friend, R.id.btnContinue);
		// With a nickname set, the next screen sets the friend's new PIN and so shows the confirm
		// field.
		assertTrue(friend.findViewById(R.id.confirm).isShown());
		Journeys.pin(friend, FRIEND_PIN);
		TextView name = (TextView) page(main, DelegateFragment.class).getView().findViewById(R.id.tvDelegateUser);
		// The owner's friend tab fills in the name later, so it is awaited rather than read at
		// once.
		assertTrue(Host.await(() -> name.isShown() && FRIEND.equals(name.getText().toString()), Host.WAIT));
		return main;
	}

	/** Another device: a new install activated with the vault's code, enrolled for its owner. */
	private static Activity secondDevice(String code) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Clears host state, settings, the vault.db database and the files directory so the app
		// starts as a fresh install.
		Host.reset();
		new Settings(app).clear();
		app.deleteDatabase("vault.db");
		FileUtils.deleteDir(app.getFilesDir());
		// A new ANDROID_ID taken from System.nanoTime in hex gives this install a device id
		// different from the first.
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, Long.toHexString(System.nanoTime()));
		// Activates with the vault's code, verifies with the owner's PIN and returns the screen
		// that follows.
		Activity activation = Journeys.activation();
		Journeys.enterCode(activation, code);
		Activity home = Journeys.awaitNext(activation);
		Journeys.pin(Journeys.awaitNext(home), PIN);
		return Journeys.awaitNext(home);
	}

	/** Signs out on the "More" tab and returns the screen that follows. */
	private static Activity signOut(Activity main) throws Exception {
		// More is always the last tab, so its index depends on the role: 3 for the owner, 2 for
		// the friend's three tabs.
		tab(main, ((SherlockFragmentActivity) main).getSupportActionBar().getTabCount() - 1);
		page(main, AboutFragment.class).getView().findViewById(R.id.signOut).performClick();
		return Journeys.awaitNext(main);
	}

	/** Signs in to the shared vault as the owner (0) or the friend (1); returns the file screen. */
	private static Activity signIn(Activity signIn, int role, String pin) throws Exception {
		enterSignIn(signIn, role, pin);
		Activity main = Journeys.awaitNext(signIn);
		settle(main);
		return main;
	}

	/** Waits while the owner's sign-in loads, picks the role (and waits again) and enters the PIN. */
	private static void enterSignIn(Activity signIn, int role, String pin) {
		Spinner roles = (Spinner) signIn.findViewById(R.id.selectRole);
		// The spinner's selection is read only once the screen has stopped loading.
		settle(signIn);
		// Role 0 is the owner and 1 the friend. The spinner is changed only when it is not already
		// on that role.
		if (roles.getSelectedItemPosition() != role) {
			// As on a device, the spinner tells of the choice once, on its next layout (Robolectric's
			// legacy spinner would also call the listener at once, so twice).
			System.setProperty("robolectric.useRealSpinnerSelection", "true");
			try {
				roles.setSelection(role);
				Host.idle();
			} finally {
				// Cleared in finally, so other code gets Robolectric's default spinner behaviour
				// even if the selection throws.
				System.clearProperty("robolectric.useRealSpinnerSelection");
			}
			// Waits again so the PIN is typed only once the load set off by the new role is over.
			settle(signIn);
		}
		((EditText) signIn.findViewById(R.id.edtPin)).setText(pin);
		Host.click(signIn, R.id.btnSignIn);
	}

	/** Waits until the screen has shown no busy indicator for half a second (it loads in several steps). */
	private static void settle(Activity screen) {
		// calm[0] holds when the loading dialog was first seen gone, or 0 while it is present; the
		// one-element array lets the lambda change it.
		long[] calm = {0};
		assertTrue(Host.await(() -> {
			if (busy(screen)) {
				calm[0] = 0;
			} else if (calm[0] == 0) {
				calm[0] = System.currentTimeMillis();
			}
			// For example, gone at t=1000 and busy again at 1200 resets the clock to 0. Gone again
			// at 1300, the wait ends only after 1800.
			return calm[0] > 0 && System.currentTimeMillis() - calm[0] > 500;
		}, Host.WAIT));
	}

	private static void type(Activity screen, int id, String text) {
		// Types into the first root view from Host.windows that holds the id, since the field may
		// sit in a dialog. Fails with the screen's texts if none does.
		for (View root : Host.windows(screen)) {
			if (root.findViewById(id) != null) {
				((EditText) root.findViewById(id)).setText(text);
				return;
			}
		}
		throw new AssertionError("no field " + id + " on " + Host.texts(screen));
	}

	private static ListView devices(Activity main) {
		// Tab index 1 is the devices list.
		tab(main, 1);
		return page(main, DeviceListFragment.class).getListView();
	}

	private static void tab(Activity main, int position) {
		((SherlockFragmentActivity) main).getSupportActionBar().getTabAt(position).select();
		Host.idle();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T page(Activity main, Class<T> type) {
		for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return (T) fragment;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " on " + Host.texts(main));
	}

	private static boolean busy(Activity screen) {
		// A screen counts as busy while a fragment tagged loadingDialog is attached.
		return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("loadingDialog") != null;
	}

	private static String code(Activity screen) {
		return new Settings(screen).getString("user.code");
	}

	private static int row(ListView list, String deviceId) {
		// Index of the row whose VaultDevice id equals deviceId; fails the test if no row matches.
		for (int i = 0; i < list.getCount(); i++) {
			if (((VaultDevice) list.getItemAtPosition(i)).getId().equals(deviceId)) {
				return i;
			}
		}
		throw new AssertionError("no row for " + deviceId);
	}

	private static boolean bold(ListView list, int position) {
		// Builds a fresh row view for the position and reads its name's typeface. A null typeface
		// counts as not bold.
		Typeface face = ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.name)).getTypeface();
		return face != null && (face.getStyle() & Typeface.BOLD) != 0;
	}
}
