/*
 * Drives the vault app's file screens under Robolectric and checks both what the screen lists and
 * what the vault held by StandIns stores. Each test first calls open(), which sets main to a
 * freshly enrolled, empty file screen; every private helper reads main, so none of them works
 * before open(). The helpers tap rows, pick context-menu entries by title, fill dialog fields and
 * poll with Host.await, so a transfer that never finishes fails at a timeout instead of hanging.
 * Stored content is compared after plain() decrypts the vault's blob with the file's own key.
 */
package com.qualevik.vaultx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.view.menu.MenuView;
import com.qualevik.Host;
import com.qualevik.Journeys;
import com.qualevik.Settings;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.model.VaultStoreFactory;
import com.qualevik.identityx.ui.capture.CaptureActivity;
import com.qualevik.vaultx.api.VaultItem;
import com.qualevik.vaultx.ui.MainFileNavActivity;
import com.qualevik.vaultx.ui.NoteActivity;
import com.qualevik.vaultx.ui.MainFileNavVaultListener;
import com.qualevik.vaultx.ui.SimplePathBar;
import com.qualevik.vaultx.ui.VaultXListFragment;
import com.qualevik.vaultx.ui.activities.FullScreenViewActivity;
import com.qualevik.vaultx.ui.activities.TextViewActivity;
import com.zenrivio.personallocker.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import standin.Vault;

