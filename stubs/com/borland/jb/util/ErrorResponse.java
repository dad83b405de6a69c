package com.borland.jb.util;

/**
 * Stand-in for an outside library that can't be had: the answer that a listener gives to an error
 * it is told of. It is passed along with the error; no caller here answers it yet.
 */
public class ErrorResponse
{
}
