package com.MilaTor.db;

import com.MilaTor.MHBase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;

/**
 * BeanSerialInfoFactory
 * Base class to provide BeanSerialInfo; subclasses decide where the information comes from.
 * This class also keeps the metadata cached, since that information won't change.
 */
public abstract class BeanSerialInfoFactory {
    Map<String, ResultSetMetaData> mMetaData = null;
    Map<Class, BeanSerialInfo> mClassData = null;
    private DataSource ds;

    public static enum MetaDataType {METADATA_INSERT, METADATA_UPDATE, METADATA_READ}

    // allow subclasses to override this and setup a default lookup table
    public abstract BeanSerialInfo getBeanSerialInfo(Class clazz);

    public void setDataSource(DataSource ds) {
        this.ds = ds;
        mMetaData = new HashMap<String, ResultSetMetaData>();
        mClassData = new HashMap<Class, BeanSerialInfo>();
    }

    public DataSource getDataSource() {
        return ds;
    }

    ///////////////////////////////////////////
    // My Commons Logging Support Utilities
    ///////////////////////////////////////////
    private Log log;

    public void setLogger(Log log) {
        this.log = log;
        this.log.info("Logger set on BeanSerialInfoFactory");
    }

    public Log getLogger() {
        return log;
    }
    ///////////////////////////////////////////
    // End My Commons Logging
    ///////////////////////////////////////////

    /**
     * get ResultSetMetaData based on BeanSerialInfo
     * @param clazz Class
     * @param mdType whether to read {@link BeanSerialInfo#getRowSource} or {@link BeanSerialInfo#getInsertDest}
     * @return ResultSetMetaData
     */
    public ResultSetMetaData getMetaData(Class clazz, MetaDataType mdType) {
        if (clazz == null)
            throw new IllegalArgumentException("Null class in getMetaData()");

        ResultSetMetaData rsmd = null;
        Statement stmt = null;
        Connection con = null;

        BeanSerialInfo bsi = getBeanSerialInfo(clazz);
        String source;
        switch (mdType) {
            case METADATA_READ:
                source = bsi.getRowSource();
                break;
            case METADATA_INSERT:
            case METADATA_UPDATE:
                source = bsi.getInsertDest();
                break;
            default:
                throw new IllegalArgumentException("Uknown value of mdType=" + mdType);
        }
        rsmd = mMetaData.get(source);
        if (rsmd == null) {
            try {
                con = ds.getConnection();
                stmt = con.createStatement();
                // note, we don't really use the data, we just use it's metadata,
                // so retrieve the least possible data in the query
                String sql = "select * from " + source + " WHERE 1=0";
                ResultSet rs = stmt.executeQuery(sql);
                rsmd = new BaseDBMetaData(rs.getMetaData());
                mMetaData.put(source, rsmd);
                rs.close();
                stmt.close();
            }
            catch (SQLException sqle) {
                getLogger().fatal("Reading MetaData for Source=" + source);
                getLogger().fatal(MHBase.exceptionToStackTrace(sqle));
            }
            finally {
                if (con != null) {
                    try {
                        con.close();
                    }
                    catch (SQLException e) {/*oh well*/}
                }
            }
        }
        return rsmd;
    }

}
