/*
 * Runs the virtual makeup screen: it creates the face-tracking, capture, photo, data-loading and
 * preference helpers plus every bar and overlay, and handles all of their callbacks. Catalog,
 * looks and menu data arrive through separate callbacks that each end in refreshFromState, which
 * rebuilds the category menu once all three are present. Category and subtype picks flow through
 * applyMakeup into the color bar and palette widgets. Picked colors, levels and intensities live
 * in selectionStore, productFilterStore and intensityStore, and every edit ends in refreshPreview,
 * which pushes those three stores to trackingController and requests a redraw. Capture, sharing,
 * survey, tutorial and permission events update visibility and log results.
 */
package com.selverel.cyzone.maquilladorvirtual.bars;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.selverel.cyzone.maquilladorvirtual.Application;
import com.selverel.cyzone.maquilladorvirtual.MainActivity;
import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.product.LooksLoader;
import com.selverel.cyzone.maquilladorvirtual.product.ProductCatalog;
import com.selverel.cyzone.maquilladorvirtual.cache.CaptureController;
import com.selverel.cyzone.maquilladorvirtual.cache.CountryLocator;
import com.selverel.cyzone.maquilladorvirtual.cache.FaceTrackingManager;
import com.selverel.cyzone.maquilladorvirtual.cache.MakeupController;
import com.selverel.cyzone.maquilladorvirtual.cache.MenuBuilder;
import com.selverel.cyzone.maquilladorvirtual.cache.MenuLoader;
import com.selverel.cyzone.maquilladorvirtual.cache.PhotoPicker;
import com.selverel.cyzone.maquilladorvirtual.cache.ProductIntensities;
import com.selverel.cyzone.maquilladorvirtual.cache.ProductLevels;
import com.selverel.cyzone.maquilladorvirtual.cache.ProductSelection;
import com.selverel.cyzone.maquilladorvirtual.cache.SlotCache;
import com.selverel.cyzone.maquilladorvirtual.cache.SurveyManager;
import com.selverel.cyzone.maquilladorvirtual.cache.TutorialManager;
import com.selverel.cyzone.maquilladorvirtual.config.CategoryItem;
import com.selverel.cyzone.maquilladorvirtual.config.LookDraft;
import com.selverel.cyzone.maquilladorvirtual.config.MakeupConfig;
import com.selverel.cyzone.maquilladorvirtual.config.Option;
import com.selverel.cyzone.maquilladorvirtual.config.Placement;
import com.selverel.cyzone.maquilladorvirtual.config.ProductGroup;
import com.selverel.cyzone.maquilladorvirtual.config.ProductLine;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;
import com.selverel.cyzone.maquilladorvirtual.config.StringPair;
import com.selverel.cyzone.maquilladorvirtual.config.TextSet;
import com.selverel.cyzone.maquilladorvirtual.utils.AnalyticsTracker;
import com.selverel.cyzone.maquilladorvirtual.utils.IntArrayUtils;
import com.selverel.cyzone.maquilladorvirtual.utils.IntListUtils;
import com.selverel.cyzone.maquilladorvirtual.utils.PermissionState;
import com.selverel.cyzone.maquilladorvirtual.utils.ProductLookup;
import com.selverel.cyzone.maquilladorvirtual.utils.ProductUtils;
import com.selverel.cyzone.maquilladorvirtual.utils.ShareUtils;
import com.selverel.libs.livefacetracking.widgets.FaceTrackingView;
import com.selverel.libs.media.ImageSaver;
import com.selverel.makeup.base.widgets.adjustview.AdjustView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Every helper and bar built in the constructor receives this object as its listener or delegate,
 * so UI and data events from all components meet here and share the same stores.
 */
