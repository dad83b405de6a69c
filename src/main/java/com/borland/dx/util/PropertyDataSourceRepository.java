package com.borland.dx.util;

import com.borland.dx.dataset.DataSetException;
import com.borland.javax.sql.DataSourceProperties;
import com.borland.javax.sql.JdbcDataSource;
import com.borland.jb.util.FastStringBuffer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * A DataSourceRepository that keeps data source definitions and data source types
 * in memory and stores or loads them as Properties.
 */
public class PropertyDataSourceRepository implements DataSourceRepository
{
  // ********************************************
  // ***** class data *********************
  // ********************************************

  static Class jdbcDataSourceClass = null;
  static Class propertiesClass = null;
  static Class stringClass = null;


  static Class classForName(String s)
  {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e) {
      // The checked ClassNotFoundException becomes an Error, so callers need no throws clause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  // ********************************************
  // ******* data source type management *********
  // ********************************************


  /**
   * Data source types.
   * Hashtable contains key = dataSourceType.name, value = DataSourceType
   */
  private Hashtable dataSourceTypes = new Hashtable();


  /**
   * Load data source type from prop file.
   * @param props
   * @param key
   */
  private void loadDataSourceType(Properties props, String key)
  {
    String value = props.getProperty(key);

    int p0 = "type".length();

    // name of data source type is specified for each type element, using:
    //      <type>.name = <dataSourceName>

    String typeName = getTypeName(props, key, p0); // value of the "<type>.name" property for this key

    DataSourceType td = null;
    int p;

    // Every key of one type index resolves to the same "<type>.name" value, so keys may arrive in
    // any order and still fill a single DataSourceType.
    if ((td = (DataSourceType)dataSourceTypes.get(typeName)) == null) {
      td = new DataSourceType();
      td.name = typeName;
      registerDataSourceType(td);
    }

    // A property type's keys, "<type>.prop.<n>.<field>", go to the property type named by
    // "<type>.prop.<n>.name".
    if ((p = key.indexOf(".prop.", p0)) > 0) {
      String propName = getTypeName(props, key, p + 5);
      DataSourcePropertyType pt = (DataSourcePropertyType)td.dataSourcePropertyTypes.get(propName);
      if (pt == null)
        td.dataSourcePropertyTypes.put(propName, pt = new DataSourcePropertyType(propName));
      if (key.endsWith("value.type"))
        pt.valueType = value;
      else if (key.endsWith("value.default"))
        pt.valueDefault = value;
      else if (key.endsWith("description"))
        pt.description = value;
    }
    // Both classname keys also contain "name", so the classname checks must come before the plain
    // "name" check or they would be swallowed by it.
    else if ((p = key.indexOf("datasource.classname", p0)) > 0)
      td.dataSourceClassName = value;
    else if ((p = key.indexOf("repository.classname", p0)) > 0)
      td.repositoryClassName = value;
    else if ((p = key.indexOf("driver.classname", p0)) > 0)
      td.driverClassName = value;
    else if ((p = key.indexOf("url.pattern", p0)) > 0)
      td.urlPattern = value;
    else if ((p = key.indexOf("name", p0)) > 0) {
      return;
    }
  }

  /**
   * Register the specified DataSourceType.
   * @param dst DataSourceType to add
   */
  private void registerDataSourceType(DataSourceType dst)
  {

    dataSourceTypes.put(dst.name, dst);
    return;
  }


  /**
   * storeTypeNameProperty - looks up the type name for the given key.
   * @param prop
   * @param typs
   * @param p
   * @param typCount
   * @param typName
   */
  private void storeTypeNameProperty(Properties prop, Hashtable typs, String p, int typCount, String typName)
  {
    getTypeName(prop, p, typCount);
  }

  /**
   * Example: key "type.12.url.pattern" with typCount 4 finds the dot at 7 and looks up
   * "type.12.name".
   */
  private final String getTypeName(Properties prop, String p, int typCount)
  {
    int i = p.indexOf('.', typCount + 1 );

    String typName = prop.getProperty((p.substring(0, i+1) + "name"));

    return typName;
  }

  /**
   * Store the specified DataSourcePropertyTypes.
   * @param p
   * @param prefix
   * @param dstypes
   */
  private void storePropertyTypes(Properties p, String prefix,
                                  Hashtable dstypes)
  {
    if (dstypes==null)
      return;

    Enumeration dstype = dstypes.elements();

    // Entries without a name are not written.
    int proptype = 0;
    String prop;

    while (dstype.hasMoreElements()) {
      DataSourcePropertyType pt = (DataSourcePropertyType)dstype.nextElement();
      prop = prefix + "prop." + proptype + '.';
      if (pt.name == null)
        continue;

      putIfNotNull(p, prop + "name", pt.name);
      putIfNotNull(p, prop + "value.type", pt.valueType );
      putIfNotNull(p, prop + "value.default", pt.valueDefault);
      putIfNotNull(p, prop + "description", pt.description);

      proptype++;
    } // end while
  }

  private void putIfNotNull(Properties p, String key, Object value)
  {
    // Properties is a Hashtable and throws NullPointerException on a null value, so unset fields
    // are simply left out.
    if ( value!=null )
      p.put(key, value);
  }


  /**
   * Stores DataSource type definition(s) into the specified Properties.
   * @param p Properties
   */
  public void storeTypes(Properties p)
  {
    if (dataSourceTypes==null)
      return;
    Enumeration dstype = dataSourceTypes.elements();
    int typCount = 0;
    String t;

    while (dstype.hasMoreElements()) {
      // Indexes count only the types actually written, so skipped unnamed types leave no gaps:
      // "type.0.name", "type.1.name", and so on.
      t = "type." + typCount + '.';
      DataSourceType ndx = (DataSourceType)dstype.nextElement();

      if (ndx.name == null)
        continue;

      putIfNotNull(p, t + "name", ndx.name);
      putIfNotNull(p, t + "datasource.classname", ndx.dataSourceClassName);
      putIfNotNull(p, t + "repository.classname", ndx.repositoryClassName);
      putIfNotNull(p, t + "driver.classname", ndx.driverClassName);
      putIfNotNull(p, t + "url.pattern", ndx.urlPattern);

      storePropertyTypes(p, t, ndx.dataSourcePropertyTypes);
      typCount++;
    } // end while
  }

  /**
   * Reads DataSource type definitions from the specified Properties.
   * @param p Properties to use
   */
  void loadTypes(Properties p)
  {
    Enumeration myKeysEnum = p.keys();

    while (myKeysEnum.hasMoreElements()) { // read all elements in properties
      String key = myKeysEnum.nextElement().toString();
      // A type key whose index has no "name" entry gives a null type name, and Hashtable rejects
      // null keys with a NullPointerException.
      if (key.startsWith("type"))
        loadDataSourceType(p, key);
    }
  }

  /**
   * Delete a data source type definition. Note that the data source type should
   * not be in use when it is removed.
   * @param name Name of the data source type to be removed
   */
  public void removeDataSourceType(String name)
  {
    dataSourceTypes.remove(name);
  }

  /**
   * Register a data source type with this repository.
   * @param name Name to use for this definition
   * @param dsType DataSourceType object that describes the DataSource
   */
  public void addDataSourceType(String name, DataSourceType dsType)
  {
    dataSourceTypes.put(name, dsType);
    return;
  }

  /**
   * Retrieve a named data source type definition from the registered types.
   * @param name String name of the data source type to retrieve
   * @return DataSourceType containing the DataSourceType definition
   */
  public DataSourceType getDataSourceType(String name)
  {
    return (DataSourceType)dataSourceTypes.get(name);
  }

  /**
   * getDataSourceTypes - return the DataSourceType hashtable with
   *  key = dataSourceType.name, value = dataSourceType
   * @return Hashtable
   */
  public Hashtable getDataSourceTypes()
  {
    return dataSourceTypes;
  }

  // ********************************************
  // ******* dataSourceProperties management ******
  // ********************************************

  /**
   * DataSource repositories, keyed by repository class name or data source name.
   */
  private Hashtable repositories = null;


  /**
   * getRepositories - returns hashtable of repositories referenced
   * @return Hashtable of repositories
   */
  public Hashtable getDataSourceRepositories()
  {
    return repositories;
  }

  /**
   * List of data source properties. Maps name to properties.
   * Hashtable contains key = DataSourceRepositoryProperties.name, value = DataSourceRepositoryProperties
   */
  private Hashtable dataSources = null;

  /**
   * Add the given named definition to data sources list.
   * @param name Name of the data source to be added
   * @param dsr DataSourceRepository object containing the definition
   */
  public void addDataSource(String name, DataSourceRepositoryProperties dsr)
  {
    Object old = dataSources.get(name);
    // Unlike addDataSource(repo, name, dsr), this overload refuses to replace an existing
    // definition.
    if (old != null)
      throw new DataSourceException(Res.bundle.format(3, name));

    ensureDataSourceClassName(dsr, "");

    // A missing repository, or one named as MemoryDataSourceRepository, is recorded as this class.
    if (dsr.getRepositoryClassName() == null ||
        dsr.getRepositoryClassName().endsWith("com.borland.dx.util.MemoryDataSourceRepository"))
      dsr.setRepositoryClassName(getClass().getName());

    // The instance is cached under its class name by getRepository and also stored here under the
    // data source name, so repositories mixes both kinds of key.
    DataSourceRepository repoInst = getRepository(dsr.getRepositoryClassName());
    repositories.put(name, repoInst);
    dataSources.put(name, dsr);
  }


  /**
   * Reads the simple and Properties-valued properties of a data source into dsr.
   *
   * @param name name to set, or null to use the DataSourceName property
   * @param src source dataSource
   * @param dsr output properties
   */
  private static void readSourceProperties(String name, DataSource src, DataSourceRepositoryProperties dsr)
  {
    // zobj is a default-constructed instance of the same class; a property equal to its value is
    // treated as a default and not stored.
    DataSource zobj, sobj = src;
    Class dsc;
    int i;

    // create zero object for detecting non-storable, default values

    dsc = src.getClass();

    try {
      zobj = (DataSource)dsc.newInstance();

    }
    catch (Exception e) {
      // Without a zero object every non-null value is stored, defaults included.
      zobj = null;      // ignore exceptions here
    }

    Method list[] = src.getClass().getMethods();
    Hashtable simpleProps = new Hashtable();

    // First pass collects no-argument String, boolean or int getters by method name and copies the
    // two Properties-valued getters.
    for (i = 0; i < list.length; i++) {
      Method curm = list[i];

      String mname = curm.getName();
      if (!mname.startsWith("get") && !mname.startsWith("is"))
        continue;

      Class rt = curm.getReturnType();
      Class param[] = curm.getParameterTypes();

      if (param.length != 0)      // sanity check
        continue;

      else if (isSimpleType(rt)) {
        simpleProps.put(mname, curm);
        continue;
      }
      else if (rt.equals(propertiesClass==null?(propertiesClass=classForName("java.util.Properties")):propertiesClass)) {
        if (mname.equals("getProperties")) {
          dsr.setExtendedProperties(invokePropertiesGetter(src, curm));
          continue;

        }
        else if (mname.equals("getUrlProperties")) {
          dsr.setUrlProperties(invokePropertiesGetter(src, curm));
          continue;
        }
      }
    }

    // find any set method with a single parameter:
    //    if there is no getter function with the same return value,
    //    then ignore/skip the set method.

    Object args[] = new Object[0];

    // Second pass keeps only properties that have a one-argument setter whose parameter type
    // equals the return type of a matching get or is getter.
    for (i = 0; i < list.length; i++) {
      Method curm = list[i];
      String mname = curm.getName();
      if (!mname.startsWith("set"))
        continue;

      Class param[] = curm.getParameterTypes();
      if (param.length != 1 || !isSimpleType(param[0]))
        continue;

      // "setUser" gives "User"; the stored key keeps this capitalization, which applyProperties
      // turns back into "setUser".
      String pname = mname.substring(3, mname.length());

      // since method is of the form setPropertyName,
      // resolving the get <propName> becomes fairly straightforward...

      Method getter = (Method)simpleProps.get("get" + pname);

      // try isX getter
      if (getter == null)
        getter = (Method)simpleProps.get("is" + pname);

      if (getter == null) {
        continue;
      }
      // For DataSourceProperties the StringProperties pair is never stored.
      if (pname.equals("StringProperties") && sobj instanceof DataSourceProperties)
        // exclude StringProperties for DataSourceProperties
        getter = null;

      if (getter== null || !param[0].equals(getter.getReturnType())) {
        continue;
      }

      Object cur = null;
      Object ndx = null;

      // A getter that throws leaves cur null, so that property is skipped rather than failing the
      // whole read.
      try {
        cur = getter.invoke(src, args);
        if (zobj != null)
          ndx = getter.invoke(zobj, args);

      }
      catch (Exception e) {
        cur = null;
      }

      // skip values equal to the defaults of the zero object
      if (cur == null || (ndx != null && cur.equals(ndx)))
        continue;

      // set reflective property
      dsr.setProperty(pname, cur.toString());
    }
    // With no explicit name, the DataSourceName value just read from the source becomes the
    // definition name.
    if (name == null)
      dsr.setName(dsr.getProperty("DataSourceName"));
    else
      dsr.setName(name);
  }

  /**
   * invokePropertiesGetter
   * @param src Object
   * @param curm Method
   * @return Properties
   */
  private final static Properties invokePropertiesGetter(DataSource src, Method curm)
  {
    Properties np = null;
    try {
      // A null argument array is accepted for a no-argument method.
      np = (Properties)curm.invoke(src, null);
    }
    catch (Exception e) {
      DataSetException.throwExceptionChain(e);
    }

    return np;
  }

  /**
   * applyProperties - sets the stored properties on the data source
   * @param src DataSource
   * @param dsr DataSourceRepositoryProperties
   */
  private static void applyProperties(DataSource src, DataSourceRepositoryProperties dsr)
  {
    String mname = null;
    Class dsc = src.getClass();
    Exception ex = null;

    try {
      Method list[] = src.getClass().getMethods();

      // set properties to object
      Enumeration dspNdx = dsr.properties.keys();

      while (dspNdx.hasMoreElements()) {
        // Keys may start in either case: "user" and "User" both map to "setUser".
        String key = (String)dspNdx.nextElement().toString();
        String npname = key;

        mname = "set";

        String pref = npname.substring(0, 1).toUpperCase();
        mname += pref + npname.substring(1);

        // get single string input parameter case...
        invokeStringSetter(list, mname, dsr.getProperty(key), src);
      }

      // Apply extended and URL properties
      if (dsr.extendedProperties != null)
        invokeSetter(list, "setProperties", dsr.extendedProperties.clone(), src);

      if (dsr.urlProperties != null)
        invokeSetter(list, "setUrlProperties", dsr.urlProperties.clone(), src);

    }
    catch (IllegalAccessException e) {
      ex = e;
    }
    catch (InvocationTargetException e) {
      ex = e;
    }
    // Reflection failures from any setter are rethrown wrapped in a DataSourceException.
    if (ex != null)
      throw new DataSourceException(ex);
  }

  /**
   * Gets data source parameters (extended, URL, etc). This method returns a DataSourceRepositoryProperties
   * instance, but it does not register the definition.
   *
   * @see addDataSource
   * @param ds DataSource object to be analyzed
   * @return DataSourceRepositoryProperties object that describes the data source passed in
   */
  public static DataSourceRepositoryProperties getDataSourceProperties(DataSource ds)
  {
    DataSourceRepositoryProperties dsr = new DataSourceRepositoryProperties();
    readSourceProperties(null, ds, dsr);
    return dsr;
  }

  /**
   * Constructs a DataSource from the specified definition. This method does not register
   * the definition.
   * @param repo DataSourceRepositoryProperties specifying the properties of
   * the data source to instantiate
   * @return reconstructed DataSource
   */
  public static DataSource getDataSource(DataSourceRepositoryProperties repo)
  {
    DataSource retObj = null;

    // A null definition yields a null data source, for example getDataSource of an unknown name.
    if (repo == null)
      return retObj;

    repo.getRepositoryClassName();
    // The data source class needs a public no-argument constructor.
    retObj = (DataSource)newInstanceOf(repo.getDataSourceClassName());

    applyProperties(retObj, repo);

    return retObj;
  }

  /**
   * invokeSetter
   *
   * @param list Method[]
   * @param methodName String
   * @param arg Object
   * @param target Object
   */
  private static void invokeSetter(Method list[], String methodName, Object arg, Object target)
    throws InvocationTargetException,
    IllegalAccessException
  {
    int i;        // index search variable
    Class s = arg.getClass();

    for (i = 0; i < list.length; i++) {
      Method curm = list[i];

      // only process setters
      if (!curm.getName().startsWith("set"))
        continue;

      Class params[] = curm.getParameterTypes();
      // The parameter type must equal the argument's runtime class exactly; a setter declared for
      // a superclass is not matched, and no match reports message 5.
      if (params.length == 1 && curm.getName().equals(methodName) && params[0].equals(s)) {
        Object ob[] = {
          arg
        };

        curm.invoke(target, ob);
        return;
      }

    }
    throw new DataSourceException(Res.bundle.format(5, target, methodName, s.getName()));
  }

  /**
   * isSimpleType - test if type is something that can be saved with single method get / set
   *
   * @param t Class
   * @return boolean true if simple type (string, boolean, int )
   */
  private static boolean isSimpleType(Class t)
  {
    // Only String, boolean and int count; wrapper types such as Integer do not.
    String cmp = t.getName();

    // test for strings
    if (cmp.equals((stringClass==null?(stringClass=classForName("java.lang.String")):stringClass).getName()))
      return true;
    // accept booleans
    if (cmp.equals("boolean"))
      return true;
    // accept integers
    if (cmp.equals("int"))
      return true;

    return false;
  }


  /**
   * invokeStringSetter
   *
   * @param list Method[]
   * @param methodName String
   * @param val String
   * @param target Object
   */
  private static void invokeStringSetter(Method list[], String methodName, String val, Object target)
    throws InvocationTargetException, IllegalAccessException
  {
    // The first method with that name is taken whatever its parameter count or type.
    int mndx;
    // lookup by name, without parameters; the first method with that name is used
    for (mndx = 0; mndx < list.length; mndx++) {
      if (methodName.equals(list[mndx].getName()))
        break;
    }

    if (mndx == list.length)
      throw new DataSourceException(Res.bundle.format(4, methodName));

    Class params[] = list[mndx].getParameterTypes();
    String paramName = params[0].getName();

    Object parms[] = { null };

    if (paramName.equals("java.lang.String"))
      parms[0] = val;

    else if (paramName.equals("boolean"))
      parms[0] = Boolean.valueOf(val);

    else if (paramName.equals("int"))
      parms[0] = Integer.valueOf(val);

    else
      throw new DataSourceException(Res.bundle.format(2, paramName));

    list[mndx].invoke(target, parms);
  }

  /**
   * copyPropertiesWithPrefix - copies each entry of srcProp into destProp,
   *   prepending prefix to the key.
   * @param srcProp source properties, may be null
   * @param destProp destination properties
   * @param prefix key prefix
   */

  static final void copyPropertiesWithPrefix(Properties srcProp, Properties destProp, String prefix)
  {
    // A null source copies nothing.
    if (srcProp != null) {
      Enumeration keys = srcProp.keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement().toString();
        destProp.put(prefix + key, srcProp.getProperty(key));
      }
    }
  }


