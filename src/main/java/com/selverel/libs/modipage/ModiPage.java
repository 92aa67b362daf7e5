package com.selverel.libs.modipage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selverel.libs.bitmap.TextFitter;
import com.selverel.libs.bitmap.ThreadUtils;
import com.selverel.libs.graphics.BackgroundDrawable;
import com.selverel.libs.graphics.ReloadableBitmapDrawable;
import com.selverel.libs.signal.SignalManager;
import com.selverel.libs.utils.DigestUtils;
import com.selverel.libs.webimage.UrlLoader;
import com.selverel.libs.widget.AutoResizeTextView;
import com.selverel.libs.widget.R;
import com.selverel.utils.AppKeys;
import com.selverel.utils.AppKeys.StoreType;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.FilePaths;

import greendroid.widget.AsyncImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "more info" screen with dynamic contents from the company website.
 * 
 * ModiPage will download a JSON string that describes a list of apps or news. It
 * uses this config file to select apps to recommend. User can jump to the store
 * page of a recommended app if it has an icon on ModiPage. Also, the page
 * provides links to the company's social media accounts, rating page on store,
 * premium package and feedback. If there are news items (read from the JSON string)
 * that were not there at the user's last visit, the news item shows a badge
 * with the # of new news.
 * 
 * To instantiate a ModiPage, add a ModiPage to a layout.
 */
public class ModiPage extends FrameLayout implements SignalManager.SignalListener {
	static final String TAG = ModiPage.class.getSimpleName();
	static final String MODULE_NAME = "modipage";
	static final String NEW_ENTRY_COUNT_KEY = "num_new_entry";

	static final String FACEBOOK_URL = "https://www.facebook.com/examplevendor";
	static final String INSTAGRAM_URL = "https://instagram.com/examplevendor";
	static final String TWITTER_URL = "https://twitter.com/examplevendor";
	static final String SUPPORT_EMAIL = "support@vendor.example";

	static final String CACHE_DIR_NAME = "modipage";
	static final String NEWS_FILE_NAME = "news.json";
	/** recommend 3 apps from JSON string */
	static final int SUGGESTION_COUNT = 3;
	
	public interface PageDelegate {
		void onRateRequested(ModiPage modipage);
	}
	
	String appName;
	String suggestionUrl;
	
	LinearLayout suggestContainer;
	FrameLayout newsBadgeContainer;
	PageLayout mainPage;
	PageLayout newsPage;
	
	NewsAdapter newsAdapter;
	PageDelegate delegate;
	
	String premiumPackageName;
	boolean hasPremiumPackage;
	
	Typeface titleTypeface;
	Typeface bodyTypeface;
	
	int highlightColor;
	int accentColor;

	int iconSize;
	int iconPadding;
	int iconMode;
	
	Object newsLock;
	Object suggestionLock;
	
	public ModiPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	private void initialize() {
		// The icon side is the smaller of 8% of the long screen side and 1.5 cm. For example, a
		// 1920 px long side with 160 dots/cm gives min(153.6, 240), so 153 px.
		iconSize = (int)Math.min(DeviceInfo.getLongSidePx() * 0.08, DeviceInfo.getDotsPerCm() * 1.5);
		// The padding is a tenth of the icon side, 15 px for a 153 px icon. Most other sizes on
		// both pages derive from these two values.
		iconPadding = (int)(iconSize * 0.1);
		// devices with little memory use the other request size mode for icons
		iconMode = DeviceInfo.getMemoryClassMb() < 64 ? -2 : -1;
		
		bodyTypeface = TextFitter.getBodyTypeface();
		titleTypeface = TextFitter.getTitleTypeface();
		
		appName = null;
		hasPremiumPackage = false;
		premiumPackageName = null;
		suggestionUrl = null;
		highlightColor = Color.LTGRAY;
		accentColor = Color.RED;
		
		newsLock = new Object();
		suggestionLock = new Object();
		
		// The alpha of 0xee leaves a nearly opaque white backdrop over the content behind.
		setBackgroundColor(0xeeffffff);
	}
	
