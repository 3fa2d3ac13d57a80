package com.brivono.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.brivono.LocationApplication;

public class ImageUtiles {

	private static final String TAG = "ImageUtiles";
	private static MediaPlayer player;

	/**
	 * The chat media directory, ending with a separator: the app's external files dir, else
	 * com.torrelia.location/ on the external storage. "" when there is none.
	 */
	public static String getFilePath() {
		File dir = null;
		try {
			dir = LocationApplication.getInstance().getExternalFilesDir(null);
		} catch (Exception e) {
			// no application context yet
		}
		if (dir == null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = new File(Environment.getExternalStorageDirectory(), "com.torrelia.location");
		}
		if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
			return "";
		}
		return dir.getAbsolutePath() + File.separator;
	}

	/**
	 * Writes the Base64-decoded data to dir/name.
	 */
	public static void saveStrToSDCard(String dir, String name, String data) {
		OutputStream out = null;
		try {
			byte[] bytes = Base64.decode(data, Base64.DEFAULT);
			out = new FileOutputStream(new File(dir, name));
			out.write(bytes);
		} catch (Exception e) {
			Log.w(TAG, "not saved: " + name, e);
		} finally {
			close(out);
		}
	}

	/**
	 * The image, scaled down and compressed as JPEG, in Base64; "" if it cannot be read.
	 */
	public static String bitmapCompressPathToString(String imagePath) {
		byte[] bytes = decodeBitmap(imagePath);
		return bytes.length == 0 ? "" : Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/**
	 * The file's bytes in Base64; "" if it cannot be read.
	 */
	public static String voiceToString(String filePath) {
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			Log.w(TAG, "not read: " + filePath, e);
			return "";
		} finally {
			close(in);
		}
	}

	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		if (initialSize > 8) {
			return (initialSize + 7) / 8 * 8;
		}
		int roundedSize = 1;
		while (roundedSize < initialSize) {
			roundedSize <<= 1;
		}
		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		if (upperBound < lowerBound) {
			return lowerBound;
		}
		if (maxNumOfPixels == -1 && minSideLength == -1) {
			return 1;
		}
		return minSideLength == -1 ? lowerBound : upperBound;
	}

	public static Bitmap getVideoThumbnail(String path) {
		return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
	}

	/**
	 * Plays an audio or video file; a new call stops the one before.
	 */
	public static synchronized void playMedia(String path) {
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (Exception e) {
			Log.w(TAG, "cannot play " + path, e);
			player.release();
			player = null;
		}
	}

	/**
	 * The image scaled down to about 1280x960 pixels; null if it cannot be decoded.
	 */
	public static Bitmap getImgFromPath(String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		opt.inSampleSize = computeSampleSize(opt, -1, 1280 * 960);
		opt.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opt);
	}

	/**
	 * The scaled-down image as JPEG bytes; empty if it cannot be decoded.
	 */
	public static byte[] decodeBitmap(String path) {
		Bitmap bm = getImgFromPath(path);
		if (bm == null) {
			return new byte[0];
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bm.recycle();
		return bos.toByteArray();
	}

	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
