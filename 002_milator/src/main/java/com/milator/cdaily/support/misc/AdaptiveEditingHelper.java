package com.milator.cdaily.support.misc;

import com.milator.cdaily.business.UserMetaData;
import com.milator.cdaily.business.calitem;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to help the UI determine whether sections of the edit item
 * page should be open or closed by default. It looks at the values of other
 * events created with the same entrycontent ID.
 * 
 */
public class AdaptiveEditingHelper implements Serializable {
	public static final long serialVersionUID = 2L;
	private final static boolean DEBUG = false;

	private final static String[] sampleFields = { "add_info_url", "contact_name", "contact_info",
			"location_id", "long_description" };
	private final double pctThreshold;
	private int sampleCount;
	private int descriptionCount;
	private int resourceCount;
	private HelperSample sampleValues[];

	// The class hash code and equality are based only on the calendar item ID.
	private static class HelperSample implements Serializable {
		public static final long serialVersionUID = 2L;
		public final int cal_item_id;
		public final boolean hasLongDescription;
		public final boolean hasResources;

		private final Map<String, Object> fieldValues;

		HelperSample(calitem i) {
			super();
			cal_item_id = i.cal_item_id;
			hasLongDescription = i.long_description != null;
			hasResources = !i.getResources().isEmpty();
			fieldValues = new HashMap<String, Object>();
			for (String fldName : sampleFields)
				try {
					Field fld = calitem.class.getField(fldName);
					fieldValues.put(fldName, fld.get(i));
				} catch (IllegalAccessException e) {
				} catch (NoSuchFieldException e) {
					System.out.println(e.toString());
				}
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof HelperSample)
				return cal_item_id == ((HelperSample) obj).cal_item_id;
			else
				return false;
		}

		@Override
		public int hashCode() {
			return cal_item_id;
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder(128);
			buf.append("CalItemID=").append(cal_item_id).append(", hasLongDescription=")
					.append(hasLongDescription).append(", hasResources=").append(hasResources);
			for (String fldName : sampleFields)
				buf.append(", ").append(fldName).append('=').append(fieldValues.get(fldName));
			return buf.toString();
		}

		public Object getFieldValue(final String fieldName) {
			return fieldValues.get(fieldName);
		}
	}

	/**
	 * @param pctThreshold 0 (always expand) to 1 (expand only when every sample has the section)
	 * @param sampleCapacity Maximum samples to retain
	 */
	public AdaptiveEditingHelper(double pctThreshold, int sampleCapacity) {
		this.pctThreshold = pctThreshold;
		sampleValues = new HelperSample[sampleCapacity];
	}

	/**
	 * Replace an existing sample
	 * @param p Position of existing sample
	 * @param newval New sample value
	 */
	private void replaceSample(int p, HelperSample newval) {
		// Replace sample
		HelperSample old = sampleValues[p];
		if (old.hasLongDescription)
			descriptionCount--;
		if (old.hasResources)
			resourceCount--;
		if (p == sampleValues.length - 1)
			sampleValues[sampleValues.length - 1] = newval;
		else {
			System.arraycopy(sampleValues, p + 1, sampleValues, p, sampleValues.length - 1 - p);
			// Just in case sample values are empty
			boolean set = false;
			for (int i = 0; i < sampleValues.length; i++)
				if (sampleValues[i] == null) {
					sampleValues[i] = newval;
					set = true;
					break;
				}
			if (!set)
				sampleValues[sampleValues.length - 1] = newval;
		}
	}

	private void addSample(HelperSample newval) {
		boolean inserted = false;
		// insert position
		for (int insPoint = 0; insPoint < sampleValues.length; insPoint++)
			if (sampleValues[insPoint] == null) {
				sampleValues[insPoint] = newval;
				inserted = true;
				sampleCount++;
				break;
			} else if (newval.equals(sampleValues[insPoint])) {
				replaceSample(insPoint, newval);
				inserted = true;
				break;
			}
		// handle insert at the end
		if (!inserted) {
			sampleCount++;
			// slide down existing elements
			System.arraycopy(sampleValues, 1, sampleValues, 0, sampleValues.length - 1);
			sampleValues[sampleValues.length - 1] = newval;
		}

		if (newval.hasLongDescription)
			descriptionCount++;
		if (newval.hasResources)
			resourceCount++;
	}

	/**
	 * Update information about an event
	 * @param i Event to summarize
	 */
	public void addEventInfo(calitem i) {
		addSample(new HelperSample(i));
	}

	/**
	 * Update item fields to be like historical sample values
	 * @param i Item to update
	 */
	public void setFieldsFromHistory(calitem i) {
		for (String fldName : sampleFields) {
			Object newVal = null;
			if (sampleValues[0] != null
					&& (newVal = sampleValues[0].getFieldValue(fldName)) != null) {
				boolean allMatch = true;
				for (int n = 1; n < sampleValues.length; n++)
					allMatch &= sampleValues[n] != null
							&& newVal.equals(sampleValues[n].getFieldValue(fldName));
				if (allMatch)
					try {
						Field fld = calitem.class.getField(fldName);
						fld.set(i, newVal);
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
						System.out.println(e.toString());
					} catch (NoSuchFieldException e) {
					}
			}
		}
	}

	/**
	 * Compute whether the resources section should be expanded based on history
	 * 
	 * @return true if it's best to expand the resources section
	 */
	public boolean expandResources() {
		// Always expand if we don't have history
		if (sampleCount == 0)
			return true;
		else
			return (double) resourceCount / sampleCount >= pctThreshold;
	}

	/**
	 * Compute whether the long description section should be expanded based on
	 * history
	 * 
	 * @return true if it's best to expand the long description section
	 */
	public boolean expandLongDescription() {
		// Always expand if we don't have history
		if (sampleCount == 0)
			return true;
		else
			return (double) descriptionCount / sampleCount >= pctThreshold;
	}

	/**
	 * @return Number of events sampled by this object
	 */
	public int getSampleCount() {
		return sampleCount;
	}

	public static AdaptiveEditingHelper getEditingHelper(int entryContentID) {
		AdaptiveEditingHelper aeh = (AdaptiveEditingHelper) UserMetaData.getEntryContentObject(entryContentID,
				UserMetaData.MetaDataType.PREFERENCE,
				AdaptiveEditingHelper.class.getName());
		if (aeh == null) 
			aeh = new AdaptiveEditingHelper(.32, 3);
		return aeh;
	}
	
	public static void saveEditingHelper(int entryContentID, AdaptiveEditingHelper helper) {
		UserMetaData.setEntryContent(entryContentID, UserMetaData.MetaDataType.PREFERENCE, AdaptiveEditingHelper.class.getName(),helper);
	}

}
