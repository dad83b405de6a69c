/*
 * Turns driver failures into thrown SqlState exceptions. Each public or package method fixes a
 * SQLSTATE string, a resource message id and an error code, and delegates to one of a few private
 * raise helpers. The helpers that take a cause log it first; when the cause is a DataSetException
 * they replace the error code with the exception's own code and map that code to a SQLSTATE
 * through SqlStateUtil. The helpers without a cause throw the fixed values unchanged. Message text
 * comes from Res resource strings, either alone or formatted with one or two arguments.
 */
package com.borland.datastore.driver;

import com.borland.datastore.PrintLogContext;
import com.borland.datastore.query.SqlLog;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;

public class SqlState extends DriverException {

  /**
   * Codes 256 and 512 get resource-string names; every other code is named by Variant.typeName.
   */
  private static String describeType(int typeCode)
  {
    if(typeCode == 256) { return Res.getString(44); }
    if(typeCode == 512) { return Res.getString(35); }
    return Variant.typeName(typeCode);
  }


  /**
   * The throwable's own message fills the resource template. Example: a DataSetException with
   * error code 1009 replaces 3114 with 1009 and turns the state into "22001" instead of the
   * sqlState passed in.
   */
  private static void raiseWithContext(PrintLogContext context, String sqlState, int messageResId, int errorCode, Throwable throwable)
          throws SQLException
  {
    log(context, throwable);
    String message = formatSingle(messageResId, throwable.getMessage());
    int ec = SqlStateUtil.errorCodeFor(throwable, errorCode);
    String ss = SqlStateUtil.sqlStateFor(throwable, ec, sqlState);
    throw new SqlState(message, ss, ec, throwable);
  }






  /**
   * Does nothing for a null context; the exception is written through SqlLog.ex only when the
   * context's logErrors flag is set.
   */
  public static final void log(PrintLogContext logContext, Throwable throwable)
  {
    if(logContext != null) {
      LogController.isLogging(logContext);

      if(logContext.logErrors) {
        SqlLog.ex(logContext, throwable);
      }
    }

  }



  /**
   * Unlike raiseWithContext, the message is used verbatim; only the code and the state may be
   * replaced by a DataSetException's values.
   */
  private static void raise(PrintLogContext logContext, String sqlState, String message, int errorCode, Exception exception)
          throws SQLException
  {
    log(logContext, exception);
    // The error code is derived first because sqlStateFor looks up the state from that derived
    // code.
    int ec = SqlStateUtil.errorCodeFor(exception, errorCode);
    String ss = SqlStateUtil.sqlStateFor(exception, ec, sqlState);
    throw new SqlState(message, ss, ec, exception);
  }



  /**
   * connectionError and genericError pass true, so for them messageResId is not used and the
   * exception's own message, which may be null, becomes the text.
   */
  private static void raiseMessage(PrintLogContext logContext, String sqlState, int messageResId, int errorCode, Exception exception, boolean useExceptionMessage)
          throws SQLException
  {
    if(useExceptionMessage) {
      raise(logContext, sqlState, exception.getMessage(), errorCode, exception);
    } else {
      String message = Res.getString(messageResId);
      raise(logContext, sqlState, message, errorCode, exception);
    }

  }



  /**
   * Nothing is logged and no cause is attached; the two arguments fill the two-placeholder
   * resource template.
   */
  private static void raiseFormatted(String sqlState, int messageResId, int errorCode, String arg1, String arg2)
          throws SQLException
  {
    String message = formatMessage(messageResId, arg1, arg2);
    throw new SqlState(message, sqlState, errorCode, null);
  }




  /**
   * Builds the message from a one-placeholder template with no cause and no logging.
   */
  private static void raiseWithDetail(String sqlState, int messageResId, int errorCode, String detail)
          throws SQLException
  {
    String message = formatSingle(messageResId, detail);
    throw new SqlState(message, sqlState, errorCode, null);
  }


  private static void raiseResource(String sqlState, int messageResId, int errorCode)
          throws SQLException
  {
    String message = Res.getString(messageResId);
    throw new SqlState(message, sqlState, errorCode, null);
  }


  /**
   * The message text is thrown verbatim, with no resource lookup.
   */
  private static void raiseRaw(String sqlState, int messageResId, int errorCode, String message)
          throws SQLException
  {
    throw new SqlState(message, sqlState, errorCode, null);
  }





