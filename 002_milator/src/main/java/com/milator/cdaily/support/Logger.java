package com.milator.cdaily.support;

import com.MilaTor.db.BaseDBBizObj;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.util.CollectionsUtil;
import com.MilaTor.util.MergedResourceBundle;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.MediaAccount;
import com.milator.cdaily.business.MediaAccountPost;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.notificationfilter;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcegroup;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.exporting.iCalExporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Logger provides a centralized spot for all activity that occurs in the web application
 * to be written to a local system log and sent to a servlet provider log.
 * 
 * TODO: Should update calls check for valid result to indicate error in update?
 */
public class Logger {
    /**
     * Servlet context that is used for writing to the servlet log.
     */
    private static ServletContext sc = null;

    /**
     * Called during web application startup to initialize Logger with the servlet context.
     * 
     * @param sc
     *            Servlet Context
     */
    public static void init(ServletContext sc) {
        Logger.sc = sc;
    }

    /**
     * User that owns this request.
     */
    private User oUser = null;
    /**
     * If this request originated from an IP address then this is set.
     */
    private String sourceIP;
    /**
     * ResourceBundle object with proper locale for this user.
     */
    private ResourceBundle rb;

    /**
     * Last entry created by this object.
     */
    private LogEntry leLast;

    /**
     * Construct an empty Logger. Useful if the code using it doesn't have the user
     * information available.
     */
    public Logger() {
        oUser = null;
        try {
            rb = new MergedResourceBundle(ResourceBundle.getBundle("captions", Locale
                    .getDefault()), ResourceBundle.getBundle("fieldCaptions"));
        } catch (IOException e) {
            WebApp.log(Logger.class.getName(), e);
        }
    }

    /**
     * Starts the Logger with a user.
     * 
     * @param oUser
     *            User to be associated with all logging from this object.
     * @param rb
     *            ResourceBundle to use for retrieving error and info captions.
     * @param requests
     *            if exactly one request is given and there is no enabled user then the source IP
     *            address is taken from it
     */
    public Logger(User oUser, ResourceBundle rb, HttpServletRequest... requests) {
        this.oUser = oUser;
        if (rb == null) {
            this.rb = ResourceBundle.getBundle("captions", Locale.getDefault());
        } else {
            this.rb = rb;
        }
        try {
            this.rb = new MergedResourceBundle(this.rb, ResourceBundle
                    .getBundle("fieldCaptions"));
        } catch (IOException e) {
            WebApp.log(Logger.class.getName(), e);
        }

        if (requests.length == 1) {
            if (oUser == null || !oUser.isEnabled()) {
                setRequestSource(requests[0]);
            }
        }
    }

    /**
     * Writes a message (and optionally stack trace) to the servlet log, or to standard output if
     * the servlet context has not been set.
     * 
     * @param message
     *            Message to write to system log.
     * @param e
     *            Optional exception, if present the stack trace for this exception will be written
     *            immediately after the message to the log.
     */
    private static void logToSystem(String message, Exception e) {
        if (sc == null) {
            // Logging not setup
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            System.out.println(ts.toString() + ' ' + message);
            if (e != null) {
                e.printStackTrace(System.out);
            }
        } else {
            if (e == null) {
                sc.log(message);
            } else {
                sc.log(message, e);
            }
        }
    }

    /**
     * Quick method for logging something to the system log. The system log entry will have the user
     * name (or "(none)").
     * 
     * @param message
     *            Message to write to system log.
     * @return This object is retured for chaining.
     */
    public Logger logSystem(String message) {
        return logSystem(message, null);
    }

    /**
     * Quick method for logging something to the system log. The system log entry will have the user
     * name (or "(none)"). If the exception is non-null then the stack trace will be written to log.
     * 
     * @param message
     *            Message to write to system log.
     * @param e
     *            If this is not <code>null</code> this is the stack trace that is written out.
     * @return This object is retured for chaining.
     */
    public Logger logSystem(String message, Exception e) {
        StringBuffer sb = new StringBuffer(512);
        sb.append("User: [").append(oUser == null ? rb.getString("NoneParen") : oUser.toString())
                .append("]");
        sb.append(sourceIP == null ? "" : (rb.getString("SourceIP") + ": " + sourceIP));
        sb.append(" Message: ").append(message);
        logToSystem(sb.toString(), e);
        return this;
    }