  /**
   * store - store all data source definitions and data source types into the properties
   *
   * @param p Properties
   */
  public void store(Properties p)
  {

    // store each data source and its sub-properties

    Enumeration dere = dataSources.keys();
    String t;
    // Indexes follow Hashtable enumeration order, so the same definition may get a different
    // number on each store.
    int i = 0;

    while (dere.hasMoreElements()) {
      Object dereNdx = dere.nextElement();
      String derName = (String)dereNdx.toString();
      DataSourceRepositoryProperties dspProps = (DataSourceRepositoryProperties)dataSources.get(derName);
      // Layout example for index 0: "datasource.0.name", "datasource.0.datasource.prop.User",
      // "datasource.0.url.prop.host".
      t = "datasource." + i + '.';
      p.put(t + "name", derName);
      p.put(t + "datasource.classname", dspProps.getDataSourceClassName());
      if (dspProps.getRepositoryClassName() != null)
        p.put(t + "repository.classname", dspProps.getRepositoryClassName());

      copyPropertiesWithPrefix(dspProps.properties,
                               p,
                               t + "datasource.prop.");

      if (dspProps.extendedProperties != null)
        copyPropertiesWithPrefix(dspProps.extendedProperties,
                                 p,
                                 t + "extended.prop.");

      if (dspProps.urlProperties != null)
        copyPropertiesWithPrefix(dspProps.urlProperties,
                                 p,
                                 t + "url.prop.");

      i++;
    } // end: while (enum vals)....

    storeTypes(p);
  }

