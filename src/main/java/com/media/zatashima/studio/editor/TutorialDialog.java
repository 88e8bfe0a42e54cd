package com.media.zatashima.studio.editor;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.FallbackTintDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import me.relex.circleindicator.CircleIndicator;

/**
 * Full-screen tutorial built as a ViewPager of layouts. When AppUtils.showAds is on, onCreate
 * inserts a remove-ads page and an update-to-pro page just before the final settings page. The
 * page listener swaps which bottom button is visible. The next button finishes on the last page by
 * saving a "seen" flag and dismissing. The pager's private scroller is replaced by reflection so
 * page changes take a fixed time.
 */
public class TutorialDialog extends BaseAdDialog {

    private ViewPager pager;
    private CircleIndicator indicator;
    private Button nextButton;
    private Button noButton;

    /**
     * An instance field, so each new dialog starts from these nine pages. The insertions in
     * onCreate never pile up across recreations.
     */
    private final ArrayList<Integer> tutorialLayouts = new ArrayList<>(Arrays.asList(
            R.layout.tutorial_5,
            R.layout.tutorial_6,
            R.layout.tutorial1,
            R.layout.tutorial2,
            R.layout.tutorial3,
            R.layout.tutorial4,
            R.layout.tutorial8,
            R.layout.tutorial9,
            R.layout.tutorial_settings));