    /**
     * A MessageFormat will be constructed using the given the message and the arguments then a
     * local log entry is created.
     * 
     * @param messagef
     *            MessageFormat style message to be written to the local log
     * @param args
     *            Arguments to be replacd into the output string.
     * @return This object is retured for chaining.
     */
    public Logger logLocal(String messagef, Object[] args) {
        MessageFormat mf = new MessageFormat(messagef);
        return logLocal(mf.format(args, new StringBuffer(), null).toString());
    }

    /**
     * Logs a message to the local system log but does NOT attach any object information with the
     * message (the act of doing something generic) and does not include an exception stack trace.
     * 
     * @param message
     *            Message to write to local system log.
     * @return This object is retured for chaining.
     */
    public Logger logLocal(String message) {
        return logLocal(message, (Exception) null);
    }

    /**
     * No object associated with this activity (it's not database related) but log it anyway. If an
     * exception is present then the stack trace is written out with the message.
     * 
     * @param message
     *            Message to write to local system log.
     * @param e
     *            Exception that contains stack trace to be dumped to log with the message.
     * @return This object is retured for chaining.
     */
    public Logger logLocal(String message, Exception e) {
        LogEntry le = new LogEntry();
        le.setUser(oUser);

        StringBuffer sb = new StringBuffer(1024);
        if (message != null) {
            sb.append(message);
            if (e != null) {
                sb.append("\n\n");
            }
        }
        if (e != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintWriter pw = new PrintWriter(baos);
                e.printStackTrace(pw);
                pw.close();
                sb.append(baos.toString());
                baos.close();
            } catch (IOException e1) {
                // if the stack trace can't be dumped then just leave it out
            }
        }

        le.message = sb.toString();
        le.object_type = 32775;
        le.object_id = -1;

        try {
            le.update();
            leLast = le;
        } catch (SQLException e1) {
            // if we are getting errors this bad we need to at least get the data to the standard
            // logger then quit the method
            logSystem("Error logging local message!");
            logSystem(message, e);
            return this;
        }

