/*
 * Keeps an application log in a private file named Log.txt and mirrors every entry to Android
 * logcat. setContext creates the single instance that all the static logging methods write
 * through, so it must be called before any entry can be recorded. Each entry is timestamped and
 * passes through the synchronized addEntry, which drops debug entries when the log level is 0.
 * Before each write, addEntry trims the file once it grows past 48 KB.
 */
package com.taldavel.mobile.util;

import android.content.Context;
import android.util.Log;

import com.taldavel.mobile.persistentstate.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFile {
	
	private static LogFile _instance;
	private static final String FILENAME = "Log.txt";
	private static String LOG_TAG = "TaldaVel";

	private Context _context;

	/**
	 * If an exaktimemobile.log file is present in the files directory, it is renamed to Log.txt so
	 * its entries carry over. Errors here are sent only to logcat.
	 */
	private LogFile(Context context) {
		super();
		_context = context;
		try {
			File path = _context.getFilesDir();
			File old = new File(path.getAbsolutePath() + "/exaktimemobile.log");
			if (old.exists()) {
				File renamed = new File(path.getAbsolutePath() + "/" + FILENAME);
				if (old.renameTo(renamed)) old.delete();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}
	}

	public static void d(String message) {
		addEntry(LOG_TAG, message, 'D');
	}

	public static void delete(Context context) {
		context.deleteFile(FILENAME);
	}

	public static void e(String message) {
		addEntry(LOG_TAG, message, 'E');
	}

	/**
	 * The source argument is not written. For example, an info message "Started" produces
	 * "2024-01-05 09:30:12\tI\tStarted\r\n", using the device's local time.
	 */
	private static String formatEntry(String source, String entry, char msgType) {
		StringBuffer result = new StringBuffer();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		result.append(dateFormat.format(new Date()));
		result.append("\t").append(msgType).append("\t").append(entry).append("\r\n");
		return result.toString();
	}

	/**
	 * Needs setContext to have run first, because it reads through _instance. Read errors go to
	 * logcat and leave the buffer empty.
	 */
	public static StringBuffer getContents() {
		FileInputStream fis = null;
		StringBuffer buffer = new StringBuffer();
		try {
			fis = _instance._context.openFileInput(FILENAME);
			if (fis != null) {
				buffer.append(Misc.readFileContents(fis));
				fis.close();
			} else {
				buffer.append("Error reading log file");
				Log.e(LOG_TAG, "Error reading log file");
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		} finally {
			if (fis != null) try { fis.close(); } catch (IOException ignore) { }
		}
		return buffer;
	}

	public static void i(String message) {
		addEntry(LOG_TAG, message, 'I');
	}

	/**
	 * The limits are 48 * 1024 = 49152 bytes to trigger a trim and 24 * 1024 = 24576 characters to
	 * keep. When the file reaches the limit, it is deleted and only the newest 24576 characters of
	 * its contents are written back.
	 */
	private void rollOverContents() {
		final int MAX_FILE_SIZE_BYTES = 48 * 1024;
		final int FILE_SIZE_AFTER_ROLL_BYTES = 24 * 1024;
		File file = new File(_context.getFilesDir() + "/" + FILENAME);
		if (file.length() < MAX_FILE_SIZE_BYTES) return;
		String contents = LogFile.getContents().toString();
		file.delete();
		writeToFile(contents.substring(contents.length() - FILE_SIZE_AFTER_ROLL_BYTES));
	}

	public static void setContext(Context context) {
		_instance = new LogFile(context);
	}

	private void writeToFile(String s) {
		FileOutputStream fos = null;
		try {
			// Append mode adds each entry to the end of the existing file instead of replacing it.
			fos = _context.openFileOutput(FILENAME, Context.MODE_APPEND);
			if (fos  != null) {
				fos.write(s.getBytes());
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		} finally {
			if (fos  != null) try { fos.close(); } catch (IOException ignore) { }
		}
	}

	/**
	 * Synchronized so that a trim and the following append from one thread are not interleaved
	 * with another thread's writes. Without a context, the entry is only reported to logcat as an
	 * error and is not stored.
	 */
	private static synchronized void addEntry(String source, String entry, char msgType) {
		if (_instance == null) { Log.e(LOG_TAG, "Log instance is null"); return; }
		if (_instance._context == null) { Log.e(LOG_TAG, "Log context is null"); return; }

		if (msgType == 'D' && AppSettings.getLogLevel(_instance._context) == 0) return;
		String e = formatEntry(source, entry, msgType);
		switch (msgType) {
			case 'D': Log.d(LOG_TAG, e); break;
			case 'E': Log.e(LOG_TAG, e); break;
			case 'I': Log.i(LOG_TAG, e); break;
		}
		_instance.rollOverContents();
		_instance.writeToFile(e);
	}
	
	public static void e(Throwable throwable) {
		e(LOG_TAG, null, throwable, false);
	}
	
	/**
	 * Writes the entry text, the throwable's own text and one tab-indented line for each stack
	 * frame, each as a separate timestamped E entry. It then logs the throwable once more to
	 * logcat with its full trace.
	 */
	public static void e(String source, String entry, Throwable throwable, boolean onlyForDebug) {
		addEntry(source, entry, 'E');
		addEntry(source, throwable.toString(), 'E');
		for (StackTraceElement ste : throwable.getStackTrace()) addEntry(source, "\t" + ste.toString(), 'E');
		Log.e(source, entry, throwable);
	}
}
