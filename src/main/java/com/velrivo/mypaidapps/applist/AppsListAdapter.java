/*
 * Adapter for the purchased-items list. Position 0 is a summary row with the account, item count,
 * total and average local price, and positions 1..n show one App each, so getCount adds one and
 * getAppRowView subtracts one before indexing. Row icons load through Universal Image Loader's
 * singleton, and AnimateFirstDisplayListener fades each image URI in only on its first display.
 * DownloadImageTask is a separate background loader that checks a 100-entry in-memory LRU map,
 * then a private file cache, then the network.
 */
package com.velrivo.mypaidapps.applist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrivo.mypaidapps.GlobalState;
import com.velrivo.mypaidapps.R;
import com.velrivo.mypaidapps.db.App;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.L;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AppsListAdapter extends BaseAdapter {
	private final Activity context;
	private final List<App> appItems;
	private LayoutInflater inflater;
	private DateFormat df;
	private String sortmode;
	private boolean highlightInstaledApps;
	NumberFormat nf;
	/**
	 * Insertion order serves as recency: a hit is removed and put back to move it to the end, so
	 * the first key is always the least recently used.
	 */
	private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>();

	private DisplayImageOptions options;
	private ImageLoader imageLoader;

	/**
	 * context must be an Activity, because its layout inflater is used and its Application is cast
	 * to GlobalState.
	 */
	public AppsListAdapter(Activity context, List<App> appItems, String sortmode, boolean highlightInstaledApps) {
		this.context = context;
		this.appItems = appItems;
		this.inflater = context.getLayoutInflater();
		df = android.text.format.DateFormat.getDateFormat(context);
		this.sortmode = sortmode;
		this.highlightInstaledApps = highlightInstaledApps;

		// This currency formatter, built for GlobalState's display currency locale, formats the
		// summary total and average.
		nf = NumberFormat.getCurrencyInstance(GlobalState.getGlobalState(context).getDisplayCurrencyLocale(context));
		L.disableLogging();

		imageLoader = ImageLoader.getInstance();
		// Null placeholders leave the icon empty while loading, for an empty URI and on failure;
		// images are cached both in memory and on disc.
		options = new DisplayImageOptions.Builder().showImageOnLoading(null).showImageForEmptyUri(null).showImageOnFail(null).cacheInMemory(true) //
				.cacheOnDisc(true) //
				.considerExifParams(true) //
				.displayer(new SimpleBitmapDisplayer()) //
				.build();

	}

	@Override
	public int getCount() {
		// The extra slot is the summary row, so an empty list still reports a count of 1.
		return appItems.size() + 1;
	}

	@Override
	public App getItem(int i) {
		return appItems.get(i);
	}

	@Override
	public int getViewTypeCount() {
		// Two view types make ListView recycle summary and app rows separately, so a recycled view
		// passed to getAppRowView always comes from list_single and carries a MyViewHolder tag.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View rowView, ViewGroup parent) {
		return position == 0 ? getSummaryView(position, rowView, parent) : getAppRowView(position, rowView, parent);
	}

	private View getSummaryView(int position, View rowView, ViewGroup parent) {
		if (rowView == null)
			rowView = inflater.inflate(R.layout.list_summary, parent, false);

		// sum up price
		int amountApps = appItems.size();
		// Items without a local price are left out of the sum but still counted, so prices 2.00,
		// 4.00 and none give a total of 6.00 and an average of 6.00 / 3 = 2.00.
		double priceSum = 0;

		for (App app : appItems) {
			if (app.priceLocal != null)
				priceSum += app.priceLocal;
			else
				Log.d("mypaidapps", app.name + " HAS NO CURRENCY CONVERTED PRICE");
		}

		TextView summaryAccount = (TextView) rowView.findViewById(R.id.summary_account);
		TextView summaryAmount = (TextView) rowView.findViewById(R.id.summary_amount);
		TextView summaryPrice = (TextView) rowView.findViewById(R.id.summary_price);
		TextView summaryPriceAvg = (TextView) rowView.findViewById(R.id.summary_price_avg);
		summaryAccount.setText(getGlobalState().getActiveUser(context));
		summaryAmount.setText(amountApps + "");
		summaryPrice.setText(nf.format(priceSum));
		// On an empty list this would be 0/0, which is NaN; the fragment only builds this adapter
		// for a non-empty list.
		summaryPriceAvg.setText(nf.format(( priceSum / amountApps)));

		return rowView;
	}

	private View getAppRowView(int position, View rowView, ViewGroup parent) {
		// This skips the summary row, so adapter position 1 shows appItems index 0.
		position--;

		MyViewHolder viewHolder;
		// re-use an existing row view, if possible
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.list_single, parent, false);
			// configure view holder
			viewHolder = new MyViewHolder();
			viewHolder.txtTitle = (TextView) rowView.findViewById(R.id.label);
			viewHolder.txtDate = (TextView) rowView.findViewById(R.id.labelDate);
			viewHolder.txtPrice = (TextView) rowView.findViewById(R.id.labelPrice);

			viewHolder.imageView = (ImageView) rowView.findViewById(R.id.logo);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (MyViewHolder) rowView.getTag();
		}

		// fill data
		App item = appItems.get(position);

		// The installed label is only changed when highlighting is on, and it is looked up each
		// time instead of being held in the view holder.
		if (highlightInstaledApps) {
			if (item.isInstalled)
				rowView.findViewById(R.id.labelInstalled).setVisibility(View.VISIBLE);
			else
				rowView.findViewById(R.id.labelInstalled).setVisibility(View.GONE);
		}

		viewHolder.txtDate.setText(df.format(item.date.toDate()));
		viewHolder.txtTitle.setText(item.name);
		// Without a converted local price, the raw priceText is shown with a "(¤?)" marker; a null
		// priceText becomes the text "null" through string concatenation.
		if (item.priceLocalText != null)
			viewHolder.txtPrice.setText(item.priceLocalText);
		else
			viewHolder.txtPrice.setText((item.priceText + "").trim() + " (\u00A4?)");

		// Clearing the image first stops a recycled row from showing the previous app's icon while
		// the new one loads.
		viewHolder.imageView.setImageDrawable(null);
		imageLoader.displayImage(item.image, viewHolder.imageView, options, animateFirstListener);

		// Grey marks items whose url is null or at most one character long, and these have no
		// store link to open.
		if (item.url != null && item.url.length() > 1)
			viewHolder.txtTitle.setTextColor(Color.BLACK);
		else
			viewHolder.txtTitle.setTextColor(Color.GRAY);

		return rowView;
	}

	private GlobalState getGlobalState() {
		return (GlobalState) context.getApplication();
	}

	static class MyViewHolder {
		TextView txtTitle;
		TextView txtDate;
		TextView txtPrice;
		ImageView imageView;
	}

	// Images
	private List<Character> alphabet = new ArrayList<Character>();
	private Queue<DownloadImageTask> dlTasks = new LinkedList<DownloadImageTask>();

	/**
	 * Loads a bitmap on a background thread from the in-memory map, then the file cache, then the
	 * URL, and uses the launcher icon when no URL is given or loading fails.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		String urldisplay;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			Bitmap bitmap;
			if (urls == null || urls.length == 0)
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
			else {
				urldisplay = urls[0];
				String filename = "logocache_" + urldisplay.replaceAll("[^a-zA-Z0-9.]", "");
				if (bitmapCache.containsKey(urldisplay)) {// move bitmap to end of LRU cache
					bitmap = bitmapCache.remove(urldisplay);
					bitmapCache.put(urldisplay, bitmap);
				} else {
					try {
						FileInputStream fis;
						try {
							fis = context.openFileInput(filename);
						} catch (FileNotFoundException e) {// cache doesn't have this icon yet- fetch and store locally
							fis = cacheImageUrl(urldisplay, filename);
						}
						bitmap = BitmapFactory.decodeStream(fis);
					} catch (Exception e) {
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
					}
					bitmapCache.put(urldisplay, bitmap);
					// Beyond 100 entries, the first key in iteration order, which is the least
					// recently used one, is evicted.
					if (bitmapCache.size() > 100) {
						bitmapCache.remove(bitmapCache.keySet().iterator().next());// remove LRU entry
					}

				}
			}
			return bitmap;
		}

		/**
		 * Copies the URL stream into a private file in 1024-byte chunks, then reopens that file
		 * for reading; any exception is logged and null is returned.
		 */
		protected FileInputStream cacheImageUrl(String urldisplay, String filename) {
			FileInputStream result;
			try {
				InputStream from = new URL(urldisplay).openStream();

				FileOutputStream to;
				to = context.openFileOutput(filename, Context.MODE_PRIVATE);
				byte[] buffer = new byte[1024];
				int len;
				len = from.read(buffer);
				while (len != -1) {
					to.write(buffer, 0, len);
					len = from.read(buffer);
				}
				to.close();
				result = context.openFileInput(filename);
			} catch (Exception e) {
				result = null;
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The bitmap is set only if the view is still tagged with this URL, so a row recycled
			// for another item keeps its own image.
			if (bmImage.getTag().equals(urldisplay))
				bmImage.setImageBitmap(result);
		}
	}

	/**
	 * A fade of 100 ms plays only the first time each image URI completes; the static synchronized
	 * list is shared by all adapters and loader threads, so a URI fades in once per process.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 100);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
}
