package com.MilaTor.db;

/**
 * BSIFactoryArrayImpl
 * Class to provide BeanSerialInfo from an array.  This is useful when there are a long list of Data Access/Insertion
 * Beans, but they are going into the same table.
 * This should be able to be used in any situation when the data is strait forward, and this removes the need
 * for the database table to be setup.
 *
 */
public class BSIFactoryArrayImpl extends BeanSerialInfoFactory {
    private String[][] aSerialInfo;

    /**
     * Constructor
     * @param serialInfo format{ {classname1,rowsource1,insertdest1, identkey1,keyfields1},...,
     *                            {classnameN,rowsourceN,insertdestN,identkeyN,keyfieldsN} }
     * Note: insertdest1 may be null
     *       keyfields1 may be null
     *       Be executing the constructor, the data is copied from 'serialInfo', so changing it later won't have any effect
     */
    public BSIFactoryArrayImpl(String[][] serialInfo) {
        aSerialInfo = new String[serialInfo.length][];
        for (int i = 0; i < serialInfo.length; i++) {
            String[] theRow = new String[serialInfo[i].length];
            System.arraycopy(serialInfo[i], 0, theRow, 0, serialInfo[i].length);
            aSerialInfo[i] = theRow;
        }
    }

    private String[] getInfo(String className) {
        for (int i = 0; i < aSerialInfo.length; i++) {
            if (aSerialInfo[i][0].equals(className))
                return aSerialInfo[i];
        }
        return null;
    }

    // allow subclasses to override this and setup a default lookup table
    public BeanSerialInfo getBeanSerialInfo(Class clazz) {
        BeanSerialInfo bsi = mClassData.get(clazz);

        if (bsi == null) {
            String[] bsiElems = getInfo(clazz.getName());
            if (bsiElems == null)
                throw new IllegalArgumentException("Serialization Info not found for " + clazz.getName() +
                        ". Check Information passed to BeanSerialInfoFactory");

            bsi = new BeanSerialInfo(clazz, bsiElems[1], bsiElems[2],
                    Integer.parseInt(bsiElems[3]), bsiElems[4]);

            mClassData.put(clazz, bsi);
        }
        return bsi;
    }
}
