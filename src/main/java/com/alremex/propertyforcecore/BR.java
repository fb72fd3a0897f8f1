package com.alremex.propertyforcecore;

/**
 * Binding variable ids of this module's layouts. The values are those of com.alremex.common.BR,
 * and they must match the keys in DataBinderMapperImpl's InnerBrLookup table.
 */
public class BR {
  public static final int _all = 0;

  public static final int fragment = 1;

  public static final int property = 2;

  public static final int farm = 3;
}