    // Scroller that ignores the requested duration and always uses its own
    private class FixedDurationScroller extends Scroller {
        /**
         * Replaces whatever duration ViewPager passes to startScroll.
         */
        private int duration = 0;
        public FixedDurationScroller(Context context, Interpolator interpolator, int duration) {
            super(context, interpolator);
            this.duration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

    public class TutorialAdapter extends PagerAdapter {

        private final Context context;

        TutorialAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching, then added by hand. The adapter owns adding and removing
            // the page view.
            ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(tutorialLayouts.get(position), container, false);
            container.addView(layout);

            setTutorialTexts(layout);

            // The shorter screen side gives the same width in portrait and landscape. With a
            // dialog_width of 90 and a 1080x1920 screen, panels become (int)(1080*0.9) = 972 px
            // wide.
            int screenWidth = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            float sizePercent = getResources().getInteger(R.integer.dialog_width) / 100f;

            // Excludes only the last page, the settings page, which gets neither the home padding
            // nor the promo styling.
            if(position < tutorialLayouts.size() - 1) {
                ImageButton remove_ads = layout.findViewById(R.id.remove_ads);
                ImageButton update_to_pro = layout.findViewById(R.id.home_pro);

                TextView theme = layout.findViewById(R.id.theme_str);
                if (theme != null) {
                    theme.setVisibility(AppUtils.isAtLeastMarshmallow() ? View.VISIBLE : View.GONE);
                }

                // Pages with neither promo button are treated as home-screen previews and get
                // padding for the bottom bar.
                if (remove_ads == null && update_to_pro == null) {
                    if (AppUtils.showAds) {
                        int padding = context.getResources().getDimensionPixelSize(R.dimen.bottom_home_height);
                        if (!getActivity().getResources().getBoolean(R.bool.isTablet)) {
                            DisplayMetrics displayMetrics2 = AppUtils.getDisplayMetrics2(getActivity());

                            float dpHeight = displayMetrics2.heightPixels / displayMetrics2.density;
                            float dpWidth = displayMetrics2.widthPixels / displayMetrics2.density;

                            // Use the smaller bottom bar on short phone screens
                            if (dpHeight < 550 && (dpWidth / dpHeight) > (9f / 16)) {
                                padding = context.getResources().getDimensionPixelSize(R.dimen.bottom_home_height_small);
                            }
                        }
                        layout.setPadding(0, 0, 0, padding);
                    } else {
                        layout.setPadding(0, 0, 0, 0);
                    }
                    AppUtils.adjustHomeLayout(getActivity(), layout);
                    View myGif = layout.findViewById(R.id.home_my_gif);
                    if (myGif != null) {
                        // The view is only ever made visible here. With ads on, it keeps whatever
                        // visibility its layout declares.
                        if(!AppUtils.showAds) {
                            myGif.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Both promo icons are wrapped in a FallbackTintDrawable tinted white for
                    // normal and second state alike.
                    int style_color = getResources().getColor(R.color.white);
                    if (remove_ads != null) {
                        remove_ads.setImageDrawable(new FallbackTintDrawable(remove_ads.getDrawable(), style_color, style_color));
                    }
                    if (update_to_pro != null) {
                        update_to_pro.setImageDrawable(new FallbackTintDrawable(update_to_pro.getDrawable(), style_color, style_color));
                        TextView textView = layout.findViewById(R.id.update_to_pro);
                        if (textView != null) {
                            textView.setText(Html.fromHtml(getString(R.string.pro)));
                        }
                        View bg = layout.findViewById(R.id.update_to_pro_bg);
                        if(bg != null) {
                            // The cast assumes the background's parent is a RelativeLayout in
                            // update_to_pro_tutorial.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bg.getLayoutParams();
                            params.width = (int)(screenWidth*sizePercent);
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            bg.setLayoutParams(params);
                        }
                    }
                }
            }

            View toolsTutorial = layout.findViewById(R.id.tools_tutorial);
            if (toolsTutorial != null) {
                toolsTutorial.setBackgroundResource(R.drawable.dialog_background);
                // Here the parent must be a LinearLayout. Any page containing tools_tutorial,
                // including the last, gets the same width as the promo panel.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toolsTutorial.getLayoutParams();
                params.width = (int)(screenWidth*sizePercent);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                toolsTutorial.setLayoutParams(params);
            }

            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public int getCount() {
            return tutorialLayouts.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View instantiatedItem = (View) object;
            // Pages that leave the offscreen range are removed. Returning to them inflates and
            // configures them again from scratch.
            container.removeView(instantiatedItem);
        }

        /**
         * Every label is optional per layout. Each one found is paired with "GIF" through
         * AppUtils.setArrowedText, and both video labels use the same string.
         */
        private void setTutorialTexts(ViewGroup view) {

            TextView homeImageText = view.findViewById(R.id.home_image_text);
            if(homeImageText != null) {
                AppUtils.setArrowedText(homeImageText, getString(R.string.images), "GIF");
            }
            TextView homeVideoText = view.findViewById(R.id.home_video_text);
            if(homeVideoText != null) {
                AppUtils.setArrowedText(homeVideoText, getString(R.string.video), "GIF");
            }
            TextView homeRecordText = view.findViewById(R.id.home_record_text);
            if(homeRecordText != null) {
                AppUtils.setArrowedText(homeRecordText, getString(R.string.camera), "GIF");
            }
            TextView homeScreenRecordText = view.findViewById(R.id.home_screen_record_text);
            if(homeScreenRecordText != null) {
                AppUtils.setArrowedText(homeScreenRecordText, getString(R.string.record_screen), "GIF");
            }
            TextView livePhoto2GifText = view.findViewById(R.id.live_photo_2_gif_text);
            if(livePhoto2GifText != null) {
                AppUtils.setArrowedText(livePhoto2GifText, getString(R.string.motion_photo), "GIF");
            }
            TextView fastVideoTxt = view.findViewById(R.id.fast_video_to_gif_txt);
            if(fastVideoTxt != null) {
                AppUtils.setArrowedText(fastVideoTxt, getString(R.string.video), "GIF");
            }
        }
    }

    private void onNextClick(View view) {
        int currentPage = pager.getCurrentItem();
        // On the last page this finishes the tutorial instead of advancing.
        if (currentPage == pager.getAdapter().getCount() - 1) {
            markHelpSeen();
        } else {
            pager.setCurrentItem(currentPage + 1);
        }
    }

    /**
     * Shown only on the update-to-pro page, where it is labelled "next". It always moves one page
     * forward without saving anything.
     */
    private void onSkipClick(View view) {
        int currentPage = pager.getCurrentItem();
        pager.setCurrentItem(currentPage + 1);
    }

    private void markHelpSeen() {
        // The flag is written to the "help" preferences file. apply saves in the background, so
        // dismissal is not delayed.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("help", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("helpClicked_v2", true);
        edit.apply();
        // Unlike dismiss, this does not throw if the activity has already saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate because the style must be in place before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.FullScreenTransparentDialogStyle);

        if(AppUtils.showAds) {
            // Both pages are inserted at size-1, which keeps settings last. From nine entries,
            // remove_ads lands at 8, then update_to_pro at 9, and settings moves to 10.
            tutorialLayouts.add(tutorialLayouts.size() - 1, R.layout.remove_ads_tutorial);
            tutorialLayouts.add(tutorialLayouts.size() - 1, R.layout.update_to_pro_tutorial);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial, container, false);
        pager = v.findViewById(R.id.tut_viewpager);
        indicator = v.findViewById(R.id.tut_indicator);

        PagerAdapter adapter = new TutorialAdapter(getActivity());
        pager.setAdapter(adapter);
        // The indicator is bound after the adapter is set, so it reads the final page count.
        indicator.setViewPager(pager);

        nextButton = v.findViewById(R.id.tut_next);
        noButton = v.findViewById(R.id.tut_no);
        if(nextButton != null) {
            nextButton.setOnClickListener(this::onNextClick);
        }
        noButton.setOnClickListener(this::onSkipClick);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                // With ads on there are 11 pages. Index 10 shows "done", and index 9, the
                // update-to-pro page, shows only the skip button. Every other index shows "next".
                if (i == pager.getAdapter().getCount() - 1) {
                    nextButton.setText(R.string.done);
                } else if (AppUtils.showAds && i == pager.getAdapter().getCount() - 2){
                    nextButton.setText(R.string.next);
                    noButton.setText(R.string.next);
                    noButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.GONE);
                    // Returning skips the reset below, which would otherwise hide the button just
                    // shown.
                    return;
                } else {
                    nextButton.setText(R.string.next);
                }
                noButton.setText(R.string.no);
                noButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
            }
        });

        // Replace the pager's internal scroller so page changes take a fixed 250 ms
        try {
            FixedDurationScroller scroller = new FixedDurationScroller(getContext(), new FastOutSlowInInterpolator(), 250);
            // mScroller is a private ViewPager field. If it cannot be found or set, the pager
            // keeps its default scroller and default timing.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(pager, scroller);
        } catch (NoSuchFieldException | IllegalAccessException ignored) {

        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // The base onStart shows the window first. Only then is the window stretched to fill the
        // screen in both directions.
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

}
