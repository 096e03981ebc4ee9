/*
 * Declares the local store of vault items. It covers folder listings and searches, parent lookup,
 * name clash checks, per-folder stats, item updates and deletion, and temporary files holding raw
 * bytes.
 */
package com.qualevik.vaultx.api;

import java.io.IOException;
import java.util.Vector;

public interface VaultCache {

	public abstract String getTempFileDirectory();

	public abstract String createTempFileWithContent(byte[] b)
			throws IOException;

	public abstract DirStats getDirStats(VaultItem folder);

	/**
	 * Listings come back as untyped Vectors. foldersOnly narrows a folder's listing.
	 */
	public abstract Vector getItems(VaultItem folder, boolean foldersOnly);

	public abstract Vector getItems(String query);

	public abstract VaultItem getParent(VaultItem item);

	public abstract boolean checkIfNameExists(String name, String type,
			String parentId);

	public abstract void deleteLocalFile(VaultItem vaultItem);

	public abstract void update(VaultItem updatedItem);

	public abstract void update(Vector items);

	public abstract void delete(VaultItem item);

	public abstract void clear();

}
