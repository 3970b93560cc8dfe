/*
 * Renders and saves the item style settings. doGet checks the user and the tok_ManageItemStyles
 * right, then writes a form with one row per style, numbered 1 to MaxItemStyles. Each row's inputs
 * are named "txt" plus an attribute literal plus the style number. doPost reads those same names
 * back, rebuilds the Properties from WebApp.getStyleProperties() after clearing it, calls
 * WebApp.saveStyleProperties(), sets the SAVE_STATUS request attribute and ends by calling doGet.
 * The redrawn page therefore shows the stored values and a save message, and the field names in
 * both methods must stay in step.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.StyleHelper;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Manages the item styles: the number of styles and, for each style,
 * its name, colors, font, decoration and display.
 */
public class StyleSetup extends CalServlet {
    /**
     * Passes an empty default, so a missing key gives an empty input value instead of null.
     */
    private static String getStyleComponentValue(Properties props, int iStyle, int iAttr)
    {
    return getStyleComponentValue(props,iStyle,iAttr,"");
    }

    private static String getStyleComponentValue(Properties props, int iStyle, int iAttr, String sDefault)
    {
    // The key is the attribute literal followed by the style number, so attribute 0 of style 3 is
    // StyleLiterals[0] + "3".
    return props.getProperty(StyleHelper.StyleLiterals[iAttr] + iStyle, sDefault);
    }

    /**
     * Escapes the five HTML-significant characters so that any stored value can sit inside a
     * double-quoted VALUE attribute without ending it early.
     */
    private static String attrEncode(String s)
    {
        // String.valueOf keeps a missing property from throwing, but a null argument comes out as
        // the text null.
        String sIn = String.valueOf(s);
        // The extra 16 characters leave room for entity expansion, since each escaped character
        // grows to between four and six characters.
        StringBuilder sbOut = new StringBuilder(sIn.length() + 16);
        for (int i = 0; i < sIn.length(); i++) {
            char c = sIn.charAt(i);
            switch (c) {
                case '&': sbOut.append("&amp;"); break;
                case '<': sbOut.append("&lt;"); break;
                case '>': sbOut.append("&gt;"); break;
                case '"': sbOut.append("&quot;"); break;
                case '\'': sbOut.append("&#39;"); break;
                default: sbOut.append(c);
            }
        }
        return sbOut.toString();
    }
    private static void getDecorationDropDown(Properties props, int i, StringBuffer sb)
    {
// With no stored value, the selection falls back to the text of StyleLiterals[4] itself.
String sValue=getStyleComponentValue(props,i,4,StyleHelper.StyleLiterals[4]);
        DropdownMaker dm=new DropdownMaker();
    // The name must match the "txt" + literal + number lookup in doPost, or the choice is not
    // saved.
    dm.setName("txt" + StyleHelper.StyleLiterals[4]+i);
dm.addOptions(StyleHelper.DecorationLiterals);
 dm.setCurrentValue(sValue);


sb.append(dm.toString());
    }
    private static void getBlockDropDown(Properties props, int i, StringBuffer sb)
    {
        // Defaults to "inline" because doPost never stores "inline"; a missing display key
        // therefore shows as inline.
        String sValue=getStyleComponentValue(props,i,5,"inline");
        DropdownMaker dm=new DropdownMaker();
    dm.setName("txt" + StyleHelper.StyleLiterals[5]+i);
dm.addOptions(StyleHelper.DisplayLiterals);
 dm.setCurrentValue(sValue);


sb.append(dm.toString());
    }