  /**
   * load - load all datasource properties from these properties
   *    - data source types are also loaded, if present
   */
  public void load(Properties p)
  {

    String zeroKey = "datasource";
    String t, curDerKey = "";
    Hashtable tmpDdrs = new Hashtable();

    Enumeration myKeysEnum = p.keys();

    while (myKeysEnum.hasMoreElements()) {
      String key = myKeysEnum.nextElement().toString();

      // Each connectionURL entry becomes its own JdbcDataSource registered under its URL.
      if (key.startsWith("connectionURL.")
          && !key.endsWith(".useExtendedProps")) {
        loadConnectionUrl(p, key);
        continue;
      }

      // entry not recognized
      if (!key.startsWith(zeroKey))
        continue;

      // prefix up to and including the data source index, e.g. "datasource.0."
      int i = key.indexOf(".", zeroKey.length() + 1) + 1;

      // Example: "datasource.3.url.prop.host" has its second dot at 12, giving i = 13 and the
      // prefix "datasource.3.". A key without that dot gives i = 0 and is skipped below.
      curDerKey = key.substring(0, i);

      if (i <= 0)
        continue;

      DataSourceRepositoryProperties newDdr = (DataSourceRepositoryProperties)tmpDdrs.get(curDerKey);

      if (newDdr == null) {
        newDdr = new DataSourceRepositoryProperties();
        tmpDdrs.put(curDerKey, newDdr);
      }

      // The property prefixes are tested first, and the classname keys before "name", because any
      // of these keys may end in "name".
      t = substringAfterLast(key, "datasource.prop.");

      if (t != null)
        newDdr.setProperty(t, p.getProperty(key));

      else if (key.endsWith("datasource.classname"))
        newDdr.setDataSourceClassName(p.getProperty(key));

      else if (key.endsWith("repository.classname"))
        newDdr.setRepositoryClassName(p.getProperty(key));

      else if ((t = substringAfterLast(key, "extended.prop.")) != null)
        newDdr.setExtendedProperty(t, p.getProperty(key));

      else if ((t = substringAfterLast(key, "url.prop.")) != null)
        newDdr.setUrlProperty(t, p.getProperty(key));

      else if (key.endsWith("name"))
        newDdr.setName(p.getProperty(key));
    }

    // register the collected data sources

    Enumeration dereNdx = tmpDdrs.keys();
    while (dereNdx.hasMoreElements()) {
      Object derNdx = dereNdx.nextElement();
      String derName = (String)derNdx.toString();

      DataSourceRepositoryProperties dsrp = (DataSourceRepositoryProperties)tmpDdrs.get(derName);
      Object cur = dsrp.getName();

      // Every index group needs a "name" entry; message 1 reports the missing key, such as
      // "datasource.3.name".
      if (cur == null)
        throw new DataSourceException(Res.bundle.format(1, (derName + "name")));

      ensureDataSourceClassName(dsrp, curDerKey);

      String rep = dsrp.getRepositoryClassName();

      if (rep != null)
        repositories.put(cur, rep);

      // Unlike addDataSource(String, DataSourceRepositoryProperties), loading replaces an existing
      // definition of the same name without error.
      dataSources.put(cur, dsrp);
    }

    // load any type definitions
    loadTypes(p);
  }

