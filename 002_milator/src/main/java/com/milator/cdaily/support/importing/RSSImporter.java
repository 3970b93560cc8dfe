package com.milator.cdaily.support.importing;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.string.StringUtil;
import com.MilaTor.util.spam.SpamException;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.servlet.CalServlet;
import com.milator.cdaily.support.xml.XMLBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * The RSSImporter is a subclass of the generic importer and implements
 * object specific logic for RSS feed imports. Each &lt;item&gt; of the feed
 * becomes an event. The import settings map the child elements of an item to
 * the event fields (<code>Field<i>n</i>Column</code> = element name,
 * <code>Field<i>n</i>Name</code> = event field), as the import wizard saves
 * them; the event start (<code>eventstart</code>) is required.
 * 
 * @see Importer
 */
public class RSSImporter extends Importer {
	private int defDuration;
	private boolean bGUID = false;

	/**
	 * A date read from the feed: the moment, and whether the text gave a time
	 * of day (a date alone makes an event without times).
	 */
	private static class FeedDate {
		Date date;
		boolean hasTime;
	}

	/**
	 * Reads an RSS date: RFC 822/2822 (pubDate) or ISO 8601 (dc:date and the
	 * like). Texts without a zone are read in the importer's time zone.
	 * @return the date or null if the text is none of these.
	 */
	private FeedDate parseDate(String sText) {
		FeedDate fd = new FeedDate();
		fd.hasTime = true;
		String[] rfcFormats = { "EEE, d MMM yy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
				"d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm Z" };
		for (String format : rfcFormats) {
			DateFormat df = new SimpleDateFormat(format, Locale.ENGLISH);
			try {
				fd.date = df.parse(sText);
				return fd;
			} catch (ParseException pe) {
				// try the next one
			}
		}
		try {
			fd.date = Date.from(OffsetDateTime.parse(sText).toInstant());
			return fd;
		} catch (DateTimeParseException dtpe) {
			// try without a zone
		}
		try {
			LocalDateTime ldt = LocalDateTime.parse(sText);
			fd.date = Date.from(ldt.atZone(getTimeZone().toZoneId()).toInstant());
			return fd;
		} catch (DateTimeParseException dtpe) {
			// try a date alone
		}
		try {
			LocalDate ld = LocalDate.parse(sText);
			fd.date = Date.from(ld.atStartOfDay(getTimeZone().toZoneId()).toInstant());
			fd.hasTime = false;
			return fd;
		} catch (DateTimeParseException dtpe) {
			return null;
		}
	}

	/**
	 * @return the calendar date of the moment in the importer's time zone.
	 */
	private SaneDate toSaneDate(Date date) {
		Calendar cal = Calendar.getInstance(getTimeZone(), getLocale());
		cal.setTime(date);
		return new SaneDate(cal);
	}

