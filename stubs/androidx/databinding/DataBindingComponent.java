// Stand-in for the androidx data-binding runtime (androidx.databinding:databinding-runtime) DataBindingComponent.
package androidx.databinding;

public interface DataBindingComponent {
}
