package com.evberel.helper;

import android.os.Build;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/*
 * Simple log handler
 * Currently supported:
 * - logging various messages into a file 
 * - rotate log files, limit size and number of files
 */
public class SIGNificantLog {
	
	/**
	 * Only the d() methods check this flag; i(), w() and e() always log.
	 */
	public static boolean sEnableDebugLog = false;
	
	/**
	 * The entry that brings bufferedEntryCount to this value sends the whole buffer to a
	 * background write. With 100, the 100th append flushes all 100 lines.
	 */
	private static int maxBufferedEntries = 100; /* the buffer is flushed to the log file once it holds so many entries */
	/**
	 * Null after every flush and created again on the next append. It is only read or replaced
	 * while holding bufferLock.
	 */
	private static StringBuilder logBuffer; /* used to buffer save logs up in RAM */
	private static int bufferedEntryCount; /* stores how may log-messages are in the buffer */
	private static File currentLogFile; /* the currently opened filehandle, to which we want to log to */
	private static final Object threadLock = new Object(); /* need this variable for synchronization when sub-threads are waiting */
	/**
	 * Guards logBuffer and bufferedEntryCount together, so the count always matches what the
	 * buffer holds.
	 */
	private static final Object bufferLock = new Object(); /* need this variable for synchronization of the buffer */

	/**
	 * Both are filled on first use and then reused by every Crashlytics call.
	 */
	private static Class<?> crashlyticsClass;
	private static Object crashlyticsInstance;

	// report StrictMode VM policy violations through the error log
	static {
		// Runs once when the class is first loaded, so the first log call installs this app-wide
		// VM policy and replaces any earlier one.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder().detectAll();
		int sdkInt = Build.VERSION.SDK_INT;
		// Non-SDK API detection and penaltyListener are only available from API 28.
		if (sdkInt >= 28) {
			builder.detectNonSdkApiUsage();
		}
		if (sdkInt < 28) {
			builder.penaltyLog();
		} else {
			// Each violation is reported on its own single-thread executor and routed through e(),
			// so it reaches logcat, Crashlytics and the log file.
			builder.penaltyListener(Executors.newSingleThreadExecutor(), new StrictMode.OnVmViolationListener() {
				@Override
				public void onVmViolation(Violation violation) {
					SIGNificantLog.e(violation.getMessage(), violation);
				}
			});
		}
		StrictMode.setVmPolicy(builder.build());
	}
	
	/*
	 * ########################## [SETTINGS] ##########################
	 */

	public static boolean sLogErrorImmediatelyToFile = true; /* values: if true, logs "error" messages immediately into the file */
	public static int sMaxLogFileSizeInKb = 500; /* values: maximum size in kilobytes that a log file can reach */
	public static int sMaxFiles2Log = 5; /* values: how many log files we want to keep */
	public static boolean sSaveLogs2File = true; /* values: if true, logs are always saved to a file */
	
	/*
	 * ################### [METHODS FOR APPENDING TO LOGFILE] ###################
	 */
	/**
	 * logs a message to the log file at "Info" level
	 * @param message
	 */
	public static void i(final String message) {
		i(message, true);
	}

	/**
	 * logs a message to the log file at "Info" level
	 * @param message
	 */
	public static void i(final String message, boolean sendToFirebaseCrashlytics) {
		i("Significant", message, sendToFirebaseCrashlytics);
	}
	
	/**
	 * logs a message to the log file at "Info" level
	 * 
	 * @param tag
	 * @param message
	 */
	public static void i(final String tag, final String message) {
		i(tag, message, true);
	}
	
	/**
	 * logs a message to the log file at "Info" level
	 * @param tag
	 * @param message
	 */
	public static void i(final String tag, final String message, boolean sendToFirebaseCrashlytics) {
		// Logcat gets the tag as passed; only the Crashlytics entry uses the suffixed tag, with
		// level "D".
		final String tagWithSignificantIdentifier = tagWithSuffix(tag);
		Log.i(tag, message);
		if (sSaveLogs2File) {
			appendToBuffer(getTimestamp(true) + "__INFO: " + message);
		}
		if (sendToFirebaseCrashlytics) {
			logToCrashlytics(formatCrashlyticsEntry("D", tagWithSignificantIdentifier, message));
		}
	}
	