    @Override
    public void doGet(HttpServletRequest req,
                      HttpServletResponse resp) throws IOException {
         // A null user means the request is not served, so nothing is written.
         User oUser = getUser(req, resp);

        if (oUser == null) {
        return;
        }

        // Without the tok_ManageItemStyles right the method returns before any output.
        if (!oUser.checkSystemSecurity("tok_ManageItemStyles"))
        {
        return;
        }

        Properties props=WebApp.getStyleProperties();

        Locale loc = getNegotiatedLocale(req);
        ResourceBundle rb = getResourceBundle(loc);
        PrintWriter pw = getPrintWriter(req, resp);

        String[] sStyles=WebApp.getStylesArray();

        StringBuffer sb=new StringBuffer(8192);
        setContentType(resp);
        setNoCache(resp);
        // The onload handler registers frmStyles for change tracking and passes it the localized
        // warning text.
        pw.println(getHtml5Tag(rb.getLocale().getLanguage())
        + getHeadBlock(rb.getString("StyleSetup"), getDijitCSS())
           + getBodyTag("plain", "onload=\"registerChangeHandler(document.frmStyles,'" + rb.getString("FormNavWarning") + "');\""));
        pw.println(getDijitScriptAMD(loc));

        pw.println(getInternalHeader(loc,rb));



        pw.println("<BR><BR>");
        pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
        pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");

pw.println("<SCRIPT SRC=\"scripts/5.0.1/tigraPicker.js\" TYPE=\"text/javascript\"></SCRIPT>");

        pw.println("<SCRIPT type=\"text/javascript\">");
        // tBG and tFG hold the two inputs from the last ShowPicker call, so that changeColors
        // knows where to write.
        pw.println("var tBG,tFG;");
        // Keeps only hex digits after lowercasing, so "#FF00aa" becomes "ff00aa" before it goes
        // into the picker URL.
        pw.println("function digitsOnly(s){");

        pw.println("var c,sCln,i;");
        pw.println("s=s.toLowerCase();");
        pw.println("sCln='';");
        pw.println("for (i=0; i < s.length; i++)");
        pw.println("{");
        pw.println("c=s.charAt(i);");
        pw.println("if ((c>='0' && c<='9') || (c>='a' && c<='f')) sCln+=c;");
        pw.println("}");
        pw.println("return sCln;");
        pw.println("}");

        pw.println("function ShowPicker(txtBG,txtFG)");
        pw.println("{");
        // The timestamp in the window name makes each call open a new window instead of reusing
        // one.
        pw.println("tBG=txtBG; tFG=txtFG;");        pw.println("window.open(\"ColorPicker.html?FGColor=\"+digitsOnly(txtFG.value)+\"&BGColor=\"+digitsOnly(txtBG.value),\"ColorPickerWin_\"+(new Date().getTime()),\"status=no,location=no,menubar=no,toolbar=no,width=600,height=250,left=\"+getPopLeft(600)+\",top=\"+getPopTop(250));");





        pw.println("}");

        // Relies on ShowPicker having run first; otherwise tBG and tFG are undefined.
        pw.println("function changeColors(sBG,sFG)");
        pw.println("{");
        pw.println("tBG.value=sBG;");
        pw.println("tFG.value=sFG;");
        pw.println("}");
        pw.println("function setColor(divName,sColor,sBackground) {");
        pw.println("var div;");
        pw.println("div=document.getElementById(divName);");
		pw.println("div.style.color=sColor;");
        pw.println("div.style.backgroundColor=sBackground;");
        pw.println("}");

        pw.println("</SCRIPT>");
        pw.println("<FORM NAME=frmStyles ACTION=\"StyleSetup.html\" METHOD=POST>");
        pw.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + rb.getString("StyleSetup")
                + "<DIV Class=IconContainer>" + CSSIcons.getIcon("save", "document.getElementById('IDbtnSaveChanges').click();", rb.getString("Save"))
                + getCssHelpLink("ItemStyleSetup.htm", CSSIcons.ICONSIZE_NORMAL, rb)
                + "</DIV></TH></TR>"

                + "<TR><TD>");

        // A missing MaxItemStyles gives 0 rows, and a stored value that is not a number makes
        // parseInt throw.
        int iMaxStyles=Integer.parseInt(props.getProperty("MaxItemStyles","0"));

        pw.println("<TABLE CLASS=WrappedForm><TR><TH SCOPE=ROW><LABEL FOR=\"idMaxItemStyles\">" + rb.getString("NumItemStyles")
                   + "</LABEL></TH><TD><INPUT ID=idMaxItemStyles SIZE=4 TYPE=TEXT Name=\"txtMaxItemStyles\" Value=\"" + iMaxStyles
                   + "\"></TD></TR></TABLE>");

