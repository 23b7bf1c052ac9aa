/*
 * Hosts a two-page pager for picking a folder, with a file-manager fragment on the
 * internal-storage tab and a file-browser fragment on the SD card tab. onCreate shows a progress
 * overlay and starts an interstitial ad load. It then sets up the toolbar and fills the pager,
 * then binds the tab strip to it and gives each tab a custom text label. The overlay is hidden by
 * a fixed timer, after an ad error, or just before a loaded ad is shown. Moving between pages
 * hides the soft keyboard and resets the toolbar title.
 */
package renvavia.filemanager.hsphubstore.SDCARDUI;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import renvavia.filemanager.hsphubstore.CoreData.AdHelper;
import renvavia.filemanager.hsphubstore.R;
import app.filemanager.ui.FileBrowserFragment;
import app.filemanager.ui.FileManagerFragment;

public class TabLayoutActivity extends AppCompatActivity {

    TabLayout tabLayout;
    ViewPager viewPager;
    Toolbar toolbar;
    Context context;
    InterstitialAd interstitialAd;
    InterstitialAdListener adListener;
    /**
     * Covers the screen while the ad loads; the timer in onCreate and the ad callbacks both hide
     * it.
     */
    private RelativeLayout adProgressLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_layout_activity);

        adProgressLayout = findViewById(R.id.ll_Ad_Progress);
        adProgressLayout.setVisibility(View.VISIBLE);
        // Hidden after five seconds whatever the ad does, so an ad that never answers cannot leave
        // the overlay up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adProgressLayout.setVisibility(View.GONE);
            }
        }, 5000);


        // The load runs asynchronously; its callbacks touch only adProgressLayout and
        // interstitialAd, and both are set by the time they can fire.
        loadInterstitialAd();


        context = TabLayoutActivity.this;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("SELECT FOLDER");

        // The toolbar's up arrow closes the activity rather than going to a parent screen.
        toolbar.setNavigationOnClickListener(v -> {
            finish();
        });

        viewPager = findViewById(R.id.viewpager);

        if (viewPager != null) {
            setupViewPager(viewPager);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called again and again while a page moves, so the keyboard goes away as soon as
                // a swipe starts.
                hideKeyboard();
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The page the user drags or taps to stays; only the title is reset.
                switch(state) {
                    case ViewPager.SCROLL_STATE_DRAGGING :
                    case ViewPager.SCROLL_STATE_IDLE :
                        break;
                    // SCROLL_STATE_SETTLING returns early, so the title is reset only when a drag
                    // starts or the pager comes to rest.
                    default:
                        return;
                }
                toolbar.setTitle("SELECT FOLDER");
            }
        });

        tabLayout = findViewById(R.id.tabs);
        // Must come after setupViewPager: setupWithViewPager builds one tab per adapter page, and
        // setupTabs then needs tabs at indexes 0 and 1.
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();
    }

    private void setupTabs()

    {
        // Both labels come from this one inflated layout, each looked up by its own id; as custom
        // views they replace the adapter's page titles as the text the tabs show.
        LinearLayout tabViews = (LinearLayout) LayoutInflater.from(TabLayoutActivity.this).inflate(R.layout.custome_tab, null);
        TextView internalTab = tabViews.findViewById(R.id.tabContent);
        internalTab.setText("INTERNAL STORAGE");
        // getTabAt(0) and getTabAt(1) are non-null only because the adapter holds exactly two
        // pages.
        tabLayout.getTabAt(0).setCustomView(internalTab);



        TextView sdCardTab = tabViews.findViewById(R.id.tabContent1);
        sdCardTab.setText("SD CARD");
        tabLayout.getTabAt(1).setCustomView(sdCardTab);


        // Fixed mode with fill gravity splits the strip evenly between the two tabs.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

    }

    /**
     * Pages are added in tab order, internal storage at index 0 and SD card at index 1; the titles
     * given here are what getPageTitle returns.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new FileManagerFragment(), "Internal");
        adapter.addFragment(new FileBrowserFragment(), "Sd Card");
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists, so one index names both a page and its
     * title; addFragment is the only writer and keeps the lists the same length.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Valid positions run from 0 to getCount() - 1; the fragment returned is the instance
         * stored by addFragment.
         */
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    private void loadInterstitialAd()
    {
        // The placement id comes from AdHelper; the listener below is attached through the load
        // config rather than on the ad object.
        interstitialAd=new InterstitialAd(TabLayoutActivity.this, AdHelper.interstitialPlacementId);


        // Set the adListener
        adListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
               Log.i("hhh", "onError:n "+adError.getErrorCode()+" "+adError.getErrorMessage());
                // After AdHelper handles the error, the overlay is hidden one second later instead
                // of waiting out the five-second timer.
                AdHelper.handleAdError(TabLayoutActivity.this);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adProgressLayout.setVisibility(View.GONE);
                    }
                }, 1000);

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
                    return;
                }
                // Show the ad
                adProgressLayout.setVisibility(View.GONE);

                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        // Binding the listener in the config ties its callbacks to this loadAd call.
        InterstitialAd.InterstitialLoadAdConfig loadAdConfig = interstitialAd.buildLoadAdConfig()
                .withAdListener(adListener)
                .build();

        // load the ad
        interstitialAd.loadAd(loadAdConfig);
    }


    /**
     * hideSoftInputFromWindow needs a window token, which is taken from the focused view; the
     * pager listener calls this on every scroll step.
     */
    public void hideKeyboard() {
        // Hide the keyboard only if a view has focus
        InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    @Override
    public void onBackPressed() {
        // Back ends the activity, the same result as the toolbar's up arrow.
        super.onBackPressed();
        finish();
    }


}
