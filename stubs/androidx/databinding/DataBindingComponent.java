/*
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which no
 * registry serves. Written from the app's callers: it inflates layouts, finds their bindings
 * through the mappers and keeps bound variables up to date.
 */
package androidx.databinding;

/**
 * Carries binding adapters that are not static; the app has none.
 */
public interface DataBindingComponent {
}