        return this;
    }

    /**
     * Log to system (local without object) and log to local application server log.
     * 
     * @param message
     *            Message to write to system log.
     * @return This object is retured for chaining.
     */
    public Logger logBoth(String message) {
        return logBoth(message, null);
    }

    /**
     * Log to system (local without object) and log to local application server log. If the
     * exception is non-null then the stack trace will be written to log.
     * 
     * @param message
     *            Message to write to system log.
     * @param e
     *            If this is not <code>null</code> this is the stack trace that is written out.
     * @return This object is retured for chaining.
     */
    public Logger logBoth(String message, Exception e) {
        logLocal(message, e);
        logSystem(message, e);
        return this;
    }

    /**
     * Figures out what the object type is for the business object represented.
     * 
     * @param obj
     *            Business object being logged.
     * @return value to use for object_type field in log entry
     */
    private static int getTypeFromObject(Object obj) {
        int type;
        if (obj instanceof calitem) {
            type = 32780;
        } else if (obj instanceof calendar) {
            type = 32768;
        } else if (obj instanceof resource) {
            type = 32771;
        } else if (obj instanceof resourcetype) {
            type = 32770;
        } else if (obj instanceof calitemtypes) {
            type = 32772;
        } else if (obj instanceof resourcegroup) {
            type = 32776;
        } else if (obj instanceof User) {
            type = 32773;
        } else if (obj instanceof groups) {
            type = 32774;
        } else if (obj instanceof notificationfilter) {
            type = 32778;
        } else if (obj instanceof notificationuser) {
            type = 32779;
        } else if (obj instanceof MediaAccount) {
            type = 32783;
        } else if (obj instanceof MediaAccountPost) {
            type = 32785;
        } else {
            // catch-all if we don't know what the type is
            type = 32775;
        }
        return type;
    }

    /**
     * Figures out what the key value is for the business object represented. If the key is not
     * found then -1 is returned.
     * 
     * @param obj
     *            Business object being logged.
     * @return value to use for object_id field in log entry
     */
    private static int getKeyFromObject(BaseDBBizObj obj) {
        int key = -1;
        if (obj instanceof IntegerKeyObject) {
            IntegerKeyObject iko = (IntegerKeyObject) obj;
            key = iko.getKey();
        } else if (obj.isKeyAutoIncrement()) {
            // For other auto increment objects read the first key field by reflection
            String keys[] = obj.getKeys();
            try {
                Field f = obj.getClass().getField(keys[0]);
                key = (Integer) f.get(obj);
            } catch (NoSuchFieldException e) {
                key = -1;
            } catch (IllegalAccessException e) {
                key = -1;
            }
        }
        return key;
    }

    /**
     * Just write log message for an object. Do not include any special options like the LOGCREATE
     * or LOGDELETE make by default. The object_type and object_id are determined from the object.
     * 
     * @param obj
     *            Object being logged.
     * @param message
     *            Message to write to local system log.
     * @return This object is retured for chaining.
     */
    public Logger logObjectMessage(BaseDBBizObj obj, String message) {
        return logObjectMessage(getTypeFromObject(obj), getKeyFromObject(obj), message);
    }

    /**
     * Just write log message for an object. Do not include any special options like the LOGCREATE
     * or LOGDELETE make by default. The object_type and object_id are not determined by this method
     * therefore they should be set manually by the caller.
     * 
     * @param type
     *            Object type value to use for this message.
     * @param id
     *            Object id to associate with the message.
     * @param message
     *            Message to write to local system log.
     * @return This object is retured for chaining.
     */
    public Logger logObjectMessage(int type, int id, String message) {
        LogEntry le = new LogEntry();
        le.setUser(oUser);
        le.object_type = type;
        le.object_id = id;
        StringBuffer sb = new StringBuffer(1024);
        sb
                .append(sourceIP == null ? "" : (rb.getString("SourceIP") + ": " + sourceIP + "\n"))
                .append(message);
        le.message = sb.toString();

        try {
            le.update();
            leLast = le;
        } catch (SQLException e1) {
            // if we are getting errors this bad we need to at least get the data to the standard
            // logger then quit the method
            logSystem("Error creating local log entry for object.", e1);
            logSystem("Object Type: " + le.object_type + " ID: " + le.object_id);
            logSystem(message);
            return this;
        }

        return this;
    }

    /**
     * Logs the creation of an object with the user that created the entry, the object's id and
     * name (if it has an integer key) and the optional message.
     * 
     * @param obj
     *            Object that is being logged.
     * @param message
     *            Optional message to write to file, if present then it is written out.
     * @return This object is retured for chaining.
     */
    public Logger logCreate(BaseDBBizObj obj, String message) {
        LogEntry le = new LogEntry();
        le.setUser(oUser);
        le.object_type = getTypeFromObject(obj);
        le.object_id = getKeyFromObject(obj);

        StringBuffer sb = new StringBuffer();
        sb.append(rb.getString("EntryCreated"));
        sb.append("\n\n");
        if (obj instanceof IntegerKeyObject) {
            IntegerKeyObject iko = (IntegerKeyObject) obj;
            sb.append("ID: ").append(iko.getKey());
            sb.append(" Name: ").append(iko.toString());
            sb.append("\n\n");
        }
        if (message != null) {
            sb.append(message).append("\n\n");
        }

        le.message = (sourceIP == null ? "" : (rb.getString("SourceIP") + ": " + sourceIP + "\n"))
                + sb.toString();

        try {
            le.update();
            leLast = le;
        } catch (SQLException e1) {
            // if we are getting errors this bad we need to at least get the data to the standard
            // logger then quit the method
            logSystem("Error creating local log entry for object.", e1);
            logSystem("Object Type: " + le.object_type + " ID: " + le.object_id);
            logSystem(sb.toString());
            return this;
        }

        return this;
    }

    /**
     * Writes the differences of the object (without passwords) to the logger.
     * 
     * @param obj
     *            Object about to be edited.
     * @return This object is retured for chaining.
     */
    public Logger logEdit(BaseDBBizObj obj) {
        return logEdit(obj, null);
    }

    /**
     * Writes the differences of the object (without passwords) to the logger. Optional comments
     * can be supplied that describe why a specific thing in the object is being changed, the URL,
     * etc.
     * 
     * @param obj
     *            Object about to be edited.
     * @param comments
     *            optional comments to associate with the change. If not null they will be
     *            included as a change comment at the beginning of the entry.
     * @return This object is retured for chaining.
     */
    public Logger logEdit(BaseDBBizObj obj, String comments) {
        LogEntry le = new LogEntry();
        le.setUser(oUser);
        le.object_type = getTypeFromObject(obj);
        le.object_id = getKeyFromObject(obj);

        StringBuffer sb = new StringBuffer();
        sb.append(rb.getString("EntryEdited"));
        sb.append("\n\n");
        if (obj instanceof IntegerKeyObject) {
            IntegerKeyObject iko = (IntegerKeyObject) obj;
            sb.append("ID: ").append(iko.getKey());
            sb.append(" Name: ").append(iko.toString());
            sb.append("\n\n");
        }
        if (comments != null) {
            sb.append(rb.getString("ChangeComments")).append(": ").append(comments);
            sb.append("\n\n");
        }

        // Fields excluded from logging (password)
        List<String> changes = (List<String>) (List) obj.getObjectDifferences(
                CollectionsUtil.readOnlySetOf(new String[] { "password" }), new ResourceBundle[] { rb });
        for (String t : changes) {
            sb.append(t).append('\n');
        }

        le.message = (sourceIP == null ? "" : (rb.getString("SourceIP") + ": " + sourceIP + "\n"))
                + sb.toString();

        try {
            le.update();
            leLast = le;
        } catch (SQLException e1) {
            // if we are getting errors this bad we need to at least get the data to the standard
            // logger then quit the method
            logSystem("Error creating local log entry for object.", e1);
            logSystem("Object Type: " + le.object_type + " ID: " + le.object_id);
            logSystem(sb.toString());
            return this;
        }

        return this;
    }

    /**
     * Creates a message in the logger writing out and describing the object is about to be deleted.
     * 
     * @param obj
     *            Object about to be deleted.
     * @return This object is retured for chaining.
     */
    public Logger logDelete(BaseDBBizObj obj) {
        return logDelete(obj, null);
    }

    /**
     * Creates a message in the logger writing out and describing the object is about to be deleted.
     * 
     * @param obj
     *            Object about to be deleted.
     * @param comments
     *            optional comments to associate with the change. If not null they will be
     *            included as a change comment at the beginning of the entry.
     * @return This object is retured for chaining.
     */
    public Logger logDelete(BaseDBBizObj obj, String comments) {
        LogEntry le = new LogEntry();
        le.setUser(oUser);
        le.object_type = getTypeFromObject(obj);
        le.object_id = getKeyFromObject(obj);

        StringBuffer sb = new StringBuffer();
        sb.append(rb.getString("EntryDeleted"));
        sb.append("\n\n");
        if (obj instanceof IntegerKeyObject) {
            IntegerKeyObject iko = (IntegerKeyObject) obj;
            sb.append("ID: ").append(iko.getKey());
            sb.append(" Name: ").append(iko.toString());
            sb.append("\n\n");
        }
        if (comments != null) {
            sb.append(rb.getString("ChangeComments")).append(": ").append(comments);
            sb.append("\n\n");
        }
        if (obj instanceof calitem) {
            try {
                // Write deleted events in iCalendar format so they can be re-imported if
                // needed
                calitem ci = (calitem) obj;
                calendar c = new calendar(ci.calendar_id);
                iCalExporter ie = new iCalExporter();
                ie.setResourceBundle(rb);
                ie.setSkipTimeZone(true);
                ie.setIncludeRecurrence(true);
                ie.setDefaultTimeZone(WebApp.getTimeZone().getID());
                ie.setOptions(7);
                ie.setCalendarName(c.name);
                if (c.long_description != null) {
                    ie.setCalendarDescription(c.long_description);
                }
                ie.setCalItem(ci);
                sb.append(ie.toString());
            } catch (Exception e) {
                WebApp.log("Exporting Deleted Event", e);
                sb.append(obj.dumpObject(rb));
            }
        } else {
            sb.append(obj.dumpObject(rb));
        }

        le.message = (sourceIP == null ? "" : (rb.getString("SourceIP") + ": " + sourceIP + "\n"))
                + sb.toString();

        try {
            le.update();
            leLast = le;
        } catch (SQLException e1) {
            // if we are getting errors this bad we need to at least get the data to the standard
            // logger then quit the method
            logSystem("Error creating local log entry for object.", e1);
            logSystem("Object Type: " + le.object_type + " ID: " + le.object_id);
            logSystem(sb.toString());
            return this;
        }

        return this;
    }

    /**
     * Returns last log entry to be created in this object.
     * 
     * @return LogEntry last entry created by this object.
     */
    public LogEntry getLastEntry() {
        return leLast;
    }

    /**
     * Extracts the source IP address from the request and sets it to be added to log entries.
     * 
     * @param servletRequest
     *            HttpServletRequest to capture host address from.
     * @return this object for chaining
     */
    public Logger setRequestSource(HttpServletRequest servletRequest) {
        String s1 = servletRequest.getHeader("X-Forwarded-For");
        String s2 = servletRequest.getRemoteAddr();
        sourceIP = s1;
        if (sourceIP == null) {
            sourceIP = s2;
        } else {
            sourceIP += " (" + s2 + ")";
        }
        return this;
    }
}
