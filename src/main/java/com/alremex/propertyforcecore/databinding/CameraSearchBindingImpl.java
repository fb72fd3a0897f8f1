/*
 * Routes the three button clicks of camera_search to the current fragment. The constructor maps
 * ten views, four by tag and six by id, builds one callback per button with its own source id and
 * calls invalidateAll; the next executeBindings pass attaches the callbacks to the buttons. Each
 * callback hands its id to _internalCallbackOnClick, which reads mFragment at that moment and
 * calls the matching handler.
 */
package com.alremex.propertyforcecore.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.alremex.propertyforcecore.BR;
import com.alremex.propertyforcecore.R;

/**
 * Concrete binding. Slots 0-3 are tagged (root, capture, help and info buttons) and slots 4-9 are
 * found by id. Dirty bits: 0x1 fragment, 0x2 invalidate all. Click callbacks carry ids 1 to 3.
 */
public class CameraSearchBindingImpl extends CameraSearchBinding implements com.alremex.propertyforcecore.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views with ids but no binding expression.
        sViewsWithIds = new SparseIntArray();
        // Puts each id-only view into a fixed slot after the four tagged ones, so mapBindings can
        // fill an array of ten.
        sViewsWithIds.put(R.id.surface_view, 4);
        sViewsWithIds.put(R.id.info, 5);
        sViewsWithIds.put(R.id.lat, 6);
        sViewsWithIds.put(R.id.lon, 7);
        sViewsWithIds.put(R.id.acc, 8);
        sViewsWithIds.put(R.id.head, 9);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    /**
     * Each of the three callbacks carries a fixed source id, 1 capture, 2 help and 3 info, which
     * must match the cases in _internalCallbackOnClick.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    private long mDirtyFlags = -1L;

    public CameraSearchBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private CameraSearchBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Superclass parameters follow field order, so slots are taken out of order: acc comes
        // from slot 8, the surface view from slot 4.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[8]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.Button) bindings[2]
            , (android.widget.Button) bindings[3]
            , (android.widget.TextView) bindings[9]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[7]
            , (android.view.SurfaceView) bindings[4]
            );
        this.buttonCapture.setTag(null);
        this.buttonHelp.setTag(null);
        this.buttonInfo.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.alremex.propertyforcecore.generated.callback.OnClickListener(this, 1);
        mCallback2 = new com.alremex.propertyforcecore.generated.callback.OnClickListener(this, 2);
        mCallback3 = new com.alremex.propertyforcecore.generated.callback.OnClickListener(this, 3);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 is the only one executeBindings tests, so this is what gets the
                // listeners attached.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // After construction this stays true until the first pass clears the bits.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Only the fragment id is accepted; any other id returns false and changes nothing.
        boolean variableSet = true;
        if (BR.fragment == variableId) {
            setFragment((com.alremex.common.views.CameraSearchFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setFragment(@Nullable com.alremex.common.views.CameraSearchFragment Fragment) {
        this.mFragment = Fragment;
        synchronized(this) {
            // Sets bit 0x1, which executeBindings does not test, so the rebind requested here
            // writes no view.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.fragment);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so this always reports no change.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and zeroing the bits under one lock keeps a concurrent setFragment's bit for
            // the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Only a full rebind wires the listeners. The callbacks read mFragment at click time, so a
        // new fragment needs no rewiring.
        if ((dirtyFlags & 0x2L) != 0) {

            this.buttonCapture.setOnClickListener(mCallback1);
            this.buttonHelp.setOnClickListener(mCallback2);
            this.buttonInfo.setOnClickListener(mCallback3);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Reading the field once gives the null check and the call the same fragment even if
        // setFragment runs meanwhile.
        com.alremex.common.views.CameraSearchFragment fragment = mFragment;

        if (fragment != null) {
            // An id outside 1 to 3 matches no case and is ignored.
            switch(sourceId) {
                case 1: {
                    fragment.captureClicked(callbackArg_0);
                    break;
                }
                case 2: {
                    fragment.helpClicked(callbackArg_0);
                    break;
                }
                case 3: {
                    fragment.infoClicked(callbackArg_0);
                    break;
                }
            }
        }
    }
}
