/*
 * Declares a public class with no fields, methods or constructors of its own.
 */
package com.borland.dbx.stream;

public class DbxColumnFlags
{
}
