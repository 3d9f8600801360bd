/*
 * Declares an empty public class with no fields or methods.
 */
package com.meldelix.babysitterdaycare;

public class DataBindingTriggerClass {
}
