/*
 * Integer ids for the bindable variable names; setVariable dispatches on them, and InnerBrLookup
 * maps them back to names.
 */
package com.alremex.common;

public class BR {
  public static final int _all = 0;

  public static final int fragment = 1;

  public static final int property = 2;

  public static final int farm = 3;

  public static final int settings = 4;
}
