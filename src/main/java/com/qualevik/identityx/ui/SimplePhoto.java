/*
 * Captures a photo through the system camera and returns a compressed copy. start creates a fixed
 * target file, records the display names of all gallery images, and launches the camera with that
 * file as output. After the camera returns, getImageFile calls processGallery, which may copy a
 * newly added gallery image over the target and removes that image's media store entry. It then
 * compresses the target into the cache directory and deletes it. Because the target and gallery
 * snapshot live in static fields, start and getImageFile must run in that order within one
 * process.
 */
package com.qualevik.identityx.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.qualevik.api.Helper;
import com.qualevik.identityx.api.util.Log;
import com.zenrivio.personallocker.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class SimplePhoto
{
	Activity activity;
	File imageFile;
	int actionCode;
    public static String sFilePath = "";
    public static ArrayList<String> galleryList = new ArrayList<String>();
    /**
     * Static, so start() and getImageFile() share the capture target (and the gallery list above)
     * across instances and across activity recreation within the process.
     */
    public static File currentFile =null; 
    public static Uri currentUri=null;

	public SimplePhoto(Activity activity)
	{
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * A separate capture path that records its file only in the instance field imageFile.
	 * getImageFile and processGallery work on currentFile, which this path does not set.
	 */
	public File startOld(int actionCode)
	{
		this.actionCode = actionCode;
		File file = null;

		try
		{
			// When no activity handles the capture intent, null is returned and nothing is
			// launched.
			if (!isIntentAvailable(MediaStore.ACTION_IMAGE_CAPTURE))
			{
				Log.error("No camera available");
			}
			else
			{
				// Get persistent file for storing the image
				imageFile = createImageFileForWriting();

				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
				// The result arrives later through the activity's onActivityResult with this
				// actionCode. The returned file stays empty until the camera writes it.
				activity.startActivityForResult(takePictureIntent, actionCode);
				file = imageFile;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.error("There was an error with creating the image in the file system: " + e);
		}

		return file;
	}

    public  void start(int actionCode) {
	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    createCurrentFile();
	    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentUri);
	    // The snapshot must be taken before the camera starts, so that processGallery can tell
	    // images added by this capture from older ones.
	    fillPhotoList();
	    activity.startActivityForResult(takePictureIntent, actionCode);		
    }
    
	/**
	 * Check if a particular type of intent is available
	 */
	public boolean isIntentAvailable(String intent)
	{
		final PackageManager packageManager = activity.getPackageManager();
		final Intent newIntent = new Intent(intent);
		List <ResolveInfo> list =
				packageManager.queryIntentActivities(newIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// MATCH_DEFAULT_ONLY limits matches to activities that accept the default category, the
		// ones an implicit startActivity would reach.
		return list.size() > 0;
	}

	/**
	 * Create a persistent file for the image to be written to
	 */
	private File createImageFileForWriting() throws IOException
	{
	    // The folder under external storage is named after the app's label. mkdir creates only
	    // that last level.
	    File imageDir = new File(Environment.getExternalStorageDirectory(), activity.getString(activity.getApplicationInfo().labelRes));
		if (!imageDir.exists())
		{
			imageDir.mkdir();
		}
		
	    File imageFile = new File(imageDir, "Captured" + ".jpg");
	    // Any earlier capture at this path is deleted, so a later length check reads 0 until the
	    // camera writes the new image.
	    imageFile.delete();
	    FileOutputStream fos = activity.openFileOutput("Captured.jpg", Context.MODE_PRIVATE);
	    fos.close();
	    imageFile = new File(imageDir, "Captured" + ".jpg");
	    return  imageFile;
	}

	/* Returns a compressed copy of the captured photo and deletes the original */
	public File getImageFile() throws IOException
	{
		processGallery();
		// Compresses at JPEG quality 100. When compress returns null, the original is still
		// deleted and null is returned.
		File compressedFile= compress(currentFile, 100);
		if(currentFile != null)
			currentFile.delete();
		return compressedFile;
	}
	
	private File compress(File file, int quality) throws IOException
	{
        OutputStream out = null;

        try {
            Bitmap bmp = Helper.decodeFile(file);

            // With a null suffix, createTempFile names the file vault plus generated characters
            // with a .tmp ending, inside the app cache directory.
            File compressedFile = File.createTempFile("vault", null, activity.getCacheDir());
            out = new FileOutputStream(compressedFile);

            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            return compressedFile;
        } catch (Error e) {
        	Log.error("SimplePhoto: " + e.getMessage());
            return null;
        } catch (Exception e) {
        	Log.error("SimplePhoto: " + e.getMessage());
            return null;
        }finally{
            if (out != null) {
                out.close();
            }
        }
	}			
	
	public void createCurrentFile() 
	{
		// Both fields are cleared first so that a failed creation leaves no value from an earlier
		// capture.
		currentFile= null;
		currentUri = null;
		try{
			currentFile = createImageFileForWriting();
		}catch (IOException e) {
			Log.error("Error creating file with exception: " + e);
		}
        currentUri = Uri.fromFile(currentFile);
	}

    private void fillPhotoList(){
    	Cursor cursor=null;
    	Uri uri;
    	String[] projection = new String[] {
				MediaStore.Images.Media.DISPLAY_NAME,};
		// Cleared each time so the snapshot reflects only the gallery at the moment this capture
		// starts.
		galleryList.clear();	    	
	    uri= MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
 	    if(uri!=null)
	    	cursor = activity.managedQuery(uri,projection, null, null, null);
	    if((cursor != null)&&(cursor.moveToFirst())) 
		{
	    	do
	    		galleryList.add(cursor.getString(0));
			while(cursor.moveToNext());
		}
	}

    /*
     * Finds the first gallery image that was not present before the capture,
     * copies it over the current file if that one is smaller, and removes the
     * image from the media store.
     */
    @SuppressWarnings("deprecation")
    public void processGallery(){
    	Cursor cursor=null;
    	Uri uri;
    	boolean found;
    	
    	// The projection order fixes the cursor columns: 0 is size, 1 display name, 2 data path, 3
    	// id.
    	String[] projection = new String[] {
				MediaStore.Images.Media.SIZE,
	    		MediaStore.Images.Media.DISPLAY_NAME,
	    		MediaStore.Images.Media.DATA,
	    		MediaStore.Images.Media._ID};
	    	
    	uri= MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    	if(currentFile==null)
    		return;
    	
    	// A missing or empty target has length 0, so the gallery is only searched when the camera
    	// wrote something to the target.
    	if(uri!=null&& currentFile.length()>0)
	    	cursor = getActivity().managedQuery(uri,projection, null, null, null);
	    if((cursor != null)&&(cursor.moveToFirst())) 
		{
	    	do
	    	{
	    		found=false;
	    		// Names match case-insensitively. An image counts as new only if no name from the
	    		// snapshot matches it.
	    		for (String name : galleryList)
	    		{
        			if (name.equalsIgnoreCase(cursor.getString(1))) 
        			{
        				found=true;
        				break;
        			}
        		}
	    		if(!found)
	    		{
	    			File galleryFile = new File(cursor.getString(2));
 					if(galleryFile.exists())
 					{
 						// The copy happens only when the gallery file is larger. With a 200 KB
 						// target and a 1.5 MB gallery image the target is replaced; with a 150 KB
 						// gallery image the target is kept.
 						if(currentFile.length()< cursor.getLong(0))
 	 					if(currentFile.delete())
 	 					{
 	 						try 
 	 						{
 	 							currentFile.createNewFile();
 	 							FileChannel source = null;
 	 							FileChannel destination = null;
 	 							try 
 	 							{							
 	 								source = new FileInputStream(galleryFile).getChannel();
 	 								destination = new FileOutputStream(currentFile).getChannel();
 	 								destination.transferFrom(source, 0, source.size());
 	 							} 
 	 							finally 
 	 							{
 	 								if (source != null) 
 	 									source.close();    								
 	 								if (destination != null) 
 	 									destination.close();
 	 							}    						
 	 						} 
 	 						catch (IOException e) {
 	 							Log.error(" error "+ activity.getString(R.string.error )+"exception "+ e);
 	 						}
 	 					}	
 					}
					ContentResolver cr = getActivity().getContentResolver();
				    // The media store row of the first new image is deleted whether or not it was
				    // copied, and the loop stops there, so at most one image is handled per call.
				    cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + cursor.getString(3), null);
					break;
	    		}
	    	}
			while(cursor.moveToNext());
		}
	}
}
