/*
 * BaseServlet gives servlet subclasses shared helpers: session lookup and session renewal,
 * compressed output streams and UTF-8 writers, HTML escaping, logging, cookies, URI splitting and
 * guarded redirects or errors. Its largest job binds request parameters onto an object. The
 * setBeanFromRequest and setObjectFieldsFromRequest overloads build each parameter name from
 * prefix, member name and suffix, and read the text through a ParameterParser. They turn checkbox
 * input into y or n, then pass the value to setPropertyValue or setFieldValue, which convert it by
 * target type using the request locale. Conversion failures are collected and returned, not
 * thrown. The class keeps no mutable state, only two constants.
 */
package com.MilaTor.servlet;

import com.MilaTor.MHBase;
import com.MilaTor.annotation.BitmaskProperty;
import com.MilaTor.dates.DateUtils;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.dojo.DijitTimeTextBox;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.times.TimeUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The source of a large number of handy utility methods.
 * It is appropriate as a base class for servlets.
 */

public class BaseServlet extends HttpServlet {
  final static public int STANDARD_HTTP_PORT = 80 ;

  /**
   * Lookup the request's session. When the flag is set and the session
   * is new, invalidate it, redirect to the session start URI
   * and return null.
   */
  public HttpSession getSession(HttpServletRequest req, HttpServletResponse res,
    boolean sendRedirectAndInvalidateWhenSessionNew) throws IOException {
    // The lookup and fallback together always leave a session, so ht is non-null from here on.
    HttpSession ht = req.getSession(false) ;
    if (ht == null) {
      ht = req.getSession(true);
    }
    // isNew is true until the client returns the session ID, normally only on its first request.
    // With the flag set, such a request is sent to the session start page.
    if (sendRedirectAndInvalidateWhenSessionNew && ht.isNew()) {
      ht.invalidate();
      // The target comes from the SessionStartURI context init parameter and falls back to the
      // relative URI "login".
      String login = getServletContext().getInitParameter("SessionStartURI");
      if (login == null) {
        login = "login" ;
      }
      res.sendRedirect(login);
      // A null result tells the caller a redirect has already been sent and it must write nothing
      // more.
      ht = null ;
    }
    return ht ;
  }

  public OutputStream getOutputStream(HttpServletRequest req,
    HttpServletResponse res) throws IOException {
    OutputStream os ;
    // These are plain substring checks with no q-values. "x-gzip" is tested first because it also
    // contains "gzip". A header of "deflate, gzip" still gets gzip, because gzip is checked before
    // deflate.
    String acc = req.getHeader("Accept-Encoding") ;
    os = res.getOutputStream();
    if (acc != null) {
      if (acc.indexOf("x-gzip") >= 0) {
        // The Content-Encoding header must be set before any body bytes are written. The caller
        // must close or finish a GZIP stream so its trailer is written.
        res.setHeader ("Content-Encoding", "x-gzip");
        os = new GZIPOutputStream (os) ;
      } else if (acc.indexOf("gzip") >= 0) {
        res.setHeader ("Content-Encoding", "gzip");
        os = new GZIPOutputStream(os);
      } else if (acc.indexOf("deflate") >= 0) {
        res.setHeader("Content-Encoding", "deflate");
        os = new DeflaterOutputStream(os);
      }
    }
    return os;
  }

  /**
   * HTML utility functions.
   */
  final static public String ServletTitle = "Untitled" ;

  /**
   * Output the beginning of the HTML page, i.e. the beginning text.
   */
  public String getPageBeginning(){
    return getPageBeginning(BaseServlet.ServletTitle) ;
  }

  /**
   * Output the beginning of the HTML page, i.e. the beginning text,
   * using the specified title.
   */
  public String getPageBeginning(String title){
    // Returns the html, head, title and opening body tags only. The caller appends the content and
    // closes body and html itself.
    StringBuilder sb;
	sb=new StringBuilder();
	sb.append("<html><head><title>");
	sb.append(title);
	sb.append("</title></head>\n <body bgcolor=\"White\" text=\"Black\" link=\"Blue\" vlink=\"Purple\" alink=\"Navy\">\n") ;
	return sb.toString();
  }

