package com.MilaTor.db;

import com.MilaTor.db.support.DBAdapter;
import com.MilaTor.string.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;

public class BeanSerializer {
	//~ METODY STATIC DATA ====================================================================================
	private static final boolean DEBUG = false;

	//~ METODY INSTANCE DATA ==================================================================================
	private Log mdbLogger = null;
	private BeanSerialInfoFactory oFactory;
	private DBAdapter dbAdapter = null;

	//~ SEVERITY CODES ========================================================================================
	// The severity codes for log() calls.
	private static final int
		SEVERITY_DEBUG = 1, SEVERITY_ERROR = 2, SEVERITY_FATAL = 3, SEVERITY_INFO = 4, SEVERITY_WARN = 5;


	//~ CONSTRUCTORS ==========================================================================================
	// The default c'tor is not usable - a factory supplying the data source and metadata is required.
    private BeanSerializer() {
    }


    /**
     * Main object constructor. Used to create instances of BeanSerializer for actual work.
     * The factory supplies bean serial info, metadata, the data source and the logger.
     * @see BeanSerialInfoFactory
     */
	public BeanSerializer(BeanSerialInfoFactory oFactory)	{
		this.oFactory = oFactory;
		this.mdbLogger = oFactory.getLogger();
	}


	//~ INNER CLASSES =========================================================================================
	/**
	 * Helper class - query that returned by some methods here and consists of query itself and
	 * array of Objects as query parameters.
	 */
	private class QueryParameter {
		private final String sQuery;
		private final Object[] aParms;

		QueryParameter(String sQuery,Object[] aParms) {
			this.sQuery = sQuery;
			this.aParms = aParms;
		}

		/** Return object's parameterized Query */
		public String getQuery()	{
			return sQuery;
		}

		/** Return object's query parameters */
		public Object[] getParameters()	{
			return aParms;
		}
	}


	//~ METHODS ===============================================================================================
	/**
	 * Add query's clauses to delete/update object.
	 * @param oObject - object reference (filter criteria will take object's values).
	 * @param oBSInfo - bean's bean info (recompute if <code>null</code>)
	 * @param oMDType - metadata type used to resolve column types.
	 * @return Object of type <code>QueryParameter</code> - object parameterized query with filter clauses.
	 */
	private  QueryParameter getObjectFilterClause(Object oObject,BeanSerialInfo oBSInfo,BeanSerialInfoFactory.MetaDataType oMDType)	{
		if(null == oBSInfo)	{
			oBSInfo = oFactory.getBeanSerialInfo(oObject.getClass());
		}

		String[] aKeys;
		{	// Get update key(s).
			aKeys = oBSInfo.getKeyFields();
			if(null == aKeys)	{
				throw new IllegalStateException("Update/Delete object with no keys set!");
			}
		}

		// Resolve key columns and invoke getter methods.
		ResultSetMetaData oRS_MD = oFactory.getMetaData(oObject.getClass(),oMDType);
		StringBuilder oWhere = new StringBuilder();
		// Parameterized queries.
		List oParms;
		oParms = new ArrayList(aKeys.length);
		int iCN;

		for(int i = 0 ; i < aKeys.length ; i ++)	{
			Method oGetM = oBSInfo.getGetterMethod(aKeys[i]);
			iCN = getColumnNumber(aKeys[i],oRS_MD);
			try	{
				Object oVal = oGetM.invoke(oObject,(Object[])null);
				oWhere.append(aKeys[i]).append("=");
				switch(oRS_MD.getColumnType(iCN))	{
					case Types.TINYINT:
					case Types.NUMERIC:
					case Types.INTEGER:
					case Types.SMALLINT:
						oWhere.append(oVal);
					break;
	
					default:
					oWhere.append("?");
					oParms.add(oVal);	// Object for query parameter
					break;
				}
				oWhere.append(" AND ");
			}
			catch(IllegalAccessException e)	{
				log("Method=" + oGetM.getName(),e,SEVERITY_ERROR);
				throw new IllegalStateException("Key field " + aKeys[i] + " cannot be read!",e);
			}
			catch(InvocationTargetException e)	{
				log(null,e,SEVERITY_ERROR);
				throw new IllegalStateException("Key field " + aKeys[i] + " cannot be read!",e);
			}
			catch(java.sql.SQLException e)	{
				log(null,e,SEVERITY_ERROR);
				throw new IllegalStateException("Key field " + aKeys[i] + " cannot be resolved!",e);
			}
		}
		oWhere.setLength(oWhere.length() - 5);
		Object[] aParms = null;
		if(oParms.size() > 0)	{
			aParms = oParms.toArray();
		}
		return new QueryParameter(oWhere.toString(),aParms);
	}


