package androidx.databinding;

/**
 * The app's binding component, which the data binding build makes for every app: it would hold
 * the binding adapters that need an instance. The app's layouts use none, so it is empty.
 */
public interface DataBindingComponent {
}
