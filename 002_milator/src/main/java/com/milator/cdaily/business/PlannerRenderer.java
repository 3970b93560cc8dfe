package com.milator.cdaily.business;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.numeric.IntegerKeyObject;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Renders a {@link Planner} as HTML: one line per {@link PlannerRow}, with the
 * row's title on the left and its events placed left to right by time across
 * the days (or hours) of the planner. The width of the planner follows the
 * paper size and orientation chosen for printing.
 */
public class PlannerRenderer {

   /** The paper sizes offered for printing; each value indexes {@link #PAPER_SIZE_NAMES}. */
   public static final int[] PAPER_SIZES = {0, 1, 2, 3};

   /** Resource bundle keys of the paper size names, indexed by the values of {@link #PAPER_SIZES}. */
   public static final String[] PAPER_SIZE_NAMES = {"PaperSizeLetter", "PaperSizeA4", "PaperSizeLegal", "PaperSizeA3"};

   /** Short and long side of each paper size, in hundredths of an inch. */
   private static final int[][] PAPER_DIMENSIONS = {{850, 1100}, {827, 1169}, {850, 1400}, {1169, 1654}};

   /** Margin kept free on each side of the page, in hundredths of an inch. */
   private static final int PAPER_MARGIN = 50;
   private static final int PIXELS_PER_INCH = 96;
   /** Height of one sub row (one line of events that do not overlap). */
   private static final int ROW_HEIGHT = 20;
   private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
   private static final long HOUR_MILLIS = 60 * 60 * 1000L;
   /** Julian date of 1970-01-01. */
   private static final int EPOCH_JULIAN = 2440588;

   private final Planner planner;
   private final Map<String, String> parameters;
   private String[] styles = null;
   private List<PlannerRow> lstRows = null;

   /**
    * @param planner the planner to render, set up with its object, dates and formatter.
    * @param preferences the planner options (user preferences combined with the request parameters);
    * values may be Strings or String arrays as a request's parameter map holds them.
    */
   public PlannerRenderer(Planner planner, Map preferences)
   {
      this.planner = planner;
      this.parameters = new HashMap<String, String>();
      if (preferences != null) {
         for (Iterator it = preferences.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            Object value = entry.getValue();
            if (value instanceof String[]) {
               String[] values = (String[]) value;
               value = values.length > 0 ? values[0] : null;
            }
            if (value != null)
               parameters.put(String.valueOf(entry.getKey()), value.toString());
         }
      }
   }

   /**
    * Adds or replaces one rendering parameter, for instance WeekViewDayLabel, the
    * date format of the day labels.
    */
   public void addParameter(String name, String value)
   {
      parameters.put(name, value);
   }

   /**
    * Sets the item styles, indexed by style id, as style attribute values.
    */
   public void setStyles(String[] styles)
   {
      this.styles = styles;
   }

   private List<PlannerRow> getRows()
   {
      if (lstRows == null)
         lstRows = planner.getPlannerRows(parameters);
      return lstRows;
   }

   /**
    * @return every event placed on any row of the planner, each once.
    */
   public List<calitem> getCandidateEvents()
   {
      Set<calitem> events = new LinkedHashSet<calitem>();
      for (PlannerRow row : getRows()) {
         events.addAll(row.getCandidateEvents());
      }
      return new ArrayList<calitem>(events);
   }

   private int getIntParameter(String name, int defaultValue)
   {
      try {
         return Integer.parseInt(parameters.get(name));
      } catch (NumberFormatException nfe) {
         return defaultValue;
      }
   }

   /**
    * @return the width of the planner in pixels: the printable width of the chosen
    * paper size in the chosen orientation (0 landscape, 1 portrait).
    */
   public int getWidth()
   {
      int iDefaultPaper = Locale.US.equals(planner.getLocale()) ? 0 : 1;
      int iPaper = getIntParameter("PaperSize", iDefaultPaper);
      if (iPaper < 0 || iPaper >= PAPER_DIMENSIONS.length)
         iPaper = iDefaultPaper;
      boolean bPortrait = getIntParameter("Orientation", 0) == 1;
      int iSide = PAPER_DIMENSIONS[iPaper][bPortrait ? 0 : 1];
      return (iSide - 2 * PAPER_MARGIN) * PIXELS_PER_INCH / 100;
   }