	/**
	 * Method to retrieve database record into bean.
	 * There cannot be more than one record returned by criteria - exception is thrown.
	 * If bean is not found - method returns <code>false</code> and bean is wiped.
	 * @param oObject - object resopsible for record maintenance.
	 * @param sFilterClause - SQL filter clause in the form "column1=Value1 {AND column2=Value2} {...}".
	 * @return <code>true</code> if object was found, <code>false</code> otherwise
	 * @throws IllegalArgumentException If supplied object or filter clause is <code>null</code>.
	 * @throws IllegalStateException If more than one objects was found.
	 */
	public boolean initObjectFromDB(Object oObject,String sFilterClause)	{
		return initObjectFromDB(oObject,sFilterClause,null);
	}


	/**
	 * Method to retrieve database record into bean.
	 * There cannot be more than one record returned by criteria - exception is thrown.
	 * If bean is not found - method returns <code>false</code> and bean is wiped.
	 * @param oObject - object resopsible for record maintenance.
	 * @param sFilterClause - SQL filter clause in the form "column1=Value1 {AND column2=Value2} {...}".
	 * @param aParameters - Objects used as parameters for parameterized query. To skip this parameter pss <code>null</code>.
	 * @return <code>true</code> if object was loaded from the database, <code>false</code> otherwise
	 * @throws IllegalArgumentException If supplied object or filter clause is <code>null</code>.
	 * @throws IllegalStateException If more than one objects was found.
	 */
	public boolean initObjectFromDB(Object oObject,String sFilterClause,Object[] aParameters)	{
		boolean bResult = false;
		IllegalStateException oEx = null;

		if(null == oObject)	{
			throw new IllegalArgumentException("null object passed for initialization!");
		}
		if(null == sFilterClause)	{
			throw new IllegalArgumentException("Filter Clause cannot be null!");
		}

		// *** Read from the database.
		StringBuilder sb = new StringBuilder(128);		// Query String
		Connection oCnn = null;		// Connection to database.

		try	{
			BeanSerialInfo oBSInfo = oFactory.getBeanSerialInfo(oObject.getClass());

			// Derive SQL SELECT statement for current object.
			sb.append("SELECT * FROM ").append(oBSInfo.getRowSource());
			// Construct filter clause
			sb.append(" WHERE ").append(sFilterClause);

			oCnn = oFactory.getDataSource().getConnection();
			PreparedStatement oPSt = oCnn.prepareStatement(sb.toString());
			if(aParameters != null && aParameters.length > 0)	{
				for(int i = 0 ; i < aParameters.length ; i ++)	{
					oPSt.setObject(i + 1,aParameters[i]);
				}
			}
			ResultSet oRS_Record = oPSt.executeQuery();

			if(oRS_Record.next())	{
				bResult = true;
				// ***** Fill object with data.
				initObjectFromRS(oBSInfo,oRS_Record.getMetaData(),oObject,oRS_Record);

				if(oRS_Record.next())	{
					StringBuilder oSB = new StringBuilder();
					if(null != aParameters && aParameters.length > 0)	{
						oSB.append("Parameters: [");
						for(Object oParm:aParameters)	{
							if(null == oParm)	{
								oSB.append("null");
							}
							else	{
								oSB.append(oParm.getClass().getName() + ": " + oParm.toString());
							}
							oSB.append(',');
						}
						oSB.setLength(oSB.length() - 1);
						oSB.append(']');
					}
					oEx = new IllegalStateException("Multiple records returned! SQL=" + sb + oSB.toString());
				}
			}
			else	{
				wipeObject(oBSInfo,oRS_Record.getMetaData(),oObject);
			}
			oRS_Record.close();
			oPSt.close();
		}
		catch(SQLException e)	{
			log("initObjectFromDB(" + oObject.getClass().getName() + ",\"" + sFilterClause + "\")",SEVERITY_ERROR);
			log("SQL Statement=" + sb,e,SEVERITY_ERROR);
		}
		finally	{
			if(null != oCnn)	{
				try	{oCnn.close();} catch(SQLException e){}
			}
		}

		if(null != oEx)	{
			throw oEx;
		}
		return bResult;	// Initialized by data read from query.
	}


