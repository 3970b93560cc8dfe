/*
 * Builds a two-list picker: an available and a selected multi-select, with buttons that call page
 * scripts to move options between them and, optionally, to reorder the selected list. The chosen
 * values travel in a hidden input named after this element, so a form post reads one field instead
 * of the lists. Labels, arrows and the form name are kept as attributes, and toString assembles
 * everything. It renames the two lists from the element's name at that moment, so the name must be
 * set before rendering.
 */
package com.MilaTor.servlet;

/**
 * Various Javascript functions are required to use this class. Namely:<br>
 * function moverEvent(fromField, toField, direction, idHidden)<br>
 * function moveSelectedSave(fromField, direction, idHidden)<br>
 */
public class HTMLMover extends HTMLElement
{
	/**
	 * Left list; in toString its double-click is wired to press the move-right button.
	 */
	private HTMLSelectElement selAvailable = new HTMLSelectElement();
	private HTMLSelectElement selSelected = new HTMLSelectElement();
	/**
	 * When true, toString adds a fourth column with up and down controls for the selected list.
	 */
	private boolean bSort = false;

	public HTMLMover()
	{
		// Both lists allow multiple selection and show 8 rows by default; setSize always changes
		// both together.
		selAvailable.setMultiple(true);
		selSelected.setMultiple(true);
		setSize(8);
		
		// The class attribute is copied onto the table and both lists when toString runs.
		setAttribute("class", "Mover");
	}
	public HTMLSelectElement getAvailable()
	{ return selAvailable; }
	public HTMLSelectElement getSelected()
	{ return selSelected; }

    /**
     * Set the user agent of this request.
     * @param sUserAgent Browser identification.
     */
    public void setUserAgent(String sUserAgent)
    {
        super.setUserAgent(sUserAgent);
        // Both lists take the capabilities that super.setUserAgent just set, so their markup
        // targets the same browser as this element.
        getSelected().setBrowserCapabilities(getBrowserCapabilities());
        getAvailable().setBrowserCapabilities(getBrowserCapabilities());
    }	
	
    /**
     * Sets the label to be used for the available list.
     * @param s HTML formatted label.
     */
    public void setAvailableLabel(String s)
	{ setAttribute("AvailableLabel", s); }
	
    /**
     * Sets the label to be used for the selected list.
     */
    public void setSelectedLabel(String s)
	{ setAttribute("SelectedLabel", s); }
	
	public void setSize(int size)
	{
		selAvailable.setSize(size);
		selSelected.setSize(size);
	}
	
    /**
     * Indicates if buttons to reorder the selected list should be shown.
     * @param bSort True, the selected list can be reordered.
     */
    public void setSort(boolean bSort)
	{
		this.bSort = bSort;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer(1024);
        String hold, sClass;
        final String name = getName();
        

		sClass = getAttribute("class");
		
        // List names are rebuilt on each render from the current name, e.g. name roles gives
        // selAvailroles and selSelectedroles, and the button scripts refer to these names.
        getAvailable().setName("selAvail" + name);
        // Double-clicking an option clicks the matching arrow button, so it moves the same way a
        // button press would.
        getAvailable().addEvent("ondblclick", "btnMoverR" + name + ".click();");
        selAvailable.setAttribute("class", sClass);

        getSelected().setName("selSelected" + name);
        getSelected().addEvent("ondblclick", "btnMoverL" + name + ".click();");
        selSelected.setAttribute("class", sClass);

        sb.append("<table class=\"").append(sClass).append("\"><TR><TH><label for=").append(getAvailable().getID()).append('>');
        sb.append(getAttribute("AvailableLabel")).append("</label></th>");
        sb.append("<td>&nbsp;</td>");
        sb.append("<th><label for=").append(getSelected().getID()).append('>');
        sb.append(getAttribute("SelectedLabel")).append("</label></th>");
        // The extra header cell keeps the header row aligned with the reorder column added below.
        if (bSort) sb.append("<td>&nbsp;</td>");
        sb.append("</tr>");
        sb.append("<tr><td>").append(getAvailable().toString()).append("</td><td style=\"vertical-align: middle;\">");
        sb.append("<input name=\"btnMoverR").append(name);
        sb.append("\" type=button value=\" > \" onclick=\"moverEvent(");
        sb.append(getAvailable().getName()).append(',').append(getSelected().getName());
        // The right button passes direction 1 and the left button passes -1, each with both list
        // names and this element's name for the hidden field.
        sb.append(",").append("1,").append(name).append(");\"><br><br>");
        sb.append("<input name=\"btnMoverL").append(name).append("\" type=button value=\" < \" ");
        sb.append("onclick=\"moverEvent(").append(getAvailable().getName()).append(',');
        sb.append(getSelected().getName()).append(",").append("-1,").append(name).append(");\">");
        sb.append("</td>");
        sb.append("<td>").append(getSelected().toString());
        // The hidden input starts with the selected list's values, HTML-encoded. getEvents appends
        // this element's events inside the still-open tag, so they become attributes of the hidden
        // input.
        sb.append("<input id=\"IDH").append(name).append("\" type=hidden name=\"").append(name).append("\" value=\"");
        htmlEncode(getSelected().getValues(), sb).append('"');
        getEvents(sb);
        sb.append("></td>");

        if (bSort)
        {
            hold = getAttribute("DownArrow");
            String sUp = getAttribute("UpArrow");

            // Only DownArrow decides the style. Without it, text buttons with up and down triangle
            // characters are used. With it, images from UpArrow and DownArrow are used instead.
            if (hold == null)
            {
                sb.append("<td style=\"vertical-align: middle;\"><input type=button name=\"btnMoverU").append(name);
                sb.append("\" VALUE=\" \u25b2 \" onclick=\"moveSelectedSave(").append(getSelected().getName());
                sb.append(",").append("1," + name + ");\">");
                sb.append("<br><br>");
                sb.append("<input type=button name=\"btnMoverD").append(name);
                sb.append("\" value=\" \u25bc \" onclick=\"moveSelectedSave(").append(getSelected().getName());
                sb.append(",").append("-1," + name + ");\"></td>");
            }
            else
            {
                String sForm = getAttribute("FormName");
                // The image version qualifies the list and hidden field with the form name, e.g.
                // FormName f gives document.f.selSelectedroles.
                sb.append("<td style=\"vertical-align: middle;\"><img src=\"").append(sUp).append("\" onclick=\"moveSelectedSave(document.").append(sForm).append('.');
                sb.append(getSelected().getName()).append(",").append("1,document." + sForm + '.' + name + ");\">");
                sb.append("<br><br>");
                sb.append("<img src=\"").append(hold).append("\" onclick=\"moveSelectedSave(document.").append(sForm).append('.');
                sb.append(getSelected().getName()).append(",").append("-1,document." + sForm + '.' + name + ");\"></td>");
            }
        }

        sb.append("</tr></table>");

        return sb.toString();
    }

}