  /**
   * Wraps the raw response stream with no compression, and autoflush is off, so the caller must
   * flush or close the writer.
   */
  public PrintWriter getPrintWriter(HttpServletResponse response)
     throws IOException {
    return new PrintWriter(new OutputStreamWriter(response.getOutputStream(),
                                                  "UTF-8"),
                           false) ;
  }

  /**
   * Writes UTF-8 text through getOutputStream, so it may be compressed. Closing this writer also
   * closes the compressing stream, which writes its trailer.
   */
  public PrintWriter getPrintWriter(HttpServletRequest request,
                                    HttpServletResponse response)
     throws IOException {
    return new PrintWriter(new OutputStreamWriter(getOutputStream(request,
                                                                  response),
                                                  "UTF-8"),
                               false) ;
  }

  /**
   * Appends s to sb with only <, >, double quote and & escaped, and returns the same sb for
   * chaining. For example, a<b&c becomes a&lt;b&amp;c. Single quotes pass through, and a null s
   * leaves sb unchanged.
   */
  static public StringBuffer htmlEncode(String s, StringBuffer sb) {
    if (s == null) {
      return sb ;
    }
    char[] src = s.toCharArray() ;
    int i , n = s.length() ;
    for (i = 0; i < n; ++i) {
      char ch = src[i] ;
      switch (ch) {
      case '<':
        sb.append("&lt;");
        break ;
      case '>':
        sb.append("&gt;");
        break ;
      case '"':
        sb.append("&quot;");
        break ;
      case '&':
        sb.append("&amp;");
        break ;
      default:
        sb.append(ch);
        break ;
      }
    }
    return sb ;
  }

  /**
   * StringBuilder form of the encoder above, which also returns sb untouched for an empty string.
   */
  static public StringBuilder htmlEncode(String s, StringBuilder sb) {
    if ((s == null) || (s.length() == 0)) {
      return sb ;
    }
    char[] src = s.toCharArray() ;
    int i , n = s.length() ;
    for (i = 0; i < n; ++i) {
      char ch = src[i] ;
      switch (ch) {
      case '<':
        sb.append("&lt;");
        break ;
      case '>':
        sb.append("&gt;");
        break ;
      case '"':
        sb.append("&quot;");
        break ;
      case '&':
        sb.append("&amp;");
        break ;
      default:
        sb.append(ch);
        break ;
      }
    }
    return sb ;
  }
/**
 * Returns the HTML-encoded form of the string, or an empty string
 * for null or empty input.
 */
  public String htmlEncode(String str) {
    if (str == null || str.length() == 0) {
      return "";
    }

    // The capacity starts at twice the input length. The buffer still grows when entities need
    // more room, as "&&" needs ten characters.
    StringBuffer htmlEncodedStr = new StringBuffer(str.length() << 1);
    for (char ch: str.toCharArray()) {
      switch (ch) {
        case '<':
          htmlEncodedStr.append("&lt;");
          break;
        case '>':
          htmlEncodedStr.append("&gt;");
          break;
        case '"':
          htmlEncodedStr.append("&quot;");
          break;
        case '&':
          htmlEncodedStr.append("&amp;");
          break;
        default:
          htmlEncodedStr.append(ch);
          break;
      }
    }
    return htmlEncodedStr.toString();
  }

  public String htmlDecode(String htmlStr) {
	    if (htmlStr == null || htmlStr.length() == 0)
	        return "";
	    
    MHBuffer b = new MHBuffer(htmlStr.length());
    // decodes and encodes are parallel arrays: encodes[i] turns back into decodes[i]. The &nbsp;
    // entity becomes a plain space.
    String[] decodes = new String [] {"&", "<", ">", "\"", " "};
    String[] encodes = new String [] {"&amp;", "&lt;", "&gt;", "&quot;", "&nbsp;"};
    b.append(htmlStr);
    // The loop runs from the end, so &amp; is handled last. That way &amp;lt; decodes to the
    // literal text &lt; and not on to <.
    for (int i = encodes.length - 1; i >= 0; i--)
      b.replace(encodes[i], decodes[i]);
    return b.toString();
  }

	    
  /**
   * Accesses the ServletContext to write the string to the log.
   */
  public void log(String message){
    // This replaces the inherited GenericServlet.log(String), so messages go to the context log
    // without the servlet-name prefix.
    getServletContext ().log (message) ;
  }

  public void log(String message, Exception ex) {
    log(message);
    log(ex);
  }

