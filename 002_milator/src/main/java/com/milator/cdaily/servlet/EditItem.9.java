package com.milator.cdaily.servlet;

import com.MilaTor.io.CommentRemovingReader;
import com.MilaTor.json.JSONUtil;
import com.MilaTor.servlet.DropdownMaker;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.notificationothers;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.business.notuseritem;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.TourPrecondition;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EditItem.  This servlet allows viewing and modification of the fields
 * displayed as an attribute of a calendar item.
 */
@SuppressWarnings({"WeakerAccess","CatchMayIgnoreException"})
public class EditItem extends CalServlet {

	private static final String KEY_ALARMS = "alarms";

	/**
	 * Generate the HTML and JavaScript required to filter resources by type, name and attributes.
	 * The human language translations are embedded and used by the JavaScript.  Nothing is
	 * appended to the sink unless at least one resource type has attributes.
	 */
	private static final void getResourceFilter (final List<resourcetype> aResList,
												 final Vector<resource> aResources,
	                                             final StringBuffer aSink,
												 final ResourceBundle aMessages) {
		final StringBuilder b = new StringBuilder(2048);
		if ( ! WebApp.isFeatureEnabled(Feature.RESOURCE_ATTRIBUTES) )
			return;
		boolean anyTypes = false;

		// now the HTML of the resource filter

		b.append("<table style=\"margin-bottom: 1em;\"><Tr><th>");  // Resource Filter begins
		b.append(aMessages.getString("FilterResources")+"</th></tr>");

		final DropdownMaker resTypeDD = new DropdownMaker();
		resTypeDD.setName("ResourceFilterResourceType");
		resTypeDD.addOption("",aMessages.getString("SelectValue"));
		resTypeDD.addAll(new ArrayList<resourcetype>(aResList));
		resTypeDD.addEvent("onchange","setResourceFilterDiv('"+resTypeDD.getID()+"');");

		b.append("<tr><td><span class=CheckboxGrouping>").append(aMessages.getString("ResourceType")).append(' ').append(resTypeDD.toString()
				).append("</span> ")
		.append("<span class=CheckboxGrouping><label for=").append("IDResourceFilterResourceName").append('>').append(aMessages.getString("Name")).append("</label> <input oninput=\"applyResourceFilter();\" onchange=\"applyResourceFilter();\" type=text size=24 ID=\"IDResourceFilterResourceName\" name=\"ResourceFilterResourceName\"></span></td></tr><tr><td>");  // resource name

		/*
		 *	Create a JSON Object for Resources and ResourceTypes, so the data can be bound to the document
		 */

		b.append("\n<script type=\"text/javascript\">\n")
		 .append("var resources={ \"items\" : [ ");

		for(final ListIterator<resource> resIter = aResources.listIterator();resIter.hasNext();) {
			final resource r = resIter.next();
			b.append("\n\t{ \"resource_id\" : ")
					.append(r.resource_id)
					.append(", \"resource_name\" : ");
			b.append(JSONUtil.escapeJSON(r.resource_name,true));
			b.append(", \"resource_type_id\" : ")
					.append(r.resource_type_id);
			b.append(", \"description\" : ")
					.append(JSONUtil.escapeJSON(r.description,true));
			if (r.attributes!=null) {
				Properties p=r.getAttributesAsProperties();
				Set<Entry<Object, Object>> set = p.entrySet();
				for(Entry<Object, Object> entry : set) {
					b.append(", ")
							.append(JSONUtil.escapeJSON((String)entry.getKey(),true))
							.append(" : ")
							.append(JSONUtil.escapeJSON((String)entry.getValue(),true));
				}
			}
			b.append("},");
		}
		b.setLength(b.length()-1);
		b.append("] },\nresourceTypes={ \"items\" : [ ");
		for(final ListIterator<resourcetype> resIter = aResList.listIterator();resIter.hasNext();) {
			final resourcetype r = resIter.next();
			b.append("\n{ \"id\" : ").append(r.resource_type_id).append(", \"name\" : ").append(JSONUtil.escapeJSON(r.type_description,true));
			b.append(", \"resourceAttributes\" : { \"resource_name\" : \"").append(aMessages.getString("Name"));
			b.append('\"');
			if (r.attributes!=null) {
				final Properties p=r.getAttributesAsProperties();
				int iNum=r.getAttributeCount();
				for(int iAttr=0;iAttr<iNum;iAttr++) {
					String pn=p.getProperty("Name."+iAttr);
					b.append(", ").append(JSONUtil.escapeJSON(pn,true)).append(" : ").append(JSONUtil.escapeJSON(p.getProperty(pn+".Caption"),true));
				}
			}
			b.append(", \"description\" : \"").append(aMessages.getString("Description")).append("\"}},");
		}
		b.setLength(b.length()-1);
		b.append("\n]};\n");

		/*
		 * some JavaScript to implement the mouseover
		 */
		b.append("dojo.addOnLoad(setupMouseOvers);\n</script>\n");

		/*
		 * The resource filter divs
		 */
		for(final Iterator<resourcetype> resIter = aResList.iterator();resIter.hasNext();) {
			final resourcetype res = resIter.next();
			if (res.attributes==null)
				continue;
			anyTypes = true;
			final Properties props = res.getAttributesAsProperties();
			final List attrList = res.getAttributeNames();
			b.append("<div data-filterdiv=\"y\" id=\"idResourceTypeFilterOptions").append(res.resource_type_id)
				.append("\" style=\"margin-left: 16px; display: none;\" data-resource_type_id="+res.resource_type_id+">");
			for (final Iterator attrIter = attrList.iterator();
				 attrIter.hasNext(); ) {
				final String attrName = (String) attrIter.next();
				final String type = res.getAttributeType(attrName);
				
				final DropdownMaker ddm = new DropdownMaker();
				ddm.setName("cfAttr" + attrName + res.resource_type_id);
				ddm.setAttribute("data-attribute-name", attrName);
				ddm.setAttribute("data-resource_type_id", Integer.toString(res.resource_type_id));
				ddm.addEvent("onchange", "applyResourceFilter();");

                b.append("<span class=\"CheckboxGrouping\"><label for=\"").append(ddm.getID()).append("\">").append(htmlEncode(String.valueOf(props.getProperty(attrName + ".Caption")), new StringBuilder()).toString()).append("</label> ");
                if ("integer".equals(type)) {
                    renderIntAttribute(ddm, res, b, aMessages);
                } else if ("logical".equals(type)) {
                    renderLogicalAttribute(ddm, b, aMessages);
                } else if ("dropdown".equals(type)) {
					renderDropdownAttribute (ddm, res, attrName, b, aMessages);
                } else
                    throw new IllegalStateException("Unhandled type for attribute: " + attrName + " " + "type=" + type);
                b.append("</span> ");
			}
			b.append("</div>");
		}
		b.append("</td></tr></table>");
		if (anyTypes)
			aSink.append(b.toString());

	}

