package com.milator.cdaily.support;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.numeric.IntegerKeyObject;
import com.milator.cdaily.business.RecurrenceInstances;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcetype;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * PivotGenerator will take a look at a set of calitem and generate an HTML
 * table for them.
 * Steps to use:
 *  SaneDate(s) set - date of the earliest and latest day to include
 *  events set must be provided
 *  pivot rules set (rows, columns, data)
 *  ResourceBundle - should be set to the locale for the report
 * then:
 *  generatePivot() - does all the work
 */
public class PivotGenerator {

	/** PivotChoices has elements corresponding to the fields and is used to generate the displays. The elements of the second dimension are as follows:
	 * <ol start="0">
	 * <li>(String) Resource bundle key for the display text.
	 * <li>(String) Database column name - null if there isn't one.
	 * <li>(String) Summary label key in the ResourceBundle - different for DURATION and EVENTS
	 * </ol>
	 *
	 */
	public static final String[][] PivotChoices = {
		{"Calendars", "", "NumberUnique"},
		{"ContactName", "", "NumberUnique"},
		{"Duration", null, "SomethingHours"},
		{"Events",  null, "CountOf"},
		{"ItemTypes", "", "NumberUnique"},
		{"EventOwners", "", "NumberUnique"},
		{"Resources", "", "NumberUnique"},
		{"ResourceTypes", "", "NumberUnique"},
	};
	public static final int
		OPTION_CALENDAR=0,
		OPTION_CONTACTNAME=1,
		OPTION_DURATION = 2,
		OPTION_EVENT = 3,
		OPTION_EVENTTYPE = 4,
		OPTION_OWNER = 5,
		OPTION_RESOURCE = 6,
		OPTION_RESOURCETYPE = 7,
		OPTION_NA=-1;
	// These choices are for selecting the options from the UI.
	// there should be one entry for every entry in PivotChoices.

	private int // these are indicies into the PivotChoices[] array.
		pivotRow=0,
		pivotColumn=OPTION_NA,
		pivotData=OPTION_DURATION;
	private java.util.List<calitem> lstEvents=null;
	private SaneDate sdStart,sdEnd;
	private User oUser;
	private PivotElement peHead=null;
	private java.util.TimeZone tz;
	private java.util.ResourceBundle rb;
	private java.util.Locale lc;
	private java.util.Map<Integer, java.util.Map> mCaches;

	/**
	 * An element of a pivot table. The root of a tree started with the Head.
	 */
	public class PivotElement {
		public String sKey;
		public int PivotOn;
		public java.util.List<RecurrenceInstances> lstRecurrences;
		/**
		 * The child elements of this one. In general, this is empty until generateChildren is called.
		 */
		public java.util.Map<String, PivotElement> childElements;
		public PivotElement peParent;
		/**
		 * Creates a pivot element
		 *
		 * @param pivotKey The key for the pivot. this will be used in the hash and be output in the report.
		 * @param parent The parent pivot element
		 * @param option The option value that created this one.
		 */
		public PivotElement(String pivotKey, PivotElement parent, int option) {
			sKey = pivotKey;
			peParent = parent;
			PivotOn=option;
			lstRecurrences = new ArrayList<>();
			childElements = new HashMap<>();
		}

