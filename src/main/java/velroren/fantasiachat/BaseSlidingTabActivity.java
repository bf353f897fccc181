/*
 * Hosts a tabbed pager under a toolbar with a banner ad, and leaves the layout, the tab titles,
 * the page count and each page's fragment to a subclass. onCreate sets the layout first and then
 * looks up the toolbar, tab bar and ad view. It tints them from a saved background color and loads
 * an ad. Finally it builds the pager adapter and links the tab bar to the pager. The same tint
 * runs again whenever OnDismissDialog is called.
 */
package velroren.fantasiachat;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public abstract class BaseSlidingTabActivity extends AppCompatActivity implements RefreshView {

    /**
     * A FragmentStatePagerAdapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     * It adds the title and child fragment to fill out tabs
     */

    public MainActivityViewPagerAdapter myPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    protected ViewPager viewPager;

    /**
     * Pager adapter whose pages are built by the activity's createFragment. titles must have at
     * least pageCount entries, since getPageTitle indexes it directly.
     */
    public class MainActivityViewPagerAdapter extends FragmentStatePagerAdapter {

        CharSequence[] titles;
        int pageCount;

        private MainActivityViewPagerAdapter(FragmentManager fm, CharSequence[] titles, int pageCount) {
            super(fm);
            this.titles = titles;
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            return BaseSlidingTabActivity.this.createFragment(position);
        }

        /**
         * Reporting every page as gone makes notifyDataSetChanged destroy and recreate all page
         * fragments instead of keeping them.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes it possible to reload the PagerAdapter
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

    }

    @Override
    public void OnDismissDialog() {
        // The background color is stored as hex digits without '#' and defaults to 5d4037. The '#'
        // is added before parsing.
        String color_back = getSharedPreferences("velroren.fantasiaChat", Context.MODE_PRIVATE).getString("velroren.fantasiaChat.color_background", "5d4037");
        String colorString = "#" + color_back;
        tabLayout.setBackgroundColor(Color.parseColor(colorString));
        mAdView.setBackgroundColor(Color.parseColor(colorString));
        toolbar.setBackgroundColor(Color.parseColor(colorString));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, which look up views in this layout.
        setContentLayout();

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        tabLayout = findViewById(R.id.tablayout);

        mAdView = findViewById(R.id.adView);

        toolbar = findViewById(R.id.home_toolbar);
        setSupportActionBar(toolbar);

        // Called only after the toolbar, tab bar and ad view are assigned, because it paints all
        // three.
        OnDismissDialog();

        toolbar.setTitleTextColor(getResources().getColor(R.color.backgroundColor));

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Create the adapter that will return a fragment for each of the tabs primary form contents
        // of the activity.
        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.pager);

        // Keeps up to 12 pages on each side of the current one alive. With three tabs, paging
        // never tears down a tab's fragment.
        viewPager.setOffscreenPageLimit(12);

        myPagerAdapter = new MainActivityViewPagerAdapter(getSupportFragmentManager(), getPageTitles(), getPageCount());

        viewPager.setAdapter(myPagerAdapter);

        // Takes tab names from getPageTitle and keeps the selected tab and the pager position in
        // step.
        tabLayout.setupWithViewPager(viewPager);

    }

    protected abstract CharSequence[] getPageTitles();

    private Toolbar toolbar;
    private AdView mAdView;

    private TabLayout tabLayout;

    protected abstract Fragment createFragment(int position);

    protected abstract void setContentLayout();

    protected abstract int getPageCount();

    @Override
    protected void onResume() {
        super.onResume();
    }

}
