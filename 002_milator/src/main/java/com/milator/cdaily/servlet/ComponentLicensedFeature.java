/*
 * Renders a page where a logged-in user reviews licensed features, ticks feature packs and
 * individual features, sees costs and trial state, and then either goes to an external account
 * manager or asks a host manager service to create or cancel a trial. doGet works out which
 * feature was asked about and fetches the account status through getAccountStatus and getStatus.
 * It then calls generateFeatureForm to write the checkboxes, the suggestions and the totals.
 * doPost clears the cached status and acts on the localized label of the pressed button. Trial
 * actions are posted with a fresh nonce from getNonce, and the reply is stored in the session
 * before the page is drawn again by doGet. The session attributes "AccountStatus" and "StatusTime"
 * are the state the two paths share.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.StringUtil;
import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.ComponentLicensingModel;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.TutorialHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Servlet Handles display and update of licensed features for the
 * component model version. It contacts the host manager site to request
 * an account status update. It builds a form to present available options and
 * then it either launches the account manager or calls the host manager to
 * create or cancel a trial. For every trial action it sends the action, the
 * site name and the nonce of the logged in user.
 */
public class ComponentLicensedFeature extends CalServlet {

    public static final String SERVLET_NAME = "ComponentLicensedFeature";
    /**
     * Both the status query and the trial actions built by getManagerForm post to this base with
     * "AccountStatus.json" appended.
     */
    private static final String HOSTMGR_BASE = "https://localhost/hostmgr/";

