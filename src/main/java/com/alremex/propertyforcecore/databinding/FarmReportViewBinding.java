/*
 * Declares the typed handle for the farm report layout: one final reference per view that code
 * reaches by id, plus two bindable variables. The fragment handles clicks and supplies turnover
 * text, and the farm report supplies the figures. A concrete subclass receives the views through
 * the constructor and implements the setters that mark data stale. The static inflate and bind
 * methods create or attach an instance for R.layout.farm_report_view, and the overloads without a
 * component pass DataBindingUtil's default component.
 */
package com.alremex.propertyforcecore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.alremex.common.models.CloudFarmReport;
import com.alremex.common.views.FarmReportFragment;
import com.alremex.propertyforcecore.R;

/**
 * Abstract so that the binding logic lives in a subclass; callers hold this type, set the two
 * variables and read the views directly through the public fields.
 */
public abstract class FarmReportViewBinding extends ViewDataBinding {
  /**
   * Every view field is final and assigned exactly once in the constructor, so it keeps pointing
   * at the view that was passed in when the binding was built.
   */
  @NonNull
  public final TextView absenteeOwner;

  @NonNull
  public final ImageView alertStatus;

  @NonNull
  public final TextView areaSalesCount;

  @NonNull
  public final TextView corefactButton;

  /**
   * Typed as plain View, so only View methods are available without a cast; exportAlertsLine and
   * toggleAlertsLine are typed the same way.
   */
  @NonNull
  public final View corefactLine;

  @NonNull
  public final TextView createDate;

  @NonNull
  public final TextView csvBtn;

  @NonNull
  public final ImageButton editReportName;

  @NonNull
  public final TextView exportAlertsBtn;

  @NonNull
  public final View exportAlertsLine;

  @NonNull
  public final GridLayout grid;

  @NonNull
  public final TextView labelBtn;

  @NonNull
  public final TextView maxArea;

  @NonNull
  public final TextView maxPrice;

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
  public final TextView medianSqFt;

  @NonNull
  public final ImageView medianSqftIcon;

  @NonNull
  public final TextView minArea;

  @NonNull
  public final TextView minPrice;

  @NonNull
  public final ImageView occupiedIcon;

  @NonNull
  public final TextView ownerOccupied;

  @NonNull
  public final TextView pdfBtn;

  @NonNull
  public final TextView propertyCount;

  @NonNull
  public final TextView reportName;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView snapshotText;

  @NonNull
  public final ImageView sqftRangeIcon;

  @NonNull
  public final RelativeLayout toggleAlerts;

  @NonNull
  public final TextView toggleAlertsBtn;

  @NonNull
  public final View toggleAlertsLine;

  @NonNull
  public final TextView turnover;

  @NonNull
  public final RelativeLayout walkingFarmBar;

  @NonNull
  public final TextView walkingFarmList;

  @NonNull
  public final TextView walkingFarmMap;

  /**
   * Holds the last value passed to setFragment and may be null; protected so the subclass can
   * write it and read it when binding text and dispatching clicks.
   */
  @Bindable
  protected FarmReportFragment mFragment;

  /**
   * Null until setFarm is called; the subclass reads it when binding the report figures.
   */
  @Bindable
  protected CloudFarmReport mFarm;

