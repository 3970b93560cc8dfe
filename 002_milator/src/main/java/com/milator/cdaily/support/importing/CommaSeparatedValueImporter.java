/*
 * Imports calendar events from a CSV stream and returns the number of rows that were saved.
 * importStream reads the import settings (charset, default duration, header-row flag, mapped field
 * count) and has setupMapArrays fill three parallel arrays: source column, target field name and
 * the matching calitem field. It then feeds lines to CSVLineParser until a row is complete and
 * passes each row to importSingleItem. That method loads an existing event by GUID or creates a
 * default one, copies the columns in, fills a default end time, then validates and saves the
 * event. guidColumn and bGUID are set while mapping and are read for each row and by
 * streamHadUIDs.
 */
package com.milator.cdaily.support.importing;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.string.StringUtil;
import com.MilaTor.string.csv.CSVLineParser;
import com.MilaTor.times.TimeUtils;
import com.MilaTor.util.spam.SpamException;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.servlet.CalServlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * The CommaSeparatedValueImporter is a subclass of the generic importer and
 * implements object specific logic for comma separated values imports.
 * 
 * @see Importer
 */
public class CommaSeparatedValueImporter extends Importer {
	private static final boolean DEBUG = false;
	/**
	 * Default event length in minutes. It is only applied when greater than zero, and the settings
	 * default of -1 turns it off.
	 */
	private int defDuration;
	/**
	 * Input column mapped to itemguid, or -1 when no column is mapped to it.
	 */
	private int guidColumn = -1;
	private boolean bGUID = false;

	/**
	 * Construct a formatted time from the date sd and the time text sTime.
	 */
	private String convertTime(SaneDate sd, String sTime) {
		String sResult = null;
		int value = TimeUtils.parseTime(sTime, getLocale());
		// parseTime's result is read as hours*100+minutes, so 1430 gives 3600*14 + 60*30 = 52200
		// seconds.
		int seconds = 3600 * (value / 100) + 60 * (value % 100);
		// Subtracts the time-format zone's offset for that date and time of day, then adds the
		// time of day in milliseconds. getOffset takes a 0-based month, hence the -1.
		long lGMT = sd.getSQLDate().getTime()
				- getTimeFormat().getTimeZone().getOffset(1, sd.getYear(),
						sd.getMonth() - 1, sd.getDay(), sd.getDOW(),
						1000 * seconds) + 1000 * seconds;
		Date date = new Date(lGMT);
		sResult = getTimeFormat().format(date);
		return sResult;
	}

	/**
	 * This method creates or updates a single event using a
	 * <code>String[]</code> of columns from the input file along with the
	 * <code>Field[]</code> etc. Returns 0 if the row could not be imported,
	 * otherwise 1.
	 */
	private int importSingleItem(String[] fields, Field[] f, int[] columns,
			String[] mfields) {
		Locale loc = getLocale();
		DateFormat timeFmt = getTimeFormat();
		boolean bEndTimeGiven = false;
		boolean bXMLChanged = false;
		boolean bExisting = false;

		calitem item = null;

		// See if the mapping has a GUID so we can update?
		if (guidColumn >= 0) {
			// A short row without the GUID column gets a new item, like a row with no GUID.
			if (guidColumn < fields.length) {
				String sGUID = fields[guidColumn];
				if (StringUtil.isEmpty(sGUID)) {
					// A blank GUID clears bGUID, which streamHadUIDs reports.
					bGUID = false;
				} else {
					item = getItemByGuid(sGUID);
				}
			}
		}
		if (item == null) {
			item = createNewDefaultEvent();
		} else {
			bExisting = true;
		}

		for (int i = 0; i < columns.length; i++) {
			if (columns[i] < fields.length) {
				String sText = fields[columns[i]];
				String thisField = mfields[i];
				// use default value if need be
				if (StringUtil.isEmpty(sText) && bExisting) {
					sText = getImportSettings().getProperty("def" + thisField,
							null);
				}
				if (StringUtil.isEmpty(sText)) {
					// For an existing item a still-blank cell clears the field or removes the XML
					// property. For a new item the cell is ignored.
					if (bExisting) {
						if (f[i] == null) {
							// should be XML
							item.getXMLTabData().remove(thisField);
							bXMLChanged = true;
						} else {
							try {
								f[i].set(item, null);
							} catch (IllegalAccessException ex) {
							}
						}
					}
				} else if ("starting_date".equals(thisField)) {
					try {
						item.starting_date = new SaneDate(sText, loc);
					} catch (InvalidDateException idx) {
						addMessage(idx.toString());
						return 0;
					}
				} else if ("ending_date".equals(thisField)) {
					try {
						item.ending_date = new SaneDate(sText, loc);
					} catch (InvalidDateException idx) {
						addMessage(idx.toString());
						return 0;
					}
				} else if ("starting_time".equals(thisField)) {
					// The starting date must already be set, so its column has to come earlier in
					// the mapping than the starting time.
					if (item.starting_date == null) {
						addMessage(getResourceBundle().getString("NoDatesFound"));
						return 0;
					} else {
						item.starting_time = convertTime(item.starting_date,
								sText);
					}
				} else if ("ending_time".equals(thisField)) {
					bEndTimeGiven = true;
					// The end time is built on the ending date, or on the starting date when there
					// is no ending date.
					if (item.ending_date != null || item.starting_date != null) {

						SaneDate tdate = item.ending_date != null ? item.ending_date
								: item.starting_date;
						item.ending_time = convertTime(tdate, sText);
					} else {
						addMessage(getResourceBundle().getString("NoDatesFound"));
						return 0;
					}
				} else if ("item_type_id".equals(thisField)) {
					setItemType(sText);
				} else if ("style_id".equals(thisField)) {
					setStyle(sText);
				} else if ("resources".equals(thisField)) {
					setResources(sText, null, null);
				} else if ("location".equals(thisField)) {
					setLocation(sText);
				} else if ("itemguid".equals(thisField)) {
					item.itemguid = transformGuid(sText);
				} else {
					try {
						// Names with no declared calitem field were given a null Field in
						// setupMapArrays and go to the XML tab data.
						if (f[i] == null) {
							item.getXMLTabData().setProperty(thisField, sText);
							bXMLChanged = true;
						} else {
							f[i].set(item, sText);
						}
					} catch (IllegalAccessException ex) {
						getLogger().logSystem(
								"Importing CSV Field=" + thisField, ex);
					}
				}
			}
		}

		// if we have a starting time but not an ending time find a default.
		if (item.starting_time != null && !bEndTimeGiven && defDuration > 0
				&& item.starting_date != null) {
			long lGMT = item.getStartTimeGMT(item.starting_date);
			int seconds = defDuration * 60;
			lGMT = lGMT + 1000 * seconds;
			item.ending_time = timeFmt.format(new Date(lGMT));
			int startSeconds = TimeUtils.parseTime(item.starting_time,
					getLocale());
			startSeconds = 3600 * (startSeconds / 100)
					+ 60 * (startSeconds % 100);

			if (startSeconds + seconds >= 60 * 60 * 24) {
				if (item.ending_date == null) {
					// Builds a separate SaneDate from the Julian date, so adding a day leaves
					// starting_date unchanged.
					item.ending_date = new SaneDate(item.starting_date
							.getJulianDate());
				}
				item.ending_date.add(1);
			}
		}

		try {
			if (item.validateObject(loc)) {
				// Computed before update, because it decides whether the item is logged as created
				// or sent through postUpdate.
				int iNewItem = item.cal_item_id > 0 ? 0 : 1;
				if (bXMLChanged) {
					// XML is written back only when some column changed the XML tab data.
					item.setXMLFromProperties(item.getXMLTabData());
				}
				preUpdate(item);

				item.update(true, false);
				if (iNewItem > 0) {
					registerAddedEvent(item);
					createAlaCarteRollups(item);
					getLogger().logCreate(
							item,
							getResourceBundle().getString("CSVImporter"));
				} else {
					postUpdate(item);
				}
			}
		} catch (calitem.calitemValidateException ex) {
			// The item's description is added first, then one resource-bundle message for each
			// validation key.
			Iterator iter = ex.iterator();

			addMessage(item.description);
			while (iter.hasNext()) {
				addMessage(getResourceBundle().getString((String) iter.next()));
			}
			return 0;

		} catch (SpamException ex) {
			// rejected as spam; no message is added

		} catch (SQLException sx) {
			addMessage(CalServlet.sqlExceptionToMessage(sx, (String) null,
					getResourceBundle()));
			return 0;
		}

		return 1;
	}