  /**
   * Res.bundle.format fills the resource template for messageResId with the arguments in order.
   */
  static final String formatMessage(int messageResId, String arg1, String arg2)
  {
    return Res.bundle.format(messageResId, arg1, arg2);
  }


  static final String formatSingle(int messageResId, String arg)
  {
    return Res.bundle.format(messageResId, arg);
  }


















  static void invalidArgumentValue(String message)
          throws SQLException
  {
    raiseWithDetail("22023", 16, 3117, message);
  }




  static void invalidArgument()
          throws SQLException
  {
    raiseResource("22023", 11, 3116);
  }






  /**
   * The detail is value.toString(), so large or small values can appear in exponent form, such as
   * 1E+3.
   */
  static void numericOverflow(BigDecimal value)
          throws SQLException
  {
    raiseWithDetail("22003", 33, 3108, value.toString());
  }




  static void dataOverflow()
          throws SQLException
  {
    raiseResource("22003", 4, 3085);
  }




  static void unsupportedOperation()
          throws SQLException
  {
    raiseResource("IM000", 50, 3083);
  }





  public static void executeUpdateOnCursorStmt()
          throws SQLException
  {
    raiseResource("IM000", 53, 3034);
  }






  static void driverError()
          throws SQLException
  {
    raiseResource("IM000", 10, 3007);
  }







  static void notSupportedProperty()
          throws SQLException
  {
    raiseResource("IM000", 20, 3008);
  }






  static void unsupportedFeature()
          throws SQLException
  {
    raiseResource("IM000", 56, 3009);
  }


























  public static void unsupportedType()
          throws SQLException
  {
    raiseResource("0A000", 2, 3029);
  }




  public static void unsupported()
          throws SQLException
  {
    raiseResource("0A000", 2, 3029);
  }





  /**
   * The caller's error code goes into the message text only: for example, 5 becomes the second
   * argument "5", while the thrown code stays 3076.
   */
  static void connectionUrlError(String message, int errorCode)
          throws SQLException
  {
    raiseFormatted("08001", 34, 3076, message, Integer.toString(errorCode));
  }





  static void connectionRejected()
          throws SQLException
  {
    raiseResource("08004", 43, 3080);
  }





  static void noActiveStatement()
          throws SQLException
  {
    raiseResource("24000", 27, 3006);
  }







  static void noActiveResultSet()
          throws SQLException
  {
    raiseResource("24000", 9, 3031);
  }







  static void serverRejected()
          throws SQLException
  {
    raiseResource("08004", 23, 3084);
  }








  static void serverUnavailable()
          throws SQLException
  {
    raiseResource("08004", 55, 3074);
  }






  static void parameterNotFound(String paramName)
          throws SQLException
  {
    raiseWithDetail("HZ316", 51, 3058, paramName);
  }





  static void parameterIndexOutOfRange()
          throws SQLException
  {
    raiseResource("HZ316", 42, 3058);
  }

  /**
   * A client that speaks another mirror protocol than the server's mirrored database.
   */
  static void mirrorProtocolMismatch()
          throws SQLException
  {
    raiseResource("HZ316", 42, 3058);
  }






  /**
   * Long texts are cut so that the message stays bounded.
   */
  static void textTooLong(String detail)
          throws SQLException
  {
    // Keeps at most the first 32 characters: a 40-character detail becomes 32 characters plus
    // "...", and a 10-character detail is kept whole plus "...". A null detail throws
    // NullPointerException.
    String shortened = detail.substring(0, Math.min(detail.length(), 32));
    String message = new StringBuffer(String.valueOf(String.valueOf(shortened))).append("...").toString();
    raiseWithDetail("HZ316", 52, 3096, message);
  }







  static void indexOutOfRange(int index, int count)
          throws SQLException
  {
    raiseFormatted("HZ320", 29, 3090, Integer.toString(index), Integer.toString(count));
  }





  /**
   * With no exception nothing is logged and the fixed code 3115 is thrown; with an exception it is
   * logged, and a DataSetException can override the code and the state.
   */
  static void unexpectedError(PrintLogContext logContext, int messageResId, Exception exception)
          throws SQLException
  {
    if(exception == null) {
      raiseResource("IM000", messageResId, 3115);
    } else {
      String message = Res.getString(messageResId);
      raise(logContext, "IM000", message, 3115, exception);
    }

  }