        pw.println("<TABLE>");
        pw.println("<TR><TH SCOPE=COL>"
                   + rb.getString("StyleID")
                   + "</TH><TH SCOPE=COL>"
                   + rb.getString("StyleName")
                   + "</TH><TH SCOPE=COL>"
                   + rb.getString("BackgroundColor")
                   + "</TH><TH SCOPE=COL>"
                   + rb.getString("TextColor")
                   + "</TH><TH SCOPE=COL>"
                   + rb.getString("FontFamily")
                   + "</TH><TH SCOPE=COL>"
                   + rb.getString("FontSize")
                   + "</TH><TH SCOPE=COL>"
                   + rb.getString("Decoration")
                   + "</TH><TH SCOPE=COL>"
                   + rb.getString("Display")
                   + "</TH></TR>");

        // Styles are numbered from 1, and sStyles is indexed by style number, so it needs at least
        // iMaxStyles+1 entries. A null array skips every row.
        for (int i=1;sStyles!=null && i<=iMaxStyles;i++) {
        sb.append("<TR>");
            // The sStyles entry is written unescaped inside the SPAN tag after a space, so it acts
            // as attribute text for the sample.
            sb.append("<TD><SPAN ID=SampleStyle")
                    .append(i)
                    .append(' ')

            .append(sStyles[i]).append(">Style ").append(i).append("</SPAN></TD><TD>");
            // style name
            sb.append("<INPUT SIZE=10 TYPE=Text Name=\"txtStyleName")
            .append(i)
            .append("\" VALUE=\"")
            .append(attrEncode(props.getProperty("Name" + i)))
            .append("\">")
            .append("</TD>")
            ;

            // background color
            sb.append("<TD>")
                    .append("<INPUT TYPE=TEXT SIZE=10 Name=\"txt")
                    .append(StyleHelper.StyleLiterals[0])
                    .append(i)
                    .append("\" Value=\"")
                    .append(attrEncode(getStyleComponentValue(props,i,0)))
                    .append("\"> ")
                    .append(CSSIcons.getIcon("palette",

                                             "TCP.popup(document.forms['frmStyles'].elements['txt" + StyleHelper.StyleLiterals[0]+i + "']);",
                                             rb.getString("ColorPicker"),"CSSIconSmall"))
                    .append("</TD>")
            ;

            // text color
            sb.append("<TD><INPUT TYPE=TEXT SIZE=10 Name=\"txt")
                    .append(StyleHelper.StyleLiterals[1])
                    .append(i)
                    .append("\" Value=\"")
                    .append(attrEncode(getStyleComponentValue(props,i,1)))
                    .append("\"> ")

                     .append(CSSIcons.getIcon("palette",

                                              "TCP.popup(document.forms['frmStyles'].elements['txt" + StyleHelper.StyleLiterals[1]+i + "']);",

                                             rb.getString("ColorPicker"),"CSSIconSmall"))

                    .append("</TD>")
            ;

            // font family
            sb.append("<TD><INPUT TYPE=TEXT SIZE=20 Name=\"txt")
                    .append(StyleHelper.StyleLiterals[2])
                    .append(i)
                    .append("\" Value=\"")
                    .append(attrEncode(getStyleComponentValue(props,i,2)))
                    .append("\"></TD>")
            ;

    // font size
    sb.append("<TD><INPUT TYPE=TEXT SIZE=6 Name=\"txt")
    .append(StyleHelper.StyleLiterals[3])
    .append(i)
    .append("\" Value=\"")
    .append(attrEncode(getStyleComponentValue(props,i,3)))
    .append("\"></TD>")
    ;



    // Both dropdown helpers append to the same buffer, so the cells stay in header order.
    sb.append("<TD>");
    getDecorationDropDown(props,i,sb);
    sb.append("</TD>");
    sb.append("<TD>");
    getBlockDropDown(props,i,sb);
    sb.append("</TD>");

    sb.append("</TR>\n");

        } //i

        // All rows are built in the buffer first and written in one call.
        pw.println(sb.toString());
    pw.println("</TABLE>");

    pw.println("</TD></TR>");
    pw.println("<TR><TH Class=Controls>");
    pw.println( "<INPUT ID=IDbtnSaveChanges TYPE=SUBMIT name=\"btnSubmit\"  ACCESSKEY=\"" + rb.getString("SaveAccessKey")
                + "\" Value=\"" + rb.getString("SaveChanges") + "\">" );
    pw.println("</TH></TR>");
    
    String sSiteHelp=getSiteHelp(req,loc);

    // The help row appears only when site help text is non-empty.
    if (sSiteHelp!=null&& sSiteHelp.length()>0)
    {
        pw.println("<TR><TD>" + sSiteHelp + "</TD></TR>");

    }
    pw.println("</TABLE>");

