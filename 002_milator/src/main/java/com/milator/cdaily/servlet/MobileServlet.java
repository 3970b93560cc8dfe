/*
 * Builds the shared HTML pieces for mobile pages as static string helpers: getPageHead puts
 * together the html tag, content type, generator meta, a noindex robots meta, the viewport meta,
 * stylesheet link, touch icon and script tags, then any extra tags, the title and the opening body
 * tag. getLocaleJSON turns a locale and resource bundle into a JSON object holding a date pattern,
 * month names, short weekday names, first day of week and a cancel label for client script. POST
 * requests are answered the same way as GET by delegating to doGet.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base servlet class for all mobile pages. Provides basic helper methods specific to the mobile
 * support.
 */
public class MobileServlet extends com.milator.cdaily.servlet.CalDisplayServlet
    {


    public static String getMobileJavascriptResources()
        {
       
        return
                "<script type=\"text/javascript\" src=\"scripts/5.0.1/mobile-min.js\"></script>\n" +
                "<script type=\"text/javascript\" src=\"scripts/5.0.1/dojo/dojo.js\"></script>\n" +
                "<script type=\"text/javascript\" src=\"scripts/5.0.1/dojox/MHSmobile.js\" ></script>\n"

                ;
        }

    public static String getMobileCSSTag()
        {
        // The path comes from the MobileStyleSheet property, or css/mobile.css when unset, and is
        // passed through CalServlet.getParameterizedStyleSheet before being quoted into the href.
        return "<LINK REL=\"stylesheet\" HREF=\"" + CalServlet.getParameterizedStyleSheet(WebApp.getProperty("MobileStyleSheet", "css/mobile.css")) + "\" type=\"text/css\">";
        }

    public static String getViewPortMeta ()
        {
        // Locks the layout to the device width and disables zooming by pinning both initial and
        // maximum scale to 1.0.
        return "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">";
        }

    public static String getAppleIcon()
        {
        // Unlike the other tag helpers this one ends with its own newline, so getPageHead's extra
        // newline leaves a blank line after the icon link.
        return "<link rel=\"apple-touch-icon\" href=\"" + WebApp.getProperty("AppleTouchIcon", "images/events_256.png") + "\">\n";
        }

    /**
     * standardized top of page header code
     * @param htmlClass class assigned to the body tag
     * @param locale locale for html lang tag
     * @param title page <title> value
     * @param addTags additional html heading html code
     * @return html header code including <body> tag
     */
    public static String getPageHead( String htmlClass, Locale locale, String title, String ... addTags )
        {
        StringBuilder sb = new StringBuilder(512);

        sb.append(CalServlet.getHtml5Tag(locale.getLanguage())).append('\n')
            .append("<head>\n").append(CalServlet.getContentType()).append('\n')
            .append(CalServlet.getGeneratorMeta())
            .append("<meta name=\"robots\" content=\"noindex, nofollow\">\n")
            .append('\n')
            .append(getViewPortMeta()).append('\n')
            .append(getMobileCSSTag()).append('\n')
            .append(getAppleIcon()).append('\n')
            .append(getMobileJavascriptResources()).append('\n')
            ;

        // Extra tags land after the script tags and before the title, one per line; with no
        // varargs nothing is added.
        for( String s : addTags )
            sb.append(s).append('\n');

        sb.append("<title>").append(title).append("</title>\n</head>\n")
            .append("<body");

        // A null class gives a bare body tag.
        if( htmlClass != null )
            sb.append(" class=\"").append(htmlClass).append('"');

        sb.append(">\n");
        return sb.toString();
        }

    public static String getLocaleJSON(Locale locale, ResourceBundle bundle, boolean bForceRFC )
        {
        StringBuilder sb = new StringBuilder(256);
        sb.append("{ \"format\" : \"");
            // With bForceRFC the locale's date pattern is replaced by yyyy-mm-dd.
            if (bForceRFC )
                sb.append("yyyy-mm-dd");
            else
                sb.append(SaneDate.getFormatString(locale));
            // The "unused" first entry shifts the month names so January sits at index 1 of the
            // client array.
            sb.append("\",\"months\":["
                + " \"unused\",");
        DateFormatSymbols dfs = new DateFormatSymbols(locale);
        // DateFormatSymbols.getMonths returns 13 entries, the last empty for Gregorian calendars,
        // so the array ends with an empty string.
        String [] sMonths = dfs.getMonths();

		for( String s : sMonths )
                {
			sb.append('"').append(s).append("\",");
		}

		// Removes the comma left after the last month.
		sb.setLength(sb.length() - 1);

		sb.append("],\"shortdays\" : [");
		sMonths = dfs.getShortWeekdays();

        // getShortWeekdays is indexed by Calendar day constants 1 (Sunday) to 7 (Saturday) with
        // index 0 empty, so this loop lists Sunday first.
        for( int i = 1 ; i < 8 ; i ++ )
            sb.append('"').append( sMonths[i]).append("\",");

		sb.setLength(sb.length() - 1);
        // getFirstDayOfWeek returns 1 for Sunday, so subtracting one gives a zero-based day:
        // Sunday 0, Monday 1; a bundle without a Cancel key makes getString throw
        // MissingResourceException.
        sb.append("], \"startdow\" : ")
            .append(Calendar.getInstance (locale).getFirstDayOfWeek() - 1)
            .append(", \"cancelLabel\" : \"").append( bundle.getString("Cancel")).append('"')
            .append('}');

        return sb.toString();
        }

    /**
     *  Processes get and post requests. For this class, they are the same.
     *
     *@param  request              input
     *@param  response             output
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
        {
        doGet(request, response);
        }

    }
