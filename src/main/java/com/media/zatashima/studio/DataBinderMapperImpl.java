/*
 * Maps layout ids to data bindings for the one layout known here, activity_trimmer, and lists the
 * base adapters mapper as a dependency. A layout id is first translated through layoutIds to a
 * local constant. A known layout must then have a root tag equal to layout/activity_trimmer_0
 * before its binding is built, and getLayoutId maps that tag back to the layout id.
 */
package com.media.zatashima.studio;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.media.zatashima.studio.databinding.ActivityTrimmerBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final int LAYOUT_ACTIVITYTRIMMER = 1;

  private static final SparseIntArray layoutIds = new SparseIntArray(1);

  static {
    layoutIds.put(com.media.zatashima.studio.R.layout.activity_trimmer, LAYOUT_ACTIVITYTRIMMER);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // SparseIntArray returns 0 for ids it does not hold, so any layout not listed here yields
    // null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYTRIMMER: {
          if ("layout/activity_trimmer_0".equals(tag)) {
            return new ActivityTrimmerBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_trimmer is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // Every path returns null; for a known layout it still throws when the first view has no tag.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if ("layout/activity_trimmer_0".equals(tag)) {
      return com.media.zatashima.studio.R.layout.activity_trimmer;
    }
    // Any other tag maps to 0.
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }
}