	/**
	 * logs a message to the log file at "Debug" level,
	 * controlled by the global debug settings.
	 * @param message
	 */
	public static void d(final String message) {
		d(message, true);
	}

	/**
	 * logs a message to the log file at "Debug" level,
	 * controlled by the global debug settings.
	 * @param message
	 */
	public static void d(final String message, boolean sendToFirebaseCrashlytics) {
		d("Significant", message, sendToFirebaseCrashlytics);
	}

	/**
	 * logs a message to the log file at "Debug" level,
	 * controlled by the global debug settings.
	 * 
	 * @param tag
	 * @param message
	 */
	public static void d(final String tag, final String message) {
		d(tag, message, true);
	}
	
	/**
	 * logs a message to the log file at "Debug" level,
	 * controlled by the global debug settings.
	 * 
	 * @param tag
	 * @param message
	 */
	public static void d(final String tag, final String message, boolean sendToFirebaseCrashlytics) {
		// With the flag off, nothing is written to logcat, the file or Crashlytics.
		if(sEnableDebugLog) {
			final String tagWithSignificantIdentifier = tagWithSuffix(tag);
			Log.d(tagWithSignificantIdentifier, message);
			// [logtofile] catch Debug-Priority
			if (sSaveLogs2File) {
				appendToBuffer(getTimestamp(true) + "_DEBUG: " + message);
			}

			if (sendToFirebaseCrashlytics) {
				logToCrashlytics(formatCrashlyticsEntry("D", tagWithSignificantIdentifier, message));
			}
		}
	}
	
	/**
	 * logs a message to the log file at "Debug" level,
	 * controlled by the global debug settings.
	 * 
	 * @param tag
	 * @param message
	 * @param deThrowable
	 */
	public static void d(final String tag, final String message, final Throwable deThrowable) {
		d(tag, message, deThrowable, true);
	}

	/**
	 * logs a message to the log file at "Debug" level,
	 * controlled by the global debug settings.
	 *
	 * @param tag
	 * @param message
	 * @param deThrowable
	 */
	public static void d(final String tag, final String message, final Throwable deThrowable, boolean sendToFirebaseCrashlytics) {
		if(sEnableDebugLog) {
			final String tagWithSignificantIdentifier = tagWithSuffix(tag);
			// The throwable goes to logcat only; the file and Crashlytics entries carry just the
			// message.
			Log.d(tagWithSignificantIdentifier, message, deThrowable);
			// [logtofile] catch Debug-Priority
			if (sSaveLogs2File) {
				appendToBuffer(getTimestamp(true) + "_DEBUG: " + message);
			}

			if (sendToFirebaseCrashlytics) {
				logToCrashlytics(formatCrashlyticsEntry("D", tagWithSignificantIdentifier, message));
			}
		}
	}
	
	/**
	 * logs a message to the log file at "Warn" level
	 * @param message
	 */
	public static void w(final String message) {
		w(message, true);
	}

	/**
	 * logs a message to the log file at "Warn" level
	 * @param message
	 */
	public static void w(final String message, boolean sendToFirebaseCrashlytics) {
		w("Significant", message, sendToFirebaseCrashlytics, null);
	}

	/**
	 * logs a message to the log file at "Warn" level
	 * @param message
	 */
	public static void w(final String message, Throwable throwable) {
		w("Significant", message, throwable);
	}

	/**
	 * logs a message to the log file at "Warn" level
	 * 
	 * @param tag
	 * @param message
	 */
	public static void w(final String tag, final String message) {
		w(tag, message, true, null);
	}
	
	/**
	 * logs a message to the log file at "Warn" level
	 * 
	 * @param tag
	 * @param message
	 * @param throwable
	 */
	public static void w(final String tag, final String message, Throwable throwable) {
		w(tag, message, true, throwable);
	}
		