    /**
     * Builds the whole feature page in one pass: menu, optional tour, an alert for the requested
     * feature, status details, the feature form from generateFeatureForm, the action buttons and a
     * small client script.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse oResponse) throws IOException {
        User currentUser = getUser(request, oResponse);
        // A null user ends the request before any header or output is written here.
        if (currentUser == null) {
            return;
        }
        Locale locale = getNegotiatedLocale(request);
        ResourceBundle bundle = getResourceBundle(locale);
        PrintWriter out = getPrintWriter(request, oResponse);
        setContentType(oResponse);
        setNoCache(oResponse);

        out.println(getHtml5Tag(bundle.getLocale().getLanguage()) + getHeadBlock(bundle.getString("FeatureManager"), getDijitCSS(), "css/Features.css") + getBodyTag("plain"));

        out.println(getDijitScriptAMD(locale));
        // load the popup windows js
        out.println(getScriptTags("popWindows.js", "ComponentFeatures.js"));

        out.println("<div id=CDContent>");
        out.println("<br><br>"); // to cover the menu.
        out.println(UserMenu.getMenuJS(request.getSession(), bundle, currentUser));
        // check for a tour...
        Tour tour = getTour(request.getSession(), currentUser, null);
        if (tour != null) {
            // The tour text is rendered with a copy of the bundle that also carries the branded
            // ProductName, so the tour can use that name as a string.
            ExtensibleResourceBundle bundle2 = new ExtensibleResourceBundle(bundle);
            bundle2.setString("ProductName", WebApp.getBrandingProperties().getProperty("ProductName"));
            out.println(tour.toString(bundle2));
        }
        ComponentLicensingModel component_model =
                (ComponentLicensingModel) WebApp.getLicensingModel();
        Feature selectedFeature = null;
        Feature showFeature = null;
        // A request attribute takes precedence over the "feature" parameter, and it may hold
        // either a Feature or its name. A name must match a Feature constant for valueOf to
        // resolve it.
        Object attribFeature = request.getAttribute("feature");
        if (attribFeature == null) {
            String param = request.getParameter("feature");
            if (param != null) {
                selectedFeature = Feature.valueOf(param);
            }
        } else if (attribFeature instanceof Feature) {
            selectedFeature = (Feature) attribFeature;
        } else if (attribFeature instanceof String) {
            selectedFeature = Feature.valueOf((String) attribFeature);
        }
        Set<Feature> packSet = component_model.getFeaturePacks();
        // Without a pack set the page cannot be built, so it stops with an exception naming the
        // model class.
        if (packSet == null) {
            throw new IllegalStateException("No Feature Packs Found in Model! model=" + component_model.getClass().getName());
        }
        String var;
        // A feature that is itself a pack or licensed on its own is shown directly with
        // "FeatureRequiresLicensing". Otherwise the first pack whose sub-features contain it is
        // shown with "FeatureRequiresPack". If no pack contains it, showFeature stays null and no
        // page alert is written.
        if (component_model.getIndividuallyLicensedFeatures().contains(selectedFeature) ||
                packSet.contains(selectedFeature)) {
            var = "FeatureRequiresLicensing";
            showFeature = selectedFeature;
        } else {
            var = "FeatureRequiresPack";
            for (Feature pack : packSet) {
                if (component_model.getSubFeatures(pack).contains(selectedFeature)) {
                    showFeature = pack;
                    break;
                }
            }
        }
        if (showFeature != null) {
            // The bundle pattern receives the localized feature name as its first argument, so a
            // pattern such as "{0} needs a license" gets that name in place of {0}.
            MessageFormat form = new MessageFormat(bundle.getString(var));
            out.println(addPageAlert(form.format(new Object[]{bundle.getString("Feature."
                    + showFeature.toString())},
                    new StringBuffer(256), null).toString()));
        }
        out.println(getRequestAlert(request));

        // These stay null or false unless a usable status arrives, so the later blocks print only
        // the parts that were actually reported.
        JSONObject objStatus = getAccountStatus(request.getSession());
        BigDecimal account_balance = null;
        BigDecimal trial_days_used = null;
        BigDecimal trial_days_available = null;
        boolean trial_available = false;
        Timestamp trial_expires = null;
        int account_status;

        // getStatus returns an empty object for a non-OK HTTP reply and an object with "Error" for
        // I/O or parse failures. Both cases, and a null, are handled as account value 1, which
        // leads to the "PurchaseFeatures" button.
        if (objStatus == null || objStatus.has("Error") || objStatus.length() == 0) {
            WebApp.log("Error getting account status. objStatus=" + objStatus, new IllegalStateException());
            account_status = 1;
        } else {
            // A usable status must carry AccountID, TrialAvailable and UsedTrialDays, because they
            // are read without a has check. AccountBalance is read only when AccountID is above 1.
            account_status = objStatus.getInt("AccountID");
            if (account_status > 1) {
                account_balance = new BigDecimal(objStatus.getString("AccountBalance"));
            }
            // TrialAvailable is compared as the string "1". TrialExpires is taken as epoch
            // milliseconds, and TrialDaysAvailable is read only when a trial is available.
            trial_available = "1".equals(objStatus.getString("TrialAvailable"));
            if (objStatus.has("TrialExpires")) {
                trial_expires = new Timestamp(objStatus.getLong("TrialExpires"));
            }
            if (trial_available) {
                trial_days_available = new BigDecimal(objStatus.getString("TrialDaysAvailable"));
            }
            trial_days_used = new BigDecimal(objStatus.getString("UsedTrialDays"));
        }

        // generate the form front form.
        String submit = "<input type=submit name=btnSubmit value=\""
                + bundle.getString((account_status == 1) ? "PurchaseFeatures" : "ManageAccount")
                + "\"> ";
        // The form posts back to this servlet, so doPost receives the checked licensed_features
        // ids and the pressed button.
        out.println("<form ID=IDfrmFeatures "
                + "name=frmFeatures method=POST "
                + "action=ComponentLicensedFeature.html>");
        out.println("<table class=FormWrapper>");
        out.println("<tr><th>" + bundle.getString("AddFeatures") + "</th></tr>");
        out.println("<tr><td style=\"text-align: right;\">" + submit + "</td></tr>");
        out.println("<tr><td>"
                + bundle.getString("AddFeaturesInstructions")
                + "</td></tr>");
        out.println("<tr><td>");
        out.println("<table class=WrappedForm>");
        out.println("<tr><td>");
        // do the main work
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
        df.setTimeZone(TimeZone.getTimeZone(getDisplayTZ(request, currentUser)));
        // The result feeds two parts of the page: the suggested-features block and, through an
        // empty featureMap, the disabling of the trial-create button.
        ComponentLicensingModel.MissingCheckResult missingFeatureResult = component_model.guessMissingFeatures();
        if (trial_expires != null) {
            out.println("<dl><dt><h3>Your Current Trial Expires</h3><dd>" + df.format(trial_expires) + "</dd></dl>");
        }
        generateFeatureForm(
                missingFeatureResult,
                account_balance,
                out,
                component_model,
                component_model.getLicensedFeatures(),
                bundle, locale, getServletContext());
        // The license expiry date from the application property is shown only when there is no
        // trial and at least one feature is licensed.
        if (trial_expires == null && !component_model.getLicensedFeatures().isEmpty()) {
            out.println("<dl><dt>" + bundle.getString("LicenseExpirationDate")
                    + "<dd>" + WebApp.getProperty("LicenseExpirationDate") + "</dl>");
        }

        if (trial_available || trial_expires != null) {
            out.println("<dl>");
            if (trial_expires != null) {
                out.println("<dt>" + bundle.getString("TrialExpires") + "<dd>" + df.format(trial_expires));
            }
            // Used trial days appear only when the count is above zero, so a fresh account shows
            // no "0 days used" line.
            if (trial_days_used != null && trial_days_used.compareTo(BigDecimal.ZERO) > 0) {
                out.println("<dt>" + bundle.getString("TrialDaysUsed") + "<dd>" + trial_days_used.toPlainString());
            }
            if (trial_days_available != null) {
                out.println("<dt>" + bundle.getString("TrialDaysRemaining") + "<dd>" + trial_days_available.toPlainString());
            }
            out.println("</dl>");
        }
        // close up the form
        out.println("</td></tr><tr><td>");
        out.println("</td></tr></table>");
        out.println("</td><tr>");
        out.println("<tr><td style=\"text-align: right;\">");
        out.println("<input type=button onclick=\"handleReset();\" value=\""
                + bundle.getString("Reset")
                + "\"> ");
        // Cancel is offered only while a trial has an expiry date. Create is offered only when the
        // host reports a trial as available, and it is disabled when no missing features were
        // suggested.
        if (trial_expires != null) {
            out.println("<input type=submit name=btnSubmit value=\""
                    + bundle.getString("TrialCancel")
                    + "\"> ");
        }
        if (trial_available) {
            out.println("<input id=IDbtnTrialCreate type=submit name=btnSubmit value=\""
                    + bundle.getString("TrialCreate")
                    + "\"" + ((missingFeatureResult.featureMap.isEmpty()) ? " disabled" : "")
                    + ">");
        }
        // The same purchase or manage button as at the top is repeated at the bottom of the form.
        out.println(submit);
        out.println("</td></tr></table>");
        out.println("</form>");
        // The selected feature's name, id and ordinal go into an HTML comment, which the browser
        // does not display.
        if (selectedFeature != null) {
            out.println("<!-- Feature=" + selectedFeature.toString()
                    + " Feature ID=" + selectedFeature.getFeatureID()
                    + " ordinal=" + selectedFeature.ordinal()
                    + " -->");
        }
        out.println("</div>");
        out.println("<script type=\"text/javascript\">");
        // The client script uses Dojo's AMD loader and runs once the DOM is ready.
        out.println("require(['dojo/query',"
                + "'dojo/on',"
                + "'dojo/dom-attr',"
                + "'dojo/dom',"
                + "'dojo/NodeList-traverse',"
                + "'dojo/domReady!'], "
                + "function(query,on,domAttr,dom) {");
        // If there's a feature we need to display open it.
        if (showFeature != null) {
            // Opens the info block whose element id equals the shown feature's name, but only when
            // such an element exists on the page.
            out.println("   var div=dom.byId('" + showFeature.toString() + "');");
            out.println("   if (div!=null) toggleDiv('" + showFeature.toString() + "');");

        }
        // Each .CloseX element hides, when clicked, the element whose id is held in its
        // data-target attribute.
        out.println("query('.CloseX').forEach(");
        out.println("   function(node, index, arr) {");
        out.println("       on(node,'click',function(e){");
        out.println("           var parentNode=dom.byId(domAttr.get(e.target,'data-target'));");
        out.println("           parentNode.style.display='none';");
        out.println("   ");
        out.println("       });");
        out.println("   });");

        out.println("});");
        out.println("</script>");
        out.println("</body></html>");
        out.close();
    }

    /**
     * Returns the session's cached status when it is younger than five minutes (5 * 60 * 1000 =
     * 300000 ms). For example, a status stored at time t is refetched by a request at t + 301000.
     * The fetch runs outside the session lock, so two requests at once may both fetch and the
     * later write wins. Error results are cached as well. Within this code both attributes are set
     * and removed together, so a cached status always has a time.
     */
    protected static JSONObject getAccountStatus(HttpSession session) {
        JSONObject objStatus = null;
        Long status_time = null;
        synchronized (session) {
            objStatus = (JSONObject) session.getAttribute("AccountStatus");
            status_time = (Long) session.getAttribute("StatusTime");
        }
        if (objStatus == null
                || System.currentTimeMillis() - status_time > 5 * 60 * 1000) {
            // No user is passed, so this status request carries no username field.
            objStatus = getStatus();
            Long currentTime = System.currentTimeMillis();
            synchronized (session) {
                session.setAttribute("AccountStatus", objStatus);
                session.setAttribute("StatusTime", currentTime);
            }
        }
        return objStatus;
    }

