package com.selrevan.home_radio;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.selrevan.SambaContext;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jcifs.smb.NtlmPasswordAuthentication;

/**
 * Helpers shared by the app: a small background task, stream copying, file names and MIME types,
 * bitmap scaling and blurring, and opening an SMB context from a URI.
 */
public class Utils {
	private static final String TAG = "HomeRadio";

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "AsyncTask serial");
		t.setDaemon(true);
		return t;
	});

	private static final ExecutorService parallelExecutor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "AsyncTask");
		t.setDaemon(true);
		return t;
	});

	/**
	 * onPreExecute and onPostExecute run on the main thread, doInBackground on a worker. execute()
	 * runs tasks one after another, executeParallel() at once. A cancelled task skips
	 * onPostExecute.
	 */
	public abstract static class AsyncTask {
		private volatile boolean cancelled;

		protected void onPreExecute() {
		}

		protected abstract void doInBackground();

		protected void onPostExecute() {
		}

		public void execute() {
			start(serialExecutor);
		}

		public void executeParallel() {
			start(parallelExecutor);
		}

		private void start(Executor ex) {
			onPreExecute();
			ex.execute(() -> {
				if (!cancelled) {
					try {
						doInBackground();
					} catch (RuntimeException e) {
						Log.w(TAG, e);
					}
				}
				mainHandler.post(() -> {
					if (!cancelled) onPostExecute();
				});
			});
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	public static void log(String s) {
		Log.i(TAG, s);
	}

	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		copyStream(is, os, null, Long.MAX_VALUE);
	}

	/**
	 * Copies at most count bytes; buf may be null.
	 */
	public static long copyStream(InputStream is, OutputStream os, byte[] buf, long count) throws IOException {
		if (buf == null) buf = new byte[8192];
		long done = 0;
		while (done < count) {
			int n = is.read(buf, 0, (int) Math.min(buf.length, count - done));
			if (n < 0) break;
			os.write(buf, 0, n);
			done += n;
		}
		return done;
	}

	/**
	 * charset null means UTF-8.
	 */
	public static String readStreamToString(InputStream is, String charset) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copyStream(is, bos);
		return bos.toString(charset == null ? "UTF-8" : charset);
	}

	public static void skipStreamFully(InputStream is, long n) throws IOException {
		while (n > 0) {
			long s = is.skip(n);
			if (s <= 0) {
				if (is.read() < 0) throw new EOFException();
				s = 1;
			}
			n -= s;
		}
	}

	/**
	 * Lower-case extension without the dot, or null; a query or fragment of a URL is ignored.
	 */
	public static String getExtension(String name) {
		if (name == null) return null;
		int q = name.indexOf('?');
		if (q != -1) name = name.substring(0, q);
		q = name.indexOf('#');
		if (q != -1) name = name.substring(0, q);
		name = getFileNameWithoutPath(name);
		int d = name.lastIndexOf('.');
		return d == -1 ? null : name.substring(d + 1).toLowerCase(Locale.US);
	}

	public static String getFileNameWithoutPath(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getFileNameWithoutExtension(String name) {
		int d = name.lastIndexOf('.');
		return d <= 0 ? name : name.substring(0, d);
	}

	private static final Map<String, String> mimeTypes = new HashMap<>();

	static {
		String[] m = {
				"mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "ogg", "audio/ogg",
				"oga", "audio/ogg", "opus", "audio/opus", "flac", "audio/flac", "wav", "audio/x-wav",
				"wma", "audio/x-ms-wma", "mid", "audio/midi", "amr", "audio/amr",
				"pls", "audio/x-scpls", "m3u", "audio/x-mpegurl", "m3u8", "audio/x-mpegurl",
				"png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
				"bmp", "image/bmp", "webp", "image/webp",
		};
		for (int i = 0; i < m.length; i += 2) mimeTypes.put(m[i], m[i + 1]);
	}

	/**
	 * MIME type for an extension (as given by getExtension), or null when unknown.
	 */
	public static String getMimeType(String ext) {
		return ext == null ? null : mimeTypes.get(ext.toLowerCase(Locale.US));
	}

	/**
	 * The part before the slash, e.g. "audio" for "audio/mpeg"; null for null.
	 */
	public static String getMimeTypeBase(String mime) {
		if (mime == null) return null;
		int i = mime.indexOf('/');
		return i == -1 ? mime : mime.substring(0, i);
	}

	public static int indexOf(Object[] arr, Object o) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null ? o == null : arr[i].equals(o)) return i;
		}
		return -1;
	}

	/**
	 * Scales the bitmap down, keeping its aspect ratio, to fit maxW x maxH; a bitmap that fits (or
	 * a size of 0 or less) is returned as is.
	 */
	public static Bitmap limitBitmapSize(Bitmap bm, int maxW, int maxH, boolean filter) {
		if (bm == null || maxW <= 0 || maxH <= 0) return bm;
		int w = bm.getWidth(), h = bm.getHeight();
		if (w <= maxW && h <= maxH) return bm;
		float scl = Math.min((float) maxW / w, (float) maxH / h);
		return Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(w * scl)),
				Math.max(1, Math.round(h * scl)), filter);
	}

	/**
	 * A blurred copy: a box blur of the given radius, run horizontally and then vertically.
	 */
	public static Bitmap fastblur(Bitmap src, int radius) {
		Bitmap bm = src.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) return bm;
		int w = bm.getWidth(), h = bm.getHeight();
		int[] px = new int[w * h];
		bm.getPixels(px, 0, w, 0, 0, w, h);
		blurPass(px, w, h, radius, 1, w);
		blurPass(px, h, w, radius, w, 1);
		bm.setPixels(px, 0, w, 0, 0, w, h);
		return bm;
	}

	/**
	 * Averages each pixel with its neighbours within radius along lines of len pixels; step is the
	 * distance between neighbours, lineStep the distance between lines.
	 */
	private static void blurPass(int[] px, int len, int lines, int radius, int step, int lineStep) {
		int[] line = new int[len];
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			for (int i = 0; i < len; i++) line[i] = px[base + i * step];
			for (int i = 0; i < len; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++, n++) {
					int c = line[k];
					a += c >>> 24;
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
				}
				px[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}

	/**
	 * When the app's code was built: the time of classes.dex in the package, else the package
	 * file's time.
	 */
	public static long getDexCreateTime(Context ctx) {
		String apk = ctx.getApplicationInfo().sourceDir;
		if (apk == null) return 0;
		try (ZipFile zf = new ZipFile(apk)) {
			ZipEntry ze = zf.getEntry("classes.dex");
			if (ze != null) return ze.getTime();
		} catch (IOException e) {
			log("No package to read the build time from: " + e.getMessage());
		}
		return new File(apk).lastModified();
	}

	/**
	 * Opens an SMB context for smb://[domain;]user[:password]@host[:port]/..., taking the
	 * credentials from the URI's user info (none means a guest login).
	 */
	/**
	 * The path below the host of an smb URI, without its leading slash: "/share/dir" gives "share/dir",
	 * and a bare host gives "", its shares.
	 */
	public static String getSambaPath(Uri uri) {
		String path = uri.getPath();
		return TextUtils.isEmpty(path) ? "" : path.substring(1);
	}

	public static SambaContext openSambaContext(Uri uri) throws IOException {
		String host = uri.getHost();
		if (TextUtils.isEmpty(host)) throw new IOException("No host in " + uri);
		if (uri.getPort() != -1) host += ":" + uri.getPort();
		String domain = null, user = null, password = null;
		String ui = uri.getUserInfo();
		if (ui != null) {
			int i = ui.indexOf(';');
			if (i != -1) {
				domain = ui.substring(0, i);
				ui = ui.substring(i + 1);
			}
			i = ui.indexOf(':');
			if (i != -1) {
				password = ui.substring(i + 1);
				ui = ui.substring(0, i);
			}
			user = ui;
		}
		return new SambaContext(host, new NtlmPasswordAuthentication(domain, user, password), false, 0, 0);
	}
}