   /**
    * Returns where a moment falls across the width of a row, as a fraction from 0 to 1.
    * Each division (day) of the row shows the planner's hours of that day only; moments
    * outside those hours are placed at the nearest edge.
    */
   private double getPosition(long lTime, int iBaseJulian, int iDivisions)
   {
      TimeZone tz = planner.getTimeZone();
      long lLocal = lTime + tz.getOffset(lTime);
      int iDay = (int) Math.floorDiv(lLocal, DAY_MILLIS) + EPOCH_JULIAN - iBaseJulian;
      long lInDay = Math.floorMod(lLocal, DAY_MILLIS) - planner.getLocalStartTimeMillis();
      double dFraction = (double) lInDay / planner.getDaySpanMillis();
      dFraction = Math.max(0.0, Math.min(1.0, dFraction));
      double dPosition = (iDay + dFraction) / iDivisions;
      return Math.max(0.0, Math.min(1.0, dPosition));
   }

   /**
    * @return the first day shown by the row: the row's own date when rows are
    * days stacked one above the other, the planner's start date otherwise.
    */
   private int getBaseJulian(PlannerRow row, int iDivisions)
   {
      IntegerKeyObject obj = row.getObject();
      if (iDivisions == 1 && obj instanceof SaneDate)
         return ((SaneDate) obj).getJulianDate();
      return planner.getStartDate().getJulianDate();
   }

   /**
    * Renders the planner as an HTML table.
    */
   public String renderPlanner()
   {
      List<PlannerRow> rows = getRows();
      int iDivisions = planner.getDivisionCount();
      int iWidth = getWidth();
      int iLabelWidth = iWidth / 5;
      int iDataWidth = iWidth - iLabelWidth;
      StringBuilder sb = new StringBuilder(8192);

      sb.append("<TABLE Class=MHVPTable CELLSPACING=0 CELLPADDING=0 style=\"table-layout: fixed; width: ")
         .append(iWidth).append("px;\">");
      sb.append("<COLGROUP><COL style=\"width: ").append(iLabelWidth).append("px;\"><COL style=\"width: ")
         .append(iDataWidth).append("px;\"></COLGROUP>");
      sb.append("<THEAD><TR><TH Class=MHVPTitle>").append(CalHelper.htmlEncode(planner.getTitle()))
         .append("</TH><TH Class=MHVPScale><DIV style=\"position: relative; height: ").append(ROW_HEIGHT)
         .append("px; width: ").append(iDataWidth).append("px;\">");
      appendScale(sb, iDivisions, iDataWidth);
      sb.append("</DIV></TH></TR></THEAD>\n<TBODY>");
      for (PlannerRow row : rows) {
         appendRow(sb, row, iDivisions, iDataWidth);
      }
      sb.append("</TBODY></TABLE>");
      return sb.toString();
   }

   /**
    * The labels over the rows: one per day, or when the planner shows a single day
    * per row, the hours of that day.
    */
   private void appendScale(StringBuilder sb, int iDivisions, int iDataWidth)
   {
      if (iDivisions > 1) {
         int iStart = planner.getStartDate().getJulianDate();
         String sFormat = parameters.get("WeekViewDayLabel");
         for (int d = 0; d < iDivisions; d++) {
            SaneDate sdDay = new SaneDate(iStart + d);
            int x0 = d * iDataWidth / iDivisions;
            int x1 = (d + 1) * iDataWidth / iDivisions;
            sb.append("<DIV Class=MHVPDayLabel style=\"position: absolute; overflow: hidden; left: ").append(x0)
               .append("px; width: ").append(x1 - x0).append("px;\">")
               .append(CalHelper.htmlEncode(sFormat == null ? sdDay.toString(planner.getLocale()) : sdDay.toLongString(sFormat, planner.getLocale())))
               .append("</DIV>");
         }
      } else {
         long lSpan = planner.getDaySpanMillis();
         long lStep = HOUR_MILLIS;
         while (lSpan / lStep * 40 > iDataWidth)   // keep labels at least 40 pixels apart
            lStep += HOUR_MILLIS;
         long lFirst = (planner.getLocalStartTimeMillis() + HOUR_MILLIS - 1) / HOUR_MILLIS * HOUR_MILLIS;
         for (long lHour = lFirst; lHour < planner.getLocalEndTimeMillis(); lHour += lStep) {
            int x = (int) ((lHour - planner.getLocalStartTimeMillis()) * iDataWidth / lSpan);
            sb.append("<DIV Class=MHVPHourLabel style=\"position: absolute; left: ").append(x).append("px;\">")
               .append(lHour / HOUR_MILLIS).append(":00</DIV>");
         }
      }
   }