		/**
		 * <p>Takes a calitem and adds it both to the childElements and to the correct
		 * childElement's lstRecurrences.</p>
		 *
		 * @param key The child's key
		 * @param item The item
		 * @param option The option id that generated this one. This is just passed to the PivotElement constructor.
		 */
		public void addChildInstance(String key, RecurrenceInstances item, int option) {
			PivotElement pe = childElements.get(key);
			if(pe == null) {
				pe=new PivotElement(key, this, option);
				childElements.put(key, pe);
			}
			pe.lstRecurrences.add(item);
		}
		/**
		 * Create a clean list of keys, sorted for this PivotElement's children
		 * @return a list of String's
		 */
		public List<String> getSortedChildKeys() {
			List<String> results = new ArrayList(this.childElements.keySet());
			Collections.sort(results);
			return results;
		}
		/**
		 * Generate a clean list of keys for the grand children of this PivotElement
		 * in sorted order.
		 * @return a list of String's
		 */
		public List<String> getSortedGrandChildKeys() {
			// these should be in sorted order.
			Set<String> items = new HashSet<>();
			for(PivotElement pe : this.childElements.values()) {
				items.addAll(pe.getSortedChildKeys());
			}
			List<String> items2 = new ArrayList<>(items);
			Collections.sort(items2);
			return items2;
		}
		/** Splits this element's recurrences into child elements keyed by the
		 * display name for the given option.
		 * @param option The option to pivot the children on.
		 */
		public void generateChildren(int option) {
			// we're going to optimize by generating some sort of 'cache' (really just a Hashmap).
			java.util.Map hm = generateCache(option);
			String s=rb.getString("NoneParen");
			switch(option) {
				case OPTION_CALENDAR:
					for(RecurrenceInstances ri: lstRecurrences) {
						String sKey= (String) hm.get(ri.getItem().calendar_id);
						if(sKey != null) {
							addChildInstance(sKey, ri, option);
						}
					}
					break;
				case OPTION_CONTACTNAME: {
					for(RecurrenceInstances ri: lstRecurrences) {
						String sName = ri.getItem().contact_name;
						if(sName==null) {
							sName=s;
						}
						addChildInstance(sName, ri, option);
					}
					break;
				}
				case OPTION_EVENTTYPE:
					for(RecurrenceInstances ri: lstRecurrences) {
						String sKey=(String) hm.get(ri.getItem().item_type_id);
						if(sKey != null) {
							addChildInstance(sKey, ri, option);
						}
					}
					break;
				case OPTION_OWNER: {
					for(RecurrenceInstances ri: lstRecurrences) {
						String OID=(String) hm.get(ri.getItem().owner);
						if(OID == null){
							OID=s;
						}
						addChildInstance(OID, ri, option);
					}
					break;
				}
				case OPTION_RESOURCE: {
					// filter by resource type if this resource has a parent and it's the resource type column
					int iMustBeResourceTypeID=-1;
					if(this.peParent != null && this.peParent.PivotOn==OPTION_RESOURCETYPE) {
						java.util.Map caches = generateCache(this.peParent.PivotOn); // get the resource type cache.
						// we need to find what the resourcetype is that has our name.
						java.util.Set e = caches.entrySet();
						for(Iterator i=e.iterator();i.hasNext();) {
							Map.Entry theentry = (Map.Entry) i.next();
							if(sKey.equals(theentry.getValue())) {
								iMustBeResourceTypeID=(Integer) theentry.getKey();
								break;
							}
						}
					}
					// end filter by resource type.
					for(RecurrenceInstances ri: lstRecurrences) {
						java.util.Vector v=ri.getItem().getResources();
						if(v.isEmpty()) {
							if(iMustBeResourceTypeID < 0) {
								addChildInstance(s, ri, option);
							}
						} else {
							for(Object o : v) {
								calitemresource ca=(calitemresource) o;
								if((iMustBeResourceTypeID <= 0) || ca.resource_type_id==iMustBeResourceTypeID) {
									String sKey=(String) hm.get(ca.resource_id);
									if(sKey != null) {
										addChildInstance(sKey, ri, option);
									}
								}
							}
						}
					}
					break;
				}
				case OPTION_RESOURCETYPE: {
					// filter by resource id if it's the same as this one.
					int iMustBeResourceID=-1;
					if(this.peParent != null && this.peParent.PivotOn==OPTION_RESOURCE) {
						java.util.Map caches = generateCache(this.peParent.PivotOn); // get the resource cache.
						// we need to find what the resource is that has our name.
						java.util.Set e = caches.entrySet();
						for(Iterator i=e.iterator();i.hasNext();) {
							Map.Entry theentry = (Map.Entry) i.next();
							if(sKey.equals(theentry.getValue())) {
								iMustBeResourceID=(Integer) theentry.getKey();
								break;
							}
						}
					}
					// end of filter
					for(RecurrenceInstances ri : lstRecurrences) {
						java.util.Vector v=ri.getItem().getResources();
						if(v.isEmpty()) {
							addChildInstance(s, ri, option);
						} else {
							for(Object o : v) {
								calitemresource ca=(calitemresource) o;
								if(iMustBeResourceID <= 0 || ca.resource_id==iMustBeResourceID) {
									String sKey=(String) hm.get(ca.resource_type_id);
									if(sKey != null) {
										addChildInstance(sKey, ri, option);
									}
								}
							}
						}
					}
					break;
				}
				default:
					throw new IllegalArgumentException("Unhandled value (" + option +") in generateChildren()!");
			}
		} // end of generateChildren(int) function
		/** Get the number for this instance - use this if we are a leaf.
		 * @param pivotOn The data option to count.
		 * @return the number of event occurrences, or the number of distinct children for other options.
		 */
		public int getCount(int pivotOn) {
			// if we are generating a pivot from something other than a leaf, then force it now
			// otherwise the 'duration' may be the amount used by a node/child...
			int iRet=0;
			if(pivotOn==OPTION_EVENT) {
				for(RecurrenceInstances ri: lstRecurrences) {
					iRet+=ri.getCount();
				}
			} else {
				generateChildren(pivotOn);
				iRet=childElements.size();
			}
			return iRet;
		}

