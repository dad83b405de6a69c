/*
 * Numeric codes that identify kinds of RPC failure, one constant per kind.
 */
package com.borland.dbx.stream;

public class DbxRpcErrorCodes
{

   public static final int PROCEDURE_NOT_FOUND = 7;
   public static final int SERVICE_ERROR = 5;
   public static final int MEMBER_OUT_OF_SEQUENCE = 4;
   public static final int BAD_CALL = 3;
   public static final int PARSE_ERROR = 2;
   public static final int SERVER_ERROR = 1;
}
