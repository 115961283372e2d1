/*
 * Adds a bottom banner to an activity layout and fills it through a two-step waterfall.
 * addBannerContainer builds a FrameLayout sized from the adaptive AdMob height, adds a divider,
 * and posts loadBanners. loadBanners creates the AdMob view, then calls showBanner, which rolls
 * the AdMob coverage. If the roll is lost, the view is missing, or the AdMob load fails,
 * showYandexBanner removes the AdMob view and rolls Yandex coverage to create and load a Yandex
 * view. Static state is shared by every container: lastRequestTime spaces AdMob requests 60
 * seconds apart, bannerHeight sizes Yandex banners, and interstitialAd blocks repeat interstitial
 * loads.
 */
package com.ixvilix.trackchecker_mobile.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.PinkiePie;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ixvilix.trackchecker_mobile.R;
import com.ixvilix.trackchecker_mobile.TC_Application;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequestError;

import common.AdLogger;
import common.AdSettings;
import common.AdTestMode;

import model.AdCoverage;

import java.util.Arrays;
import java.util.List;

import util.AdCallbacks;
import util.Base64Decoder;
import util.DateFormatter;
import util.DecodeException;

/**
 * Utility to work with AdMob and Yandex ads
 */
public class TC_AdUtils
{
    /**
     * Set when an interstitial loads and cleared on load failure or by resetInterstitial; while it
     * is non-null, loadInterstitial returns at once.
     */
    private static InterstitialAd interstitialAd;
    /**
     * Epoch millis of the last AdMob request; it starts at zero, so the first request is never
     * delayed by the 60 second gate in loadBannerView.
     */
    private static long lastRequestTime;

    /**
     * Holds 50 dp until addBannerContainer overwrites it with the adaptive height; createAdView
     * reads it as the height of every Yandex banner.
     */
    public static int bannerHeight = 50;

    /**
     * Set before the SDK calls, so initAds runs the initialization once per process no matter how
     * often it is called.
     */
    private static boolean initialized = false;

    /**
     * Each constant pairs a Base64 encoded id with its network; MAIN or VIEW is chosen by
     * isMainAd, G_ constants feed AdMob views and Y_ constants feed Yandex views.
     */
    public enum AdUnit {
        G_AD_MAIN("Y2EtYXBwLXB1Yi0zOTM2OTYwNTMzMzMxODQ1Lzc5MTUwMjIyNjI=", true),
        G_AD_VIEW("Y2EtYXBwLXB1Yi0zOTM2OTYwNTMzMzMxODQ1Lzg2NTMzODg4NjM=", true),

        Y_AD_MAIN("Ui1NLTEzMzk2NTUtMQ==", false),
        Y_AD_VIEW("Ui1NLTEzMzk2NTUtMg==", false);

        private final String unitId;
        /**
         * Always filled from the constructor's primitive, so the unboxing in isGoogleAd cannot hit
         * null.
         */
        private Boolean googleAd;

        AdUnit(String unitId, boolean googleAd)
        {
            this.unitId = unitId;
            this.googleAd = googleAd;
        }

        /**
         * Decodes the stored id on every call; a DecodeException is logged and the empty fallback
         * below is returned to createAdView.
         */
        public String getUnitId() {
            try {
                return new String(Base64Decoder.decode(this.unitId));
            } catch (DecodeException ex) {
                AdLogger.info("Ad: Can not decode base64 banner id");
            }
            return "";
        }

        public boolean isGoogleAd() {
            return googleAd;
        }
    }

    /**
     * Only AdMob views have resume here; Yandex views and null fall through, since instanceof is
     * false for null.
     */
    private static void resumeAdView(View adView) {
        if (adView instanceof AdView) {
            ((AdView) adView).resume();
        }
    }

    /**
     * Only the AdMob view is resumed. It is absent after the Yandex step removed it, and
     * resumeAdView tolerates the resulting null.
     */
    public static void resumeAds(ViewGroup adViewContainer) {
        AdView adView = adViewContainer.findViewById(R.id.adview_g_id);
        resumeAdView(adView);
    }

