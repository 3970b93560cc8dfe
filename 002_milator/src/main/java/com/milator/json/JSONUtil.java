package com.MilaTor.json;

import com.MilaTor.io.CommentRemovingReader;
import com.MilaTor.string.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

//==================================================================================================================
/**
 * JSON utility methods.
 * 
 */
public class JSONUtil
{
public static class MethodHolder
	{
	public Method method;
	public Class paramClass; 
	public MethodHolder(Method method, Class paramClass)
		{
		this.method = method;
		this.paramClass = paramClass;
		}
	}
private JSONUtil()
	{
	super();
	}
/**
 * escape <b>text</b> value for placing directly in a string value <b>NOT</b> enclosing quotes added
 * @param text text to be escaped for inclusion in a json string
 * @return text escaped string
 */
public static String escapeJSON(String text)
	{ return escapeJSON(text, false); } 
/**
 * escape <b>text</b> value for placing directly in a string value
 * @param text text to be escaped
 * @param addQuotes add enclosing quotes to output text
 * @return escaped text suitable for output as JSON string value
 */
public static String escapeJSON(String text, boolean addQuotes)
	{
	if (text == null)
		{ return null; }
	StringBuilder sb = new StringBuilder(text.length() * 2);
	if (addQuotes)
		{ sb.append('"'); }
		
	int length = text.length();
	for (int i = 0; i < length; ++i)
		{
		char c = text.charAt(i);
		switch (c)
			{
			case '"': 
				sb.append("\\\"");
			break; 
			case '\\':
				sb.append("\\\\");
			break;
			case '\b':
				sb.append("\\b");
			break;
			case '\t':
				sb.append("\\t");
			break;
			case '\n':
				sb.append("\\n");
			break;
			case '\r':
				sb.append("\\r");
			break;
			default:
				if (c > 0x7F)
					{ 
					// unicode escape mechanism
					String hex = "0000" + Integer.toString(c, 16);
					sb.append("\\u").append(hex.substring(hex.length() - 4));
					}
				else
					{ sb.append(c); }
			break;
			}
		}
		
	if (addQuotes)
		{ sb.append('"'); }
		
	return sb.toString();
	}

public static Map<String, MethodHolder> getSetters(Class beanClass)
	{
	Map<String, MethodHolder> retVal = new HashMap<>();
	Method[] methods = beanClass.getMethods();
	for (Method method : methods)
		{
		int modifiers = method.getModifiers();
		if ((modifiers & Modifier.STATIC) == Modifier.STATIC)
			{ continue; }
			
		if ((modifiers & Modifier.PUBLIC) == Modifier.PUBLIC)
			{
			if (method.getName().startsWith("set"))
				{
				Class[] parms = method.getParameterTypes();
				if (parms.length == 1)
					{
					String fName = method.getName().substring(3).toLowerCase(Locale.ENGLISH);
					if (!retVal.containsKey(fName))
						{ retVal.put(fName, new MethodHolder(method, parms[0])); }
					}
				}
			}
		}
		
	return retVal;
	}

private static void setBeanField(Object bean, MethodHolder method, Object value) 
	{
	Exception exception = null;
	try	{
		if ((method.paramClass == Timestamp.class) && (value instanceof Long))
			{ value = new Timestamp(((Long) value).longValue()); }
		else if ((value instanceof String)
				&& (method.paramClass != String.class))
			{
			String sVal = (String) value;
			if (StringUtil.isEmpty(sVal))
				{ value = null; }
			else if ((method.paramClass == Integer.TYPE)
				|| method.paramClass == Integer.class)
				{ value = Integer.valueOf(sVal); }
			else if ((method.paramClass == Long.TYPE)
				|| method.paramClass == Long.class)
				{ value = Long.valueOf(sVal); }
			else if (method.paramClass == BigDecimal.class)
				{ value = new BigDecimal(sVal); }
			else if (method.paramClass == Timestamp.class)
				{ value = new Timestamp(Long.valueOf(sVal).longValue()); }
			}
		else if (method.paramClass == BigDecimal.class)
			{
			if (value instanceof Integer)
				{ value = new BigDecimal(((Integer) value).intValue()); }
			else if (value instanceof Long)
				{ value = new BigDecimal(((Long) value).longValue()); }
			else if (value instanceof Double)
				{ value = new BigDecimal(((Double) value).doubleValue()); }
			}
		else if (((method.paramClass == Long.TYPE) || (method.paramClass == Long.class))
				&& (value instanceof Integer))
			{ value = Long.valueOf(((Integer) value).longValue()); }
		else if (((method.paramClass == Double.TYPE) || (method.paramClass == Double.class))
				&& (value instanceof Number))
			{ value = Double.valueOf(((Number) value).doubleValue()); }
		method.method.invoke(bean, value);
		}
	catch (IllegalArgumentException e)
		{ exception = e; }
	catch (IllegalAccessException e)
		{ exception = e; }
	catch (InvocationTargetException e)
		{ exception = e; }
	finally
		{
		if (exception != null)
			{
			String bugMessage = "JSONUtil.setBeanField() -  Method: " + method.method.getName() 
				+ "(), Parameter Type: " + method.paramClass.getName() 
				+ ", Value Class: " + (value == null ? "null" : value.getClass().getName()) + ", Value: " + String.valueOf(value)
				+ ", Exception: " + exception.toString();
			throw new RuntimeException(bugMessage, exception);
			}
		}
	}
/**
 * set value of fields in a bean from a json object
 * <p>
 * <code><font color="red"><b>
 * For optimum performance, under high load, 
 * it is recommended you cache the setters once per class 
 * and use the method, @see setBeanFromJSON(Object, JSONObject, Map)
 * by calling getSetters(Class)
 * <BR>
 * Purely a convenience method in situations where performance not an issue.
 * </b></font></code>
 * <ul>
 * <li>JSONObject names which do not match method names will be ignored.
 * <li>Supports setter parameter types BigDecimal, Integer, Long, Double and String.
 * <li>Supports initialization of Timestamp when jsonObject value type is long.
 * <li>Timestamp supported if source is long.
 * <li>passed object reference is returned with fields added.
 * </ul>
 * 
 * the setter for the field must be named the same (less case) as the json object name and take a single parameter.
 * The setter type must be one of:<ul>
 * <li>BigDecimal
 * <li>Integer
 * <li>Long
 * <li>Timestamp
 * <li>String
 * 
 * @param jsonObject JSONObject containing values
 * @param bean bean to have values set
 * @return bean containing values
 * @throws RuntimeException if an invalid json object is supplied
 */
public static Object setBeanFromJSON(Object bean, String jsonObject)
	{ return setBeanFromJSON(bean, new JSONObject(jsonObject)); }
	
/**
 * <code><font color="red"><b>
 * For optimum performance, under high load, 
 * it is recommended you cache the setters once per class 
 * and use the method, @see setBeanFromJSON(Object, JSONObject, Map)
 * by calling getSetters(Class)
 * <BR>
 * Purely a convenience method in situations where performance not an issue.
 * </b></font></code>
 * <ul>
 * <li>JSONObject names which do not match method names will be ignored.
 * <li>Supports setter parameter types BigDecimal, Integer, Long, Double and String.
 * <li>Supports initialization of Timestamp when jsonObject value type is long.
 * <li>Timestamp supported if source is long.
 * <li>passed object reference is returned with fields added.<ul>
 *
 * @param jsonObject JSONObject containing values
 * @param bean bean to have values set
 * @return bean containing values
 * @throws RuntimeException if an invalid json object is supplied
 */
public static Object setBeanFromJSON(Object bean, JSONObject jsonObject)
	{
	@SuppressWarnings("rawtypes")
	Map<String, MethodHolder> setters = getSetters(bean.getClass());
	setBeanFromJSON(bean, jsonObject, setters);
	setters.clear();
	return bean;
	}
/**
 * <ul>
 * <li>JSONObject names which do not match method names will be ignored.
 * <li>Supports setter parameter types BigDecimal, Integer, Long, Double and String.
 * <li>Supports initialization of Timestamp when jsonObject value type is long.
 * <li>Timestamp supported if source is long.
 * <li>passed object reference is returned with fields added.
 * </ul>
 * 
 * @param jsonObject JSONObject containing values
 * @param bean bean to have values set
 * @param setters map of bean methods, a list can be generated using getSetters()
 * @return bean containing values
 * @throws RuntimeException if an invalid json object is supplied
 */
public static Object setBeanFromJSON(Object bean, JSONObject jsonObject, Map<String, MethodHolder> setters)
	{
	Set<String> jKeys = jsonObject.keySet();
	for (String keyName : jKeys)
		{
		String fKey = keyName.toLowerCase(Locale.ENGLISH);
		if (setters.containsKey(fKey))
			{ setBeanField(bean, setters.get(fKey), jsonObject.get(keyName)); }
		}
	return bean;
	}

/**
 * sort a JSON array of JSON objects using the JSONObjectComparator
 * @param jArray JSON array of JSON objects
 * @param compare comparator used to sort the array
 * @return new JSON array of the sorted objects
 */
public static JSONArray sortJSONObjectArray(JSONArray jArray, JSONObjectComparator compare) 
	{
	JSONObject[] objList = new JSONObject[jArray.length()];
	for (int i = 0; i < objList.length; ++i)
		{ objList[i] = jArray.getJSONObject(i); }
	Arrays.sort(objList, compare);
	JSONArray retArray = new JSONArray();
	for (int i = 0; i < objList.length; ++i)
		{ retArray.put(objList[i]); }
	return retArray;
	}
public static JSONObject readFile(String fileName) throws IOException
	{
	try (InputStream is = Files.newInputStream(Paths.get(fileName)))
		{
		CommentRemovingReader crr = new CommentRemovingReader(is);
		String jsonString = crr.readAll();
		crr.close();
		return new JSONObject(jsonString);
		}
	}
}
//==================================================================================================================
//eof