		public long getDurationSum() {
			long lRet=0;
			for(RecurrenceInstances ri: lstRecurrences) {
				int max=ri.getCount();
				for(int l=0;l<max;l++) {
					long [] stuff=ri.getTimes(l);
					lRet+=stuff[1]-stuff[0];
				}
			}
			return lRet;
		}
	} // end class PivotElement

	public PivotGenerator(User u) {
		sdStart=new SaneDate();
		sdEnd=new SaneDate();
		oUser=u;
		if(oUser.tz_string==null) {
			tz=WebApp.getTimeZone();
		} else {
			tz=java.util.TimeZone.getTimeZone(oUser.tz_string);
		}
		peHead=new PivotElement(null, null, OPTION_CALENDAR);

		lc = java.util.Locale.getDefault(); // use the default locale unless someone sets otherwise.
		mCaches = new HashMap<>();  // caches are used for certain resources.
	}
	/** Set the column to display. Note that this is different than the html column number.
	 * a pivotColumn of -1 indicates that no column is used.
	 * @param iCol An index into PivotChoices[].
	 */
	public void setPivotColumn(int iCol) {
		pivotColumn=iCol;
	}
	/**
	 * returns the pivotColumn.
	 * @return the column option, or -1 if no column is used.
	 */
	public int getPivotColumn() {
		return pivotColumn;
	}

	public void setPivotRow(int iRow) {
		pivotRow=iRow;
	}
	public int getPivotRow() {
		return pivotRow;
	}

	public void setPivotData(int iData) {
		pivotData=iData;
	}
	public int getPivotData() {
		return pivotData;
	}

	/**
	 *  Passed in a java.util.List, the list of calitem's we can choose from.
	 * @param lstEvents The list of events that we can use.
	 */
	public void setCandidateEvents(java.util.List<calitem> lstEvents) {
		this.lstEvents=lstEvents;
	}


	public void setResourceBundle(java.util.ResourceBundle rb) {
		this.rb=rb;
	}
	/**
	 * is the current set of pivot items valid?
	 * @return true if row, column and data are all different.
	 */
    public boolean isValid(){
        boolean bInvalid =(pivotColumn==pivotRow)|(pivotColumn==pivotData)|(pivotRow==pivotData);
        return !bInvalid;
    }
	public void setDateRange(SaneDate sdS, SaneDate sdE) {
		sdStart=new SaneDate(sdS.getJulianDate());
		sdEnd=new SaneDate(sdE.getJulianDate());
	}

	/**
	 * helper function to determine if an integer value is in the supplied list of integers.
	 * @param iValue The value to look for.
	 * @param lList The values to search.
	 * @return true if iValue is in lList.
	 */
	private boolean valueInList(int iValue, int ... lList) {
		boolean bRet=false;
		for(int i: lList) {
			if(i==iValue) {
				bRet=true;
				break;
			}
		}
		return bRet;
	}
	
