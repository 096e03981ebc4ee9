package com.qualevik.api;

import com.qualevik.identityx.CancelEnabled;
import com.qualevik.vaultx.api.VaultTransferListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

/**
 * A file request body that reports upload progress (type 0) to the listener and stops with the
 * owner's UserCancelTransferException as soon as the owner is asked to cancel.
 */
public class FileEntityWithProgress extends FileEntity {

	private static final int BUFFER_SIZE = 32768;

	private final VaultTransferListener listener;
	private final CancelEnabled owner;

	@SuppressWarnings("deprecation")
	public FileEntityWithProgress(File file, String contentType, VaultTransferListener listener, CancelEnabled owner) {
		super(file, contentType);
		this.listener = listener;
		this.owner = owner;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		if (outstream == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		long length = this.file.length();
		InputStream instream = new FileInputStream(this.file);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			long sent = 0;
			int count;
			while ((count = instream.read(buffer)) != -1) {
				if (owner != null && owner.isCancelTransferRequested()) {
					throw owner.new UserCancelTransferException();
				}
				outstream.write(buffer, 0, count);
				sent += count;
				if (listener != null && length > 0) {
					listener.vaultTransferProgress(0, (double)sent / (double)length);
				}
			}
			outstream.flush();
		} finally {
			instream.close();
		}
	}
}
