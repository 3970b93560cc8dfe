package com.MilaTor.db;

import com.MilaTor.MHBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * BeanSerialInfoFactoryImpl
 * The BeanSerialInfoFactory needs to be passed to the constructor for {@link DBConnection}
 * for us to be able to meaningfully move data back and forth from the tables to beans and back.
 * Setting up the keys is information that is dependant on the table names, so, that we can
 * keep our library database independant, we need a way of injecting these dependencies.
 *
 */
public class BeanSerialInfoFactoryImpl extends BeanSerialInfoFactory {
    private final String sTable;

    public BeanSerialInfoFactoryImpl(String sTable) {
        this.sTable = sTable;
    }

    // allow subclasses to override this and setup a default lookup table
    public BeanSerialInfo getBeanSerialInfo(Class clazz) {
        BeanSerialInfo bsi = mClassData.get(clazz);

        if (bsi == null) {
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            Connection con = null;
            try {
                con = getDataSource().getConnection();
                pstmt = con.prepareStatement("select * from " + sTable + " WHERE classname=?");
                pstmt.setString(1, clazz.getName());
                rs = pstmt.executeQuery();
                bsi = null;
                if (rs.next()) {
                    bsi = new BeanSerialInfo(clazz, rs.getString("rowsource"), rs.getString("insertdest"),
                            rs.getInt("identkey"), rs.getString("keyfields"));

                    mClassData.put(clazz, bsi);
                    while (rs.next()) {
                        // just ignore the rest.. hopefully there are none!
                    }
                    rs.close();
                }
                else {
                    getLogger().fatal("getting BeanSerialInfo for " + clazz.getName());
                    getLogger().fatal(MHBase.exceptionToStackTrace(new IllegalArgumentException()));
                }
                pstmt.close();
            }
            catch (SQLException sqle) {
                getLogger().fatal("Reading ClassInfo for " + clazz.getName());
                getLogger().fatal(MHBase.exceptionToStackTrace(sqle));
            }
            finally {
                if (con != null) {
                    try {con.close();} catch (SQLException e) {getLogger().fatal(MHBase.exceptionToStackTrace(e));}
                }
            }
        }
        return bsi;
    }
}
