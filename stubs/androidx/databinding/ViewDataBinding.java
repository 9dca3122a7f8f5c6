/*
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which no
 * registry serves. Written from the app's callers.
 */
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the binding classes: holds the root view, the bound variables and the observables they
 * watch, and runs executeBindings again when one of them changes.
 */
public abstract class ViewDataBinding extends BaseObservable {
    private final View mRoot;
    private final Map<Integer, Observable> mObserved = new HashMap<>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private boolean mPendingRebind = false;

    /**
     * Every change of a watched observable asks for a rebind here; in the library the binding's
     * onFieldChange first decides whether the change matters.
     */
    private final Observable.OnPropertyChangedCallback mObserver = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            requestRebind();
        }
    };

    private final Runnable mRebind = new Runnable() {
        @Override
        public void run() {
            executePendingBindings();
        }
    };

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }

    /**
     * Sets the variable with the given BR id; false when the layout has no such variable.
     */
    public abstract boolean setVariable(int variableId, Object value);

    /**
     * Writes the bound variables into the views.
     */
    protected abstract void executeBindings();

    public void executePendingBindings() {
        mPendingRebind = false;
        mUiHandler.removeCallbacks(mRebind);
        executeBindings();
    }

    /**
     * Called by a binding's setter: watches the new value when it is Observable, then asks for a
     * rebind.
     */
    protected void updateRegistration(int localFieldId, Object value) {
        Observable old = mObserved.remove(localFieldId);
        if (old != null) {
            old.removeOnPropertyChangedCallback(mObserver);
        }
        if (value instanceof Observable) {
            ((Observable) value).addOnPropertyChangedCallback(mObserver);
            mObserved.put(localFieldId, (Observable) value);
        }
        requestRebind();
    }

    protected void requestRebind() {
        if (!mPendingRebind) {
            mPendingRebind = true;
            // Posted to the main looper here; the library posts the rebind as a Choreographer
            // frame callback.
            mUiHandler.post(mRebind);
        }
    }
}