    /**
     * Writes the selectable body of the form in order: suggested missing features, the
     * multiple-calendars checkbox, one entry per feature pack, the individually licensed features
     * of PRO_FEATURESET, and then the discount, total cost and balance fields. All inputs come in
     * as parameters, and nothing is kept between calls.
     */
    public static void generateFeatureForm(ComponentLicensingModel.MissingCheckResult missingFeatureResult, BigDecimal account_balance, PrintWriter out, ComponentLicensingModel component_model, Set<Feature> licensedFeatures, ResourceBundle bundle, Locale locale, ServletContext context) {
        String manual = (String) context.getAttribute("ManualURLBase");
        // build the suggested features/features form.        
        if (!missingFeatureResult.featureMap.isEmpty()) {
            out.println("<div style=\"border: 2px solid black; margin: 1em; padding: 1em;\">");
            out.println("<h3>Suggested Features</h3><dl>");
            for (Map.Entry<Feature, String> entry : missingFeatureResult.featureMap.entrySet()) {
                out.println("<dt>" + bundle.getString("Feature." + entry.getKey().toString()));
                String rec = entry.getValue();

                // A recommendation containing newlines becomes a bullet list, so "a\nb" yields two
                // list items. A single-line recommendation is printed as it is.
                if (rec.indexOf('\n') >= 0) {
                    String strItems[] = rec.split("\n");
                    out.println("<dd><ul>");
                    for (String strItem : strItems) {
                        out.println("<li>" + strItem);
                    }
                    out.println("</ul></dd>");
                } else {
                    out.println("<dd>" + rec);
                }
            }
            out.println("</dl></div>");
        }
        out.println("<dl id=featureForm>");

        BigDecimal multi_cal_cost = component_model.getFeatureCost(Feature.MULTIPLE_CALENDARS);
        Set<Feature> packSet = component_model.getFeaturePacks();
        // Prices always use US currency format with zero to two decimals, whatever the page
        // locale, so 10 prints as "$10" and 12.5 as "$12.5".
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(2);
        int calendars = 0;
        // The count stored under key 32768 in relevantCounts, or 0 when that key is absent.
        if (missingFeatureResult.relevantCounts.containsKey(32768)) {
            calendars = missingFeatureResult.relevantCounts.get(32768).intValue();
        }
        // Special Case for calendars.
        JSONObject data = component_model.getPricingData().getData(Feature.MULTIPLE_CALENDARS);

        // data-calendar-count is the number of calendars beyond the first, so 3 calendars give 2.
        // The updateCost click handler is attached only when there is more than one calendar.
        out.println("<dt class=\"FeatureSelect\">"
                + "<input type=checkbox name=licensed_features id=\"IDchk" + Feature.MULTIPLE_CALENDARS.toString()
                + "\"  value=\""
                + Feature.MULTIPLE_CALENDARS.getFeatureID()
                + "\" data-cost=\"" + multi_cal_cost.toPlainString() + "\""
                + ((licensedFeatures.contains(Feature.MULTIPLE_CALENDARS)) ? " checked" : "")
                + " data-maximum-cost=\"" + data.optDouble("maximum_cost",100) + "\""
                + " data-calendar-count=\"" + (calendars - 1) + "\" "
                + ((calendars > 1) ? "onclick=\"return updateCost();\" " : "")
                + "> <label for=\"IDchk" + Feature.MULTIPLE_CALENDARS.toString() + "\">"
                + bundle.getString("Feature." + Feature.MULTIPLE_CALENDARS.toString())
                + "</label>"
                + ((multi_cal_cost == null) ? "" : (" (" + nf.format(multi_cal_cost) + ")"))
                + " - <a href=\"javascript:toggleDiv('" + Feature.MULTIPLE_CALENDARS.toString() + "');\">"
                + bundle.getString("Info") + bundle.getString("Elipsis")
                + "</a><dd>");
        // generate the information for calendars.
        out.println(getInstructions("Feature_" + Feature.MULTIPLE_CALENDARS.toString()
                + ".html", locale, bundle, context));
        // The additional-calendars message gets calendars - 1 as its argument, matching the count
        // used in the total cost below.
        if (calendars > 1) {
            MessageFormat form = new MessageFormat(bundle.getString("AddlCalendarsCreated"));
            out.println("<br><br>");
            out.println(form.format(new Object[]{calendars - 1}, new StringBuffer(), null).toString());
        }
        // generate the feature list
        for (Feature pack : packSet) {
            String usage = null; // optional usage field.

            // Start by checking if the feature is directly checked
            boolean directly_selected = licensedFeatures.contains(pack);
            boolean any_indirect_selection = false;
            if (!directly_selected) {
                // check for an indirect selection from a higher pack.
                Set<Feature> subFeatures = component_model.getFeaturesContainingFeature(pack);
                for (Feature licFeature : subFeatures) {
                    if (licensedFeatures.contains(licFeature)) {
                        any_indirect_selection = true;
                        break;
                    }
                }
            }
            //
            // Get Cost For Feature (if any)
            // 
            BigDecimal cost = component_model.getFeatureCost(pack);
            int resource_count = 0;
            // The count under key 32771 adds a usage note, but only to the RESOURCES pack and only
            // when the count is positive.
            if (missingFeatureResult.relevantCounts.containsKey(32771)) {
                resource_count = missingFeatureResult.relevantCounts.get(32771).intValue();
            }
            if (pack.equals(Feature.RESOURCES) && (resource_count > 0)) {
                MessageFormat form = new MessageFormat(bundle.getString("ActiveResources"));
                usage = form.format(new Object[]{resource_count}, new StringBuffer(), null).toString();
            }
            // data-child-features lists the pack's sub-features separated by spaces, taken from
            // getFeatureChildren, for the toggleChildren handler.
            out.println("<dt>"
                    + "<input onclick=\"toggleChildren('" + pack.toString() + "');\""
                    + " type=checkbox name=licensed_features id=\"IDchk" + pack.toString() + "\""
                    + " data-child-features=\"" + getFeatureChildren(component_model, pack) + "\""
                    + " value=\"" + pack.getFeatureID() + "\""
                    + " data-cost=\"" + cost.toPlainString() + "\""
                    + ((directly_selected) ? " checked data-selfref=\"true\"" : "")
                    + ((any_indirect_selection) ? " checked disabled" : "")
                    + "><label for=\"IDchk" + pack.toString()
                    + "\">" + bundle.getString("Feature." + pack.toString()) + "</label>"
                    + ((cost == null) ? "" : " (" + nf.format(cost) + ")")
                    + ((usage == null) ? "" : " - " + usage)
                    + " - <a href=\"javascript:toggleDiv('" + pack.toString() + "');\">"
                    + bundle.getString("Info") + bundle.getString("Elipsis")
                    + "</a>");
            String instructions = getInstructions("Feature_" + pack.toString(), locale, bundle, context);
            // Non-empty instructions are expected to contain a closing div. The "add this" button
            // is inserted before the last one so it appears inside that block, and anything after
            // it is replaced by the closing tag. A pack without instructions gets no dd element.
            if (!StringUtil.isEmpty(instructions)) {
                // Build the Add button, and insert it into the div before the last div
                String szButton = "<br><br>"
                        + "<input type=button onclick=\"selectFeature('" + pack.toString() + "');\" "
                        + "value=\"" + bundle.getString("FeatureAddThis") + "\">";
                int ich = instructions.lastIndexOf("</div>");
                instructions = instructions.substring(0, ich) + szButton + "</div>";
                out.println("<dd>" + instructions);
            }
        }
        //
        // now add the feature packed features if available.
        //
        Set<Feature> featureSet = component_model.getIndividuallyLicensedFeatures();
        Set<Feature> proFeatureSet = component_model.getSubFeatures(Feature.PRO_FEATURESET);
        out.println("<dt>Individually Licensed Features");
        out.println("<dd><dl>");
        // When the whole PRO_FEATURESET is licensed, every member is checked and disabled.
        // Otherwise only the members licensed on their own are checked, and they are marked
        // data-selfref.
        boolean mainSelected = licensedFeatures.contains(Feature.PRO_FEATURESET);
        for (Feature feature : featureSet) {
            if (!proFeatureSet.contains(feature)) {
                continue;
            }
            BigDecimal feature_cost = component_model.getFeatureCost(feature);
            StringBuilder html = new StringBuilder(1024);
            html.append("<dt>")
                    .append("<input type=checkbox name=licensed_features id=\"IDchk")
                    .append(feature.toString())
                    .append("\" value=\"")
                    .append(feature.getFeatureID())
                    .append('\"')
                    .append(" data-cost=\"")
                    .append(feature_cost.toPlainString())
                    .append('\"');
            if (mainSelected) {
                html.append(" checked disabled");
            } else if (licensedFeatures.contains(feature)) {
                html.append(" checked data-selfref=\"true\"");
            }
            if (proFeatureSet.contains(feature)) {
                // data-set-tag carries the PRO_FEATURESET name so the togglePackFeature handler
                // can link each member to its set.
                html.append(" data-set-tag=\"")
                        .append(Feature.PRO_FEATURESET)
                        .append('\"')
                        .append(" onclick=\"")
                        .append("togglePackFeature('")
                        .append(feature.toString())
                        .append("');\"");
            }
            html.append("><label for=\"IDchk")
                    .append(feature.toString())
                    .append("\">")
                    .append(bundle.getString("Feature." + feature.toString()))
                    .append("</label>");
            if (feature_cost != null) {
                html.append(" (")
                        .append(nf.format(feature_cost))
                        .append(')');
            }
            if (feature.getHelpPage() != null || feature.getTutorialURL() != null) {
                html.append(" - ");
                if (feature.getTutorialURL() != null) {
                    TutorialHelper.Tutorial tutorial = TutorialHelper.Tutorial.getTutorial(feature.getTutorialURL());
                    CSSIcons.CSSIcon icon = TutorialHelper.getTutorialLink(tutorial, bundle);
                    icon.setSize("CSSIconSmall");
                    html.append(icon.toString());
                }
                // When the context attribute ManualURLBase is set, it is placed in front of the
                // help link's href value by replacing the text href=".
                if (feature.getHelpPage() != null) {
                    String link = getCssHelpLink(feature.getHelpPage(), "CSSIconSmall", bundle).toString();
                    if (manual != null) {
                        MHBuffer buffer = new MHBuffer(link);
                        buffer.replace("href=\"", "href=\"" + manual);
                        link = buffer.toString();
                    }
                    html.append(link);
                }
            }
            // A bundle description is preferred. When the key is absent, getString throws
            // MissingResourceException, and the instructions page is used with an Info link
            // instead. When neither exists, no dd element is written.
            try {
                String description = bundle.getString("Feature." + feature.toString() + ".description");
                html.append("<dd>").append(description);
            } catch (MissingResourceException ex) {
                String instructions = getInstructions("Feature_" + feature.toString(), locale, bundle, context);
                if (!StringUtil.isEmpty(instructions)) {
                    html.append(" - <a href=\"javascript:toggleDiv('").append(feature.toString()).append("');\">")
                            .append(bundle.getString("Info"))
                            .append(bundle.getString("Elipsis"))
                            .append("</a>\n<dd>")
                            .append(instructions);
                }
            }
            out.println(html.toString());
        }
        out.println("</dl></dl>");
        //
        // Now add the available discounts.
        //
        boolean nonProfit = component_model.isNonProfit();
        BigDecimal npDiscount = null;
        BigDecimal npThreshold = null;
        if (nonProfit) {
            // The non-profit discount rate and threshold come from the pricing options and are
            // parsed as decimals, so both options must hold numeric text.
            npDiscount = new BigDecimal(component_model.getPricingData().getPricingOption("NonProfitDiscount"));
            npThreshold = new BigDecimal(component_model.getPricingData().getPricingOption("NonProfitThreshold"));
        }
        BigDecimal totalCost = BigDecimal.ZERO;
        // Totals the cost of every licensed feature, skipping those with no cost. Multiple
        // calendars is charged per calendar beyond the first: a cost of 5 with 4 calendars adds
        // 15, and a single calendar adds nothing.
        for (Feature feature : licensedFeatures) {
            BigDecimal feature_cost = component_model.getFeatureCost(feature);
            if (feature_cost == null) {
                continue;
            }

            if (feature.equals(Feature.MULTIPLE_CALENDARS)) {
                if (calendars > 1) {
                    totalCost = totalCost.add(feature_cost.multiply(new BigDecimal(calendars - 1)));
                }
            } else {
                totalCost = totalCost.add(feature_cost);
            }
        }
        if (npDiscount != null) {
            // The discount is the total times the rate, rounded up to cents, and it is taken off
            // only when the total reaches the threshold. For example, a total of 200, a rate of
            // 0.2 and a threshold of 100 give 40.00 off and a total of 160. Below the threshold
            // the field shows 0, while the rate and threshold are still sent as data attributes.
            BigDecimal discount = totalCost.multiply(npDiscount).setScale(2, BigDecimal.ROUND_UP);
            if (totalCost.compareTo(npThreshold) < 0) {
                discount = BigDecimal.ZERO;
            } else {
                totalCost = totalCost.subtract(discount);
            }
            out.println("<br><label><input id=IDtxtNPDiscount type=text "
                    + "size=8 value=\"" + discount.toPlainString() + "\" "
                    + " data-np-discount=\"" + npDiscount.toPlainString() + "\" "
                    + "data-np-threshold=\"" + npThreshold.toPlainString() + "\" "
                    + "readonly> " + bundle.getString("NonProfitDiscount") + "</label><br>");
        }
        out.println("<input type=text size=8 readonly ID=IDtxtCost "
                + "name=txtCost value=\""
                + nf.format(totalCost)
                + "\">  <label for=IDtxtCost>"
                + bundle.getString("ComponentTotalCost")
                + "</label>");
        // add the balance if there is one.
        if (account_balance != null && !account_balance.equals(BigDecimal.ZERO)) {
            out.println("<br><label><input type=text size=8 readonly name=txtBalance value=\""
                    + nf.format(account_balance)
                    + "\"> " + bundle.getString("AccountBalance") + "</label>");
        }
    }

