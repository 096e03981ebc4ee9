/*
 * Mutable holder for a folder's item count and total size.
 */
package com.qualevik.vaultx.api;

public class DirStats {
	public int count = 0;
	public long size = 0;
}
