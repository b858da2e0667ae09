/*
 * Converts between epoch milliseconds, Unix-second event ranges and display text. It covers
 * fixed-pattern and custom-pattern formatting, string parsing, Russian month names, several label
 * builders for event ranges, and local midnight. Every formatting method replaces the shared
 * static sdf with a new SimpleDateFormat before using it, so no method depends on a formatter left
 * behind by another. Zone handling differs by method: some read calendar fields in the device zone
 * and format in GMT, some do both in GMT, and some do both in the device zone, so near midnight
 * the same instant can give different day numbers in different methods. getDateEventFull builds on
 * getDateEventTizer and appends optional from/to strings with localized labels.
 */
package ru.ixdatix.tlum.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;

import ru.ixdatix.tlum.R;

public class DateUtil {


    public static final long MIN_DATE = -2208988800000L; //1 января 1900 года


    /**
     * Shared formatter slot. Each formatting call overwrites it with a newly built formatter, so
     * it holds nothing that a later call reads.
     */
    private static SimpleDateFormat sdf;
    public static final TimeZone timeZoneMoscow = TimeZone.getTimeZone("Europe/Moscow");
    public static final TimeZone timeZoneGMT = TimeZone.getTimeZone("GMT");
    /**
     * One day is 86,400,000 ms, and the int product 24*60*60*1000 stays inside the int range
     * before it is widened to long. END_DAY is 86,399,999, the offset of a day's last millisecond
     * from its midnight.
     */
    public static final long ONE_DAY_DATE = 24 * 60 * 60 * 1000;
    public static final long END_DAY = ONE_DAY_DATE - 1;

    /**
     * Indexed by Calendar.MONTH, which counts from 0, so January is index 0. The int overload of
     * getNameMonthRussian shifts its 1-based argument down to fit this indexing.
     */
    private static String[] namesMonth = new String[]{
            "Январь",       //0
            "Февраль",      //1
            "Март",         //2
            "Апрель",       //3
            "Май",          //4
            "Июнь",         //5
            "Июль",         //6
            "Август",       //7
            "Сентябрь",     //8
            "Октябрь",      //9
            "Ноябрь",       //10
            "Декабрь"};     //11

    /**
     * Formats as day.month.four-digit-year in GMT, so an instant at GMT midnight shows its own
     * date whatever the device zone is.
     */
    public static String getDateLongToString(long millisecond) {
        sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        sdf.setTimeZone(timeZoneGMT);
        return sdf.format(millisecond);
    }

    /**
     * Uses the same pattern and GMT zone as getDateLongToString, so both return identical text for
     * the same input.
     */
    public static String getDateShortToString(long millisecond) {
        sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        sdf.setTimeZone(timeZoneGMT);
        return sdf.format(millisecond);
    }

    /**
     * masksDate can be any SimpleDateFormat pattern. When gmt is false the formatter keeps the
     * device default zone, so the result follows local wall-clock time.
     */
    public static String translateToStringDate(long millisecond, String masksDate, boolean gmt) {
        sdf = new SimpleDateFormat(masksDate, Locale.getDefault());
        if (gmt) {
            sdf.setTimeZone(timeZoneGMT);
        }
        return sdf.format(millisecond);
    }

    /**
     * Возвращение месяца на русском языке для диалоговых окон
     *
     * @param millisecond
     * @return
     */
    public static SpannableStringBuilder getNameMonthRussian(long millisecond) {
        // Calendar.getInstance uses the device default zone, so the month and year are those of
        // local time at the given instant.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisecond);
        SpannableStringBuilder spanString = new SpannableStringBuilder();
        spanString.append(namesMonth[calendar.get(Calendar.MONTH)].toString()).append(" ");
        // The bold span covers only the month name and its trailing space.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text appended at its end, so
        // the year added next stays in normal weight.
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.append(String.valueOf(calendar.get(Calendar.YEAR)));
        return spanString;
    }

