/*
 * Declares the view-holding base for the property_view layout: one final field per view that the
 * layout binds or gives an id, plus two bindable variables, a click listener and a Property.
 * Subclasses implement the two abstract setters, and a setter call is what makes new values reach
 * the views. The static inflate and bind methods are the entry points. Each one ends in
 * ViewDataBinding.inflateInternal or ViewDataBinding.bind with R.layout.property_view, so callers
 * get a fully mapped instance without touching the constructor.
 */
package com.alremex.propertyforcecore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.alremex.common.models.Property;
import com.alremex.propertyforcecore.R;

/**
 * Each view field is assigned once in the constructor and is non-null for the life of the binding,
 * so callers can hold references to views without repeated lookups.
 */
public abstract class PropertyViewBinding extends ViewDataBinding {
  @NonNull
  public final AddressBarDataboundBinding addressBar;

  @NonNull
  public final TableLayout areaTable;

  @NonNull
  public final TableLayout basicTable;

  @NonNull
  public final ImageView bathIcon;

  @NonNull
  public final TextView baths;

  @NonNull
  public final ImageView bedIcon;

  @NonNull
  public final TextView beds;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final TextView calculatorsBtn;

  @NonNull
  public final TextView farmBtn;

  @NonNull
  public final ImageView foreclosure;

  @NonNull
  public final TextView mapBtn;

  @NonNull
  public final TextView medianBaths;

  @NonNull
  public final ImageView medianBathsIcon;

  @NonNull
  public final TextView medianBeds;

  @NonNull
  public final ImageView medianBedsIcon;

  @NonNull
  public final TextView medianPrice;

  @NonNull
  public final ImageView medianPriceIcon;

  @NonNull
  public final TextView orderTitleBtn;

  @NonNull
  public final TextView price;

  @NonNull
  public final ImageView priceIcon;

  @NonNull
  public final TextView reportButtonBasic;

  @NonNull
  public final TextView reportButtonCompSales;

  @NonNull
  public final TextView reportButtonNeighbors;

  @NonNull
  public final TextView reportButtonPlatMap;

  @NonNull
  public final TextView reportButtonTransHistory;

  @NonNull
  public final RelativeLayout reportLayout;

  @NonNull
  public final TextView saleDate;

  @NonNull
  public final LinearLayout sectionBasic;

  @NonNull
  public final LinearLayout sectionCompSales;

  @NonNull
  public final LinearLayout sectionNeighbors;

  @NonNull
  public final LinearLayout sectionPlatMap;

  @NonNull
  public final LinearLayout sectionTransHistory;

  /**
   * A single listener that the subclass attaches to every clickable button in the layout, so one
   * onClick must tell buttons apart by the View it receives.
   */
  @Bindable
  protected View.OnClickListener mFragment;

  /**
   * The model whose getters supply the texts and visibilities. It may be null, in which case the
   * bound texts become null.
   */
  @Bindable
  protected Property mProperty;

  /**
   * The views arrive already resolved by the subclass. _localFieldCount tells the base class how
   * many observable fields it may track, and the included address bar counts as one of them.
   */
  protected PropertyViewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AddressBarDataboundBinding addressBar, TableLayout areaTable, TableLayout basicTable,
      ImageView bathIcon, TextView baths, ImageView bedIcon, TextView beds, LinearLayout bottomBar,
      TextView calculatorsBtn, TextView farmBtn, ImageView foreclosure, TextView mapBtn,
      TextView medianBaths, ImageView medianBathsIcon, TextView medianBeds,
      ImageView medianBedsIcon, TextView medianPrice, ImageView medianPriceIcon,
      TextView orderTitleBtn, TextView price, ImageView priceIcon, TextView reportButtonBasic,
      TextView reportButtonCompSales, TextView reportButtonNeighbors, TextView reportButtonPlatMap,
      TextView reportButtonTransHistory, RelativeLayout reportLayout, TextView saleDate,
      LinearLayout sectionBasic, LinearLayout sectionCompSales, LinearLayout sectionNeighbors,
      LinearLayout sectionPlatMap, LinearLayout sectionTransHistory) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addressBar = addressBar;
    // Registers the included address bar as contained in this binding, so the two bindings are
    // tied together for pending-binding checks and rebinds.
    setContainedBinding(this.addressBar);
    this.areaTable = areaTable;
    this.basicTable = basicTable;
    this.bathIcon = bathIcon;
    this.baths = baths;
    this.bedIcon = bedIcon;
    this.beds = beds;
    this.bottomBar = bottomBar;
    this.calculatorsBtn = calculatorsBtn;
    this.farmBtn = farmBtn;
    this.foreclosure = foreclosure;
    this.mapBtn = mapBtn;
    this.medianBaths = medianBaths;
    this.medianBathsIcon = medianBathsIcon;
    this.medianBeds = medianBeds;
    this.medianBedsIcon = medianBedsIcon;
    this.medianPrice = medianPrice;
    this.medianPriceIcon = medianPriceIcon;
    this.orderTitleBtn = orderTitleBtn;
    this.price = price;
    this.priceIcon = priceIcon;
    this.reportButtonBasic = reportButtonBasic;
    this.reportButtonCompSales = reportButtonCompSales;
    this.reportButtonNeighbors = reportButtonNeighbors;
    this.reportButtonPlatMap = reportButtonPlatMap;
    this.reportButtonTransHistory = reportButtonTransHistory;
    this.reportLayout = reportLayout;
    this.saleDate = saleDate;
    this.sectionBasic = sectionBasic;
    this.sectionCompSales = sectionCompSales;
    this.sectionNeighbors = sectionNeighbors;
    this.sectionPlatMap = sectionPlatMap;
    this.sectionTransHistory = sectionTransHistory;
  }

  /**
   * Implementations store the listener, mark it dirty and request a rebind. The buttons only pick
   * up the change after the next binding pass.
   */
  public abstract void setFragment(@Nullable View.OnClickListener fragment);

  @Nullable
  public View.OnClickListener getFragment() {
    return mFragment;
  }

  /**
   * Implementations store the property, mark it dirty and request a rebind. Passing null blanks
   * the bound texts rather than leaving old values.
   */
  public abstract void setProperty(@Nullable Property property);

  @Nullable
  public Property getProperty() {
    return mProperty;
  }

  /**
   * Uses the app-wide default binding component. This is the usual way to inflate the layout under
   * a parent, with attachToRoot deciding whether it is added to that parent immediately.
   */
  @NonNull
  public static PropertyViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Variant with an explicit component that inflates property_view through ViewDataBinding, which
   * builds the concrete subclass.
   */
  @NonNull
  @Deprecated
  public static PropertyViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<PropertyViewBinding>inflateInternal(inflater, R.layout.property_view, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, so the root's layout params are not resolved against any container
   * until the caller adds it somewhere.
   */
  @NonNull
  public static PropertyViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PropertyViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null root and false so that nothing is attached during inflation.
    return ViewDataBinding.<PropertyViewBinding>inflateInternal(inflater, R.layout.property_view, null, false, component);
  }

  /**
   * Wraps a view hierarchy that is already inflated, which must come from property_view, using the
   * default component.
   */
  @NonNull
  public static PropertyViewBinding bind(@NonNull View root) {
    return bind(root, DataBindingUtil.getDefaultComponent());
  }

  @Nullable
  @Deprecated
  public static PropertyViewBinding bind(@NonNull View root, @Nullable Object component) {
    // The cast holds only when the view was inflated from property_view, since the layout id
    // decides which binding class is built.
    return (PropertyViewBinding)bind(component, root, R.layout.property_view);
  }
}
