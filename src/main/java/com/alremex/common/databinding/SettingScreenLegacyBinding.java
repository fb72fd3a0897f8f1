/*
 * Declares the typed binding for the setting_screen_legacy layout: one final field per view, the
 * two bindable variables mFragment and mSettings, and static factories. Every inflate and bind
 * overload ends in ViewDataBinding.inflateInternal or bind with R.layout.setting_screen_legacy,
 * and uses DataBindingUtil's default component when none is passed. The setters are abstract, so a
 * subclass decides how a new fragment or settings value reaches the views. The getters only return
 * the stored fields.
 */
package com.alremex.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.andreabaccega.widget.FormEditText;
import com.alremex.common.R;
import com.alremex.common.utils.Settings;
import com.alremex.parallel.SettingsScreen;

public abstract class SettingScreenLegacyBinding extends ViewDataBinding {
  /**
   * Supplies view texts, row visibility and click targets when the subclass binds. It stays null
   * until setFragment is called.
   */
  @Bindable
  protected SettingsScreen mFragment;

  /**
   * Source of the agent, rep and customer-service texts. It stays null until setSettings is
   * called.
   */
  @Bindable
  protected Settings mSettings;

  /**
   * The view fields are assigned once in the constructor from the views the subclass located in
   * the inflated layout, and never change afterwards.
   */
  public final ScrollView TopLayout;

  public final FormEditText agentCompanyName;

  public final FormEditText agentEmailTxt;

  public final FormEditText agentNumTxt;

  public final Button analyticsButton;

  public final TextView custServHeader;

  public final TextView custServNumTxt;

  public final FormEditText firstName;

  public final ImageButton hideCodeBtn;

  public final ImageButton hidePasswordBtn;

  public final FormEditText lastName;

  public final Button licencesButton;

  public final TextView loginLabel;

  public final ImageView logo;

  public final TableRow myInfo;

  public final TableRow orderTitleEmailRow;

  public final TextView orderTitleEmailTxt;

  public final TableRow passwordRow;

  public final FormEditText passwordTxt;

  public final Button saveSettingsBtn;

  public final FormEditText securityCodeTxt;

  public final TextView supportLink;

  public final TextView titleRepCompanyTxt;

  public final TextView titleRepEmailTxt;

  public final TextView titleRepFirstNameTxt;

  public final TextView titleRepLastNameTxt;

  public final TextView titleRepPhoneNumTxt;

  public final TextView titleRepText;

  public final TableRow usernameRow;

  public final FormEditText usernameTxt;

  public final TextView versionStr;

  public final Button viewLicenceAgreement;

  /**
   * Views arrive in this fixed parameter order. Many share a type, such as FormEditText or
   * TextView, so a swapped argument still compiles but binds data to the wrong view.
   */
  protected SettingScreenLegacyBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ScrollView TopLayout, FormEditText agentCompanyName, FormEditText agentEmailTxt,
      FormEditText agentNumTxt, Button analyticsButton, TextView custServHeader,
      TextView custServNumTxt, FormEditText firstName, ImageButton hideCodeBtn,
      ImageButton hidePasswordBtn, FormEditText lastName, Button licencesButton,
      TextView loginLabel, ImageView logo, TableRow myInfo, TableRow orderTitleEmailRow,
      TextView orderTitleEmailTxt, TableRow passwordRow, FormEditText passwordTxt,
      Button saveSettingsBtn, FormEditText securityCodeTxt, TextView supportLink,
      TextView titleRepCompanyTxt, TextView titleRepEmailTxt, TextView titleRepFirstNameTxt,
      TextView titleRepLastNameTxt, TextView titleRepPhoneNumTxt, TextView titleRepText,
      TableRow usernameRow, FormEditText usernameTxt, TextView versionStr,
      Button viewLicenceAgreement) {
    // The subclass passes 0 for _localFieldCount because it observes no fields.
    super(_bindingComponent, _root, _localFieldCount);
    this.TopLayout = TopLayout;
    this.agentCompanyName = agentCompanyName;
    this.agentEmailTxt = agentEmailTxt;
    this.agentNumTxt = agentNumTxt;
    this.analyticsButton = analyticsButton;
    this.custServHeader = custServHeader;
    this.custServNumTxt = custServNumTxt;
    this.firstName = firstName;
    this.hideCodeBtn = hideCodeBtn;
    this.hidePasswordBtn = hidePasswordBtn;
    this.lastName = lastName;
    this.licencesButton = licencesButton;
    this.loginLabel = loginLabel;
    this.logo = logo;
    this.myInfo = myInfo;
    this.orderTitleEmailRow = orderTitleEmailRow;
    this.orderTitleEmailTxt = orderTitleEmailTxt;
    this.passwordRow = passwordRow;
    this.passwordTxt = passwordTxt;
    this.saveSettingsBtn = saveSettingsBtn;
    this.securityCodeTxt = securityCodeTxt;
    this.supportLink = supportLink;
    this.titleRepCompanyTxt = titleRepCompanyTxt;
    this.titleRepEmailTxt = titleRepEmailTxt;
    this.titleRepFirstNameTxt = titleRepFirstNameTxt;
    this.titleRepLastNameTxt = titleRepLastNameTxt;
    this.titleRepPhoneNumTxt = titleRepPhoneNumTxt;
    this.titleRepText = titleRepText;
    this.usernameRow = usernameRow;
    this.usernameTxt = usernameTxt;
    this.versionStr = versionStr;
    this.viewLicenceAgreement = viewLicenceAgreement;
  }

  /**
   * Implementations store the value, mark it dirty and schedule a rebind rather than updating
   * views at once.
   */
  public abstract void setFragment(SettingsScreen fragment);

  public SettingsScreen getFragment() {
    return mFragment;
  }

  public abstract void setSettings(Settings settings);

  public Settings getSettings() {
    return mSettings;
  }

  /**
   * With attachToRoot true the inflated layout is added to root. With false, root only supplies
   * layout params and may be null.
   */
  @NonNull
  public static SettingScreenLegacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * component may be null. It is handed to inflateInternal together with this layout's resource
   * id.
   */
  @NonNull
  @Deprecated
  public static SettingScreenLegacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SettingScreenLegacyBinding>inflateInternal(inflater, R.layout.setting_screen_legacy, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the result is never attached and gets no parent layout params.
   */
  @NonNull
  public static SettingScreenLegacyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SettingScreenLegacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<SettingScreenLegacyBinding>inflateInternal(inflater, R.layout.setting_screen_legacy, null, false, component);
  }

  /**
   * view must be the root of an already inflated setting_screen_legacy layout.
   */
  @NonNull
  public static SettingScreenLegacyBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SettingScreenLegacyBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only when the lookup for setting_screen_legacy returns this layout's binding
    // for the view.
    return (SettingScreenLegacyBinding)bind(component, view, R.layout.setting_screen_legacy);
  }
}
