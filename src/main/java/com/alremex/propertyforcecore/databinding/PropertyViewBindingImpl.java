/*
 * Binds the property_view layout. A Property supplies the texts and two visibilities, and one
 * click listener serves nine buttons and the included address bar. Setters record what changed as
 * bits in mDirtyFlags and request a rebind. executeBindings later takes and clears those bits
 * under the lock, then updates only the views whose inputs changed. The address bar is a nested
 * binding: invalidation, lifecycle owner, pending-binding checks and execution are all forwarded
 * to it. Views are found once at construction through a 33-slot array filled by mapBindings from
 * the two static tables.
 */
package com.alremex.propertyforcecore.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.alremex.propertyforcecore.BR;
import com.alremex.propertyforcecore.R;

public class PropertyViewBindingImpl extends PropertyViewBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The bindings array has 33 slots. The address bar, included under the root in slot 0, is
        // placed in slot 23.
        sIncludes = new ViewDataBinding.IncludedLayouts(33);
        sIncludes.setIncludes(0, 
            new String[] {"address_bar_databound"},
            new int[] {23},
            new int[] {R.layout.address_bar_databound});
        // Views that have an id but no binding expression get fixed slots 24 to 32, so mapBindings
        // can still place them in the array.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bottom_bar, 24);
        sViewsWithIds.put(R.id.basic_table, 25);
        sViewsWithIds.put(R.id.bed_icon, 26);
        sViewsWithIds.put(R.id.bath_icon, 27);
        sViewsWithIds.put(R.id.price_icon, 28);
        sViewsWithIds.put(R.id.median_beds_icon, 29);
        sViewsWithIds.put(R.id.median_baths_icon, 30);
        sViewsWithIds.put(R.id.median_price_icon, 31);
        sViewsWithIds.put(R.id.section_plat_map, 32);
    }
    // OnClickListener
    @Nullable
    private OnClickListenerImpl mFragmentOnClickAndroidViewViewOnClickListener;
    // dirty flag bits: 0x1 addressBar, 0x2 fragment, 0x4 property, 0x8 invalidate all
    private long mDirtyFlags = -1L;
    public PropertyViewBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree once and returns the 33-slot array that the private
        // constructor unpacks.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 33, sIncludes, sViewsWithIds));
    }
    private PropertyViewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed local fields. The only one is the address bar at local
        // field id 0, which onFieldChange dispatches.
        super(bindingComponent, root, 1
            , (com.alremex.propertyforcecore.databinding.AddressBarDataboundBinding) bindings[23]
            , (android.widget.TableLayout) bindings[11]
            , (android.widget.TableLayout) bindings[25]
            , (android.widget.ImageView) bindings[27]
            , (android.widget.TextView) bindings[7]
            , (android.widget.ImageView) bindings[26]
            , (android.widget.TextView) bindings[6]
            , (android.widget.LinearLayout) bindings[24]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[13]
            , (android.widget.ImageView) bindings[30]
            , (android.widget.TextView) bindings[12]
            , (android.widget.ImageView) bindings[29]
            , (android.widget.TextView) bindings[14]
            , (android.widget.ImageView) bindings[31]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[8]
            , (android.widget.ImageView) bindings[28]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[22]
            , (android.widget.TextView) bindings[17]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[10]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[18]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.LinearLayout) bindings[32]
            , (android.widget.LinearLayout) bindings[16]
            );
        // Clears the layout tags that mapBindings used to locate each bound view. The id-only
        // views in slots 24 to 32 carry no such tag and are not listed here.
        this.areaTable.setTag(null);
        this.baths.setTag(null);
        this.beds.setTag(null);
        this.calculatorsBtn.setTag(null);
        this.farmBtn.setTag(null);
        this.foreclosure.setTag(null);
        this.mapBtn.setTag(null);
        this.medianBaths.setTag(null);
        this.medianBeds.setTag(null);
        this.medianPrice.setTag(null);
        this.orderTitleBtn.setTag(null);
        this.price.setTag(null);
        this.reportButtonBasic.setTag(null);
        this.reportButtonCompSales.setTag(null);
        this.reportButtonNeighbors.setTag(null);
        this.reportButtonPlatMap.setTag(null);
        this.reportButtonTransHistory.setTag(null);
        this.reportLayout.setTag(null);
        this.saleDate.setTag(null);
        this.sectionBasic.setTag(null);
        this.sectionCompSales.setTag(null);
        this.sectionNeighbors.setTag(null);
        this.sectionTransHistory.setTag(null);
        setRootTag(root);
        // Marks everything dirty and schedules the first binding pass, so the views are filled
        // even if no setter is ever called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the full-invalidate bit. Both masks used in executeBindings include it,
                // since 0x8 & 0xa and 0x8 & 0xc are both non-zero, so a full invalidate refreshes
                // the listener group and the property group.
                mDirtyFlags = 0x8L;
        }
        // The included bar keeps its own dirty state, so it must be invalidated separately for a
        // full refresh to reach its views.
        addressBar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a binding pass is still owed. The included bar is checked after
            // the lock is released so that the two bindings' locks are never held together.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (addressBar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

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

    public void setFragment(@Nullable android.view.View.OnClickListener Fragment) {
        // The field is written before the dirty bit is set, so a pass that sees bit 0x2 also sees
        // the new listener.
        this.mFragment = Fragment;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.fragment);
        // Schedules a deferred executeBindings instead of binding immediately, so several setter
        // calls in a row are merged into one pass.
        super.requestRebind();
    }
    public void setProperty(@Nullable com.alremex.common.models.Property Property) {
        this.mProperty = Property;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.property);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        addressBar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeAddressBar((com.alremex.propertyforcecore.databinding.AddressBarDataboundBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeAddressBar(com.alremex.propertyforcecore.databinding.AddressBarDataboundBinding AddressBar, int fieldId) {
        // Only a change to the whole included binding, BR._all, is counted. It sets bit 0x1 and
        // returns true so that a rebind is requested.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and zeroed in one locked step. Changes that arrive while views are
        // being updated then set fresh bits and trigger another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String propertyBedrooms = null;
        android.view.View.OnClickListener fragment = mFragment;
        com.alremex.common.models.Property property = mProperty;
        boolean propertyForeclosureStatusNotEmpty = false;
        java.lang.String propertyMedianNumBeds = null;
        java.lang.String propertyForeclosureStatus = null;
        java.lang.String propertySaleDate = null;
        java.lang.String propertySalesPrice = null;
        java.lang.String propertyBaths = null;
        java.lang.String propertyMedianNumBaths = null;
        java.lang.Boolean propertyDataRestrictedByState = null;
        boolean propertyDataRestrictedByStateUnboxed = false;
        java.lang.String propertyMedianValue = null;
        int foreclosureVisibility = 0;
        int areaTableVisibility = 0;
        android.view.View.OnClickListener fragmentOnClickListener = null;

        // 0xa is the fragment bit 0x2 combined with invalidate-all 0x8. A listener that is still
        // null leaves fragmentOnClickListener null, which removes the buttons' listeners.
        if ((dirtyFlags & 0xaL) != 0) {
                if (fragment != null) {
                    // read fragment::onClick
                    fragmentOnClickListener = (((mFragmentOnClickAndroidViewViewOnClickListener == null) ? (mFragmentOnClickAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mFragmentOnClickAndroidViewViewOnClickListener).setValue(fragment));
            }
        }
        // 0xc is the property bit 0x4 combined with invalidate-all 0x8. Each getter is guarded, so
        // a null property gives null texts and the default visibilities.
        if ((dirtyFlags & 0xcL) != 0) {
                // read property.DataRestrictedByState
                propertyDataRestrictedByState = (property != null) ? property.getDataRestrictedByState() : null;
                // read property.Bedrooms
                propertyBedrooms = (property != null) ? property.getBedrooms() : null;
                // read property.SaleDate
                propertySaleDate = (property != null) ? property.getSaleDate() : null;
                // read property.MedianNumBeds
                propertyMedianNumBeds = (property != null) ? property.getMedianNumBeds() : null;
                // read property.ForeclosureStatus
                propertyForeclosureStatus = (property != null) ? property.getForeclosureStatus() : null;
                // read property.SalesPrice
                propertySalesPrice = (property != null) ? property.getSalesPrice() : null;
                // read property.MedianNumBaths
                propertyMedianNumBaths = (property != null) ? property.getMedianNumBaths() : null;
                // read property.Baths
                propertyBaths = (property != null) ? property.getBaths() : null;
                // read property.MedianValue
                propertyMedianValue = (property != null) ? property.getMedianValue() : null;

                // read property.DataRestrictedByState, null counts as false
                propertyDataRestrictedByStateUnboxed = ViewDataBinding.safeUnbox(propertyDataRestrictedByState);
                if((dirtyFlags & 0xcL) != 0) {
                    if(propertyDataRestrictedByStateUnboxed) {
                        dirtyFlags |= 0x20L;
                    }
                    else {
                        dirtyFlags |= 0x10L;
                    }
                }

                    // read property.DataRestrictedByState ? GONE : VISIBLE
                    areaTableVisibility = ((propertyDataRestrictedByStateUnboxed) ? (android.view.View.GONE) : (android.view.View.VISIBLE));

                // read (property.ForeclosureStatus != null) ? (property.ForeclosureStatus.length() > 0) : false
                propertyForeclosureStatusNotEmpty = ((propertyForeclosureStatus) != (null)) ? ((propertyForeclosureStatus.length() > 0)) : (false);
                if((dirtyFlags & 0xcL) != 0) {
                    if(propertyForeclosureStatusNotEmpty) {
                        dirtyFlags |= 0x80L;
                    }
                    else {
                        dirtyFlags |= 0x40L;
                    }
                }

                    // read ForeclosureStatus not empty ? VISIBLE : INVISIBLE
                    foreclosureVisibility = ((propertyForeclosureStatusNotEmpty) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
        }
        if ((dirtyFlags & 0xaL) != 0) {
            // The address bar gets the listener itself, while the buttons below get the reusable
            // wrapper.
            this.addressBar.setFragment(fragment);
            // All nine buttons share one wrapper instance, so a new listener only has to be
            // swapped inside the wrapper on later passes.
            this.calculatorsBtn.setOnClickListener(fragmentOnClickListener);
            this.farmBtn.setOnClickListener(fragmentOnClickListener);
            this.mapBtn.setOnClickListener(fragmentOnClickListener);
            this.orderTitleBtn.setOnClickListener(fragmentOnClickListener);
            this.reportButtonBasic.setOnClickListener(fragmentOnClickListener);
            this.reportButtonCompSales.setOnClickListener(fragmentOnClickListener);
            this.reportButtonNeighbors.setOnClickListener(fragmentOnClickListener);
            this.reportButtonPlatMap.setOnClickListener(fragmentOnClickListener);
            this.reportButtonTransHistory.setOnClickListener(fragmentOnClickListener);
        }
        if ((dirtyFlags & 0xcL) != 0) {
            // Hands the same Property to the nested binding, which renders its own part of the
            // model.
            this.addressBar.setProperty(property);
            this.areaTable.setVisibility(areaTableVisibility);
            // TextViewBindingAdapter.setText skips the update when the new text equals the current
            // one, which avoids needless relayouts on repeated passes.
            TextViewBindingAdapter.setText(this.baths, propertyBaths);
            TextViewBindingAdapter.setText(this.beds, propertyBedrooms);
            this.foreclosure.setVisibility(foreclosureVisibility);
            TextViewBindingAdapter.setText(this.medianBaths, propertyMedianNumBaths);
            TextViewBindingAdapter.setText(this.medianBeds, propertyMedianNumBeds);
            TextViewBindingAdapter.setText(this.medianPrice, propertyMedianValue);
            TextViewBindingAdapter.setText(this.price, propertySalesPrice);
            TextViewBindingAdapter.setText(this.saleDate, propertySaleDate);
        }
        // Runs the included bar's pending bindings right away, after its variables were set above,
        // so both bindings finish updating in the same pass.
        executeBindingsOn(addressBar);
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private android.view.View.OnClickListener value;
        public OnClickListenerImpl setValue(android.view.View.OnClickListener value) {
            this.value = value;
            // Returns null for a null target, so a view receives no listener at all rather than a
            // wrapper with nothing to call.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // The wrapper is only attached to views after setValue returned this, which happens
            // only for a non-null value, so value is set whenever a click arrives here.
            this.value.onClick(arg0); 
        }
    }
}
