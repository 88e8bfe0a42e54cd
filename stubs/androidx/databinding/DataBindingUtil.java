// Stand-in for the androidx data-binding runtime (androidx.databinding:databinding-runtime) DataBindingUtil: sets
// the layout as the activity's content and asks the app's DataBinderMapperImpl (found by the package name, with
// the mappers it depends on) for the binding of its root view.
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.Deque;

public class DataBindingUtil {
    private static DataBinderMapper appMapper;

    private DataBindingUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        View root = content.getChildAt(content.getChildCount() - 1);
        Deque<DataBinderMapper> mappers = new ArrayDeque<>();
        mappers.add(mapper(activity.getPackageName()));
        while (!mappers.isEmpty()) {
            DataBinderMapper mapper = mappers.poll();
            ViewDataBinding binding = mapper.getDataBinder(null, root, layoutId);
            if (binding != null) return (T) binding;
            mappers.addAll(mapper.collectDependencies());
        }
        return null;
    }

    private static synchronized DataBinderMapper mapper(String packageName) {
        if (appMapper == null) {
            try {
                appMapper = (DataBinderMapper) Class.forName(packageName + ".DataBinderMapperImpl")
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No DataBinderMapperImpl in " + packageName, e);
            }
        }
        return appMapper;
    }
}