  public void log(Exception ex) {
    // Writes two entries: the exception's toString, then its stack trace as text from MHBase.
    log(ex.toString()) ;
    log(MHBase.exceptionToStackTrace(ex));
  }

  public void setContentType(HttpServletResponse res) {
    // The charset only takes effect if this runs before the response writer is obtained or the
    // response is committed.
    res.setContentType ("text/html; charset=utf-8") ;
  }

  /**
   * Sets the headers in the response so that a browser won't cache a page
   * that is being returned.
   *
   * @param res
   */
  public void setNoCache(HttpServletResponse res) {
    res.setHeader ("Cache-Control", "no-cache");
    res.setHeader ("Pragma", "no-cache");
  }

  /**
   * Sets the fields of a bean from the request using reflection.  For each
   * property the value will be retrieved using the name of the property with the
   * prefix and suffix attached.  The request parameter names are matched
   * without regard to case.
   *
   * @param request
   * @param bean
   *
   * @return An array of exceptions that occurred during processing.  A null
   * array is never returned.
   */
  public Exception[] setBeanFromRequest(HttpServletRequest request,
                                        Object bean) {
    // Uses no prefix or suffix and a default ParameterParser.
    return setBeanFromRequest(request, bean, null, null, null);
  }

  public Exception[] setBeanFromRequest(HttpServletRequest request,
                                        Object bean,
                                        String prefix,
                                        String suffix) {
    return setBeanFromRequest(request, bean, prefix, suffix, null);
  }

  public Exception[] setBeanFromRequest(HttpServletRequest request,
                                        Object bean,
                                        String prefix,
                                        String suffix,
                                        ParameterParser parser) {

    // Without a supplied parser, one is built over this request.
    if (parser == null) {
      parser = new ParameterParser(request);
    }

    // getMethods returns only public methods, inherited ones included, so only public setters can
    // be bound.
    Method[] methods = bean.getClass().getMethods();

    List exceptionList = new ArrayList (methods.length);
    StringBuffer sbuf = new StringBuffer();
    // The negotiated locale is used later to parse localized dates and times.
    Locale locale = getNegotiatedLocale(request);

    /**
     * Map the request parameter names keyed on their lowercase form,
     * so that a property name can be looked up regardless of case.
     */
    Map params = new HashMap(512);
    for (Enumeration e = request.getParameterNames();
         e.hasMoreElements(); ) {
      String requestName = (String) e.nextElement();
      // The map goes from lowercased name to actual name. If two parameters differ only in case,
      // whichever is enumerated last wins.
      params.put(requestName.toLowerCase(), requestName);
    }


    for (int i = 0; i < methods.length; ++i) {
      Method method = methods[i];
      String name = method.getName();

      // Only non-static methods named set… that take exactly one argument are treated as setters.
      if (!name.startsWith("set"))
        continue;
      if ((method.getModifiers() & Modifier.STATIC) == Modifier.STATIC) {
        // This method is static
        continue;
      }
      Class[] param = method.getParameterTypes();
      if (param == null || param.length != 1)
        continue;

      Class type = param[0];
      // "setFirstName" becomes "firstname". With prefix p_ and suffix 1, the lookup key is
      // "p_firstname1", which matches a parameter named P_FirstName1.
      name = name.substring(3).toLowerCase();

      sbuf.setLength(0);
      if (prefix != null)
        sbuf.append(prefix);
      sbuf.append(name);
      if (suffix != null)
        sbuf.append(suffix);
      String s = sbuf.toString().toLowerCase();
      String requestName = (String) params.get(s);

      boolean assign;
      String value = null;
      // An unchecked HTML checkbox sends no parameter at all. So boolean setters are always
      // assigned, even when no name matched.
      boolean isCheckbox = (type == boolean.class) ||
                           (type == Boolean.class);

      /**
       * Handle the case where incoming value is a bitmask
       */
      if ((type == int.class || type == Integer.class) &&
          method.getAnnotation(BitmaskProperty.class) != null) {
        // Bitmask-annotated int properties are assigned whether or not any parameter matched, with
        // the value from the parser's mask lookup.
        assign = true;
        value = Integer.toString(parser.getMaskParameter(requestName));
      } else {
        if (requestName != null) {
          value = parser.getStringParameter(requestName);
        }
        // Non-boolean setters are skipped when nothing matched, so their existing values stay.
        assign = requestName != null || isCheckbox;
      }

      // A missing checkbox value becomes "n" and so false. A checked box's default "on" becomes
      // "y" and so true.
      if (isCheckbox) {
        if (value == null) {
          value = "n";
        } else if (value.equalsIgnoreCase("on")) {
          value = "y";
        }
      }

      if (assign) {
        try {
          // This happens when the name matched but the parser returned no value.
          if (value == null) {
            setPropertyNull(method, type, bean) ;
          } else {
            setPropertyValue(method, type, bean, value, locale) ;
          }
        } catch (Exception nse) {
          // A failing setter is recorded here and the loop goes on with the remaining setters.
          exceptionList.add(nse);
        }
      }

    }
    // The array is empty, never null, when every setter succeeded.
    return (Exception[]) exceptionList.toArray(new Exception[exceptionList.size()]);
  }