  /**
   * Scan key for a placeholder.
   * @param nextKey - String
   * @param suf - placeholder portion of key
   *
   * @return String - String after the last occurrence of suf in nextKey, null otherwise.
   */
  private String substringAfterLast(String nextKey, String suf)
  {
    int i = -1;
    // Example: "datasource.0.url.prop.host" with "url.prop." gives "host"; a key ending in suf
    // gives "".
    if ((i = nextKey.lastIndexOf(suf)) > -1)
      return nextKey.substring(i + suf.length(), nextKey.length());
    return null;
  }

  /**
   * getproperty from properties object
   *
   * @param p Properties
   * @param derKeyPrefix - prefix for error message
   * @param match - property key
   * @return String - the string for that key property, if it exists
   */
  private final String getRequiredProperty(Properties p, String derKeyPrefix, String match)
  {
    String ret = p.getProperty(match);
    // A missing key reports message 1 with the prefix added to the key.
    if (ret == null)
      throw new DataSourceException(Res.bundle.format(1, (derKeyPrefix + match)));

    return ret;
  }

  /**
   * Creates a JdbcDataSource from a connectionURL. property and adds it
   *   to this repository.
   *
   * @param p Properties
   * @param connectionUrl String
   */
  private final void loadConnectionUrl(Properties p, String connectionUrl)
  {

    // Expected form: "<url> <<driver>> {name=value,name=value}", each part preceded by one
    // separator character. Example: "jdbc:x:db <org.Drv> {username=bob,role=r}" gives url
    // "jdbc:x:db", driver "org.Drv", user "bob" and property role=r.
    String t = p.getProperty(connectionUrl);
    DataSourceRepositoryProperties dsp = new DataSourceRepositoryProperties();
    JdbcDataSource jds = new JdbcDataSource();
    // Starting from "" lets the length check below detect that no username has been taken yet.
    jds.setUser("");
    int rbdelims = 0,                 // number of ending } characters
        dse,                          // index of ending datasource url { }+ characters
        p0, p1,                       // scan positions for property names and values
        es;                           // end of the url and driver part
    // scan last delimiter for opening pair.
    FastStringBuffer fb = new FastStringBuffer(t);
    es = dse = fb.length() - 1;        // -1 for size offset

    // An empty value is handled here before charAt is reached, so charAt(-1) is never called.
    if ((es = fb.length()) <= 0 || fb.charAt(dse) != '}') {
      // no trailing property slug
    }
    else {
      // The number of trailing '}' characters is also the width of every delimiter run skipped
      // below.
      while (dse >= 0 && fb.charAt(dse) == '}') {
        dse--;
        rbdelims++;
      }

      FastStringBuffer scanStr = new FastStringBuffer('{', rbdelims);
      FastStringBuffer scanStr3 = new FastStringBuffer('=', rbdelims);
      FastStringBuffer scanStr4 = new FastStringBuffer(',', rbdelims);
      dse = fb.lastIndexOf(scanStr, dse);           // find begining of slug delimiter

      // With no opening run matching the closing one, nothing is registered for this entry.
      if (dse < 0)
         // syntax error in properties file..
         return; // return and don't load data sources

      FastStringBuffer newVal;
      p1 = dse;
      // es ends up on the separator before the opening delimiter, which bounds the driver part
      // below.
      es = dse - 1;
      p0 = p1 + rbdelims;

      while (p0 < fb.length()) { // stop before last set of delimiters...
        p1 = fb.indexOf(scanStr3, p0);
        newVal = fb.substring(p0, p1);
        p0 = p1 + rbdelims;
        p1 = fb.indexOf(scanStr4, p0);
        // The last pair has no comma and ends at the closing brace.
        if (p1 < 0)
          p1 = fb.indexOf(new FastStringBuffer("}"), p0);

        FastStringBuffer ca = fb.substring(p0, p1);
        p0 = p1 + rbdelims;

        // Only the first username pair sets the user; any later one is kept as an ordinary
        // property.
        if (newVal.toString().equalsIgnoreCase("username") && jds.getUser().length() == 0)
          jds.setUser(ca.toString());

        else {
          Properties props = (jds.getProperties() == null) ? new Properties() : jds.getProperties();
          props.put(newVal.toString().trim(), ca.toString().trim());
          jds.setProperties(props);
        }
      }
    }

    dse = t.lastIndexOf("<", es);

    // dse - 1 drops the separator before '<'; with no '<' the whole value, including any property
    // slug, becomes the URL.
    jds.setUrl((dse < 0) ? fb.toString(): fb.substring(0, dse - 1).toString().trim());
    // es - 1 drops the closing '>': with no slug es is the length, otherwise it is the separator
    // before '{'.
    jds.setDriver((dse < 0) ? "" : fb.substring(dse + 1, es - 1).toString().trim());

    String name = (String) jds.getUrl();
    jds.setDataSourceName(name);
    // Two connectionURL entries with the same URL make this throw the duplicate-name error.
    addDataSource(name, jds);
  }