	/**
	 * Open database connection and execute SQL with given filter and order clauses and filter parameters.
	 * A new bean is created and filled for every row returned.
	 *
	 * @param oClass The <CODE>Class</CODE> of object.
	 * @param sFilterClause SQL filter clause in the form "column1=Value1 {AND column2=Value2} {...}".
	 * @param sOrderClause The ORDER BY Clause (without table!). See SQL Docs.
	 * @param aParameters - Objects used as parameters for parameterized query. To skip this parameter pass <code>null</code>.
	 * @return list of beans read; on errors the beans read so far.
	 */
	public <T> List<T> query(Class<T> oClass,String sFilterClause,String sOrderClause,Object[] aParameters)	{
		ArrayList<T> oResults = new ArrayList<T>(32);
		StringBuilder sb = new StringBuilder(256);		// Query String.
		Connection oCnn = null;		// Connection to database.

		try	{
			BeanSerialInfo oBSInfo = oFactory.getBeanSerialInfo(oClass);

			// Get table source corresponding to object.
			sb.append("SELECT * FROM ").append(oBSInfo.getRowSource());

			if(!StringUtil.isEmpty(sFilterClause))	{
				sb.append(" WHERE ").append(sFilterClause);
			}
				// Construct and add order clause.
			if(!StringUtil.isEmpty(sOrderClause))	{
				sb.append(" ORDER BY " + sOrderClause);
			}

			oCnn = oFactory.getDataSource().getConnection();
			PreparedStatement oPSt = oCnn.prepareStatement(sb.toString());

			if(aParameters != null && aParameters.length > 0)	{
				for(int i = 0 ; i < aParameters.length ; i ++)	{
					if(aParameters[i].getClass() == String.class)	{
						oPSt.setObject(i + 1,aParameters[i],Types.VARCHAR);
					}
					else	{
						oPSt.setObject(i + 1,aParameters[i]);
					}
				}
			}
			// ***** Fill object with data.
			ResultSet oRSet = oPSt.executeQuery();
			ResultSetMetaData oRS_MD;
			{
				oRS_MD = oRSet.getMetaData();
			}

			// Add object to results list.
			while(oRSet.next())	{
				Object oBean = oClass.newInstance();
				initObjectFromRS(oBSInfo,oRS_MD,oBean,oRSet);
				oResults.add((T)oBean);
			}

			oRSet.close();
			oPSt.close();
		}
		catch(SQLException e)	{
			log("BeanSerializer.query(" + oClass.getName() + "," + sFilterClause + "," + sOrderClause + "," + (aParameters == null ? "null" : "aParameters.length=" + aParameters.length) + ")",SEVERITY_ERROR);
			log("SQL Statement=" + sb,SEVERITY_ERROR);
			if(aParameters != null && aParameters.length > 0)	{
				StringBuilder oDebugSB = new StringBuilder(2048);
				for(int i = 0 ; i < aParameters.length ; i ++)	{
					oDebugSB.append("aParameters[");
					oDebugSB.append(i).append("]=(");
					oDebugSB.append(aParameters[i].getClass().getName()).append(") ");
					oDebugSB.append(aParameters[i]);
				}
				log(oDebugSB.toString(),SEVERITY_ERROR);
			}
			log(null,e,SEVERITY_ERROR);
		}
		catch(InstantiationException e)	{
			log(null,e,SEVERITY_ERROR);
		}
		catch(IllegalAccessException e)	{
			log("(Probably the constructor)",e,SEVERITY_ERROR);
		}
		finally	{
			if(null != oCnn)	{
				try	{oCnn.close();} catch(SQLException e){}
			}
		}

		return oResults;
	}