  private static void setPropertyNull(Method method, Class type, Object bean) throws Exception {
      Object nullval = null ;
      // Booleans get FALSE so primitive boolean setters accept it. Invoking a setter for another
      // primitive type with null throws IllegalArgumentException, which the caller collects.
      if (type == boolean.class || type == Boolean.class) {
        nullval = Boolean.FALSE;
      }
      method.invoke(bean, new Object[] {nullval});
  }

  private static void setPropertyValue(Method method, Class type, Object bean, String value, Locale locale)
			throws IllegalAccessException, InvocationTargetException {
		Object retval;
		if (type == String.class) {
			// Matches Dojo time text such as T13:05:00 and stores its localized form, not the raw
			// text.
			if (value.matches("^T([0-1]\\d|2[0-3]):[0-5]\\d:[0-5]\\d$")) {
				retval = DijitTimeTextBox.toLocalizedTimeString(value, locale);
			} else {
				retval = value;
			}
		} else if (type == int.class || type == Integer.class) {
			// Integer.valueOf throws NumberFormatException for text such as "" or "1.5". The
			// caller collects it.
			retval = Integer.valueOf(value);
		} else if (type == double.class || type == Double.class) {
			retval = new Double(value);
		} else if (type == boolean.class || type == Boolean.class) {
			// Only the first character counts: "yes", "true" and "1" give TRUE, while "no" and "0"
			// give FALSE. An empty string throws StringIndexOutOfBoundsException.
			char ch = value.charAt(0);
			if (ch == '1' || ch == 'Y' || ch == 'T' || ch == 'y' || ch == 't') {
				retval = Boolean.TRUE;
			} else {
				retval = Boolean.FALSE;
			}
		} else if (type == float.class || type == Float.class) {
			retval = new Float(value);
		} else if (type == SaneDate.class) {
			// Accepts an ISO (yyyy-mm-dd) date string as well as a localized one
			if (value.matches("\\d{4}-(0\\d|1[0-2])-([0-2]\\d|3[0-1])")) {
				// ISO yyyy-mm-dd text takes this constructor. Anything else is parsed against the
				// request locale.
				retval = new SaneDate(value, 10);
			} else {
				retval = new SaneDate(value, locale);
			}
		} else if (type == Time.class) {
			// parseTime returns hour and minute, with seconds when present. Calendar.getInstance
			// starts from now, so the date, the milliseconds and any seconds not set keep their
			// current values.
			int[] x = DateUtils.parseTime(value);
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, x[0]);
			cal.set(Calendar.MINUTE, x[1]);
			if (x.length == 3)
				cal.set(Calendar.SECOND, x[2]);
			retval = new java.sql.Time(cal.getTimeInMillis());
		} else if (type == Timestamp.class) {
			if (value.matches("\\d{4}-(0\\d|1[0-2])-([0-2]\\d|3[0-1])")) {
				// yyyy-mm-dd
				int[] x = DateUtils.crackICalTime(value.replaceAll("-", ""));
				Calendar cal = Calendar.getInstance();
				cal.set(x[0], x[1] - 1, x[2], 0, 0);
				retval = new java.sql.Timestamp(cal.getTimeInMillis());
			} else if (value.matches("\\d{4}(0\\d|1[0-2])([0-2]\\d|3[0-1])")) {
				int[] x = DateUtils.crackICalTime(value);
				Calendar cal = Calendar.getInstance();
				cal.set(x[0], x[1] - 1, x[2], 0, 0);
				retval = new java.sql.Timestamp(cal.getTimeInMillis());
			} else {
				// Any other text is read as milliseconds since the epoch.
				retval = new java.sql.Timestamp(Long.parseLong(value));
			}
    } else if (type == BigDecimal.class) {
      retval = new BigDecimal(value);
		} else {
			// Types not listed throw here, and the caller adds the exception to its list.
			throw new IllegalStateException("Unhandled class: " + type.getName());
		}
		method.invoke(bean, new Object[] { retval });
	}

  /**
   * Sets the public fields of an object from the request parameters.
   * 1.  Get the list of fields in the value bean
   * 2.  Iterate over them
   * 3.  For each field, prepend the prefix and append the suffix to its name
   *     to get the name of the request parameter.
   * 4.  Set the field from the value of that parameter.
   * @param request
   * @param bean
   * @return An array of exceptions that occurred during processing.
   */
  public Exception[]
    setObjectFieldsFromRequest(HttpServletRequest request, Object bean) {
    // Uses no prefix or suffix and a default ParameterParser.
    return setObjectFieldsFromRequest(request, bean, null, null, null);
  }

  public Exception[]
    setObjectFieldsFromRequest(HttpServletRequest request,
                               Object bean,
                               String prefix,
                               String suffix) {
    return setObjectFieldsFromRequest(request, bean, prefix, suffix, null);
  }

  public Exception[]
      setObjectFieldsFromRequest(HttpServletRequest request,
                                 Object bean,
                                 String prefix,
                                 String suffix,
                                 ParameterParser parser) {
	if (parser == null) {
		parser = new ParameterParser (request);
	}
    
    // getFields returns only public fields, inherited ones included.
    Field[] fields = bean.getClass().getFields();

    List exceptionList = new ArrayList();
    StringBuffer sbuf = new StringBuffer();
    Locale locale = getNegotiatedLocale(request);
    
    for (int i = 0; i < fields.length; ++i) {
      Field field = fields[i];
      Class type  = field.getType();
      boolean isCheckbox = (type == boolean.class) ||
                           (type == Boolean.class);
      sbuf.setLength(0);
      if (prefix != null)
        sbuf.append(prefix);
      // The field name is used as-is. Unlike the setter path, lookup here is case-sensitive.
      sbuf.append(field.getName());
      if (suffix != null)
        sbuf.append(suffix);
      String value ; // For use in assigning the value extracted from the params
      boolean assign ;
      /**
       * Handle the case where incoming value is a bitmask
       */
      if ((type == int.class || type == Integer.class) &&
          (field.getAnnotation(BitmaskProperty.class) != null)) {
        assign = true ;
        value = Integer.toString(parser.getMaskParameter(sbuf.toString())) ;
      } else {
        value = parser.getStringParameter(sbuf.toString());
        // Whether to assign is decided by the raw request parameter, not by the parser's value. A
        // checkbox field is always assigned.
        assign = (request.getParameter(sbuf.toString())) != null || isCheckbox ;
      }

      if (isCheckbox) {
        if (value == null) {
          value = "n" ;
        } else if (value.equalsIgnoreCase("on")) {
          value = "y";
        }
      }

      if (assign) {
        try {
          if (value == null) {
            setNullValue(field, bean) ;
          } else {
            // Failures in conversion or Field.set are caught below and collected, and the loop
            // moves on.
            setFieldValue(field, bean, value, locale, parser) ;
          }
        } catch (Exception nse) {
          exceptionList.add(nse);
        }
      }
    }
    return (Exception[]) exceptionList.toArray(new Exception[exceptionList.size()]);
  }

  private static void setNullValue(Field field, Object bean) throws Exception {
    Class type = field.getType();
    if (type == boolean.class || type == Boolean.class) {
      // Boolean fields get FALSE. Setting null on another primitive field makes Field.set throw,
      // and the caller collects that.
      field.set(bean, Boolean.FALSE);
    } else {
      field.set(bean, null);
    }
  }

  private static void setFieldValue(Field field,
                                    Object bean, String value, Locale locale, ParameterParser parser)
    throws IllegalAccessException {
    Class type = field.getType();

    if (type == String.class) {
      if (value.matches("^T([0-1]\\d|2[0-3]):[0-5]\\d:[0-5]\\d$")) {
        // In 24-hour mode, the int from TimeUtils.parseTime is left-padded with zeros to four
        // digits, so a result of 930 is stored as 0930.
        if (parser.getTimeFormat24()) {
          int i = TimeUtils.parseTime(value.substring(1));
          StringBuffer sb = new StringBuffer().append(i);
          while (sb.length() < 4) {
            sb.insert(0,'0');
          }
          value = sb.toString();
        } else {
          value = DijitTimeTextBox.toLocalizedTimeString(value, locale);
        }
      }
      field.set(bean, value);
    } else if (type == int.class || type == Integer.class) {
      field.set(bean, Integer.valueOf(value));
    } else if (type == double.class || type == Double.class) {
      field.set(bean, new Double(value));
    } else if (type == boolean.class || type == Boolean.class) {
      char ch = value.charAt(0);
      field.set(bean, Boolean.valueOf(ch == '1' || ch == 'Y' || ch == 'T' || ch == 'y' || ch == 't'));
    } else if (type == float.class || type == Float.class) {
      field.set(bean, new Float(value));
    } else if (type == SaneDate.class) {
      SaneDate sd = null ;
      if (value.matches("\\d{4}-(0\\d|1[0-2])-([0-2]\\d|3[0-1])")) {
        sd = new SaneDate(value, 10);
      } else {
        sd = new SaneDate(value, locale);
      }
      // An existing equal SaneDate is left in place, so the field keeps its current instance.
      SaneDate cv = (SaneDate) field.get(bean);
      if (cv == null) {
        field.set(bean, sd);
      } else if (!sd.equals(cv)) {
        field.set(bean, sd);
      }
    } else if (type == Time.class) {
      int[] x = DateUtils.parseTime(value);
      java.util.Calendar cal = Calendar.getInstance();
      cal.set(java.util.Calendar.HOUR_OF_DAY, x[0]);
      cal.set(java.util.Calendar.MINUTE, x[1]);
      if (x.length == 3)
        cal.set(java.util.Calendar.SECOND, x[2]);
      field.set(bean, new java.sql.Time(cal.getTimeInMillis()));
    } else if (type == Timestamp.class) {
      // Unlike setPropertyValue, a Timestamp field accepts only epoch milliseconds.
      Timestamp val = new java.sql.Timestamp(Long.parseLong(value));
      field.set(bean, val);
    } else if (type == BigDecimal.class) {
      BigDecimal val = new BigDecimal(value);
      field.set(bean, val);
    } else {
      throw new IllegalStateException("Unhandled class: " + type.getName());
    }
  }

  /**
   * Returns the trimmed value, or null when it is null or blank.
   */
  public String valueOrNull(String value) {
    // Blank text such as "   " gives null, not an empty string.
    if (value == null)  return null ;
    String result = value.trim() ;
    return (result.length() == 0)
      ? null
      : result ;
  }

  public String valueOrEmpty(String value) {
    return value == null
      ? ""
      : value.trim() ;
  }

  /**
   * A toString that returns null is also mapped to an empty string.
   */
  public String valueOrEmpty(Object o) {
    if (o == null)  return "";
    String value = o.toString();
    return value == null
      ? ""
      : value.trim();
  }

  public static String getCookieValue(HttpServletRequest req, String name) {
    String value = null;
    Cookie cookie = getCookie(req, name);
    if (cookie != null) {
      value = cookie.getValue();

      /**
       * Remove enclosing quotes from the cookie value.
       */
      if (value.startsWith("%22")) {
        if (value.endsWith("%22")) {
          String tmp = value.substring(3);
          value = tmp.substring(0, tmp.length() - 3);
        }
      }
      // Only one case form is decoded: if %3D occurs, any %3d in the same value is left as it is.
      if (value.indexOf("%3D") >= 0) {
        value = value.replaceAll("%3D","=");
      } else if (value.indexOf("%3d") >= 0) {
        value = value.replaceAll("%3d","=");
      }
    }
    return value;
  }

  public static Cookie getCookie(HttpServletRequest req, String name) {
    // getCookies returns null when the request carries no cookies. The first cookie with the exact
    // name wins.
    Cookie[] cookies = req.getCookies();
    if (cookies != null) {
      for (int i = 0; i < cookies.length; ++i) {
        if (cookies[i].getName().equals(name))
          return cookies[i];
      }
    }
    return null;
  }

