package com.milator.cdaily.support.misc;

import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.BaseServlet;
import com.MilaTor.servlet.SelectOption;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcegroup;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds a mover widget to select multiple resources. When rendered
 * adaptively the resources are rendered as a Check Box list with the groups as
 * Data List headers.
 */
public class ResourceMover extends AdaptiveMover {
	private ResourceBundle rb;
	private boolean forceAdaptive;
	private boolean isAdaptive;

	/**
	 * Get instantiated instance of ResourceList
	 * 
	 * @param r HTTP servlet request
	 * @param vResources list of resources to display
	 * @param i calitem to edit
	 * @param vUsedTypes list of used types
	 * @param rb resource bundle
	 * @param nUserId ID of logged on user
	 * @return a new item to add all the resource objects to
	 */
	public static ResourceMover getMover(HttpServletRequest r, List<resource> vResources,
			calitem i, List<resourcetype> vUsedTypes, ResourceBundle rb, int nUserId) {
		int nMaxResources =  Math.max(WebApp.getLicensingModel().getMaxResources(), 10);
		ResourceMover mover = new ResourceMover();
		
		if (r != null)
			mover.setUserAgent(r.getHeader("User-Agent"));

		if (vResources == null)
			vResources = resource.getItemsUserCanUseSorted(nUserId);

		// Set up the mover.
		mover.setName("resource_list");
		mover.setSize(10);
		mover.setAvailableItemsLabel(rb.getString("AvailableResources"));
		mover.setSelectedItemsLabel(rb.getString("SelectedResources"));
		mover.setResourceBundle(rb);
		if (WebApp.isFeatureEnabled(Feature.RESOURCE_ATTRIBUTES))
			mover.forceNoOptionGroups();

		// Now populate groups
		List<resourcegroup> vGroups = resourcegroup.getItemsUserCanUse(nUserId);
		
		mover.setGroupLabel(rb.getString("ResourceGroup"));
		vGroups.forEach((g) -> mover.addAvailableItem("RG_"+g.resourcegroup_id, g.group_name));
		
		Iterator<resourcetype> vRes = resourcetype.getItemsUserCanUse(nUserId).iterator();
		List<resource> vAllResources = resource.getItems();

		Map<Integer, calitemresource> mAssignedResources = new HashMap<Integer, calitemresource>();
		i.getResources().forEach((cir) -> mAssignedResources.put(cir.resource_id, cir));
		Set<resource> vCurrentResources = new HashSet<resource>(vResources);

		int nNumberOfItems = 0;
		while (vRes.hasNext() && nNumberOfItems <= nMaxResources) {
			resourcetype rt = vRes.next();
			boolean bUsedGroup = false;

			mover.setGroupLabel(rt.type_description);
			for (resource r1 : vAllResources) {
				SelectOption o = null;

				if (r1.resource_type_id == rt.resource_type_id) {
					Integer nResId = r1.resource_id;
					if (mAssignedResources.containsKey(nResId)) {
						nNumberOfItems++;
						bUsedGroup = true;
						o = mover.addSelectedItem(r1, null, !vCurrentResources.contains(r1));
						calitemresource cir = (calitemresource) mAssignedResources.get(nResId);
						if (cir.qty_used > 1)
							o.label += " (" + Integer.toString(cir.qty_used) + "/"
									+ Integer.toString(r1.qty_oh) + ")";
						o.addCustomAttribute("qty-used", Integer.toString(cir.qty_used));
						if (cir.approved == 0)
							o.setClass("UnapprovedResource");
					} else if (vCurrentResources.contains(r1)) {
						bUsedGroup = true;
						o = mover.addAvailableItem(r1);
						// Disable it because number exceeded
						if (++nNumberOfItems > nMaxResources)
							o.setDisabled(true);
					}
					if (o != null)	{
						// Stash away the original item label.
						o.addCustomAttribute("original-label", BaseServlet.htmlEncode(r1.resource_name, new StringBuilder()).toString());
						o.addCustomAttribute("qty-oh",Integer.toString(r1.qty_oh));
					}

				}
			}
			if (bUsedGroup && vUsedTypes != null)
				vUsedTypes.add(rt);
		}
		return mover;
	}

