/*
 * Static helpers that wrap JVM services such as exit, memory figures, shutdown hooks, float bit
 * conversions and system properties, plus reflection checks on methods and fields. The class-path
 * routines split java.class.path on File.pathSeparator. The ResultSet and Connection checks cache
 * their JDBC interface classes in static fields on first use, loaded through classForName.
 */
package com.borland.platform.system;

import com.borland.jb.util.FastStringBuffer;

import java.beans.Beans;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class PlatformUtil
{
  /**
   * Public and non-final, so other code can reassign them; they start as the JVM's standard
   * streams.
   */
  public static PrintStream err = System.err;
  public static PrintStream out = System.out;

  public static final byte MAX_BYTE_VALUE = Byte.MAX_VALUE;

  public static final String CURRENT_PLATFORM_VERSION_EXT = " Java";
  public static final String PRODUCT_NAME = "BlackfishSQL";

  public static final int CURRENT_PLATFORM = 1;

  public static void exit(int status)
  {
    System.exit(status);
  }

  public static void gc()
  {
    System.gc();
  }

  public static Reader getReader(FastStringBuffer fb)
  {
    return new CharArrayReader(fb.getValue(), 0, fb.length());
  }

  public static Timestamp lastModified(File file)
  {
    return new Timestamp(file.lastModified());
  }

  public static void arraycopy(Object src, int src_position, Object dst, int dst_position, int length)
  {
    System.arraycopy( src, src_position, dst, dst_position, length);
  }

  public static int identityHashCode(Object x)
  {
    return System.identityHashCode(x);
  }

  public static byte[] getBytes(InputStream pStream)
  {
    throw new RuntimeException("Program error");
  }

  /**
   * Returns the directory of the first class-path entry ending in jdsserver.jar, or null if none
   * matches; with '/' as separator, /opt/lib/jdsserver.jar gives /opt/lib.
   */
  public static String getExecutionDirectory()
  {
    String cpath=getClassPath();
    StringTokenizer st=new StringTokenizer(cpath,File.pathSeparator);
    while (st.hasMoreTokens()){
      String element=st.nextToken();
      if (element.endsWith("jdsserver.jar")){
        return element.substring(0,element.length()-File.separator.length() - "jdsserver.jar".length());
      }
    }
    return null;
  }

  /**
   * Appends user.home first, then each class-path entry, with .jar and .zip entries reduced to
   * their directory; the Hashtable keeps every path unique in first-seen order.
   */
  public static void getLicensePaths(Vector paths)
  {
    String cp=getClassPath();
    StringTokenizer st=new StringTokenizer(cp,File.pathSeparator);

    Hashtable allPaths = new Hashtable();
    String userhome = System.getProperties().getProperty("user.home");
    allPaths.put(userhome, userhome);
    paths.addElement(userhome);

    while (st.hasMoreTokens()) {
      String e = st.nextToken();
      if (e.endsWith(".jar") || e.endsWith(".zip")) {
        // Cuts at whichever of File.separator or '/' occurs later, so C:\lib\a.jar gives C:\lib; a
        // '/' at index 0 or no separator leaves the entry whole.
        int slash = e.lastIndexOf(File.separator);
        int altslash = e.lastIndexOf('/');
        if (slash > altslash)
          e = e.substring(0, slash);
        else if (altslash > 0)
          e = e.substring(0, altslash);
      }
      if (allPaths.get(e) == null) {
        paths.addElement(e);
        allPaths.put(e, e);
      }
    }
  }

  public static Object getNullValue(Class type)
  {
    return null;
  }

  /**
   * Arrays give true for reference or byte elements, so int[] is false and byte[] true; other
   * types are true unless primitive, so int is false and Integer true.
   */
  public static boolean mayHaveNullValues(Class type)
  {
    if (type.isArray()) {
      Class elementType = type.getComponentType();
      return !elementType.isPrimitive() || byte.class.equals(elementType);
    }
    return !type.isPrimitive();
  }

  public static Class loadClass(Object context, String classname, String[] packagePaths)
  {
    // packagePaths is not used.
    // Handle "language::class" names by truncating the language.
    int posSpecifier = classname.indexOf("::");
    // Drops everything up to and including the first '::', so a::b.C loads b.C.
    if (posSpecifier >= 0) {
      classname = classname.substring(posSpecifier + 2);
    }
    Class myClass = null;

    // Uses the loader of the context object's class, or Class.forName when that loader is null
    // (the bootstrap loader); a class that is not found yields null instead of an exception.
    ClassLoader loader = context.getClass().getClassLoader();
    try {
      if (loader == null)
        myClass = Class.forName(classname);
      else
        myClass = loader.loadClass(classname);

    }
    catch (ClassNotFoundException e) {
    }

    return myClass;
  }

  /**
   * Unlike loadClass, a missing class here is rethrown as NoClassDefFoundError carrying the
   * original message.
   */
  static Class classForName(String classname)
  {
    try {
      return Class.forName(classname);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public static String toString(Method method)
  {
    return method.toString();
  }

  public static boolean isOutParameter(Method method, int index, int method_flags)
  {
    return false;
  }

  public static String getParameterName(Method method, int index, int method_flags)
  {
    // Synthetic one-based names: index 0 gives PARAMETER1.
    return "PARAMETER"+(index+1);
  }

  public static Class getParameterType(Method method, int index)
  {
    return method.getParameterTypes()[index];
  }

  public static Object getImplicitConnection(Method method, Object connection)
  {
    return connection;
  }

  static Class resultSetClass;
  public static boolean isResultSetReturnValue(Method method)
  {
    Class rt = method.getReturnType();
    if (rt != null) {
      if (resultSetClass == null)
        resultSetClass = classForName("java.sql.ResultSet");
      return resultSetClass.isAssignableFrom(rt);
    }
    return false;
  }

  static Class connectionClass;
  public static boolean isConnectionType(Method method, int index)
  {
    Class type = method.getParameterTypes()[index];

    if (connectionClass == null)
      connectionClass = classForName("java.sql.Connection");

    // Matches any type assignable to java.sql.Connection, or a type whose name is exactly
    // com.borland.datastore.driver.LDriverConnection, compared by name without loading that class.
    return connectionClass.isAssignableFrom(type) ||
            type.getName().equals("com.borland.datastore.driver.LDriverConnection");
  }

  public static int getParameterCount(Method method)
  {
    return method.getParameterTypes().length;
  }

  public static boolean isPublicStatic(Method method)
  {
    // Both bits must be set: a public instance method or a non-public static one gives false.
    return (method.getModifiers() & (Modifier.STATIC | Modifier.PUBLIC)) ==
            (Modifier.STATIC | Modifier.PUBLIC);
  }

  public static boolean isIntConstant(Field field)
  {
    // Needs public, static and final all set and a declared type of exactly int, so an Integer
    // field or a non-final public static int gives false.
    return (field.getModifiers() &
              (Modifier.FINAL | Modifier.PUBLIC | Modifier.STATIC)) ==
            (Modifier.FINAL | Modifier.PUBLIC | Modifier.STATIC)

            &&
            field.getType() == int.class;
  }


  public static void sync(FileOutputStream stream) throws IOException
  {
    // Asks the OS to write the file's data to the device; any wrapping buffered stream must be
    // flushed first, since sync only covers what reached the descriptor.
    stream.getFD().sync();
  }

  public static boolean isJavaIdentifierPart(char ch)
  {
    return Character.isJavaIdentifierPart(ch);
  }

  public static boolean isJavaIdentifierStart(char ch)
  {
    return Character.isJavaIdentifierStart(ch);
  }

  public static float intBitsToFloat(int val) {
    return Float.intBitsToFloat(val);
  }
  public static int floatToIntBits(float val) {
    return Float.floatToIntBits(val);
  }
  public static double longBitsToDouble(long val) {
    return Double.longBitsToDouble(val);
  }
  public static long doubleToLongBits(double val) {
    return Double.doubleToLongBits(val);
  }

  public static long freeMemory() {
    return Runtime.getRuntime().freeMemory();
  }
  public static long totalMemory() {
    return Runtime.getRuntime().totalMemory();
  }

  public static void removeShutdownHook(Object shutdownThread) {
    Runtime.getRuntime().removeShutdownHook((Thread)shutdownThread);
  }

  public static Object addShutdownHook(Object shutdownThread) {
    // The argument must be a Thread, or the cast throws ClassCastException; the same object is
    // returned so the caller can later pass it to removeShutdownHook.
    Runtime.getRuntime().addShutdownHook((Thread)shutdownThread);
    return shutdownThread;
  }

  public static void replace(StringBuffer sb, String s1, String s2, int startIndex)
  {
    int id = sb.indexOf(s1,startIndex);
    while (id >= 0) {
      sb.replace(id ,id + s1.length(), s2);
      // Searching resumes after the inserted text so a replacement containing s1 is not matched
      // again: replacing a with aa in aba from index 0 gives aabaa.
      id = sb.indexOf(s1,id + s2.length());
    }
  }

  public static void printStackTrace(Throwable t)
  {
    t.printStackTrace();
  }

  public static void printStackTrace(Throwable t, PrintStream printStream)
  {
    t.printStackTrace(printStream);
  }

  public static void printStackTrace(Throwable t, PrintWriter pw) {
    t.printStackTrace(pw);
  }

  public static String stackTraceToString(Throwable t) {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(baos);
    t.printStackTrace(ps);
    // close() flushes the PrintStream before its bytes are read; both the writing and the String
    // conversion use the platform default charset.
    ps.close();
    String rc = new String(baos.toByteArray());
    return rc;
  }

  public static String toUpperCase(String str, Locale locale)
  {
    return str.toUpperCase(locale);
  }

  public static String toLowerCase(String str, Locale locale)
  {
    return str.toLowerCase(locale);
  }

  public static Locale getLocaleFromName(String localeStr)
  {
    Locale locale = null;
    if (localeStr != null && localeStr.length() != 0) {
      String language = "";
      String country = "";
      String variant = "";
      String[] comps = {language, country, variant};

      // Fills language, country and variant in order from underscore-separated tokens; missing
      // parts stay empty and extra ones are ignored, so de_DE gives de, DE and an empty variant,
      // while null or empty input returns null.
      StringTokenizer st = new StringTokenizer(localeStr, "_");
      for (int i = 0; i < comps.length; i++)
        if (st.hasMoreTokens())
          comps[i] = st.nextToken();

      return new Locale(comps[0], comps[1], comps[2]);
    }
    return locale;
  }


  public static final boolean isUSLocale(String localeName)
  {
    // Null counts as US; otherwise only the exact string en_US matches, so en_us does not.
    return localeName == null || localeName.equals("en_US");
  }

  public static final boolean isUSLocale(Locale locale)
  {
    // Null counts as US; the variant is not checked, so any en_US variant matches.
    return locale == null ||
           locale.getLanguage().equals("en") &&
           locale.getCountry().equals("US");
  }

  public static final boolean isCurrentTimeZone(Calendar cal)
  {
    // If user.timezone is unset, the zone ID is compared with null and the result is false.
    return cal.getTimeZone().getID().equals(System.getProperty("user.timezone"));
  }

  public static String getDataDirectory(String dsServerDataDir) {
    String dataDir = getSystemProperty("dataDirectory");
    // Precedence is the dataDirectory system property, then the supplied server directory, then
    // user.home.
    if (dataDir == null) {
      if (dsServerDataDir != null)
        dataDir = dsServerDataDir;
      else
        dataDir = System.getProperty("user.home");
    }
    return dataDir;
  }
  public static String getClientDataDirectory() {
    return null;
  }
  public static String getClassPath() {
    return System.getProperty("java.class.path", "");
  }
  public static String getProperty(String key, String def) {
    return System.getProperty(key, def);
  }
  public static String getProperty(String key) {
    return System.getProperty(key);
  }
  public static void setSystemProperty(String key, String value) {
    System.setProperty(key, value);
  }

  public static String getSystemProperty(String key) {
    return System.getProperty(key);
  }

  public static final boolean isDesignTime(){
    return Beans.isDesignTime();
  }
}