	private void setupMapArrays(Properties p, Field[] fields, int[] columns,
			String[] mfields) {
		Class c = calitem.class;
		for (int i = 0; i < fields.length; i++) {
			// Reads the settings Field<i>Column and Field<i>Name. A missing column setting makes
			// parseInt throw NumberFormatException.
			columns[i] = Integer.parseInt(p.getProperty("Field" + i
					+ "Column"));
			mfields[i] = p.getProperty("Field" + i + "Name");
			if ("itemguid".equals(mfields[i])) {
				bGUID = true;
				guidColumn = columns[i];
			}

			try {
				// getDeclaredField finds only fields declared on calitem itself, not inherited
				// ones.
				fields[i] = c.getDeclaredField(mfields[i]);
			} catch (Exception ex) {
				// not a calitem field; the value goes to the XML tab data
				fields[i] = null;
			}
		}
	}

	@Override
	public int importStream(InputStream is) throws IOException {
		int iResult = 0;
		preImportSteps();

		// The encoding changes only when ddCharSet is set; otherwise the importer's current
		// encoding is used.
		if (getImportSetting("ddCharSet", null) != null) {
			setEncoding(getImportSetting("ddCharSet", "UTF-8"));
		}

		InputStreamReader isr = new InputStreamReader(is, getEncoding());
		BufferedReader in = new BufferedReader(isr);

		defDuration = Integer.parseInt(getImportSetting("DefaultDuration", "-1"));

		// is first row field names row?
		if ("1".equals(getImportSetting("ddFieldNames", "0"))) {
			// Discards the header row so it is not imported as an event.
			in.readLine();
		}

		String sText;

		int fieldCount = Integer.parseInt(getImportSetting("MappedFieldCount",
				"0"));

		// Fields to copy to in events
		Field[] f = new Field[fieldCount];
		// Corresponding columns in input file
		int[] columns = new int[fieldCount];
		// Strings of names of fields
		String[] mfields = new String[fieldCount];

		setupMapArrays(getImportSettings(), f, columns, mfields);

		CSVLineParser parser = new CSVLineParser();
		// A quoted value can span several lines. The parser collects lines until the quote closes,
		// then the finished row is imported and the parser is reset for the next row.
		while ((sText = in.readLine()) != null) {
			parser.addLine(sText);
			if (!parser.getInQuote()) {
				String fields[] = parser.getColumns();
				iResult += importSingleItem(fields, f, columns, mfields);
				parser.reset();
			}
		}
		in.close();
		isr.close();

		return iResult;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public boolean streamHadUIDs() {
		return bGUID;
	}
}
