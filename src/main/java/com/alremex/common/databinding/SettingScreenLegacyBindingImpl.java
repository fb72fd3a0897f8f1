/*
 * Pushes the fragment's and the settings' values into the setting screen's views and routes its
 * clicks back to the fragment. Setters record which input changed as bits in mDirtyFlags and
 * request a rebind. executeBindings later takes and clears those bits under the lock and refreshes
 * only the views that depend on them. Six buttons share one callback path keyed by a source id,
 * while the logo uses a reusable listener that wraps the current fragment. The constructor maps
 * views, resets their tags and creates listeners before invalidateAll queues the first full bind.
 */
package com.alremex.common.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.andreabaccega.widget.FormEditText;
import com.alremex.common.BR;
import com.alremex.common.R;
import com.alremex.common.generated.callback.OnClickListener;
import com.alremex.common.utils.Settings;
import com.alremex.parallel.SettingsScreen;

public class SettingScreenLegacyBindingImpl extends SettingScreenLegacyBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // Views located by id go into fixed slots: the constructor reads my_info as bindings[29],
        // custServHeader as bindings[30] and supportLink as bindings[31].
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.my_info, 29);
        sViewsWithIds.put(R.id.custServHeader, 30);
        sViewsWithIds.put(R.id.supportLink, 31);
    }

    /**
     * The six callbacks are created once in the constructor with source ids 1 to 6. Each forwards
     * to _internalCallbackOnClick, which maps the id to a fragment method.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback6;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    // listener fields
    private OnClickListenerImpl mFragmentLogoClickedAndroidViewViewOnClickListener;

    /**
     * Pending-change bits: 0x1 is the fragment, 0x2 is settings, 0x4 is a full rebind. The field
     * starts as all ones until invalidateAll at the end of the constructor narrows it to 0x4.
     */
    private long mDirtyFlags = -1L;

    public SettingScreenLegacyBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 32 is the slot count, one slot for each index 0 to 31 that the private constructor
        // reads.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 32, sIncludes, sViewsWithIds));
    }

    private SettingScreenLegacyBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slot indices must match the mapping of the layout's views. For example, bindings[29]
        // must be the my_info TableRow, because sViewsWithIds puts it there.
        super(bindingComponent, root, 0
            , (ScrollView) bindings[0]
            , (FormEditText) bindings[14]
            , (FormEditText) bindings[15]
            , (FormEditText) bindings[13]
            , (Button) bindings[27]
            , (TextView) bindings[30]
            , (TextView) bindings[22]
            , (FormEditText) bindings[11]
            , (ImageButton) bindings[9]
            , (ImageButton) bindings[7]
            , (FormEditText) bindings[12]
            , (Button) bindings[26]
            , (TextView) bindings[2]
            , (ImageView) bindings[1]
            , (TableRow) bindings[29]
            , (TableRow) bindings[23]
            , (TextView) bindings[24]
            , (TableRow) bindings[5]
            , (FormEditText) bindings[6]
            , (Button) bindings[10]
            , (FormEditText) bindings[8]
            , (TextView) bindings[31]
            , (TextView) bindings[21]
            , (TextView) bindings[20]
            , (TextView) bindings[17]
            , (TextView) bindings[18]
            , (TextView) bindings[19]
            , (TextView) bindings[16]
            , (TableRow) bindings[3]
            , (FormEditText) bindings[4]
            , (TextView) bindings[28]
            , (Button) bindings[25]
            );
        // After mapping, each view's tag is reset to null, except TopLayout and logo, which are
        // given fixed string tags instead.
        this.TopLayout.setTag("backgroundImage");
        this.agentCompanyName.setTag(null);
        this.agentEmailTxt.setTag(null);
        this.agentNumTxt.setTag(null);
        this.analyticsButton.setTag(null);
        this.custServNumTxt.setTag(null);
        this.firstName.setTag(null);
        this.hideCodeBtn.setTag(null);
        this.hidePasswordBtn.setTag(null);
        this.lastName.setTag(null);
        this.licencesButton.setTag(null);
        this.loginLabel.setTag(null);
        this.logo.setTag("logo_image");
        this.orderTitleEmailRow.setTag(null);
        this.orderTitleEmailTxt.setTag(null);
        this.passwordRow.setTag(null);
        this.passwordTxt.setTag(null);
        this.saveSettingsBtn.setTag(null);
        this.securityCodeTxt.setTag(null);
        this.titleRepCompanyTxt.setTag(null);
        this.titleRepEmailTxt.setTag(null);
        this.titleRepFirstNameTxt.setTag(null);
        this.titleRepLastNameTxt.setTag(null);
        this.titleRepPhoneNumTxt.setTag(null);
        this.titleRepText.setTag(null);
        this.usernameRow.setTag(null);
        this.usernameTxt.setTag(null);
        this.versionStr.setTag(null);
        this.viewLicenceAgreement.setTag(null);
        // Ties this binding to the root view so the binding can be found again from that view.
        setRootTag(root);
        // listeners
        mCallback6 = new OnClickListener(this, 6);
        mCallback2 = new OnClickListener(this, 2);
        mCallback5 = new OnClickListener(this, 5);
        mCallback1 = new OnClickListener(this, 1);
        mCallback4 = new OnClickListener(this, 4);
        mCallback3 = new OnClickListener(this, 3);
        // Called last so the first bind sees every view and callback already in place.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // 0x4 alone covers everything. executeBindings tests the masks 0x5 and 0x6, so both the
        // fragment block and the settings block run, and only this bit also triggers the one-time
        // listener wiring.
        synchronized(this) {
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads under the same lock the setters use, so a bit set by a concurrent setter is not
        // missed.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Other ids, such as BR.property or BR.farm, return false, which tells the caller that
        // this layout has no such variable.
        if (BR.fragment == variableId) {
            setFragment((com.alremex.parallel.SettingsScreen) variable);
        }
        else if (BR.settings == variableId) {
            setSettings((com.alremex.common.utils.Settings) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Null is accepted. The next bind then clears the fragment-driven texts, sets the username,
     * password and order-title rows to GONE, and removes the logo listener.
     */
    public void setFragment(@Nullable com.alremex.parallel.SettingsScreen Fragment) {
        this.mFragment = Fragment;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // notifyPropertyChanged reports the new variable to observers of this binding.
        // requestRebind schedules executeBindings instead of running it now.
        notifyPropertyChanged(BR.fragment);
        super.requestRebind();
    }
    /**
     * Null is accepted, and the next bind then sets all fourteen settings-driven texts to null.
     */
    public void setSettings(@Nullable com.alremex.common.utils.Settings Settings) {
        this.mSettings = Settings;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.settings);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The switch is empty and the method returns false, because no observable field was
        // registered.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Take and clear the pending bits in one locked step, so a setter that fires during this
        // pass marks a new pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.view.View.OnClickListener fragmentLogoClickedAndroidViewViewOnClickListenerMethodRef = null;
        java.lang.String fragmentVersionString = null;
        java.lang.String fragmentUserNameLabel = null;
        com.alremex.parallel.SettingsScreen fragment = mFragment;
        java.lang.String fragmentPassword = null;
        java.lang.String fragmentUserName = null;
        com.alremex.common.utils.Settings settings = mSettings;
        java.lang.String settingsRepEmail = null;
        java.lang.String settingsAgentPhone = null;
        boolean fragmentOrderTitleEnabled = false;
        java.lang.String settingsAgentCompany = null;
        java.lang.String settingsCompanyName = null;
        java.lang.String settingsOrderTitleEmail = null;
        int fragmentOrderTitleEnabledVISIBLEVFRAGMENTGONE = 0;
        java.lang.String settingsRepLastName = null;
        java.lang.String settingsSecurityCode = null;
        java.lang.String settingsAgentFirstName = null;
        java.lang.String settingsCustomerServiceNumber = null;
        java.lang.String settingsAgentLastName = null;
        java.lang.String settingsRepPhone = null;
        java.lang.String settingsAgentEmail = null;
        java.lang.String settingsTitleRepLabel = null;
        boolean fragmentShowUserName = false;
        java.lang.String settingsRepFirstName = null;
        int fragmentShowUserNameVFRAGMENTGONE = 0;

        // 0x5 means the fragment changed or a full rebind is pending. Example: after only
        // setSettings the bits are 0x2, and 0x2 & 0x5 is 0, so none of the fragment getters is
        // called again.
        if ((dirtyFlags & 0x5L) != 0) {



                // With a null fragment the locals keep their defaults (null texts, false flags),
                // so both visibility values become GONE. The logo listener object is reused across
                // binds, and only the fragment inside it is swapped.
                if (fragment != null) {
                    // read fragment.isOrderTitleEnabled()
                    fragmentOrderTitleEnabled = fragment.isOrderTitleEnabled();
                    // read fragment.getVersionString()
                    fragmentVersionString = fragment.getVersionString();
                    // read fragment.getUserNameLabel()
                    fragmentUserNameLabel = fragment.getUserNameLabel();
                    // read fragment.getUserName()
                    fragmentUserName = fragment.getUserName();
                    // read fragment::logoClicked
                    fragmentLogoClickedAndroidViewViewOnClickListenerMethodRef = (((mFragmentLogoClickedAndroidViewViewOnClickListener == null) ? (mFragmentLogoClickedAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mFragmentLogoClickedAndroidViewViewOnClickListener).setValue(fragment));
                    // read fragment.getPassword()
                    fragmentPassword = fragment.getPassword();
                    // read fragment.showUserName()
                    fragmentShowUserName = fragment.showUserName();
                }
                if((dirtyFlags & 0x5L) != 0) {
                    if(fragmentOrderTitleEnabled) {
                            dirtyFlags |= 0x10L;
                    }
                    else {
                            dirtyFlags |= 0x8L;
                    }
                }
                if((dirtyFlags & 0x5L) != 0) {
                    if(fragmentShowUserName) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }


                // read fragment.isOrderTitleEnabled() ? View.VISIBLE : View.GONE
                fragmentOrderTitleEnabledVISIBLEVFRAGMENTGONE = ((fragmentOrderTitleEnabled) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // read fragment.showUserName() ? View.VISIBLE : View.GONE
                fragmentShowUserNameVFRAGMENTGONE = ((fragmentShowUserName) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // 0x6 means settings changed or a full rebind is pending. Example: 0x1 & 0x6 is 0, so a
        // new fragment alone leaves the settings texts untouched.
        if ((dirtyFlags & 0x6L) != 0) {



                if (settings != null) {
                    // read settings.getRepEmail()
                    settingsRepEmail = settings.getRepEmail();
                    // read settings.getAgentPhone()
                    settingsAgentPhone = settings.getAgentPhone();
                    // read settings.getAgentCompany()
                    settingsAgentCompany = settings.getAgentCompany();
                    // read settings.getCompanyName()
                    settingsCompanyName = settings.getCompanyName();
                    // read settings.getOrderTitleEmail()
                    settingsOrderTitleEmail = settings.getOrderTitleEmail();
                    // read settings.getRepLastName()
                    settingsRepLastName = settings.getRepLastName();
                    // read settings.getSecurityCode()
                    settingsSecurityCode = settings.getSecurityCode();
                    // read settings.getAgentFirstName()
                    settingsAgentFirstName = settings.getAgentFirstName();
                    // read settings.getCustomerServiceNumber()
                    settingsCustomerServiceNumber = settings.getCustomerServiceNumber();
                    // read settings.getAgentLastName()
                    settingsAgentLastName = settings.getAgentLastName();
                    // read settings.getRepPhone()
                    settingsRepPhone = settings.getRepPhone();
                    // read settings.getAgentEmail()
                    settingsAgentEmail = settings.getAgentEmail();
                    // read settings.getTitleRepLabel()
                    settingsTitleRepLabel = settings.getTitleRepLabel();
                    // read settings.getRepFirstName()
                    settingsRepFirstName = settings.getRepFirstName();
                }
        }
        // This uses the same mask as the reads above, so each text gets either the fresh getter
        // value or null when settings is null.
        if ((dirtyFlags & 0x6L) != 0) {

                TextViewBindingAdapter.setText(this.agentCompanyName, settingsAgentCompany);
                TextViewBindingAdapter.setText(this.agentEmailTxt, settingsAgentEmail);
                TextViewBindingAdapter.setText(this.agentNumTxt, settingsAgentPhone);
                TextViewBindingAdapter.setText(this.custServNumTxt, settingsCustomerServiceNumber);
                TextViewBindingAdapter.setText(this.firstName, settingsAgentFirstName);
                TextViewBindingAdapter.setText(this.lastName, settingsAgentLastName);
                TextViewBindingAdapter.setText(this.orderTitleEmailTxt, settingsOrderTitleEmail);
                TextViewBindingAdapter.setText(this.securityCodeTxt, settingsSecurityCode);
                TextViewBindingAdapter.setText(this.titleRepCompanyTxt, settingsCompanyName);
                TextViewBindingAdapter.setText(this.titleRepEmailTxt, settingsRepEmail);
                TextViewBindingAdapter.setText(this.titleRepFirstNameTxt, settingsRepFirstName);
                TextViewBindingAdapter.setText(this.titleRepLastNameTxt, settingsRepLastName);
                TextViewBindingAdapter.setText(this.titleRepPhoneNumTxt, settingsRepPhone);
                TextViewBindingAdapter.setText(this.titleRepText, settingsTitleRepLabel);
        }
        // The click listeners are wired only on a full rebind. The callbacks are final and read
        // mFragment at click time, so swapping the fragment needs no rewiring.
        if ((dirtyFlags & 0x4L) != 0) {

            this.analyticsButton.setOnClickListener(mCallback6);
            this.hideCodeBtn.setOnClickListener(mCallback2);
            this.hidePasswordBtn.setOnClickListener(mCallback1);
            this.licencesButton.setOnClickListener(mCallback5);
            this.saveSettingsBtn.setOnClickListener(mCallback3);
            this.viewLicenceAgreement.setOnClickListener(mCallback4);
        }
        // Example: when showUserName() is true, both usernameRow and passwordRow get VISIBLE; when
        // it is false, both get GONE. The passwordTxt and usernameTxt contents are replaced on
        // every fragment change.
        if ((dirtyFlags & 0x5L) != 0) {

            TextViewBindingAdapter.setText(this.loginLabel, fragmentUserNameLabel);
            this.logo.setOnClickListener(fragmentLogoClickedAndroidViewViewOnClickListenerMethodRef);
            this.orderTitleEmailRow.setVisibility(fragmentOrderTitleEnabledVISIBLEVFRAGMENTGONE);
            this.passwordRow.setVisibility(fragmentShowUserNameVFRAGMENTGONE);
            TextViewBindingAdapter.setText(this.passwordTxt, fragmentPassword);
            this.usernameRow.setVisibility(fragmentShowUserNameVFRAGMENTGONE);
            TextViewBindingAdapter.setText(this.usernameTxt, fragmentUserName);
            TextViewBindingAdapter.setText(this.versionStr, fragmentVersionString);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        com.alremex.parallel.SettingsScreen fragment = mFragment;

        // mFragment was read once into a local, so the null check and the call use the same
        // object. With no fragment set, every click does nothing. Ids: 1 password toggle, 2
        // security-code toggle, 3 save, 4 licence agreement, 5 licences, 6 analytics.
        switch(sourceId) {
            case 6: {
                if (fragment != null) {
                    fragment.showAnalyticsOptOut();
                }
                break;
            }
            // Both toggles share viewButtonClicked, which receives the field and its button. Here
            // that is securityCodeTxt with hideCodeBtn; id 1 passes passwordTxt with
            // hidePasswordBtn.
            case 2: {
                if (fragment != null) {
                    fragment.viewButtonClicked(this.securityCodeTxt, this.hideCodeBtn);
                }
                break;
            }
            case 5: {
                if (fragment != null) {
                    fragment.displayExternalLicenses();
                }
                break;
            }
            case 1: {
                if (fragment != null) {
                    fragment.viewButtonClicked(this.passwordTxt, this.hidePasswordBtn);
                }
                break;
            }
            case 4: {
                if (fragment != null) {
                    fragment.viewEula();
                }
                break;
            }
            case 3: {
                if (fragment != null) {
                    fragment.saveClicked();
                }
                break;
            }
        }
    }
    /**
     * Wraps one fragment so that its logoClicked can serve as a click listener. setValue returns
     * null for a null fragment, so the logo then gets no listener instead of this one.
     */
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private com.alremex.parallel.SettingsScreen value;
        public OnClickListenerImpl setValue(com.alremex.parallel.SettingsScreen value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.logoClicked(arg0); 
        }
    }
}
