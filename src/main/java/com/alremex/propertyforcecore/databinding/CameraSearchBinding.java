/*
 * Declares the camera search screen's binding: it exposes the nine views of camera_search and
 * holds the fragment that handles button clicks, while the concrete subclass wires the listeners.
 * The inflate and bind overloads all resolve to inflateInternal or bind with the camera_search
 * layout, using the default binding component unless one is passed.
 */
package com.alremex.propertyforcecore.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.alremex.common.views.CameraSearchFragment;
import com.alremex.propertyforcecore.R;

/**
 * Binding for R.layout.camera_search. The three buttons report their clicks to the fragment's
 * captureClicked, helpClicked and infoClicked; the other views are driven by the fragment itself.
 */
public abstract class CameraSearchBinding extends ViewDataBinding {
  @NonNull
  public final TextView acc;

  @NonNull
  public final ImageView buttonCapture;

  @NonNull
  public final Button buttonHelp;

  @NonNull
  public final Button buttonInfo;

  @NonNull
  public final TextView head;

  @NonNull
  public final LinearLayout info;

  @NonNull
  public final TextView lat;

  @NonNull
  public final TextView lon;

  /**
   * The surface view and the info, lat, lon, acc and head views take no binding expressions;
   * whoever holds the binding updates them directly.
   */
  @NonNull
  public final SurfaceView surfaceView;

  /**
   * Read by the click callbacks at click time, so a click while it is null does nothing.
   */
  @Bindable
  protected CameraSearchFragment mFragment;

  /**
   * Parameters arrive in alphabetical order of field name, not in layout slot order; the subclass
   * picks each one from its mapped slot.
   */
  protected CameraSearchBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView acc, ImageView buttonCapture, Button buttonHelp, Button buttonInfo, TextView head,
      LinearLayout info, TextView lat, TextView lon, SurfaceView surfaceView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.acc = acc;
    this.buttonCapture = buttonCapture;
    this.buttonHelp = buttonHelp;
    this.buttonInfo = buttonInfo;
    this.head = head;
    this.info = info;
    this.lat = lat;
    this.lon = lon;
    this.surfaceView = surfaceView;
  }

  /**
   * Implementations only store the fragment and mark it changed; clicks look it up when they
   * happen, so it can be set before or after the buttons are wired.
   */
  public abstract void setFragment(@Nullable CameraSearchFragment fragment);

  @Nullable
  public CameraSearchFragment getFragment() {
    return mFragment;
  }

  @NonNull
  public static CameraSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CameraSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<CameraSearchBinding>inflateInternal(inflater, R.layout.camera_search, root, attachToRoot, component);
  }

  /**
   * Inflates detached with no parent; the caller adds the root to a hierarchy.
   */
  @NonNull
  public static CameraSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CameraSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<CameraSearchBinding>inflateInternal(inflater, R.layout.camera_search, null, false, component);
  }

  /**
   * Attaches a binding to a view already inflated from camera_search, using the default component.
   */
  @NonNull
  public static CameraSearchBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CameraSearchBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes view is the root of an inflated camera_search.
    return (CameraSearchBinding)bind(component, view, R.layout.camera_search);
  }
}