public Exception[] setObjectFieldsFromRequest(HttpServletRequest request, Object bean, ParameterParser parser) {
  // Same as the five-argument form with no prefix or suffix.
  return setObjectFieldsFromRequest(request, bean,null, null, parser);
}

  /**
   * Split the request URI into components, using '/' as the token.
   * A leading '/' is dropped before splitting.
   * @param request
   * @return
   */
  public String[] getRequestUriComponents(HttpServletRequest request) {
    String requestUri = request.getRequestURI();
    int tokidx = 0;
    // "/app/users/7" splits into app, users and 7. StringTokenizer skips empty tokens, so doubled
    // slashes add no empty parts.
    if (requestUri.charAt(0) == '/')
      requestUri = requestUri.substring(1);
    StringTokenizer st = new StringTokenizer(requestUri, "/");
    String[] parts = new String[st.countTokens()];
    while (st.hasMoreElements()) {
      parts[tokidx++] = (String) st.nextElement();
    }
    return parts;
  }

  public String getRequestUriRoot(HttpServletRequest request) {
    String[] parts = getRequestUriComponents(request);
    // Returns the first path component, or an empty string when the URI has none.
    return parts.length == 0 ? "" : parts[0];
  }

  public static void deleteCookie(HttpServletRequest req, HttpServletResponse res, String name) {
    Cookie cookie = getCookie(req, name);
    if (cookie != null) {
      // A max age of zero tells the browser to drop the cookie when it receives this Set-Cookie.
      cookie.setMaxAge(0);
      res.addCookie(cookie);
    }
  }

  public Locale getNegotiatedLocale(HttpServletRequest request) {
    // The binding methods get their parsing locale through this method, so a subclass can change
    // it by overriding it.
    return request.getLocale();
  }

  public static boolean isPostRequest(HttpServletRequest req) {
    return "POST".equalsIgnoreCase(req.getMethod());
  }

  final static public String dumpRequest(HttpServletRequest request) {
    // The request is wrapped only when it is not already an HttpServletRequestAdv.
    return (request instanceof HttpServletRequestAdv)
          ? ((HttpServletRequestAdv) request).toString()
      : new HttpServletRequestAdv(request).toString();
  }

  /**
   * Gives the client a new session ID and copies every attribute of the old session into the new
   * one. Callers must use the returned session, not the old one.
   */
  protected HttpSession unfixSession(HttpServletRequest req) {
    HttpSession oldSess = req.getSession(false);
    HashMap attrMap = null;
    if (oldSess != null) {
      synchronized (oldSess) {
        Enumeration e = oldSess.getAttributeNames();
        attrMap = new HashMap();
        String key;
        while (e.hasMoreElements()) {
          key = (String) e.nextElement();
          // Attributes are read before invalidation, because getAttribute on an invalidated
          // session throws IllegalStateException.
          attrMap.put(key, oldSess.getAttribute(key));
        }
      }
      oldSess.invalidate();
    }
    // Since the old session has been invalidated, this call creates a fresh session with a new ID.
    HttpSession newSess = req.getSession(true);
    if (attrMap != null) {
      synchronized (newSess) {
        Set s = attrMap.entrySet();
        for (Iterator i = s.iterator(); i.hasNext();) {
          Map.Entry me = (Map.Entry) i.next();
          newSess.setAttribute((String) me.getKey(), me.getValue());
        }
      }
    }
    return newSess;
  }

  /**
   * sendRedirect will throw IllegalStateException
   * if the response is already committed
   * @param res
   * @param location
   * @return boolean indicating success.
   */
  protected boolean sendRedirect(HttpServletResponse res, String location) throws IOException {
    // Returns false, not throwing, when the response is already committed.
    boolean rv = true ;
    try {
      res.sendRedirect(location);
    } catch (IllegalStateException ise) {
      rv = false ;
    }
    return rv ;
  }

  protected boolean sendError(HttpServletResponse res, int sc, String...msgs) throws IOException {
    boolean rv = true ;
    try {
      // Only the first message is used. A missing or null first message sends the status code
      // alone.
      if (msgs.length == 0 || msgs[0] == null) {
        res.sendError(sc);
      } else {
        res.sendError(sc, msgs[0]);
      }
    } catch (IllegalStateException ise) {
      rv = false ;
    }
    return rv ;
  }

}
