/*
 * Iterates over the method entries of a Vector and, for each entry, over its return value and
 * parameters, reporting names, type codes and nullability through reflection helpers. reset()
 * clears it, and hasMoreParams() loads entries as needed before each nextParam().
 */
package com.borland.datastore;

import com.borland.platform.system.PlatformUtil;

import java.lang.reflect.Method;
import java.util.Vector;

public class SqlMethodsInfo
{
  public boolean mayHaveNullValues()
  {
    Class clazz = paramIndex < 0 ? method.getReturnType() : PlatformUtil.getParameterType(method, (paramIndex + connectionArg));
    return clazz == null ? false : PlatformUtil.mayHaveNullValues(clazz);
  }
  
  public int getMethodIndex() 
  { 
    // After reset(), the first entry read is at index 2, which this reports as method 0.
    return entryIndex - 2; 
  }
  
  //
  // -1 denotes the return value of the method
  //
  public int getParamOrdinal() { return paramIndex; };
  
  public int getParamType() 
  { 
    if (paramIndex < 0)
    {
      // method return value
      if (PlatformUtil.isResultSetReturnValue(method))
        return 6;
      
      return 5;
    }
    else 
    {
      int typeCode = typeMapper.decodeType(signature.charAt(paramsOffset + paramIndex));
      
      if (typeCode < 32) // no flag bits set above the data type
        return 1;
      
      // method parameter
        
      if (PlatformUtil.isOutParameter(method, paramIndex, connectionArg))
        return 4;

      return 2;
    }
  };
  
  public String getParamName() 
  {
    if (paramIndex >= 0) 
      return PlatformUtil.getParameterName(method, paramIndex, connectionArg); 
    
    // return value is always named this
    return "RETURN_VALUE";
  }
  
  public int getParamDataType()
  {
    if (paramIndex < 0)
    {
      // method return value
      return returnDataType;
    }
    else
    {
      // The low five bits hold the data type; for example, 37 gives 5.
      return (typeMapper.decodeType(signature.charAt(paramsOffset + paramIndex)) & 0x1f);
    }
  }

  private void loadEntry()
  {
    signature = entries.elementAt(entryIndex).toString();
    method = typeMapper.getMethod(signature);
    // The character after the prefix holds the parameter count as an offset from '@', so 'C' means
    // 3; parameter type codes start after the last '@'.
    paramCount = signature.charAt(prefix.length() + 1) - '@';
    paramsOffset = signature.lastIndexOf('@') + 1;
    // When the first parameter is a connection, connectionArg shifts reflection lookups by one.
    connectionArg = ((paramCount > 0) && PlatformUtil.isConnectionType(method, 0)) ? 1 : 0;
    returnDataType = typeMapper.decodeType(typeMapper.getTypeCode(method.getReturnType(), true).charAt(0));
  }

  public void nextParam() { paramIndex++; }

  public boolean hasMoreParams()
  {
    if (entries == null) return false;
            
    while (((paramIndex + 1) >= paramCount))
    {
      if (++entryIndex < entries.size())
      {
        loadEntry();
        // paramIndex ends one below the first item, so the following nextParam() lands on -1 (the
        // return value) or on 0. An entry with no parameters and a returnDataType of at most 1
        // yields nothing and is skipped.
        paramIndex = returnDataType <= 1 ? 0 : -1; // start on 0, or on -1 to include the method return value
      }
      else
        return false;
      paramIndex--;
    }
        
    return true;
  }
  
  public void reset()
  {
    typeMapper = null;
    prefix = null;
    entries = null;
    signature = null;
    method = null;
    entryIndex = 1;
    paramIndex = 0;
    paramCount = 0;
  }
  
  String prefix;
  MethodRegistry typeMapper;
  Vector entries;
 
  private String signature;
  private Method method;
  private int entryIndex;
  private int paramIndex;
  private int paramCount;
  private int paramsOffset;
  private int connectionArg;
  private int returnDataType;
}
