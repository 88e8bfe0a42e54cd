/*
 * Abstract base for the editor's menu fragments. Subclasses supply refreshing, three click
 * handlers for sub menu, bottom bar and action bar views, and an enabled check. onCreate records
 * night mode on Marshmallow and later, then calls the initViews hook.
 */
package com.media.zatashima.studio.editor;

import android.content.Intent;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.media.zatashima.studio.utils.AppUtils;

public abstract class BaseMenuFragment extends Fragment {

    public abstract void refreshMenu();
    public abstract void onSubMenuOnClick(View view);
    public abstract void onBottomBarOnClick(View view);
    public abstract void onActionBarClick(View view);

    protected boolean nightMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppUtils.isAtLeastMarshmallow()){
            nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
        // Runs during onCreate, before any view hierarchy exists. Overrides can read nightMode but
        // cannot look up views of this fragment.
        initViews();
    }

    protected void initViews(){

    }

    public abstract boolean isMenuEnabled();

}