    /**
	 * The auto-create reminders will add automatic reminders from the definition found in
	 * AutoReminders.json.  Inside the web application it is read from /WEB-INF; otherwise
	 * the path is taken from the system property AutoReminders.json.
	 */
	public static void autoCreateReminders(calitem aItem,User aUser) {
		ServletContext ctx = WebApp.getServletContext();
		InputStream istm = null;
		if (ctx==null) {
			try {
				istm = new FileInputStream(System.getProperty("AutoReminders.json"));
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		} else {
			istm = ctx.getResourceAsStream("/WEB-INF/AutoReminders.json");
		}
		if (istm == null)
			return;

		JSONObject o = null;
		JSONArray alarmArray = null;
		try {
			final CommentRemovingReader rdr = new CommentRemovingReader(istm);
			final String sJSON = rdr.readAll();
			rdr.close();
			o= new JSONObject(sJSON);
			if (o.has("alarms")) {
				alarmArray=o.getJSONArray("alarms");
			}

		} catch(JSONException ex) {
			WebApp.log("Instantiating Alarms",ex);
		} catch (IOException e) {
			WebApp.log("Reading AutoReminders.json",e);
		} finally {
			if (istm!=null)
				try {
					istm.close();
				} catch (IOException e) {  /* IGNORE */ }
		}

		if (alarmArray==null||alarmArray.length()==0) {
			return;
		}

		// At this point, create the reminders.
		final notificationuser n = notificationuser.getByUser(aUser.user_id);
		notuseritem nui = new notuseritem(n.n_user_id ,aItem.cal_item_id);
		if (nui.n_user_id != n.n_user_id) {
			nui.n_user_id = n.n_user_id;
			nui.cal_item_id = aItem.cal_item_id;
		}
		final List<notuseritem.NotifyInstance> newList = new ArrayList<>();
		final List<notuseritem.NotifyInstance> al = nui.getAlarmInstances();

		JSONArray aLarms = o.getJSONArray(KEY_ALARMS);
		for (int iAlarmIndex=0; iAlarmIndex<aLarms.length();iAlarmIndex++) {
			JSONObject alarm = aLarms.getJSONObject(iAlarmIndex);
			int secondsOffset = alarm.getInt("offset_seconds");
			boolean already = false;
			for(notuseritem.NotifyInstance checkInst : al) {
				if (checkInst.seconds_offset == secondsOffset) {
					already=true;
					break;
				}
			}
			if (!already) {
				// 1 = email, 2 = sms, 3 = both
				int alarmType=1;
				final String sAlarmType = alarm.optString("alarm_type","email");
				switch(sAlarmType) {
					case "email" : alarmType=1; break;
					case "sms"   : alarmType=2; break;
					case "both"  : alarmType=3; break;
				}
				notuseritem.NotifyInstance inst = new notuseritem.NotifyInstance(secondsOffset, alarmType,alarm.optString("message"));
				newList.add(inst);
			}
		}
		if (!newList.isEmpty()) {
			if ( o.optBoolean("notify_on_change") ) {
				nui.notificationflags |= 1;
			}

			newList.addAll(al);
			nui.setAlarmInstances(newList);
			try {
				nui.update();
				// 32777 = item notification; 32773 = users, 32774 = groups, 32779 = e-mail addresses
				List<notificationothers> others = notificationothers.getItemsForEntry(n.n_user_id,32777,aItem.cal_item_id);
				if (o.has("users"))
					addOthers(o.getString("users").split(","),aItem.cal_item_id, 32773,others,n);
				if (o.has("groups"))
					addOthers(o.getString("groups").split(","),aItem.cal_item_id, 32774,others,n);
				if (o.has("email_addresses"))
					addOthers(o.getString("email_addresses").split(","),aItem.cal_item_id, 32779,others,n);

			} catch (SQLException e) {
				WebApp.log("Saving auto-reminder",e);
			}
		}
	}

	private static void addOthers(final String[] aNames,final int aEntry,final int aEntityType,
								  final List<notificationothers> aOthersList, final notificationuser aOwner) {

		for (String name:aNames) {
			int id=Integer.MIN_VALUE;
			switch(aEntityType) {
				case 32773 :
					// get the user
					User u = User.getUserByNameCaseInsensitive(name);
					if (u!=null&&aOwner.user_id.intValue()!=u.user_id)
						id=u.user_id;
					break;
				case 32779 :
					notificationuser lookup = notificationuser.getByEmail(name);
					if (lookup==null) {
						lookup = new notificationuser();
						lookup.email_address=name;
						lookup.confirmed= 1;  // created here as already confirmed
						try {
							lookup.update();
						} catch (SQLException e) {
							/* IGNORE */
						}
					}
					if (lookup.n_user_id != aOwner.n_user_id) {
						id=lookup.n_user_id;
					}
					break;
				case 32774    :   groups g = groups.getGroupByName(name);
					if (g!=null)
						id=g.group_id;
					break;
			}
			if (id>0) {

				boolean skip=false;
				for(notificationothers already:aOthersList) {
					if (already.entity_type==aEntityType&&already.entity_id==id) {
						skip=true;
						break;
					}
				}
				if (!skip) {
					// we don't have this OthersItem yet.  Create it.
					notificationothers no = new notificationothers();
					no.n_user_id = aOwner.n_user_id;
					no.type_id = 32777;
					no.entry_id = aEntry;
					no.entity_id = id;
					no.entity_type = aEntityType;
					try	{
						no.update();
					} catch(SQLException ex) {
						WebApp.log("Adding Other",ex);
					}
				}
			} else {
				WebApp.log("AutoAdd Reminders. ID for "+name+" not found for type: "+aEntityType);
			}

		}
	}

    public final static class CheckEditPreconditions implements TourPrecondition {
        @Override
        public Boolean meetsPreconditions(String aTourPrecondition, Map<String,Object> aPreconditions) {
            boolean result=true;
            switch(aTourPrecondition) {
                case "ResourceConflict": result = aPreconditions.containsKey("ResourceConflict"); break;    // only if there have been conflicts detected
                case "CreateEventHowToEdit" :
                    result = Boolean.TRUE.equals(aPreconditions.get("Adding"));
                    break;
                case "AddResourcesToEvent" :
                    result = WebApp.getLicensingModel().isFeatureEnabled(Feature.RESOURCES);
                    break;
            }
            return result;
        }
    }

    /**
     * Render the Resource Quantity form.  This can be rendered two different ways: a script that
     * toggles the quantity labels of checked resources, or a dialog component with a context menu
     * for the DataMover.  Nothing is rendered when the request has no ResourceMoverAdaptive attribute.
     * @param aRequest the request holding the ResourceMoverAdaptive attribute
     * @return the constructed HTML in StringBuilder.toString
     */
    protected static String getResourceQuantityForm(HttpServletRequest aRequest, final ResourceBundle bundle) {

        final Boolean adaptiveBool = (Boolean)aRequest.getAttribute("ResourceMoverAdaptive");
        if (adaptiveBool==null)
            return "";

        final StringBuilder b = new StringBuilder(1024);

        if (adaptiveBool) {
            b.append("\n<script type=\"text/javascript\">\n")
             .append("require(['dojo/query','dojo/on','dojo/dom-class','dojo/domReady!'],function(query,on,domCl){\n")   //closure
             .append("\tquery('.ResourceCheckbox').forEach(function(node){\n")
             .append("\t\ton(node,'click',function(event){\n")
             .append("\t\t\tvar selector='IDlblResourceQuantity'+node.value;\n")
             .append("\t\t\tif (document.getElementById(selector)!=null){\n")
             .append("\t\t\t\tif (this.checked) { domCl.remove(selector,'Unselected'); } else { domCl.add(selector,'Unselected'); }\n")
             .append("\t\t\t}\n")
             .append("\t\t});  // onclick\n")
             .append("\t}); //  query\n")
             .append("});    //  require\n")
             .append("</script>\n");

        } else {

            b.append("\n<div data-dojo-type=\"dijit/Dialog\" id=resourceQuantityDialog style=\"display: none; width: 60ex;\">");
            b.append("\n<form method=\"get\" onsubmit=\"return false;\">");
            b.append("\n<div id=\"IDcdResourceDescription\" style=\"display: none; padding: 1em;\" data-label=\"")
                    .append("<b>").append(htmlEncode(bundle.getString("Description"), new StringBuilder()).toString()).append("</b>")
                    .append("\"></div>");
            b.append("\n<div id=\"IDcdResourceLocation\" style=\"display: none; padding: 1em;\" data-label=\"")
                    .append("<b>").append(htmlEncode(bundle.getString("Location"), new StringBuilder()).toString()).append("</b>")
                    .append("\"></div>");
            b.append("\n<fieldset>")
                    .append("\n<legend>").append(bundle.getString("QtyUsed")).append("</legend>")
                    .append(
                            "<dl>" +
                                    "<dt><label for=idQtyAvailableEdit>").append(bundle.getString("QtyOH")).append("</label>" +
                                    "<dd><input id=idQtyAvailableEdit type=number value=\"\" readonly disabled>" +
                                    "<dt><label for=idQtyUsedEdit>").append(bundle.getString("Needed")).append("</label>" +
                                    "<dd>").append("\n<input id=idQtyUsedEdit type=number min=\"1\" value=\"\" onchange=\"return saveQtyUsed();\">").append(
                            "</dl>")
                    .append("\n<br><br><button type=\"button\" onclick=\"saveQtyUsed(); dijit.registry.byId('resourceQuantityDialog').hide();\">")
                    .append(bundle.getString("Done")).append("</button>")
                    .append("\n</fieldset></form></div>\n");
            /*
             * right click menu
             */
            b.append("<div data-dojo-type=\"dijit/Menu\" id=\"resourceContextMenu\" style=\"display: none;\"" +
                    " data-dojo-props=\"targetNodeIds: ['IDselSelresource_list','IDselAvailresource_list']," +
                    "selector: 'option'\">\n")
                    .append("<div id=\"rcmAddResource\" data-dojo-type=\"dijit/MenuItem\"" +
                    " data-dojo-props=\"onClick:function(event) { document.getElementById('IDbtnMoverRresource_list').click();}\">").append(bundle.getString("Add")).append("</div>\n")
                    .append("<div id=\"rcmRemoveResource\" data-dojo-type=\"dijit/MenuItem\"" +
                    " data-dojo-props=\"onClick:function(event) { document.getElementById('IDbtnMoverLresource_list').click();}\">").append(bundle.getString("Remove")).append("</div>\n")
                    .append("<div data-dojo-type=\"dijit/MenuSeparator\"></div>\n")
                    .append("<div id=\"rcmChangeQuantity\" data-dojo-type=\"dijit/MenuItem\"" +
                    " data-dojo-props=\"onClick:function(event){ addResourceToMoverHandler(this.getParent().currentTarget,'edit'); }\">").append(bundle.getString("EditQuantity")).append("</div>\n")
                    .append("<div data-dojo-type=\"dijit/MenuSeparator\"></div>\n")
                    .append("<div id=\"rcmAboutResource\" data-dojo-type=\"dijit/MenuItem\"" +
                    " data-dojo-props=\"onClick:function(event){ addResourceToMoverHandler(this.getParent().currentTarget,'about'); }\">").append(bundle.getString("About")).append("</div>\n")
                    .append("</div>\n");

            /*
             * Hook up the Controls
             */
            b.append("\n<script type=\"text/javascript\">\n")
                    .append("require(['dojo/on','dijit/registry','dojo/query','dojo/domReady!'],function(on,registry,query){\n")
                    .append("var oSel=document.getElementById('IDselSelresource_list'), oAvail=document.getElementById('IDselAvailresource_list');\n")
                    .append("if (oSel==null) { return; }\n")
                    .append("oSel['onAdd']=addResourceToMoverHandler;\n")
                    .append("oAvail['onclick']=updateContextMenuOptions;\n")
                    .append("oSel['onclick']=updateContextMenuOptions;\n")
                    .append("oSel['saveMethod']=saveResourcesWithQuantities;\n")
                    .append("oSel['title']=\"").append(bundle.getString("RightClickToEdit")).append("\";\n")
                    .append("oAvail['title']=\"").append(bundle.getString("RightClickToEdit")).append("\";\n")
                    .append("});\n</script>\n");

        }
        return b.toString();
    }

    /**
	 * A helper method to centralize the act of obtaining the calendar item.
	 * <P>
	 * A calendar item is not just a calendar item but has resources, rollups/departments and
	 * attachments that are fetched here when the corresponding feature is enabled.
	 *
	 * @param cal_item_id	The cal_item_id of the calendar item to fetch.
	 * @return calitem		The calendar Item.
	 */

	private static calitem getCurrentEvent(int cal_item_id) {
		calitem item = new calitem(cal_item_id);
		if (WebApp.isFeatureEnabled(Feature.RESOURCES))
			item.getResources();
		if (WebApp.isFeatureEnabled(Feature.ATTACHMENTS))
			item.getAttachments();
		if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP))
			item.getRollups();
		return item;
	}
}