   private void appendRow(StringBuilder sb, PlannerRow row, int iDivisions, int iDataWidth)
   {
      CalendarItemFormatter cif = planner.getFormatter();
      boolean bIntegrated = "1".equals(parameters.get("integral"));
      int iBaseJulian = getBaseJulian(row, iDivisions);
      List subRows = row.getSubRows();
      int iHeight = Math.max(1, subRows.size()) * ROW_HEIGHT;
      long lDivStart = planner.getGMTStartTimeMillis(new SaneDate(iBaseJulian));

      sb.append("\n<TR><TH Class=MHVPRowLabel>").append(CalHelper.htmlEncode(row.getTitle()))
         .append("</TH><TD Class=MHVPRowData><DIV Class=MHVPRowArea style=\"position: relative; overflow: hidden; width: ")
         .append(iDataWidth).append("px; height: ").append(iHeight).append("px;\"")
         .append(" onmousedown=\"if ((event.target||event.srcElement)!=this) return true; return setupRubber(")
         .append(row.getObject().getKey()).append(',').append(iDataWidth).append(',').append(lDivStart).append(',')
         .append(planner.getDaySpanMillis()).append(") &amp;&amp; startRubber(event,this);\">");

      // a line between the days
      for (int d = 1; d < iDivisions; d++) {
         sb.append("<DIV Class=MHVPDayDivider style=\"position: absolute; top: 0px; height: 100%; left: ")
            .append(d * iDataWidth / iDivisions).append("px;\"></DIV>");
      }

      for (int r = 0; r < subRows.size(); r++) {
         for (Object o : (List) subRows.get(r)) {
            caliteminstance cii = (caliteminstance) o;
            calitem ci = cii.getEvent();
            SaneDate sdDay = cii.getStartDate();
            cif.setItem(ci);
            if (!cif.isDisplayed())
               continue;
            int x0 = (int) Math.round(getPosition(cii.getStart(), iBaseJulian, iDivisions) * iDataWidth);
            int x1 = (int) Math.round(getPosition(cii.getEnd(), iBaseJulian, iDivisions) * iDataWidth);
            int iItemWidth = Math.max(x1 - x0, 3);

            sb.append("<DIV Class=\"MHVPItem").append(ci.approved != 1 ? " UnapprovedEvent" : "")
               .append("\" style=\"position: absolute; overflow: hidden; white-space: nowrap; left: ").append(x0)
               .append("px; top: ").append(r * ROW_HEIGHT).append("px; width: ").append(iItemWidth)
               .append("px; height: ").append(ROW_HEIGHT - 2).append("px;");
            if (styles != null && ci.style_id > 0 && ci.style_id < styles.length && styles[ci.style_id] != null)
               sb.append(' ').append(styles[ci.style_id]);
            sb.append('"');
            if (cif.showLink()) {
               StringBuffer sbTitle = cif.getLinkTitle(sdDay, new StringBuffer());
               if (sbTitle.length() > 0)
                  sb.append(" TITLE=\"").append(CalHelper.htmlEncode(sbTitle.toString())).append('"');
               sb.append(" onclick=\"popItem(").append(ci.cal_item_id).append(',').append(sdDay.getJulianDate())
                  .append(',').append(bIntegrated).append(");\"");
            }
            sb.append('>');
            cif.getEventDescription(sdDay, sb);
            sb.append("</DIV>");
         }
      }
      sb.append("</DIV></TD></TR>");
   }
}
