package com.selverel.cyzone.maquilladorvirtual.product;

import android.os.AsyncTask;
import android.support.annotation.UiThread;

import okhttp3.OkHttpClient;

import com.selverel.cyzone.maquilladorvirtual.cache.CountryLocator;
import com.selverel.cyzone.maquilladorvirtual.config.CategoryItem;
import com.selverel.cyzone.maquilladorvirtual.config.Option;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;
import com.selverel.cyzone.maquilladorvirtual.config.TextSet;
import com.selverel.cyzone.maquilladorvirtual.product.parse.ProductInfoParser;
import com.selverel.cyzone.maquilladorvirtual.product.parse.ProductParser;
import com.selverel.cyzone.maquilladorvirtual.utils.NetworkFiles;
import com.selverel.cyzone.maquilladorvirtual.utils.ProductLookup;
import com.selverel.libs.bitmap.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ProductCatalog implements CountryLocator.CountryListener
{
	/**
	 * Constants and class fields
	 */
	private static final String productsFileName = "products.csv";
	private static final String productUrl = "http://catalog.example/cms/productcsv_wrapper.php?mode=product&ver=" + ApiVersion.apiVersion;
	private static final String colorsFileName = "colors.csv";
	private static final String colorUrl = "http://catalog.example/cms/productcsv_wrapper.php?mode=color&ver=" + ApiVersion.apiVersion;
	/**
	 * lock guards the colors and products fields. catalogLock makes load tasks run one at a time,
	 * so two loads never download or parse the same files together.
	 */
	private final Object lock = new Object();
	private final Object catalogLock = new Object();
	private final WeakReference<CatalogListener> listener;
	private ArrayList<Settings> products = new ArrayList<>();
	private ArrayList<TextSet> colors = new ArrayList<>();

	/**
	 * Starts loading the catalog in the background and listens for country changes.
	 * @param listener notified whenever a new catalog has been loaded.
	 */
	public ProductCatalog(CountryLocator countryLocator, CatalogListener listener)
	{
		this.listener = new WeakReference<>(listener);
		// The first load always downloads. Loads started by country changes reuse the cached files
		// where they are readable.
		new LoadCatalogTask(countryLocator, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		countryLocator.addListener(this);
	}

	/**
	 * Reloads the catalog, reusing the cached files where they can be read.
	 * @param countryLocator handed to the product parser.
	 */
	@Override
	public void onCountryChanged(CountryLocator countryLocator)
	{
		new LoadCatalogTask(countryLocator, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Stores the catalog and then informs our listener of that update.
	 *
	 * @param colors the parsed colors.
	 * @param products the parsed products.
	 */
	@UiThread
	private void setCatalog(ArrayList<TextSet> colors, ArrayList<Settings> products)
	{
		// Must run on the UI thread, where the task delivers its result.
		ThreadUtils.assertOnUiThread();

		// Both references are swapped under the lock, so readers see either the old pair or the
		// new pair, never a mix.
		synchronized(lock)
		{
			this.colors = colors;
			this.products = products;
		}
		// The listener is called outside the lock, so it can call the getters without blocking.
		CatalogListener catalogListener = listener.get();

		if(catalogListener != null)
			catalogListener.onCatalogLoaded(this);
	}

	/**
	 * Each element is rebuilt through its constructor while the lock is held.
	 */
	public ArrayList<TextSet> getColors()
	{
		synchronized(lock)
		{
			ArrayList<TextSet> copy = new ArrayList<>();

			for(TextSet color : colors)
				copy.add(new TextSet(color));
			return copy;
		}
	}

	public ArrayList<Settings> getProducts()
	{
		synchronized(lock)
		{
			ArrayList<Settings> copy = new ArrayList<>();

			for(Settings product : products)
				copy.add(new Settings(product));
			return copy;
		}
	}

	/**
	 * A null type gives an empty list. Categories are compared by identity.
	 */
	public ArrayList<Settings> getProductsByCategory(ProductType lookFor)
	{
		ArrayList<Settings> matching = new ArrayList<>();

		if(lookFor != null) {
			synchronized (lock) {
				for (Settings product : products)
					if (product != null && product.category == lookFor)
						matching.add(new Settings(product));
			}
		}
		return matching;
	}

	/**
	 * Returns the products of the given categories whose name matches the given option's name.
	 */
	public ArrayList<Settings> filterProductsByBrands(ArrayList<CategoryItem> brandsFor, Option brandType)
	{
		ArrayList<Settings> selectedBrands = new ArrayList<>();

		if(brandsFor != null && brandType != null) {
			ArrayList<Settings> catProducts = new ArrayList<>();

			for (CategoryItem category : brandsFor)
				catProducts.addAll(getProductsFor(category));

			// The name match is exact and case-sensitive, unlike the title and colour lookups.
			for (Settings product : catProducts)
				if (product != null && product.name != null && product.name.equals(brandType.name))
					selectedBrands.add(product);
		}
		return selectedBrands;
	}

	public ArrayList<Settings> filterProductsByBrand(CategoryItem brandsFor, Option brandType)
	{
		ArrayList<Settings> selectedBrands = new ArrayList<>();
		if(brandType != null) {
			ArrayList<Settings> catProducts = getProductsFor(brandsFor);

			for (Settings product : catProducts)
				if (product != null && product.name != null && product.name.equals(brandType.name))
					selectedBrands.add(product);
		}
		return selectedBrands;
	}

	/**
	 * Resolves the category by name first; a category with no match gives an empty list.
	 */
	public ArrayList<Settings> getProductsFor(CategoryItem category)
	{
		return getProductsByCategory(ProductLookup.findByName(category));
	}

	/**
	 * Compares the thumbnail path to value1 ignoring case. Returns null when there is no product,
	 * path or match.
	 */
	public TextSet findColorOf(Settings product)
	{
		if(product != null && product.thumbnailPath != null) {
			synchronized (lock) {
				for (TextSet color : colors) {
					if (color != null && color.value1 != null && color.value1.equalsIgnoreCase(product.thumbnailPath))
						return new TextSet(color);
				}
			}
		}
		return null;
	}

	/**
	 * Downloads (or reuses the cached) products and colors files, parses them and hands the result to the catalog.
	 */
	private class LoadCatalogTask extends AsyncTask<Void, Void, Void>
	{
		private final ProductInfoParser colorParser = new ProductInfoParser();
		private final ProductParser productParser = new ProductParser();
		private final boolean refreshFromNetwork;
		/**
		 * Held weakly so the task never keeps the locator alive; it may be null by the time
		 * parsing starts.
		 */
		private final WeakReference<CountryLocator> catalogHost;
		private ArrayList<Settings> parsedProducts = new ArrayList<>();
		private ArrayList<TextSet> parsedColors = new ArrayList<>();

		public LoadCatalogTask(CountryLocator countryLocator, boolean fresh_sync)
		{
			refreshFromNetwork = fresh_sync;
			catalogHost = new WeakReference<>(countryLocator);
		}

		/**
		 * Background thread download and parsing of the csv resources.
		 *
		 * @param voids required parameters (never used).
		 * @return always null; the results are kept in parsedColors and parsedProducts.
		 */
		@Override
		protected Void doInBackground(Void... voids)
		{
			// The lock is held for the whole download and parse, so a later task waits until this
			// one has finished.
			synchronized(catalogLock) {
				OkHttpClient connection = new OkHttpClient();
				File cachedProducts = null;
				File cachedColors = null;

				// On any failure the task returns early. The empty lists set above are then passed
				// to setCatalog, which clears the catalog.
				if (refreshFromNetwork) {
					try {
						cachedProducts = downloadProducts(connection);
						cachedColors = downloadColors(connection);
					}
					catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				} else {
					cachedProducts = loadCachedProducts();
					cachedColors = loadCachedColors();

					// Only a missing or unreadable cached file is downloaded again; a readable one
					// is used as it is.
					if (cachedColors == null || !cachedColors.exists() || !cachedColors.canRead()) {
						try {
							cachedColors = downloadColors(connection);
						} catch (IOException e) {
							e.printStackTrace();
							return null;
						}
					}
					if (cachedProducts == null || !cachedProducts.exists() || !cachedProducts.canRead()) {
						try {
							cachedProducts = downloadProducts(connection);
						} catch (IOException e) {
							e.printStackTrace();
							return null;
						}
					}
				}
				// If either file is still null, nothing is parsed and the empty lists are
				// delivered.
				if (cachedProducts != null && cachedColors != null) {
					parsedColors = colorParser.loadProductInfos(cachedProducts);
					parsedProducts = productParser.loadProducts(cachedColors, catalogHost.get());
				}
				return null;
			}
		}

		/**
		 * Hands the parsed colors and products to the catalog.
		 *
		 * @param nothing is ignored
		 */
		@Override
		protected void onPostExecute(Void nothing)
		{
			setCatalog(parsedColors, parsedProducts);
		}

		/**
		 * Convenience functions that handle fetching the necessary resources or throws explaining why not.
		 */
		private File downloadColors(OkHttpClient connection) throws IOException
		{
			return NetworkFiles.downloadToFile(connection, colorUrl, colorsFileName, true);
		}

		private File downloadProducts(OkHttpClient connection) throws IOException
		{
			return NetworkFiles.downloadToFile(connection, productUrl, productsFileName, true);
		}

		private File loadCachedProducts()
		{
			return NetworkFiles.getCacheFile(productsFileName);
		}

		private File loadCachedColors()
		{
			return NetworkFiles.getCacheFile(colorsFileName);
		}
	}


	/**
	 * Whenever a new catalog is ready this listener will be informed of that fact.
	 */
	public interface CatalogListener
	{
		void onCatalogLoaded(ProductCatalog catalog);
	}
}
