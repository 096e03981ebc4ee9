package com.qualevik.identityx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.qualevik.vaultx.FilesTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The photo the file screen's "add photo" takes: SimplePhoto starts the camera app and takes its
 * picture back, reconciling the copy the camera app puts in the gallery (the device's media store).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimplePhotoTest {

	@Before
	public void setUp() {
		Gallery.images.clear();
		Gallery.deleted.clear();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	@Test
	public void theCameraPictureIsKeptWhenTheScreenWasRecreatedMeanwhile() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		File holiday = jpeg(new File(screen.getCacheDir(), "holiday.jpg"), 800); // an older photo, larger
		Gallery.images.add(new Object[] {holiday.length(), "holiday.jpg", holiday.getPath(), 1});
		new SimplePhoto(screen).start(1);
		// the camera app writes the picture and its gallery copy while the screen is recreated
		jpeg(SimplePhoto.currentFile, 320);
		File copy = jpeg(new File(screen.getCacheDir(), "IMG_0002.jpg"), 320);
		Gallery.images.add(new Object[] {copy.length(), "IMG_0002.jpg", copy.getPath(), 2});
		Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
		File photo = new SimplePhoto(recreated).getImageFile();
		assertEquals(320, BitmapFactory.decodeFile(photo.getPath()).getWidth());
		assertEquals(Arrays.asList(MediaStore.Images.Media._ID + "=2"), Gallery.deleted);
	}

	@Test
	public void aPictureComingBackAfterTheAppRestartedIsNoneInsteadOfACrash() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		SimplePhoto.currentFile = null; // a new process: the capture target was not kept
		assertNull(new SimplePhoto(screen).getImageFile());
	}

	/** A picture of that width (4:3) written to the file as a JPEG. */
	private static File jpeg(File file, int width) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The media store (as the file jobs' test has it) with the gallery's pictures: size, name, path, id. */
	public static class Gallery extends FilesTest.MediaStoreProvider {
		static final List<Object[]> images = new ArrayList<Object[]>();
		static final List<String> deleted = new ArrayList<String>();
		private static final List<String> COLUMNS = Arrays.asList(MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] image : images) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					row[i] = image[COLUMNS.indexOf(projection[i])];
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			deleted.add(selection);
			return 1;
		}
	}
}