  /**
   * Return the hashtable of data sources for enumeration
   * @return Hashtable
   */
  public Hashtable getDataSources()
  {
    // The result maps each name to itself and is a new table, so changing it does not affect the
    // repository.
    Hashtable list = new Hashtable();
    Enumeration keys = dataSources.keys();

    while (keys.hasMoreElements()) {
      Object name = keys.nextElement();
      list.put(name, name);
    }
    return list;
  }


  /**
   * Delete a data source.
   * @param name Name of the data source to remove
   */
  public void removeDataSource(String name)
  {
    // An unknown name reports message 0; the repositories table is not touched.
    if (dataSources.get(name) == null)
      throw new DataSourceException(Res.bundle.format(0, name));

    dataSources.remove(name);
  }

  /**
   * Register the given name and data source with the given repository.
   * @param repo DataSourceRepository that will handle the registration
   * @param name Name of the data source to be added
   * @param dsr DataSource object that was passed in
   */
  public void addDataSource(DataSourceRepository repo, String name, DataSource dsr)
  {
    // A null repository means this one.
    if (repo == null)
      repo = this;

    DataSourceRepositoryProperties props = new DataSourceRepositoryProperties();
    readSourceProperties(name, dsr, props);
    // These values override whatever readSourceProperties set, including the name.
    props.setDataSourceClassName(dsr.getClass().getName());
    props.setRepositoryClassName(repo.getClass().getName());
    props.setName(name);
    // An existing definition of the same name is replaced, and no repositories entry is made.
    dataSources.put(name, props);
  }