	/**
	 * Update database record with bean's values. If bean is not available in the database -
	 * a new record will be inserted with the bean's non-null values.
	 * <p>Should one row be returned and values not match to what's in the record the following update will be issued. If
	 * no row was returned - insert sql wuold be issued. For identity beans the generated key is set back into the bean.
	 * @param oObject - object to store into DB.
	 * @return true if the record was stored or already matched the bean, false if a reflection error occurred.
	 * @throws SQLException if attempt to write results into database fails for some reason.
	 */
	public boolean update(Object oObject) throws SQLException	{
		if(null == oObject)	{
			throw new IllegalArgumentException("Object Required!");
		}
		// Object's data.
		BeanSerialInfo oBSInfo = oFactory.getBeanSerialInfo(oObject.getClass());
		if(null == oBSInfo)	{
			throw new IllegalStateException("BeanSerialInfo for " + oObject.getClass().getName() + " not found!");
		}
		String[] aKeys = oBSInfo.getKeyFields();
		if(null == aKeys)	{
			throw new IllegalStateException("Attempt to update bean with no keys set!");
		}

		boolean bResult = false;
		ResultSetMetaData oRS_MD = oFactory.getMetaData(oObject.getClass(),BeanSerialInfoFactory.MetaDataType.METADATA_UPDATE);
		Connection oCnn = null;		// Connection to database.
		SQLException oEx = null;	// Query exception - to pass.
		int iSeverity = SEVERITY_FATAL;
		StringBuilder sb = new StringBuilder();		// Query String.

		try	{
			oCnn = oFactory.getDataSource().getConnection();

			QueryParameter oQP = getObjectFilterClause(oObject,oBSInfo,BeanSerialInfoFactory.MetaDataType.METADATA_UPDATE);

			sb.append("SELECT * FROM ").append(oBSInfo.getInsertDest()).append(" WHERE ").append(oQP.getQuery());

			PreparedStatement oPSt = oCnn.prepareStatement(sb.toString());
			if(null != oQP.getParameters())	{
				Object[] aParms = oQP.getParameters();
				for(int i = 0 ; i < aParms.length ; i ++)	{
					oPSt.setObject(i + 1,aParms[i]);
				}
			}

			ResultSet rs = oPSt.executeQuery();

			//	----- Prepare collections of column values and getter methods. -----
			BitSet oColumns = new BitSet(oRS_MD.getColumnCount() + 1);	// Columns to be written.
			Object[][] aStoreCls = new Object[oRS_MD.getColumnCount() + 1][2];
				// Getter method and bean value per column
			boolean bInsert = false;

			if(rs.next())	{
				bInsert = false;
				// Mark the columns whose bean value differs from the database value.
				int iColCount = oRS_MD.getColumnCount();
				for(int iCN = 0 ; iCN < iColCount ; iCN ++)	{
					Method oSetM = oBSInfo.getGetterMethod(oRS_MD.getColumnName(iCN + 1));
					if(null != oSetM)	{
						Object oDBVal = rs.getObject(iCN + 1);
						Object oBeanV = oSetM.invoke(oObject,(Object[])null);
							// database values and bean values.

						if(oBeanV instanceof String && null != oBeanV && ((String)oBeanV).trim().length() == 0)	{
							oBeanV = null;
						}

						if(rs.wasNull())	{
							// Database reports NULL field. If bean's value is not null - update!
							if(null != oBeanV)	{
								oColumns.set(iCN + 1);
							}
						}
						else	{
							if(!oDBVal.equals(oBeanV))	{
								oColumns.set(iCN + 1);
									// Columns in the update statement.
							}
						}
						aStoreCls[iCN + 1][0] = oSetM;
						aStoreCls[iCN + 1][1] = oBeanV;
					}
				}
			}
			else	{
					// The record isn't found - collect the bean's non-null values for an insert.
				bInsert = true;

				int iColCount = oRS_MD.getColumnCount();
				for(int i = 0 ; i < iColCount ; i ++)	{
					// The check to prevent identity from generation.
					if((!oBSInfo.isIdentity() || !aKeys[0].equals(oRS_MD.getColumnName(i + 1))))	{
						Method oSetM = oBSInfo.getGetterMethod(oRS_MD.getColumnName(i + 1));
						if(null != oSetM)	{
								// Object value to set to database row.
							Object oVal;

							aStoreCls[i + 1][0] = oSetM;
							oVal = oSetM.invoke(oObject,(Object[])null);

							// Treat blank strings as null.
							if(oVal instanceof String && null != oVal && ((String)oVal).trim().length() == 0)	{
								oVal = null;
							}
							aStoreCls[i + 1][1] = oVal;

							// Set column flag for non-null values only.
							if(null != aStoreCls[i + 1][1])	{
								oColumns.set(i + 1);
							}
						}
					}
				}
			}

			// If nothing is set - the existing record already matches the bean (or there's nothing to insert).
			if(oColumns.isEmpty())	{
				rs.close();
				oPSt.close();
				return true;
			}

			// **** Prepare values and (if inserted) data.
			StringBuilder oColsInsterted = new StringBuilder();
			sb = new StringBuilder(2048);
			if(bInsert)	{
				sb.append("INSERT INTO ").append(oBSInfo.getInsertDest()).append(" (");
			}
			else	{
				sb.append("UPDATE ").append(oBSInfo.getInsertDest()).append(" SET ");
			}
			List oParms = new ArrayList(oRS_MD.getColumnCount());			// ArrayList with query parameters.
			List oParmTypes = new ArrayList(oRS_MD.getColumnCount());		// ArrayList with sql types for query parameters.

			int iColCount = oRS_MD.getColumnCount();
			for(int i = 0 ; i < iColCount ; i ++)	{
				if(!oColumns.get(i + 1))	{	// Skip the field from being inserted/updated.
					continue;
				}

				// Append column name.
				sb.append(oRS_MD.getColumnName(i + 1));

				switch(oRS_MD.getColumnType(i + 1))	{
					case Types.TINYINT:
					case Types.BIGINT:
					case Types.NUMERIC:
					case Types.DECIMAL:
					case Types.INTEGER:
					case Types.SMALLINT:
						// Unquoted numeric value written into the statement.
						if(bInsert)	{
							oColsInsterted.append(aStoreCls[i + 1][1]).append(',');
						}
						else	{
							sb.append('=').append(aStoreCls[i + 1][1]);
						}
					break;

					default:
					// Any other value type - passed as parameter.
					oParms.add(aStoreCls[i + 1][1]);
						// Column values.
					oParmTypes.add(new Integer(oRS_MD.getColumnType(i + 1)));
						// Column type. Used for null values.

					if(bInsert)	{
						oColsInsterted.append("?,");
					}
					else	{
						sb.append("=?");
					}
					break;
				}
				sb.append(',');
			}

			sb.setLength(sb.length() - 1);

			if(bInsert)	{
				oColsInsterted.setLength(oColsInsterted.length() - 1);
				sb.append(") VALUES (").append(oColsInsterted.toString()).append(")");
			}
			else	{
				sb.append(" WHERE ").append(oQP.getQuery());
			}

			rs.close();
			oPSt.close();

			// **** Execute store query.
			PreparedStatement oPSt_Store = oCnn.prepareStatement(sb.toString());
			for(int i = 0 ; i < oParms.size() ; i ++)	{
				if(oParms.get(i) == null)	{
					oPSt_Store.setNull(i + 1,((Integer)oParmTypes.get(i)).intValue());
				}
				else	{
					oPSt_Store.setObject(i + 1,oParms.get(i));
								// Set query parameter.
				}
			}

			// Set filter clause parameter
			if((null != oQP.getParameters()) && !bInsert)	{
				Object[] aFParms = oQP.getParameters();
				int iParmSerial = oParms.size() + 1;
				for(int i = 0 ; i < aFParms.length ; i ++)	{
					if(null == aFParms[i])	{
						oPSt_Store.setNull(iParmSerial,oRS_MD.getColumnType(i + 1));
					}
					else	{
						oPSt_Store.setObject(iParmSerial,aFParms[i]);
					}
					iParmSerial ++;
				}
			}

			iSeverity = SEVERITY_INFO;
			oPSt_Store.executeUpdate();
			oPSt_Store.close();

			// Set identity field if required.
			if(bInsert && oBSInfo.isIdentity())	{
				Method oSetM = oBSInfo.getSetterMethod(oBSInfo.getKeyFields()[0]);
				oSetM.invoke(oObject,getAutoIncrementValue(oBSInfo,oCnn));
			}

			iSeverity = SEVERITY_ERROR;
			bResult = true;
		}
		catch(SQLException e)	{
			oEx = e;
			log("BeanSerializer.update(" + oObject.getClass().getName() + ")",iSeverity);
			log("SQL Statement=" + sb.toString(),e,iSeverity);
			if(null != oCnn)	{
				try	{oCnn.rollback();} catch(SQLException ee){log(null,ee,SEVERITY_FATAL);}
			}
		}
		catch(IllegalAccessException e)	{
			log(null,e,SEVERITY_ERROR);
		}
		catch(InvocationTargetException e)	{
			log(null,e,SEVERITY_ERROR);
		}
		finally	{
			if(null != oCnn)	{
				try	{oCnn.close();} catch(SQLException e){}
			}
		}
		if(null != oEx)	{
			throw oEx;
		}
		return bResult;
	}