	/**
	 * This method creates or updates a single event from an &lt;item&gt; of
	 * the feed. Returns 0 if the item could not be imported, otherwise 1.
	 */
	private int importSingleItem(Node nItem, String[] columns, String[] mfields) {
		Locale loc = getLocale();
		DateFormat timeFmt = getTimeFormat();
		boolean bXMLChanged = false;
		String sStart = null;
		String sEnd = null;

		calitem item = null;
		// an item seen before (same guid) is updated
		for (int i = 0; i < columns.length; i++) {
			if ("itemguid".equals(mfields[i])) {
				String sGUID = XMLBase.getElementText(nItem, columns[i]);
				if (!StringUtil.isEmpty(sGUID)) {
					bGUID = true;
					item = getItemByGuid(sGUID.trim());
				}
			}
		}
		if (item == null) {
			item = createNewDefaultEvent();
		}

		for (int i = 0; i < columns.length; i++) {
			String sText = XMLBase.getElementText(nItem, columns[i]);
			String thisField = mfields[i];
			if (StringUtil.isEmpty(sText)) {
				continue;
			}
			sText = sText.trim();
			if ("eventstart".equals(thisField)) {
				sStart = sText;
			} else if ("eventend".equals(thisField)) {
				sEnd = sText;
			} else if ("item_type".equals(thisField)) {
				setItemType(sText);
			} else if ("location".equals(thisField)) {
				setLocation(sText);
			} else if ("itemguid".equals(thisField)) {
				item.itemguid = transformGuid(sText);
			} else {
				try {
					Field f = calitem.class.getDeclaredField(thisField);
					f.set(item, sText);
				} catch (NoSuchFieldException ex) {
					// not a calitem field; the value goes to the XML tab data
					item.getXMLTabData().setProperty(thisField, sText);
					bXMLChanged = true;
				} catch (IllegalAccessException | IllegalArgumentException ex) {
					getLogger().logSystem("Importing RSS Field=" + thisField, ex);
				}
			}
		}

		// an event needs its date
		FeedDate fdStart = sStart == null ? null : parseDate(sStart);
		if (fdStart == null) {
			addMessage(getResourceBundle().getString("NoDatesFound"));
			addMessage(sStart == null ? String.valueOf(item.description) : sStart);
			return 0;
		}
		item.starting_date = toSaneDate(fdStart.date);
		item.starting_time = fdStart.hasTime ? timeFmt.format(fdStart.date) : null;

		FeedDate fdEnd = sEnd == null ? null : parseDate(sEnd);
		if (fdEnd == null && fdStart.hasTime && defDuration > 0) {
			// no end given: use the default duration
			fdEnd = new FeedDate();
			fdEnd.date = new Date(fdStart.date.getTime() + defDuration * 60000L);
			fdEnd.hasTime = true;
		}
		if (fdEnd == null) {
			item.ending_date = null;
			item.ending_time = null;
		} else {
			item.ending_date = toSaneDate(fdEnd.date);
			item.ending_time = fdStart.hasTime && fdEnd.hasTime ? timeFmt.format(fdEnd.date) : null;
		}

		try {
			if (item.validateObject(loc)) {
				int iNewItem = item.cal_item_id > 0 ? 0 : 1;
				if (bXMLChanged) {
					item.setXMLFromProperties(item.getXMLTabData());
				}
				preUpdate(item);

				item.update(true, false);
				if (iNewItem > 0) {
					registerAddedEvent(item);
					createAlaCarteRollups(item);
					getLogger().logCreate(item,
							getResourceBundle().getString("RSSImporter"));
				} else {
					postUpdate(item);
				}
			}
		} catch (calitem.calitemValidateException ex) {
			Iterator iter = ex.iterator();

			addMessage(item.description);
			while (iter.hasNext()) {
				addMessage(getResourceBundle().getString((String) iter.next()));
			}
			return 0;

		} catch (SpamException ex) {
			// rejected as spam; no message is added
			return 0;

		} catch (SQLException sx) {
			addMessage(CalServlet.sqlExceptionToMessage(sx, (String) null,
					getResourceBundle()));
			return 0;
		}

		return 1;
	}

	@Override
	public int importStream(InputStream is) throws IOException {
		int iResult = 0;
		preImportSteps();

		Reader in = new InputStreamReader(is, getEncoding());
		StringBuilder rss = new StringBuilder(8192);
		char[] buffer = new char[2048];
		int nRead;
		while ((nRead = in.read(buffer)) > 0) {
			rss.append(buffer, 0, nRead);
		}
		in.close();
		// the parser reads characters; drop the byte order mark and a leading blank
		String sText = rss.toString().replace("\uFEFF", "").trim();
		Node doc = sText.length() == 0 ? null : XMLBase.parseXMLDocument(sText);
		if (doc == null) {
			addMessage(getResourceBundle().getString("EntryNotConverted"));
			return 0;
		}

		// <item> elements are under <rss><channel>, or at the top (RSS 1.0)
		Node[] items = XMLBase.getElementNodes(doc, "item");
		if (items.length == 0) {
			Node channel = XMLBase.getElementNode(doc, "channel");
			if (channel != null) {
				items = XMLBase.getElementNodes(channel, "item");
			}
		}

		defDuration = Integer.parseInt(getImportSetting("DefaultDuration", "-1"));

		Properties p = getImportSettings();
		int fieldCount = Integer.parseInt(getImportSetting("MappedFieldCount", "0"));
		// element names in the items
		String[] columns = new String[fieldCount];
		// names of the event fields they go to
		String[] mfields = new String[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			columns[i] = p.getProperty("Field" + i + "Column");
			mfields[i] = p.getProperty("Field" + i + "Name");
		}

		for (Node nItem : items) {
			iResult += importSingleItem(nItem, columns, mfields);
		}
		return iResult;
	}

	@Override
	public int getType() {
		return TYPE_RSS;
	}

	@Override
	public boolean streamHadUIDs() {
		return bGUID;
	}
}
