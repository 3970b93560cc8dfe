package com.MilaTor.db;

import com.MilaTor.string.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * BeanSerialInfo
 * Container for information on how to get any setter/getter method for any bean on
 * any source of data, db,ldap,network,etc.
 */
public class BeanSerialInfo {
    // note that classname is just a copy of the name,
    // and is separate from Class cl
    private final String classname;
    private final String rowSource;
    private final String insertDest;
    private final boolean identity;
    private final String[] keyFields;

    private final Class cl;

    private final Map mMethods = new HashMap();

    /**
     * Constructor
     * @param cl         The class for which this is meta data
     * @param rowSource  The table that the information is to be read from
     * @param insertDest The table that the information is to be inserted into
     *                   This must be maintained, since there are soo many options!
     *                   Such as, one rowSource ==> multiple Classes
     *                            multiple rowSources ==> one Class
     *                            ==> No repeatable relation
     * @param identKey   non-zero if this is an identity (auto increment field).
     * @param keyFieldsText   Must be comma seperated
     */
    BeanSerialInfo(Class cl, String rowSource, String insertDest,
                   int identKey, String keyFieldsText) {
        this.classname = cl.getName();
        this.cl = cl;
        this.rowSource = rowSource;
        this.insertDest = insertDest;
        if (identKey == 0)
            this.identity = false;
        else
            this.identity = true;

        if (keyFieldsText == null)
            this.keyFields = null;
        else {
            String[] tmpFields = new String[32];
            int nKeys = util.crackLine(keyFieldsText, ',', tmpFields);
            this.keyFields = new String[nKeys];
            System.arraycopy(tmpFields, 0, this.keyFields, 0, nKeys);
        }
    }

    /**
     * get classname	getter
     * @return String
     */
    public String getClassName() {
        return classname;
    }

    /**
     * get rowSource	getter
     * @return String
     */
    public String getRowSource() {
        return rowSource;
    }

    public String getInsertDest() {
        // falls back to the row source when no separate insert destination is set
        if (insertDest == null)
            return rowSource;
        else
            return insertDest;
    }

    /**
     * get identity	getter
     * @return boolean
     */
    public boolean isIdentity() {
        return identity;
    }

    /**
     * get keyFields	getter
     * @return String[]
     */
    public String[] getKeyFields() {
        return keyFields;
    }

    public String toString() {
        return classname;
    }

    /**
     * get Getter Method for Property
     *
     * @param property String
     *
     * @return Method
     */
    public Method getGetterMethod(String property) {
        return getMethod("get" + property);
    }

    /**
     * get Setter Method for Property
     *
     * @param property String
     *
     * @return Method
     */
    public Method getSetterMethod(String property) {
        return getMethod("set" + property);
    }

    /**
     * get Method for Setter based on property of class of param type passed
     *
     * @param property String
     * @param param Object
     *
     * @return Method
     */
    public Method getSetterMethod(String property, Object param) {
        String methodName="set"+property;
        String methodKey = methodName + "." + (param == null ? "null" : param.getClass().getName());
        Method m = (Method) mMethods.get(methodKey);
        if (m == null) {
            Method firstFound = null;
            Method[] allMeths = cl.getDeclaredMethods();
            for (int i = 0; i < allMeths.length; i++) {
                if (methodName.equalsIgnoreCase(allMeths[i].getName())) {
                    if (param == null) {
                        m = allMeths[i];
                        break;
                    }
                    else {
                        if (firstFound == null) {
                            firstFound = allMeths[i];
                        }
                        Class[] paramTypes = allMeths[i].getParameterTypes();
                        if (paramTypes.length == 1) {
                            if (paramTypes[0].equals(param.getClass())) {
                                m = allMeths[i];
                                break;
                            }
                        }
                    }
                }
            }
            // if m is still null, then we didn't find a method with EXACTLY the same type, so that means we
            // have to get a close estimate
            if (m == null) {
                m = firstFound;
            }
            if (m != null) {
                mMethods.put(methodKey, m);
            }
        }
        return m;
    }

    private Method getMethod(String methodName) {
        Method m = (Method) mMethods.get(methodName);
        if (m == null) {
            Method[] allMeth = cl.getDeclaredMethods();
            for (int i = 0; i < allMeth.length; i++) {
                if (methodName.equalsIgnoreCase(allMeth[i].getName())) {
                    m = allMeth[i];
                    mMethods.put(methodName, m);
                    break;
                }
            }
        }
        return m;
    }
}
