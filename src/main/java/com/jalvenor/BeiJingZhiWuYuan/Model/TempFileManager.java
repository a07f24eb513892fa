/*
 * The instance methods use only the static path and job. A screen checks storage and the marker,
 * starts a job with its progress views, and can measure, format or clear the cached files.
 * DownLoadJob streams the response through ZipInputStream into flat files and posts progress and
 * the final hide to the main thread. It writes the marker only if no stop came first; otherwise
 * its finally empties the folder.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The voice pack and its cache. The pack (a zip with the sights' voice files at its root) is
 * downloaded from voicePackUrl and unpacked into LOCAL_DATA_PATH on external storage; a marker
 * file written after a complete unpack tells that the voices are there.
 */
public class TempFileManager {
	public static String voicePackUrl = "https://api.example:8083/voice/voice_pack.zip";
	public static String LOCAL_DATA_PATH = Environment.getExternalStorageDirectory().getPath()
			+ "/BeiJingZhiWuYuan/voice";
	private static final String DONE_MARK = ".complete";
	static int timeout = 7*1000;
	// The job running now, shared by all screens.
	private static volatile DownLoadJob curJob = null;

	// External storage is mounted and the voice folder exists or is made.
	public boolean isStorageFileSystemCreated() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return false;
		File dir = new File(LOCAL_DATA_PATH);
		return dir.isDirectory() || dir.mkdirs();
	}

	public boolean checkVoiceIsDownloaded() {
		// Only the marker is checked, not the voice files themselves.
		return new File(LOCAL_DATA_PATH, DONE_MARK).isFile();
	}

	/**
	 * True from startDownloadJob until the job's run ends and clears it.
	 */
	public boolean isCurDownloading() {
		return curJob != null;
	}

	/**
	 * Shows the area and starts the download; the bar shows the percentage of the pack's bytes
	 * read. When the job ends, well or not, the area is hidden again.
	 */
	public DownLoadJob startDownloadJob(ProgressBar bar, LinearLayout area) {
		// Touches the views directly, so it must run on the main thread; the job then posts all
		// later view changes to that thread.
		DownLoadJob job = new DownLoadJob(bar, area);
		curJob = job;
		bar.setMax(100);
		bar.setProgress(0);
		area.setVisibility(View.VISIBLE);
		job.start();
		return job;
	}

	public long getTempFilePathSize() {
		return sizeOf(new File(LOCAL_DATA_PATH));
	}

	private static long sizeOf(File f) {
		if (f.isFile())
			return f.length();
		long size = 0;
		// A missing path, or one that is not a directory, gives null here and counts as 0.
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files)
				size += sizeOf(c);
		}
		return size;
	}

	public String FormetFileSize(long size) {
		// Example: 500 gives "500B", 1536 gives "1.50KB" and 3,145,728 gives "3.00MB"; the decimal
		// separator follows the default locale.
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024)
			return size + "B";
		if (size < 1024 * 1024)
			return df.format(size / 1024.0) + "KB";
		if (size < 1024 * 1024 * 1024)
			return df.format(size / (1024.0 * 1024)) + "MB";
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	public void clearTempFiles() {
		deleteFiles();
	}

	// The marker goes first, so a half-deleted pack never counts as downloaded.
	private static void deleteFiles() {
		new File(LOCAL_DATA_PATH, DONE_MARK).delete();
		deleteUnder(new File(LOCAL_DATA_PATH));
	}

	/**
	 * Children go before their directory, so each directory is empty when it is deleted; the
	 * folder passed in is kept.
	 */
	private static void deleteUnder(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			deleteUnder(f);
			f.delete();
		}
	}

	public static class DownLoadJob extends Thread {
		private final ProgressBar bar;
		private final LinearLayout area;
		private final Handler handler = new Handler(Looper.getMainLooper());
		private volatile boolean stopped = false;

		DownLoadJob(ProgressBar bar, LinearLayout area) {
			this.bar = bar;
			this.area = area;
		}

		// Cancels the job; its thread removes whatever was unpacked.
		public void stopJob() {
			// Shares the class lock with the marker step in run. A stop therefore lands either
			// before the marker check, and no marker is written, or after the marker exists.
			synchronized (TempFileManager.class) {
				stopped = true;
			}
		}

		@Override
		public void run() {
			boolean done = false;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(voicePackUrl).openConnection();
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				// getContentLength is -1 when the server sends no length, and the bar then stays
				// at 0.
				ProgressStream in = new ProgressStream(conn.getInputStream(), conn.getContentLength());
				ZipInputStream zin = new ZipInputStream(in);
				try {
					new File(LOCAL_DATA_PATH).mkdirs();
					byte[] buf = new byte[8192];
					ZipEntry e;
					// stopped is tested between entries and between reads, so a stop takes effect
					// within one buffer.
					while (!stopped && (e = zin.getNextEntry()) != null) {
						if (e.isDirectory())
							continue;
						OutputStream out = new FileOutputStream(
								new File(LOCAL_DATA_PATH, new File(e.getName()).getName()));
						try {
							int n;
							while (!stopped && (n = zin.read(buf)) > 0)
								out.write(buf, 0, n);
						} finally {
							out.close();
						}
					}
					// The rest (the zip's directory) is read too, so the bar ends at 100.
					while (!stopped && in.read(buf, 0, buf.length) > 0)
						;
				} finally {
					zin.close();
				}
				synchronized (TempFileManager.class) {
					if (!stopped)
						done = new File(LOCAL_DATA_PATH, DONE_MARK).createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// An exception, a stop, or a marker that could not be created leaves done false
				// and removes the files unpacked so far.
				if (!done)
					deleteFiles();
				handler.post(new Runnable() {
					@Override
					public void run() {
						area.setVisibility(View.GONE);
					}
				});
				// Clears the shared job only if no newer job has replaced it.
				if (curJob == this)
					curJob = null;
			}
		}

		// Counts the bytes read and moves the bar when the percentage changes.
		private class ProgressStream extends FilterInputStream {
			private final long total;
			private long read = 0;
			private int percent = 0;

			ProgressStream(InputStream in, long total) {
				super(in);
				this.total = total;
			}

			@Override
			public int read() throws IOException {
				int b = super.read();
				if (b >= 0)
					count(1);
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0)
					count(n);
				return n;
			}

			private void count(int n) {
				read += n;
				if (total <= 0)
					return;
				// Example: with total 10,000,000 and 2,550,000 read, p is 25. A post goes out only
				// when p changes, so there are at most about a hundred for the whole pack.
				final int p = (int) (read * 100 / total);
				if (p != percent) {
					percent = p;
					handler.post(new Runnable() {
						@Override
						public void run() {
							bar.setProgress(p);
						}
					});
				}
			}
		}
	}
}
