/*
 * Holds a binding-resource id table whose only entry, _all, is zero.
 */
package com.meldelix.babysitterdaycare;

public class BR {
  public static final int _all = 0;
}
