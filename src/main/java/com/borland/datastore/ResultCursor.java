/*
 * An abstract class with no members at all; it contributes only a type.
 */
package com.borland.datastore;

public abstract class ResultCursor {
}