public class MainPresenter implements
        AppliedProductsView.AppliedProductsListener,
        BottomBarController.ActionListener,
        CapturedScreenView.Listener,
        ColorBarView.SelectionListener,
        ColorWidgetsBar.IntensityListener,
        ColorWidgetsBar.ColorSelectListener,
        ColorWidgetsBar.ColorRemoveListener,
        HomeBottomBar.HomeBottomBarListener,
        LookBar.LookBarListener,
        MainCategoryBar.OnCategorySelectedListener,
        SkinFilterBar.IntensityListener,
        StyleBar.StyleListener,
        CategoryBar.CategoryListener,
        SubTypeBar.SubTypeListener,
        SurveyScreen.SurveyListener,
        TopBar.TopBarListener,
        TutorialScreen.CloseListener,
        LooksLoader.LooksListener,
        ProductCatalog.CatalogListener,
        SlotCache.SlotCacheListener,
        ProductSelection.SelectionListener,
        CaptureController.CaptureListener,
        FaceTrackingManager.ErrorListener,
        MakeupController.MakeupControllerListener,
        ProductLevels.LevelListener,
        MenuLoader.MenuLoadCallback,
        PhotoPicker.Delegate {
    public static final String TAG = MainPresenter.class.getSimpleName();

    private final MakeupController trackingController;
    private final CaptureController captureController;
    private final BottomBarController imagePanel;
    private final BottomBarController2 menuPanel;
    private final CategoryBar itemPanel;
    private final SubTypeBar itemDetailPanel;
    private final StyleBar adjustmentPanel;
    private final ColorBarView recommendationPanel;
    private final LookBar categoryPanel;
    private final ColorWidgetsBar makeupPanel;
    private final SkinFilterBar faceHintPanel;
    private final CapturedScreenView galleryPanel;
    private final AppliedProductsView snapshotPanel;
    private final HomeBottomBar toolbarPanel;
    private final TutorialScreen permissionPanel;
    private final SurveyScreen loadingOverlay;
    private final MainCategoryBar adjustPanel;
    /**
     * Held weakly so the presenter does not keep the activity alive; the paths that start
     * activities or save media check get() for null and skip the work when the activity is gone.
     */
    final private WeakReference<MainActivity> activityRef;
    private final ProductSelection undoHistory;
    private final SlotCache selectionStore;
    private final ProductIntensities intensityStore;
    private final ProductLevels productFilterStore;
    private final FaceTrackingManager makeupRenderer;
    private final MenuLoader makeupState;
    private final LooksLoader categoryRepository;
    private final MenuBuilder resultBuilder;
    private final ProductCatalog makeupRepository;
    private final CountryLocator shareHelper;
    private final TopBar bottomBar;
    private final TutorialManager permissionStore;
    private final SurveyManager licenseChecker;
    private final LoadingScreen previewPanel;
    private final PhotoPicker photoLoader;

    public MainPresenter(final MainActivity activity, final FaceTrackingView previewView, final View rootView) {
        // Analytics is initialised before anything else, ahead of the tracking call that
        // updateMainScreen makes at the end of this constructor.
        AnalyticsTracker.init((Application) activity.getApplication());
        activityRef = new WeakReference<>(activity);
        photoLoader = new PhotoPicker(activity, this);
        // The photo picker is also added to the activity's signal manager, so it receives the
        // activity's signals as well as acting for this presenter.
        activity.getSignalManager().addListener(photoLoader);
        makeupState = new MenuLoader(this);
        resultBuilder = new MenuBuilder();
        shareHelper = new CountryLocator(activity);
        makeupRepository = new ProductCatalog(shareHelper, this);
        categoryRepository = new LooksLoader(this);
        trackingController = new MakeupController(previewView, this);
        productFilterStore = new ProductLevels(this);
        intensityStore = new ProductIntensities();
        // The slot cache is handed productFilterStore, so the levels store has to exist before
        // this line.
        selectionStore = new SlotCache(productFilterStore, this);
        undoHistory = new ProductSelection(this);
        captureController = new CaptureController(activity, this);
        permissionStore = new TutorialManager(activity);
        licenseChecker = new SurveyManager(activity);
        final AdjustView adjustView = (AdjustView)rootView.findViewById(R.id.main_adjust_screen);
        // The face-tracking manager receives trackingController and captureController, both built
        // above, and the adjust view from the layout; it must come after all three.
        makeupRenderer = new FaceTrackingManager(activity, previewView, adjustView, this, trackingController, captureController);
        previewPanel = new LoadingScreen(rootView);
        bottomBar = new TopBar(rootView, this);
        // The capture controller is passed twice, filling two separate parameters of the bottom
        // bar.
        imagePanel = new BottomBarController(rootView, captureController, this, captureController);
        menuPanel = new BottomBarController2(rootView);
        adjustPanel = new MainCategoryBar(rootView, this);
        itemPanel = new CategoryBar(rootView, this);
        itemDetailPanel = new SubTypeBar(rootView, this);
        adjustmentPanel = new StyleBar(rootView, this);
        recommendationPanel = new ColorBarView(rootView, this);
        categoryPanel = new LookBar(rootView, this);
        makeupPanel = new ColorWidgetsBar(rootView, this, this, this);
        faceHintPanel = new SkinFilterBar(rootView, this);
        galleryPanel = new CapturedScreenView(rootView, this);
        snapshotPanel = new AppliedProductsView(rootView, this, shareHelper);
        toolbarPanel = new HomeBottomBar(rootView, this);
        permissionPanel = new TutorialScreen(rootView, this);
        loadingOverlay = new SurveyScreen(rootView, this);
        // The survey overlay is hidden, its visibility is enabled only while licenseChecker
        // reports the survey as not completed, and then show is called.
        loadingOverlay.hide();
        loadingOverlay.setVisibilityEnabled(!licenseChecker.isCompleted());
        loadingOverlay.show();
        // Shows the tutorial on first launch, then reports the main screen to analytics if no
        // covering panel is up.
        checkStoragePermission();
        updateMainScreen();
    }

    /**
     * The main screen counts as visible only when the home bar, the applied-products view and the
     * captured-media view are all hidden; callers run this after hiding any of them so the screen
     * view is tracked.
     */
    public void updateMainScreen() {
        boolean mainScreenVisible = !toolbarPanel.isShowing() && !snapshotPanel.isShowing() && !galleryPanel.isShowing();
        if (mainScreenVisible) {
            AnalyticsTracker.trackLocalizedScreen(AnalyticsTracker.LocalizedScreen.MAIN_SCREEN);
        }
    }

    public void resumeMakeup() {
        makeupRenderer.release();
    }

    private void logError(String message) {
        PermissionState.log(message);
    }

    private void logInfo(String message) {
        PermissionState.log(message);
    }

    /**
     * Records whether the bottom menu was visible when recording started, so onVideoStopped
     * restores it only in that case; it starts true.
     */
    boolean wasTrackingActive = true;

    @Override
    public void onError(final Exception e) {
        logError("camera failed to open");
    }

    @Override
    public void onWarning(final Exception e) {
        logError("face tracker initialization failed");
    }

    /**
     * Leaves static-image mode: drops the loaded photo, shows the camera switch, hides the adjust
     * button, and re-enables capture that loadBitmap disabled.
     */
    public void pauseMakeup() {
        makeupRenderer.clearStaticImage();
        bottomBar.setSwitchCameraHidden(false);
        imagePanel.hideAdjustButton();
        captureController.enable();
    }

    /**
     * Enters static-image mode; capture is disabled while a still photo is shown, the camera switch
     * (which does nothing on a photo) is hidden and the adjust button becomes available.
     */
    public void loadBitmap(final Bitmap bitmap) {
        makeupRenderer.showStaticImage(bitmap);
        // Once the still image is in place a redraw is requested, so the current makeup shows on
        // the photo right away.
        makeupRenderer.requestRedraw();
        toolbarPanel.hide();
        loadingOverlay.hide();
        bottomBar.setSwitchCameraHidden(true);
        imagePanel.showAdjustButton();
        captureController.disable();
        // The home bar and survey overlay were hidden just above, so the main screen may now be
        // visible and is reported.
        updateMainScreen();
    }

    /**
     * Each store is reset before being refilled from the look's products, so nothing from the
     * previous selection survives. Levels first, then intensities, then slots; refreshPreview then
     * pushes all three to the tracking controller.
     */
    private void refreshCategories(final ArrayList<Placement> products) {
        productFilterStore.reapplyLevels();
        productFilterStore.loadFromProducts(products);
        intensityStore.resetIntensities();
        intensityStore.loadFromProducts(products);
        selectionStore.clearAll();
        selectionStore.placeAll(products);
        refreshPreview();
        makeupRenderer.requestRedraw();
    }

    /**
     * Adds the product to its slot and redraws; the caller fixes up the palette and style level
     * afterwards.
     */
    private void applyProductChange(final Settings item) {
        selectionStore.addProduct(item);
        refreshPreview();
        makeupRenderer.requestRedraw();
    }

    /**
     * Single path by which makeup reaches the renderer: the slot map, levels and intensities go to
     * trackingController together, followed by a redraw request. Every add, remove, clear and
     * level change ends here.
     */
    private void refreshPreview() {
        trackingController.applyMakeup(selectionStore.getSlotMap(), productFilterStore, intensityStore);
        makeupRenderer.requestRedraw();
    }

    private void removeProduct(final Settings item) {
        selectionStore.removeProduct(item);
        refreshPreview();
    }

    private void resetProducts() {
        selectionStore.clearAll();
        refreshPreview();
    }

    /**
     * Empties only the slots of this type; other product types keep their colors.
     */
    private void clearCategory(final ProductType productType) {
        selectionStore.clearType(productType);
        refreshPreview();
    }

    @Override
    public void onProductsChecked(final ArrayList<Settings> tints) {
        if (tints != null) {
            String hexStr = "";
            for (final Settings tint : tints) {
                if (tint != null) {
                    hexStr += tint.colorHex + "\n";
                }
            }
        }

        final Activity activity = activityRef.get();

        // Each index of hexes matches the same index in tints. A null tint or a null colorHex
        // becomes an empty string rather than shifting later entries. For example, three tints
        // where the second is null give a three-element array whose middle entry is empty.
        if (activity != null && tints != null) {
            final String[] hexes = new String[tints.size()];
            for (int i = 0; i < tints.size(); i++) {
                final Settings tint = tints.get(i);
                if (tint != null) {
                    hexes[i] = tint.colorHex != null ? tint.colorHex : "";
                }
                else {
                    hexes[i] = "";
                }
            }

            final String urlString = shareHelper.buildAddProductsUrl(hexes);
            final Intent mapIntent = new Intent(Intent.ACTION_VIEW);
            mapIntent.setData(Uri.parse(urlString));

            activity.startActivity(mapIntent);
        }
    }

    @Override
    public void onProductCheckout(final Settings item) {
        final TextSet color = makeupRepository.findColorOf(item);

        final Activity activity = activityRef.get();

        if (activity != null && color != null && !TextUtils.isEmpty(color.value4)) {
            final String urlString = shareHelper.buildUrl(color.value4);
            final Intent mapIntent = new Intent(Intent.ACTION_VIEW);
            mapIntent.setData(Uri.parse(urlString));

            activity.startActivity(mapIntent);
        }
    }

    @Override
    public void onCatalogLoaded(final ProductCatalog items) {
        refreshFromState();
    }

    @Override
    public void onLooksChanged() {
        refreshFromState();
    }

    @Override
    public void onPhotoLoaded(final PhotoPicker receiver, final Bitmap bitmap, final Uri uri) {
        loadBitmap(bitmap);
    }

    @Override
    public void onControllerReady(final MakeupController controller) {
        refreshPreview();
    }

    @Override
    public void onRecordingFinished() {
        captureController.publishVideo();
    }

    @Override
    public void onMenuReady(final MenuLoader data) {
        refreshFromState();
    }

    /**
     * The menu is rebuilt only when menu data, products and looks are all loaded. Earlier
     * callbacks still pass resultBuilder.menuItems to the category bar, so it shows whatever the
     * builder last held until the final piece arrives.
     */
    private void refreshFromState() {
        final MakeupConfig menuData = makeupState.menuData;
        final ArrayList<Settings> items = makeupRepository.getProducts();
        final ArrayList<ProductLine> products = categoryRepository.getLooks();
        if (menuData != null && items != null && products != null) {
            resultBuilder.buildMenu(menuData, items, products);
        }
        adjustPanel.setCategories(resultBuilder.menuItems);
    }

    /**
     * Fills the color bar for a tab and marks the colors already applied. A null list and tab, as
     * passed when a category changes, clear the bar's contents.
     */
    private void applyItems(final ArrayList<Settings> products, final LookDraft tab) {
        recommendationPanel.setColors(products, tab);
        recommendationPanel.setSelectedColors(selectionStore.getAllProducts());
    }

    @Override
    public void onClose(final BottomBarController sender) {
        menuPanel.toggle();
        if (menuPanel.getVisibilityState() == View.VISIBLE) {
            AnalyticsTracker.trackScreenEvent(AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN_BOTTOM_MENU, 5);
        } else {
            AnalyticsTracker.trackScreenEvent(AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN_BOTTOM_MENU, 4);
        }
    }

    @Override
    public void onPast(final BottomBarController sender) {
        photoLoader.register();
    }

    @Override
    public void onAdjust(final BottomBarController sender) {
        makeupRenderer.showStaticOverlay();
    }

    @Override
    public void onCategorySelected(final LookDraft tab) {
        itemDetailPanel.showSubTypes(tab, null);
        adjustmentPanel.setStyles(tab, null, null, ProductType.NONE, new int[0]);
        applyItems(null, null);
        categoryPanel.hide();
        makeupPanel.hideContainer();
        faceHintPanel.hide();

        if (tab != null) {
            if (tab.done) {
                itemPanel.showSubTypes(tab, tab.steps);
            } else {
                itemPanel.showCollection(tab);

                // The skin filter bar appears only for a collection tab titled face;
                // TextUtils.equals also returns false for a null title instead of throwing.
                if (TextUtils.equals(tab.title, "face")) {
                    faceHintPanel.show();
                }
            }
        } else {
            itemPanel.showCollection(null);
        }
    }

    @Override
    public void onCategorySelected(final LookDraft menuItem, final CategoryItem group) {
        faceHintPanel.hide();

        if (menuItem == null) {
            return;
        }
        if (group == null) {
            return;
        }

        if (resultBuilder.isInstant(menuItem)) {
            categoryPanel.setLooks(menuItem, group, categoryRepository.getLooksFor(group));
            categoryPanel.selectLook(undoHistory.getSelected());
            // In looks mode the remove button is bound to every product type, so removing clears
            // the whole face; intensity and location controls are hidden.
            makeupPanel.bindRemoveButton(ProductType.values());
            makeupPanel.hideIntensity();
            makeupPanel.hideLocations();
            makeupPanel.showContainer();
        } else {
            categoryPanel.hide();

            if (group.options.isEmpty()) {
                final ProductType productType = ProductLookup.findByName(group);
                final ArrayList<Settings> products = makeupRepository.getProductsFor(group);
                itemDetailPanel.showSubTypes(menuItem, null);
                // A group with no options has no style intensities, so an empty array is passed
                // and the subtype bar shows no subtypes for the group.
                applyMakeup(menuItem, group, null, productType, products, new int[0]);
            } else {
                applyItems(null, null);
                adjustmentPanel.setStyles(menuItem, group, null, ProductType.NONE, new int[0]);
                itemDetailPanel.showSubTypes(menuItem, group);
                makeupPanel.hideContainer();
            }
        }
    }

    @Override
    public void onSubTypeSelected(final LookDraft tab, final ArrayList<CategoryItem> groups, final CategoryItem group, final Option item) {
        final ProductType productType = ProductLookup.findByName(group);
        final ArrayList<Settings> products = makeupRepository.filterProductsByBrands(groups, item);
        final int[] intensities = item != null ? IntListUtils.toIntArray(item.values) : new int[0];
        applyMakeup(tab, group, item, productType, products, intensities);
    }

    @Override
    public void onSubTypeSelected(final LookDraft tab, final CategoryItem group, final Option item) {
        final ProductType productType = ProductLookup.findByName(group);
        final ArrayList<Settings> products = makeupRepository.filterProductsByBrand(group, item);
        final int[] intensities = item != null ? IntListUtils.toIntArray(item.values) : new int[0];
        applyMakeup(tab, group, item, productType, products, intensities);
    }

    /**
     * Fills every product panel for one product type. The color bar gets the product list, the
     * palette gets the slots of that type and its step values, and the style bar gets the option's
     * intensities with the stored level highlighted. When every listed product is already among
     * the applied products of the type's group, the first one is shown as selected.
     */
    private void applyMakeup(
            final LookDraft tab,
            final CategoryItem group,
            final Option item,
            final ProductType type,
            final ArrayList<Settings> iter,
            final int[] intensities) {
        applyItems(iter, tab);
        makeupPanel.setIntensity(type, intensityStore.getNormalizedIntensity(type, selectionStore.getIndex(type)));
        adjustmentPanel.setStyles(tab, group, item, type, intensities);
        categoryPanel.hide();
        final int level = productFilterStore.getLevel(type);
        adjustmentPanel.highlightStyle(level);
        final ArrayList<Settings> group2 = selectionStore.getProductsOfCategory(ProductGroup.groupOf(type));

        if (group2 != null && iter != null && !iter.isEmpty()) {
            // Only checked when both lists exist and the list is non-empty. Mascara goes through
            // clickColor and other types through selectColor.
            if (ProductUtils.containsAllNames(group2, iter)) {//contains all items?
                if (type == ProductType.MASCARA) {
                    recommendationPanel.clickColor(iter.get(0));
                } else {
                    recommendationPanel.selectColor(iter.get(0));
                }
            }
        }

        makeupPanel.setPalette(type, selectionStore.getProductsOfType(type).toArray(new Settings[0]), productFilterStore.getStepValue(type), productFilterStore.getMaxStepValue(type), selectionStore.getIndex(type));
        makeupPanel.bindRemoveButton(new ProductType[]{type});

        // Mascara is the one type whose intensity slider is hidden.
        if (type == ProductType.MASCARA) {
            makeupPanel.hideIntensity();
        } else {
            makeupPanel.showIntensity();
        }

        makeupPanel.showContainer();
    }

    @Override
    public void onColorPicked(final Settings item) {
        applyProductChange(item);

        if (item != null) {
            // Example: the current level of the product's category is 2, but this product appears
            // only at levels 0 and 1. Level 2 is not in the list and the list is non-empty, so
            // style 0 is selected. An empty list leaves the level unchanged.
            final int[] levels = ProductUtils.getPaletteColors(item, resultBuilder);
            // switch to the first style level that offers this product if the current one does not
            if (!IntArrayUtils.contains(productFilterStore.getLevel(item.category), levels) && levels.length > 0) {
                adjustmentPanel.selectStyle(levels[0]);
            }
            makeupPanel.setPalette(item.category, selectionStore.getProductsOfType(item.category).toArray(new Settings[0]), productFilterStore.getStepValue(item.category), productFilterStore.getMaxStepValue(item.category), selectionStore.getIndex(item.category));
            makeupPanel.setIntensity(item.category, intensityStore.getNormalizedIntensity(item.category, selectionStore.getIndex(item.category)));
        }

        // After any manual color edit the selection held in undoHistory is set to null; only
        // onLookSelected sets it to a look.
        undoHistory.select(null);
    }

    @Override
    public void onStyleSelected(final ProductType type, final int stepVal) {
        productFilterStore.setLevel(type, stepVal);
        undoHistory.select(null);

        final ArrayList<Settings> placements = selectionStore.getProductsOfType(type);
        final ArrayList<Settings> toRemove = new ArrayList<>();

        for (final Settings p : placements) {
            if (!ProductUtils.isInPalette(p, stepVal, resultBuilder)) {
                toRemove.add(p);
            }
        }

        for (final Settings p : toRemove) {
            removeProduct(p);
        }

        //  if there's only 1 color after filtering down, select it now.
        if (recommendationPanel.getColorCount() == 1) {
            final Settings color = recommendationPanel.getColorAt(0);
            if (color != null) {
                recommendationPanel.selectColor(color);
            }
        }

        // Runs even when nothing was removed, so a level change alone still reaches the renderer.
        refreshPreview();
    }

    @Override
    public void onIntensityChanged(final ProductType type, final float intensity) {
        final int index = selectionStore.getIndex(type);
        intensityStore.setIntensity(type, index, intensity);
        refreshPreview();
    }

    @Override
    public void onColorSelected(final ProductType type, final int index) {
        // Negative indexes are clamped, for example -1 becomes 0, so the slot index never goes
        // below zero.
        selectionStore.setIndex(type, Math.max(0, index));
    }

    @Override
    public void onColorsRemoved(final ProductType[] types) {
        if (types != null) {
            for (final ProductType type : types) {
                if (type != null) {
                    clearCategory(type);
                    makeupPanel.setPalette(type, selectionStore.getProductsOfType(type).toArray(new Settings[0]), productFilterStore.getStepValue(type), productFilterStore.getMaxStepValue(type), selectionStore.getIndex(type));
                }
            }
        }

        undoHistory.select(null);
    }

    @Override
    public void onPhotoFailed(final PhotoPicker receiver) {
        logError("Failed to load photo");
    }

    @Override
    public void onPhotoClick() {
        photoLoader.register();
    }

    @Override
    public void onLiveClick() {
        pauseMakeup();
        toolbarPanel.hide();
        loadingOverlay.hide();
        updateMainScreen();
    }

    @Override
    public void onShareClick() {
        final Activity activity = activityRef.get();

        if (activity != null) {
            final Intent intent = ShareUtils.createShareTextIntent();

            if (intent != null) {
                activity.startActivity(intent);
            } else {
                logError("Share text error");
            }
        }
    }

    @Override
    public void onPhotoCancelled(final PhotoPicker receiver) {
        // do nothing
    }

    @Override
    public void onPhotoReady(final PhotoPicker receiver, final Bitmap bitmap) {
        loadBitmap(bitmap);
    }

    @Override
    public void onLookSelected(final ProductLine item) {
        refreshCategories(categoryRepository.buildLookItems(item, makeupRepository.getProducts()));
        undoHistory.select(item);
    }

    @Override
    public void onLevelChanged(final ProductType type) {
        selectionStore.resizeSlots(type, productFilterStore.getStepValue(type));
        makeupPanel.setPalette(type, selectionStore.getProductsOfType(type).toArray(new Settings[0]), productFilterStore.getStepValue(type), productFilterStore.getMaxStepValue(type), selectionStore.getIndex(type));
    }

    @Override
    public void onTypeChanged(final ProductType type) {
        final int index = selectionStore.getIndex(type);
        makeupPanel.selectCircle(index);
        makeupPanel.setIntensityIfMatches(type, intensityStore.getNormalizedIntensity(type, index));
    }

    @Override
    public void onChanged() {
        snapshotPanel.populateList(selectionStore.getAllProducts(), makeupRepository);
        recommendationPanel.setSelectedColors(selectionStore.getAllProducts());
    }

    @Override
    public void onSelectionChanged() {
        categoryPanel.selectLook(undoHistory.getSelected());
    }

    @Override
    public void onStaticCaptured() {
        previewPanel.show();
        makeupRenderer.showAfterOnly();
    }

    @Override
    public void onVideoStopped() {
        trackingController.stopRecording();
        if (wasTrackingActive) {
            menuPanel.show();
        }
    }

    @Override
    public void onVideoSaved(final File file) {
        trackingController.startRecording(file);
        wasTrackingActive = menuPanel.isVisible();
        menuPanel.hide();
    }

    @Override
    public void onVideoUri(final Uri uri) {
        if (galleryPanel.showVideo(uri)) {
            previewPanel.hide();
        } else {
            onCaptureError();
        }
    }

    @Override
    public void onCaptureError() {
        previewPanel.hide();
    }

    @Override
    public void onImageSaved(final Bitmap bitmap, final Uri uri) {
        if (galleryPanel.showCapture(bitmap, uri)) {
            previewPanel.hide();
        } else {
            onCaptureError();
        }
    }

    /**
     * Logs the saved file's path, or an error when a null file is reported.
     */
    private ImageSaver.SaveCallback imageSaveListener = new ImageSaver.SaveCallback() {
        @Override
        public void onSaved(final File file) {
            if (file != null) {
                logInfo("Image saved to " + file.getAbsolutePath());
            } else {
                logError("Save image error");
            }
        }
    };
    /**
     * Same logging as imageSaveListener, with video wording.
     */
    private ImageSaver.SaveCallback videoSaveListener = new ImageSaver.SaveCallback() {
        @Override
        public void onSaved(final File file) {
            if (file != null) {
                logInfo("Video saved to " + file.getAbsolutePath());
            } else {
                logError("Save video error");
            }
        }
    };

    @Override
    public void onSaveVideo(final Uri uri) {
        final Activity activity = activityRef.get();

        if (activity != null) {
            ShareUtils.saveVideo(activity, uri, videoSaveListener);
        }
    }

    @Override
    public void onSaveImage(final Bitmap bmp) {
        imagePanel.setPastBitmap(bmp);
        final Activity activity = activityRef.get();

        if (activity != null) {
            ShareUtils.saveImage(activity, bmp, imageSaveListener);
        }
    }

    @Override
    public void onShareCapture(final Bitmap bmp, final Uri uri, final boolean isVideo) {
        if (!isVideo) {
            imagePanel.setPastBitmap(bmp);
        }

        final Activity activity = activityRef.get();

        if (activity != null) {
            // isVideo: video/mp4, image: image/jpg
            final String mimeType = isVideo ? "video/mp4" : "image/jpg";
            final Intent intent = ShareUtils.createShareIntent(uri, mimeType);

            if (intent != null) {
                activity.startActivity(intent);
            } else {
                logError("Share image error");
            }
        }
    }

    @Override
    public void onVideoError() {
        onBack();
    }

    @Override
    public void onBack() {
        galleryPanel.hideAll();
        makeupRenderer.setOverlayOnTop(true);
        updateMainScreen();
    }

    /**
     * Results are processed only when both arrays are non-null, non-empty and the same length;
     * otherwise the call is ignored.
     */
    public void onPermissionsResult(final String[] permissions, final int[] grantResults) {
        final boolean grant = grantResults != null && permissions != null && permissions.length == grantResults.length && grantResults.length > 0;

        if (grant) {
            boolean externalWarningLogged = false;

            // Camera and storage permissions are matched by name; entries with an empty name are
            // skipped.
            for (int i = 0; i < permissions.length; i++) {
                final String permission = permissions[i];
                final boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;

                if (!TextUtils.isEmpty(permission)) {
                    // If the app is granted access to the camera,
                    // we will be able to do live makeup simulation.
                    if (permission.equals(Manifest.permission.CAMERA)) {
                        if (isGranted) {
                            // A granted camera permission resets tracking so live makeup starts
                            // without a restart.
                            makeupRenderer.resetTracking();
                        } else {
                            logError("The app will be unable to do live makeup simulation without permission to use the camera");
                        }
                    }

                    // If the app is granted access to the external storage,
                    // we will be able to upload images for live makeup simulation
                    // and save simulation images/videos.
                    if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                            permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // The storage warning is logged at most once per result. For example, with
                        // read and write both denied it is logged for the first entry and skipped
                        // for the second.
                        if (!isGranted && !externalWarningLogged) {
                            logError("The app will be unable to upload photos and save " + "simulation images without permission to access the external storage");
                            externalWarningLogged = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * The tutorial appears on the first run only: it is marked as shown right away, so later
     * launches hide it.
     */
    private void checkStoragePermission() {
        if (permissionStore.isTutorialShown()) {
            permissionPanel.hide();
        } else {
            permissionPanel.show();
            permissionStore.setTutorialShown(activityRef.get(), true);
        }
    }

    @Override
    public void onCloseRequested() {
        snapshotPanel.hide();
        updateMainScreen();
    }

    @Override
    public void onDisplayProducts() {
        snapshotPanel.show();
    }

    @Override
    public void onSwitchCamera() {
        makeupRenderer.toggleLivePreview();
    }

    @Override
    public void onReset() {
        undoHistory.select(null);
        selectionStore.clearAll();
        intensityStore.resetIntensities();
        productFilterStore.reapplyLevels();
        snapshotPanel.hide();
        adjustPanel.selectCategory(-1);
        refreshPreview();
        makeupRenderer.requestRedraw();
        makeupRenderer.resumeLivePreview();
        imagePanel.hideAdjustButton();
        toolbarPanel.show();
        loadingOverlay.show();
    }

    @Override
    public void onPermissionsChecked() {
        permissionPanel.hide();
    }

    @Override
    public void onScreenTapped() {
        final MainActivity activity = activityRef.get();
        if (activity != null) {
            activity.updateFullyResumed();
        }
    }

    @Override
    public void onSurveyClosed() {
        loadingOverlay.setVisibilityEnabled(false);
        loadingOverlay.hide();
    }

    @Override
    public void onSurveyCompleted(final ArrayList<StringPair> items) {
        licenseChecker.submitAnswers(activityRef.get(), items);
        loadingOverlay.setVisibilityEnabled(false);
    }

    @Override
    public void onIntensityChanged(final float intensity) {
        trackingController.setIntensity(intensity);
        makeupRenderer.requestRedraw();
    }

    /**
     * Restarts face tracking, the same call used when camera permission is granted.
     */
    public void startCamera() {
        makeupRenderer.resetTracking();
    }
}
