package com.qualevik.identityx.api.util;

import java.io.DataInputStream;
import java.io.IOException;

/**
 *
 * @hide
 */
public class Streams
{
	private static final int BUFFER_SIZE = 32768;

	public static byte[] read(DataInputStream istream)
			throws IOException
	{
		// A length of -1 means read until end of stream.
		return read(istream, -1);
	}

	public static byte[] read(DataInputStream istream, int length)
			throws IOException
	{
		byte[] buffer;

		if (length == -1)
		{
			int len;
			int offset = 0;

			// Create initial buffer
			buffer = new byte[BUFFER_SIZE];

			while (true)
			{
				// Check if we need to grow the array to provide enough space to read.
				if (buffer.length < (offset + BUFFER_SIZE))
				{
					byte[] nbuff = new byte[offset + BUFFER_SIZE];
					System.arraycopy(buffer, 0, nbuff, 0, buffer.length);
					buffer = nbuff;
				}
				if ((len = istream.read(buffer, offset, BUFFER_SIZE)) == -1)
				{
					break;
				}
				offset += len;
			}

			// Trim down to fit received data.
			if (offset < buffer.length)
			{
				byte[] nbuff = new byte[offset];
				System.arraycopy(buffer, 0, nbuff, 0, offset);
				buffer = nbuff;
			}
		}
		else
		{
			// readFully blocks until exactly length bytes arrive, or throws at end of stream.
			buffer = new byte[length];
			istream.readFully(buffer);
		}

		return buffer;
	}
}
