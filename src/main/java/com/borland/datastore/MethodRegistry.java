/*
 * Maps SQL-callable names to public static Java methods found by reflection. The mapping is kept
 * in a stored table of name-to-definition rows and in an in-memory cache built from that table.
 * loadMethods fills the cache once, registering the two system utility classes and then every
 * table row. createMethod, removeMethod, updateObjectId and dropSchema change the table and then
 * patch or discard the cache to match. Each method is filed under a key of the form name@count,
 * class letters, @, type codes, and the keys of one name are kept sorted so findMethod can
 * binary-search them and fall back to a compatible overload. Lookups take a stream lock through
 * acquireLock and call loadMethods before reading the cache.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.platform.system.PlatformUtil;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

class MethodRegistry {
    /**
     * Class objects resolved lazily through classForName and reused once set.
     */
    static Class inputStreamClass;
    static Class dbUtilClass;
    static Class dbAdminClass;
    static Class objectClass;
    /**
     * A base name maps to a Vector whose slot 0 holds the object id (a Long, or null for -1),
     * whose slot 1 holds the authorization (an Integer, or null for 0), and whose later slots hold
     * the sorted signature keys. Each signature key maps to its Method, and a class object's name
     * maps to a Vector of its per-method Vectors. Null means not loaded, which makes loadMethods
     * rebuild the cache.
     */
    private transient Hashtable methodCache;
    /**
     * Maps a class name to its type-code string; created on the first getTypeCode call.
     */
    private transient Hashtable typeCodes;
    /**
     * Set only between openTable and closeTable, which clears it again.
     */
    private transient StorageDataSet methodTable;
    /**
     * Created on the first acquireLock under an active transaction log and reused afterwards;
     * lockDescriptor.flags records which lock bits are already held.
     */
    private transient ResultHandle lock;
    private transient DirEntry lockDescriptor;
    /**
     * Fully qualified names of the two system utility classes, set by the static initializer.
     */
    private static String dbAdminName;
    private static String dbUtilName;
    private static final String ADMIN_NAME = "DB_ADMIN";
    private static final String UTIL_NAME = "DB_UTIL";

    // Builds the lookup key "name@<count><type classes>@<type codes>" for the given parameter types.
    private final String encodeSignature(String objectName, byte[] paramTypes) {
        // The count is one character, 64 + n, so two arguments give 'B' and none gives '@'. Keys
        // of different arity therefore differ in that character and in length.
        int argCount = paramTypes.length;
        int nameLength = objectName.length() + 2;
        int sigLength = 0;
        if (paramTypes != null) {
            sigLength = 1 + 2 * argCount;
        }
        StringBuffer result = new StringBuffer(nameLength + sigLength);
        result.append(objectName);
        result.append('@');
        result.append((char)(64 + argCount));
        if (paramTypes != null) {
            int ix;
            for(ix = 0; ix < argCount; ++ix) {
                // Only the low five bits choose the class letter, so a flag in bit 32 does not
                // change it. Codes 0, 1 and 17 collapse to 'A', 18 becomes 'M', 13 and 14 keep
                // their own letters, and any other code up to 10 becomes 'H'. This follows
                // typeChar, which folds letters up to 'I' into 'H' and 'S' (18) into 'M'.
                int type = paramTypes[ix] & 31;
                switch(type) {
                    case 0:
                    case 1:
                    case 17:
                        type = 0;
                        break;
                    case 13:
                    case 14:
                        break;
                    case 18:
                        type = 12;
                        break;
                    default:
                        if (type <= 10) {
                            type = 7;
                        }
                }
                result.append((char)(65 + type));
            }
            result.append('@');
            // This half keeps the full code, so a flagged code becomes a lowercase letter. Codes 6
            // to 10 rotate by one (6 gives 'H', 10 gives 'G') and 17 gives 'A'. Example: name
            // "S.F" with codes {4, 10} yields "S.F@BHH@EG".
            for(ix = 0; ix < argCount; ++ix) {
                int type = paramTypes[ix];
                if (type >= 6 && type <= 10) {
                    type = 6 + type % 5;
                }
                if (type == 17) {
                    type = 0;
                }
                result.append((char)(65 + type));
            }
        }
        return result.toString();
    }

    private final String buildMethodKey(String objectName, Method method, boolean withName) {
        // Produces the same layout as encodeSignature but from a reflected method, so findMethod
        // can look a key up directly by a call signature. A leading connection parameter is left
        // out of the count and the letters; findMethod later detects it from the extra parameter.
        // withName inserts ".method" after the object name, for class objects that hold many
        // method names.
        int totalParams = PlatformUtil.getParameterCount(method);
        boolean leadingConnection = totalParams > 0 && PlatformUtil.isConnectionType(method, 0);
        int keyLength = objectName.length() + 2 + 1 + 2 * (totalParams - (leadingConnection ? 1 : 0));
        if (withName) {
            keyLength += method.getName().length() + 1;
        }
        StringBuffer key = new StringBuffer(keyLength);
        key.append(objectName);
        if (withName) {
            key.append('.');
            key.append(method.getName());
        }
        key.append('@');
        key.append((char)(64 + totalParams - (leadingConnection ? 1 : 0)));
        for(int ix = (leadingConnection ? 1 : 0); ix < totalParams; ++ix) {
            key.append(typeChar(PlatformUtil.getParameterType(method, ix), false));
        }
        key.append('@');
        for(int ix = (leadingConnection ? 1 : 0); ix < totalParams; ++ix) {
            key.append(getTypeCode(PlatformUtil.getParameterType(method, ix), false));
        }
        return key.toString();
    }

    private final char typeChar(Class type, boolean isResultType) {
        // Clearing bit 0x20 makes a lowercase code act as uppercase; every letter up to 'I' then
        // becomes 'H', 'S' becomes 'M', and other letters pass through. Example: 'e' clears to 'E'
        // and then falls to 'H'.
        int code = getTypeCode(type, isResultType).charAt(0) & -33;
        if (code <= 73) {
            code = 72;
        } else if (code == 83) {
            code = 77;
        }
        return (char)code;
    }

    final String getTypeCode(Class type, boolean isResultType) {
        // An unknown type gets 'Z', which findMethod treats as accepting any argument. For a
        // result type, an InputStream or subclass is reported as 'M' and void as 'B' before that
        // fallback applies.
        if (typeCodes == null) {
            typeCodes = TypeCodeMap.createTypeCodes();
        }
        Object result = typeCodes.get(type.getName());
        if (result != null) {
            return result.toString();
        } else if (isResultType) {
            Class streamType = MethodRegistry.inputStreamClass == null ? (MethodRegistry.inputStreamClass = classForName("java.io.InputStream")) : MethodRegistry.inputStreamClass;
            if (streamType.isAssignableFrom(type)) {
                return String.valueOf((char)'M');
            } else {
                return type.getName().equals(Void.TYPE.getName()) ? String.valueOf((char)'B') : String.valueOf((char)'Z');
            }
        } else {
            return String.valueOf((char)'Z');
        }
    }

    final byte decodeType(char typeChar) {
        // The low five bits of the letter minus 65 pick the type, and a bit above them (a
        // lowercase letter) is added back as 32. 'A' and 'Z' give 17, and 'G', 'H' and 'I' give
        // 10, 6 and 7, reversing encodeSignature's mapping for those three letters. Example: 'G'
        // gives 10 and 'g' gives 42.
        int val = typeChar - 65;
        int type = val & 31;
        boolean signed = val != type;
        switch(type) {
            case 0:
            case 25:
                type = 17;
                break;
            case 6:
                type = 10;
                break;
            case 7:
                type = 6;
                break;
            case 8:
                type = 7;
        }
        if (signed) {
            type += 32;
        }
        return (byte)type;
    }

    private final boolean checkOverload(DataStoreConnection connection, String objectName, String sig, Method method, Vector vector, int index, boolean errorOnMismatch) {
        // The new key is compared with the key at the insertion point and with the one before it,
        // since findInsertIndex can place a key on either side of an equal one. Two keys clash
        // only if they have the same length and agree up to the last '@', meaning the same name,
        // count and class letters.
        int ix = sig.lastIndexOf('@');
        String candidate = null;
        if (index < vector.size()) {
            candidate = vector.elementAt(index).toString();
        }
        if (candidate == null || sig.length() != candidate.length() || !sig.regionMatches(0, candidate, 0, ix)) {
            candidate = null;
            // index > 2 keeps the fallback inside the key slots, which start at 2.
            if (index > 2) {
                candidate = vector.elementAt(index - 1).toString();
            }
            if (candidate == null || sig.length() != candidate.length() || !sig.regionMatches(0, candidate, 0, ix)) {
                return true;
            }
        }
        Method existingMethod = (Method)methodCache.get(candidate);
        // A clashing pair is rejected when the return class letters differ, or when at any code
        // position either letter is lowercase and the two letters differ.
        boolean invalid = typeChar(method.getReturnType(), true) != typeChar(existingMethod.getReturnType(), true);
        for(ix = ix + 1; ix < sig.length(); ++ix) {
            char newChar = sig.charAt(ix);
            char oldChar = candidate.charAt(ix);
            if (newChar >= 'a' ? newChar != oldChar : oldChar >= 'a') {
                invalid = true;
                break;
            }
        }
        // A false result makes registerMethod stop adding methods and remove this object's cache
        // entries.
        if (invalid) {
            if (errorOnMismatch) {
                DataStoreException.raiseObjectPairError(connection, objectName, (Object)PlatformUtil.toString(method), (Object)PlatformUtil.toString(existingMethod));
            }
            return false;
        } else {
            return true;
        }
    }

    private final void registerMethod(DataStoreConnection connection, String objectName, String className, boolean isClass, long objectId, int methodAuth, boolean errorOnConflict) {
        // For a single-method object, className ends with the method name after its last dot, and
        // only public static methods of that name are taken. For a class object, every public
        // static method is taken and keyed with its own name. Each key goes into the per-name
        // Vector at its sorted position.
        String methodName = stripPackage(className, isClass);
        Class theClass = loadClassFor(connection, objectName, className, isClass, errorOnConflict);
        boolean canReturn = true;
        if (theClass != null) {
            try {
                Long objId = objectId == -1L ? null : new Long(objectId);
                Integer methodAuth2 = methodAuth == 0 ? null : new Integer(methodAuth);
                Hashtable classMethods = isClass ? new Hashtable() : null;
                Vector nameVector = isClass ? new Vector() : null;
                // Declared outside the loop: for a single-method object one Vector collects every
                // overload, while for a class it is fetched per method name from classMethods.
                Vector methodVector = null;
                Method[] methods = theClass.getMethods();
                for(int i = 0; i < methods.length; ++i) {
                    Method method = methods[i];
                    if (PlatformUtil.isPublicStatic(method)) {
                        if (isClass || methodName.equals(method.getName())) {
                            String key = buildMethodKey(objectName, method, isClass);
                            // The base key is everything before the first '@': the object name, or
                            // object.method for a class object.
                            String baseKey = key.substring(0, key.indexOf(64));
                            if (isClass) {
                                methodVector = (Vector)classMethods.get(method.getName());
                            }
                            if (methodVector == null) {
                                methodVector = new Vector();
                                methodVector.addElement(objId);
                                methodVector.addElement(methodAuth2);
                                methodCache.put(baseKey, methodVector);
                                if (isClass) {
                                    classMethods.put(method.getName(), methodVector);
                                    nameVector.addElement(methodVector);
                                    // nameVector is put in the cache once; later per-method
                                    // Vectors are added to the same instance, so the cached entry
                                    // sees them.
                                    if (nameVector.size() <= 1) {
                                        methodCache.put(objectName, nameVector);
                                    }
                                }
                            }
                            // Slot 2 is the first key slot, so a Vector holding only the id and
                            // authorization needs no search or overload check.
                            int insIx = 2;
                            if (methodVector.size() > 2) {
                                insIx = findInsertIndex(key, methodVector);
                                // canReturn is cleared before checkOverload runs, so if
                                // checkOverload raises, the finally block still removes the partly
                                // registered entries.
                                canReturn = false;
                                if (!(canReturn = checkOverload(connection, objectName, key, method, methodVector, insIx, errorOnConflict))) {
                                    break;
                                }
                            }
                            methodVector.insertElementAt(key, insIx);
                            methodCache.put(key, method);
                        }
                    }
                }
                // A null methodVector here means no public static method matched. That is raised
                // only when errorOnConflict is set, as createMethod does; loadMethods passes false
                // and skips such rows.
                if (methodVector == null && errorOnConflict) {
                    DataStoreException.raiseConnectionPairError(connection, objectName, className);
                }
            } finally {
                if (!canReturn) {
                    removeEntries(objectName, isClass);
                }
            }
        }
    }

    private final String stripPackage(String className, boolean isClass) {
        // Example: "pkg.Util.f" yields "f". A class object has no single method name, so it gets
        // null.
        if (isClass) {
            return null;
        } else {
            int ix = className.lastIndexOf(46);
            return ix < 0 ? className : className.substring(ix + 1);
        }
    }

    private final Class loadClassFor(DataStoreConnection connection, String objectName, String className, boolean isClass, boolean errorOnFailure) {
        // For a single-method object, the class is the definition minus its last dotted segment,
        // and a definition without a dot is looked up on java.lang.Object. Example: "pkg.Util.f"
        // loads "pkg.Util".
        String baseClass = className;
        if (!isClass) {
            int ix = className.lastIndexOf(46);
            if (ix < 0) {
                Class objectClass = MethodRegistry.objectClass == null ? (MethodRegistry.objectClass = classForName("java.lang.Object")) : MethodRegistry.objectClass;
                baseClass = objectClass.getName();
            } else {
                baseClass = className.substring(0, ix);
            }
        }
        Class result = PlatformUtil.loadClass(this, baseClass, null);
        if (result == null && errorOnFailure) {
            // The load is repeated with a message array only after a failure, to fetch the error
            // text for the raised error.
            String[] errorMsg = new String[1];
            PlatformUtil.loadClass(this, baseClass, errorMsg);
            if (errorMsg[0] == null) {
                DataStoreException.raiseConnectionPairMessage(connection, objectName, baseClass);
            } else {
                DataStoreException.raiseConnectionTripleError(connection, objectName, baseClass, errorMsg[0]);
            }
        }
        return result;
    }

    private final int findInsertIndex(String sig, Vector vector) {
        // Binary search over the key slots from index 2. Example: with keys "a", "c", "e" in slots
        // 2 to 4 and sig "d", mid 3 ("c") moves lo to 4, the compare with "e" is negative, and 4
        // is returned. With an equal key present, the result can be that key's slot or the one
        // after it; sig "c" here returns 4, and a Vector without keys returns 2.
        int lo = 2;
        int hi = vector.size();
        int diff = 0;
        while(hi - lo > 1) {
            int mid = hi + lo >> 1;
            diff = this.compareSignatures(sig, vector.elementAt(mid).toString());
            if (diff < 0) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        if (lo < vector.size()) {
            diff = this.compareSignatures(sig, vector.elementAt(lo).toString());
            if (diff <= 0) {
                hi = lo;
            }
        }
        return hi;
    }

    private final int compareSignatures(String left, String right) {
        // Orders character by character, with a shorter prefix sorting first; callers use only the
        // sign.
        int leftLen = left.length();
        int rightLen = right.length();
        int len = leftLen > rightLen ? rightLen : leftLen;
        for(int ix = 0; ix < len; ++ix) {
            int diff = left.charAt(ix) - right.charAt(ix);
            if (diff != 0) {
                return diff;
            }
        }
        if (leftLen == rightLen) {
            return 0;
        } else {
            return leftLen > rightLen ? 1 : -1;
        }
    }

    // Falls back to the nearest registered overload whose parameter types accept the given ones.
    private final Method findMethod(String baseKey, String sig, boolean isConstructor, byte[] subtypeCodes, SqlObjInfo objInfo) {
        // The Vector under baseKey supplies the object id and authorization even when no overload
        // fits. Flag 2 marks a name with more than one overload.
        Object result = methodCache.get(baseKey);
        if (result == null) {
            return null;
        } else {
            Vector methodNames = (Vector)result;
            Object objectId = methodNames.elementAt(0);
            Object methodAuth = methodNames.elementAt(1);
            objInfo.objectId = objectId == null ? -1L : ((Long)objectId).longValue();
            objInfo.methodAuthorization = methodAuth == null ? 0 : ((Integer)methodAuth).intValue();
            objInfo.methodFlags = methodNames.size() > 3 ? 2 : 0;
            Object methodObj = methodCache.get(sig);
            Method method;
            if (methodObj != null) {
                method = (Method)methodObj;
                objInfo.methodReturnType = decodeType(getTypeCode(method.getReturnType(), true).charAt(0));
                // One parameter more than the call supplies means the method takes the leading
                // connection argument, which flag 1 records.
                if (PlatformUtil.getParameterCount(method) == subtypeCodes.length + 1) {
                    objInfo.methodFlags |= 1;
                }
                return method;
            } else {
                // The scan starts at sig's sorted position and continues while keys have sig's
                // length. All keys here share baseKey, so equal length means the same argument
                // count.
                int startIx = this.findInsertIndex(sig, methodNames);
                if (startIx >= methodNames.size()) {
                    return null;
                } else {
                    // nameLen is the index of the first class letter, just past '@' and the count
                    // letter.
                    int nameLen = baseKey.length() + 2;
                    int typeOffset = sig.lastIndexOf('@') + 1;
                    int typeLen = subtypeCodes.length;
                    for(String match = methodNames.elementAt(startIx).toString(); sig.length() == match.length(); match = methodNames.elementAt(startIx).toString()) {
                        boolean matches = true;
                        for(int offset = 0; offset < typeLen; ++offset) {
                            char c1 = sig.charAt(nameLen + offset);
                            char c2 = sig.charAt(typeOffset + offset);
                            char c3 = match.charAt(nameLen + offset);
                            char c4 = match.charAt(typeOffset + offset);
                            char c42 = (char)(c4 | ' ');
                            // A position is a mismatch when the class letters differ, when the
                            // call's code letter is above the registered one, or when it equals
                            // the registered letter with bit 0x20 set. A mismatch is still
                            // accepted when the call's class is 'A' or the registered class is
                            // 'Z'.
                            if (c1 != c3 || c2 > c4 || c2 == c42) {
                                if (c1 == 'A' || c3 == 'Z') {
                                    continue;
                                }
                                matches = false;
                                break;
                            }
                        }
                        if (matches) {
                            method = (Method)methodCache.get(match);
                            // On a fit, the caller's subtypeCodes array is overwritten with the
                            // chosen overload's decoded parameter types.
                            for(int i = 0; i < subtypeCodes.length; ++i) {
                                subtypeCodes[i] = this.decodeType(match.charAt(typeOffset + i));
                            }
                            objInfo.methodReturnType = decodeType(getTypeCode(method.getReturnType(), true).charAt(0));
                            if (PlatformUtil.getParameterCount(method) == subtypeCodes.length + 1) {
                                objInfo.methodFlags |= 1;
                            }
                            return method;
                        }
                        ++startIx;
                        if (startIx >= methodNames.size()) {
                            return null;
                        }
                    }
                    return null;
                }
            }
        }
    }

    /**
     * Deletes every table row of the schema and drops each row's object when its id is not -1.
     * Unless cascade is Boolean.TRUE, the first object found is passed to raiseConnectionWarning.
     */
    final void dropSchema(DataStoreConnection connection, String schema, Boolean cascade) {
        this.acquireLock(connection, false);

        try {
            this.openTable(connection);
            ReadWriteRow searchRow = new DataRow(methodTable, new String[]{"SCHEMA"});
            searchRow.setString("SCHEMA", schema);
            boolean found = methodTable.locate(searchRow, 32);
            if (found) {
                if (cascade != Boolean.TRUE) {
                    DataStoreException.raiseConnectionWarning(connection, connection.getSchemaStoreName(methodTable.getString("SCHEMA"), methodTable.getString("NAME")));
                }

                // Clearing the cache makes the next loadMethods rebuild it from the table instead
                // of purging entries one by one.
                methodCache = null;
            }

            while (found) {
                long objectId = methodTable.getLong("OBJECT_ID");
                methodTable.deleteRow();
                if (objectId != -1L) {
                    connection.owner.objectManager.dropObject(connection, objectId);
                }

                // The row under the cursor after deleteRow is checked first; a new search runs
                // only when that row belongs to another schema.
                if (!schema.equals(methodTable.getString("SCHEMA"))) {
                    found = methodTable.locate(searchRow, 2);
                }
            }
        } finally {
            this.closeTable();
        }

    }

    final boolean updateObjectId(DataStoreConnection connection, String objectName, long objectId) {
        String schema = connection.owner.schemaOf(objectName);
        // The name is taken to start two characters past the schema's length.
        String className = schema != null ? objectName.substring(schema.length() + 2) : objectName;
        this.acquireLock(connection, false);

        boolean isClass;
        try {
            this.openTable(connection);
            ReadWriteRow rrow = new DataRow(methodTable, new String[]{"SCHEMA", "NAME"});
            rrow.setString("SCHEMA", schema);
            rrow.setString("NAME", className);
            if (methodTable.locate(rrow, 32)) {
                methodTable.setLong("OBJECT_ID", objectId);
            } else {
                DataStoreException.raiseConnectionFlagError(connection, objectName);
            }

            // Writing the new id into slot 0 of the cached Vector lets a loaded cache report it
            // without a reload.
            if (methodCache != null) {
                Vector methodNames = (Vector)methodCache.get(objectName);
                if (methodNames != null) {
                    methodNames.setElementAt(new Long(objectId), 0);
                }
            }

            isClass = methodTable.getBoolean("IS_CLASS");
        } finally {
            this.closeTable();
        }

        return isClass;
    }

    private final void removeEntries(String objectName, boolean isClass) {
        // Undoes registerMethod for one object. A single-method object's Vector sits under its own
        // name. A class object's name maps to per-method Vectors, whose base names are recovered
        // from their first key in slot 2.
        Object result = methodCache.get(objectName);
        if (result != null) {
            if (!isClass) {
                this.removeVectorEntries(objectName, (Vector)result);
            } else {
                Vector methodNames = (Vector)result;

                for(int ix = 0; ix < methodNames.size(); ++ix) {
                    Vector method = (Vector)methodNames.elementAt(ix);
                    String key = method.elementAt(2).toString();
                    this.removeVectorEntries(key.substring(0, key.indexOf(64)), method);
                }

                methodCache.remove(objectName);
            }

        }
    }

    private final void removeVectorEntries(String methodName, Vector vector) {
        int ix;
        String key;
        // Slots 0 and 1 hold the id and authorization, so keys start at 2.
        for(ix = 2; ix < vector.size(); ++ix) {
            key = vector.elementAt(ix).toString();
            methodCache.remove(key);
        }

        methodCache.remove(methodName);
    }

    final void dropSchemaColumns(DataStoreConnection connection, int rights) {
        this.openTable(connection);
        boolean found;
        try {
            // Runs only when the connection does not use schemas but the table still has the
            // SCHEMA column. Class rows are deleted, because the schema-less path in loadMethods
            // treats every row as a single method. The four columns that only schema mode writes
            // are then dropped while the table is closed, and the table is reopened and
            // restructured if needed.
            if (!connection.isSchemaUsed() && methodTable.hasColumn("SCHEMA") != null) {
                ReadWriteRow searchRow = new DataRow(methodTable, "IS_CLASS");
                searchRow.setBoolean("IS_CLASS", true);

                found = methodTable.locate(searchRow, 32);
                while (found) {
                    methodTable.deleteRow();
                    // After a delete, deletion continues while the current row is still a class
                    // row; otherwise the saved criteria are searched again.
                    found = methodTable.inBounds() && methodTable.getBoolean("IS_CLASS");
                    if (!found) {
                        found = methodTable.locate(searchRow, 2);
                    }
                }

                methodTable.close();
                methodTable.dropColumn("SCHEMA");
                methodTable.dropColumn("IS_CLASS");
                methodTable.dropColumn("OBJECT_ID");
                methodTable.dropColumn("AUTHORIZATION");
                methodTable.open();
                if (methodTable.getNeedsRestructure()) {
                    methodTable.restructure();
                }

            }
        } finally {
            this.closeTable();
        }

    }

    final void assignDefaultSchema(DataStoreConnection connection, int rights) {
        this.openTable(connection);

        try {
            // Walks every row, creates an object for its name, and stamps the row with schema
            // DEFAULT_SCHEMA and that object's id, filling the columns schema mode reads.
            methodTable.first();
            boolean isClass = false;
            long classId = -1L;

            while(methodTable.inBounds()) {
                String objectName = connection.getSchemaStoreName(methodTable.getString("NAME"));
                long objectId = connection.owner.objectManager.createObject(connection, objectName, false);
                methodTable.setString("SCHEMA", "DEFAULT_SCHEMA");
                methodTable.setLong("OBJECT_ID", objectId);
                methodTable.next();
            }
        } finally {
            this.closeTable();
        }

    }

    private final void deleteEntry(DataStoreConnection connection, String schema, String objectName, boolean isClass, SqlObjInfo objInfo) {
        try {
            // With objInfo null, the located row and its object are removed. With objInfo given,
            // nothing is deleted and only the row's object id is reported. Without schemas, rows
            // match by NAME alone and no id is read, so -1 is reported.
            if (schema == null && connection.isSchemaUsed()) {
                schema = connection.getSchemaNameOf(null, objectName);
            }

            this.openTable(connection);
            ReadWriteRow rrow = null;
            if (!connection.isSchemaUsed()) {
                rrow = new DataRow(this.methodTable, new String[]{"NAME"});
            } else {
                rrow = new DataRow(this.methodTable, new String[]{"SCHEMA", "NAME", "IS_CLASS"});
                rrow.setString("SCHEMA", schema);
                rrow.setBoolean("IS_CLASS", isClass);
            }

            rrow.setString("NAME", objectName);
            long objectId = -1L;
            if (this.methodTable.locate(rrow, 32)) {
                if (connection.isSchemaUsed()) {
                    objectId = this.methodTable.getLong("OBJECT_ID");
                }

                if (objInfo == null) {
                    this.methodTable.deleteRow();
                    if (objectId != -1L) {
                        connection.owner.objectManager.dropObject(connection, objectId);
                    }
                } else {
                    objInfo.objectId = objectId;
                }
            } else {
                DataStoreException.raiseConnectionFlagError(connection, connection.getSchemaStoreName(schema, objectName));
            }
        } finally {
            this.closeTable();
        }

    }

    private final synchronized void insertEntry(DataStoreConnection connection, String schema, String objectName, String className, boolean isClass, long objectId, int methodAuth) {
        try {
            if (schema == null && connection.isSchemaUsed()) {
                schema = connection.getSchemaNameOf(null, objectName);
            }

            this.openTable(connection);
            this.methodTable.insertRow(false);
            // SCHEMA, IS_CLASS, OBJECT_ID and AUTHORIZATION are written only in schema mode,
            // matching what loadMethods reads back.
            if (connection.isSchemaUsed()) {
                this.methodTable.setString("SCHEMA", schema);
            }

            this.methodTable.setString("NAME", objectName);
            this.methodTable.setString("DEFINITION", className);
            if (connection.isSchemaUsed()) {
                this.methodTable.setBoolean("IS_CLASS", isClass);
                this.methodTable.setLong("OBJECT_ID", objectId);
                this.methodTable.setInt("AUTHORIZATION", methodAuth);
            }

            this.methodTable.post();
        } finally {
            this.closeTable();
        }

    }

    private final synchronized void loadMethods(DataStoreConnection connection) {
        // Runs only while the cache is null. The two system utility classes are registered first
        // under SYS names, then each table row, all with error raising turned off. Without schemas
        // the rows carry no class flag, id or authorization, so false, -1 and 0 are used for every
        // row.
        if (this.methodCache == null) {
            this.methodCache = new Hashtable();
            boolean isClass = false;
            long objectId = -1L;
            int methodAuth = 0;
            this.registerMethod(connection, connection.getSchemaStoreName("SYS", "DB_UTIL"), MethodRegistry.dbUtilName, true, -1L, 0, false);
            this.registerMethod(connection, connection.getSchemaStoreName("SYS", "DB_ADMIN"), MethodRegistry.dbAdminName, true, -1L, 0, false);

            try {
                this.openTable(connection);

                while(this.methodTable.inBounds()) {
                    String objectName = null;
                    String className = null;
                    if (connection.isSchemaUsed()) {
                        objectName = connection.getSchemaStoreName(this.methodTable.getString("SCHEMA"), this.methodTable.getString("NAME"));
                        className = this.methodTable.getString("DEFINITION");
                        objectId = this.methodTable.getLong("OBJECT_ID");
                        isClass = this.methodTable.getBoolean("IS_CLASS");
                        methodAuth = this.methodTable.getInt("AUTHORIZATION");
                    } else {
                        objectName = this.methodTable.getString("NAME");
                        className = this.methodTable.getString("DEFINITION");
                    }

                    this.registerMethod(connection, objectName, className, isClass, objectId, methodAuth, false);
                    this.methodTable.next();
                }
            } catch (DataSetException e) {
                // A failed read drops the half-built cache so the next call starts over.
                this.methodCache = null;
                throw e;
            } finally {
                this.closeTable();
            }

        }
    }

    private final void closeTable() {
        if (this.methodTable != null) {
            this.methodTable.close();
        }

        this.methodTable = null;
    }

    private final void openTable(DataStoreConnection connection) {
        // Every caller in this class closes the table in a finally block through closeTable, since
        // methodTable is one shared field.
        this.methodTable = SqlHelp.openMethodTable(connection);
    }

    final Method getMethod(String objectName) {
        // Expects a signature key and a cache already filled by loadMethods.
        return (Method)this.methodCache.get(objectName);
    }

    final byte[][] getParameterCodes(DataStoreConnection connection, String schema, String objectName) {
        // Returns one array per overload, in the same slots as the cache Vector, so slots 0 and 1
        // stay null. Each array holds the decoded parameter types followed by the return type.
        this.acquireLock(connection, true);
        this.loadMethods(connection);
        String result = connection.getSchemaStoreName(schema, objectName);
        Object methodNames = this.methodCache.get(result);
        if (methodNames == null) {
            return null;
        } else {
            Vector names = (Vector)methodNames;
            byte[][] resultCodes = new byte[names.size()][];

            for(int ix = 2; ix < names.size(); ++ix) {
                String key = names.elementAt(ix).toString();
                // The count letter sits right after the name and '@'. Example: key "S.F@BHH@EG"
                // under name "S.F" reads 'B', so two parameters plus a return slot give length 3,
                // and the codes decode to 4 and 10.
                byte[] paramCodes = new byte[key.charAt(result.length() + 1) - 64 + 1];
                int typeOffset = key.lastIndexOf('@') + 1;

                for(int param = 0; param < paramCodes.length - 1; ++param) {
                    paramCodes[param] = this.decodeType(key.charAt(typeOffset + param));
                }

                Method method = (Method)this.methodCache.get(key);
                paramCodes[paramCodes.length - 1] = this.decodeType(String.valueOf(this.getTypeCode(method.getReturnType(), true)).charAt(0));
                resultCodes[ix] = paramCodes;
            }

            return resultCodes;
        }
    }

    final void lookupMethods(DataStoreConnection connection, String schema, String sysObjectName, String objectName, SqlMethodsInfo methods) {
        this.acquireLock(connection, true);
        this.loadMethods(connection);
        Object methodNames = null;
        String result = null;
        // With only a schema, schema.objectName is tried. Otherwise the order is:
        // sysObjectName.objectName; then objectName under sysObjectName or schema when one of
        // those is null; then the SYS copy when schema is null and sysObjectName names a system
        // utility class. The entries found, possibly null, go to methods with the last name tried.
        if (sysObjectName == null && schema != null) {
            result = connection.getSchemaStoreName(schema, objectName);
            methodNames = this.methodCache.get(result);
        } else {
            if (sysObjectName != null) {
                result = connection.getSchemaStoreName(schema, String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(sysObjectName)))).append('.').append(objectName))));
                methodNames = this.methodCache.get(result);
            }

            if (methodNames == null && (sysObjectName == null || schema == null)) {
                result = connection.getSchemaStoreName(sysObjectName != null ? sysObjectName : schema, objectName);
                methodNames = this.methodCache.get(result);
            }

            if (methodNames == null && schema == null && isSystemClass(sysObjectName)) {
                result = connection.getSchemaStoreName("SYS", String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(sysObjectName)))).append('.').append(objectName))));
                methodNames = this.methodCache.get(result);
            }
        }

        methods.reset();
        methods.typeMapper = this;
        methods.prefix = result;
        methods.entries = (Vector)methodNames;
    }

    final Vector getMethodNames(DataStoreConnection connection, String schema, String objectName) {
        this.acquireLock(connection, true);
        this.loadMethods(connection);
        // For a class object, lists each method's qualified base name, taken from the first key of
        // its per-method Vector; unknown or empty names give null.
        String prefix = connection.getSchemaStoreName(schema, objectName);
        Object methodNames = this.methodCache.get(prefix);
        if (methodNames == null) {
            return null;
        } else {
            Vector methods = (Vector)methodNames;
            if (methods.size() == 0) {
                return null;
            } else {
                Vector result = new Vector(methods.size());

                for(int ix = 0; ix < methods.size(); ++ix) {
                    Vector method = (Vector)methods.elementAt(ix);
                    String key = method.elementAt(2).toString();
                    result.addElement(key.substring(0, key.indexOf(64)));
                }

                return result;
            }
        }
    }

    final Method resolveMethod(DataStoreConnection connection, String schema, String sysObjectName, String sysClassName, String objectName, boolean isConstructor, byte[] subtypeCodes, SqlObjInfo objInfo) {
        this.acquireLock(connection, true);
        this.loadMethods(connection);
        // Up to three qualified names are tried, stopping at the first findMethod hit, each with a
        // call signature built from subtypeCodes. Example: with sysClassName "DB_UTIL" and schema
        // and sysObjectName null, the tries are (null, "DB_UTIL.f"), then ("DB_UTIL", "f"), then
        // ("SYS", "DB_UTIL.f"). Flag 4 marks the class-qualified hit, and 12 adds bit 8 for the
        // SYS hit.
        if (sysClassName != null) {
            String fullName = connection.getSchemaStoreName(sysObjectName != null ? sysObjectName : schema, sysClassName + '.' + objectName);
            String baseName = this.encodeSignature(fullName, subtypeCodes);
            Method result = this.findMethod(fullName, baseName, isConstructor, subtypeCodes, objInfo);
            if (result != null) {
                // findMethod sets the flags afresh once it finds the base name, so these bits add
                // to the successful try's flags only.
                objInfo.methodFlags |= 4;
                return result;
            }
        }

        if (sysClassName == null || sysObjectName == null) {
            String fullName = connection.getSchemaStoreName(sysClassName != null ? sysClassName : (sysObjectName != null ? sysObjectName : schema), objectName);
            String baseName = this.encodeSignature(fullName, subtypeCodes);
            Method result = this.findMethod(fullName, baseName, isConstructor, subtypeCodes, objInfo);
            if (result != null) {
                return result;
            }
        }

        if (sysObjectName == null && isSystemClass(sysClassName)) {
            String fullName = connection.getSchemaStoreName("SYS", String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(sysClassName)))).append('.').append(objectName))));
            String baseName = this.encodeSignature(fullName, subtypeCodes);
            Method result = this.findMethod(fullName, baseName, isConstructor, subtypeCodes, objInfo);
            if (result != null) {
                objInfo.methodFlags |= 12;
                return result;
            }
        }

        return null;
    }

    private final boolean isSystemClass(String objectName) {
        return objectName != null && (objectName.equals("DB_UTIL") || objectName.equals("DB_ADMIN"));
    }

    final synchronized void removeMethod(DataStoreConnection connection, String schema, String objectName, boolean isClass, SqlObjInfo objInfo) {
        this.acquireLock(connection, false);
        // Cache entries are purged only when the cache is loaded and a real delete is requested.
        if (this.methodCache != null && objInfo == null) {
            String result = connection.getSchemaStoreName(schema, objectName);
            this.deleteEntry(connection, schema, objectName, isClass, (SqlObjInfo)null);
            this.removeEntries(result, isClass);
        } else {
            this.deleteEntry(connection, schema, objectName, isClass, objInfo);
        }

    }

    final synchronized void createMethod(DataStoreConnection connection, String schema, String objectName, String classDesc, boolean defineClass, String auth) {
        // The name is validated and checked against the loaded cache, and the authorization user
        // is resolved and checked. Then the object is created, the creator is granted, the
        // definition is registered with error raising on, and only then is the table row inserted.
        String result = connection.getSchemaStoreName(schema, objectName);
        connection.owner.validateNewName(connection, result);
        this.acquireLock(connection, false);
        this.loadMethods(connection);
        if (this.methodCache.get(result) != null) {
            DataStoreException.raiseConnectionStateError(connection, result);
        }

        int authId = 0;
        if (auth != null) {
            authId = connection.dataStore.findUserId(auth);
            if (authId == 0) {
                // A zero id from findUserId is raised with code 147.
                DataStoreException.raiseCodedError(147, auth);
            }

            // Without rights bit 2, a role named as authorization goes through checkRole, and any
            // other user must be the caller.
            if ((connection.getRights() & 2) == 0) {
                if (DataStore.isRole(authId)) {
                    connection.owner.objectManager.checkRole(connection, authId, true);
                } else if (authId != connection.getUserId()) {
                    DataStoreException.insufficientPrivileges();
                }
            }
        }

        long objectId = connection.owner.objectManager.createObject(connection, result, defineClass);
        connection.owner.security.grantCreator(connection, objectId, 2);
        this.registerMethod(connection, result, classDesc, defineClass, objectId, authId, true);
        this.insertEntry(connection, schema, objectName, classDesc, defineClass, objectId, authId);
    }

    // Re-acquires the stream lock only when the requested mode adds bits above the low 16.
    private final void acquireLock(DataStoreConnection connection, boolean readOnly) {
        // Does nothing unless the transaction log is active. Locking on the connection serializes
        // the lazy creation of the shared lock handle.
        if (connection.isTxLogActive()) {
            synchronized(connection) {
                int rights = readOnly ? 84231493 : 572670016;
                int lockFlags;
                if (this.lock == null) {
                    this.lockDescriptor = new DirEntry("NAME", 1);
                    this.lock = connection.openStreamAccess("NAME", this.lockDescriptor, 1, 84231493, 0);
                    lockFlags = this.lockDescriptor.flags;
                } else {
                    lockFlags = this.lockDescriptor.flags;
                }

                // The mask -65536 keeps only the upper 16 bits, so the lock is requested again
                // only when the wanted mode has an upper bit that the descriptor's flags lack.
                if (((rights | lockFlags) & -65536) != (lockFlags & -65536)) {
                    this.lock.acquireStreamLock(connection, this.lockDescriptor, readOnly ? 84231493 : 572670016, true);
                }

            }
        }
    }

    static Class classForName(String className) {
        // The checked ClassNotFoundException becomes NoClassDefFoundError, an unchecked Error that
        // callers need not catch.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        // Both utility class names are resolved when this class is initialized; if either class is
        // absent, initialization fails with NoClassDefFoundError.
        MethodRegistry.dbUtilName = (MethodRegistry.dbUtilClass == null ? (MethodRegistry.dbUtilClass = classForName("com.borland.datastore.driver.DB_UTIL")) : MethodRegistry.dbUtilClass).getName();
        MethodRegistry.dbAdminName = (MethodRegistry.dbAdminClass == null ? (MethodRegistry.dbAdminClass = classForName("com.borland.datastore.driver.DB_ADMIN")) : MethodRegistry.dbAdminClass).getName();
    }
}