	/** 
	 * Returns a sorted list of items that should be excluded from processing. 
	 * This could be done by sorting the whole in-memory list when we generate the pivot table
	 * but it could take a long time for very long lists.
	 * @return the sorted ids of the items to skip.
	 */
	private int [] getSetupTeardownSkips() {
		int iMax = 0;
		// we just allocate this one because we've to take all the events... bad idea? 
		int [] klist = new int[lstEvents.size()];
		if(valueInList(pivotRow, OPTION_RESOURCE, OPTION_RESOURCETYPE) 
				|| valueInList(pivotColumn, OPTION_RESOURCE, OPTION_RESOURCETYPE) 
				|| valueInList(pivotData, OPTION_RESOURCE, OPTION_RESOURCETYPE)) {
			// we want to exclude the parent item - we already included it.
			for(calitem ci : lstEvents) {
				if(ci.link_type == 2) {
					klist[iMax++] = ci.parent_item;
				}
			}
		} else {
			// we only want to include the 'parent' items for purposes of calculating
			// usage times so delete all the children
			for(calitem ci : lstEvents) {
				if(ci.link_type == 2) {
					klist[iMax++] = ci.cal_item_id;
				}
			}
		}
		// copy out the finished portion and sort.
		int [] klist2 = new int[iMax];
		if(iMax > 0) {
			System.arraycopy(klist, 0, klist2, 0, iMax);
			Arrays.sort(klist2);
		}
		return klist2;
	}
	/** Generate a RecurrenceInstance for each item found during the pivotizing process.
	 * This is needed so we can count the number of times that a resource usage has occured,
	 * for instance.
	 */
	private void generateInstances() {
		if(this.lstEvents==null) {
			throw new IllegalStateException("You can't generateInstances() until the items are set.");
		}
		java.util.Map<Integer, java.util.Locale> mLocales = new HashMap<>(); // cache the locales for users.
		java.util.List<RecurrenceInstances> lst = new ArrayList<>(lstEvents.size());
		// get a list of items that we need to exclude
		// this allows us to use a binary search later
		int [] skiplist = getSetupTeardownSkips();
		for(calitem ci: lstEvents) {
			if(Arrays.binarySearch(skiplist, ci.cal_item_id) >= 0) 
				continue;
			java.util.Locale l=mLocales.get(ci.owner);
			if(l==null) {
				User u=new User(ci.owner);
				l= u.getLocale();
				mLocales.put(ci.owner,l);
			}
			RecurrenceInstances ri=new RecurrenceInstances(ci, l, tz, sdStart, sdEnd);
			if(ri.getCount()>0) {
				lst.add(ri);
			}
		}
		peHead.lstRecurrences=lst;
	}

	private Map generateCache(int option) {
		Map ht = mCaches.get(option);
		if(ht==null) {
			ht = new HashMap();
			Vector iv = null;
			switch(option) {
				case OPTION_CALENDAR:
					iv = calendar.getCalendarsUserHasTokenFor(oUser.user_id, "tok_View");
					break;
				case OPTION_RESOURCE:
				{
					calitemresource.bulkLoadResources(lstEvents, -1, null);
					iv = resource.getItemsUserCanView(oUser.user_id);
					break;
				}
				case OPTION_RESOURCETYPE:
				{
					calitemresource.bulkLoadResources(lstEvents, -1, null);
					iv = resourcetype.getItemsUserCanView(oUser.user_id);
					break;
				}
				case OPTION_EVENTTYPE:
					iv = calitemtypes.getItemsUserCanView(oUser.user_id);
					break;
				case OPTION_OWNER:
					iv = User.getItems();
					break;
			}
			if(iv != null) {
				for(Object o: iv) {
					IntegerKeyObject iko=(IntegerKeyObject) o;
					ht.put(iko.getKey(), iko.toString());
				}
			}
			mCaches.put(option, ht);
		}
		return ht;
	} // end of generateCache()
// end of cache tables.

	private void generateColumns() {
		for(PivotElement pe: peHead.childElements.values()) {
			pe.generateChildren(pivotColumn);
		}
	}

	private void addSum(Map ht, String sKey, double dValue) {
		Double d = (Double) ht.get(sKey);
		if(d==null) {
			d = new Double(0.0f);
		}
		double dNew = d.doubleValue() + dValue;
		ht.put(sKey, new Double(dNew));
	}
	
	/**
	 * Encodes a plain text value for output inside HTML.
	 * @param s The text to encode.
	 * @return the encoded text.
	 */
	private static String htmlEncode(String s) {
		if(s==null) {
			return null;
		}
		StringBuilder sbOut = new StringBuilder(s.length()+16);
		for(int i=0;i<s.length();i++) {
			char ch=s.charAt(i);
			switch(ch) {
				case '&': sbOut.append("&amp;"); break;
				case '<': sbOut.append("&lt;"); break;
				case '>': sbOut.append("&gt;"); break;
				case '"': sbOut.append("&quot;"); break;
				case '\'': sbOut.append("&#39;"); break;
				default: sbOut.append(ch);
			}
		}
		return sbOut.toString();
	}

