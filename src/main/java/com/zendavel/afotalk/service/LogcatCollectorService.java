/*
 * Dumps recent logcat output into a zip file in the external cache and announces the zip's path by
 * local broadcast. Callers use start(), which sends an intent carrying the collect action and a
 * duration in seconds. onHandleIntent runs on the IntentService worker thread, ignores other
 * actions and calls collectLogs. That method writes the logcat lines since the start of the window
 * to a temporary .log file, zips it through zipFiles, broadcasts the zip path under EXTRA_PATH and
 * then deletes the .log file. Exceptions are logged, not rethrown.
 */
package com.zendavel.afotalk.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import timber.log.Timber;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogcatCollectorService extends IntentService {

	private static final String ACTION_COLLECT = "com.zendavel.afotalk.ACTION_COLLECT";

	/**
	 * Key under which the broadcast carries the zip's absolute path; it is public so receivers can
	 * read it.
	 */
	public static final String EXTRA_PATH = "com.zendavel.afotalk.EXTRA_PATH";
	private static final String EXTRA_DURATION = "duration";

	public LogcatCollectorService() {

		super("LogcatCollectorService");
	}

	@Override
	protected void onHandleIntent(
			@Nullable
			final Intent intent) {

		if (intent == null) {

			return;
		}

		final String action = intent.getAction();

		if (!ACTION_COLLECT.equals(action)) {

			return;
		}

		try {

			// A missing duration extra defaults to 30 seconds, and any exception is caught and
			// logged so it does not escape the worker thread.
			collectLogs(intent.getIntExtra(EXTRA_DURATION, 30));
		} catch (final Exception e) {

			Timber.e(e);
		}
	}

	public static void start(
			@NonNull
			final Context context,
			final int durationSeconds) {

		final Intent intent = new Intent(context, LogcatCollectorService.class);
		intent.setAction(ACTION_COLLECT);
		intent.putExtra(EXTRA_DURATION, durationSeconds);
		context.startService(intent);
	}

	private void collectLogs(
			final int durationSeconds) throws Exception {

		final File externalCacheDir = getExternalCacheDir();
		final File tempFile = File.createTempFile(System.currentTimeMillis() + "-", ".log", externalCacheDir);

		try (final FileOutputStream stream = new FileOutputStream(tempFile)) {
			final Calendar calendar = Calendar.getInstance();
			// The start time is now minus the duration; at 12:00:30.000 with 30 seconds, the
			// formatted string ends in 12:00:00.000.
			calendar.add(Calendar.SECOND, durationSeconds * -1);
			final String formattedDateTime = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(calendar.getTime());
			final int count = writeLogcat(stream, formattedDateTime);

			// The finally block deletes the raw .log file whether or not zipping and broadcasting
			// succeed, so only the zip stays in the cache.
			try {
				final File zip = zipFiles(new File[]{tempFile});
				Timber.d(count + " logs compressed at: " + zip.getAbsolutePath());

				final Intent intent = new Intent("com.zendavel.afotalk.BROADCAST_LOGCAT_DUMPED");
				intent.putExtra(EXTRA_PATH, zip.getAbsolutePath());
				intent.setPackage(getPackageName());

				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			} finally {
				tempFile.delete();
			}
		}
	}

	private int writeLogcat(
			@NonNull
			final FileOutputStream stream,
			@NonNull
			final String since) throws Exception {

		final String[] processParams;

		// Above Android M, logcat is limited to this process with --pid; on M and lower no pid
		// filter is passed.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

			// -v time adds a timestamp to each line, and -t with a time prints only entries from
			// that time on.
			processParams = new String[]{"logcat", "--pid", String.valueOf(android.os.Process.myPid()), "-v", "time", "-t", since};
		} else {

			processParams = new String[]{"logcat", "-v", "time", "-t", since};
		}

		final Process process = Runtime.getRuntime().exec(processParams);
		int lines = 0;

		// Reads until the process output ends.
		try (final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;

			while ((line = reader.readLine()) != null) {

				// Each line is written in the default charset and followed by "\n\r"; the returned
				// count is used only in the debug log message.
				stream.write(line.getBytes());
				stream.write("\n\r".getBytes());
				++lines;
			}
		}

		return lines;
	}

	private File zipFiles(
			@NonNull
			final File[] files) throws Exception {

		final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		// The zip name prefix joins the app label, version name, device maker, model and OS
		// release, and createTempFile adds a unique part.
		final String suffix = getString(getApplicationInfo().labelRes) + "-" + packageInfo.versionName;
		final File directory = getExternalCacheDir();

		final File tempFile = File.createTempFile(
				suffix + "-" + Build.MANUFACTURER + "." + Build.MODEL + "-" + Build.VERSION.RELEASE + "-Log-",
				".zip",
				directory);

		// Try-with-resources closes the zip stream, which finishes the archive, before the file is
		// returned.
		try (final FileOutputStream outputStream =
					 new FileOutputStream(tempFile);
			 ZipOutputStream zipStream = new ZipOutputStream(outputStream)) {

			// One 64 KiB buffer is reused to copy every input file.
			final byte[] buffer = new byte[65536];

			for (final File file : files) {

				try (final FileInputStream fileStream = new FileInputStream(file)) {

					// Each input becomes one entry named after its file name, at the root of the
					// archive.
					zipStream.putNextEntry(new ZipEntry(file.getName()));

					int count;

					// read returns -1 at end of file, so the loop stops on any non-positive count.
					while ((count = fileStream.read(buffer)) > 0) {

						zipStream.write(buffer, 0, count);
					}

					zipStream.closeEntry();
				}
			}
		}

		return tempFile;
	}
}
