package com.MilaTor.db;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.db.support.DBAdapter;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.string.StringUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;

/**
 * BaseDBBizObj
 * Base of the database "business objects". A subclass declares one public field per column,
 * named as the lower case column name, and tells the base class where it lives through the
 * template methods: getRecSource() (table or view read), getInsertDestination() (table written,
 * when the source is a view), getKeys(), isKeyAutoIncrement(), getMetaData().
 * <ul>
 * <li>Fields are filled from a row by column name; columns without a field and fields without a
 * column are ignored.</li>
 * <li>update() inserts or updates by key; a new identity value is read back through the DBAdapter
 * of the connection, on the same connection.</li>
 * <li>The values as loaded are kept (the shadow) for change tracking, differences and dumps.</li>
 * <li>SaneDate fields are stored as integer Julian day numbers.</li>
 * </ul>
 * Connections come from a public static getDBConn() method of the business class
 * (see WebBizObj), and are given back with freeConnection().
 */
public abstract class BaseDBBizObj implements Cloneable, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private static final Log log = new SimpleLog("BaseDBBizObj");

	/** lower case column name to field, per class */
	private static final Map<Class<?>, Map<String, Field>> fieldMaps = new ConcurrentHashMap<Class<?>, Map<String, Field>>();
	/** metadata of insert destinations, per class and table */
	private static final Map<String, ResultSetMetaData> insertMetaData = new ConcurrentHashMap<String, ResultSetMetaData>();
	/** whether the first key column of a table really is an identity column */
	private static final Map<String, Boolean> identityKeys = new ConcurrentHashMap<String, Boolean>();

	/** copy of this object as loaded from (or last written to) the database */
	private transient BaseDBBizObj shadow;

	//~ CONSTRUCTORS ==========================================================================================

	protected BaseDBBizObj()
	{
	}

	/**
	 * Fill the object from the current row of a result set (the cursor is not moved).
	 * @param rs result set positioned on the row to read
	 */
	protected BaseDBBizObj(ResultSet rs)
	{
		try
		{
			loadFromResultSet(rs);
		}
		catch (SQLException e)
		{
			log.error(getClass().getName() + ": reading row", e);
		}
	}

	/**
	 * Load the single row of the record source matching the where clause. When there is no
	 * such row the fields keep their default values (key 0 = new object).
	 * @param recSource table or view to read
	 * @param whereClause SQL condition selecting the row
	 */
	protected BaseDBBizObj(String recSource, String whereClause)
	{
		StringBuilder sb = new StringBuilder(128);
		sb.append("SELECT * FROM ").append(recSource);
		if (whereClause != null && whereClause.length() > 0)
			sb.append(" WHERE ").append(whereClause);
		MHdbConn conn = null;
		Statement st = null;
		try
		{
			conn = getConnection(getClass());
			st = conn.cn.createStatement();
			ResultSet rs = st.executeQuery(sb.toString());
			if (rs.next())
				loadFromResultSet(rs);
			rs.close();
		}
		catch (SQLException e)
		{
			log.error(getClass().getName() + ": " + sb, e);
		}
		finally
		{
			close(st);
			if (conn != null)
				conn.freeConnection();
		}
	}

	//~ TEMPLATE METHODS (overridden by the business classes) =================================================

	/** @return the table or view the object is read from */
	public String getRecSource()
	{
		return null;
	}

	/** @return the metadata of the record source */
	public ResultSetMetaData getMetaData()
	{
		return null;
	}

	/** @return the key column names; the first one is the identity when isKeyAutoIncrement() */
	public String[] getKeys()
	{
		return new String[0];
	}

	/** @return true when the first key column is filled by the database */
	public boolean isKeyAutoIncrement()
	{
		return false;
	}

	/** @return the table inserted into when the record source is a view; null means the record source */
	public String getInsertDestination()
	{
		return null;
	}

	/** @return true when updates (not only inserts) go to the insert destination */
	public boolean updateOnInsDestination()
	{
		return false;
	}

	/** @return the metadata of the insert destination */
	public ResultSetMetaData getInsertMetaData()
	{
		String dest = getInsertDestination();
		if (isEmpty(dest) || dest.equalsIgnoreCase(getRecSource()))
			return getMetaData();
		String cacheKey = getClass().getName() + '\n' + dest.toLowerCase();
		ResultSetMetaData md = insertMetaData.get(cacheKey);
		if (md == null)
		{
			md = readMetaData(getClass(), dest);
			if (md == null)
				return getMetaData();
			((BaseDBMetaData) md).forceColumnNamesLowerCase();
			insertMetaData.put(cacheKey, md);
		}
		return md;
	}

	/** @return name of a time stamp column checked on update (optimistic locking), or null */
	public String getTimeStampField()
	{
		return null;
	}

	/** @return name of the field holding the key of the parent row of the same table, or null */
	public String getSelfReferencingField()
	{
		return null;
	}

	//~ READING ===============================================================================================

	/**
	 * Read the column metadata of a table or view.
	 * @param cls business class (its getDBConn() supplies the connection)
	 * @param recSource table or view
	 * @return a BaseDBMetaData, or null when the source can't be read
	 */
	public static ResultSetMetaData readMetaData(Class<?> cls, String recSource)
	{
		MHdbConn conn = null;
		Statement st = null;
		try
		{
			conn = getConnection(cls);
			st = conn.cn.createStatement();
			ResultSet rs = st.executeQuery("SELECT * FROM " + recSource + " WHERE 1=0");
			ResultSetMetaData md = new BaseDBMetaData(rs.getMetaData());
			rs.close();
			return md;
		}
		catch (SQLException e)
		{
			log.error(cls.getName() + ": reading metadata of " + recSource, e);
			return null;
		}
		finally
		{
			close(st);
			if (conn != null)
				conn.freeConnection();
		}
	}

	/**
	 * SELECT * FROM recSource [WHERE whereClause] [ORDER BY orderBy], one object per row.
	 * Errors are logged and give an empty result.
	 * @param params values for the ? of the where clause, or null
	 */
	public static <T> Vector<T> getForCriteria(Class<T> cls, String recSource, String whereClause, String orderBy, Object[] params)
	{
		Vector<T> v = new Vector<T>();
		readForCriteria(cls, recSource, whereClause, orderBy, params, v);
		return v;
	}

	/**
	 * As getForCriteria, giving a List.
	 */
	public static <T> List<T> listForCriteria(Class<T> cls, String recSource, String whereClause, String orderBy, Object[] params)
	{
		List<T> l = new ArrayList<T>();
		readForCriteria(cls, recSource, whereClause, orderBy, params, l);
		return l;
	}

	private static <T> void readForCriteria(Class<T> cls, String recSource, String whereClause, String orderBy, Object[] params, List<T> dest)
	{
		StringBuilder sb = new StringBuilder(256);
		sb.append("SELECT * FROM ").append(recSource);
		if (!isEmpty(whereClause))
			sb.append(" WHERE ").append(whereClause);
		if (!isEmpty(orderBy))
			sb.append(" ORDER BY ").append(orderBy);
		MHdbConn conn = null;
		PreparedStatement ps = null;
		try
		{
			conn = getConnection(cls);
			ps = conn.cn.prepareStatement(sb.toString());
			bindParameters(ps, params);
			ResultSet rs = ps.executeQuery();
			Constructor<T> rsConstructor = null;
			try
			{
				rsConstructor = cls.getDeclaredConstructor(ResultSet.class);
				rsConstructor.setAccessible(true);
			}
			catch (NoSuchMethodException e)
			{
				// filled after construction below
			}
			while (rs.next())
			{
				T obj = rsConstructor == null ? cls.getDeclaredConstructor().newInstance() : rsConstructor.newInstance(rs);
				// filled again once constructed: field initializers of the subclass run after the base constructor
				((BaseDBBizObj) obj).loadFromResultSet(rs);
				dest.add(obj);
			}
			rs.close();
		}
		catch (SQLException e)
		{
			log.error(cls.getName() + ": " + sb + paramsText(params), e);
		}
		catch (ReflectiveOperationException e)
		{
			log.error(cls.getName() + ": making objects for " + sb, e);
		}
		finally
		{
			close(ps);
			if (conn != null)
				conn.freeConnection();
		}
	}

	/**
	 * Fill the fields from the current row, then keep a copy of the values as loaded.
	 */
	private void loadFromResultSet(ResultSet rs) throws SQLException
	{
		Map<String, Field> fields = getFieldMap(getClass());
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		for (int i = 1; i <= n; i++)
		{
			Field f = fields.get(md.getColumnName(i).toLowerCase());
			if (f == null)
				continue;
			try
			{
				f.set(this, readColumn(rs, i, f.getType()));
			}
			catch (IllegalAccessException e)
			{
				log.error("Field " + f.getName(), e);
			}
			catch (IllegalArgumentException e)
			{
				log.error("Field " + f.getName() + " of " + getClass().getName() + " can't take column type " + md.getColumnType(i), e);
			}
		}
		takeShadow();
	}

	private static Object readColumn(ResultSet rs, int col, Class<?> t) throws SQLException
	{
		Object val;
		if (t == int.class || t == Integer.class)
			val = Integer.valueOf(rs.getInt(col));
		else if (t == SaneDate.class)
		{
			int julian = rs.getInt(col);
			val = rs.wasNull() ? null : new SaneDate(julian);
		}
		else if (t == String.class)
			val = rs.getString(col);
		else if (t == Timestamp.class)
			val = rs.getTimestamp(col);
		else if (t == boolean.class || t == Boolean.class)
			val = Boolean.valueOf(rs.getBoolean(col));
		else if (t == long.class || t == Long.class)
			val = Long.valueOf(rs.getLong(col));
		else if (t == short.class || t == Short.class)
			val = Short.valueOf(rs.getShort(col));
		else if (t == double.class || t == Double.class)
			val = Double.valueOf(rs.getDouble(col));
		else if (t == float.class || t == Float.class)
			val = Float.valueOf(rs.getFloat(col));
		else if (t == byte[].class)
			val = rs.getBytes(col);
		else if (t == BigDecimal.class)
			val = rs.getBigDecimal(col);
		else if (t == java.sql.Date.class)
			val = rs.getDate(col);
		else if (t == java.util.Date.class)
			val = rs.getTimestamp(col);
		else
			val = rs.getObject(col);
		if (rs.wasNull())
			val = t.isPrimitive() ? defaultValue(t) : null;
		return val;
	}

	//~ WRITING ===============================================================================================

	/**
	 * Write the object: the row with the object's key is updated when it exists, otherwise a row is
	 * inserted. With an identity key of 0 the key column is left to the database and the new value is
	 * read back into the key field.
	 * @return true when a row was written or nothing needed writing
	 * @throws SQLException when the database refuses the statement, or the time stamp field shows the
	 * row was changed by someone else (SQLUpdateConflictException)
	 */
	public boolean update() throws SQLException
	{
		String recSource = getRecSource();
		String insDest = getInsertDestination();
		if (isEmpty(insDest))
			insDest = recSource;
		String updDest = updateOnInsDestination() ? insDest : recSource;
		String[] keys = getKeys();
		if (keys == null || keys.length == 0 || isEmpty(keys[0]))
			throw new SQLException(getClass().getName() + " has no key: can't be written");

		MHdbConn conn = getConnection(getClass());
		String sql = null;
		try
		{
			boolean identity = isKeyAutoIncrement() && isIdentityColumn(conn, insDest, keys[0]);
			Object firstKey = fieldValue(keys[0]);
			boolean insert;
			if (identity && (firstKey == null || ((Number) firstKey).intValue() <= 0))
			{
				insert = true;
			}
			else
			{
				sql = "SELECT COUNT(*) FROM " + updDest + " WHERE " + keyClause(keys);
				PreparedStatement ps = conn.cn.prepareStatement(sql);
				try
				{
					bindKeys(ps, keys, 1);
					ResultSet rs = ps.executeQuery();
					insert = !(rs.next() && rs.getInt(1) > 0);
					rs.close();
				}
				finally
				{
					close(ps);
				}
			}

			Set<String> keySet = new HashSet<String>();
			for (String k : keys)
				keySet.add(k.toLowerCase());
			Map<String, Field> fields = getFieldMap(getClass());

			if (insert)
			{
				ResultSetMetaData md = metaDataFor(insDest);
				List<String> cols = new ArrayList<String>();
				List<Object> vals = new ArrayList<Object>();
				List<Integer> types = new ArrayList<Integer>();
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					String col = md.getColumnName(i).toLowerCase();
					Field f = fields.get(col);
					if (f == null || (identity && col.equalsIgnoreCase(keys[0])))
						continue;
					Object val = f.get(this);
					if (val == null)
						continue;	// the column default applies
					cols.add(col);
					vals.add(val);
					types.add(Integer.valueOf(md.getColumnType(i)));
				}
				StringBuilder sb = new StringBuilder(256);
				sb.append("INSERT INTO ").append(insDest).append(" (");
				StringBuilder marks = new StringBuilder(64);
				for (String col : cols)
				{
					sb.append(col).append(',');
					marks.append("?,");
				}
				if (cols.isEmpty())
					throw new SQLException(getClass().getName() + ": nothing to insert into " + insDest);
				sb.setLength(sb.length() - 1);
				marks.setLength(marks.length() - 1);
				sb.append(") VALUES (").append(marks).append(')');
				sql = sb.toString();
				PreparedStatement ps = conn.cn.prepareStatement(sql);
				try
				{
					for (int i = 0; i < vals.size(); i++)
						bindValue(ps, i + 1, vals.get(i), types.get(i).intValue());
					ps.executeUpdate();
				}
				finally
				{
					close(ps);
				}
				if (identity)
					readIdentity(conn, insDest, keys[0]);
			}
			else
			{
				ResultSetMetaData md = metaDataFor(updDest);
				String tsField = getTimeStampField();
				Object tsOld = (tsField == null || shadow == null) ? null : shadow.fieldValue(tsField);
				List<Object> vals = new ArrayList<Object>();
				List<Integer> types = new ArrayList<Integer>();
				StringBuilder sb = new StringBuilder(256);
				sb.append("UPDATE ").append(updDest).append(" SET ");
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					String col = md.getColumnName(i).toLowerCase();
					Field f = fields.get(col);
					if (f == null || keySet.contains(col))
						continue;
					sb.append(col).append("=?,");
					vals.add(f.get(this));
					types.add(Integer.valueOf(md.getColumnType(i)));
				}
				if (!vals.isEmpty())
				{
					sb.setLength(sb.length() - 1);
					sb.append(" WHERE ").append(keyClause(keys));
					if (tsOld != null)
						sb.append(" AND ").append(tsField).append("=?");
					sql = sb.toString();
					PreparedStatement ps = conn.cn.prepareStatement(sql);
					try
					{
						int i;
						for (i = 0; i < vals.size(); i++)
							bindValue(ps, i + 1, vals.get(i), types.get(i).intValue());
						i = bindKeys(ps, keys, i + 1);
						if (tsOld != null)
							bindValue(ps, i, tsOld, Types.TIMESTAMP);
						if (ps.executeUpdate() == 0 && tsOld != null)
							throw new SQLUpdateConflictException(getClass().getName() + ": the row was changed since it was read ("
									+ tsField + " is no longer " + tsOld + ")");
					}
					finally
					{
						close(ps);
					}
				}
			}
			takeShadow();
			return true;
		}
		catch (IllegalAccessException e)
		{
			throw new SQLException(getClass().getName() + ": field access", e);
		}
		catch (SQLException e)
		{
			log.error(getClass().getName() + ".update(): " + sql, e);
			try
			{
				if (!conn.cn.getAutoCommit())
					conn.cn.rollback();
			}
			catch (SQLException ee)
			{
				// the first error is the one reported
			}
			throw e;
		}
		finally
		{
			conn.freeConnection();
		}
	}

	/** metadata of the table written: the record source's own, or that of the insert destination */
	private ResultSetMetaData metaDataFor(String table) throws SQLException
	{
		ResultSetMetaData md = table.equalsIgnoreCase(getRecSource()) ? getMetaData() : getInsertMetaData();
		if (md == null)
			throw new SQLException(getClass().getName() + ": no metadata for " + table);
		return md;
	}

	/** Reads the identity given to the row just inserted, on the same connection, into the key field. */
	private void readIdentity(MHdbConn conn, String table, String keyColumn) throws SQLException, IllegalAccessException
	{
		DBAdapter adapter = conn.getDBAdapter();
		if (adapter == null)
			adapter = new DBAdapter();
		String query = adapter.getAIFunction(table, keyColumn);
		if (query.indexOf(' ') < 0)
			query = "SELECT " + query + " AS New_Value";
		Statement st = conn.cn.createStatement();
		try
		{
			ResultSet rs = st.executeQuery(query);
			if (!rs.next())
				throw new SQLException("Identity not retrieved from " + table);
			int id = rs.getInt(1);
			rs.close();
			Field f = getFieldMap(getClass()).get(keyColumn.toLowerCase());
			if (f.getType() == int.class || f.getType() == Integer.class)
				f.set(this, Integer.valueOf(id));
			else
				f.set(this, Long.valueOf(id));
		}
		finally
		{
			close(st);
		}
	}

	/** true when the column is filled by the database (an identity or auto-increment column) */
	private static boolean isIdentityColumn(MHdbConn conn, String table, String column) throws SQLException
	{
		String cacheKey = table.toLowerCase() + '.' + column.toLowerCase();
		Boolean b = identityKeys.get(cacheKey);
		if (b == null)
		{
			Statement st = conn.cn.createStatement();
			try
			{
				ResultSet rs = st.executeQuery("SELECT " + column + " FROM " + table + " WHERE 1=0");
				b = Boolean.valueOf(rs.getMetaData().isAutoIncrement(1));
				rs.close();
			}
			finally
			{
				close(st);
			}
			identityKeys.put(cacheKey, b);
		}
		return b.booleanValue();
	}

	private static String keyClause(String[] keys)
	{
		StringBuilder sb = new StringBuilder(64);
		for (String k : keys)
			sb.append(k).append("=? AND ");
		sb.setLength(sb.length() - 5);
		return sb.toString();
	}

	private int bindKeys(PreparedStatement ps, String[] keys, int first) throws SQLException
	{
		int i = first;
		for (String k : keys)
			bindValue(ps, i++, fieldValue(k), Types.VARCHAR);
		return i;
	}

	/**
	 * DELETE FROM table [WHERE whereClause]
	 * @param params values for the ? of the where clause, or null
	 * @return number of rows deleted
	 */
	public static <T> int deleteForCriteria(Class<T> cls, String table, String whereClause, Object[] params) throws SQLException
	{
		StringBuilder sb = new StringBuilder(128);
		sb.append("DELETE FROM ").append(table);
		if (!isEmpty(whereClause))
			sb.append(" WHERE ").append(whereClause);
		MHdbConn conn = getConnection(cls);
		PreparedStatement ps = null;
		try
		{
			ps = conn.cn.prepareStatement(sb.toString());
			bindParameters(ps, params);
			return ps.executeUpdate();
		}
		catch (SQLException e)
		{
			log.error(cls.getName() + ": " + sb + paramsText(params), e);
			try
			{
				if (!conn.cn.getAutoCommit())
					conn.cn.rollback();
			}
			catch (SQLException ee)
			{
				// the first error is the one reported
			}
			throw e;
		}
		finally
		{
			close(ps);
			conn.freeConnection();
		}
	}

	//~ PARAMETERS ============================================================================================

	private static void bindParameters(PreparedStatement ps, Object[] params) throws SQLException
	{
		if (params == null)
			return;
		for (int i = 0; i < params.length; i++)
			bindValue(ps, i + 1, params[i], Types.NULL);
	}

	/**
	 * Set a statement parameter from a field value or query parameter.
	 * @param sqlType column type when known (used for nulls and booleans), Types.NULL otherwise
	 */
	private static void bindValue(PreparedStatement ps, int index, Object val, int sqlType) throws SQLException
	{
		if (val == null)
		{
			if (sqlType == Types.NULL || sqlType == Types.OTHER)
			{
				try
				{
					ParameterMetaData pmd = ps.getParameterMetaData();
					sqlType = pmd.getParameterType(index);
				}
				catch (SQLException e)
				{
					sqlType = Types.VARCHAR;
				}
			}
			ps.setNull(index, sqlType);
		}
		else if (val instanceof SaneDate)
			ps.setInt(index, ((SaneDate) val).getJulianDate());
		else if (val instanceof Boolean)
		{
			if (sqlType == Types.BOOLEAN || sqlType == Types.BIT || sqlType == Types.NULL)
				ps.setBoolean(index, ((Boolean) val).booleanValue());
			else
				ps.setInt(index, ((Boolean) val).booleanValue() ? 1 : 0);
		}
		else if (val instanceof Number && (sqlType == Types.BOOLEAN || sqlType == Types.BIT))
			ps.setBoolean(index, ((Number) val).intValue() != 0);
		else if (val instanceof String)
			ps.setString(index, (String) val);
		else if (val instanceof Timestamp)
			ps.setTimestamp(index, (Timestamp) val);
		else if (val instanceof java.sql.Date)
			ps.setDate(index, (java.sql.Date) val);
		else if (val instanceof java.util.Date)
			ps.setTimestamp(index, new Timestamp(((java.util.Date) val).getTime()));
		else if (val instanceof byte[])
			ps.setBytes(index, (byte[]) val);
		else if (val instanceof Character)
			ps.setString(index, val.toString());
		else
			ps.setObject(index, val);
	}

	private static String paramsText(Object[] params)
	{
		if (params == null || params.length == 0)
			return "";
		StringBuilder sb = new StringBuilder(" Parameters: [");
		for (Object p : params)
			sb.append(p).append(',');
		sb.setLength(sb.length() - 1);
		return sb.append(']').toString();
	}

	//~ CHANGE TRACKING =======================================================================================

	/** keep a copy of the current values as "loaded" values */
	private void takeShadow()
	{
		try
		{
			BaseDBBizObj copy = (BaseDBBizObj) super.clone();
			copy.shadow = null;
			// mutable values must not be shared with the live object
			for (Field f : getFieldMap(getClass()).values())
			{
				Object val = f.get(copy);
				if (val != null)
					f.set(copy, copyValue(val));
			}
			shadow = copy;
		}
		catch (CloneNotSupportedException e)
		{
			shadow = null;
		}
		catch (IllegalAccessException e)
		{
			shadow = null;
		}
	}

	private static Object copyValue(Object val)
	{
		if (val instanceof SaneDate)
			return ((SaneDate) val).clone();
		if (val instanceof Timestamp)
			return ((Timestamp) val).clone();
		if (val instanceof java.util.Date)
			return ((java.util.Date) val).clone();
		if (val instanceof byte[])
			return ((byte[]) val).clone();
		return val;
	}

	/** @return a copy of this object as it was loaded or last written, or null for a new object */
	public BaseDBBizObj getShadow()
	{
		return shadow;
	}

	/**
	 * @param fieldName public field
	 * @return true when the field differs from its value as loaded (from its default value for a new object)
	 */
	public boolean isFieldModified(String fieldName) throws NoSuchFieldException, IllegalAccessException
	{
		Field f = getClass().getField(fieldName);
		Object cur = f.get(this);
		Object prev = shadow == null ? defaultValue(f.getType()) : f.get(shadow);
		return !valuesEqual(prev, cur);
	}

	/**
	 * @param fieldName public field
	 * @return the value the field had when loaded, or null (new object or no such field)
	 */
	public Object getPreviousValue(String fieldName)
	{
		if (shadow == null)
			return null;
		try
		{
			return getClass().getField(fieldName).get(shadow);
		}
		catch (NoSuchFieldException e)
		{
			return null;
		}
		catch (IllegalAccessException e)
		{
			return null;
		}
	}

	/** @return true when any column field differs from its value as loaded */
	public boolean anyChanges() throws IllegalAccessException
	{
		for (Field f : getFieldMap(getClass()).values())
		{
			Object prev = shadow == null ? defaultValue(f.getType()) : f.get(shadow);
			if (!valuesEqual(prev, f.get(this)))
				return true;
		}
		return false;
	}

	//~ DIFFERENCES AND DUMPS (audit log) =====================================================================

	/**
	 * The changes of the column fields against their values as loaded, one entry per field:
	 * "- label: old\n+ label: new\n" (multi-line values as a line diff).
	 * @param fieldsToExclude fields left out (e.g. password)
	 * @param resources optional bundle giving the field labels (key = field name)
	 */
	public List<String> getObjectDifferences(Set<String> fieldsToExclude, ResourceBundle... resources)
	{
		ResourceBundle rb = resources.length == 0 ? null : resources[0];
		List<String> lst = new ArrayList<String>();
		try
		{
			for (Field f : columnFields())
			{
				if (fieldsToExclude != null && fieldsToExclude.contains(f.getName()))
					continue;
				String sOld = valueText(shadow == null ? defaultValue(f.getType()) : f.get(shadow), rb);
				String sNew = valueText(f.get(this), rb);
				if (sOld.equals(sNew))
					continue;
				String label = label(f.getName(), rb);
				if (isMultiLine(sOld) || isMultiLine(sNew))
					lst.add(getMultiLineValueDifferences(label, sOld, sNew));
				else
					lst.add("- " + label + ": " + sOld + "\n+ " + label + ": " + sNew + "\n");
			}
		}
		catch (IllegalAccessException e)
		{
			log.error(getClass().getName() + ".getObjectDifferences()", e);
		}
		return lst;
	}

	/**
	 * @return "label:\n" followed by a line diff of the two values ("- " removed, "+ " added lines)
	 */
	protected String getMultiLineValueDifferences(String fieldLabel, String oldValue, String newValue)
	{
		return fieldLabel + ":\n" + StringUtil.diffText(oldValue, newValue);
	}

	protected boolean isMultiLine(String value)
	{
		return value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0);
	}

	protected static String nvl(String value, String ifNull)
	{
		return value == null ? ifNull : value;
	}

	/** @return "field: value" lines of every column field */
	public String dumpObject()
	{
		return dumpObject(null);
	}

	/**
	 * @param rb optional bundle giving the field labels (key = field name)
	 * @return "label: value" lines of every column field
	 */
	public String dumpObject(ResourceBundle rb)
	{
		StringBuilder sb = new StringBuilder(512);
		try
		{
			for (Field f : columnFields())
				sb.append(label(f.getName(), rb)).append(": ").append(valueText(f.get(this), rb)).append('\n');
		}
		catch (IllegalAccessException e)
		{
			log.error(getClass().getName() + ".dumpObject()", e);
		}
		return sb.toString();
	}

	/**
	 * @param fieldsToExclude fields left out
	 * @return the differences of the modified fields, empty when nothing changed
	 */
	public String dumpModifiedFields(String... fieldsToExclude)
	{
		Set<String> exclude = new HashSet<String>();
		Collections.addAll(exclude, fieldsToExclude);
		StringBuilder sb = new StringBuilder(256);
		for (String s : getObjectDifferences(exclude))
			sb.append(s);
		return sb.toString();
	}

	private static String label(String fieldName, ResourceBundle rb)
	{
		if (rb != null && rb.containsKey(fieldName))
			return rb.getString(fieldName);
		return fieldName;
	}

	private static String valueText(Object val, ResourceBundle rb)
	{
		if (val == null)
			return "";
		if (val instanceof SaneDate && rb != null)
			return ((SaneDate) val).toString(rb.getLocale());
		return val.toString();
	}

	/** column fields in column order of the record source (declaration order without metadata) */
	private List<Field> columnFields()
	{
		Map<String, Field> fields = getFieldMap(getClass());
		List<Field> lst = new ArrayList<Field>();
		ResultSetMetaData md = getMetaData();
		if (md != null)
		{
			try
			{
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					Field f = fields.get(md.getColumnName(i).toLowerCase());
					if (f != null)
						lst.add(f);
				}
				return lst;
			}
			catch (SQLException e)
			{
				lst.clear();
			}
		}
		lst.addAll(fields.values());
		return lst;
	}

	//~ COLUMN INFORMATION ====================================================================================

	/** @return the display size (width) of a column, Integer.MAX_VALUE when unknown */
	public int getColumnDisplaySize(String column)
	{
		return getColumnDisplaySize(column, Integer.MAX_VALUE);
	}

	/** @return the display size (width) of a column, defaultSize when unknown */
	public int getColumnDisplaySize(String column, int defaultSize)
	{
		ResultSetMetaData md = getMetaData();
		int i = columnIndex(md, column);
		if (i > 0)
		{
			try
			{
				return md.getColumnDisplaySize(i);
			}
			catch (SQLException e)
			{
				// fall through to the default
			}
		}
		return defaultSize;
	}

	/** @return ResultSetMetaData.columnNoNulls, columnNullable or columnNullableUnknown */
	public int isNullable(String column)
	{
		ResultSetMetaData md = getInsertMetaData();
		int i = columnIndex(md, column);
		if (i > 0)
		{
			try
			{
				return md.isNullable(i);
			}
			catch (SQLException e)
			{
				// fall through
			}
		}
		return ResultSetMetaData.columnNullableUnknown;
	}

	private static int columnIndex(ResultSetMetaData md, String column)
	{
		if (md == null || column == null)
			return -1;
		try
		{
			for (int i = 1; i <= md.getColumnCount(); i++)
			{
				if (column.equalsIgnoreCase(md.getColumnName(i)))
					return i;
			}
		}
		catch (SQLException e)
		{
			// not found
		}
		return -1;
	}

	//~ HIERARCHIES ===========================================================================================

	/**
	 * Follows the parents (getSelfReferencingField()) of this row upwards.
	 * @throws CircularReferenceException when the chain comes back to this row or loops;
	 * the exception holds the id of the row whose parent closes the loop
	 */
	protected void checkCircularReferences() throws CircularReferenceException
	{
		String parentField = getSelfReferencingField();
		String[] keys = getKeys();
		if (parentField == null || keys == null || keys.length == 0)
			return;
		String table = getInsertDestination();
		if (isEmpty(table))
			table = getRecSource();
		Object myId = fieldValue(keys[0]);
		Object current = myId;
		Object parent = fieldValue(parentField);
		Set<Object> seen = new HashSet<Object>();
		// a new object (key 0) is not in the table yet, so no chain can come back to it
		if (myId != null && !(myId instanceof Number && ((Number) myId).longValue() == 0))
			seen.add(numberKey(myId));
		MHdbConn conn = null;
		PreparedStatement ps = null;
		try
		{
			while (parent != null)
			{
				if (!seen.add(numberKey(parent)))
					throw new CircularReferenceException(current);
				if (conn == null)
				{
					conn = getConnection(getClass());
					ps = conn.cn.prepareStatement("SELECT " + parentField + " FROM " + table + " WHERE " + keys[0] + "=?");
				}
				ps.setObject(1, parent);
				ResultSet rs = ps.executeQuery();
				current = parent;
				parent = rs.next() ? rs.getObject(1) : null;
				rs.close();
			}
		}
		catch (SQLException e)
		{
			log.error(getClass().getName() + ".checkCircularReferences()", e);
		}
		finally
		{
			close(ps);
			if (conn != null)
				conn.freeConnection();
		}
	}

	private static Object numberKey(Object o)
	{
		return o instanceof Number ? (Object) Long.valueOf(((Number) o).longValue()) : o;
	}

	//~ HELPERS ===============================================================================================

	/**
	 * The connection of a business class, from its public static getDBConn() method.
	 */
	private static MHdbConn getConnection(Class<?> cls) throws SQLException
	{
		MHdbConn conn = null;
		try
		{
			Method m = cls.getMethod("getDBConn");
			if (Modifier.isStatic(m.getModifiers()))
				conn = (MHdbConn) m.invoke(null);
		}
		catch (NoSuchMethodException e)
		{
			throw new SQLException(cls.getName() + " has no getDBConn() method", e);
		}
		catch (IllegalAccessException e)
		{
			throw new SQLException(cls.getName() + ".getDBConn()", e);
		}
		catch (InvocationTargetException e)
		{
			throw new SQLException(cls.getName() + ".getDBConn()", e.getCause());
		}
		if (conn == null || conn.cn == null)
			throw new SQLException("No database connection available for " + cls.getName());
		return conn;
	}

	/** public instance fields by lower case name (static and final fields are no columns) */
	private static Map<String, Field> getFieldMap(Class<?> cls)
	{
		Map<String, Field> m = fieldMaps.get(cls);
		if (m == null)
		{
			m = new LinkedHashMap<String, Field>();
			List<Class<?>> hierarchy = new ArrayList<Class<?>>();
			for (Class<?> c = cls; c != null && c != BaseDBBizObj.class; c = c.getSuperclass())
				hierarchy.add(0, c);
			for (Class<?> c : hierarchy)
			{
				for (Field f : c.getDeclaredFields())
				{
					int mod = f.getModifiers();
					if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isFinal(mod))
						m.put(f.getName().toLowerCase(), f);
				}
			}
			fieldMaps.put(cls, m);
		}
		return m;
	}

	private Object fieldValue(String name)
	{
		Field f = getFieldMap(getClass()).get(name.toLowerCase());
		if (f == null)
			return null;
		try
		{
			return f.get(this);
		}
		catch (IllegalAccessException e)
		{
			return null;
		}
	}

	private static Object defaultValue(Class<?> t)
	{
		if (!t.isPrimitive())
			return null;
		if (t == boolean.class)
			return Boolean.FALSE;
		if (t == int.class)
			return Integer.valueOf(0);
		if (t == long.class)
			return Long.valueOf(0);
		if (t == short.class)
			return Short.valueOf((short) 0);
		if (t == double.class)
			return Double.valueOf(0);
		if (t == float.class)
			return Float.valueOf(0);
		if (t == byte.class)
			return Byte.valueOf((byte) 0);
		return Character.valueOf((char) 0);
	}

	private static boolean valuesEqual(Object a, Object b)
	{
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (a instanceof byte[] && b instanceof byte[])
			return java.util.Arrays.equals((byte[]) a, (byte[]) b);
		return a.equals(b);
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	private static void close(Statement st)
	{
		if (st != null)
		{
			try
			{
				st.close();
			}
			catch (SQLException e)
			{
				// nothing to do
			}
		}
	}
}
