// Stand-in for the image downloader of the Android developers' blog, written from its callers
// here (MainPage, BranchList, BranchDetail, PropList).
package hk.obvotix.yuenlong;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches and decodes images off the UI thread and sets each on its view, unless the view has
 * meanwhile been given another url (rows are recycled).
 */
public class ImageDownloader {

	public enum Mode { CORRECT }

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "ImageDownloader");
		t.setDaemon(true);
		return t;
	});
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The latest url asked for each view; touched on the UI thread only. */
	private final Map<ImageView, String> latest = new WeakHashMap<ImageView, String>();

	public void setMode(Mode mode) {
		// CORRECT is the only mode.
	}

	public void download(final String url, final ImageView imageView) {
		latest.put(imageView, url);
		// Every call fetches again; the blog's downloader first looks in its bitmap cache.
		EXECUTOR.execute(() -> {
			Bitmap bitmap = null;
			try (InputStream in = new URL(url).openStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				System.out.println("ImageDownloader " + url + ": " + e);
			}
			final Bitmap result = bitmap;
			handler.post(() -> {
				// A failed fetch or a newer url leaves the view as it is.
				if (result != null && url.equals(latest.get(imageView))) {
					imageView.setImageBitmap(result);
				}
			});
		});
	}
}
