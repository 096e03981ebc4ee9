/*
 * Static HTTP and network helpers. get reads a whole URL response into memory and returns null on
 * any failure. put streams a file as a PUT body, and logs and rethrows errors. getIPAddress
 * returns the first non-loopback IPv4 address found on the device's interfaces, or "" if there is
 * none.
 */
package com.qualevik.api;

import com.qualevik.identityx.api.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class Http {

	/**
	 * Size of each copy chunk; it places no limit on the total size.
	 */
	private static final int BUFFER_SIZE = 1024;

	public static byte [] get(String urlStr) throws IOException {

		BufferedInputStream in = null;
		ByteArrayOutputStream out = null;

		try {
			in = new BufferedInputStream(new URL(urlStr).openStream());
			out = new ByteArrayOutputStream();

			byte[] buf = new byte[BUFFER_SIZE];
			int n = 0;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();

		} catch (Exception ex) {
			// Any failure, including a malformed URL, is logged and ends in a null return. Only
			// errors from close escape the method.
			Log.error(ex.getMessage());
		} finally {
			if (in != null) in.close();
			if (out != null) out.close();
		}

		return null;
	}

	/**
	 * Sends the file as a PUT body and waits for the reply. Failures while connecting or writing
	 * are logged and thrown.
	 */
	public static void put(String urlStr, File file)
			throws MalformedURLException, IOException {

		HttpURLConnection conn = null;
		BufferedInputStream fin = null;
		BufferedOutputStream out = null;

		// A malformed URL throws here, before the try, so it is not logged.
		URL url = new URL(urlStr);
		conn = (HttpURLConnection) url.openConnection();

		try {
			conn.setDoOutput(true);
			// Fixes the body length ahead of sending. The bytes written must equal file.length().
			conn.setFixedLengthStreamingMode((int) file.length());
			conn.setRequestMethod("PUT");

			out = new BufferedOutputStream(conn.getOutputStream());
			fin = new BufferedInputStream(new FileInputStream(file));

			byte[] buf = new byte[BUFFER_SIZE];
			int n = 0;
			while ((n = fin.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.flush();
			// Waits for the server's reply; the status value is not used, so the method returns
			// normally whatever status comes back.
			conn.getResponseCode();
		} catch (Exception ex) {
			Log.error(ex.getLocalizedMessage());
			throw ex;
		} finally {
			if (out != null) out.close();
			if (fin != null) fin.close();
			// Runs on success and on failure, so the connection is always released once opened.
			conn.disconnect();
		}
	}

	public static String getIPAddress() {

		try
		{
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface
					.getNetworkInterfaces());

			for (NetworkInterface intf : interfaces)
			{

				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs)
				{

					if (!addr.isLoopbackAddress())
					{

						// Addresses are scanned in enumeration order, and the first IPv4 one wins.
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (isIPv4)
							return sAddr;
					}
				}
			}
		}
		catch (Exception e) { }

		// Reached when no interface has a non-loopback IPv4 address, or after any exception is
		// swallowed.
		return "";
	}
}