	/**
	 * Build the mover
	 * 
	 * @return HTML for the mover field
	 */
	@Override
	public String toString() { //NOSONAR
		StringBuilder sb = new StringBuilder(1024);

		isAdaptive = forceAdaptive || !getBrowserCapabilities().supportsMultiRow();
		if (isAdaptive && super.noAdaptive)
			isAdaptive=false;
		if (isAdaptive)
			renderCheckboxList(sb);
		else			
			renderMultiRowMover(sb);
		return sb.toString();
	}


	/**
	 * Build HTML for check box list rendering
	 * @param sb StringBuilder to render output to
	 */
	private void renderCheckboxList(StringBuilder sb) {
		String sClass = super.getAttribute("class");
		Set<String> vGroups = new TreeSet<String>();
		List<List<SelectOption>> vAll = new ArrayList<List<SelectOption>>();
		vAll.add(super.selectedItems);
		vAll.add(super.availableItems);

		// Get list of Groups used
		for (List<SelectOption> vWorking : vAll)
			for (SelectOption o : vWorking)
				if (o.groupLabel != null)
					if (!vGroups.contains(o.groupLabel))
						vGroups.add(o.groupLabel);

		sb.append("<input type=\"hidden\" id=\"IDH").append(getName()).append("\" name=\"")
				.append(getName()).append("\" value=\"\">\n").append("<dl");
		if (sClass != null)
			sb.append(" class=\"").append(sClass).append("\" ");
		if (super.getStyle() != null)
			sb.append(" style=\"").append(super.getStyle()).append("\" ");
		sb.append('>');
		for (String sGroup : vGroups) {
			sb.append("\n<dt>");
			BaseServlet.htmlEncode(sGroup, sb);
			sb.append("</dt>\n<dd>\n");
			StringBuilder sbResource = new StringBuilder(256);
			int nIndex = 0;
			for (List<SelectOption> vWorking : vAll) {
				for (SelectOption o : vWorking)
					if (sGroup.equals(o.groupLabel))
						getResource(o, nIndex == 0, rb, sbResource);
				nIndex++;
			}
			sb.append(sbResource).append("\n</dd>");
		}
		sb.append("\n</dl>\n");

	}

	private static StringBuilder getResource(SelectOption o, boolean bSelected,
			ResourceBundle rb, StringBuilder sb) {
		o.label = o.getAttribute("data-original-label", o.label);
		if (sb.length() > 0)
			sb.append("<br>\n");
		sb.append("<label><input class=\"ResourceCheckbox\" type=\"checkbox\" name=\"chkResource\" value=\"")
				.append(o.value).append("\" ");
		o.getAttributesAsString(sb);
		if (bSelected)
			sb.append(" checked");
		sb.append("> ");
		BaseServlet.htmlEncode(o.label, sb); // Encode it
		String sQtyOh =o.getAttribute("data-qty-oh","1");
		if (!"1".equals(sQtyOh))
			sb.append(" (").append(sQtyOh).append(')');
		sb.append("</label>\n");
		
		// This part makes it possible to set the quantity
		if (!"1".equals(sQtyOh)) {
			sb.append("<label class=\"ResourceQuantity");
			if (!bSelected)
				sb.append(" Unselected");
			sb.append("\" id = \"IDlblResourceQuantity").append(o.value).append("\">").append(rb.getString("QtyUsed"));
			sb.append(" <input type=\"number\" min=\"1\" max=\"").append(sQtyOh).append("\" step=\"1\" name=\"qtyResource");
			sb.append(o.value).append("\" id=\"IDqtyResource").append(o.value).append('"');
			sb.append(" value=\"").append(o.getAttribute("data-qty-used", "1")).append("\"></label>\n");
		}
		
		return sb;
}


	/**
	 * Set the resource bundle for this object
	 * @param rsBundle resource bundle to use
	 */
	public void setResourceBundle(ResourceBundle rsBundle) {
		rb = rsBundle;
	}
	
	public void setForceAdaptive(boolean forceAdaptive) {
		this.forceAdaptive = forceAdaptive;
	}

	/**
	 * @return true if previous rendering for this object was adaptive or adaptive rendering is forced.
	 */
	public boolean wasAdaptive() {
		return isAdaptive || forceAdaptive;
	}
}
