/*
 * Routes log calls either to android.util.Log or to log.txt in the app's external files directory,
 * depending on two flags read once from BaseApplication when the class loads. The tagged and
 * untagged variants differ only in the tag passed to logcat, because file output drops the tag and
 * writes the level letter, a time and the message. Nothing is logged when LOG_ENABLED is false.
 */
package com.zenberel.utils;

import com.syvavex.base.BaseApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log {


	/**
	 * Both flags are read once during class initialisation, so changes in BaseApplication
	 * afterwards have no effect.
	 */
	public static final boolean LOG_ENABLED = BaseApplication.getInstance().isLogEnabled();
	private static final boolean LOG_TO_FILE = BaseApplication.getInstance().logToFile();
	
	public static final String DEFAULT_TAG = "syvavex";
	
	private static File logfile;
	private static SimpleDateFormat dateFormat;
	private static OutputStream fileOutput;
	
	static {
		if (LOG_TO_FILE) {
			File externalDir = BaseApplication.getInstance().getExternalFilesDir(null);
			externalDir.mkdirs();
			
			File file = new File(externalDir, "log.txt");
			// Deletes the previous file, so each process start begins a new log.
			file.delete();
			logfile = file;
			
			// The kk pattern gives hours 1 to 24 with minutes, seconds and milliseconds, and no
			// date.
			dateFormat = new SimpleDateFormat("kk:mm:ss.SSS");
			try {
				// Setup failure in the static block throws, which fails the whole class
				// initialisation.
				fileOutput = new BufferedOutputStream(new FileOutputStream(logfile), 1024);
			} catch (Exception e) {
				throw new RuntimeException("Cannot initialize logs");
			}
		}
	}
	
	public static final void i(String tag, String data) {
	    if (LOG_ENABLED) {
	    	if (LOG_TO_FILE) {
	    		writeToFile("i", data);
	    	} else {
	    		android.util.Log.i(tag, data);
	    	}
	    }
	}
	
	public static final void e(String tag, String data) {
		if (LOG_ENABLED) {
			if (LOG_TO_FILE) {
	    		writeToFile("e", data);
	    	} else {
	    		android.util.Log.e(tag, data);
	    	}
		}
	}
	
	public static final void d(String tag, String data) {
		if (LOG_ENABLED) {
			if (LOG_TO_FILE) {
	    		writeToFile("d", data);
	    	} else {
	    		android.util.Log.d(tag, data);
	    	}
		}
	}
	
	public static final void v(String tag, String data) {
		if (LOG_ENABLED) {
			if (LOG_TO_FILE) {
	    		writeToFile("v", data);
	    	} else {
	    		android.util.Log.v(tag, data);
	    	}
		}
	}
	
	public static final void w(String tag, String data) {
		if (LOG_ENABLED) {
			if (LOG_TO_FILE) {
	    		writeToFile("w", data);
	    	} else {
	    		android.util.Log.w(tag, data);
	    	}
		}
	}
	
	public static final void i(String data) {
	    if (LOG_ENABLED) {
	    	if (LOG_TO_FILE) {
	    		writeToFile("i", data);
	    	} else {
	    		android.util.Log.i(DEFAULT_TAG, data);
	    	}
	    }
	}
	
	public static final void e(String data) {
		if (LOG_ENABLED) {
			if (LOG_TO_FILE) {
	    		writeToFile("e", data);
	    	} else {
	    		android.util.Log.e(DEFAULT_TAG, data);
	    	}
		}
	}
	
	public static final void d(String data) {
		if (LOG_ENABLED) {
	    	if (LOG_TO_FILE) {
	    		writeToFile("d", data);
	    	} else {
	    		android.util.Log.d(DEFAULT_TAG, data);
	    	}
		}
	}
	
	public static final void v(String data) {
		if (LOG_ENABLED) {
			if (LOG_TO_FILE) {
	    		writeToFile("v", data);
	    	} else {
	    		android.util.Log.v(DEFAULT_TAG, data);
	    	}
		}
	}
	
	public static final void w(String data) {
		if (LOG_ENABLED) {
			if (LOG_TO_FILE) {
	    		writeToFile("w", data);
	    	} else {
	    		android.util.Log.w(DEFAULT_TAG, data);
	    	}
		}
	}
	
	public static File getLogFile() {
		return logfile;
	}
	
	/**
	 * Synchronized so lines from different threads do not interleave; each line is flushed at
	 * once, so the 1024-byte buffer never holds more than one line, and a write error is rethrown
	 * unchecked.
	 */
	private static synchronized void writeToFile(String level, String data) {
		StringBuilder builder = new StringBuilder();
		builder.append(level)
			.append(" ")
			.append(dateFormat.format(new Date()))
			.append(": ")
			.append(data)
			.append('\n');
		try {
			fileOutput.write(builder.toString().getBytes("UTF-8"));
			fileOutput.flush();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
