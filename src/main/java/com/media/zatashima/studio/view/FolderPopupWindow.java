/*
 * Shows a full-width popup holding a vertical folder list, with a transparent background, focus,
 * and dismissal on outside touches. The constructor inflates the content, then setupList builds
 * the adapter and the divided RecyclerView, so setFolderListener can forward to that adapter at
 * any later point. showAsDropDown plays an entry animation on the list. dismiss first plays an
 * exit animation and closes the window only when it ends, using the dismissing flag to ignore
 * repeat calls meanwhile.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.adapter.FolderListAdapter;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.ScreenUtils;

import java.lang.reflect.Method;

public class FolderPopupWindow extends PopupWindow {

    private RecyclerView folderList;
    private FolderListAdapter adapter;
    private final View contentView;
    private final Context context;
    private boolean dismissing = false;

    public FolderPopupWindow(Context context) {
        this.context = context;

        this.contentView = LayoutInflater.from(context).inflate(R.layout.window_folder, null);
        setContentView(contentView);
        setWidth(ScreenUtils.getScreenWidth(context));
        // The height leaves 100 dp of the screen uncovered.
        setHeight(ScreenUtils.getScreenHeight(context) - ScreenUtils.dpToPx(context, 100.0F));
        // 0 turns off the window's own animations, so only the list animations in showAsDropDown
        // and dismiss are seen.
        setAnimationStyle(0);
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        // A fully transparent drawable, so only the inflated layout is visible.
        setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));

        setupList();
        setupExtras();

        // Touch-modal is switched off through reflection; if that fails the exception is only
        // logged and the popup keeps its default mode.
        setTouchModalEnabled(this, false);
    }

    public static void setTouchModalEnabled(PopupWindow popupWindow,
                                             boolean touchModalEnabled) {
        if (popupWindow == null)
            return;

        try {

            // getDeclaredMethod finds the non-public setTouchModal(boolean), and setAccessible is
            // needed before it can be invoked.
            Method method = PopupWindow.class.getDeclaredMethod(
                    "setTouchModal", Boolean.TYPE);
            method.setAccessible(true);
            method.invoke(popupWindow, touchModalEnabled);
        } catch (Exception exc) {
            AppUtils.logException(exc);
        }
    }

    public void setupList() {
        adapter = new FolderListAdapter(context);

        folderList = contentView.findViewById(R.id.folder_list);
        folderList.addItemDecoration(new DividerDecoration());
        folderList.setLayoutManager(new LinearLayoutManager(context));
        folderList.setAdapter(adapter);
    }

    public class DividerDecoration extends RecyclerView.ItemDecoration {

        private final Drawable divider;

        public DividerDecoration() {
            divider = ResourcesCompat.getDrawable(context.getResources(), R.drawable.item_divider, null);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                      RecyclerView.State state) {
            // Reserves a gap under every item equal to the divider's intrinsic height; onDrawOver
            // paints into that gap.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent,
                      RecyclerView.State state) {
            // Dividers are inset 16 dp from both edges and drawn under each attached child except
            // the last, because the loop stops at count - 1.
            int startMargin = ScreenUtils.dpToPx(parent.getContext(), 16.0F);
            int endMargin = parent.getWidth() - startMargin;
            int count = parent.getChildCount();
            for (int i = 0; i < count - 1; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int top = child.getBottom() + params.bottomMargin;
                divider.setBounds(startMargin, top,endMargin, top + divider.getIntrinsicHeight());
                divider.draw(canvas);
            }
        }
    }

    @Override
    public void dismiss() {
        // A second dismiss while the exit animation runs would start another animation, so it is
        // ignored.
        if (dismissing) {
            return;
        }
        dismissing = true;
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.down_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posting defers the real close to a later message instead of running it inside
                // the animation callback.
                new Handler().post(() -> finishDismiss());
            }

            private void finishDismiss() {
                // The flag is cleared first so a later dismiss on a reshown popup animates again.
                dismissing = false;
                // Calls the base dismiss directly; calling this.dismiss would start the exit
                // animation all over.
                FolderPopupWindow.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        folderList.startAnimation(anim);
    }

    /**
     * Empty hook run from the constructor after setupList; an override runs before any subclass
     * field initializers.
     */
    public void setupExtras() {}

    public void setFolderListener(FolderListAdapter.OnFolderSelectedListener listener) {
        adapter.setOnFolderSelectedListener(listener);
    }

    @Override
    public void showAsDropDown(View anchor) {
        // The window is shown first so the list is attached when its entry animation starts.
        super.showAsDropDown(anchor);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.up_in);
        folderList.startAnimation(anim);
    }
}
