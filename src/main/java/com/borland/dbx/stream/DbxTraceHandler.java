/*
 * Abstract hook that receives trace strings and reports whether tracing is on.
 */
package com.borland.dbx.stream;

public abstract class DbxTraceHandler {

    public abstract void trace(String aTraceString);

    public abstract boolean isTracing();
};
