// Stand-in for the androidx data-binding runtime: the component type that bindings are created with.
package androidx.databinding;

/**
 * Supplies instance binding adapters to bindings. The bindings of this project use only static
 * adapters, so the component declares nothing and is passed along as null.
 */
public interface DataBindingComponent {
}