	/**
	 * logs a message to the log file at "Warn" level
	 * @param tag
	 * @param message
	 * @param throwable
	 */
	public static void w(final String tag, final String message, boolean sendToFirebaseCrashlytics, Throwable throwable) {
			final String tagWithSignificantIdentifier = tagWithSuffix(tag);
			// Throwable.toString() adds the class name and message but no stack trace to the file
			// and Crashlytics entries.
			if (throwable != null) {
				Log.w(tagWithSignificantIdentifier, message, throwable);
				// [logtofile] catch Warning-Priority
				if (sSaveLogs2File) {
					appendToBuffer(getTimestamp(true) + "__WARN: " + message + "\nException: " + throwable.toString());
				}
				if (sendToFirebaseCrashlytics) {
					logToCrashlytics(formatCrashlyticsEntry("W", tagWithSignificantIdentifier, message + "\nException: " + throwable.toString()));
				}
			}
			else {
				Log.w(tagWithSignificantIdentifier, message);
				// [logtofile] catch Warning-Priority
				if (sSaveLogs2File) {
					appendToBuffer(getTimestamp(true) + "__WARN: " + message);
				}

				if (sendToFirebaseCrashlytics) {
					logToCrashlytics(formatCrashlyticsEntry("W", tagWithSignificantIdentifier, message));
				}
			}
	}

	/**
	 * logs a message to the log file at "Error" level
	 * @param message
	 */
	public static void e(final String message, Throwable throwable) {
		e("Significant", message, throwable);
	}

	/**
	 * logs a message to the log file at "Error" level
	 * @param message
	 */
	public static void e(final String tag, final String message, Throwable throwable) {
		// Errors always go to logcat and Crashlytics, whatever sEnableDebugLog says. Only the file
		// write depends on sSaveLogs2File.
		if (throwable != null) {
			final String tagWithSignificantIdentifier = tagWithSuffix(tag);
			Log.e(tagWithSignificantIdentifier, message, throwable);
			logToCrashlytics(formatCrashlyticsEntry("E", tagWithSignificantIdentifier, message));

			if (sSaveLogs2File) {
				if (sLogErrorImmediatelyToFile) {
					// The newline is added here because only appendToBuffer adds one otherwise.
					// The write thread also flushes any buffered entries ahead of this one.
					writeBufferAsync(getTimestamp(true) + "_ERROR: " + message + "\nException: " + throwable.toString() + "\n");
				} else {
					appendToBuffer(getTimestamp(true) + "_ERROR: " + message + "\nException: " + throwable.toString());
				}
			}

			// Only this branch records an exception in Crashlytics.
			recordCrashlyticsException(throwable);
		}
		else {
			final String tagWithSignificantIdentifier = tagWithSuffix(tag);
			Log.e(tagWithSignificantIdentifier, message);
			logToCrashlytics(formatCrashlyticsEntry("E", tagWithSignificantIdentifier, message));

			if (sSaveLogs2File) {
				if (sLogErrorImmediatelyToFile) {
					writeBufferAsync(getTimestamp(true) + "_ERROR: " + message + "\n");
				} else {
					appendToBuffer(getTimestamp(true) + "_ERROR: " + message);
				}
			}
		}
	}

	private static String tagWithSuffix(String tag) {
		// "Sync" becomes "Sync_Significant", while "Significant" or "Sync_Significant" stay as
		// they are. Null passes through.
		return tag == null || tag.contains("Significant") ? tag : tag + "_Significant";
	}

	private static String formatCrashlyticsEntry(String level, String tag, String message) {
		// ("W", "Sync_Significant", "timeout") gives "W/Sync_Significant: timeout".
		return level + "/" + tag + ": " + message;
	}

