/*
 * Keeps the local index of vault items in a database through DatabaseHelper, alongside a few local
 * file tasks: temp files in the app cache, deleting photo copies and clearing caches. Most methods
 * forward straight to the helper. getItems(String) turns search text into an SQL LIKE pattern, and
 * getDirStats walks the folder tree recursively.
 */
package com.qualevik.identityx.model.impl;

import android.content.Context;
import android.database.SQLException;

import com.qualevik.identityx.api.platform.Files;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.vaultx.api.DirStats;
import com.qualevik.vaultx.api.VaultCache;
import com.qualevik.vaultx.api.VaultItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class VaultStoreCache implements VaultCache
{
	private DatabaseHelper dbHelper;
	private Context context;
	
	public VaultStoreCache(Context context) throws SQLException
	{
		this.context = context;
		dbHelper = new DatabaseHelper(context);
	}
	
	public void delete(VaultItem file)
	{
		dbHelper.deleteItem(file);
	}
	
	public void update(Vector files)
	{
		dbHelper.updateItems(files);
	}
	
	public void update(VaultItem file)
	{
		dbHelper.updateItem(file);
	}
	
	public Vector getItems(VaultItem folder, boolean foldersOnly)
	{
		return dbHelper.getItems(folder, foldersOnly);
	}
	
	/**
	 * A null query returns null. For example "cat" becomes "%cat%" and "*.jp?" becomes "%.jp_".
	 */
	public Vector getItems(String query)
	{
		if (query == null)
			return null;
		
		// Without glob wildcards, match as a substring; otherwise turn the glob wildcards into SQL LIKE ones
		if (query.indexOf('*') == -1 && query.indexOf('?') == -1)
			query = "%" + query + "%";
		else
			query = query.replace('*', '%').replace('?', '_');

		return dbHelper.getItems(query);
	}
	
	public boolean checkIfNameExists(String name, String type, String parentId)
	{
		return dbHelper.checkIfNameExists(name, type, parentId);
	}	

	/**
	 * Depth-first sum in which folders contribute only their descendants, not themselves. For
	 * example, a 10-byte file plus a subfolder holding two 5-byte files gives size 20 and count 3.
	 */
	public DirStats getDirStats(VaultItem folder)
	{
		ArrayList<VaultItem> nodeList = getArrayList(folder);

		DirStats stats = new DirStats();
		for (VaultItem node : nodeList) 
		{
			if (node.isFolder()) 
			{
				DirStats sub = getDirStats(node);
				stats.size += sub.size;
				stats.count += sub.count;
			} 
			else 
			{
				stats.size += node.getSize();
				stats.count++;
			}
		}
		return stats;
	}	
	
	private ArrayList<VaultItem> getArrayList(VaultItem parent)
	{
		Vector children = getItems(parent, false);
		return new ArrayList<VaultItem>(children);
	}

	public VaultItem getParent(VaultItem item)
	{
		// Looks up the item's folder id, so the result is the parent folder's record.
		if (item == null)
			return null;
		else
			return dbHelper.getItem(item.getFolder());			
	}
	

	/**
	 * Returns the absolute path of a new "vault" temp file in the internal cache, left empty when
	 * data is null. Other errors are logged and null is returned, while a failure on close
	 * propagates as IOException.
	 */
	public String createTempFileWithContent(byte[] data) throws IOException 
	{
		String localPath = null;
		FileOutputStream fos = null;
		
		try 
		{	
			File cacheDirectory = context.getCacheDir();
			File file = File.createTempFile("vault", null, cacheDirectory);
			
			if (data != null) 
			{	
				fos = new FileOutputStream(file);
				fos.write(data);
				fos.flush();
			}
			localPath = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			Log.error(e.getMessage());
		}
		finally
		{
			if (fos != null)
				fos.close();
		}

		return localPath;
	}
	
	public String getTempFileDirectory() 
	{
		File directory = context.getExternalCacheDir();
		// The external cache can be unavailable, in which case null is returned.
		return directory != null ? directory.getAbsolutePath() : null;
	}
	
	public void deleteLocalFile(VaultItem item) 
	{ 
		// Photo items have an external copy, which is deleted here.
		if (VaultItem.TYPE_PHOTO.equals(item.getType()))
		{
			String path = item.getExternalPath();
			if (path != null)
			{
				File f = new File(path);
				f.delete();
			}
		}
	}

	@Override
	public void clear()
	{
		Files.clearCacheDirectories(this.context);
	}
}