  // DataSourceRepository interface methods

  /**
   * Register the given name and data source with this repository.
   * @param name Name of the data source to be added
   * @param dsr DataSource object that was passed in
   */
  public void addDataSource(String name, DataSource dsr)
  {
    addDataSource(this, name, dsr);
  }

  /**
   * Get the DataSourceRepositoryProperties based on the passed in name
   * from this repository.
   * @param name Name of the data source whose properties should be retrieved
   * @return DataSourceRepositoryProperties containing the data source properties
   */
  public DataSourceRepositoryProperties getDataSourceProperties(String name)
  {
    return (DataSourceRepositoryProperties)dataSources.get(name);
  }

  /**
   * Get the DataSource based on the passed in name from this repository.
   * @param name Name of the data source to be instantiated
   * @return DataSource constructed from the named definition
   */
  public DataSource getDataSource(String name)
  {
    DataSourceRepositoryProperties props = (DataSourceRepositoryProperties)dataSources.get(name);
    // A definition whose repository is the ODBC one is handed on to it. The per-name entry holds
    // the repository, or its class name when the definition was loaded.
    Object repo = repositories.get(name);
    if (OdbcDataSourceRepository.class.getName().equals(repo))
      repo = getRepository((String)repo);
    if (repo instanceof OdbcDataSourceRepository)
      return ((OdbcDataSourceRepository)repo).getDataSource(props);
    return getDataSource(props);
  }

