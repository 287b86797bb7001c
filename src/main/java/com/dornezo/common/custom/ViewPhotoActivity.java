/*
 * Shows a set of remote images as a full-screen, swipeable gallery. The caller fills the static
 * imgUrls and curImgUrl before launching. onCreate binds the views, and loadPhoto then attaches a
 * pager adapter that lazily creates a zoomable PhotoView per URL through Glide. It also opens the
 * pager at the clicked image and builds one indicator dot per URL. The page-change listener and
 * curPosition together keep exactly one dot enabled, and tapping any photo closes the viewer.
 */
package com.dornezo.common.custom;

import android.app.Activity;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.uftobacco.common.yytcommonlib.R;

public class ViewPhotoActivity extends Activity {

    private ViewPager viewPager;
    private LinearLayout indicatorContainer;
    private int curPosition;
    /**
     * Must be set before launch: getCount and the dot loop both read its length, giving one page
     * and one dot per entry.
     */
    public static String[] imgUrls;
    /**
     * URL of the photo to open first, matched with equals against imgUrls.
     */
    public static String curImgUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_photo);

        viewPager = (ViewPager) findViewById(R.id.vp_photo);
        indicatorContainer = (LinearLayout) findViewById(R.id.ll_container);

        loadPhoto();
    }

    private void loadPhoto() {
        viewPager.setAdapter(new MyPageAdapter());

        // getClickedPosition returns -1 for no match or a null static, and then the first page is
        // used; e.g. curImgUrl equal to imgUrls[2] opens page 2.
        curPosition = (getClickedPosition() == -1) ? 0 : getClickedPosition();
        viewPager.setCurrentItem(curPosition);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Disabling the previous dot before enabling the new one keeps a single lit dot,
                // and curPosition then follows the selected page for the next change.
                indicatorContainer.getChildAt(curPosition).setEnabled(false);
                indicatorContainer.getChildAt(position).setEnabled(true);
                curPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Dots are created disabled, so they must exist before the current one is enabled just
        // below.
        initViewPagerIndicator();

        indicatorContainer.getChildAt(curPosition).setEnabled(true);
    }

    private void initViewPagerIndicator() {
        for (int i = 0; i < imgUrls.length; i++) {
            View view = new View(ViewPhotoActivity.this);
            view.setBackgroundResource(R.drawable.viewpager_indicator_bg);
            view.setEnabled(false);
            // Sizes are raw pixels: each dot is 10x10, with a 10-pixel gap to the left of every
            // dot but the first.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(10, 10);
            if (i != 0) {
                layoutParams.leftMargin = 10;
            }
            indicatorContainer.addView(view, layoutParams);
        }
    }

    /**
     * Linear scan returning the first index whose URL equals curImgUrl, so a duplicated URL
     * resolves to its earliest position.
     */
    private int getClickedPosition() {
        if (imgUrls == null || curImgUrl == null) {
            return -1;
        }

        for (int i = 0; i < imgUrls.length; i++) {
            if (curImgUrl.equals(imgUrls[i])) {
                return i;
            }
        }

        return -1;
    }

    private class MyPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imgUrls.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Only a non-null URL gets a view; Glide loads the image asynchronously into it, and
            // the view itself is returned as the page key.
            if (imgUrls[position] != null) {
                PhotoView photoView = new PhotoView(ViewPhotoActivity.this);

                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                Glide.with(ViewPhotoActivity.this).load(imgUrls[position]).into(photoView);
                container.addView(photoView);

                return photoView;
            }

            return null;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The key from instantiateItem is the view, so it can be removed directly;
            // isViewFromObject relies on the same identity.
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