    /**
     * Show fullscreen ad with AdView load callback
     * @param act       Activity to show interstitial ad on
     */
    public static void loadInterstitial(final Activity act) {
        // Check prev ad was not shown
        if(interstitialAd != null)
            return;

        // The ad is shown as soon as it loads and then stays stored, so later calls do nothing
        // until resetInterstitial clears it.
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(act, act.getString(R.string.ad_interstitial_unit_id), adRequest,
        new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
                interstitialAd.show(act);
                AdLogger.info("InterstitialAdLoadCallback.onAdLoaded");
            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError e) {
                // Clearing on failure lets the next loadInterstitial call try again.
                interstitialAd = null;
                AdLogger.error("InterstitialAdLoadCallback.onAdFailedToLoad: " + e.getMessage());
            }
        });
    }

    /**
     * Runs the AdMob step of the waterfall on a container that loadBanners has already given an
     * AdMob view.
     */
    public static void showBanner(final Activity act, final ViewGroup adViewContainer, boolean isMainAd) {
        if (adViewContainer == null) return;
        final AdView googleAdView = adViewContainer.findViewById(R.id.adview_g_id);

        // Decide whether to show ads or not according to ad coverage
        AdCoverage adCoverage = AdSettings.get();

        // Out-of-range values mean full coverage: -5 becomes 100, 150 becomes 100, and 40 stays
        // 40; 0 is kept and means never show.
        int admobCoverage = (adCoverage.getAdMobCoverage() < 0 || adCoverage.getAdMobCoverage() >= 100 ? 100 : adCoverage.getAdMobCoverage());
        int yandexCoverage = (adCoverage.getYandexCoverage() < 0 || adCoverage.getYandexCoverage() >= 100 ? 100 : adCoverage.getYandexCoverage());

        // Waterfall callback for yandex banner
        final AdCallbacks.Callback<AdUnit> onShowYAdBanner = unit -> {
            // The unit passed by the failure callback is ignored; the Yandex step picks its own
            // unit from isMainAd.
            showYandexBanner(googleAdView, adViewContainer, yandexCoverage, act, isMainAd, unit);
        };

        // Decide to show banner or not
        boolean showAdMobBanner = admobCoverage == 100;
        // For coverage 1..99 a roll of 0..100 is made; with coverage 30, rolls 0 to 30 show AdMob,
        // which is 31 of 101 possible values. Coverage 0 skips the roll and stays false.
        if(!showAdMobBanner && admobCoverage != 0) {
            long randomVal = Math.round(Math.random() * 100.0);
            showAdMobBanner = (randomVal <= admobCoverage);
            AdLogger.infoFormat("AdMob: Decide to show adMob banner. adMob Coverage: %d, randomVal: %d, showAdMobBanner: " + showAdMobBanner,
                    admobCoverage, randomVal);
        } else {
            AdLogger.info("AdMob: showAdMobBanner=" + showAdMobBanner);
        }

        // A missing AdMob view or a lost roll goes straight to the Yandex step. Otherwise the
        // Yandex step runs only if the AdMob listener reports a load failure.
        if(googleAdView == null || !showAdMobBanner)
            onShowYAdBanner.onFinished(AdUnit.Y_AD_MAIN);
        else
            loadBannerView(act, googleAdView, onShowYAdBanner);
    }

    /**
     * Get adaptive size for banner. Will check adView width first before resorting to full
     * display size.
     */
    private static AdSize getAdSize(Activity act, View adView) {
        // Width comes from the view, or from the display when the view is null or not yet measured
        // (width 0). It is converted to dp, so 1080 px at density 2.625 gives 411 dp for the
        // anchored adaptive size.
        Display display = act.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float widthPixels = adView == null || adView.getWidth() == 0
                ? displayMetrics.widthPixels : adView.getWidth();
        float density = displayMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(act, adWidth);
    }

    /**
     * Builds the view for the unit's network, gives it the fixed id that the lookups elsewhere
     * rely on, and adds it to the container aligned to the bottom.
     */
    private static View createAdView(Activity act, ViewGroup adViewContainer, AdUnit adUnit) {
        final View adView;

        if(adUnit.isGoogleAd()) {
            AdLogger.info("AdMob: Create AdMob view...");
            AdView gAdView = new AdView(act);
            // The container width is used; getAdSize falls back to the display width if the
            // container has not been measured yet.
            gAdView.setAdSize(getAdSize(act, adViewContainer));

            // Decoding of id string
            try {
                gAdView.setAdUnitId(AdTestMode.isEnabled() ? "" : adUnit.getUnitId());
            } catch (Exception ex) {
                // A failure while setting the id is only logged; the view is still added and
                // returned.
                AdLogger.error("Failed to decode adid. " + ex.toString());
            }
            adView = gAdView;
        } else {
            AdLogger.info("AdYa: Create YaAd view...");
            BannerAdView yAdView = new BannerAdView(act);
            yAdView.setBlockId(
                    AdTestMode.isEnabled() ? /* Yandex test ad */ "R-M-DEMO-adaptive-sticky" : adUnit.getUnitId());
            // Width fills the parent, and the height is whatever bannerHeight the latest
            // addBannerContainer call stored.
            yAdView.setAdSize(
                    com.yandex.mobile.ads.banner.AdSize.flexibleSize(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight));
            adView = yAdView;
        }

        // showBanner, pauseAds, resumeAds and destroyAds find the banners only through these two
        // ids.
        adView.setId(adUnit.isGoogleAd() ? R.id.adview_g_id : R.id.adview_y_id);

        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);

        adViewContainer.addView(adView, adParams);

        return adView;
    }

    /**
     * The caller receives the container at once, while the banner views arrive later through the
     * posted loadBanners.
     */
    public static ViewGroup addBannerContainer(Activity act, ViewGroup pagerHolder, boolean isMainAd)
    {
        // Create ad FrameLayout container
        final FrameLayout adViewContainer = new FrameLayout(act);
        // Sizing uses the pagerHolder width, and this size also sets the static bannerHeight used
        // later for Yandex banners.
        AdSize adSize = getAdSize(act, pagerHolder);
        // Keep banner real size to calc ad control heights afterward
        bannerHeight = adSize.getHeight();
        AdLogger.infoFormat("AdMob: Detected banner size: %ddp * %ddp", adSize.getWidth(), adSize.getHeight());

        // A 50 dp banner gives a 78 dp container: 8 dp for the divider, 4 dp of bottom padding set
        // below, and 16 dp more.
        int adControlHeight = bannerHeight + 16 + 4 + 8; // banner height plus paddings and divider

        adViewContainer.setBackgroundColor(act.getResources().getColor(R.color.color_primary));
        // This 4 dp bottom padding is part of the 28 dp added to the banner height above.
        adViewContainer.setPadding(0, 0, 0, DpUtils.toPx(act, 4));

        LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DpUtils.toPx(act, adControlHeight));

        pagerHolder.addView(adViewContainer, adParams);

        // The id is set after adding the container, so the container can be looked up by it from
        // then on.
        adViewContainer.setId(R.id.adviewcontainer_id);

        //Add divider between container body and ad container
        View adDivider = new View(act);
        adDivider.setBackgroundColor(act.getResources().getColor(TC_Application.isDarkTheme(act) ? R.color.grey_80 : R.color.grey_20));
        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpUtils.toPx(act, 8));
        dividerParams.gravity = Gravity.TOP;
        // The divider is added before any banner, so a FrameLayout draws later banner views on top
        // of it.
        adViewContainer.addView(adDivider, dividerParams);

        // Request ad
        adViewContainer.post(() -> loadBanners(act, adViewContainer, isMainAd));
        // Ad views are created only when the posted loadBanners runs on the UI thread, after this
        // return.
        return adViewContainer;
    }

    /**
     * Callers may invoke this repeatedly; only the first call reaches the SDKs.
     */
    public static void initAds(Context context)
    {
        if(initialized) return;
        initialized = true;

        // Both SDKs start asynchronously, and their completion callbacks only log.
        MobileAds.initialize(context, initializationStatus -> logInitStatus(initializationStatus));
        com.yandex.mobile.ads.common.MobileAds.initialize(context, () -> logYandexInit());

        // Test device ids are registered only in test mode, before any request built after this
        // point.
        if(AdTestMode.isEnabled()) {
            List<String> testDeviceIds = Arrays.asList("B794536C8E702CCA2D40C50A8417654B");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
        }
    }

    /**
     * The AdMob view is always created first, even when coverage will skip it; the Yandex step
     * then destroys and removes it.
     */
    private static void loadBanners(Activity act, FrameLayout pagerHolder, boolean isMainAd) {
        // Create AdMob banner view first
        AdUnit adUnit = (isMainAd ? AdUnit.G_AD_MAIN : AdUnit.G_AD_VIEW);
        createAdView(act, pagerHolder, adUnit);

        // Start ad processing with waterfall
        showBanner(act, pagerHolder, isMainAd);
    }

    private static void logInitStatus(InitializationStatus initializationStatus) {
        AdLogger.info("AdMob initialization complete. Status: " + initializationStatus.getAdapterStatusMap().toString());
    }

    private static void logYandexInit() {
        AdLogger.info("AdYa: SDK initialized");
    }

    /**
     * Makes AdMob banner request and remembers its time
     */
    private static void makeAdMobRequest(Context act, AdView adView) {
        // The timestamp is taken before the request, so the 60 second gate counts from the start
        // of this request.
        lastRequestTime = System.currentTimeMillis();
        AdLogger.info("AdMob: makeRequest time: " + DateFormatter.format(lastRequestTime));
        AdRequest adRequest = new AdRequest.Builder().build();
        AdLogger.debug("AdMob: isTestDevice: " + adRequest.isTestDevice(act));
        PinkiePie.DianePie();
    }

    /**
     * Runs posted on the Yandex view, so the request is made from the UI thread after the listener
     * is set.
     */
    private static void makeYandexRequest(BannerAdView adView) {
        new com.yandex.mobile.ads.common.AdRequest.Builder().build();
        PinkiePie.DianePie();
    }

    private static void pauseAdView(View adView) {
        if (adView instanceof AdView) {
            ((AdView)adView).pause();
        }
    }

    /**
     * As with resumeAds, only an AdMob view is paused, and a missing one is ignored.
     */
    public static void pauseAds(ViewGroup adViewContainer) {
        AdView adView = adViewContainer.findViewById(R.id.adview_g_id);
        pauseAdView(adView);
    }

    private static void destroyAdView(View adView) {
        if (adView instanceof AdView) {
            ((AdView)adView).destroy();
        } else if (adView instanceof  BannerAdView) {
            ((BannerAdView)adView).destroy();
        }
    }

    /**
     * Either lookup may return null; destroyAdView ignores null and any other view type.
     */
    public static void destroyAds(ViewGroup adViewContainer) {
        AdView gAdView = adViewContainer.findViewById(R.id.adview_g_id);
        BannerAdView yAdView = adViewContainer.findViewById(R.id.adview_y_id);
        destroyAdView(gAdView);
        destroyAdView(yAdView);
    }

    /**
     * Clearing the stored ad re-enables loadInterstitial.
     */
    public static void resetInterstitial() {
        interstitialAd = null;
    }

    /**
     * Ends the waterfall: a Yandex failure has no further step.
     */
    private static void ignoreResult(AdUnit result) {
        /* No-op callback for the last banner in the chain */
    }

    /**
     * Show and init yandex banner if required
     */
    private static void showYandexBanner(final AdView googleAdView, final ViewGroup adViewContainer, int yandexCoverage,
                                         Activity act, boolean isMainAd, AdUnit onComplete) {
        // Remove current adView from adViewContainer
        destroyAdView(googleAdView);
        // The AdMob view is removed before the roll, so a lost Yandex roll leaves the container
        // with only its divider.
        adViewContainer.removeView(googleAdView);

        // Decide to show yAd banner or not
        boolean showAdYaBanner = yandexCoverage == 100;
        // Same roll as showBanner: coverage 1..99 against 0..100, with 0 and 100 skipping the
        // roll.
        if(!showAdYaBanner && yandexCoverage != 0) {
            long randomVal = Math.round(Math.random() * 100.0);
            showAdYaBanner = (randomVal <= yandexCoverage);
            AdLogger.infoFormat("AdYa: Decide to show AdYa banner. AdYa Coverage: %d, randomVal: %d, showAdYaBanner: " + showAdYaBanner,
                    yandexCoverage, randomVal);
        } else {
            AdLogger.info("AdYa: showAdYaBanner=" + showAdYaBanner);
        }

        if(showAdYaBanner) {
            AdUnit adUnit = (isMainAd ? AdUnit.Y_AD_MAIN : AdUnit.Y_AD_VIEW);
            // Yandex is the last step, so its failure callback goes to ignoreResult.
            View yAdView = createAdView(act, adViewContainer, adUnit);

            // Page callbacks
            loadBannerView(act, yAdView, result -> ignoreResult(result));
        }
    }

    /**
     * Load AdMob/Yandex banner with appropriate listener
     */
    private static void loadBannerView(Context act, View adView, AdCallbacks.Callback<AdUnit> onFinished) {
        // A null view is skipped, so the chain stops here without calling onFinished.
        if (adView == null) return;

        // createAdView makes views of exactly these two types, so one branch below runs for each
        // view it creates.
        final AdView googleAdView = adView instanceof AdView ? (AdView)adView : null;
        final BannerAdView yandexAdView = adView instanceof BannerAdView ? (BannerAdView)adView : null;

        // AdMob init
        if(googleAdView != null) {
            // If an ad fails to load, log the message
            // and pass on to the next banner
            googleAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                    AdLogger.infoFormat("AdMob: AdView onAdFailedToLoad. Error: %s", errorCode.toString());
                    // The unit value passed here is ignored by the showBanner callback; only the
                    // call itself moves the waterfall on.
                    onFinished.onFinished(AdUnit.G_AD_MAIN);
                }
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    AdLogger.info("AdMob: AdView onAdLoaded");
                }
                @Override
                public void onAdOpened() {
                    AdLogger.info("AdMob: AdView onAdOpened");
                }
            });

            try {
                final Runnable adRequestRunnable = () -> makeAdMobRequest(act, googleAdView);
                // Requests are spaced at least 60 s apart: if the last one was 20 s ago, the wait
                // is 40000 ms and the log shows 40 secs.
                if (System.currentTimeMillis() - lastRequestTime > 60000) {
                    googleAdView.post(adRequestRunnable);
                } else {
                    long waitTime = 60000 - (System.currentTimeMillis() - lastRequestTime);
                    AdLogger.infoFormat("AdMob: need to wait for %d secs before load banner", waitTime / 1000);
                    googleAdView.postDelayed(adRequestRunnable, waitTime);
                }
            } catch (Exception ex) {
                // Exceptions raised while posting are logged, and onFinished is not called for
                // them.
                AdLogger.error("AdMob: AdView load Exception: " + ex.toString());
            }

        }

        // Yandex init
        if(yandexAdView != null) {
            // Set ad banner initialization listener
            yandexAdView.setBannerAdEventListener(new BannerAdEventListener() {
                @Override
                public void onAdLoaded() {
                    AdLogger.info("AdYa: AdView onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(@NonNull final AdRequestError error) {
                    AdLogger.info("AdYa: AdView onAdFailedToLoad. Error: " + error.getDescription());
                    // ignoreResult discards this value, so a Yandex failure ends the chain.
                    onFinished.onFinished(AdUnit.Y_AD_MAIN);
                }

                @Override
                public void onLeftApplication() {AdLogger.info("AdYa: AdView onLeftApplication");}
                @Override
                public void onReturnedToApplication() {AdLogger.info("AdYa: AdView onReturnedToApplication");}

            });

            // Run ad request
            yandexAdView.post(() -> makeYandexRequest(yandexAdView));
        }
    }
}