  /**
   * Ensures that the data source class name is not empty; if it is, use JdbcDataSource instead.
   * @param dsr DataSourceRepositoryProperties that function as the template, possibly with no class name
   * @param derKeyPrefix possible prefix from key values for exception messages
   */
  private void ensureDataSourceClassName(DataSourceRepositoryProperties dsr, String derKeyPrefix)
  {
    // Only null is replaced; an empty class name is kept.
    if (dsr.getDataSourceClassName() == null)
      dsr.setDataSourceClassName( ((jdbcDataSourceClass == null)?(jdbcDataSourceClass = classForName("com.borland.javax.sql.JdbcDataSource")):jdbcDataSourceClass).getName() );
  }

  /**
   * getRepository - return the repository for the class name passed in,
   *   creating and registering it if needed
   *
   * @param s String class name of the repository
   * @return DataSourceRepository for that name, or this repository if none
   */
  private final DataSourceRepository getRepository(String s)
  {
    DataSourceRepository retObj = null;
    // Null or empty names resolve to this repository; other classes are instantiated once and then
    // reused from the cache.
    if (s != null && s.length() > 0) {
      retObj = (DataSourceRepository)repositories.get(s);
      if (retObj == null) {
        retObj = (DataSourceRepository)newInstanceOf(s);
        repositories.put(s, retObj);
      }
    }
    if (retObj == null)
      return this;
    return retObj;
  }

  /**
   * newInstanceOf - creates a new instance of type based on passed in string
   *
   * @param s String for the type to create an instance of
   * @return Object that was instantiated
   */
  private final static Object newInstanceOf(String s)
  {
    try {
      // Requires a public no-argument constructor; any failure is passed to
      // DataSetException.throwExceptionChain.
      return Class.forName(s).newInstance();

    }
    catch (Exception e) {
      DataSetException.throwExceptionChain(e);
    }
    return null;
  }




  /**
   * Property key parts used for data source entries.
   */
  private String propertyKeys[] =
    { "name",
    "datasource.classname",
    "datasource.prop.",
    "extended.prop.",
    "url.prop.",
    "repository.classname",
    };

  /**
   * No-op.
   */
  public void close()
  {}
  public void open()
  {}

  /** Constructs an empty repository that is registered under its own class name.
   */
  public PropertyDataSourceRepository()
  {
    dataSources = new Hashtable();
    repositories = new Hashtable();
    // Self-registration makes getRepository of this class's name return this object rather than
    // create a second instance.
    repositories.put(this.getClass().getName(), this);
  }

}