	/**
	 * Set the database adapter used to retrieve auto-increment values after inserts.
	 * @param oAdapter The DBAdapter derived object.
	 */
	public void setDBAdapter(DBAdapter oAdapter)	{
		dbAdapter = oAdapter;
	}


	/**
	 * Get value of the auto-increment column for object stored. This function is helper
	 * for {@link #update} function.
	 * @param oBSInfo Bean serial info for object to be inserted.
	 * @param oCnn Database connection for the query to be executed.
	 */
	private Integer getAutoIncrementValue(BeanSerialInfo oBSInfo,Connection oCnn)	throws SQLException	{
		Object oResult = null;
		// Get AI value for inserted row.
		String sKeyFld = oBSInfo.getKeyFields()[0];
		Statement oStm = oCnn.createStatement();
		{
			String sIdentityQuery;
			sIdentityQuery = dbAdapter.getAIFunction(oBSInfo.getInsertDest(),sKeyFld);
			if(sIdentityQuery.indexOf(' ') > 0)	{
				sIdentityQuery = sIdentityQuery;
			}
			else	{
				sIdentityQuery = "SELECT " + sIdentityQuery + " AS New_Value";
			}

			ResultSet oRS_ID = oStm.executeQuery(sIdentityQuery);
			if(oRS_ID.next())	{
				oResult = new Integer(oRS_ID.getInt(1));
				while(oRS_ID.next());	// Skip any remaining rows.
				oRS_ID.close();
				oStm.close();
			}
			else	{
				throw new IllegalStateException("Identity not retrieved!");
			}
		}
		return (Integer)oResult;
	}


