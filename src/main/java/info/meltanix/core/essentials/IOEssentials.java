package info.meltanix.core.essentials;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * File and network helpers in plain Java.
 */
public class IOEssentials {

	/**
	 * True when a network interface is up, is not loopback and has an address.
	 */
	public static boolean gotInternetConnection() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// interfaces can't be read: no connection
		}
		return false;
	}

	/**
	 * Reads the whole file as UTF-8 text; empty when it can't be read.
	 */
	public static String readString(File file) {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
			int n;
			while ((n = in.read(buffer)) != -1) {
				text.append(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return text.toString();
	}

	/**
	 * Reads the file's lines, leaving out empty ones; empty when it can't be read.
	 */
	public static String[] readStrings(File file) {
		List<String> lines = new ArrayList<String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.isEmpty()) {
					lines.add(line);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Replaces the file's content with the text (UTF-8), creating its folders first.
	 */
	public static void write(String text, File file) {
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			out.write(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