    /**
     * Create the Web Submission form to the host manager Site.
     * 
     * @return the form connection to the host manager
     * @throws IOException 
     */
    protected static FormHttpURLConnection getManagerForm(User currentUser) throws IOException {
        FormHttpURLConnection form;
        // Returns an unsent POST form with hostname taken from the JDBCUserID property and, when a
        // user is given, that user's name. Callers add the action fields, send the form and
        // disconnect it.
        form = new FormHttpURLConnection(HOSTMGR_BASE + "AccountStatus.json", "POST");
        form.setIgnoreSSLErrors(false);
        form.addFieldValue("hostname", WebApp.getProperty("JDBCUserID"));
        if (currentUser!=null) {
            form.addFieldValue("username", currentUser.user_name);
        }
        return form;
    }
 
    /**
     * Get the account status from the Host manager site over SSL.
     * 
     * @return A Valid JSONObject or on an error an JSONObject with "Error" IDd
     * It validates the server ssl certificate.
     */
    private static JSONObject getStatus(User... users) {
        // Possible results: the parsed JSON body on HTTP 200; an empty object, after logging, on
        // any other status code; an object holding "Error" when an I/O or JSON failure occurs. The
        // connection is closed in every case by the finally block.
        JSONObject objReturn = new JSONObject();
        FormHttpURLConnection form = null;
        try {
            form = getManagerForm(users.length==0?null:users[0]);
            // Action "1" is the status query; doPost uses "2" to create a trial and "3" to cancel
            // one.
            form.addFieldValue("action", "1");
            form.addFieldValue("LicenseKey", WebApp.getProperty("LicenseKey"));
            int result = form.sendRequest();
            if (result == HttpURLConnection.HTTP_OK) {
                objReturn = new JSONObject(form.getResponseBody());
            } else {
                WebApp.log("Error retrieving status. Result:"
                        + result + " Msg: " + form.getResponseBody());
            }
        } catch (IOException ex) {
            objReturn.put("Error", ex.toString());
            WebApp.log("Requesting Status", ex);
        } catch (JSONException ex) {
            WebApp.log("Getting Account Status", ex);
            objReturn.put("Error", ex.toString());
        } finally {
            if (form != null) {
                form.disconnect();
            }
        }
        if (objReturn.has("Error")) {
            WebApp.log("ComponentLicensedFeature.getStatus() - Returning JSON Result with Error: "
                    + objReturn.toString());
        }
        return objReturn;
    }