	/**
	 * Reset object (set all values to corresponding default per-type values).
	 * This would wipe object contents.
	 * @param oSrcObj - Object to wipe.
	 * @throws IllegalArgumentException if object supplied is <code>null</code>
	 */
	public void resetObject(Object oSrcObj)	{
		if(null == oSrcObj)	{
			throw new IllegalArgumentException("Object Required!");
		}
		wipeObject(oFactory.getBeanSerialInfo(oSrcObj.getClass()),oFactory.getMetaData(oSrcObj.getClass(),BeanSerialInfoFactory.MetaDataType.METADATA_READ),oSrcObj);
	}


	/**
	 * Set object's setters to default or null values.
	 * @param oBSInfo - Object's bean info.
	 * @param oRS_MD - ResultSet metadata
	 * @param oSrcObj - Object to wipe.
	 */
	private void wipeObject(BeanSerialInfo oBSInfo,ResultSetMetaData oRS_MD,Object oSrcObj)	{
		try	{
			int iColCount = oRS_MD.getColumnCount();
			for(int i = 0 ; i < iColCount ; i ++)	{
				String sFieldName = oRS_MD.getColumnName(i + 1);
				Method oSetter = oBSInfo.getSetterMethod(sFieldName);

				if(null != oSetter)	{	// Set the value.
					Class fCls = oSetter.getParameterTypes()[0];
					Object oParm = null;
					try	{
						if(fCls.isPrimitive())	{
							if(fCls == int.class)	{
								oParm = new Integer(0);
							}
							else if(fCls == boolean.class)	{
								oParm = new Boolean(false);
							}
							else if(fCls == long.class)	{
								oParm = new Long(0);
							}
							else if(fCls == double.class)	{
								oParm = new Double(Double.NaN);
							}
							else if(fCls == float.class)	{
								oParm = new Float(Float.NaN);
							}
							else if(fCls == byte.class)	{
								oParm = new Byte((byte)0);
							}
							else if(fCls == short.class)	{
								oParm = new Short((short)0);
							}
							else if(fCls == char.class)	{
								oParm = new Character((char)0);
							}
							else	{	// Our last resort is null
								oParm = null;
							}
						}
						else	{	// The class may or may not have default constructor.
							Constructor oCnstrctr = null;
							try	{
								oCnstrctr = fCls.getConstructor();
							}
							catch(NoSuchMethodException e)	{}
							if(null == oCnstrctr)	{
								oParm = null;
							}
							else	{
								oParm = fCls.newInstance();
							}
						}
						oSetter.invoke(oSrcObj,oParm);
					}
					catch(IllegalAccessException e)	{
						log(null,e,SEVERITY_ERROR);
					}
					catch(InvocationTargetException e)	{
						log("Field=" + sFieldName + " oParm=" + oParm + " oParm.class=" + (oParm == null ? "null" : oParm.getClass().getName()),e,SEVERITY_ERROR);
					}
					catch(InstantiationException e)	{
						log(null,e,SEVERITY_ERROR);
					}
				}

			}
		}
		catch(SQLException e)	{
			log(null,e,SEVERITY_ERROR);
		}
	}


