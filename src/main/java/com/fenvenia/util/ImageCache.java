/*
 * Caches bitmaps in two tiers keyed by URL: an LruCache limited in bytes, and PNG files whose
 * names are hex MD5 digests of the URL. addBitmapToCache writes to both tiers.
 * getBitmapFromDiskCache promotes a decoded file into memory. ImageCacheParams carries the
 * directory and byte budget, and the constructor creates the directory.
 */
package com.fenvenia.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Two-level bitmap cache: a memory cache (a share of the app's heap) and a directory of PNG files
 * under the context's cache dir, both keyed by the image URL.
 */
public class ImageCache {
	private static final String TAG = ImageCache.class.getSimpleName();

	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskCacheDir;

	public ImageCache(ImageCacheParams params) {
		// sizeOf returns bytes, so memCacheSize is a byte budget; LruCache rejects a size of 0 or
		// less, so setMemCacheSizePercent must have set it before construction.
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};

		mDiskCacheDir = params.diskCacheDir;
		// The result of mkdirs is not checked; an existing directory is left as it is.
		mDiskCacheDir.mkdirs();
	}

	/**
	 * Puts the bitmap into the memory cache and, when not stored yet, into the cache directory.
	 * Called off the UI thread.
	 */
	public void addBitmapToCache(String url, Bitmap bitmap) {
		// The memory put comes first, so later memory reads hit even if the file write fails.
		mMemoryCache.put(url, bitmap);

		File file = getDiskCacheFile(url);
		// The same URL always maps to the same file name, so a stored file is kept and not
		// rewritten.
		if (file.exists()) {
			return;
		}

		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless; the quality argument 100 has no effect for it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e(TAG, "addBitmapToCache " + e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache.get(url);
	}

	/**
	 * Reads the bitmap stored for this URL, or null; a hit also goes into the memory cache. Called
	 * off the UI thread.
	 */
	public Bitmap getBitmapFromDiskCache(String url) {
		File file = getDiskCacheFile(url);
		if (!file.exists()) {
			return null;
		}

		// decodeFile gives null for an unreadable or partial file; then nothing is cached and null
		// is returned, so the caller goes on to fetch.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap != null) {
			mMemoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	private File getDiskCacheFile(String url) {
		return new File(mDiskCacheDir, hashKey(url));
	}

	private static String hashKey(String url) {
		try {
			// MD5 gives 16 bytes, i.e. a 32-character hex name; the IOException catch covers an
			// unsupported encoding.
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Pads to two digits and formats negative bytes as unsigned, e.g. 0x0a gives "0a"
				// and -1 gives "ff".
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Fallback name is the decimal hashCode, which may start with a minus sign.
			return String.valueOf(url.hashCode());
		} catch (IOException e) {
			return String.valueOf(url.hashCode());
		}
	}

	public static class ImageCacheParams {
		public File diskCacheDir;
		public int memCacheSize;

		/**
		 * The cache directory is dirName under the context's cache dir.
		 */
		public ImageCacheParams(Context context, String dirName) {
			diskCacheDir = new File(context.getCacheDir(), dirName);
		}

		/**
		 * Sizes the memory cache to this share of the app's memory class, e.g. 0.25f of 64 MB is
		 * 16 MB.
		 */
		public void setMemCacheSizePercent(Context context, float percent) {
			int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			// getMemoryClass is in megabytes, so 0.25f * 64 * 1024 * 1024 gives 16777216 bytes.
			memCacheSize = Math.round(percent * memClass * 1024 * 1024);
		}
	}
}
