/*
 * Turns the layout resource ids and root-view tags of four layouts into their binding classes, and
 * back again. getDataBinder looks up the resource id in INTERNAL_LAYOUT_ID_LOOKUP to get a local
 * constant, then checks the root's tag before it builds the matching binding. getLayoutId maps a
 * tag to its resource id through InnerLayoutIdLookup, and convertBrIdToString maps a variable id
 * to its name through InnerBrLookup. The three tables and the switch must list the same layouts,
 * so adding a layout means changing all of them.
 */
package com.alremex.propertyforcecore;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.alremex.propertyforcecore.databinding.AddressBarDataboundBindingImpl;
import com.alremex.propertyforcecore.databinding.CameraSearchBindingImpl;
import com.alremex.propertyforcecore.databinding.FarmReportViewBindingImpl;
import com.alremex.propertyforcecore.databinding.PropertyViewBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps this module's layout ids and root tags to binding classes. Layouts of other modules return
 * null, so the next mapper can handle them.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ADDRESSBARDATABOUND = 1;

  private static final int LAYOUT_CAMERASEARCH = 2;

  private static final int LAYOUT_FARMREPORTVIEW = 3;

  private static final int LAYOUT_PROPERTYVIEW = 4;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

  static {
    // Each layout gets its own constant, and each constant needs a case in getDataBinder's switch,
    // or that layout falls through to null.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.alremex.propertyforcecore.R.layout.address_bar_databound, LAYOUT_ADDRESSBARDATABOUND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.alremex.propertyforcecore.R.layout.camera_search, LAYOUT_CAMERASEARCH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.alremex.propertyforcecore.R.layout.farm_report_view, LAYOUT_FARMREPORTVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.alremex.propertyforcecore.R.layout.property_view, LAYOUT_PROPERTYVIEW);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // SparseIntArray.get returns 0 for an id that was never put, so the local constants start at 1
    // and 0 means the layout is not one of these four; for example, R.layout.camera_search yields
    // 2 and reaches the LAYOUT_CAMERASEARCH case.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root has no tag cannot be checked against its expected tag, so it
      // fails here instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each root must carry exactly its layout's tag. Any other tag throws instead of binding
      // the wrong layout.
      switch(localizedLayoutId) {
        case  LAYOUT_ADDRESSBARDATABOUND: {
          if ("layout/address_bar_databound_0".equals(tag)) {
            return new AddressBarDataboundBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for address_bar_databound is invalid. Received: " + tag);
        }
        case  LAYOUT_CAMERASEARCH: {
          if ("layout/camera_search_0".equals(tag)) {
            return new CameraSearchBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for camera_search is invalid. Received: " + tag);
        }
        case  LAYOUT_FARMREPORTVIEW: {
          if ("layout/farm_report_view_0".equals(tag)) {
            return new FarmReportViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for farm_report_view is invalid. Received: " + tag);
        }
        case  LAYOUT_PROPERTYVIEW: {
          if ("layout/property_view_0".equals(tag)) {
            return new PropertyViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for property_view is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // None of these layouts has a <merge> root, so none inflates to several views.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag and an unknown tag both give 0, which is never a valid resource id, so 0 stands
    // for not found.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids 0 to 3 give the names put below; any other id gives null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Sized for its single entry, the base adapters mapper from androidx.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "fragment");
      sKeys.put(2, "property");
      sKeys.put(3, "farm");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(4);

    static {
      // These are the same four tags that getDataBinder tests, each mapped to its layout's
      // resource id; a tag not listed here makes getLayoutId return 0.
      sKeys.put("layout/address_bar_databound_0", com.alremex.propertyforcecore.R.layout.address_bar_databound);
      sKeys.put("layout/camera_search_0", com.alremex.propertyforcecore.R.layout.camera_search);
      sKeys.put("layout/farm_report_view_0", com.alremex.propertyforcecore.R.layout.farm_report_view);
      sKeys.put("layout/property_view_0", com.alremex.propertyforcecore.R.layout.property_view);
    }
  }
}
