/*
 * Declares the address bar's binding: it exposes the address text and share button views and holds
 * two bindable inputs, a click listener and a property, while the concrete subclass supplies the
 * setters that push them onto the views. Every static inflate and bind overload ends in
 * inflateInternal or bind with the address_bar_databound layout, filling in the default binding
 * component when none is passed.
 */
package com.alremex.propertyforcecore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.alremex.common.models.Property;
import com.alremex.propertyforcecore.R;

/**
 * Binding for R.layout.address_bar_databound, the address bar that property_view includes. The
 * address text comes from the property, and both views report clicks to the fragment listener.
 */
public abstract class AddressBarDataboundBinding extends ViewDataBinding {
  @NonNull
  public final TextView address;

  @NonNull
  public final ImageView shareBtn;

  /**
   * The including binding hands down its own click listener.
   */
  @Bindable
  protected View.OnClickListener mFragment;

  @Bindable
  protected Property mProperty;

  /**
   * Both view fields are final and are set only here, from views the subclass has already mapped
   * out of the layout; _localFieldCount goes to the superclass unchanged.
   */
  protected AddressBarDataboundBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView address, ImageView shareBtn) {
    super(_bindingComponent, _root, _localFieldCount);
    this.address = address;
    this.shareBtn = shareBtn;
  }

  /**
   * Implementations store the listener and schedule a rebind, so the views receive it on the next
   * binding pass rather than during this call.
   */
  public abstract void setFragment(@Nullable View.OnClickListener fragment);

  @Nullable
  public View.OnClickListener getFragment() {
    return mFragment;
  }

  /**
   * Null is accepted. The address text is then cleared.
   */
  public abstract void setProperty(@Nullable Property property);

  @Nullable
  public Property getProperty() {
    return mProperty;
  }

  @NonNull
  public static AddressBarDataboundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AddressBarDataboundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AddressBarDataboundBinding>inflateInternal(inflater, R.layout.address_bar_databound, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching, so the caller must add the root to a view
   * hierarchy itself.
   */
  @NonNull
  public static AddressBarDataboundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AddressBarDataboundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<AddressBarDataboundBinding>inflateInternal(inflater, R.layout.address_bar_databound, null, false, component);
  }

  /**
   * Binds a view that was inflated elsewhere, using the default component.
   */
  @NonNull
  public static AddressBarDataboundBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AddressBarDataboundBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes view is the root of an inflated address_bar_databound.
    return (AddressBarDataboundBinding)bind(component, view, R.layout.address_bar_databound);
  }
}