    /**
     * Возвращение месяца на русском языке для таблиц
     *
     * @param monthInYear
     * @return
     */
    public static String getNameMonthRussian(int monthInYear) {
        // Input is 1-based: 1 maps to index 0 (Январь) and 12 maps to index 11 (Декабрь). Values
        // of 0 or less and values above 12 fall outside the array and return an empty string.
        monthInYear--;
        if (monthInYear >= 0 && monthInYear < namesMonth.length) {
            return namesMonth[monthInYear];
        }
        return "";
    }


    /**
     * Null or empty text yields the current time without any parsing. Otherwise the text is parsed
     * with dateFormat in the device zone and default locale. On ParseException the stack trace is
     * printed and date keeps the new Date() created just before, so the current time is returned
     * in that case too.
     */
    public static long translateToLongDate(String stringDate, String dateFormat) {
        if (TextUtils.isEmpty(stringDate)) {
            return Calendar.getInstance().getTimeInMillis();
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
            Date date = new Date();

            try {
                date = formatter.parse(stringDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return date.getTime();
        }
    }


    /**
     * Формирование тизераЖ
     *
     * @param timeFrom
     * @param timeTo
     * @return
     */

    public static String getDateEventTizer_old(int timeFrom, int timeTo) {
        // Inputs are Unix seconds. The cast to long happens before multiplying by 1000, so large
        // counts do not overflow int arithmetic; 2,000,000,000 × 1000 is far beyond the int range.
        long millisecondsFrom = ((long) timeFrom) * 1000;
        long millisecondsTo = ((long) timeTo) * 1000;
        String dateString;

        // A bound of zero or less counts as missing. If both are missing the range becomes a
        // single instant at now; if one is missing it copies the other. For example, timeFrom 0
        // with timeTo 100 becomes 100,000 ms at both ends.
        if (millisecondsFrom <= 0 && millisecondsTo <= 0) {
            millisecondsFrom = System.currentTimeMillis();
            millisecondsTo = millisecondsFrom;
        } else if (millisecondsFrom > 0 && millisecondsTo <= 0) {
            millisecondsTo = millisecondsFrom;
        } else if (millisecondsFrom <= 0 && millisecondsTo > 0) {
            millisecondsFrom = millisecondsTo;
        }
        Calendar calendarFrom = GregorianCalendar.getInstance(Locale.getDefault());
        Calendar calendarTo = GregorianCalendar.getInstance(Locale.getDefault());
        calendarFrom.setTimeInMillis(millisecondsFrom);
        calendarTo.setTimeInMillis(millisecondsTo);

        // Output shapes: different years give "dd.MM.yy - dd.MM.yy", different months give "dd MMM
        // - dd MMM", the same month gives "d1-d2 MMMM", and the same day gives "dd MMMM". Fields
        // are read in the device zone, but text is formatted in GMT.
        if (Math.abs(calendarTo.get(Calendar.YEAR) - calendarFrom.get(Calendar.YEAR)) != 0) {  //если разные года
            sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
            sdf.setTimeZone(timeZoneGMT);
            dateString = sdf.format(millisecondsFrom) + " - " + sdf.format(millisecondsTo);
        } else if (Math.abs(calendarTo.get(Calendar.MONTH) - calendarFrom.get(Calendar.MONTH)) != 0) {  //если разные месяцы
            sdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
            sdf.setTimeZone(timeZoneGMT);
            dateString = sdf.format(millisecondsFrom) + " - " + sdf.format(millisecondsTo);
        } else {
            if (Math.abs(calendarTo.get(Calendar.DAY_OF_MONTH) - calendarFrom.get(Calendar.DAY_OF_MONTH)) != 0) { //если разные дни
                sdf = new SimpleDateFormat("MMMM", Locale.getDefault());
                sdf.setTimeZone(timeZoneGMT);
                dateString = calendarFrom.get(Calendar.DAY_OF_MONTH) + "-" + calendarTo.get(Calendar.DAY_OF_MONTH)
                        + " " + sdf.format(millisecondsFrom);
            } else {                                                                                                //если равные дни
                sdf = new SimpleDateFormat("dd MMMM", Locale.getDefault());
                sdf.setTimeZone(timeZoneGMT);
                dateString = sdf.format(millisecondsFrom);
            }
        }
        return dateString;
    }

    /**
     * Builds a slash-separated label for an event range given in Unix seconds. Fields are read in
     * GMT and the text is formatted in GMT, so the day shown is the GMT calendar day. Only the
     * current year comes from the device zone, and the year is left out when every date shown
     * falls in that year.
     */
    public static String getDateEventTizer(int timeFrom, int timeTo) {
        long millisecondsFrom = ((long) timeFrom) * 1000;
        long millisecondsTo = ((long) timeTo) * 1000;
        String dateString;
        // Same missing-bound rule as getDateEventTizer_old: both ends zero or negative become now,
        // and one such end copies the other.
        if(millisecondsFrom <= 0 && millisecondsTo <= 0){
            millisecondsFrom = System.currentTimeMillis();
            millisecondsTo = millisecondsFrom;
        }else if(millisecondsFrom > 0 && millisecondsTo <= 0){
            millisecondsTo = millisecondsFrom;
        }else if(millisecondsFrom <= 0 && millisecondsTo > 0){
            millisecondsFrom = millisecondsTo;
        }

        Calendar calendarFrom = GregorianCalendar.getInstance(timeZoneGMT);
        Calendar calendarTo = GregorianCalendar.getInstance(timeZoneGMT);

        // The current year comes from the device zone but is compared with the GMT years of both
        // ends, so the two can differ by one around the turn of the year.
        final int NOW_YEAR = GregorianCalendar.getInstance().get(Calendar.YEAR);
        calendarFrom.setTimeInMillis(millisecondsFrom);
        calendarTo.setTimeInMillis(millisecondsTo);

        int dateYearTo = calendarTo.get(Calendar.YEAR);
        int dateYearFrom = calendarFrom.get(Calendar.YEAR);
        // Different years always show both ends with four-digit years, joined by a hyphen with no
        // spaces.
        if(dateYearTo - dateYearFrom != 0){
            sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            sdf.setTimeZone(timeZoneGMT);
            dateString = sdf.format(calendarFrom.getTimeInMillis()) + "-" + sdf.format(calendarTo.getTimeInMillis());
        }else{
            // Same year but different months: the label is "dd/MM-dd/MM" when that year is the
            // current one, and otherwise "/yyyy" is added to both ends.
            if (Math.abs(calendarTo.get(Calendar.MONTH) - calendarFrom.get(Calendar.MONTH)) != 0) {  //если разные месяцы
                if(NOW_YEAR == calendarFrom.get(Calendar.YEAR) && NOW_YEAR == calendarTo.get(Calendar.YEAR)){
                    sdf = new SimpleDateFormat("dd/MM", Locale.getDefault());
                }else{
                    sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                }
                sdf.setTimeZone(timeZoneGMT);
                dateString = sdf.format(calendarFrom.getTimeInMillis()) + "-" + sdf.format(calendarTo.getTimeInMillis());
            } else {
                // Reached only when year and month match, so comparing DAY_OF_MONTH alone is
                // enough to tell a single day from several.
                if (Math.abs(calendarTo.get(Calendar.DAY_OF_MONTH) - calendarFrom.get(Calendar.DAY_OF_MONTH)) != 0) { //если разные дни
                    if(NOW_YEAR == calendarFrom.get(Calendar.YEAR) && NOW_YEAR == calendarTo.get(Calendar.YEAR)){
                        sdf = new SimpleDateFormat("dd/MM", Locale.getDefault());
                    }else{
                        sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    }
                    sdf.setTimeZone(timeZoneGMT);
                    dateString = sdf.format(calendarFrom.getTimeInMillis()) + "-" + sdf.format(calendarTo.getTimeInMillis());
                } else {                                       //если равные дни
                    // Both ends share the year here, so checking calendarFrom also covers
                    // calendarTo. The result is a single date, not a range.
                    if(NOW_YEAR == calendarFrom.get(Calendar.YEAR)){
                        sdf = new SimpleDateFormat("dd/MM", Locale.getDefault());
                    }else{
                        sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    }
                    sdf.setTimeZone(timeZoneGMT);
                    dateString = sdf.format(calendarFrom.getTimeInMillis());
                }
            }
        }
        return dateString;
    }

    /**
     * Same branching and output shapes as getDateEventTizer, but Joda DateTime uses Joda's default
     * zone for both field reads and formatting. As a result the labels follow local wall-clock
     * dates rather than GMT.
     */
    public static String getDateEventTizer_new(int timeFrom, int timeTo) {
        long millisecondsFrom = ((long) timeFrom) * 1000;
        long millisecondsTo = ((long) timeTo) * 1000;
        String dateString;
        if(millisecondsFrom <= 0 && millisecondsTo <= 0){
            millisecondsFrom = System.currentTimeMillis();
            millisecondsTo = millisecondsFrom;
        }else if(millisecondsFrom > 0 && millisecondsTo <= 0){
            millisecondsTo = millisecondsFrom;
        }else if(millisecondsFrom <= 0 && millisecondsTo > 0){
            millisecondsFrom = millisecondsTo;
        }

        // Joda toString(pattern) formats in the DateTime's own zone, which is the default zone
        // picked at construction, so the comparisons and the text agree.
        DateTime dateTimeFrom = new DateTime(millisecondsFrom);
        DateTime dateTimeTo = new DateTime(millisecondsTo);
        DateTime dateTimeNow = DateTime.now();
        String styleTime;

        int yearNow = dateTimeNow.getYear();
        int yearTo = dateTimeTo.getYear();
        int yearFrom = dateTimeFrom.getYear();
        if(yearTo - yearFrom != 0){
            styleTime = "dd/MM/yyyy";
            dateString = dateTimeFrom.toString(styleTime) + "-" +
                    dateTimeTo.toString(styleTime);
        }else{
            if (dateTimeTo.getMonthOfYear() - dateTimeFrom.getMonthOfYear() != 0) {  //если разные месяцы
                if(yearNow == yearFrom && yearNow == yearTo){
                    styleTime = "dd/MM";
                }else{
                    styleTime = "dd/MM/yyyy";
                }
                dateString = dateTimeFrom.toString(styleTime) + "-" + dateTimeTo.toString(styleTime);
            } else {
                if (dateTimeTo.getDayOfMonth() - dateTimeFrom.getDayOfMonth() != 0) { //если разные дни
                    if(yearNow == yearFrom && yearNow == yearTo){
                        styleTime = "dd/MM";
                    }else{
                        styleTime = "dd/MM/yyyy";
                    }
                    dateString = dateTimeFrom.toString(styleTime) + "-" + dateTimeTo.toString(styleTime);
                }else {                                       //если равные дни
                    if(yearNow == yearFrom){
                        styleTime = "dd/MM";
                    }else{
                        styleTime = "dd/MM/yyyy";
                    }
                    dateString = dateTimeFrom.toString(styleTime);
                }
            }
        }
        return dateString;
    }

    /**
     * Формирование даты для фильтра детальной страницы
     *
     * @param timeFrom
     * @param timeTo
     * @return
     */
    public static String getDateEventFilter(int timeFrom, int timeTo) {

        long millisecondsFrom = ((long) timeFrom) * 1000;
        long millisecondsTo = ((long) timeTo) * 1000;
        String dateString;

        if (millisecondsFrom <= 0 && millisecondsTo <= 0) {
            millisecondsFrom = System.currentTimeMillis();
            millisecondsTo = millisecondsFrom;
        } else if (millisecondsFrom > 0 && millisecondsTo <= 0) {
            millisecondsTo = millisecondsFrom;
        } else if (millisecondsFrom <= 0 && millisecondsTo > 0) {
            millisecondsFrom = millisecondsTo;
        }
        Calendar calendarFrom = GregorianCalendar.getInstance(Locale.getDefault());
        Calendar calendarTo = GregorianCalendar.getInstance(Locale.getDefault());
        calendarFrom.setTimeInMillis(millisecondsFrom);
        calendarTo.setTimeInMillis(millisecondsTo);

        if (Math.abs(calendarTo.get(Calendar.YEAR) - calendarFrom.get(Calendar.YEAR)) != 0) {  //если разные года
            sdf = new SimpleDateFormat ("dd.MM.yy", Locale.getDefault());
            dateString = sdf.format(millisecondsFrom) + " - " + sdf.format(millisecondsTo);
        }else if (Math.abs(calendarTo.get(Calendar.MONTH) - calendarFrom.get(Calendar.MONTH)) != 0) {  //если разные месяцы
            sdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
            dateString = sdf.format(millisecondsFrom) + " - " + sdf.format(millisecondsTo);
        } else {
            if (Math.abs(calendarTo.get(Calendar.DAY_OF_MONTH) - calendarFrom.get(Calendar.DAY_OF_MONTH)) != 0) { //если разные дни
                sdf = new SimpleDateFormat("MMMM", Locale.getDefault());
                // Day numbers come straight from the calendars without zero padding. The month
                // name is taken from the start instant only, which is valid because both ends
                // share a month on this branch.
                dateString = calendarFrom.get(Calendar.DAY_OF_MONTH) + "-" + calendarTo.get(Calendar.DAY_OF_MONTH)
                        + " " + sdf.format(millisecondsFrom);
            } else {                                                                                                //если равные дни
                sdf = new SimpleDateFormat("dd MMMM", Locale.getDefault());
                dateString = sdf.format(millisecondsFrom);
            }
        }
        return dateString;
    }

    /**
     * Формирование даты из тизера + время события
     *
     * @param timeFrom
     * @param timeTo
     * @param dayFrom
     * @param dayTo
     * @return
     */

    public static String getDateEventFull(int timeFrom, int timeTo, String dayFrom, String dayTo, Context context) {
        // Null strings are treated as empty, so the length checks below cannot throw.
        if (dayFrom == null) dayFrom = "";
        if (dayTo == null) dayTo = "";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getDateEventTizer(timeFrom, timeTo));

        // The comma and labels are added only when at least one string is non-empty. With dayFrom
        // "a" and dayTo empty, the tail is ", " + the from label + " a", and no to-label appears.
        if (dayFrom.length() > 0 || dayTo.length() > 0) {
            stringBuilder.append(",");
            if (dayFrom.length() > 0) {
                stringBuilder.append(" ").append(context.getResources().getString(R.string.string_from_date)).append(" ").append(dayFrom);
            }
            if (dayTo.length() > 0) {
                stringBuilder.append(" ").append(context.getResources().getString(R.string.string_to_date)).append(" ").append(dayTo);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Returns local midnight, in the device zone, of the day containing time, or of today when
     * time is zero or negative. c starts at now, the date fields are copied in, and then hour,
     * minute, second and millisecond are zeroed. An afternoon instant therefore maps back to
     * 00:00:00.000 of the same local day.
     */
    public static long getNowDate(long time) {
        Calendar c = Calendar.getInstance();
        if (time > 0) {
            Calendar temp = Calendar.getInstance();
            temp.setTimeInMillis(time);
            c.set(Calendar.YEAR, temp.get(Calendar.YEAR));
            c.set(Calendar.MONTH, temp.get(Calendar.MONTH));
            c.set(Calendar.DAY_OF_MONTH, temp.get(Calendar.DAY_OF_MONTH));
        } else {
            c.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
            c.set(Calendar.MONTH, Calendar.getInstance().get(Calendar.MONTH));
            c.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        }
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

}
