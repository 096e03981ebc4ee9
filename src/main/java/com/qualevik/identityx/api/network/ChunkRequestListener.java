/*
 * Receives metadata, such as successful block IDs, once no chunk remains pending.
 */
package com.qualevik.identityx.api.network;

import java.util.Hashtable;

public interface ChunkRequestListener {
	void chunkRequestsCompleted(Hashtable properties);
}
