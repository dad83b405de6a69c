/*
 * Declares an empty public class with no fields or methods.
 */
package com.borland.datastore.driver;

public class Local_BDP {
}
