/*
 * Hosts three swipeable tabs of audio lists and an optional banner ad. onCreate reads the
 * show_fragment and show_banner extras, builds the pager through setupTabs and setupAdapter, then
 * selects the starting tab and schedules the banner. A page listener tracks currentPage and
 * previousPage so that leaving a tab stops that tab's playback. Pages 0, 1 and 2 map to
 * mainFragment, editFragment and mergeFragment in the order setupAdapter adds them. The banner
 * path runs from scheduleBannerAd to loadBannerAd to BannerAdListener, which writes into
 * adContainer and adView.
 */
package com.ralrodor.video.audio.converter.videotoaudiocreations;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.activity.BaseActivity;
import com.ralrodor.video.audio.converter.application.VideoToAudioApplication;
import com.ralrodor.video.audio.converter.tabs.SmartTabLayout;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public class CreationsActivity extends BaseActivity {
    private ViewPager pager;
    private List<Fragment> fragments;
    /**
     * Both page fields start at -1, meaning no page has been selected yet; while previousPage is
     * -1 the listener stops nothing.
     */
    private int currentPage = -1;
    private int previousPage = -1;
    private RingtoneMp3Fragment mainFragment;
    private CreationsFragment editFragment;
    private RingtoneCreationsFragment mergeFragment;
    /**
     * adContainer and adView are package-visible so BannerAdListener can insert the loaded banner;
     * adView stays null when no ad size is available.
     */
    FrameLayout adContainer;
    AdView adView;
    private CompositeDisposable disposables = new CompositeDisposable();
    private boolean showBanner;
    private int showFragment = 0;// 1 = audio edit tab, 2 = audio merge tab


    /**
     * Wires the pager, its adapter and the tab strip, setting the adapter before the strip is
     * attached to the pager.
     */
    private void setupTabs() {
        try {
            SmartTabLayout viewPagerTab = (SmartTabLayout) this.findViewById(R.id.tabLayout);
            pager = this.findViewById(R.id.pager);
            // With three pages, a limit of 2 keeps both other pages alive from any position, so
            // all three fragments stay created while the user swipes.
            pager.setOffscreenPageLimit(2);
            setupAdapter(pager);
            viewPagerTab.setViewPager(pager);
            viewPagerTab.setDistributeEvenly(true);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                // Stops playback on the page that was left
                @Override
                public void onPageSelected(int position) {
                    try {
                        // Example: moving from tab 0 to tab 2 sets previousPage to 0 and
                        // currentPage to 2, so mainFragment's playback is stopped.
                        previousPage = currentPage;
                        currentPage = position;
                        if (previousPage > -1) {
                            switch (previousPage) {
                                case 0:
                                    if (mainFragment != null) {
                                        mainFragment.stopPlayback();
                                        mainFragment.stopPlayingItem();
                                    }
                                    break;

                                case 1:
                                    if (editFragment != null) {
                                        editFragment.stopPlayback();
                                        editFragment.stopPlayingItem();
                                    }
                                    break;
                                case 2:
                                    if (mergeFragment != null) {
                                        mergeFragment.stopPlayback();
                                        mergeFragment.stopPlayingItem();
                                    }
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();     }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            
        }
    }


    /**
     * Runs only when the ads manager offers a size. The container is given that size's pixel
     * height before the request is made. With no size, the container is hidden.
     */
    private void loadBannerAd() {
        AdSize adSize = VideoToAudioApplication.getInstance().getAdsManager().getAdSize();
        if (adSize != null) {
            ViewGroup.LayoutParams layoutParams =  adContainer.getLayoutParams();
            layoutParams.height = adSize.getHeightInPixels(getApplicationContext());
            adContainer.setLayoutParams(layoutParams);
            adContainer.setBackgroundColor(getResources().getColor(R.color.banner_ad_bg_creation));

            adView = new AdView(getApplicationContext());
            adView.setAdUnitId(getString(R.string.banner_id));
            adView.setAdSize(adSize);
            // The listener moves adView into adContainer once the ad loads; until then adView is
            // not attached to any container.
            adView.setAdListener(new BannerAdListener(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

        }else{
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 40 closes this screen whatever the result. For other codes, an OK result
        // and its intent are passed back to this activity's caller.
        if(requestCode == 40) {
            finish();
            return;
        }

        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rintone_tabs);


        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Missing extras leave showFragment at 0 and showBanner false, so the first tab
                // opens with no banner.
                showFragment = bundle.getInt("show_fragment", 0);
                showBanner = bundle.getBoolean("show_banner", false);
            }
            // This list must exist before setupTabs, since the adapter's addFragment and getCount
            // use it.
            fragments = new ArrayList<>();
            setupTabs();
            AppCompatImageView backButton = findViewById(R.id.back_button);
            TextView title = findViewById(R.id.title);
            title.setText(getString(R.string.creations));
            backButton.setOnClickListener(v -> onBackClicked(v));

            // currentPage is set by hand so that the first swipe away from the starting tab knows
            // which fragment to stop; any value other than 1 or 2 opens tab 0.
            switch (showFragment){
                case 1:
                    pager.setCurrentItem(1);
                    currentPage = 1;
                    break;
                case 2:
                    pager.setCurrentItem(2);
                    currentPage = 2;
                    break;
                default:
                    pager.setCurrentItem(0);
                    currentPage = 0;
                    break;
            }


            // This lookup comes after the tab setup, so if an earlier step in this try block
            // throws, adContainer stays null; onDestroy checks for that.
            adContainer = findViewById(R.id.adContainerView);
            if(showBanner) {
                scheduleBannerAd();
            }else{
                adContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void onBackClicked(View v) {
        try {
            finish();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The views are removed before adView is destroyed, which detaches the banner from the
        // layout; adView is then nulled so a later call skips it.
        super.onDestroy();
        try {
            if(adContainer != null)
                adContainer.removeAllViews();

            if(adView != null){
                adView.destroy();
                adView = null;
            }
            // disposables is nulled so a repeated call does not dispose or clear it twice.
            if(disposables != null){
                disposables.dispose();
                disposables.clear();
                disposables = null;
            }

        } catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Only when the app config enables ads, queues loadBannerAd on the container's message queue
     * so it runs after onCreate returns. When ads are disabled, nothing is loaded and the
     * container keeps its layout visibility.
     */
    private void scheduleBannerAd() {
        try {
            if (VideoToAudioApplication.getInstance().getConfig().isAdsEnabled()) {
                adContainer.post(() -> {
                    loadBannerAd();
                });
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds the three fragments in a fixed order that gives them page positions 0, 1 and 2. The
     * page listener and the show_fragment switch rely on these positions. Tab titles come from
     * string resources.
     */
    private void setupAdapter(ViewPager pager) {
       try {
           TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
           mainFragment = RingtoneMp3Fragment.newInstance();
           pagerAdapter.addFragment(mainFragment, baseContext.getString(R.string.app_name));
           editFragment = CreationsFragment.newInstance();
           pagerAdapter.addFragment(editFragment, baseContext.getString(R.string.audio_edit));
           mergeFragment = RingtoneCreationsFragment.newInstance();
           pagerAdapter.addFragment(mergeFragment, baseContext.getString(R.string.audio_merge));
           pager.setAdapter(pagerAdapter);
       }catch (Exception e) {
           e.printStackTrace();
       }

    }

    /**
     * Pages come from the activity's shared fragments list, while titles are kept here.
     * addFragment appends to both, so index i in each list refers to the same page.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter(FragmentManager fm) {
            // With this behavior only the visible page reaches the resumed state; the other pages
            // stay started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        // page count
        @Override
        public int getCount() {
            return fragments.size();
        }

        // page title
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        // fragment for a page
        @Override
        public Fragment getItem(int position) {
            // Returns the instance stored by addFragment instead of creating a new one.
            return fragments.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