    /**
     * Joins the names of a pack's sub-features with single spaces and drops the trailing space, so
     * {A, B} gives "A B" and an empty set gives "".
     */
    public static String getFeatureChildren(ComponentLicensingModel component_model, Feature action) {
        Set<Feature> subFeatures = component_model.getSubFeatures(action);
        StringBuilder sb = new StringBuilder(512);
        for (Feature feature : subFeatures) {
            sb.append(feature.toString())
                    .append(' ');
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Builds the account manager address with the URL-encoded user name, a fresh nonce that
     * getNonce has saved to the user record, and the hostname. Each extra parameter gets an '&' in
     * front unless it already starts with one, so "LicensedFeatures=3,5" is appended as
     * "&LicensedFeatures=3,5". Each extra parameter must be non-empty, because its first character
     * is read.
     */
    protected static String getAccountManagerLaunchURL(User user, String... moreParams) {
        String nonce = getNonce(user);
        StringBuilder buffer = new StringBuilder(256);
        buffer.append("https://accounts.example/acctmgr/")
        .append("?username=").append(encodeURL(user.user_name))
                    .append("&nonce=").append(nonce)
                    .append("&hostname=").append(WebApp.getProperty("JDBCUserID"));
        for (String string : moreParams) {
            if (string.charAt(0) != '&') {
                buffer.append('&');
            }
            buffer.append(string);
        }
        return buffer.toString();
    }

    /**
     * This method processes the returns from the feature page form.
     * 
     * It formats the licensed_features into a CSV for a feature request.
     * 
     * @param oRequest
     * @param oResponse
     * @throws IOException 
     */
    public void doPost(HttpServletRequest oRequest, HttpServletResponse oResponse) throws IOException {
        // Only logged-in users may post; the page is redrawn after every outcome except the
        // redirect to the account manager.
        User currentUser = getUser(oRequest, oResponse);
        if (currentUser == null) {
            return;
        }
        ParameterParser parameters = new ParameterParser(oRequest);
        String submit = parameters.getParameter("btnSubmit");
        // A post without a pressed button cannot be matched to an action, so the page is simply
        // shown again.
        if (submit == null) {
            // no button, this is a malformed request.
            doGet(oRequest, oResponse);
            return;
        }
        // The posted button value is compared with labels from this bundle, so it must resolve to
        // the same language as the bundle that rendered the buttons.
        ResourceBundle bundle = getResourceBundle(oRequest);
        HttpSession session = oRequest.getSession();
        Logger log = new Logger(currentUser, bundle);
        String strCurrentFeatures = WebApp.getProperty("LicensedFeatures");

        // we must clear the account status here in case we made changes.
        synchronized (session) {
            session.removeAttribute("AccountStatus");
            session.removeAttribute("StatusTime");
        }
        if (bundle.getString("PurchaseFeatures").equals(submit)
                || bundle.getString("ManageAccount").equals(submit)) {
            // Purchase and manage both send the user to the account manager with the checked
            // feature ids as a comma-separated list; nothing is posted to the host manager on this
            // path.
            log.logObjectMessage(32775, -1,
                    "Launching Account Manager Form");
            oResponse.sendRedirect(getAccountManagerLaunchURL(currentUser,
                    "LicensedFeatures=" + getFeatures(parameters)));
        } else {
            FormHttpURLConnection postForm = getManagerForm(currentUser);
            String log_string = null;
            String licensed_features = getFeatures(parameters);
            if (bundle.getString("TrialCreate").equals(submit)) {
                // "-1" is the value getFeatures returns when nothing is checked, so creating a
                // trial with no features is sent as a cancel (action "3").
                if ("-1".equals(licensed_features)) {
                    postForm.addFieldValue("action", "3");
                    log_string = "Canceling trial because no features selected.";
                } else if (licensed_features.equals(strCurrentFeatures)) {
                    setRequestAlert(oRequest,
                            "Cancelling trial request because the new feature set "
                            + "is the same as the current feature set.");
                    doGet(oRequest, oResponse);
                    return;
                } else {
                    postForm.addFieldValue("action", "2");
                    postForm.addFieldValue("LicensedFeatures", licensed_features);
                    log_string = "Creating Trial for Features: \n\n"
                            + getFeaturesAsString(Feature.getSet(licensed_features),bundle);
                }
            } else if (bundle.getString("TrialCancel").equals(submit)) {
                log_string = "Cancelled Trial. Feature Set:\n\n"
                        + getFeaturesAsString(Feature.getSet(strCurrentFeatures),bundle);
                postForm.addFieldValue("action", "3");
            }

            try {
                // Each trial request carries a new nonce that getNonce has stored on the user
                // record.
                String strNonce = getNonce(currentUser);
                postForm.addFieldValue("nonce", strNonce);
                int result;
                if ((result = postForm.sendRequest()) == HttpURLConnection.HTTP_OK) {
                    // The host's reply replaces the cached account status whether or not it holds
                    // an error, and the next doGet reuses it for up to five minutes.
                    JSONObject objStatus = new JSONObject(postForm.getResponseBody());
                    if (objStatus.has("Error")) {
                        setRequestAlert(oRequest, objStatus.getString("Error"));
                        log.logObjectMessage(32775, -1,
                                "Result for: [" + log_string + "] was [" + objStatus.getString("Error") + "]");
                    } else {
                        // Write the call log and alert.
                        log.logObjectMessage(32775, -1, log_string);
                        setRequestAlert(oRequest, log_string);
                    }
                    synchronized (session) {
                        session.setAttribute("AccountStatus", objStatus);
                        session.setAttribute("StatusTime", System.currentTimeMillis());
                    }
                } else {
                    // On a non-OK reply nothing is cached, so the cleared status is fetched again
                    // when the page is redrawn.
                    log.logSystem("Request Form: " + postForm.toString()
                            + " Returned : " + result);
                    setRequestAlert(oRequest, "An error: " + result + " Was Returned.");
                }
            } catch (IOException ex) {
                log.logSystem("Creating or cancelling trial!", ex);
                setRequestAlert(oRequest, "Error Creating or Cancelling Trial: " + ex.toString());
                // After an I/O failure the "pwnonce" preference is cleared and saved; a failure to
                // save is only logged.
                currentUser.setUserPreference("pwnonce", null);
                try {
                    currentUser.saveUserPreferences();
                    currentUser.update();
                } catch (SQLException ex1) {
                    log.logSystem("Saving User Preferences", ex1);
                }
            } finally {
                if (postForm != null) {
                    postForm.disconnect();
                }
            }
            // Alerts set above through setRequestAlert are shown by doGet through getRequestAlert.
            doGet(oRequest, oResponse);
        }
    }

    public static String getFeatures(ParameterParser parameters) {
        // Joins the checked licensed_features ids with commas, so ids 3 and 7 give "3,7". When
        // none are checked it returns "-1", which doPost reads as "no features".
        StringBuilder sb = new StringBuilder(64);
        int[] arrIds = parameters.getIds("licensed_features");
        for (int arrId : arrIds) {
            sb.append(arrId).append(',');
        }
        if (sb.length() == 0) {
            sb.append("-1");
        } else {
            sb.setLength(sb.length() - 1); // Trim comma off end.
        }
        String licensed_features = sb.toString();
        return licensed_features;
    }

    /**
     * This method creates a new NONCE, (persists it to the user record)
     * and returns it, so an external site can verify the nonce 
     * for a site. The purpose is to allow the launch an external 
     * site form this site.
     * 
     * @param user the user to create and store the nonce for.
     * @return the new nonce.
     */
    private static String getNonce(User user) {
        // The nonce is returned even when saving the user record fails; that failure is only
        // logged.
        String nonce = user.createPWNonce();
        try {
            user.update();
        } catch (SQLException ex) {
            WebApp.log("Creating NONCE for login on account: " + user.toString());
        }
        return nonce;
    }

    private String getFeaturesAsString(Set<Feature> set, ResourceBundle bundle) {
        // Lists the localized names of the features, one per line, each followed by a newline, for
        // use in log and alert text.
        StringBuilder sb = new StringBuilder(1024);
        for (Feature f : set) {
            sb.append(bundle.getString("Feature."+f.toString())).append('\n');
        }
        return sb.toString();
    }

}