	/**
	 * create a menu item on the main page
	 * @param iconUrl the path or URL of the icon image
	 * @param label the string of the label
	 * @param height the height of the item in px unit
	 * @param padding the padding of the icon in px unit
	 * @param listener the listener called when the item is clicked
	 * @return the item view
	 */
	View createMenuItem(String iconUrl, String label, int height, final int padding, OnClickListener listener) {
		LinearLayout container = new LinearLayout(getContext());
		container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setClickable(true);
		container.setOnClickListener(listener);

		BackgroundDrawable background = new BackgroundDrawable();
		// Same RGB as the highlight but with alpha 0, so the item is see-through until pressed.
		// For example, 0xffcccccc becomes 0x00cccccc.
		background.color = highlightColor & 0x00ffffff;
		background.highlightColor = highlightColor;
		container.setBackgroundDrawable(background);
		
		ImageView iconView = new ImageView(getContext());
		iconView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.3f));
		iconView.setPadding(padding, padding, padding, padding);
		iconView.setScaleType(ScaleType.FIT_CENTER);
		
		ReloadableBitmapDrawable draw = new ReloadableBitmapDrawable(iconUrl);
		draw.requestSize = iconMode;
		iconView.setImageDrawable(draw);
		
		TextView labelView = new TextView(getContext());
		labelView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.7f));
		labelView.setPadding(padding * 3, padding, padding, padding);
		labelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelView.setTypeface(bodyTypeface);
		// Label text is a quarter of the row height, 38 px for a 153 px row.
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.25f);
		labelView.setText(label);
		labelView.setTextColor(getResources().getColor(R.color.modipage_default_text));
		
		container.addView(iconView);
		container.addView(labelView);
		
		return container;
	}
	
	/**
	 * Parse a list of data items from a JSON string. Each item is a JSON object and it has
	 * three keys: publish date, news title and url.
	 * @param json the JSON string
	 * @return a List of NewsItem data objects
	 */
	ArrayList<NewsItem> parseNewsItems(String json) {
		ArrayList<NewsItem> result = new ArrayList<NewsItem>();
		// Null or empty input yields an empty list. A parse error keeps the items read before it.
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONArray array = new JSONArray(json);
				int size = array.length();
				for (int i = 0; i < size; i++) {
					JSONObject item = array.getJSONObject(i);
					String date = item.getString("date");
					String title = item.getString("title");
					String url = item.getString("url");
					result.add(new NewsItem(date, title, url));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * return the URL for getting news items. The URL depends on the store type
	 * of this app.
	 * @return a URL string
	 */
	String getNewsUrl() {
		StringBuilder builder = new StringBuilder();
		builder.append("https://www.vendor.example/news/mobile_");
		
		// by default we consider it's in Google Play
		StoreType type = AppKeys.getInstance().store;
		if (type == null) {
			type = StoreType.GooglePlay;
		}
		switch (type) {
		case Amazon:
			builder.append("amazon");
			break;
		case Samsung:
			builder.append("samsung");
			break;
		default:
			builder.append("android");
			break;
		}
		
		builder.append(".json");
		return builder.toString();
	}

	/**
	 * get the private SharedPreference for this module
	 * @return the SharedPreference
	 */
	SharedPreferences getPreference() {
		return getContext().getSharedPreferences(MODULE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Get the directory where this module can store files.
	 * @return a path
	 */
	File getSaveDirectory() {
		return getContext().getDir(MODULE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * save the JSON string to a file.
	 * @param json the original JSON data
	 * @return success or not
	 */
	boolean saveNewsJson(String json) {
		boolean success = false;
		if (!TextUtils.isEmpty(json)) {
			File directory = getSaveDirectory();
			if (directory.isDirectory()) {
				// Any previous copy is removed before writing, so a failed write leaves no stale
				// file.
				File file = new File(directory, NEWS_FILE_NAME);
				if (file.exists()) {
					file.delete();
				}
				
				FileOutputStream stream = null;
				OutputStreamWriter writer = null;
				
				try {
					stream = new FileOutputStream(file);
					writer = new OutputStreamWriter(stream, "UTF-8");
					writer.write(json);
					success = true;
				} catch (final IOException e) {
					e.printStackTrace();
				} finally {
					IOUtils.closeQuietly(writer);
					IOUtils.closeQuietly(stream);
				}
				Log.d(TAG, "Saved news json string to file? " + success + " " + file.getName());
				
				// if failed to write and the file still exists, we need to delete it
				if (!success) {
					file.delete();
				}
			}
		}
		return success;
	}
	
	/**
	 * load the original JSON string of the news list from the file.
	 * @return a JSON string
	 */
	String loadNewsJson() {
		// Returns null when the directory or file is missing or unreadable; parseNewsItems treats
		// that as an empty list.
		String result = null;
		
		File directory = getSaveDirectory();
		if (directory.isDirectory()) {
			File file = new File(directory, NEWS_FILE_NAME);
			if (file.isFile()) {
				FileInputStream stream = null;
				try {
					stream = new FileInputStream(file);
					result = IOUtils.toString(stream, "UTF-8");
				} catch (final IOException e) {
					e.printStackTrace();
				} finally {
					IOUtils.closeQuietly(stream);
				}
			}
		}
		
		return result;
	}

	/**
	 * Download the suggestion JSON string and select a few apps to recommend.
	 * Create icons and set a OnClickListener for each icon.
	 */
	void loadSuggestedApps() {
		if (suggestContainer == null) {
			Log.e(TAG, "Cannot load suggested apps because mSuggestContainer is null");
			return;
		}
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Serialises suggestion downloads so concurrent reloads do not run the download at
				// the same time.
				synchronized (suggestionLock) {
					String json = downloadJson(suggestionUrl);
					if (!TextUtils.isEmpty(json)) {
						ThreadUtils.getMainHandler().post(new Runnable() {

							@Override
							public void run() {
								try {
									final JSONArray array = new JSONArray(json);
									
									int[] indices = pickWeightedIndices(array, SUGGESTION_COUNT);

									// Old icons are cleared first, so a reload replaces the
									// suggestions instead of appending to them.
									suggestContainer.removeAllViews();
									for (int i = 0; i < SUGGESTION_COUNT; i++) {
										final JSONObject item = array.getJSONObject(indices[i]);
										final String id = item.getString("package");
										final String iconUrl = item.getString("iconURL");
										Log.d(TAG, iconUrl);
										
										final AsyncImageView iconView = new AsyncImageView(getContext());
										iconView.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
										iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
										iconView.setScaleType(ScaleType.FIT_CENTER);
										iconView.setUrl(iconUrl);
										iconView.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												if (iconView.isLoaded()) {
													AppKeys.openStorePage(getContext(), id);
													logRecommendationClicked(id);
												}
											}
										});
										suggestContainer.addView(iconView);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			}
		}).start();
		
	}
	
	/**
	 * Download the JSON string from the news server and parse a list of data items from it.
	 * If no new data is downloaded, create a list of data items from the copy in the file.
	 * If there are new entries, save the downloaded data in the file.
	 * Finally update the news badge content. 
	 */
	void loadNews() {
		if (newsAdapter == null) {
			Log.e(TAG, "Cannot load news because mNewsFeedAdapter is null");
			return;
		}
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				// One lock covers load, compare and save, so a second refresh (for example from
				// onResume) cannot interleave its file or preference writes with this one.
				synchronized (newsLock) {
					String oldJson = loadNewsJson();
					String json = downloadJson(getNewsUrl());
					// With no download (offline or failed), the saved copy is shown. Old and new
					// are then identical, so no entries count as new.
					if (TextUtils.isEmpty(json)) {
						json = oldJson;
					}

					final ArrayList<NewsItem> oldItems = parseNewsItems(oldJson);
					final ArrayList<NewsItem> items = parseNewsItems(json);
					
					// compare old news data set with current, see how many are new
					// add additional new news # in case user has not viewed news for a while
					int num = getPreference().getInt(NEW_ENTRY_COUNT_KEY, 0);
					for (NewsItem item : items) {
						boolean sameExists = false;
						for (NewsItem oldItem : oldItems) {
							if (oldItem.isSameAs(item)) {
								sameExists = true;
								break;
							}
						}
						
						if (!sameExists) {
							num++;
						}
					}
					
					// Capped at the current list length. For example, a stored 2 plus 3 unseen
					// entries with 4 items in total gives 5, which is stored as 4.
					if (num > items.size()) {
						num = items.size();
					}
					getPreference().edit().putInt(NEW_ENTRY_COUNT_KEY, num).commit();

					// The placeholder "no news" item is added after the count is saved, so it
					// never counts as news and is never written to the file.
					if (items.size() == 0) {
						NewsItem item = new NewsItem();
						item.setTitle(getResources().getString(R.string.modipage_no_news));
						items.add(item);
					} else {
						// The file is rewritten only when something new was found, so it stays the
						// baseline that the next download is compared with.
						if (num > 0) {
							saveNewsJson(json);
						}
					}
					Log.d(TAG, "New entries: " + num + " | Number of news items " + items.size());
					
					final int badgeNum = num;
					// Views and the adapter are touched only on the main thread; the download and
					// parsing stay on the background thread.
					ThreadUtils.getMainHandler().post(new Runnable() {

						@Override
						public void run() {
							newsAdapter.setItems(items);
							updateNewsBadge(badgeNum);
						}
						
					});
				}
			}
		}).start();
	}
	
	/**
	 * Pick a few indices from the JSON array. The larger the weight of an item, the
	 * more probable it will be selected.
	 * @param json the JSON array of JSON objects, each has a key called "weight"
	 * @param num how many indices to return
	 * @return an integer array of indices
	 * @throws JSONException if an item or its weight cannot be read
	 */
	int[] pickWeightedIndices(final JSONArray json, int num) throws JSONException {
		// Weights are read from the "weight" key of every item; any negative weight is treated as
		// zero, so it can never be picked.
		int length = json.length();
		double[] weights = new double[length];
		double weightSum = 0;
		for (int i = 0; i < length; i++) {
			double weight = json.getJSONObject(i).getDouble("weight");
			if (weight < 0) {
				weight = 0;
			}
			weights[i] = weight;
			weightSum += weight;
		}

		// make all items the same chance to appear if all weights are set to zero
		if (weightSum < 0.01) {
			weightSum = 0;
			for (int i = 0; i < length; i++) {
				weights[i] = 1;
				weightSum += 1;
			}
		}
		
		int[] result = new int[num];
		for (int i = 0; i < num; i++) {
			// Roulette selection: a random point in [0, weightSum) is walked down the weights
			// until it drops to or below zero. For weights 2,1,1 (sum 4) and a random 0.6, the
			// point is 2.4, which is 0.4 after item 0 and -0.6 after item 1, so index 1 is chosen.
			double num0 = weightSum * Math.random();
			// Stays 0 if the walk finds no item, as when every remaining weight is zero.
			int index = 0;
			for (int j = 0; j < length; j++) {
				num0 -= weights[j];
				if (num0 <= 0) {
					index = j;
					// The chosen weight is zeroed and taken out of the sum, so one call never
					// returns the same index twice while nonzero weights remain.
					weightSum -= weights[j];
					weights[j] = 0;
					break;
				}
			}
			Log.d(TAG, "Selected index " + index);
			result[i] = index;
		}
		return result;
	}
	
	/**
	 * Create the UI elements for the main page.
	 */
	void setupMainPage() {
		mainPage = new PageLayout(getContext());
		mainPage.setLayoutParams(getDefaultLayoutParams());
		mainPage.setContent(R.layout.modipage_main);
		addView(mainPage);
		
		AutoResizeTextView titleView = (AutoResizeTextView) mainPage.findViewById(R.id.mp_main_title);
		titleView.getLayoutParams().height = iconSize;
		titleView.setTypeface(titleTypeface);
		titleView.setMinTextSize(iconSize * 0.5f);
		titleView.setPadding(0, 0, 0, 0);
		
		TextView recLabel = (TextView) mainPage.findViewById(R.id.mp_main_moreby_label);
		recLabel.getLayoutParams().height = iconSize;
		recLabel.setTypeface(bodyTypeface);		
		recLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize * 0.3f);
		
		suggestContainer = (LinearLayout) findViewById(R.id.mp_main_moreby_container);
		loadSuggestedApps();
		
		LinearLayout listContainer = (LinearLayout) mainPage.findViewById(R.id.mp_main_list_container);
		
		View upgradeItem = createMenuItem("asset://libs/ModiPage/upgrade.svg", 
				getResources().getString(R.string.modipage_upgrage), iconSize, iconPadding, 
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AppKeys.openStorePage(getContext(), premiumPackageName);
						logMenuSelected("upgrade");
					}
				});
		
		View facebookItem = createMenuItem("asset://libs/ModiPage/facebook.svg", 
				getResources().getString(R.string.modipage_like), iconSize, iconPadding, 
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse(FACEBOOK_URL);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						getContext().startActivity(intent);
						logMenuSelected("facebook");
					}
				});
		
		View instagramItem = createMenuItem("asset://libs/ModiPage/instagram.svg", 
				getResources().getString(R.string.modipage_follow), iconSize, iconPadding, 
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse(INSTAGRAM_URL);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						getContext().startActivity(intent);
						logMenuSelected("instagram");
					}
				});
		
		View twitterItem = createMenuItem("asset://libs/ModiPage/twitter.svg", 
				getResources().getString(R.string.modipage_follow), iconSize, iconPadding, 
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse(TWITTER_URL);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						getContext().startActivity(intent);
						logMenuSelected("twitter");
					}
				});
		
		View newsItem = createMenuItem("asset://libs/ModiPage/news.svg", 
				getResources().getString(R.string.modipage_news), iconSize, iconPadding, 
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						newsPage.goForward();
						logMenuSelected("news");
					}
				});
		// Wrapping the news item in a FrameLayout lets updateNewsBadge overlay a badge at its
		// top-left corner.
		newsBadgeContainer = new FrameLayout(getContext());
		newsBadgeContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		newsBadgeContainer.addView(newsItem);
		
		View contactItem = createMenuItem("asset://libs/ModiPage/contact.svg", 
				getResources().getString(R.string.modipage_contact), iconSize, iconPadding, 
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_SENDTO);
						intent.setData(Uri.fromParts("mailto", SUPPORT_EMAIL, null));
						intent.putExtra(Intent.EXTRA_SUBJECT, appName);
						getContext().startActivity(Intent.createChooser(
								intent, getResources().getString(R.string.modipage_send_email)));
						logMenuSelected("contact");
					}
				});
		
		View rateItem = createMenuItem("asset://libs/ModiPage/rate.svg", 
				getResources().getString(R.string.modipage_rate), iconSize, iconPadding, 
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AppKeys.openCurrentAppStorePage(getContext());
						if (delegate != null) {
							delegate.onRateRequested(ModiPage.this);
						}
						logMenuSelected("rate");
					}
				});
		
		// The upgrade entry appears only when a non-empty premium package name was set before
		// buildViews.
		if (hasPremiumPackage) {
			listContainer.addView(upgradeItem);
		}
		listContainer.addView(facebookItem);
		listContainer.addView(instagramItem);
		listContainer.addView(twitterItem);
		listContainer.addView(newsBadgeContainer);
		listContainer.addView(contactItem);
		listContainer.addView(rateItem);
	}
	
	/**
	 * create the UI elements for the news page
	 */
	void setupNewsPage() {
		newsPage = new PageLayout(getContext());
		newsPage.setLayoutParams(getDefaultLayoutParams());
		newsPage.setContent(R.layout.modipage_news);
		// Hidden at first; it is shown through goForward from the news menu item.
		newsPage.setVisibility(View.GONE);
		addView(newsPage);
		newsPage.setParent(mainPage);
		
		ImageButton backButton = (ImageButton) findViewById(R.id.mp_news_back);
		backButton.getLayoutParams().height = iconSize;
		backButton.getLayoutParams().width = iconSize;
		backButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
		ReloadableBitmapDrawable draw = new ReloadableBitmapDrawable("asset://libs/ModiPage/back.svg");
		draw.requestSize = iconMode;
		backButton.setImageDrawable(draw);
		
		BackgroundDrawable background = new BackgroundDrawable();
		background.color = highlightColor & 0x00ffffff;
		background.highlightColor = highlightColor;
		backButton.setBackgroundDrawable(background);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaving the news page counts as having read it, so the badge and the stored
				// count are cleared.
				newsPage.goBack();
				clearNewsBadge();
			}
		});
		
		AutoResizeTextView titleView = (AutoResizeTextView) findViewById(R.id.mp_news_title);
		titleView.getLayoutParams().height = iconSize;
		titleView.setTypeface(titleTypeface);
		titleView.setMinTextSize(iconSize * 0.5f);
		titleView.setPadding(0, 0, 0, 0);
		
		newsAdapter = new NewsAdapter(getContext(), new ArrayList<NewsItem>());
		newsAdapter.setItemPadding(iconPadding);
		newsAdapter.setTitleTypeface(bodyTypeface);
		newsAdapter.setDateTypeface(titleTypeface);
		newsAdapter.setItemBackgroundColor(highlightColor);
		newsAdapter.setTextSizes(iconSize * 0.4f, iconSize * 0.25f);
		
		ListView newsList = (ListView) findViewById(R.id.mp_news_list);
		newsList.setAdapter(newsAdapter);
		
		loadNews();
	}
	
	public void setAppName(String name) {
		appName = name;
	}
	
	public void setDelegate(PageDelegate delegate) {
		this.delegate = delegate;
	}
	
	public void setHighlightColor(int color) {
		highlightColor = color;
	}
	
	public void setPremiumPackageName(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			hasPremiumPackage = false;
			premiumPackageName = null;
		} else {
			hasPremiumPackage = true;
			premiumPackageName = packageName;
		}
	}
	
	public void setSuggestionURL(String url) {
		suggestionUrl = url;
	}
	
	/**
	 * The main page must be built first, because the news page links back to it through setParent
	 * and the news menu item opens newsPage. Setters such as setPremiumPackageName and
	 * setHighlightColor only take effect if called before this.
	 */
	public void buildViews() {
		setupMainPage();
		setupNewsPage();
	}
	
	void updateNewsBadge(int num) {
		// Child 0 is the news menu item. Child 1 is the badge, created on the first nonzero count
		// and reused after that. An empty container means the main page has not been built.
		if (newsBadgeContainer.getChildCount() == 0) {
			return;
		}
		
		if (num > 0) {
			if (newsBadgeContainer.getChildCount() == 1) {
				int size = (int)(iconSize * 0.5);
				ImageView newsBadge = new ImageView(getContext());
				newsBadge.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT));
				newsBadge.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
				newsBadge.setBackgroundColor(Color.TRANSPARENT);
				newsBadgeContainer.addView(newsBadge);
			}
			CountBadgeDrawable countDrawable = new CountBadgeDrawable();
			countDrawable.setCount(num);
			ImageView newsView = (ImageView) newsBadgeContainer.getChildAt(1);
			newsView.setImageDrawable(countDrawable);
			newsView.setVisibility(View.VISIBLE);
		}
	}

	void clearNewsBadge() {
		// Acts only once a badge exists. The preference reset runs on a worker thread under
		// newsLock so it is ordered with loadNews.
		if (newsBadgeContainer.getChildCount() > 1) {
			ImageView newsView = (ImageView) newsBadgeContainer.getChildAt(1);
			newsView.setImageDrawable(null);
			newsView.setVisibility(View.GONE);
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					synchronized (newsLock) {
						getPreference().edit().putInt(NEW_ENTRY_COUNT_KEY, 0).commit();
					}
				}
			}).start();
		}
	}
	
	public LayoutParams getDefaultLayoutParams() {
		return new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Prevent other views from getting touch events.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always consuming touches stops them from reaching views underneath this overlay.
		return true;
	}
	
	/**
	 * Get the cache directory for this module. The directory path is "cache directory" + "/" + "modipage".
	 * @return the cache directory
	 */
	public static File getCacheDir() {
		File directory = FilePaths.getCacheDir();
		
		File modipageDirectory = new File(directory, CACHE_DIR_NAME);
		// Created on demand, so callers always receive an existing directory path unless mkdirs
		// fails.
		if (!modipageDirectory.exists()) {
			modipageDirectory.mkdirs();
		}
		
		return modipageDirectory;
	}
	
	/**
	 * return the cache directory for downloads of this module.
	 * @return a path
	 */
	public static File getDownloadCacheDir() {
		File directory = new File(getCacheDir(), "downloads");
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory;
	}
	
	/**
	 * Download the JSON string from this URL. The file will be cached for further use.
	 * @param urlString the URL of the JSON file
	 * @return the downloaded JSON string.
	 */
	public static String downloadJson(String urlString) {
		String result = null;
		
		// A null or empty URL returns null without any download. This is the case when no
		// suggestion URL was set.
		if (TextUtils.isEmpty(urlString)) {
			return result;
		}
		
		Log.d(TAG, "download JSON string from: " + urlString);
		
		// get the digest(md5) of the url as the file name of the cache
		String filename = DigestUtils.digestMD5(urlString);
		String cachePath = "file://" + new File(getDownloadCacheDir(), filename).getAbsolutePath();
		
		InputStream inputStream = null;
		try {
			// Tries the download up to 3 times. If every attempt fails, the previously cached file
			// is read instead, when present.
			String path = UrlLoader.downloadUrlWithRetry(cachePath, urlString, 3);
			if (path == null) {
				path = UrlLoader.getCachePath(cachePath);
			}
			File file = new File(path);
			if (file.exists()) {
				result = FileUtils.readFileToString(file, "UTF-8");
				// Trimmed so a body of only whitespace counts as empty to the callers' isEmpty
				// checks.
				result = result.trim();
			}
		} catch (final MalformedURLException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final NullPointerException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		
		return result;
	}
	
	public static void logMenuSelected(String menu) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("menu", menu);
		com.flurry.android.FlurryAgent.logEvent("modipage_menu_selected", params);
	}
	
	public static void logRecommendationClicked(String module) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", module);
		com.flurry.android.FlurryAgent.logEvent("modipage_recommandation_clicked", params);
	}
	
	public static void logOpened() {
		com.flurry.android.FlurryAgent.logEvent("modipage_opened");
	}
	
	@Override
	public void onSignal(Object s, Comparable<?> id, Object[] args) {
		// On resume the news list is refreshed. Suggestion icons whose check fails are asked to
		// load again, and if no icons exist yet the whole suggestion list is fetched again.
		if (id.equals("onResume")) {
			if (newsAdapter != null) {
				// refresh the news list
				loadNews();
			}
			if (suggestContainer != null) {
				final int count = suggestContainer.getChildCount();
				if (count > 0) {
					// icons may need to reload their bitmaps
					for (int i = 0; i < count; i++) {
						AsyncImageView iconView = (AsyncImageView) suggestContainer.getChildAt(i);
						if (!iconView.isLoaded()) {
							iconView.reload();
						}
					}
				} else {
					loadSuggestedApps();
				}
			}
		}
	}
}