  /**
   * _localFieldCount tells the base class how many observable fields the subclass watches. The
   * views are stored in parameter order, so a caller must pass them in exactly this order; many
   * share a type, so a swapped pair would still compile.
   */
  protected FarmReportViewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView absenteeOwner, ImageView alertStatus, TextView areaSalesCount,
      TextView corefactButton, View corefactLine, TextView createDate, TextView csvBtn,
      ImageButton editReportName, TextView exportAlertsBtn, View exportAlertsLine, GridLayout grid,
      TextView labelBtn, TextView maxArea, TextView maxPrice, TextView medianBaths,
      ImageView medianBathsIcon, TextView medianBeds, ImageView medianBedsIcon,
      TextView medianPrice, ImageView medianPriceIcon, TextView medianSqFt,
      ImageView medianSqftIcon, TextView minArea, TextView minPrice, ImageView occupiedIcon,
      TextView ownerOccupied, TextView pdfBtn, TextView propertyCount, TextView reportName,
      ScrollView scrollView, TextView snapshotText, ImageView sqftRangeIcon,
      RelativeLayout toggleAlerts, TextView toggleAlertsBtn, View toggleAlertsLine,
      TextView turnover, RelativeLayout walkingFarmBar, TextView walkingFarmList,
      TextView walkingFarmMap) {
    super(_bindingComponent, _root, _localFieldCount);
    this.absenteeOwner = absenteeOwner;
    this.alertStatus = alertStatus;
    this.areaSalesCount = areaSalesCount;
    this.corefactButton = corefactButton;
    this.corefactLine = corefactLine;
    this.createDate = createDate;
    this.csvBtn = csvBtn;
    this.editReportName = editReportName;
    this.exportAlertsBtn = exportAlertsBtn;
    this.exportAlertsLine = exportAlertsLine;
    this.grid = grid;
    this.labelBtn = labelBtn;
    this.maxArea = maxArea;
    this.maxPrice = maxPrice;
    this.medianBaths = medianBaths;
    this.medianBathsIcon = medianBathsIcon;
    this.medianBeds = medianBeds;
    this.medianBedsIcon = medianBedsIcon;
    this.medianPrice = medianPrice;
    this.medianPriceIcon = medianPriceIcon;
    this.medianSqFt = medianSqFt;
    this.medianSqftIcon = medianSqftIcon;
    this.minArea = minArea;
    this.minPrice = minPrice;
    this.occupiedIcon = occupiedIcon;
    this.ownerOccupied = ownerOccupied;
    this.pdfBtn = pdfBtn;
    this.propertyCount = propertyCount;
    this.reportName = reportName;
    this.scrollView = scrollView;
    this.snapshotText = snapshotText;
    this.sqftRangeIcon = sqftRangeIcon;
    this.toggleAlerts = toggleAlerts;
    this.toggleAlertsBtn = toggleAlertsBtn;
    this.toggleAlertsLine = toggleAlertsLine;
    this.turnover = turnover;
    this.walkingFarmBar = walkingFarmBar;
    this.walkingFarmList = walkingFarmList;
    this.walkingFarmMap = walkingFarmMap;
  }

  /**
   * Implementations store the fragment and schedule a rebind; getFragment only returns the stored
   * value and does no binding work.
   */
  public abstract void setFragment(@Nullable FarmReportFragment fragment);

  @Nullable
  public FarmReportFragment getFragment() {
    return mFragment;
  }

  /**
   * Same contract for the farm report; the annotation allows null.
   */
  public abstract void setFarm(@Nullable CloudFarmReport farm);

  @Nullable
  public CloudFarmReport getFarm() {
    return mFarm;
  }

  /**
   * Inflates a fresh layout with the default component; root may be null, and attachToRoot has the
   * same meaning as for LayoutInflater.
   */
  @NonNull
  public static FarmReportViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Overload taking an explicit component; inflateInternal inflates R.layout.farm_report_view and
   * returns the binding created for it, typed as this class.
   */
  @NonNull
  @Deprecated
  public static FarmReportViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FarmReportViewBinding>inflateInternal(inflater, R.layout.farm_report_view, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching, so the caller must add the root view to a
   * hierarchy itself.
   */
  @NonNull
  public static FarmReportViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FarmReportViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null root and false, no parent's layout params are applied at inflation time.
    return ViewDataBinding.<FarmReportViewBinding>inflateInternal(inflater, R.layout.farm_report_view, null, false, component);
  }

  /**
   * Wraps an already inflated farm_report_view layout instead of inflating a new one; the view
   * must come from that layout because bind is given its layout id.
   */
  public static FarmReportViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FarmReportViewBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the binding found for this view and layout id is of this type; unlike the
    // inflate methods, bind carries no NonNull annotation.
    return (FarmReportViewBinding)bind(component, view, R.layout.farm_report_view);
  }
}
