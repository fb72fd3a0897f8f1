/*
 * Fills the farm report layout from two variables and routes its button taps back to the fragment.
 * Setting either variable stores it, marks a dirty bit and requests a rebind; executeBindings
 * later takes and clears the bits under a lock, reads strings only for the variables that changed,
 * and writes them to the text views. The nine click listeners are created once in the constructor
 * and attached on the full pass that invalidateAll triggers; each carries an id that
 * _internalCallbackOnClick maps to one fragment method. Changes inside the fragment or farm
 * objects are not observed, so only the setters or invalidateAll refresh the views.
 */
package com.alremex.propertyforcecore.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alremex.common.models.CloudFarmReport;
import com.alremex.common.views.FarmReportFragment;
import com.alremex.propertyforcecore.BR;
import com.alremex.propertyforcecore.R;

/**
 * Implements the Listener interface so each OnClickListener created below can call back into
 * _internalCallbackOnClick with its own id.
 */
public class FarmReportViewBindingImpl extends FarmReportViewBinding implements com.alremex.propertyforcecore.generated.callback.OnClickListener.Listener {

    /**
     * There are no included layouts, so this stays null and is passed to mapBindings that way.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to slots in the bindings array for views reached by id; slots 26 to 39 are
     * filled this way.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot numbers must match the indices read in the private constructor; for example
        // R.id.grid goes to slot 29, which becomes the grid field.
        sViewsWithIds.put(R.id.export_alerts_line, 26);
        sViewsWithIds.put(R.id.toggle_alerts_line, 27);
        sViewsWithIds.put(R.id.corefact_line, 28);
        sViewsWithIds.put(R.id.grid, 29);
        sViewsWithIds.put(R.id.median_price_icon, 30);
        sViewsWithIds.put(R.id.snapshot_text, 31);
        sViewsWithIds.put(R.id.median_beds_icon, 32);
        sViewsWithIds.put(R.id.median_baths_icon, 33);
        sViewsWithIds.put(R.id.median_sqft_icon, 34);
        sViewsWithIds.put(R.id.sqft_range_icon, 35);
        sViewsWithIds.put(R.id.occupied_icon, 36);
        sViewsWithIds.put(R.id.walking_farm_bar, 37);
        sViewsWithIds.put(R.id.toggle_alerts, 38);
        sViewsWithIds.put(R.id.alert_status, 39);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView19;
    /**
     * The listener fields are created once in the constructor and never replaced; the number in
     * each name is the id that listener passes back.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback6;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback9;
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback8;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback7;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;

    public FarmReportViewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root view's tree and returns a 40-slot array; that size must cover
        // the highest slot used, 39, or the index reads below would fail.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 40, sIncludes, sViewsWithIds));
    }
    private FarmReportViewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the number of observed local fields. The casts follow the parent's parameter
        // order, so bindings[16] becomes absenteeOwner and bindings[0], the root, becomes
        // scrollView.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[16]
            , (android.widget.ImageView) bindings[39]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[22]
            , (android.view.View) bindings[28]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[23]
            , (android.widget.ImageButton) bindings[2]
            , (android.widget.TextView) bindings[20]
            , (android.view.View) bindings[26]
            , (android.widget.GridLayout) bindings[29]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[11]
            , (android.widget.ImageView) bindings[33]
            , (android.widget.TextView) bindings[10]
            , (android.widget.ImageView) bindings[32]
            , (android.widget.TextView) bindings[5]
            , (android.widget.ImageView) bindings[30]
            , (android.widget.TextView) bindings[12]
            , (android.widget.ImageView) bindings[34]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[7]
            , (android.widget.ImageView) bindings[36]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ScrollView) bindings[0]
            , (android.widget.TextView) bindings[31]
            , (android.widget.ImageView) bindings[35]
            , (android.widget.RelativeLayout) bindings[38]
            , (android.widget.TextView) bindings[21]
            , (android.view.View) bindings[27]
            , (android.widget.TextView) bindings[9]
            , (android.widget.RelativeLayout) bindings[37]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[18]
            );
        // Each collected view's tag is reset to null, except editReportName, which is given the
        // string "tint" instead.
        this.absenteeOwner.setTag(null);
        this.areaSalesCount.setTag(null);
        this.corefactButton.setTag(null);
        this.createDate.setTag(null);
        this.csvBtn.setTag(null);
        this.editReportName.setTag("tint");
        this.exportAlertsBtn.setTag(null);
        this.labelBtn.setTag(null);
        this.maxArea.setTag(null);
        this.maxPrice.setTag(null);
        // Slot 19 is a LinearLayout with no public field; in this class it is kept only so its tag
        // can be cleared like the others.
        this.mboundView19 = (android.widget.LinearLayout) bindings[19];
        this.mboundView19.setTag(null);
        this.medianBaths.setTag(null);
        this.medianBeds.setTag(null);
        this.medianPrice.setTag(null);
        this.medianSqFt.setTag(null);
        this.minArea.setTag(null);
        this.minPrice.setTag(null);
        this.ownerOccupied.setTag(null);
        this.pdfBtn.setTag(null);
        this.propertyCount.setTag(null);
        this.reportName.setTag(null);
        this.scrollView.setTag(null);
        this.toggleAlertsBtn.setTag(null);
        this.turnover.setTag(null);
        this.walkingFarmList.setTag(null);
        this.walkingFarmMap.setTag(null);
        // Tags the root with this binding so a later bind or lookup on the same view can find it.
        setRootTag(root);
        // listeners
        mCallback6 = new com.alremex.propertyforcecore.generated.callback.OnClickListener(this, 6);
        // Each listener carries a fixed id from 1 to 9, and the same numbers select the fragment
        // method in _internalCallbackOnClick, so an id changed here must be changed there too.
        mCallback2 = new com.alremex.propertyforcecore.generated.callback.OnClickListener(this, 2);
        mCallback9 = new com.alremex.propertyforcecore.generated.callback.OnClickListener(this, 9);
        mCallback5 = new com.alremex.propertyforcecore.generated.callback.OnClickListener(this, 5);
        mCallback1 = new com.alremex.propertyforcecore.generated.callback.OnClickListener(this, 1);
        mCallback8 = new com.alremex.propertyforcecore.generated.callback.OnClickListener(this, 8);
        mCallback4 = new com.alremex.propertyforcecore.generated.callback.OnClickListener(this, 4);
        mCallback7 = new com.alremex.propertyforcecore.generated.callback.OnClickListener(this, 7);
        mCallback3 = new com.alremex.propertyforcecore.generated.callback.OnClickListener(this, 3);
        // Schedules the first full pass, which attaches these listeners.
        invalidateAll();
    }

    /**
     * Assigns 0x4 instead of OR-ing it in. Any pending fragment or farm bits are dropped, but the
     * masks 0x5 and 0x6 both include 0x4, so the full pass still rebinds every text and also
     * attaches the listeners.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        // requestRebind schedules executeBindings instead of running it immediately.
        requestRebind();
    }

    /**
     * Returns true while any dirty bit is set, that is, between a setter or invalidateAll and the
     * next executeBindings.
     */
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
     * Generic entry used with BR ids; it returns false for ids this layout does not declare. For a
     * known id, a value of the wrong type throws ClassCastException at the cast.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.fragment == variableId) {
            setFragment((FarmReportFragment) variable);
        }
        else if (BR.farm == variableId) {
            setFarm((CloudFarmReport) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setFragment(@Nullable FarmReportFragment Fragment) {
        this.mFragment = Fragment;
        synchronized(this) {
            // Bit 0x1 marks the fragment as stale. It is set under the same lock executeBindings
            // uses to take the flags, so a bit set during a pass is kept for the next one.
            mDirtyFlags |= 0x1L;
        }
        // Tells anything observing this binding that the fragment property changed, then requests
        // the rebind that applies it.
        notifyPropertyChanged(BR.fragment);
        super.requestRebind();
    }
    @Override
    public void setFarm(@Nullable CloudFarmReport Farm) {
        this.mFarm = Farm;
        synchronized(this) {
            // Bit 0x2 marks the farm as stale; on the next pass the farm texts are rewritten while
            // the fragment texts are left alone.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.farm);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so there is no field change to react to, and
        // returning false marks nothing dirty.
        return false;
    }

    /**
     * Worked example: after setFarm alone the flags are 0x2. Since 0x2 & 0x6 is non-zero, the
     * thirteen farm texts are written; 0x2 & 0x5 is 0, so the two turnover texts are kept; and 0x2
     * & 0x4 is 0, so the listeners are not touched.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags as one step under the lock, so a setter racing with this
        // pass leaves bits that survive for the next pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String fragmentTurnoverMessage = null;
        // The variables are read once into locals, so the whole pass works from one snapshot of
        // each.
        com.alremex.common.views.FarmReportFragment fragment = mFragment;
        java.lang.String farmMinPrice = null;
        java.lang.String farmCreateDate = null;
        java.lang.String farmMaxPrice = null;
        com.alremex.common.models.CloudFarmReport farm = mFarm;
        java.lang.String fragmentTurnoverDateMessage = null;
        java.lang.String farmPropertyCount = null;
        java.lang.String farmMedianSqFt = null;
        java.lang.String farmAbsenteeOwnerCount = null;
        java.lang.String farmMaxArea = null;
        java.lang.String farmMinArea = null;
        java.lang.String farmOwnerOccupiedCount = null;
        java.lang.String farmMedianPrice = null;
        java.lang.String farmMedianBeds = null;
        java.lang.String farmMedianBaths = null;
        java.lang.String farmName = null;

        // Mask 0x5 is the fragment bit plus the full-pass bit.
        if ((dirtyFlags & 0x5L) != 0) {



                // A null fragment leaves both turnover strings null, and those nulls are what the
                // two text views receive.
                if (fragment != null) {
                    // read fragment.turnoverMessage
                    fragmentTurnoverMessage = fragment.getTurnoverMessage();
                    // read fragment.turnoverDateMessage
                    fragmentTurnoverDateMessage = fragment.getTurnoverDateMessage();
                }
        }
        // Mask 0x6 is the farm bit plus the full-pass bit.
        if ((dirtyFlags & 0x6L) != 0) {



                // Four of these getters take the root view's Context; with a null farm every
                // string stays null and is written as null.
                if (farm != null) {
                    // read farm.getMaxPrice()
                    farmMaxPrice = farm.getMaxPrice();
                    // read farm.getMaxArea()
                    farmMaxArea = farm.getMaxArea();
                    // read farm.getMedianBeds()
                    farmMedianBeds = farm.getMedianBeds();
                    // read farm.getMinPrice()
                    farmMinPrice = farm.getMinPrice();
                    // read farm.getMedianPrice()
                    farmMedianPrice = farm.getMedianPrice();
                    // read farm.getAbsenteeOwnerCount(getRoot().getContext())
                    farmAbsenteeOwnerCount = farm.getAbsenteeOwnerCount(getRoot().getContext());
                    // read farm.getOwnerOccupiedCount(getRoot().getContext())
                    farmOwnerOccupiedCount = farm.getOwnerOccupiedCount(getRoot().getContext());
                    // read farm.getCreateDate(getRoot().getContext())
                    farmCreateDate = farm.getCreateDate(getRoot().getContext());
                    // read farm.getPropertyCount(getRoot().getContext())
                    farmPropertyCount = farm.getPropertyCount(getRoot().getContext());
                    // read farm.getMedianArea()
                    farmMedianSqFt = farm.getMedianArea();
                    // read farm.getName()
                    farmName = farm.getName();
                    // read farm.getMinArea()
                    farmMinArea = farm.getMinArea();
                    // read farm.getMedianBaths()
                    farmMedianBaths = farm.getMedianBaths();
                }
        }
        // Uses the same mask as the read block, so these writes use exactly the strings just read.
        if ((dirtyFlags & 0x6L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.absenteeOwner, farmAbsenteeOwnerCount);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.createDate, farmCreateDate);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.maxArea, farmMaxArea);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.maxPrice, farmMaxPrice);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.medianBaths, farmMedianBaths);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.medianBeds, farmMedianBeds);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.medianPrice, farmMedianPrice);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.medianSqFt, farmMedianSqFt);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.minArea, farmMinArea);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.minPrice, farmMinPrice);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ownerOccupied, farmOwnerOccupiedCount);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.propertyCount, farmPropertyCount);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.reportName, farmName);
        }
        // areaSalesCount receives the turnover date message and turnover receives the turnover
        // message; both come from the fragment, not the farm.
        if ((dirtyFlags & 0x5L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.areaSalesCount, fragmentTurnoverDateMessage);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.turnover, fragmentTurnoverMessage);
        }
        // Only invalidateAll sets bit 0x4, so listeners are attached on the first pass after
        // construction and on any later full invalidation, never after a plain setter call.
        if ((dirtyFlags & 0x4L) != 0) {

            this.corefactButton.setOnClickListener(mCallback6);
            this.csvBtn.setOnClickListener(mCallback7);
            this.editReportName.setOnClickListener(mCallback1);
            this.exportAlertsBtn.setOnClickListener(mCallback4);
            this.labelBtn.setOnClickListener(mCallback8);
            this.pdfBtn.setOnClickListener(mCallback9);
            this.toggleAlertsBtn.setOnClickListener(mCallback5);
            this.walkingFarmList.setOnClickListener(mCallback2);
            this.walkingFarmMap.setOnClickListener(mCallback3);
        }
    }

    /**
     * Reads mFragment at click time, so a fragment set after the last pass is already used even if
     * no rebind has run yet.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        com.alremex.common.views.FarmReportFragment fragment = mFragment;
        boolean fragmentJavaLangObjectNull = false;



        // When no fragment is set, every click is ignored.
        fragmentJavaLangObjectNull = (fragment) != (null);
        if (fragmentJavaLangObjectNull) {




            // Ids match those given when the listeners were built: a tap on csvBtn, which got
            // mCallback7, arrives as 7 and calls shareCsv. An id outside 1 to 9 matches no case
            // and does nothing.
            switch(sourceId) {
                case 6: {
                    fragment.corefactClicked();
                    break;
                }
                case 2: {
                    fragment.showWalkingFarmList();
                    break;
                }
                case 9: {
                    fragment.sharePdf();
                    break;
                }
                case 5: {
                    fragment.toggleAlerts();
                    break;
                }
                case 1: {
                    fragment.editReportName();
                    break;
                }
                case 8: {
                    fragment.shareLabels();
                    break;
                }
                case 4: {
                    fragment.exportAlerts();
                    break;
                }
                case 7: {
                    fragment.shareCsv();
                    break;
                }
                case 3: {
                    fragment.showWalkingFarmMap();
                    break;
                }
            }
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): fragment
        flag 1 (0x2L): farm
        flag 2 (0x4L): null
    flag mapping end*/
}