	/**
	 * Calls Crashlytics by reflection and swallows any Exception, so a failing Crashlytics call
	 * never reaches the caller.
	 */
	private static void logToCrashlytics(String message) {
		try {
			if (crashlyticsClass == null) {
				crashlyticsClass = FirebaseCrashlytics.class;
			}

			if (crashlyticsInstance == null) {
				Method method = crashlyticsClass.getDeclaredMethod("getInstance");
				crashlyticsInstance = method.invoke(null);
			}

			Method method = crashlyticsClass.getDeclaredMethod("log", String.class);
			method.invoke(crashlyticsInstance, message);
		} catch (Exception ignored) {
		}
	}

	private static void recordCrashlyticsException(Throwable throwable) {
		try {
			if (throwable != null) {
				if (crashlyticsClass == null) {
					crashlyticsClass = FirebaseCrashlytics.class;
				}

				if (crashlyticsInstance == null) {
					Method method = crashlyticsClass.getDeclaredMethod("getInstance");
					crashlyticsInstance = method.invoke(null, (Object) null);
				}
				Method method = crashlyticsClass.getDeclaredMethod("recordException", Throwable.class);
				method.invoke(crashlyticsInstance, throwable);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Safe to call from any thread; all buffer state changes happen under bufferLock.
	 */
	private static void appendToBuffer(final String message) {
		synchronized (bufferLock) {
			if (logBuffer == null) {
				logBuffer = new StringBuilder();
			}
			logBuffer.append(message + "\n");

			bufferedEntryCount++;
			if (bufferedEntryCount >= maxBufferedEntries) {
				// flush buffer
				bufferedEntryCount = 0;
				// The snapshot is taken before the buffer is dropped, so no entry is lost between
				// the two steps.
				writeBufferAsync(logBuffer.toString());
				logBuffer = null;
			}
		} // sync
	}
	
	/**
	 * Each call starts a new thread. writeToLogFile runs them one at a time, but the order across
	 * threads is up to the scheduler.
	 */
	private static void writeBufferAsync(final String message) {
		// spawn a new thread for writing to logfile		
		synchronized(threadLock) {			
			Thread t = new Thread(new Runnable() {
				public void run()
				{
					writeToLogFile(message);
				}
			});
	     
			t.start();
		}
	}
	
	/**
	 * Synchronized on the class, so file selection, writing, rotation and pruning run one at a
	 * time.
	 */
	private synchronized static void writeToLogFile(String message) {
		
		// pick the log file to write to
		if(currentLogFile == null) {
			// Needs AppContext.mContext to be set before the first write.
			File logFolder = new File(AppContext.mContext.getFilesDir() + "/logs");
			
			if (!logFolder.exists())
				logFolder.mkdirs();
			
			final File[] logFiles = listLogFiles(logFolder);
			
			// check for log files
			if(logFiles == null || logFiles.length <= 0) {
				// first run, create new log file
				currentLogFile = new File(logFolder, getLogFileName());
			}
			else
			{
				// Resumes the most recently modified file, and rotates first if that file is
				// already full.
				currentLogFile = findNewestFile(logFiles);
				
				//limit log filesize
				rotateLogFileIfFull(currentLogFile);
			}
		}
		try {
			StringBuilder buffer = new StringBuilder();

			// [bufferlock] check if we have unwritten buffered log-entries
			synchronized (bufferLock) {
				// Pending entries are prepended so they land in the file before this message.
				if (bufferedEntryCount > 0) {
					// write out buffered log-items
					buffer.append(logBuffer);
					// reset buffer
					bufferedEntryCount = 0;
					logBuffer = null;
				}
			} // sync

			buffer.append(message);

			// Opened in append mode. On an IOException only the stack trace is printed and the
			// entries are lost.
			OutputStream logWriterStream = new FileOutputStream(currentLogFile, true);
			try {
				logWriterStream.write(buffer.toString().getBytes());
			} finally {
				logWriterStream.close();
			}
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }

		// limit log filesize
		rotateLogFileIfFull(currentLogFile);
		
		// trigger cleanup
		pruneLogFiles(currentLogFile.getParentFile());
	}
	
	/*
	 * ######################### [HELPER METHODS] ###########################
	 */
	
	/**
	 * generates a timestamp based on the current time
	 * @param includeMilliseconds if true, milliseconds (4 length) are added at the end
	 * @return a timestamp
	 */
	private static String getTimestamp(boolean includeMilliseconds) {
		// "yyyyMMdd_HHmmss" gives 15 characters. With SSSS the milliseconds are zero-padded to
		// four digits, so 42 ms becomes "0042".
		Calendar rightNow = Calendar.getInstance();

		SimpleDateFormat date_format;
		if(!includeMilliseconds)
			date_format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
		else
			date_format = new SimpleDateFormat("yyyyMMdd_HHmmssSSSS", Locale.ENGLISH);
		
		return date_format.format(rightNow.getTime());
	}
	
	/**
	 * generates the filename of the logfile based on the current date and time
	 * @return filename of the log file
	 */
	public static String getLogFileName() {
		// Second resolution: two rotations within the same second produce the same name, and those
		// writes share one file.
		return "SIGNificantLogs_" + getTimestamp(false) + ".txt";
	}
	
	/**
	 * checks if logfile is too big, if so, a new log file is startet.
	 * @param logFile the logfile to check
	 */
	private static void rotateLogFileIfFull(File logFile) {
		
		// Integer division, so 1023 bytes count as 0 KB. At the default 500 the file rotates once
		// it reaches 512000 bytes.
		final long fileSize_kb = logFile.length() / 1024;
		final long max_fileSize_kb = sMaxLogFileSizeInKb;
		
		// check file size
		if(fileSize_kb >= max_fileSize_kb)
		{
			// create new log file
			currentLogFile = new File(new File(AppContext.mContext.getFilesDir() + "/logs"), getLogFileName());
		}
	}
	
	/**
	 * checks if too much logs have to be deleted, if so, delete oldest logs
	 * @param logFolder to check for log files
	 */
	private static void pruneLogFiles(File logFolder) {
		// list the existing log files
		File logFiles[] = listLogFiles(logFolder);
		
		// check if we have to much log files
		if(logFiles != null && logFiles.length > sMaxFiles2Log)
		{
			// delete oldest file
			deleteOldestFile(logFiles);
		}
	}


	/**
	 * Pending entries are flushed asynchronously, so the returned files may not hold them yet.
	 * Returns {second newest, newest}, a single file if only one exists, or null if the folder is
	 * missing or empty.
	 */
	public static File[] getLastTwoLogFiles() {
		synchronized (bufferLock) {
			// [bufferlock] check if we have unwritten buffered log-entries
			if (bufferedEntryCount > 0) {
				// reset buffer
				bufferedEntryCount = 0;
				// write out buffered log-items
				writeBufferAsync(logBuffer.toString());
				logBuffer = null;
			}
		} // sync

		final File logFolder = new File(AppContext.mContext.getFilesDir() + "/logs");

		// check for log files
		if (logFolder.exists()) {
			// Every file in the folder counts, whatever its name.
			final File[] logFiles = logFolder.listFiles();

			// temp vars
			File newestFile = null;
			File secondNewestFile = null;
			long newestTimeStamp = Long.MIN_VALUE;
			long secondNewestTimeStamp = Long.MIN_VALUE;
			for (File file : logFiles) {
				// A newer file pushes the current newest down to second place; otherwise it may
				// only replace the second.
				if (file.lastModified() > newestTimeStamp) {
					secondNewestTimeStamp = newestTimeStamp;
					secondNewestFile = newestFile;
					
					newestFile = file;
					newestTimeStamp = file.lastModified();
				} else if (file.lastModified() > secondNewestTimeStamp) {
					secondNewestTimeStamp = file.lastModified();
					secondNewestFile = file;
				}
			}

			if (newestFile != null) {
				if (secondNewestFile != null) {
					File[] returnArray = { secondNewestFile, newestFile };
					return returnArray;
				} else {
					File[] returnArray = { newestFile };
					return returnArray;
				}
			}
		}
		/* no logs */
		return null;
	}
	
	/**
	 * Lists the files in the log folder
	 * @param logFolder
	 * @return the list of logs files or null
	 */
	private static File[] listLogFiles(File logFolder) {
		// Null when the folder is missing. listFiles itself also returns null on an I/O error.
		if (logFolder.exists()) {
			return logFolder.listFiles();
		}
		return null;
	}

	/**
	 * deletes the oldest file
	 * @param logFiles list of the files of which the oldest is going to be deleted
	 */
	private static void deleteOldestFile(File[] logFiles)
	{
		// Deletes one file per call. It is called after every write, so an excess of files shrinks
		// by one per write. Expects a non-empty array.
		File oldestFile = null;
		long oldestTimeStamp = Long.MAX_VALUE;
		
		for (File file : logFiles) {
			
			if(file.lastModified() < oldestTimeStamp)
			{
				oldestTimeStamp = file.lastModified();
				oldestFile = file;
			}
		}
		
		oldestFile.delete();
	}
	
	/**
	 * finds the newest log file
	 * @param logFiles list of files in which you have to find the newest file
	 * @return the newest file
	 */
	private static File findNewestFile(File[] logFiles) {
		
		// On equal timestamps the first file listed wins. Returns null only for an empty array.
		File newestFile = null;
		long newestTimeStamp = Long.MIN_VALUE;

		for (File file : logFiles) {

			if (file.lastModified() > newestTimeStamp) {
				newestTimeStamp = file.lastModified();
				newestFile = file;
			}
		}
		
		return newestFile;
	}
	
	/**
	 * Class used for logging a specified property of an object.
	 */
	public static class LogProperty {
		String tag;
		LogInterface messageSource;
		
		/**
		 * Constructor.
		 * @param tag tag, passed on to the log-system as a "property-name".
		 * @param messageSource instance of an object, implementing the LogInterface interface.
		 */
		public LogProperty(String tag, LogInterface messageSource) {
			this.tag = tag;
			this.messageSource = messageSource;
		}

		/**
		 * Log interface with one property accessor which returns a string representation of an object.
		 */
		public interface LogInterface {
			public String getLogMessage();
		}
	}
	
	/**
	 * Method to create one message containing several object-values/information.
	 * This method is intended to reduce code redundancy when used with logging.
	 * @param messageTag Tag for the message (this enables easier identification of the reason for invoking this method).
	 * @param messageProperties List of LogProperty-objects containing tag and reference to the object.
	 */
	public static String createLogMessage(String messageTag, List<LogProperty> messageProperties) {
		// init return value with messageTag
		if (messageTag == null) {
			// A null tag is written as the text "null". A null list throws.
			messageTag = "null";
		}
		StringBuilder sb = new StringBuilder(messageTag);
		
		// append message-property-tag and value to return value
		for (LogProperty lp : messageProperties) {
			// Tag "doc" with one property (id, "7") gives "doc [id: 7]".
			sb.append(formatProperty(lp));
		}
		
		return sb.toString();
	}
	
	/**
	 * Method to create one message containing several object-values/information.
	 * This method is intended to reduce code redundancy when used with logging.
	 * @param messageTag Tag for the message (this enables easier identification of the reason for invoking this method).
	 * @param messageProperty LogProperty containing tag and reference to the object.
	 */
	public static String createLogMessage(String messageTag, LogProperty messageProperty) {
		// init return value with messageTag
		if (messageTag == null) {
			messageTag = "null";
		}
		StringBuilder sb = new StringBuilder(messageTag);
		sb.append(formatProperty(messageProperty));
		return sb.toString();
	}
	
	private static String formatProperty(LogProperty lp) {
		StringBuilder sb = new StringBuilder(" [");
		// Any exception, including a null source, appends "null" after what was already written. A
		// failing source gives " [id: null]"; a null property gives " [null]".
		try {
			sb.append(lp.tag);
			sb.append(": ");
			sb.append(lp.messageSource.getLogMessage());
		} catch (Exception e) {
			sb.append("null");
		}
		sb.append("]");
		return sb.toString();
	}
	
}
