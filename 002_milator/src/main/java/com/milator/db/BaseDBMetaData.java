/*
 * Holds a fixed snapshot of per-column result set metadata (name, JDBC type code, display size,
 * writability and nullability) and answers the matching ResultSetMetaData queries from an array of
 * column records. The snapshot is filled once, either empty or copied column by column from
 * another ResultSetMetaData, and afterwards only the column names can change, through forced
 * lower-casing. Column numbers follow the JDBC 1-based convention and map to array slot column -
 * 1. Most other metadata queries throw an SQLException with one shared not-implemented message.
 */
package com.MilaTor.db;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * BaseDBMetaData
 * Base Class to provide the MetaData for my enhanced database classes
 * Basically, put in the methods most likely to be of use.
 */
public class BaseDBMetaData implements ResultSetMetaData {
    /**
     * One record per column, in column order; slot 0 holds column 1.
     */
    private DBMetaDataColumn[] aColumns;

    private static class DBMetaDataColumn {
        String columnName;
        int dataType;
        int columnDisplaySize;
        boolean isWritable;
        int nullable;

        DBMetaDataColumn(String columnName, int dataType, boolean isWritable) {
            this.columnName = columnName;
            this.dataType = dataType;
            this.isWritable = isWritable;
            // Nullability starts as unknown so that a record built without a source still answers
            // isNullable; the copying constructor overwrites it.
            this.nullable = ResultSetMetaData.columnNullableUnknown;
        }

        void setColumnNameLowerCase() {
            // A null name is left as null rather than failing.
            if (columnName != null)
                columnName = columnName.toLowerCase();
        }
    }

    /**
     * Lower-cases every stored name in place using the default locale, so later getColumnName
     * calls return the changed names; with zero columns it does nothing.
     */
    public void forceColumnNamesLowerCase() {
        for (int i = 0; i < aColumns.length; i++) {
            aColumns[i].setColumnNameLowerCase();
        }
    }

    /**
     * Gives an empty snapshot: getColumnCount returns 0.
     */
    public BaseDBMetaData() {
        // default to 0 columns
        aColumns = new DBMetaDataColumn[0];
    }

    /**
     * copies name, type, writability, display size and nullability
     * of every column from the given metadata
     * @param rsmd
     * @throws SQLException
     */
    public BaseDBMetaData(ResultSetMetaData rsmd) throws SQLException {
        // The array is sized once from the source's count and never grows.
        aColumns = new DBMetaDataColumn[rsmd.getColumnCount()];
        // JDBC columns run from 1 to the count inclusive, so source column i fills slot i - 1; for
        // 3 columns, slots 0, 1 and 2.
        for (int i = 1; i <= aColumns.length; i++) {
            aColumns[i - 1] = new DBMetaDataColumn(rsmd.getColumnName(i), rsmd.getColumnType(i), rsmd.isWritable(i));
            // Display size and nullability are set after construction because the record
            // constructor does not take them.
            aColumns[i - 1].columnDisplaySize = rsmd.getColumnDisplaySize(i);
            aColumns[i - 1].nullable = rsmd.isNullable(i);
        }
    }

    /**
     * Shared message for every metadata query this class does not answer.
     */
    private final static String NOT_IMPLEMENTED_WARNING = "com.MilaTor.db.BaseDBMetaData feature not implemented!";

    /**
     * Accepts only 1 through the column count; with 3 columns, 0 and 4 are rejected with different
     * messages.
     */
    private void checkColumn(int column) throws SQLException {
        if (aColumns == null)
            throw new SQLException("Un-Initialized MetaData!");
        if (column < 1)
            throw new SQLException("0 or Negative Column Number Specified (" + column + ")");
        if (column > aColumns.length)
            throw new SQLException("Invalid Column Number Specified! Column=(" + column + ")");
    }

    public int getColumnCount() throws SQLException {
        if (aColumns == null)
            throw new SQLException("Improperly initialized MetaData!");
        return aColumns.length;
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        throw new SQLException(NOT_IMPLEMENTED_WARNING);
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        throw new SQLException(NOT_IMPLEMENTED_WARNING);
    }

    public boolean isCurrency(int column) throws SQLException {
        throw new SQLException(NOT_IMPLEMENTED_WARNING);
    }

    public int isNullable(int column) throws SQLException {
        // Converts the 1-based column number to its array slot; column 2 reads slot 1.
        return aColumns[column - 1].nullable;
    }

    public boolean isSigned(int column) throws SQLException {
        throw new SQLException(NOT_IMPLEMENTED_WARNING);
    }

    public boolean isSearchable(int column) throws SQLException {
        throw new SQLException(NOT_IMPLEMENTED_WARNING);
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return aColumns[column - 1].columnDisplaySize;
    }

    public String getColumnLabel(int column) throws SQLException {
        throw new SQLException(NOT_IMPLEMENTED_WARNING);
    }

    public String getColumnName(int column) throws SQLException {
        return aColumns[column - 1].columnName;
    }

    public String getColumnClassName(int column) throws SQLException {
        throw new SQLException(NOT_IMPLEMENTED_WARNING);
    }

    public String getSchemaName(int column) throws SQLException {
        throw new SQLException(NOT_IMPLEMENTED_WARNING);
    }

    public int getPrecision(int column) throws SQLException {
        throw new SQLException(NOT_IMPLEMENTED_WARNING);
    }

    public int getScale(int column) throws SQLException {
        throw new SQLException(NOT_IMPLEMENTED_WARNING);
    }

    public String getTableName(int column) throws SQLException {
        throw new SQLException(NOT_IMPLEMENTED_WARNING);
    }

    public String getCatalogName(int column) throws SQLException {
        throw new SQLException(NOT_IMPLEMENTED_WARNING);
    }

    public int getColumnType(int column) throws SQLException {
        return aColumns[column - 1].dataType;
    }

    public String getColumnTypeName(int column) throws SQLException {
        throw new SQLException(NOT_IMPLEMENTED_WARNING);
    }

    public boolean isReadOnly(int column) throws SQLException {
        throw new SQLException(NOT_IMPLEMENTED_WARNING);
    }

    public boolean isWritable(int column) throws SQLException {
        return aColumns[column - 1].isWritable;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        throw new SQLException(NOT_IMPLEMENTED_WARNING);
    }

    /**
     * Reports that no other interface is wrapped.
     */
    public boolean isWrapperFor(Class<?> iface) {
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrapping is refused for every interface.
        throw new SQLException("Function not implemented!");
    }

}