/** The file jobs in the vault (issue 6), each through the file screens against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/**
	 * Used both to enroll the device in open() and to answer each later PIN prompt, so the two
	 * must stay equal.
	 */
	private static final String PIN = "246810";

	/**
	 * The main file screen set by open(); rows(), tap(), choose() and the other helpers all read
	 * it.
	 */
	private Activity main;

	@Before
	public void setUp() throws Exception {
		// Each test starts from Host.reset(), and main is only set again once the test calls
		// open().
		Host.reset();
	}

	// Folders

	@Test
	public void browseFoldersAndGoBackUp() throws Exception {
		open();
		addFolder("Alpha");
		tap("Alpha");
		addFolder("Beta");
		tap("Beta");
		// Inside Beta the list is empty, while the path bar still shows both folder names.
		assertEquals(list(), rows());
		assertTrue(Host.shows(main, "Alpha") && Host.shows(main, "Beta"));

		// The path bar's button for Alpha goes up one level; Back goes up to the root.
		Host.click(main, "Alpha");
		// The path bar button for Alpha leaves Alpha as the current folder, so its one child,
		// Beta, is listed.
		assertEquals(list("Beta"), rows());
		main.onBackPressed();
		// Runs the queued main-looper work so the list has redrawn for the parent folder before
		// rows() reads it.
		Host.idle();
		assertEquals(list("Alpha"), rows());
		assertFalse(Host.shows(main, "Beta"));

		// At the root, Back warns first; a second Back within 5 s closes the session.
		main.onBackPressed();
		// At the root the first Back only shows the warning toast and leaves the screen and the
		// session open.
		assertEquals(main.getString(R.string.exit_on_back_warning), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		assertTrue(sessionOpen());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		// The session closes on other threads, so this polls for up to 10 s instead of checking
		// once.
		assertTrue(Host.await(() -> !sessionOpen(), 10000));
	}

	@Test
	public void pathBarStartedInAFolderGoesToTheRoot() {
		SimplePathBar bar = new SimplePathBar(RuntimeEnvironment.getApplication());
		// The bar starts inside a folder, not at the root.
		bar.setInitialDirectory(VaultItem.createFolder("5", "", "Alpha"));
		// Changing to the root from that start must succeed, and the root is then current; its id
		// is checked as the empty string.
		assertTrue(bar.cd(VaultItem.createRootFolder()));
		assertEquals("", bar.getCurrentDirectory().getId());
	}

	@Test
	public void addRenameAndDeleteFolder() throws Exception {
		open();
		addFolder("Letters");
		// The vault's own record, which later renames change in place, so the same reference is
		// read again in the waits below.
		Vault.Item letters = item("Letters");
		assertTrue(letters.folder);

		tap("Letters");
		addMenu(R.string.rename_folder);
		type(R.id.etRenameFolderName, "Mail");
		Host.click(main, R.id.btnSaveRenameFolderName);
		// Waits for both the vault record and the screen, since the rename reaches them at
		// different times.
		assertTrue(Host.await(() -> "Mail".equals(letters.name) && Host.shows(main, "Mail"), 10000));

		addMenu(R.string.delete_folder);
		Host.click(main, main.getString(R.string.simple_confirm_yes_button));
		// Deleting the only folder leaves the account with no items and brings back the
		// empty-locker message.
		assertTrue(Host.await(() -> account().items.isEmpty() && Host.shows(main, "Your locker is empty."), 10000));
	}

	@Test
	public void folderNameThatExistsIsRefused() throws Exception {
		open();
		addFolder("Tax");
		addMenu(R.string.add_new_folder);
		// Differs from "Tax" only in case, so the name check must ignore case.
		type(R.id.etFolderName, "tax");
		Host.click(main, R.id.btnSaveFolderName);
		assertTrue(Host.await(() -> Host.shows(main, main.getString(R.string.folder_name_exists_retry)), 10000));
		// The refused name added nothing: the vault still holds the single folder.
		assertEquals(1, account().items.size());
	}

	// Refresh and search

	@Test
	public void refreshShowsWhatTheVaultHoldsNow() throws Exception {
		open();
		addFolder("Old");
		// Another device renames the folder in the vault.
		item("Old").name = "New";
		// Refresh must read the folder list from the vault again; a cached list would still say
		// "Old".
		actionItem(R.id.file_refresh).performClick();
		assertTrue(Host.await(() -> rows().equals(list("New")) && !busy(), 10000));
	}

	@Test
	public void searchFileNames() throws Exception {
		open();
		addFolder("Receipts");
		addFolder("Recipes");
		addFolder("Travel");
		actionItem(R.id.file_search).performClick();
		Host.idle();
		// The search text field belongs to ActionBarSherlock's search view and is found by its id
		// in the decor view.
		EditText query = (EditText) main.getWindow().getDecorView().findViewById(com.actionbarsherlock.R.id.abs__search_src_text);
		query.setText("rec");
		Host.idle();
		// "rec" matches both names, which start with "Rec", and leaves "Travel" out, so the filter
		// ignores case.
		assertEquals(list("Receipts", "Recipes"), rows());
		assertTrue(Host.shows(main, main.getString(R.string.search_results_header)));
		query.setText("zzz");
		Host.idle();
		assertEquals(list(), rows());
		assertTrue(Host.shows(main, main.getString(R.string.no_search_results)));
	}

	// Uploads

	@Test
	public void uploadDocument() throws Exception {
		open();
		// 1 << 20 is 1,048,576 bytes, large enough for the transfer to run over several looper
		// tasks.
		byte[] bytes = bytes(1 << 20);
		addMenu(R.string.add_new_document);
		// Peeked, not taken, so the started intent stays queued for Host.answer to reply to.
		ShadowActivity.IntentForResult chooser = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(6384, chooser.requestCode);
		// The started intent is a chooser that wraps the ACTION_GET_CONTENT request in its
		// EXTRA_INTENT extra.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Host.answer(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document("report.pdf", bytes))));
		assertTrue(Host.shows(main, main.getString(R.string.choose_security_level_prompt)));
		Host.click(main, R.id.high_security_level);
		// The save button is clicked directly, and seenOnTheWay then steps the following looper
		// tasks one at a time, so the progress text can be caught while it briefly shows.
		view(R.id.btnSaveSecurityLevel).performClick();
		assertTrue(seenOnTheWay(main.getString(R.string.transfer_in_progress), () -> listed("report.pdf")));
		Vault.Item stored = item("report.pdf");
		assertEquals("High", stored.trust);
		// A PDF is stored with the general type OTHER, not a type of its own.
		assertEquals("OTHER", stored.type);
		assertArrayEquals(bytes, plain(stored));
	}

	@Test
	public void uploadCountsOnlyOnceTheVaultTakesItAfterThePin() throws Exception {
		// Adds UploadFileComplete to the calls the vault makes the user confirm with the PIN; the
		// finally block restores the list to its other two calls.
		StandIns.start().setVerifiedCalls("DownloadFile", "RequestAddDelegate", "UploadFileComplete");
		try {
			open();
			addMenu(R.string.add_new_document);
			Host.answer(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document("will.pdf", bytes(800)))));
			Host.click(main, R.id.high_security_level);
			Host.click(main, R.id.btnSaveSecurityLevel);
			// The PIN capture screen opens before the vault will complete the upload.
			Activity capture = Journeys.awaitNext(main);
			assertEquals(CaptureActivity.class, capture.getClass());
			// The vault has not taken the upload yet: the app keeps it pending, out of its lists.
			assertFalse(kept("will.pdf"));
			Journeys.pin(capture, PIN);
			// After the PIN both the list and the app's own store hold the file.
			assertTrue(Host.await(() -> listed("will.pdf") && kept("will.pdf"), 10000));
		} finally {
			StandIns.start().setVerifiedCalls("DownloadFile", "RequestAddDelegate");
		}
	}

	@Test
	public void cancelledSecurityLevelUploadsNothing() throws Exception {
		open();
		addMenu(R.string.add_new_document);
		Host.answer(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document("draft.doc", bytes(100)))));
		Host.click(main, R.id.btnCancelSecurityLevel);
		assertFalse(Host.shows(main, main.getString(R.string.choose_security_level_prompt)));
		// Time for an upload that should not have started to reach the vault.
		Host.await(() -> false, 1000);
		assertTrue(account().items.isEmpty());
		assertEquals(list(), rows());
	}

	@Test
	public void documentOnARemovableVolumeGoesOnToTheSecurityLevel() throws Exception {
		// Registers a documents provider under the external-storage authority, so a document URI
		// on that authority resolves.
		ResolveInfo storage = new ResolveInfo();
		storage.providerInfo = new ProviderInfo();
		storage.providerInfo.authority = "com.android.externalstorage.documents";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), storage);
		open();
		addMenu(R.string.add_new_document);
		Host.answer(main, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(storage.providerInfo.authority, "1A2B-3C4D:card.pdf")));
		assertTrue(Host.shows(main, main.getString(R.string.choose_security_level_prompt)));
	}

	@Test
	public void uploadPhoto() throws Exception {
		// Registers MediaStoreProvider so the camera intent's media-store call gets an answer.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		open();
		addMenu(R.string.add_new_photo);
		ShadowActivity.IntentForResult camera = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(6386, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera writes its picture where the app asked.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a real JPEG where the camera was told to, since the app reads its picture from
		// that file.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			// 64 by 48 pixels; the width is checked again after the round trip through the vault.
			Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.BLUE);
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The camera result carries no data intent; the app takes the picture from the output file
		// it asked for.
		Host.answer(main, Activity.RESULT_OK, null);
		assertTrue(Host.shows(main, main.getString(R.string.name_your_photo_title)));
		type(R.id.etPhotoName, "Beach");
		Host.click(main, R.id.btnSavePhotoName);
		assertTrue(Host.shows(main, main.getString(R.string.choose_security_level_prompt)));
		// The high level is not picked here, so the stored trust is the default, Low.
		Host.click(main, R.id.btnSaveSecurityLevel);
		// The name typed was "Beach"; the app adds the .jpg extension.
		assertTrue(Host.await(() -> listed("Beach.jpg"), 10000));
		Vault.Item stored = item("Beach.jpg");
		assertEquals("PHOTO", stored.type);
		assertEquals("Low", stored.trust);
		byte[] jpeg = plain(stored);
		// Decoding the decrypted bytes back to a 64-pixel-wide bitmap shows the stored file is the
		// whole picture.
		assertEquals(64, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
	}

	@Test
	public void copyOfAPendingUploadStaysPending() {
		VaultItem pending = VaultItem.createItem("7", "", "draft.pdf", VaultItem.TYPE_OTHER, 10, VaultItem.TRUST_LOW);
		pending.setState(VaultItem.STATE_UPLOAD_PENDING);
		// The copy constructor keeps the pending state, so the copy is not verified.
		assertFalse(new VaultItem(pending).isVerified());
	}

	// Notes

	@Test
	public void writeNoteAndEditItLater() throws Exception {
		open();
		addMenu(R.string.add_new_note);
		// The note editor opens as its own activity.
		Activity note = Host.next(main);
		((EditText) note.findViewById(R.id.etNoteContent)).setText("Buy milk");
		// The content is saved first, then the name dialog, then the security level.
		Host.click(note, R.id.btnSaveNoteData);
		type(note, R.id.etNoteName, "Shopping");
		Host.click(note, R.id.btnSaveNoteName);
		Host.click(note, R.id.btnSaveSecurityLevel);
		assertTrue(Host.await(note::isFinishing, 10000));
		// Returns to the main screen so its list can be checked.
		Host.back(note);
		assertTrue(Host.await(() -> listed("Shopping"), 10000));
		assertEquals("NOTE", item("Shopping").type);
		assertEquals("Buy milk", new String(plain(item("Shopping")), "UTF-8"));

		// Opening an existing note brings its text back into the editor.
		fileMenu("Shopping", R.string.item_open);
		Activity editor = Journeys.awaitNext(main);
		EditText text = (EditText) editor.findViewById(R.id.etNoteContent);
		assertEquals("Buy milk", text.getText().toString());
		text.setText("Buy milk and eggs");
		Host.click(editor, R.id.btnSaveNoteData);
		// Saving an edit of an existing note asks for no name or level again and closes the
		// editor.
		assertTrue(Host.await(editor::isFinishing, 10000));
		Host.back(editor);
		// The vault's copy now holds the edited text.
		assertEquals("Buy milk and eggs", new String(plain(item("Shopping")), "UTF-8"));
	}

	@Test
	public void noteTransferThatFailsTakesItsProgressAway() throws Exception {
		open();
		addMenu(R.string.add_new_note);
		NoteActivity note = (NoteActivity) Host.next(main);
		// Calls the progress callback directly, as a transfer would, to raise the progress dialog.
		note.vaultTransferProgress(0, 0.4);
		Host.idle();
		assertTrue(Host.shows(note, note.getString(R.string.transfer_in_progress)));
		// The error callback must remove the progress dialog that the earlier call raised.
		note.vaultError(new IXError(839));
		Host.idle();
		assertFalse(Host.shows(note, note.getString(R.string.transfer_in_progress)));
	}

	// Opening

	@Test
	public void openTextImageAndOtherFiles() throws Exception {
		open();
		// Low trust, so opening needs no PIN.
		upload(document("readme.txt", "Hello vault".getBytes("UTF-8")), false);
		fileMenu("readme.txt", R.string.item_open);
		Activity text = Journeys.awaitNext(main);
		assertEquals(TextViewActivity.class, text.getClass());
		assertTrue(Host.shows(text, "Hello vault"));
		// The viewer is finished and backed out of before the next upload starts from the main
		// screen.
		text.finish();
		Host.back(text);

		// A 30 by 20 PNG; the width is checked on the full-screen view.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		upload(document("flower.png", png.toByteArray()), false);
		fileMenu("flower.png", R.string.item_open);
		Activity image = Journeys.awaitNext(main);
		assertEquals(FullScreenViewActivity.class, image.getClass());
		Drawable shown = ((ImageView) image.findViewById(R.id.imgDisplay)).getDrawable();
		assertEquals(30, ((BitmapDrawable) shown).getBitmap().getWidth());
		image.finish();
		Host.back(image);

		// 3000 random bytes with a .pdf name, a type the app hands to another app.
		byte[] bytes = bytes(3000);
		upload(document("plan.pdf", bytes), false);
		fileMenu("plan.pdf", R.string.item_open);
		// Files opened outside the app are confirmed first.
		Host.click(main, main.getString(R.string.simple_confirm_continue_button));
		// The view intent is started only after the file is fetched and decrypted, so this polls
		// for it.
		assertTrue(Host.await(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The file the intent points at holds the original plain bytes.
		assertArrayEquals(bytes, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}

	@Test
	public void highTrustFileAsksForThePinFirst() throws Exception {
		open();
		upload(document("secret.txt", "For my eyes".getBytes("UTF-8")), true);
		fileMenu("secret.txt", R.string.item_open);
		// A High-trust file brings up the PIN capture screen before any viewer.
		Activity capture = Journeys.awaitNext(main);
		assertEquals(CaptureActivity.class, capture.getClass());
		Journeys.pin(capture, PIN);
		Activity text = Journeys.awaitNext(main);
		assertEquals(TextViewActivity.class, text.getClass());
		assertTrue(Host.shows(text, "For my eyes"));
	}

	@Test
	public void menuPickOfAnotherKindOfMenuIsLeftToOthers() throws Exception {
		open();
		// A menu item with the file_open id but with a menu info of some other kind.
		android.view.MenuItem pick = new RoboMenuItem(R.id.file_open) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new ContextMenu.ContextMenuInfo() {
				};
			}
		};
		// The list fragment does not handle it and returns false, so other handlers may.
		assertFalse(files().onContextItemSelected(pick));
	}

	@Test
	public void callbacksStillQueuedAtTeardownAreDropped() throws Exception {
		open();
		// Reads the screen's private listener field by reflection.
		Field field = MainFileNavActivity.class.getDeclaredField("mainFileNavVaultListener");
		field.setAccessible(true);
		MainFileNavVaultListener listener = (MainFileNavVaultListener) field.get(main);
		VaultItem file = VaultItem.createItem("9", "", "late.pdf", VaultItem.TYPE_OTHER, 10, VaultItem.TRUST_LOW);
		// Two upload callbacks are queued before the listener's references are cleared.
		listener.vaultFileUploaded(file);
		listener.vaultFileUploaded(file);
		listener.clearReferences();
		// Running the queue after clearReferences must add no rows.
		Host.idle();
		assertEquals(list(), rows());
	}

	// Download, rename, move, delete

	@Test
	public void downloadFile() throws Exception {
		open();
		byte[] bytes = bytes(20000);
		upload(document("scan.pdf", bytes), false);
		fileMenu("scan.pdf", R.string.item_download);
		Host.click(main, main.getString(R.string.simple_confirm_continue_button));
		// Downloads land in the public Downloads folder under the file's own name.
		File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "scan.pdf");
		// Waits for the file and for the busy indicator to go away, so the file is complete before
		// it is read.
		assertTrue(Host.await(() -> downloaded.isFile() && !busy(), 10000));
		assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
	}

	@Test
	public void renameMoveAndDeleteFile() throws Exception {
		open();
		addFolder("Archive");
		upload(document("old.pdf", bytes(500)), false);
		Vault.Item stored = item("old.pdf");

		fileMenu("old.pdf", R.string.item_rename);
		type(R.id.etRenameFileName, "new.pdf");
		Host.click(main, R.id.btnSaveRenameFileName);
		// Both the list and the vault record show the new name.
		assertTrue(Host.await(() -> listed("new.pdf") && "new.pdf".equals(stored.name), 10000));

		fileMenu("new.pdf", R.string.item_move);
		// Move mode shows a move-here button while the user picks a folder.
		assertTrue(Host.shows(main, main.getString(R.string.move_here_button)));
		tap("Archive");
		Host.click(main, R.id.btnConfirmMoveFile);
		// The vault record's parent is now Archive's id, and the file is listed in Archive.
		assertTrue(Host.await(() -> item("Archive").id.equals(stored.parent) && listed("new.pdf"), 10000));
		assertFalse(Host.shows(main, main.getString(R.string.move_here_button)));

		fileMenu("new.pdf", R.string.item_delete);
		Host.click(main, main.getString(R.string.simple_confirm_yes_button));
		// The vault no longer holds the file, the folder shows no rows, and no transfer is still
		// running.
		assertTrue(Host.await(() -> item("new.pdf") == null && rows().isEmpty() && !busy(), 10000));
	}

	// Steps

	/** A new vault, this device enrolled, its (empty) file list on screen. */
	private void open() throws Exception {
		main = Journeys.newVault(PIN);
		// Up to 20 s for enrollment and the first load; on failure the message lists the texts on
		// screen.
		assertTrue("not open: " + Host.texts(main), Host.await(() -> Host.shows(main, "Your locker is empty.") && !busy(), 20000));
	}

	/** Whether the app's own store lists the file, verified, in the vault's root folder. */
	private boolean kept(String name) {
		// Reads only the root folder from the app's own store.
		for (Object item : VaultStoreFactory.getVaultStore(main).getFileList(VaultItem.createRootFolder())) {
			if (name.equals(((VaultItem) item).getName())) {
				return true;
			}
		}
		return false;
	}

	/** Whether a busy indicator shows. */
	private boolean busy() {
		// The busy indicator is the fragment added with the tag "loadingDialog".
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("loadingDialog") != null;
	}

	private void addFolder(String name) {
		// The count before the add, so the wait below also fails if a second row appears.
		int before = rows().size();
		addMenu(R.string.add_new_folder);
		type(R.id.etFolderName, name);
		Host.click(main, R.id.btnSaveFolderName);
		assertTrue(name + " not listed: " + Host.texts(main), Host.await(() -> rows().contains(name) && rows().size() == before + 1, 10000));
	}

	/** Taps the add button and picks an entry of the menu it opens. */
	private void addMenu(int title) {
		// The add button opens a context menu whose entries are picked by title.
		main.findViewById(R.id.add_action).performClick();
		Host.idle();
		choose(main.getString(title));
	}

	/** Taps a row of the file list: a folder opens, a file opens its menu. */
	private void tap(String name) {
		ListView list = files().getListView();
		int position = rows().indexOf(name);
		assertTrue(name + " not in " + rows(), position >= 0);
		// getChildAt counts only the rows on screen, so the position is offset by the first
		// visible one: position 5 with row 3 first on screen is child 2.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		Host.idle();
	}

	/** Taps a file's row and picks an entry of its menu. */
	private void fileMenu(String name, int title) {
		tap(name);
		choose(main.getString(title));
	}

	/** Picks the entry with this title in the context menu on display. */
	private void choose(String title) {
		// Searches all the windows the process holds, since the context menu is a window of its
		// own.
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		for (String name : global.getViewRootNames()) {
			View root = global.getRootView(name);
			// Only a shown window whose name has this prefix is searched, and the first such
			// window decides.
			if (name.startsWith("AtchDlg:") && root.isShown()) {
				ListView menu = find(root, ListView.class);
				for (int i = 0; i < menu.getCount(); i++) {
					// getTitle returns a CharSequence, so it is turned into a String before
					// comparing.
					if (title.equals(String.valueOf(((android.view.MenuItem) menu.getItemAtPosition(i)).getTitle()))) {
						menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
						Host.idle();
						return;
					}
				}
				// A menu that lacks the title fails at once rather than looking in other windows.
				throw new AssertionError("no " + title + " in the menu");
			}
		}
		throw new AssertionError("no menu on display");
	}

	/** Picks a document to upload with the chooser, gives it a security level and waits until it is listed. */
	private void upload(File document, boolean high) {
		addMenu(R.string.add_new_document);
		Host.answer(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
		if (high) {
			Host.click(main, R.id.high_security_level);
		}
		Host.click(main, R.id.btnSaveSecurityLevel);
		// On failure the message lists the texts on screen.
		assertTrue(document.getName() + " not uploaded: " + Host.texts(main), Host.await(() -> listed(document.getName()), 10000));
	}

	/** Whether the list shows the file (or folder) and the vault keeps it, verified, and no busy indicator shows. */
	private boolean listed(String name) {
		Vault.Item stored = item(name);
		// Folders count as soon as they exist; files count only once their vault state is
		// VERIFIED.
		return rows().contains(name) && stored != null && (stored.folder || "VERIFIED".equals(stored.state)) && !busy();
	}

	/**
	 * Runs the main looper one task at a time until the condition holds, and tells whether the
	 * screen showed the text on the way (a progress dialog shows only while the transfer runs).
	 */
	private boolean seenOnTheWay(String text, BooleanSupplier done) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		boolean seen = false;
		// A 20 s deadline, checked on each turn of the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("not done: " + Host.texts(main), System.currentTimeMillis() < end);
			// When the looper has nothing queued, a short sleep lets background threads post their
			// work.
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
				// Checked after each task, since the progress text can appear and go again within
				// a few tasks.
				seen |= Host.shows(main, text);
			}
		}
		return seen;
	}

	/** A file in the device's documents folder. */
	private static File document(String name, byte[] bytes) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		// The folder may already exist; the result of mkdirs is not checked.
		dir.mkdirs();
		File file = new File(dir, name);
		// Overwrites any file of that name left from earlier.
		Files.write(file.toPath(), bytes);
		return file;
	}

	private static byte[] bytes(int length) {
		byte[] bytes = new byte[length];
		// Seeded with the length, so the same length gives the same bytes on every run.
		new Random(length).nextBytes(bytes);
		return bytes;
	}

	private void type(int id, String text) {
		type(main, id, text);
	}

	/** The action bar's button for the options menu item with this id. */
	private View actionItem(int id) {
		// Collects the whole view tree of the window, since action buttons sit deep inside the
		// action bar.
		List<View> views = new ArrayList<View>();
		all(main.getWindow().getDecorView(), views);
		for (View view : views) {
			// Matches on the menu item's id behind each action button.
			if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData().getItemId() == id) {
				return view;
			}
		}
		throw new AssertionError("no action item " + id);
	}

	private static void all(View view, List<View> views) {
		// Adds the view before its children, walking depth-first.
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}

	/** The view with this id in the main screen's windows (its dialogs first). */
	private View view(int id) {
		List<View> roots = Host.windows(main);
		// Searches from the last window back to the first, so a dialog on top is found before the
		// screen under it.
		for (int i = roots.size() - 1; i >= 0; i--) {
			View view = roots.get(i).findViewById(id);
			if (view != null) {
				return view;
			}
		}
		throw new AssertionError("no view " + id + " on " + Host.texts(main));
	}

	private static void type(Activity screen, int id, String text) {
		// The first window holding the id wins; the view is cast to EditText.
		for (View root : Host.windows(screen)) {
			View field = root.findViewById(id);
			if (field != null) {
				((EditText) field).setText(text);
				return;
			}
		}
		throw new AssertionError("no field " + id + " on " + Host.texts(screen));
	}

	/** The names the file list shows, in order. */
	private List<String> rows() {
		ListView list = files().getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// A null row is recorded as the string "null" by String.valueOf.
			names.add(String.valueOf(list.getItemAtPosition(i) == null ? null : ((VaultItem) list.getItemAtPosition(i)).getName()));
		}
		return names;
	}

	private VaultXListFragment files() {
		// The first VaultXListFragment among the screen's fragments.
		for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
			if (fragment instanceof VaultXListFragment) {
				return (VaultXListFragment) fragment;
			}
		}
		throw new AssertionError("no file list");
	}

	/**
	 * Depth-first; returns null when no view in the tree has the type.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static List<String> list(String... names) {
		// Fixed-size list; it compares equal to rows() when the elements match in order.
		return Arrays.asList(names);
	}

	// What the stand-ins keep

	private Vault.Account account() {
		try {
			// The vault account is looked up by the "user.code" the app saved in its settings.
			return StandIns.start().vault().account(new Settings(main).getString("user.code"));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private Vault.Item item(String name) {
		// The first item with exactly this name, or null.
		for (Vault.Item i : account().items.values()) {
			if (name.equals(i.name)) {
				return i;
			}
		}
		return null;
	}

	/** The file's content as the vault's file store keeps it, decrypted with the file's key. */
	private static byte[] plain(Vault.Item file) throws Exception {
		// The blob starts with a 16-byte IV and continues with the ciphertext.
		byte[] blob = StandIns.start().vault().blob(file.id);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The file's AES key is kept in the vault record as Base64.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(file.key), "AES"), new IvParameterSpec(blob, 0, 16));
		// PKCS5 padding always adds 1 to 16 bytes, so the 1 MiB upload would be a blob of 16 +
		// 1,048,592 bytes that decrypts back to 1,048,576.
		return cipher.doFinal(blob, 16, blob.length - 16);
	}

	/** Whether the vault stand-in holds a live session of this vault. */
	private boolean sessionOpen() {
		try {
			Vault vault = StandIns.start().vault();
			// The sessions map is private to Vault and is read by reflection.
			Field sessions = Vault.class.getDeclaredField("sessions");
			sessions.setAccessible(true);
			// The StandIns instance's monitor is held while the map's values are read.
			synchronized (StandIns.start()) {
				for (Object session : ((Map<?, ?>) sessions.get(vault)).values()) {
					Field account = session.getClass().getDeclaredField("account");
					account.setAccessible(true);
					// Compared by identity with this test's account object.
					if (account.get(session) == account()) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The device's media store, as far as the camera intent takes it: on Android 11 and later the
	 * system asks it to scan the file:// output of an app that targets an older API, and it answers
	 * with the file's own URI, so the camera writes where the app asked (as on the devices the app
	 * was made for). It holds no pictures.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// No rows are ever held, so queries return no cursor.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
