// Stand-in for Rush ORM (co.uk.rushorm) AndroidInitializeConfig: the context and the classes to store.
package co.uk.rushorm.android;

import android.content.Context;

import co.uk.rushorm.core.RushObject;

import java.util.ArrayList;
import java.util.List;

public class AndroidInitializeConfig {
    private final Context context;
    private final List<Class<? extends RushObject>> classes;

    public AndroidInitializeConfig(Context context, List<Class<? extends RushObject>> classes) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.classes = new ArrayList<>(classes);
    }

    public Context getContext() {
        return context;
    }

    public List<Class<? extends RushObject>> getClasses() {
        return classes;
    }
}
