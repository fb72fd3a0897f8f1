/*
 * Pushes the listener and property onto the two views in batches: each setter stores its value,
 * sets a dirty bit and requests a rebind, and executeBindings later takes and clears the bits
 * under the lock and rewrites only the views whose inputs changed. The constructor maps the three
 * tagged views and ends with invalidateAll, so the first pass writes everything. The listener
 * reaches the views through one OnClickListenerImpl that is reused and retargeted on each pass.
 */
package com.alremex.propertyforcecore.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.alremex.propertyforcecore.BR;

/**
 * Concrete binding. Slot 0 is the root, slot 1 the address text and slot 2 the share button.
 * Dirty bits: 0x1 fragment, 0x2 property, 0x4 invalidate all.
 */
public class AddressBarDataboundBindingImpl extends AddressBarDataboundBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    // OnClickListener
    @Nullable
    private OnClickListenerImpl mFragmentOnClickAndroidViewViewOnClickListener;
    /**
     * Starts with every bit set, so hasPendingBindings is true even before the constructor's
     * invalidateAll narrows the bits to 0x4.
     */
    private long mDirtyFlags = -1L;

    public AddressBarDataboundBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Maps three slots from the root's tags; with no includes and no id-only views, every slot
        // is a tagged view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private AddressBarDataboundBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[2]
            );
        this.address.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.shareBtn.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 falls inside both masks used in executeBindings (0x5 and 0x6).
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for any id other than fragment or property, so a caller can tell the variable
     * does not belong to this layout.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.fragment == variableId) {
            setFragment((android.view.View.OnClickListener) variable);
        }
        else if (BR.property == variableId) {
            setProperty((com.alremex.common.models.Property) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Only bit 0x1 is set, so the next pass rewires the click listeners and leaves the address
     * text alone.
     */
    public void setFragment(@Nullable android.view.View.OnClickListener Fragment) {
        this.mFragment = Fragment;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.fragment);
        super.requestRebind();
    }
    public void setProperty(@Nullable com.alremex.common.models.Property Property) {
        this.mProperty = Property;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.property);
        super.requestRebind();
    }

    /**
     * With a local field count of 0 nothing is observed, so this always reports no change.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Taking the bits and zeroing them inside one lock means a setter that runs during this
        // pass sets bits for the next pass instead of having them wiped out.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.view.View.OnClickListener fragment = mFragment;
        com.alremex.common.models.Property property = mProperty;
        java.lang.String propertyAddressString = null;
        android.view.View.OnClickListener fragmentOnClickListener = null;

        // Example: setProperty alone leaves dirtyFlags at 0x2, so 0x2 & 0x5 is 0 and the listeners
        // stay as they were.
        if ((dirtyFlags & 0x5L) != 0) {
                // A null fragment leaves the listener null, so both views lose their click
                // handling.
                if (fragment != null) {
                    // read fragment::onClick
                    fragmentOnClickListener = (((mFragmentOnClickAndroidViewViewOnClickListener == null) ? (mFragmentOnClickAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mFragmentOnClickAndroidViewViewOnClickListener).setValue(fragment));
                }
        }
        // Bit 0x2 (property) or 0x4 (all) selects this branch; with only 0x1 set, the address
        // lookup is skipped.
        if ((dirtyFlags & 0x6L) != 0) {
                // read property.getAddressString()
                propertyAddressString = (property != null) ? property.getAddressString() : null;
        }
        if ((dirtyFlags & 0x5L) != 0) {
            // The same listener, or null, goes to both views, so they always share click handling.
            this.address.setOnClickListener(fragmentOnClickListener);
            this.shareBtn.setOnClickListener(fragmentOnClickListener);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            TextViewBindingAdapter.setText(this.address, propertyAddressString);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private android.view.View.OnClickListener value;
        /**
         * Returns null for a null value, so no wrapper is installed whose onClick would
         * dereference null.
         */
        public OnClickListenerImpl setValue(android.view.View.OnClickListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Forwards to whatever setValue stored last; because the wrapper is reused, a new
            // fragment retargets clicks without a new wrapper object.
            this.value.onClick(arg0); 
        }
    }
}
