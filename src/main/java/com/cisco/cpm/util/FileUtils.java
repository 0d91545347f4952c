package com.cisco.cpm.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * These are file utilities used by the SPW.
 */
public class FileUtils {
	/**
	 * Moves rather than copies: the source is deleted once its bytes are written. Returns false
	 * only on IOException, so a failed delete still returns true.
	 */
	public static boolean copy(File source, File target) {
		try {
			InputStream fis = new FileInputStream(source);
			OutputStream fos = new FileOutputStream(target);

			byte[] data = new byte[(int) source.length()];
			fis.read(data);
			fos.write(data);

			fis.close();
			fos.close();

			// Now, remove the source file as well
			source.delete();

			SPWLog.getLogger().i(
					"Copied from " + source.getAbsolutePath() + " to "
							+ target.getAbsolutePath());

		} catch (IOException e) {
			SPWLog.getLogger().e("Unable to copy file", e);
			return false;
		}

		return true;
	}

	/**
	 * Read /proc/mounts to get the SDCard mount point.
	 * 
	 * @return First mount point of vfat FS in /mnt, other than /mnt/sdcard
	 *         and secure mounts, or null if there is none.
	 */
	public static String getExternalSDCardDir() {

		String sdCardDir = null;

		FileInputStream fis;
		DataInputStream dis = null;

		try {
			fis = new FileInputStream("/proc/mounts");
			dis = new DataInputStream(fis);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(dis));
			String aline = "";
			while ((aline = reader.readLine()) != null) {
				// Needs /mnt after the start of the line. A line beginning with /mnt is skipped,
				// so the match lands in the mount point column, not the device column.
				int slashMnt = aline.indexOf("/mnt");
				if (slashMnt > 0) {
					String s1 = aline.substring(slashMnt);
					// vfat must appear after the mount point, which is where the filesystem type
					// column sits.
					if (s1.indexOf("vfat") > 0) {
						// Found a VFAT mount in /mnt. Grab the mount point.
						sdCardDir = s1.substring(0, s1.indexOf(" "));
						if (sdCardDir.contains("secure")) {
							// /mnt/secure does not appear to be a valid sdcard.
							sdCardDir = null;
							continue;
						}

						if (sdCardDir.equals("/mnt/sdcard")) {
							sdCardDir = null;
							continue;
						}

						// The first vfat mount under /mnt that passes both checks wins.
						break;
					}
				}
			}
		} catch (Exception e) {
			SPWLog.getLogger().e("Unable to read /proc/mounts file", e);
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
		}

		// Null when no line qualifies or /proc/mounts cannot be read.
		return sdCardDir;
	}

	/**
	 * Uses Downloads on external storage when it exists, else the storage root. SPWLog.init picks
	 * its folder by the same rule.
	 */
	public static File getDefaultCertStorageDir() {
		File localStorage = Environment.getExternalStorageDirectory();

		File downloadsDir = new File(localStorage, 
				Environment.DIRECTORY_DOWNLOADS);

		if (downloadsDir.exists()) {
			localStorage = downloadsDir;
		}

		return localStorage;
	}

	/**
	 * dir must be an existing readable directory, because File.list() returns null otherwise.
	 * Names match ignoring case.
	 */
	public static boolean isFileExists(String dir, String fileName) {
		File certDir = new File(dir);

		boolean bFileExists = false;

		for (String aCaCertFile : certDir.list()) {
			if (aCaCertFile.equalsIgnoreCase(fileName)) {
				bFileExists = true;
				break;
			}

		}
		SPWLog.getLogger().i("isFileExists returning :" + bFileExists);

		return bFileExists;
	}
}
