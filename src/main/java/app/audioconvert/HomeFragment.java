/*
 * Home screen that connects each tool button to a screen and preloads native ads. The video
 * editor, speed and MP3 convert buttons open VideoListFragment with their tab number in a bundle;
 * the other buttons open their own fragments or the more-apps page. Most navigation also asks
 * MainActivity to show an interstitial ad.
 */
package app.audioconvert;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bsoft.core.AppHelper;
import com.bsoft.core.BannerAdLoader;
import com.bsoft.core.InterstitialAdHelper;
import com.bsoft.core.NativeAdManager;
import com.renvito.videoeditor.activity.MainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.videoeditor.photoeditor.videomaker.free.R;

public class HomeFragment extends BaseFragment {
    /**
     * Tab numbers stored under the "actrion" key of the bundle handed to VideoListFragment.
     */
    public static final int TAB_VIDEO_EDITOR = 0;
    public static final int TAB_SPEED = 1;
    public static final int TAB_MP3_CONVERT = 2;

    private FrameLayout adContainer;
    private InterstitialAdHelper interstitialAd;
    /**
     * nativeAdState goes up by one for each native ad delivered, and a failed load sets it to this
     * value.
     */
    private static final int AD_FAILED_STATE = 3;
    private int nativeAdState = 0;
    private ImageView logoView;

    private void showAdsDialog() {
        AppHelper.showDialog(getFragmentManager());
    }

    public static HomeFragment newInstance() {

        Bundle args = new Bundle();

        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void openMerger() {
        showFragment(SelectVideoFragment.newInstance(), container);
        ((MainActivity) getActivity()).showInterstitialAd(true);
    }

    private void bindClicks() {
        findViewById(R.id.iv_video_editor).setOnClickListener(v -> openTab(TAB_VIDEO_EDITOR));
        findViewById(R.id.iv_my_studio).setOnClickListener(v -> openFragmentAt(MyStudioFragment.newInstance(), 0, true));
        findViewById(R.id.iv_speed).setOnClickListener(v -> openTab(TAB_SPEED));
        findViewById(R.id.iv_merger).setOnClickListener(v -> openMerger());
        findViewById(R.id.iv_more_app).setOnClickListener(v -> AppHelper.openMoreApps(requireContext(), "com.videoeditor.photoeditor.videomaker.free"));
        findViewById(R.id.iv_mp3_convert).setOnClickListener(v -> openTab(TAB_MP3_CONVERT));
    }

    private void loadBannerAd() {
        FrameLayout adContainer = findViewById(R.id.fl_ad_banner);
        new BannerAdLoader(getContext(), adContainer)
                .setAdUnitId(getString(R.string.admod_banner_id))
                .load();
    }

    /**
     * Requests three native ads in one load; each delivered ad goes to the shared NativeAdManager.
     */
    private void loadNativeAd() {
        new AdLoader.Builder(requireContext(), getString(R.string.admod_native_id))
                .forUnifiedNativeAd(nativeAd -> {
                    NativeAdManager.getInstance().addNativeAd(nativeAd);
                    nativeAdState++;
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        nativeAdState = AD_FAILED_STATE;
                    }
                }).build()
                .loadAds(new AdRequest.Builder()
                                .build(),
                        3);

    }

    /**
     * Both menu items ask MainActivity for an interstitial ad; the settings item first opens
     * SettingFragment.
     */
    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setTitle(R.string.video_editor);
        getToolbar().inflateMenu(R.menu.menu_home);
        getToolbar().findViewById(R.id.item_ads).setOnClickListener(v -> ((MainActivity) getActivity()).showInterstitialAd(true));
        getToolbar().findViewById(R.id.item_setting).setOnClickListener(v -> {
            showFragment(SettingFragment.newInstance(), container);
            ((MainActivity) getActivity()).showInterstitialAd(true);
        });
    }

    /**
     * Binds the buttons, then starts the native ad request.
     */
    @Override
    public void initViews() {
        bindClicks();
        loadNativeAd();
    }

    private void openTab(int action) {
        Bundle bundle = new Bundle();
        bundle.putInt("actrion", action);
        openFragmentWithAction(action, true);
    }

    /**
     * When not forced, shows the ad only if the current millisecond count is even, so about half
     * of calls; nothing shows while interstitialAd is null.
     */
    public void showInterstitial(boolean force) {
        if (force) {
            if (interstitialAd != null) {
                interstitialAd.show();
            }
        } else {
            if (System.currentTimeMillis() % 2 == 0) {
                if (interstitialAd != null) {
                    interstitialAd.show();
                }
            }

        }
    }

    private void openFragmentAt(BaseFragment baseFragment, int position, boolean isShowAds) {
        Bundle bundle = new Bundle();
        bundle.putInt("open_fragment", position);
        showFragment(baseFragment, container);
        ((MainActivity) getActivity()).showInterstitialAd(true);
    }

    /**
     * Puts the tool number under "actrion" for VideoListFragment and passes isShowAds on to
     * MainActivity's interstitial call.
     */
    private void openFragmentWithAction(int action, boolean isShowAds) {
        Bundle bundle = new Bundle();
        bundle.putInt("actrion", action);
        addFragment(VideoListFragment.newInstance(bundle), container);
        ((MainActivity) getActivity()).showInterstitialAd(isShowAds);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }
}