    pw.println("</FORM>");
     pw.println(UserMenu.getMenuJS(req.getSession(), rb, oUser));
        // Only a POST shows a save message, since doPost ends by calling doGet; StyleSaveFailed is
        // passed as the localized failure text.
        if (isPostRequest(req))
            pw.println( getSaveMsg(req, rb.getString("StyleSaveFailed")));
pw.println("</BODY></HTML>");
pw.close();

    }

public void doPost(HttpServletRequest req,
                       HttpServletResponse resp) throws IOException {
       User oUser = getUser(req, resp);
        if (oUser == null)

            return;

        if (!oUser.checkSystemSecurity("tok_ManageItemStyles"))

            return;

        // Parameters are decoded as UTF-8, so non-ASCII style names survive.
        ParameterParser pm = new ParameterParser(req,"UTF-8");

        Locale loc = getNegotiatedLocale(req);
        ResourceBundle rb = getResourceBundle(loc);



        // The button value is compared with the localized SaveChanges text. Any other POST saves
        // nothing and only redraws the page.
        if (pm.parameterEquals("btnSubmit",rb.getString("SaveChanges"))) {


        String sMaxItemStyles=pm.getParameter("txtMaxItemStyles");

        Properties p=WebApp.getStyleProperties();
        // A missing count field is treated as zero styles.
        if (sMaxItemStyles==null)
        sMaxItemStyles="0";

        int MaxItemStyles=0;

        try {
        // Clamps to 0 through 100, so "250" becomes 100 and "-3" becomes 0. Text that is not a
        // number jumps to the catch block, which reports failure and redraws without touching the
        // properties.
        MaxItemStyles=Math.min(Math.max(0,Integer.parseInt(sMaxItemStyles)),100);
        } //try
        catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            req.setAttribute("SAVE_STATUS", rb.getString("StyleSaveFailed"));
            doGet(req,resp);
            return;
        } //catch

        // Stores the clamped number, not the raw input.
        sMaxItemStyles=Integer.toString(MaxItemStyles);

        // Clearing drops every old key, including those of styles above the new count. Cutting the
        // count from 10 to 5 discards styles 6 to 10.
        p.clear();

        p.put("MaxItemStyles",sMaxItemStyles);

        for (int i=1;i<=MaxItemStyles;i++) {
        String s=pm.getParameter("txtStyleName" + i);
        // A missing name field becomes "Style " followed by the number, so every kept style has a
        // Name key.
        if (s==null)
        s="Style " + i;

        p.put("Name" + i,s);

            // Walks every attribute literal. A missing field removes the key, which is already
            // absent after the clear.
            for (int k=0;k<StyleHelper.StyleLiterals.length;k++) {
                String sName=StyleHelper.StyleLiterals[k]+ i;
                String sValue=pm.getParameter("txt" + sName);
                if (sValue==null)

                p.remove(sName);

                else {
                    // Trimming makes a blank entry count as empty, so it is removed and doGet
                    // shows its default.
                    sValue=sValue.trim();

switch (k)
{

// display: "inline" is the default and is not stored
case 5:

// Storing nothing for "inline" matches the "inline" default used by getBlockDropDown.
if ("inline".equals(sValue))
sValue="";
break;

} //sw

                // Only non-empty values are stored, which keeps the properties free of blank keys.
                if (sValue.length()>0)
                    p.setProperty(sName,sValue);

                else
                    p.remove(sName);

                }
            }//k
        } // i

       Logger lg=new Logger(oUser,rb);

       // Sets SAVE_STATUS to "OK" or to the failure text according to the save result, and logs
       // the outcome either way.
       if (WebApp.saveStyleProperties())
        {
            req.setAttribute("SAVE_STATUS", "OK");
            lg.logLocal("{0} : {1}",new Object[]{ rb.getString("StyleSetup"), rb.getString("SaveOK")});

        } //if

        else
        {
            req.setAttribute("SAVE_STATUS", rb.getString("StyleSaveFailed"));
            lg.logLocal("{0} : {1}",new Object[]{ rb.getString("StyleSetup"), rb.getString("StyleSaveFailed")});

        }


    } //if btnSubmit

    // Every POST ends here and redraws the page, whether or not it was a save.
    doGet(req,resp);

    } //dopost
}