	private void addSum(Map ht, String sKey, int iValue) {
		Integer i = (Integer) ht.get(sKey);
		if(i==null) {
			i = 0;
		}
		int iNew = i + iValue;
		ht.put(sKey, iNew);
	}	

	/** output the table.

	 * @param sb The builder the HTML table is appended to.
	 */
	private void generateTable(StringBuilder sb) {
		// list of row names.
		int iSum = 0;
		int iRowSum = 0;
		double dSum = 0.0; // total hours.
		double dRowTotal=0.0;
		java.util.List<String> lstRows=peHead.getSortedChildKeys();
		NumberFormat nf;
		if(pivotData==OPTION_DURATION) {  // our report is duration, use a decimal place
			nf=NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);
		} else {
			nf=NumberFormat.getIntegerInstance(lc); // integer only format.
		}

		sb.append("<TABLE ID=IDtblData CLASS=Pivot>\n");
		if(pivotColumn == OPTION_NA) { // only one column...
			// since we don't have columns we'll do a neat little trick with these two strings by combining them:
			// it's useful since we sometimes wants to insert the column name into the text (we used PRODUCE DURATION BY {0}, for example)
			String sGrandTotal=new java.text.MessageFormat(rb.getString(PivotChoices[pivotData][2])).format(
					new Object[] {rb.getString(PivotChoices[pivotData][0])},
					new StringBuffer(), null).toString();
			sb.append("<THEAD><TR><TH SCOPE=col>").append(rb.getString(PivotChoices[pivotRow][0]))
					.append("</TH><TH SCOPE=COL>")
					.append(sGrandTotal)
					.append("</TH></TR></THEAD>\n")
					.append("<TBODY>\n");
			// note that we can assume that we won't have as many rows as we did children because
			// we are pivoting on the whole thing and the top level Pivot objects will be unique.
			for(String s: lstRows) {
				PivotElement pe = peHead.childElements.get(s);
				if(pe != null) {
					iRowSum++; // keep track of valid rows
					// first paint the row-name.
					sb.append("<TR CLASS=" + (iRowSum%2==0?"Even":"Odd") + "><TD Class=RowLabel>").append(htmlEncode(pe.sKey)).append("</TD>")
						.append("<TD>");
					if(pivotData==OPTION_DURATION) {
						double dRow = pe.getDurationSum()/3600.0d;
						dRowTotal+=dRow;
						sb.append(nf.format(dRow));
					} else {
						int iRow=pe.getCount(pivotData);
						iSum+=iRow;
						sb.append(nf.format(iRow));
					}
					sb.append("</TD></TR>\n");
				}
			}
			if(iRowSum > 1) {
				// insert a 'total' row
				sb.append("<TR Class=GrandTotal><TD Class=RowLabel>").append(rb.getString("GrandTotal")).append("</TD>")
						.append("<TD>");
				if(pivotData==OPTION_DURATION) {
					sb.append(nf.format(dRowTotal));
				} else {
					sb.append(nf.format(iSum));
				}
				sb.append("</TD></TR>\n");

			}
			sb.append("</TBODY>");
		} else { // we have columns.
			java.util.List<String> lstColumns=peHead.getSortedGrandChildKeys();
			java.util.Map<String, Number>mValues = new HashMap<>(lstColumns.size()<<4);
			sb.append("<THEAD><TR><TD STYLE=\"border-bottom: 1px solid;\">&nbsp;</TD>");
			for(String s:lstColumns) {
				sb.append("<TH SCOPE=COL>").append(htmlEncode(s)).append("</TH>");
			}
			String sGrandTotal=null;
			if(lstColumns.size() >1) { // if there is only one column then we won't do this
				java.text.MessageFormat mf = new  java.text.MessageFormat(rb.getString(PivotChoices[pivotData][2]));
				sGrandTotal=rb.getString("GrandTotal") + "<BR>"+
						mf.format(new Object[]{rb.getString(PivotChoices[pivotData][0])},
								new StringBuffer(), null).toString();
				sb.append("<TH SCOPE=COL>")
						.append(sGrandTotal).append("</TH>");
			}
			sb.append("</TR></THEAD>\n<TBODY>\n");

			for(String s : lstRows ) {
				PivotElement pe = peHead.childElements.get(s);
				if(pe != null) {
					iRowSum++; // keep track of valid rows
					int iRow=0;
					dRowTotal=0.0;
					// first paint the row-name.
					sb.append("<TR CLASS=" + (iRowSum%2==0?"Even":"Odd") + "><TD Class=RowLabel>").append(htmlEncode(pe.sKey)).append("</TD>");
					for(String c: lstColumns) {
						sb.append("<TD>");
						PivotElement pc=pe.childElements.get(c);
						if(pc==null) {
							sb.append("&nbsp;"); // all empty cells should be printed.
						} else {
							if(pivotData==OPTION_DURATION) {
								double dCell = pc.getDurationSum()/3600.0d;
								dRowTotal+=dCell;
								addSum(mValues, c, dCell); // track column total too.
								sb.append(nf.format(dCell));
							} else {
								int iCell = pc.getCount(pivotData);
								iRow+=iCell;
								addSum(mValues, c, iCell); // track column total too.
								sb.append(nf.format(iCell));
							}
						}
						sb.append("</TD>");
					}
					// the row total is here.
					if(lstColumns.size()>1) {
						// extra column for grand totals, if there are at least two columns to total.
						if(pivotData==OPTION_DURATION) {
							sb.append("<TD Class=\"GrandTotal\">").append(nf.format(dRowTotal)).append("</TD>");
						} else {
							sb.append("<TD Class=\"GrandTotal\">").append(nf.format(iRow)).append("</TD>");
						}
					}
					sb.append("</TR>\n");
				}
			}
			sb.append("</TBODY>\n");
			if(iRowSum > 0) { // after iterating over the rows, if we've put some down...
				 sb.append("<TFOOT><TR Class=GrandTotal><TD Class=RowLabel>").append(sGrandTotal==null ? rb.getString("GrandTotal") : sGrandTotal).append("</TD>");
				 iSum=0;
				 dSum=0;
				 for(String s: lstColumns) { // like column above, but totals should be totals.
					 Object o=mValues.get(s);
					 if(o==null) {
						sb.append("<TD>&nbsp;</TD>");
					 } else {
						 if(pivotData==OPTION_DURATION) {
							 double d = ((Double) o).doubleValue();
							 dSum+=d;
							 sb.append("<TD>").append(nf.format(d)).append("</TD>");
						 } else {
							 int i = ((Integer) o).intValue();
							 iSum+=i;
							 sb.append("<TD>").append(nf.format(i)).append("</TD>");
						 }
					 }
				 }
				 if(lstColumns.size()>1) {
				 sb.append("<TD>");
				 if(pivotData==OPTION_DURATION) {
					sb.append(nf.format(dSum));
				 } else {
					sb.append(nf.format(iSum));
				 }
				 sb.append("</TD>");
				 }
				 sb.append("</TR></TFOOT>\n");
			} // end of footer
		} // end of multiple column table.
		sb.append("</TABLE>\n");
	}

	public String generatePivot() {
		StringBuilder sb = new StringBuilder(2048);
		generateInstances();
		peHead.PivotOn=pivotRow;
		// pre-process the pivot
		peHead.generateChildren(pivotRow);
		if(pivotColumn != OPTION_NA) {
			// pre-process the columns
			generateColumns();
		}
		generateTable(sb);
		return sb.toString();
	}

	/**
	 * Set the locale for number printing.
	 * @param l The locale to use.
	 */
	public void setLocale(java.util.Locale l) {
		lc=l;
	}

        /**
         * Drops the column if it equals the row, and forces the data to be
         * Events if it collides with the row or column. This ensures that if
         * someone didn't sensibly choose a data and a column they won't end
         * up with an empty report.
         */
        public void rationalize() {
            if(this.getPivotColumn()==this.getPivotRow()) {
                this.setPivotColumn(PivotGenerator.OPTION_NA);
            }
            if(this.getPivotColumn()==this.getPivotData()) {
                this.setPivotData(PivotGenerator.OPTION_EVENT);
            }
            if(this.getPivotRow()==this.getPivotData()) {
                this.setPivotData(PivotGenerator.OPTION_EVENT);
            }
        }
} // end of class PivotGenerator