  /**
   * When the exception has no message, its class name, such as java.io.EOFException, is put into
   * template 45 instead.
   */
  static void ioError(PrintLogContext logContext, IOException exception)
          throws SQLException
  {
    String message = exception.getMessage();
    if(message == null) {
      message = exception.getClass().getName();
    }

    String detail = formatSingle(45, message);
    raise(logContext, "IM000", detail, 3057, exception);
  }






  public static void badURL()
          throws SQLException
  {
    raiseResource("08001", 13, 3011);
  }






  public static void connectionError(PrintLogContext logContext, Exception exception)
          throws SQLException
  {
    raiseMessage(logContext, "08006", 41, 3023, exception, true);
  }



  static void unsupportedConversion(String typeName)
          throws SQLException
  {
    raiseWithDetail("IM000", 1, 3103, typeName);
  }



  static void genericError(PrintLogContext logContext, Exception exception)
          throws SQLException
  {
    raiseMessage(logContext, "IM000", 38, 3041, exception, true);
  }




  static void cursorNotOpen()
          throws SQLException
  {
    raiseResource("24000", 46, 3059);
  }




  static void statementNotPrepared()
          throws SQLException
  {
    raiseResource("24000", 12, 3082);
  }




  static void invalidColumnIndex(int colIndex)
          throws SQLException
  {
    raiseWithDetail("22005", 24, 3120, Integer.toString(colIndex));
  }





  /**
   * Both type codes go through describeType, so codes 256 and 512 show their resource names.
   */
  static void invalidTypeConversion(int fromType, int toType)
          throws SQLException
  {
    raiseFormatted("22005", 5, 3015, describeType(fromType), describeType(toType));
  }







  static void invalidTransactionState()
          throws SQLException
  {
    raiseResource("21000", 32, 3005);
  }






  public static void NoSuchParameter(int requestedNumberOfParameters)
          throws SQLException
  {
    raiseResource("22023", 49, 3077);
  }






  public static void queryHasNoResultSet()
          throws SQLException
  {
    raiseResource("02000", 28, 3075);
  }




  static void resultSetNotOpen()
          throws SQLException
  {
    raiseResource("24000", 40, 3001);
  }




  static void statementNotOpen()
          throws SQLException
  {
    raiseResource("24000", 3, 3012);
  }




  public static void resultSetHasBeenClosed()
          throws SQLException
  {
    raiseResource("24000", 17, 3093);
  }




  public static void connectionHasBeenClosed()
          throws SQLException
  {
    raiseResource("08003", 54, 3022);
  }




  public static void statementHasBeenClosed()
          throws SQLException
  {
    raiseResource("24000", 39, 3095);
  }





  /**
   * Unlike syntaxError, this accepts any Throwable, including Errors.
   */
  public static void runtimeError(PrintLogContext logContext, Throwable throwable)
          throws SQLException
  {
    raiseWithContext(logContext, "22000", 22, 3114, throwable);
  }



  public static void syntaxError(PrintLogContext logContext, Exception exception)
          throws SQLException
  {
    raiseWithContext(logContext, "42000", 37, 3113, exception);
  }




  /**
   * Skips logging and attaches no cause; the text is used exactly as given.
   */
  public static void connectError(String message)
          throws SQLException
  {
    raiseRaw("08006", 41, 3023, message);
  }



  /**
   * Extra info is null unless the message contains the marker.
   */
  public SqlState(String s, String s1, int i)
  {
    super(s, s1, i, null);
    int catPos = -1;
    String text = null;

    // The part after the marker carries the server-side exception text.
    if(s != null) {
      // Example: "Bad row\nServer Exception:\nX" gives catPos 7 and extra info "Server
      // Exception:\nX"; the full message still goes to super.
      catPos = s.indexOf("\nServer Exception:\n");
      if(catPos >= 0) {
        text = s.substring(catPos + 1);
        s.substring(0, catPos);
      }
    }

    setExtraInfo(text);

  }



  /**
   * Returns the exception rather than throwing it, and goes through the constructor that splits
   * off the server text.
   */
  public static SqlState serverException(String message, String stateCode, int errorCode)
  {
    return new SqlState(message, stateCode, errorCode);
  }

  /**
   * Keeps the cause and leaves extra info unset.
   */
  public SqlState(String s, String s1, int i, Throwable throwable)
  {
    super(s, s1, i, throwable);
  }

}
