package hk.obvotix.yuenlong;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class Utils {

	/**
	 * The device's model, Android version and the app's version as URL parameters, joined by "&"
	 * with no leading "&", e.g. "model=Pixel+8&osver=14&appver=1.0".
	 */
	public static String getDeviceInfoUrl(Activity activity) {
		String appVersion = "";
		try {
			// If the package lookup throws, appver is sent empty.
			appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		try {
			// Concatenating with "" turns a null field into the text "null" instead of passing
			// null to encode.
			return "model=" + URLEncoder.encode("" + Build.MODEL, "UTF-8")
					+ "&osver=" + URLEncoder.encode("" + Build.VERSION.RELEASE, "UTF-8")
					+ "&appver=" + URLEncoder.encode("" + appVersion, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Lower-case hex MD5 of the text's UTF-8 bytes.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes to two digits, e.g. -1 as "ff", not
				// "ffffffff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The image at the Uri, scaled so that its longer side is at most maxSize pixels, or null when
	 * it cannot be read.
	 */
	public static Bitmap getThumbnail(Context context, Uri uri, int maxSize) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream input = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(input, null, bounds);
			input.close();
			int longer = Math.max(bounds.outWidth, bounds.outHeight);
			if (longer <= 0) {
				return null;
			}
			// Decode at the largest power-of-two reduction that still covers maxSize, then scale
			// the rest of the way.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// e.g. 4000 px and maxSize 1000: 4000/2 and 4000/4 still reach 1000, 4000/8 does not,
			// so sample size 4 decodes at 1000 px.
			while (longer / (options.inSampleSize * 2) >= maxSize) {
				options.inSampleSize *= 2;
			}
			// A fresh stream, as the bounds pass consumed the first one.
			input = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
			input.close();
			if (bitmap == null) {
				return null;
			}
			int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (side <= maxSize) {
				return bitmap;
			}
			// e.g. a 1500 px side and maxSize 1000 give a ratio of about 0.667; Math.max keeps
			// each side at least 1 px.
			float ratio = (float) maxSize / side;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
					Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
			// createScaledBitmap may return the same bitmap, and recycling it then would ruin the
			// result.
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			return scaled;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The screen's width in pixels.
	 */
	public static float getDisplayWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}
}