	/**
		* Fill object's fields from database record.
		* For every column with a matching set method, the call is issued.<br>
		* <b>Side effects</b>
		* <ol>
		* <li>Send exception to log regarding errors during object's properties access.
		* </ol>
		* @param oBSInfo The Bean Serial Information for passed object.
		* @param oMetaData The MetaData of the result set.
		* @param oObject The object to be filled by values corresponding to fields in RecordSet.
		* @param oRS The RecordSet positioned at the row to read (it won't be repositioned).
		* @exception SQLException if reading the result set fails.
		*/
	private void initObjectFromRS(BeanSerialInfo oBSInfo,ResultSetMetaData oMetaData,Object oObject,ResultSet oRS) throws SQLException	{
		if(oObject == null)	{
			throw new IllegalArgumentException("Null object passwed to initObjectFromRS()");
		}

		// Method selecting columns.
		Method oMethod;

		// Select methods for RS columns.
		int iColCount = oMetaData.getColumnCount();
		for(int i = 0 ; i < iColCount ; i ++)	{
			String sColName = oMetaData.getColumnName(i + 1);
			Object oVal = oRS.getObject(i + 1);

			oMethod = oBSInfo.getSetterMethod(sColName,oVal);

			if(null == oMethod)	{		// No such method exists in bean class - no column data goes to bean.
				continue;
			}

			try	{
				oMethod.invoke(oObject,oVal);
			}
			catch(IllegalAccessException e)	{
				log(null,e,SEVERITY_ERROR);
			}
			catch(InvocationTargetException e)	{
				log(null,e,SEVERITY_ERROR);
			}
			catch(IllegalArgumentException e)	{
				log("Field=" + sColName + "\nValue=" + oVal + "\nValue Class=" + (oVal == null ? "null" : oVal.getClass().getName()) + "\nMethod=" + oMethod.getReturnType() + " " + oMethod.getName() + "( " + oMethod.getParameterTypes()[0].getName() + ")",e,SEVERITY_ERROR);
			}
			catch(NullPointerException e)	{
				log("Field=" + sColName + " Value=" + oVal + " Method=" + oMethod.getReturnType() + " " + oMethod.getName() + "( " + oMethod.getParameterTypes()[0].getName() + ")",e,SEVERITY_ERROR);
			}

		}
	}


	/**
	 * Get column number in the result set by column name specified.
	 * This function runs the cycle from index 1 up to metaData.getColumnCount()
	 * to find first field matching column name; returns -1 if none matches.
	 */
	private int getColumnNumber(String sColName,ResultSetMetaData oMD)	{
		try	{
			int iCColCount = oMD.getColumnCount();
			for(int i = 0 ; i < iCColCount ; i ++)	{
				if(sColName.equalsIgnoreCase(oMD.getColumnName(i + 1)))	{
					return i + 1;
				}
			}
		}
		catch(SQLException e)	{
			log(null,e,SEVERITY_ERROR);
		}
		return -1;
	}


	/**
	 * Delete bean's record in the DB based on bean's key fields.
	 * @param oObject - a bean to delete from the database.
	 * @return true if exactly one row was removed from the database, false otherwise.
	 */
	public boolean delete(Object oObject)	{
		QueryParameter oQP = getObjectFilterClause(oObject,null,BeanSerialInfoFactory.MetaDataType.METADATA_UPDATE);
		return deleteForCriteria(oObject.getClass(),oQP.getQuery(),oQP.getParameters()) == 1;
	}


