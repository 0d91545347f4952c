/*
 * Process-wide logger: each message goes to the Android log under the tag SPW and, once init has
 * opened a file, also to spw.log with a timestamp and level. init picks the Downloads folder of
 * external storage when it exists, else the storage root, recreates the log file empty and opens
 * an autoflushing writer kept in the static pw. That writer is shared by all callers; before init
 * and after cleanup, messages reach only the Android log.
 */
package com.cisco.cpm.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SPWLog {
	private final static SPWLog mLogger = new SPWLog();
	/**
	 * SimpleDateFormat is not thread-safe; the logging methods are synchronized, so calls to this
	 * one instance do not overlap.
	 */
	private SimpleDateFormat formater = new SimpleDateFormat(
			"yyyy.MM.dd HH:mm:ss");
	private static PrintWriter pw;


	public static SPWLog getLogger() {
		return mLogger;
	}

	public void init() {
		File localPath =  Environment
				.getExternalStorageDirectory();
		//Check if there is a Downloads directory
		File downloadsDir = new File(localPath, Environment.DIRECTORY_DOWNLOADS);
		if (downloadsDir.exists()){
			localPath = downloadsDir;
		}
		final File file = new File(localPath, "spw.log");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				System.out.println(e);
			}
		} else {
			// An existing log is deleted and recreated so each init starts empty; if the delete
			// fails, FileWriter below still truncates the file.
			if (file.delete()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					System.out.println(e);
				}
			} else {
				System.out.println("can't delete");
			}
		}

		if (!file.canWrite()) {
			System.out.println("can't write");
		}

		try {
			// Autoflush is on, so each println reaches the file without waiting for cleanup. A
			// writer from an earlier init is closed first.
			if (pw != null) {
				pw.close();
			}
			pw = new PrintWriter(new BufferedWriter(new FileWriter(file)), true);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	public synchronized void i(String msg) {
		Log.i("SPW",msg);
		if (pw != null) {
			pw.println(formater.format(new Date()) + " INFO:" + msg);
		}
	}

	public synchronized void d(String msg) {
		Log.d("SPW",msg);
		if (pw != null) {
			pw.println(formater.format(new Date()) + " DEBUG:" + msg);
		}
	}

	public synchronized void e(String msg, Throwable e) {
		// A null msg skips Log.e but is still written to the file as the text null.
		if(msg!= null) {
			Log.e("SPW",msg,e);
		}
		if (pw != null) {
			pw.println(formater.format(new Date()) + " ERROR:" + msg);
			// The throwable is written through its toString, so the file gets its class and
			// message but no stack trace.
			pw.println(formater.format(new Date()) + " ERROR:" + e);
		}
	}

	public synchronized void e(String msg) {
		if(msg!= null) {
			Log.e("SPW",msg);
		}
		if (pw != null) {
			pw.println(formater.format(new Date()) + " ERROR:" + msg);
		}
	}

	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable th) {
			// Do nothing here
		}
		cleanup();
	}

	/**
	 * Clearing pw makes later calls write only to the Android log until init runs again.
	 */
	public void cleanup() {
		if (pw != null) {
			pw.flush();
			pw.close();
			pw = null;
		}
	}
}
