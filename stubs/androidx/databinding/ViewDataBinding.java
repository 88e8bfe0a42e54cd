// Stand-in for the androidx data-binding runtime (androidx.databinding:databinding-runtime) ViewDataBinding: the
// base of a layout's generated binding, which holds the layout's views by id.
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
