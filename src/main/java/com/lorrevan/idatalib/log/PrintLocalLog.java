/*
 * Writes tagged log lines through log4j into a logcat.txt file under a given directory, and can
 * also echo them to android.util.Log. init must run before i, e or d: it sets the tag header,
 * builds and applies the LogConfigurator, and only then fetches the logger those methods use,
 * which stays null until then.
 */
package com.lorrevan.idatalib.log;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PrintLocalLog {
	/**
	 * Filled with pid, thread id, level letter, tag and message; with the file pattern "%d%m%n" a
	 * file line is the log4j date followed by text such as " 1234 1240 I App/Main: started".
	 */
	private static final String LOG_PATTERN = " %d %d %s %s: %s";
	private static Logger mLogger = null;
	private static LogConfigurator mLogConfigurator = null;
	private static String LOG_HEADER = "";
	private static boolean mPrintSystemLog = false;

	public static void init(String flag, String logDir, int maxBackupSize, int maxFileSize, boolean printSystemLog){
		if(TextUtils.isEmpty(flag)){
			LOG_HEADER = "";
		}else{
			LOG_HEADER = flag + "/";
		}
		File file = new File(logDir);
		if(!file.exists()){
			file.mkdirs();
		}
		mLogConfigurator = new LogConfigurator();
		mLogConfigurator.setFileName(logDir + File.separator + "logcat.txt");
		mLogConfigurator.setLevel("org.apache", Level.ERROR);
		mLogConfigurator.setFilePattern("%d%m%n");
		mLogConfigurator.setLogCatPattern("%m");
		mPrintSystemLog = printSystemLog;
		mLogConfigurator.setMaxFileSize(maxFileSize);
		// The given count is lowered by one, with a floor of one: 3 gives 2, while 1 or 0 gives 1.
		mLogConfigurator.setMaxBackupSize(maxBackupSize>1?maxBackupSize-1:1);//至少要有一个
		mLogConfigurator.configure();

		mLogger = Logger.getLogger(PrintLocalLog.class);
	}

	public static void i(String tag, String msg){
		String printTag = LOG_HEADER + tag;
		mLogger.info(String.format(LOG_PATTERN, Process.myPid(), Process.myTid(), "I", printTag, msg));
		if(mPrintSystemLog) {
			Log.i(printTag, msg);
		}
	}

	public static void e(String tag, String msg){
		String printTag = LOG_HEADER+tag;
		mLogger.error(String.format(LOG_PATTERN, Process.myPid(), Process.myTid(), "E", LOG_HEADER+tag, msg));
		if(mPrintSystemLog) {
			Log.e(printTag, msg);
		}
	}

	public static void d(String tag, String msg){
		String printTag = LOG_HEADER + tag;
		mLogger.debug(String.format(LOG_PATTERN, Process.myPid(), Process.myTid(), "D", LOG_HEADER+tag, msg));
		if(mPrintSystemLog) {
			Log.d(printTag, msg);
		}
	}
}
