// Stand-in for CommonsWare's EndlessAdapter, written from its callers here (PropList, BranchList,
// PropHis).
package hk.obvotix.yuenlong;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the wrapped adapter's rows and, after them, one pending row while more may come. Showing
 * the pending row fetches the next rows off the UI thread and then appends them on it.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "EndlessAdapter");
		t.setDaemon(true);
		return t;
	});
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ListAdapter wrapped;
	private boolean keepOnAppending = true;
	private boolean fetching = false;

	public EndlessAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() { notifyDataSetChanged(); }

			@Override
			public void onInvalidated() { notifyDataSetInvalidated(); }
		});
	}

	protected ListAdapter getWrappedAdapter() { return wrapped; }

	/** Returns the row shown after the wrapped rows while more may come. */
	protected abstract View getPendingView(ViewGroup parent);

	/** Fetches the next rows off the UI thread; false when no more will come. */
	protected abstract boolean cacheInBackground() throws Exception;

	/** Adds the rows fetched by cacheInBackground to the wrapped adapter, on the UI thread. */
	protected abstract void appendCachedData();

	private boolean isPending(int position) { return position >= wrapped.getCount(); }

	@Override
	public int getCount() { return wrapped.getCount() + (keepOnAppending ? 1 : 0); }

	@Override
	public Object getItem(int position) { return isPending(position) ? null : wrapped.getItem(position); }

	@Override
	public long getItemId(int position) { return isPending(position) ? -1 : wrapped.getItemId(position); }

	@Override
	public boolean areAllItemsEnabled() { return false; }

	@Override
	public boolean isEnabled(int position) { return !isPending(position) && wrapped.isEnabled(position); }

	@Override
	public int getViewTypeCount() { return wrapped.getViewTypeCount() + 1; }

	/** The pending row is never recycled into a data row, nor a data row into it. */
	@Override
	public int getItemViewType(int position) {
		return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPending(position)) {
			return wrapped.getView(position, convertView, parent);
		}
		View pending = getPendingView(parent);
		if (keepOnAppending && !fetching) {
			fetching = true;
			EXECUTOR.execute(() -> {
				boolean more;
				boolean failed = false;
				try {
					more = cacheInBackground();
				} catch (Exception e) {
					// A thrown fetch appends nothing and ends the pending row; the real adapter
					// passes the exception to onException, whose answer decides whether appending
					// goes on.
					more = false;
					failed = true;
				}
				final boolean keep = more, append = !failed;
				handler.post(() -> {
					fetching = false;
					keepOnAppending = keep;
					if (append) {
						appendCachedData();
					}
					notifyDataSetChanged();
				});
			});
		}
		return pending;
	}
}