	/**
	 * Delete rows in a database based on where filter clause and parameters.
	 * @param oClass - a bean class to delete from the database.
	 * @param sFilterClause - SQL filter clause in the form "column1=Value1 AND column2=Value2" or parameterized
	 * "column1=? AND column2=?" (query augmented with parameter values).
	 * @param aParms - Parameter objects. If sFilterClause is parameterized then not <code>null</code>.
	 * @return Number of rows deleted
	 */
	public int deleteForCriteria(Class oClass,String sFilterClause,Object[] aParms)	{
		StringBuilder sb = new StringBuilder(256);		// SQL Statement.

		int iResult = 0;		// SQL statement result.
		int iSeverity = SEVERITY_ERROR;
		Connection oCnn = null;		// Connection to database.
		try	{

			BeanSerialInfo oBSInfo = oFactory.getBeanSerialInfo(oClass);
			sb.append("DELETE FROM ");
			sb.append(oBSInfo.getInsertDest()).append(" WHERE ").append(sFilterClause);

			oCnn = oFactory.getDataSource().getConnection();
			PreparedStatement oPSt = oCnn.prepareStatement(sb.toString());

			if(aParms != null && aParms.length > 0)	{
				for(int i = 0 ; i < aParms.length ; i ++)	{
					if(aParms[i].getClass() == String.class)	{
						oPSt.setObject(i + 1,aParms[i],Types.VARCHAR);
					}
					else	{
						oPSt.setObject(i + 1,aParms[i]);
					}
				}
			}

			iSeverity = SEVERITY_INFO;
			iResult = oPSt.executeUpdate();
			iSeverity = SEVERITY_ERROR;
			oPSt.close();
		}
		catch(SQLException e)	{
			if(null != oCnn)	{
				try	{oCnn.rollback();} catch(SQLException ee){log(null,ee,SEVERITY_ERROR);}
			}
			log("BeanSerializer.deleteForCriteria(" + oClass.getName() + "," + sFilterClause + "," + (aParms == null ? "null" : "aParams.length=" + aParms.length) + ")",iSeverity);
			log("SQL Statement=" + sb.toString(),iSeverity);
			if(aParms != null && aParms.length > 0)	{
				StringBuilder oDebugSB = new StringBuilder(2048);
				for(int i = 0 ; i < aParms.length ; i ++)	{
					oDebugSB.append("aParams[");
					oDebugSB.append(i).append("]=(");
					oDebugSB.append(aParms[i].getClass().getName()).append(") ");
					oDebugSB.append(aParms[i]);
				}
				log(oDebugSB.toString(),iSeverity);
			}
			log(null,e,iSeverity);
		}
		finally	{
			if(null != oCnn)	{
				try	{oCnn.close();} catch(SQLException e){}
			}
		}

		return iResult;
	}


	//~  HELPER METHODS =========================================================================================
	/**
		* Write a message to the logger at the given severity.
		* <code>null</code> messages are ignored; unknown severities log as errors.
		*/
	private void log(String sException,int iSeverity)	{
		if(null == sException)
		{
			return;
		}

		if(mdbLogger == null)
		{
			mdbLogger = new SimpleLog("BeanSerializer");
		}

		switch(iSeverity)
		{
			case SEVERITY_ERROR:
				mdbLogger.error(sException);
				break;
			case SEVERITY_FATAL:
				mdbLogger.fatal(sException);
				break;
			case SEVERITY_INFO:
				mdbLogger.info(sException);
				break;
			case SEVERITY_WARN:
				mdbLogger.warn(sException);
				break;
			case SEVERITY_DEBUG:
				mdbLogger.debug(sException);
				break;
			default:
				mdbLogger.error(sException);
		}
	}


	/**
		* Log an optional message and the exception stack trace at the given severity.
		*/
	private void log(String sMessage,Exception oEx,int iSeverity)	{
		if(sMessage != null)	{
			log(sMessage,iSeverity);
		}
		if(oEx != null)	{
			ByteArrayOutputStream oBAOS = new ByteArrayOutputStream(2048);
			PrintWriter oPrinter = new PrintWriter(oBAOS);
			oEx.printStackTrace(oPrinter);
			oPrinter.close();
			log(oBAOS.toString(),iSeverity);
		}
	}
}
