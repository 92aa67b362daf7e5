package com.selverel.cyzone.maquilladorvirtual.product;

import android.os.AsyncTask;

import okhttp3.OkHttpClient;

import com.selverel.cyzone.maquilladorvirtual.cache.ProductLevels;
import com.selverel.cyzone.maquilladorvirtual.config.CategoryItem;
import com.selverel.cyzone.maquilladorvirtual.config.Placement;
import com.selverel.cyzone.maquilladorvirtual.config.ProductLine;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;
import com.selverel.cyzone.maquilladorvirtual.config.ShadeSpec;
import com.selverel.cyzone.maquilladorvirtual.product.parse.LookParser;
import com.selverel.cyzone.maquilladorvirtual.utils.NetworkFiles;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LooksLoader
{
	/**
	 * Name of the local file the downloaded looks are written to.
	 */
	private static final String looksFileName = "looks.json";
	private static final String looksUrl = "http://catalog.example/cms/productcsv_wrapper.php?mode=looks&ver=" + ApiVersion.apiVersion;
	private final WeakReference<LooksListener> listener;
	private ArrayList<ProductLine> looks = new ArrayList<>();

	/**
	 * Starts downloading and parsing the looks on the shared AsyncTask thread pool.
	 *
	 * @param listener notified once the looks have been loaded.
	 */
	public LooksLoader(LooksListener listener)
	{
		// Held weakly so the loader never keeps the listener alive; once it is collected, updates
		// are dropped without notice.
		this.listener = new WeakReference<>(listener);
		new FetchLooksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns a new list with null entries removed, so callers can change it without touching the
	 * stored looks. It is empty until the first load finishes.
	 */
	public ArrayList<ProductLine> getLooks()
	{
		ArrayList<ProductLine> found = new ArrayList<>();

		if(looks != null) {
			for (ProductLine productLine : looks)
				if (productLine != null)
					found.add(productLine);
		}
		return found;
	}

	/**
	 * Matches the line name to the category key ignoring case and surrounding spaces. A null
	 * category or key gives an empty list.
	 */
	public ArrayList<ProductLine> getLooksFor(CategoryItem category)
	{
		ArrayList<ProductLine> found = new ArrayList<>();

		if(looks != null && category != null && category.key != null) {
			for (ProductLine productLine : looks)
				if (productLine != null && productLine.lineName != null && productLine.lineName.trim().equalsIgnoreCase(category.key.trim()))
					found.add(productLine);
		}
		return found;
	}

	/**
	 * Turns each usable shade colour of the line into placements, one per catalog product whose
	 * title matches. Products must not be null.
	 */
	public ArrayList<Placement> buildLookItems(ProductLine productLine, ArrayList<Settings> products)
	{
		ArrayList<Placement> look = new ArrayList<>();

		if(productLine != null && productLine.shades != null) {
			for (ShadeSpec shadeSpec : productLine.shades) {
				if (shadeSpec != null && shadeSpec.colorNames != null && shadeSpec.shadeName != null) {
					for (int index = 0; index < shadeSpec.colorNames.size(); ++index) {
						// Only indices present in all four parallel lists are used; extra colour
						// names are skipped.
						if(index < shadeSpec.keyframes.size() && index < shadeSpec.weights.size() && index < shadeSpec.flags.size()) {
							// For example, shade "Rosa" with colour "01" gives "Rosa_01", which is
							// compared to product titles ignoring case.
							String configName = shadeSpec.shadeName + "_" + shadeSpec.colorNames.get(index);
							Integer maxLevel = shadeSpec.keyframes.get(index);
							Integer rgb = shadeSpec.weights.get(index);
							Integer blend = shadeSpec.flags.get(index);
							// A negative count means the category default is used. The default is
							// taken from the first matching product and then reused for later
							// matches of this index.
							int startLevel = shadeSpec.count;

							if(configName != null && maxLevel != null && rgb != null && blend != null) {
								for(Settings product : products) {
									if (product != null && product.title != null && product.title.trim().equalsIgnoreCase(configName.trim())) {
										// The strength is set on a new Settings built from the
										// product, not on the catalog entry. Every matching
										// product is added, so duplicates in the catalog give
										// duplicate placements.
										Settings configured = new Settings(product);
										configured.maxStrength = maxLevel;

										if (startLevel < 0)
											startLevel = ProductLevels.defaultLevel(configured.category);

										look.add(new Placement(configured, startLevel, index));
									}
								}
							}
						}
					}
				}
			}
		}
		return look;
	}

	/**
	 * Stores the looks and then informs our listener of that update.
	 *
	 * @param looks the looks parsed from the downloaded file; ignored when null.
	 */
	private void setLooks(ArrayList<ProductLine> looks)
	{
		// A null list keeps the previous looks, and the listener is not told.
		if(looks != null) {
			this.looks = looks;
			LooksListener listening = listener.get();
			if (listening != null)
				listening.onLooksChanged();
		}
	}

	/**
	 * Downloads the looks file and parses it in the background.
	 */
	private class FetchLooksTask extends AsyncTask<Void, Void, Void>
	{
		private ArrayList<ProductLine> parsedLooks = new ArrayList<>();

		/**
		 * Downloads the looks file and parses the looks out of it.
		 *
		 * @param voids a required parameter (never used).
		 * @return always null; the result is kept in parsedLooks.
		 */
		@Override
		protected Void doInBackground(Void... voids)
		{
			OkHttpClient connection = new OkHttpClient();
			File cached = null;

			try
			{
				cached = downloadLooksFile(connection);

				// If the download throws, parsedLooks stays the empty list set above, so the
				// stored looks are replaced by an empty list and the listener is still notified.
				if (cached != null)
					parsedLooks = LookParser.loadLooks(cached);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Hands the parsed looks to the loader.
		 */
		@Override
		protected void onPostExecute(Void voids)
		{
			// AsyncTask runs this on the UI thread once doInBackground returns.
			setLooks(parsedLooks);
		}

		/**
		 * Convenience function that handles fetching the necessary resource or throws explaining why not.
		 */
		private File downloadLooksFile(OkHttpClient connection) throws IOException
		{
			return NetworkFiles.downloadToFile(connection, looksUrl, looksFileName, true);
		}
	}


	/**
	 * Notified when the looks have been loaded.
	 */
	public interface LooksListener
	{
		void onLooksChanged();
	}
}
