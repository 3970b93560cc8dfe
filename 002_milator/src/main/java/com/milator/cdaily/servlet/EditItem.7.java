package com.milator.cdaily.servlet;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.MilaTor.times.TimeUtils;
import com.milator.cdaily.business.ItemSaveResult;
import com.milator.cdaily.business.ResourceConflict;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.notificationqueue;
import com.milator.cdaily.business.notuseritem;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.AdaptiveEditingHelper;
import com.milator.cdaily.support.xml.CustomFieldValidationException;
import com.milator.cdaily.support.xml.XMLInputTab;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditItem extends CalServlet {

    /** Parses a time string and re-formats it in the locale's short time format.
     * Returns null for a null or empty input.
     */
    private static String formatTime( String st, java.util.Locale locale ){
        if ( st != null && st.length() != 0 ) {
            int tv = TimeUtils.parseTime( st, locale );
            DateFormat df;
            df = WebApp.getTimeFormat( DateFormat.SHORT, locale );
            java.util.Calendar da = java.util.Calendar.getInstance( locale );
            da.set( java.util.Calendar.HOUR_OF_DAY, tv / 100 );
            da.set( java.util.Calendar.MINUTE, tv % 100 );
            return df.format( da.getTime() );
        }
        return null;
    }

    /**
     * Sends approver notifications and queues the notification entry for a
     * saved calitem.
     *
     * @param itemApprovalChanged True if the item approval changed in the update.
     * @param wasApproved True if the item was approved before the update.
     */
    protected static void processNotifyLogic( calitem calItem, // updated item
            String op_notes,
            calendar cal,
            ParameterParser parser,
            boolean newItem,
            Locale locale,
            ResourceBundle MessageResources,
            ItemSaveResult si,
            ServletContext context,
            Logger rlog,
            User operator,
            boolean itemApprovalChanged, // true if the item approval changed in the update.
            boolean wasApproved // true if the item was approved before the update.
            ){

        String resultsNote = null;
        notificationqueue nqr = null;

        if ( newItem ) {
            rlog.logCreate( calItem, null );
            if ( calItem.approved != 0 && 
                (!operator.checkSecurity(32768, calItem.calendar_id, "tok_MailOnAdd")
                 || cal.getApprovers().size() == 0) ) {

                nqr = calItem.getNQEntry(true);
                nqr.entry_type = 2;
            } else {
                resultsNote = notifyApproversAboutAddedItem( calItem,
                        WebApp.getURLBase() + "ApproveItems.html", locale, MessageResources, context, operator ) ;
            } // endif (calItem.approved != 0)
        } else {
            if(calItem.approved == 1 || ( wasApproved && calItem.approved == 0 ) ) {
                String fwdUrl = WebApp.getURLBase() + "EditItem.html?cal_item_id=" + calItem.cal_item_id;
                if ( itemApprovalChanged ) {
                    MessageFormat mf = new MessageFormat( MessageResources.getString("MsgSubItemApproved") );
                    StringBuffer msg = mf.format( new Object [] {cal.name, calItem.description.replaceAll("<[^>]+>","")},
                                                  new StringBuffer(128), null );

                    resultsNote = performApproverNotification( calItem, cal, fwdUrl, locale, "ItemApproved",
                        msg.toString(), op_notes, context, operator, MessageResources, 1) ;
                } else {
                    resultsNote = notifyApproversAboutEditedItem( calItem, fwdUrl, op_notes, locale, MessageResources, context, operator ) ;
                } // endif (itemApprovalChanged)
            } // endif(calItem.approved == 1 || ( wasApproved && calItem.approved == 0 ) )

            nqr = calItem.getNQEntry(true);
            nqr.entry_type = 0;
        } // endif (newItem)

        if ( nqr != null ) {
            nqr.cal_item_id = calItem.cal_item_id;
            nqr.description = calItem.description;
            nqr.op_notes = op_notes;
            nqr.send_now = parser.getIntParameter("notify_immediately", 0);
            nqr.operator_id = operator.user_id;
            try {
                nqr.update();
            } catch( SQLException sqe ) {
                WebApp.log("Error saving notificationqueue entry!",sqe);
            } // endtry/catch()
        }

        if ( resultsNote != null && resultsNote.length() > 0 )
            si.addWarning( resultsNote );

    } // end processNotifyLogic()

    /**
     * If the host part of the item's info URL resolves, prefixes the URL with
     * http:// and turns occurrences of it in the long description into
     * hyperlinks.
     *
     * @param calItem calitem The calitem item being saved.
     */
    private static void processURLs( calitem calItem ) {

        String url;
        String orig;
        orig = calItem.add_info_url;
        url = orig;

try
{
    // Strip off directories to find the domain for checking
    if (url.indexOf('/') > 0) {
        url = url.substring(0, url.indexOf('/'));
    }
    java.net.InetAddress.getByName(url);
    // If we get here, then we found a valid domain name, so prepend
    // http://
    calItem.add_info_url = "http://" + orig;

    // Does long description have the original URL?
    // If so, create hyperlink to the URL.
    // The character in front of the URL must not be a slash, comma, caret or dot.
    if (calItem.long_description != null)
    {
        String tag;
        tag = "\\b[^/,^\\.]("+java.util.regex.Pattern.quote(orig)+")\\b";
        calItem.long_description = calItem.long_description.
            replaceAll("(?i)"+tag, java.util.regex.Matcher.quoteReplacement(" <a href=\"http://" + orig + "/\" target=\"_blank\">http://" + orig + "/</a>"));
    }//endif we have a long description to process
}
catch (java.net.UnknownHostException e) {
    // do nothing
}
catch (SecurityException e) {
    WebApp.log("Doing IP Address Resolution!", e);
}

    } //endproc

    /**
     * Saves a calitem from the request parameters, including validation,
     * conflict checks, reminders and notifications.
     *
     * @param request ServletRequest interface that is used for processing saves.
     * @param operator User performing the edit
     * @param locale Locale to use.
     * @param resources The ResourceBundle used to format errors.
     * @param context The ServletContext object for this application.
     * @param rlog a Logger object that we use for logging purposes.
     * @return calitem The updated item object as saved.
     */
    public static calitem monolithicSave(javax.servlet.http.HttpServletRequest request,
                User operator,
                java.util.Locale locale,
                ResourceBundle resources,
                javax.servlet.ServletContext context,
                Logger rlog )
    {

        ItemSaveResult savresults = new ItemSaveResult(resources);

        request.setAttribute(savresults.getClass().getName(), savresults);
        ParameterParser parser = new ParameterParser(request, "UTF-8");
        boolean isPublic = operator.enabled != 1;

        if ( isPublic ) rlog.setRequestSource( request );

if ( !parser.parameterPresent("cal_item_id") ) {
    System.out.println( com.MilaTor.string.StringUtil.padl("", 80, '*')
            + "\n************* EditItem.monolithicSave() - Method Called with no cal_item_id on request! *****************\n"
            + com.MilaTor.string.StringUtil.padl("", 80, '*')
            + "\n"
    );
    System.out.println( dumpRequest( request ) );
}

        int cal_item_id = parser.getIntParameter("cal_item_id");
        boolean refreshForm = 1 == parser.getIntParameter("refresh_form", 0);
        int cal_id = parser.getIntParameter("calendar_id", 0);

        if ( cal_id == 0 ) cal_id = operator.default_calendar;
        calendar newcal = new calendar( cal_id );
        boolean newEvent = cal_item_id <= 0;

        int secFlags = newcal.getApprovalFlags( operator );

        request.setAttribute("Adding", newEvent );

        calitem calItem;

        if ( newEvent ) {
            if ( !newcal.canUserUse( operator.user_id ) ) {
                String errmsg = "Save record has calendar id " +
                    "user has no permissions to. Calendar ID="+newcal.calendar_id;
                rlog.logLocal( errmsg );
                request.setAttribute("SEND_ERROR", new Integer(HttpServletResponse.SC_FORBIDDEN));
                request.setAttribute("SEND_MESSAGE", errmsg);
                return null;
            } // endif()
            calItem = new calitem( newcal );
            calItem.owner = operator.user_id;

            // initial approval from the calendar's auto-approve flag.
            calItem.approved = (secFlags & 8) == 8 ? 1 : 0;

        } else {
            calItem = new calitem( cal_item_id );

            if( calItem.calendar_id != newcal.calendar_id ) {
                request.setAttribute("ChangingCalendar", Boolean.TRUE);
            }

            if ( cal_item_id != calItem.cal_item_id ) {
                String errmsg = "Post request for calitem not found. Cal Item ID="
                                    +cal_item_id;
                rlog.logLocal( errmsg );
                request.setAttribute("SEND_ERROR", new Integer(HttpServletResponse.SC_FORBIDDEN));
                request.setAttribute("SEND_MESSAGE", errmsg);
                return null;
            } // endif()

            if ( !calItem.canUserEditItem( operator ) ) {
                String errmsg = "User attempt to edit calendar item fails for "
                                    +"permissions. Cal Item ID="+calItem.cal_item_id;
                rlog.logLocal( errmsg );
                request.setAttribute("SEND_ERROR", new Integer(HttpServletResponse.SC_FORBIDDEN));
                request.setAttribute("SEND_MESSAGE", errmsg);
                return calItem;
            } // endif()

            calItem.calendar_id = parser.getIntParameter("calendar_id");

        } // endif()

        /** The current stored event, when updating, so the original and
         * updated versions are both available.
         */
        calitem currEvent = newEvent ? null : getCurrentEvent( calItem.cal_item_id );
        request.setAttribute( "LinkedUpdatedEvent", calItem );
        if( currEvent != null ) request.setAttribute( "LinkedOriginalEvent", currEvent );


        calItem.description = parser.getStringParameter("description");
        calItem.internal_notes = parser.getStringParameter("internal_notes");

        try {
            updateLocation( calItem, parser, locale, operator, request );
        } catch( SQLException sqe ) {
            savresults.addException( sqe );
        } // endtry/catch()

        calItem.long_description = StringUtil.cleanControlChars( parser.getStringParameter("long_description") ) ;

        /* Plain text entered from mobile or public forms with rich text
         * enabled: turn line breaks into <BR> and link URLs.
         */
        if ( calItem.long_description != null
            && ( request.getServletPath().indexOf("Mobile") > 0
                || !operator.isEnabled()
               )
           && WebApp.getBooleanProperty("EnableRichText", false)
           && calItem.long_description.indexOf("<BR>") < 0 ) {
            calItem.long_description = calItem.long_description.replaceAll("\n", "<BR>" );
            java.util.regex.Pattern p;
            p = java.util.regex.Pattern.compile(
                    "(?i)((mailto\\:|(news|(ht|f)tp(s?))|telnet|webcal|rss|nntp|file\\://){1}\\S+)"
                );
            if ( p.matcher(calItem.long_description).find() ) {
            calItem.long_description = calItem.long_description.replaceAll("(?i)((mailto\\:|(news|(ht|f)tp(s?))|telnet|webcal|rss|nntp|file\\://){1}\\S+)",
                "<a href=\"$0\" target=_blank>$0</a>"
                );
            } // endif
        } // endif()

        // clear descriptions that hold only an editor placeholder.
        if ( calItem.long_description != null
                && ("<br />".equalsIgnoreCase(calItem.long_description)
                    || "<br>".equalsIgnoreCase(calItem.long_description)
                    || calItem.long_description.startsWith("<br _moz_editor_bogus")
                    )
            )
            calItem.long_description = null ;

        /** See if we're being asked to save images as thumbnails.
         */
         if ( calItem.long_description != null && thumbnailingEnabled() ) {
            calItem.long_description = saveImageThumbnails( calItem.long_description );
         } // endif()

        calItem.contact_name = parser.getStringParameter("contact_name");
        calItem.contact_info = parser.getStringParameter("contact_info");
        calItem.add_info_url = parser.getStringParameter("add_info_url");

        // Info URL that starts with a host name but no scheme.
        if ( calItem.add_info_url != null && calItem.add_info_url.matches("(?i)^(([a-z,0-9,\\-]{1,62})\\.)+(([a-z]{2,62})).*") )
        {
            processURLs( calItem );
        }

        /* Recurrence type; defaults to the item's current rec_type.
         */
        int rectype = parser.getIntParameter( "rec_type", calItem.rec_type );

        calItem.starting_date = parser.getDateParameter("starting_date", locale);
        calItem.ending_date = parser.getDateParameter("ending_date", locale);
        calItem.starting_time = formatTime( parser.getStringParameter("starting_time"), locale );
        calItem.ending_time = formatTime( parser.getStringParameter("ending_time"), locale );
        calItem.item_type_id = parser.getIntParameter("item_type_id", calItem.item_type_id);

        if ( WebApp.getBooleanProperty("TieItemStyleToItemType") ) {
            calItem.style_id = calItem.item_type_id;
        } else if ( parser.parameterPresent("style_id")
                && operator.checkSecurity(32768, newcal.calendar_id, "tok_AssignItemStyle") ) {
            calItem.style_id = parser.getIntParameter("style_id");
        } else if ( newEvent )
            calItem.style_id = newcal.default_style;

        if ( isPublic ) {
            calItem.privacy_opts = newcal.def_privacy;
        } else {
            calItem.privacy_opts = parser.getIntParameter("privacy_opts", 0);
        } // endif()

        if( WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP) )
        {
            saveRollups( parser, calItem, operator );
        } // endif( rollup feature enabled )

        if ( WebApp.getBooleanProperty( "EnableTZSupport" ) ) {
            if ( request.getParameter("tz_string") == null ) {
                if ( newEvent )
                    calItem.tz_string = CalServlet.getDisplayTZ( request, operator );
            } else
                calItem.tz_string = request.getParameter("tz_string");
        } // endif()

        boolean wasApproved = calItem.approved == 1;

        if ( newEvent ) {
            if ( (secFlags & 2) == 2 ) {

                if ( parser.getIntParameter("use_approved_checkbox", 0) == 1
                            && (secFlags & 2) == 2 ) {
                    calItem.approved = parser.getIntParameter("approved", 0);
                } else {
                    calItem.approved = (secFlags & 8) == 8 ? 1 : 0;
                } //endif()

            } else {
                calItem.approved = 1;
            } // endif( (secFlags & 2) == 2 )

        } else {

            if ( parser.parameterHasValue( "approved" ) ) {
                if ((secFlags & 1) == 1) {
                    calItem.approved = parser.getIntParameter("approved");
                } else {
                    if( calItem.approved == 1
                            && ((secFlags & 4) != 4)
                            && operator.checkSecurity(32768, newcal.calendar_id, "tok_RevokeOnEdit")
                    ) {
                        calItem.approved = 0;
                    } // endif()
                } // endif( (secFlags & 1) == 1 )
            } else {

                if( (secFlags & 2) == 2 ) {
                    if ( calItem.approved == 1
                            && operator.checkSecurity(32768, calItem.calendar_id, "tok_RevokeOnEdit")
                            && (secFlags & 5) == 0 ) {
                        calItem.approved = 0;
                    }  else if ( (secFlags & 1) == 1 ) {
                        calItem.approved = 0;
                    } // endif
                } else {
                    calItem.approved = 1; // calendar does not need approving.
                } // endif( (secFlags & 2) == 2 )

            } // endif( parameterHasValue("approved");

        } // endif()

        boolean approvalChanged = false;
        try { approvalChanged = calItem.approved == 1 && !newEvent &&  calItem.isFieldModified( "approved" ); } catch ( Exception e ) {}

        calItem.setType( rectype );

        switch ( rectype ) {
        case 3:
            if ( calItem.starting_date == null ) {
                calItem.starting_date = new SaneDate( WebApp.getTimeZone(), locale );
            } // endif()
            if ( calItem.ending_date == null ) {
                calItem.ending_date = calItem.starting_date;
            } // endif()
            break;

        case 4:
            calItem.starting_date = null;
            calItem.ending_date = null;
            calItem.duration = parser.getIntParameter("duration", 1);

            /* Must do this *after* rec_type is set! */
            saveExceptions( request, locale, calItem, operator, resources ) ;
            break;

        default:

            calItem.duration = parser.getIntParameter("duration", 1);
            if ( rectype == 2 ) {
                calItem.rinterval = 1;
            } else {
                calItem.rinterval = parser.getIntParameter("rinterval", 1);
            } //endif()

            if ( calItem.rinterval < 0 ) calItem.rinterval = 1;

            switch ( rectype ) {
            case 5:

                if ( "1".equals( request.getParameter("rgDailyType") ) ) {
                    calItem.setDOW( 8 );
                } else {
                    calItem.rinterval = 1;
                    calItem.setDOW( 9 );
                } //endif

                break;

            case 0:
                {
                    // Clear out the days of the week.
                    calItem.clearDOW();

                    int[] diw;
                    diw = parser.getIds( parser.parameterPresent("day_array")
                                            ? "day_array"
                                            : "day_array_weekly"
                    );
                    for ( int i : diw ) {
                        if (i <= 7) calItem.setDOW(i);
                    } // end for()

                }
                // end weekly

                break;

            default:

                calItem.setRecursOn( parser.getIntParameter("recur_option", 0) );

                calItem.day = parser.getIntParameter("day", 0);

                calItem.clearRecursOnOrdinal();
                int[] ids1 = parser.getIds("recur_array");

                if ( ids1 != null ) {
                    for ( int i : ids1 ) {
                        calItem.setRecursOrdinal( i );
                    }
                } // endif

                calItem.clearDOW();
                int[] diw;
                diw = parser.getIds( parser.parameterPresent("day_array")
                                            ? "day_array"
                                            : "day_array_monthly"
                );
                if( diw != null ) {
                    for ( int i : diw ) {
                        calItem.setDOW(i);
                    } // end for
                } // endif

                calItem.clearMonths();
                int[] monthIds = parser.getIds("month_array");
                if ( monthIds != null && rectype == 2 ) {
                    calItem.clearMonths();
                    for ( int i : monthIds ) {
                        calItem.setMonth(i);
                    }
                } // endif( updating month_array )

                // end monthly

            } // end switch
            saveExceptions( request, locale, calItem, operator, resources );
            break;

        }

        saveResources( request, calItem, operator, savresults ) ;
        saveAttachments( parser, calItem );

        // now - do custom fields.
        java.util.List tabs = null;
        if ( WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS) ) {
            tabs = caltabs.getItemsForCalendar( calItem.calendar_id );
            for( Iterator icaltabs = tabs.iterator(); icaltabs.hasNext(); ) {
                caltabs ctabs = (caltabs) icaltabs.next();
                XMLInputTab xit = new XMLInputTab(ctabs.xml_doc);
                xit.setLocale( locale );
                xit.setResourceBundle( resources );
                xit.saveCustomFields( request, calItem );
            }
        } else if ( WebApp.isComponentLicensing()
                            && !caltabs.getItemsForCalendar( calItem.calendar_id ).isEmpty() ) {
            savresults.addError( getFeatureRequiredMessage(resources, Feature.CUSTOM_FIELDS, operator) );
        } // endif

        /* For refresh_form, put any attachments uploaded in this session
         * on the calItem we're doing the refresh on.
         */
        if ( refreshForm ) {
            HttpSession session = request.getSession();
            List addedAttachments = null;
            synchronized( session ) {
                addedAttachments = (List) session.getAttribute( "AddedAttachments" );
                if (addedAttachments != null) {
                    session.removeAttribute( "AddedAttachments" );
                    for ( Iterator iflist = addedAttachments.iterator();
                            iflist.hasNext(); ) {
                        attachments att = (attachments) iflist.next();
                        calItem.addAttachment( att );
                    } // end for( iflist );
                } // endif (AddedAttachments != null)
            } // end synchronized( session )
        } // endif (refreshForm)


        try {
            calItem.validateObject( locale );
        } catch (calitem.calitemValidateException calx ) {
            savresults.addErrorMnemonics( calx.iterator() );
        } // endtry/catch(calitemValidateException)

        try {
            /* Collect custom field validation errors.
             */
            if ( tabs != null ) {
                for (Iterator icaltabs = tabs.iterator(); icaltabs.hasNext();) {
                    caltabs ctabs = (caltabs) icaltabs.next();
                    XMLInputTab xit = new XMLInputTab(ctabs.xml_doc);
                    xit.setLocale(locale);
                    xit.setResourceBundle(resources);
                    try {
                        xit.validateCustomFields(calItem);
                    } catch (CustomFieldValidationException cx) {
                        savresults.addErrors(cx);
                    }
                }
            }
        } catch (ClassNotFoundException cx){
            savresults.addException(cx);
        } // end catch ( ClassNotFoundException )

        if ( savresults.hasErrors() ) return calItem;

        if ( (newcal.prefs & 1) == 1 ) {
            List l = calItem.getConflictsForEvent();
            if ( !l.isEmpty() ) {
                Iterator liter = l.iterator();
                while( liter.hasNext() ) {
                    calitem cdte = (calitem)liter.next();
                    savresults.addConflict( cdte, ItemSaveResult.ConflictType.EventConflict );
                } // endwhile()
            } // endif(there are conflicts)
        } // endif(check event conflicts)

        /* Now - check resource booking, to possibly change up
         * the style of the event we're saving.
         */
        if ( !savresults.hasConflicts() ) {
            Vector v = calItem.getResources( false );
            int saveCount = 0;
            boolean bConflict = false;
            for ( int i = v.size() - 1; i >= 0; i-- ) {
                calitemresource cdre = (calitemresource)v.elementAt( i );
                List tl = calItem.getResourceConflicts( cdre.resource_id, cdre.qty_used );
                if ( tl.isEmpty() ) {
                    saveCount++;
                } else {
                    cdre.setDeleteMark( true );
                    for ( int ti = 0; ti < tl.size(); ti++ ) {
                        bConflict = true;
                        ResourceConflict rc = (ResourceConflict) tl.get(ti);
                        savresults.addConflict( rc.itemEntry, ItemSaveResult.ConflictType.ResourceConflict, rc );
                    } // end for
                } // end else
            } // end for
            if ( saveCount == 0 && !bConflict ) {
                if ( WebApp.getBooleanProperty("WarnNoResources") )
                    savresults.addWarningMnemonic("NoResourceWarning");
                int i = WebApp.getIntProperty( "NoResourcesStyle", Integer.MIN_VALUE );
                if( i > 0 ) {
                    calItem.style_id = i;
                } // endif
            } // endif
        } // endif (!conflicts)

        try {
            checkRequiredResourceTypes( calItem, resources );

            User oSecUser = (User)request.getAttribute("EffectiveUser");
            WebApp.checkSafety( calItem, (oSecUser==null) ? operator : oSecUser );

            if ( !savresults.hasConflicts() && !refreshForm ) {
                String op_notes = parser.getParameter("change_comments");

                if ( !newEvent ) {
                    rlog.logEdit( calItem, op_notes );

                    op_notes = htmlEncode( rlog.getLastEntry().message,
                        new StringBuilder() ).toString();

                } // endif(!newEvent)

                try {
                    calItem.sendResourceRequests( operator, locale, resources, context );
                } catch ( MessagingException mex ) {
                    rlog.logBoth("Sending Resource Approval Requests.", mex);
                    savresults.addWarning( mex.toString() );
                } // endtry/catch()

                calItem.update();

                if ( newEvent ) {
                    autoCreateReminders( calItem, operator );
                } else {
                    notuseritem.updateReminderAlarms( calItem );
                } // endif()

                getEditingHelper( request.getSession() ).addEventInfo( calItem );

                processNotifyLogic( calItem, op_notes, newcal, parser, newEvent, locale, resources, savresults,
                                            context, rlog, operator, approvalChanged, wasApproved ) ;

                if ( operator.isPrefSet( 16384 ) )
                    EditItem.setSmartReturn( request.getSession(), calItem, locale);

            } // endif (!hasConflicts())

        } catch ( SQLException sqe ) {
            savresults.addException( sqe );
        } // endtry/catch(SQLException)

        return (!refreshForm && calItem.cal_item_id > 0 && !savresults.hasErrors())
                    ? new calitem( calItem.cal_item_id )
                    : calItem
                    ;

    } // end monolithicSave()

    /** Returns the session's AdaptiveEditingHelper, creating and storing one
     * if the session has none yet.
     */
    private static AdaptiveEditingHelper getEditingHelper( HttpSession session ) {

        AdaptiveEditingHelper eh = null;
        User oUser = null;
        synchronized ( session ) {
            eh = (AdaptiveEditingHelper) session.getAttribute( AdaptiveEditingHelper.class.getName() );
            oUser = (User) session.getAttribute( "oUser" );
        } // end synchronized( session )

        if ( eh == null ) {
            eh = AdaptiveEditingHelper.getEditingHelper( (oUser==null) ? -1 : oUser.user_id );
            synchronized ( session ) {
                session.setAttribute( eh.getClass().getName(), eh );
            }
        } // endif

        return eh;
    } // end


} // end EditItem()
