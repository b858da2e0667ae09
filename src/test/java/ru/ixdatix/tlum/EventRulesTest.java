/*
 * Checks the rules under the event screens, both by calling them directly and by driving the
 * screens. It covers EventsFilter defaults and the filter screen's date pickers, DateUtil
 * formatting and parsing, DataProcessingUtil's HTML and text helpers, and EventListRequest's URL
 * and reply parsing. It also shows how server, parse and network errors reach the user. Expected
 * days come from zone, except teaser dates, which gmt builds in UTC; today turns a day offset into
 * local-midnight seconds for filter bounds and query values. listErrorsReachTheUser points the app
 * at a local HttpServer through a system property.
 */
package ru.ixdatix.tlum;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import ru.ixdatix.tlum.activities.EventDetailActivity;
import ru.ixdatix.tlum.activities.FilterActivity;
import ru.ixdatix.tlum.activities.MainActivity;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventAddToCalendarCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpEventListCallback;
import ru.ixdatix.tlum.fragments.FilterFragment;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.api.EventsApi;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.Event;
import ru.ixdatix.tlum.models.dataobjects.EventsFilter;
import ru.ixdatix.tlum.models.dataobjects.Video;
import ru.ixdatix.tlum.models.network.EventListRequest;
import ru.ixdatix.tlum.utils.DataProcessingUtil;
import ru.ixdatix.tlum.utils.DateUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the event jobs rest on: the filter's dates, date texts, HTML rewriting, the list query, error replies. */
public class EventRulesTest extends AppTestCase {

    /**
     * This is the device zone, and every local-day expectation in these tests is computed in it.
     */
    private final ZoneId zone = ZoneId.systemDefault();

    /** A new filter is today, all types; the weekend is the coming Saturday and Sunday; a custom range keeps whole days, refuses an end before the start, and bounds the list. */
    @Test
    public void eventsFilterDates() {
        // Midnight today in seconds. A fresh filter runs from there to 86399 seconds later, which
        // is 23:59:59 of the same day.
        long today = LocalDate.now(zone).atStartOfDay(zone).toEpochSecond();
        EventsFilter fresh = new EventsFilter();
        assertEquals(EventsFilter.DATE_BUTTON_TODAY, fresh.getDateButtonId());
        assertEquals(today, fresh.getDateFrom());
        assertEquals(today + 86399, fresh.getDateBy());
        assertEquals(-1, fresh.getEventType().getId());

        FilterActivity filter = launch(FilterActivity.class);
        TextView from = filter.findViewById(R.id.textview_date_from);
        TextView by = filter.findViewById(R.id.textview_date_by);
        filter.findViewById(R.id.radiobutton_date_weekend).performClick();
        LocalDate day = LocalDate.now(zone);
        LocalDate sunday = day.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
        // With Sunday s days ahead, the start is s-1 days ahead and the end s days ahead; on a
        // Sunday s is 0 and both fall on today. For example, on a Wednesday s is 4, so the start
        // is today+3 and the end today+4.
        assertEquals(text(day.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : day.until(sunday).getDays() - 1), from.getText().toString());
        assertEquals(text(day.until(sunday).getDays()), by.getText().toString());
        filter.findViewById(R.id.radiobutton_date_other_days).performClick();
        // Picking a start two days ahead, later than the current end, moves the shown end up to
        // that same day.
        pickDate(filter, R.id.textview_date_from, FilterFragment.SELECT_DATE_FROM, 2);
        assertEquals("the end follows a later start", text(2), by.getText().toString());
        // An end before the start is refused with a toast, and the shown end stays on day 2.
        pickDate(filter, R.id.textview_date_by, FilterFragment.SELECT_DATE_BY, 1);
        assertEquals("Дата окончания не может быть раньше даты начала", ShadowToast.getTextOfLatestToast());
        assertEquals(text(2), by.getText().toString());
        pickDate(filter, R.id.textview_date_by, FilterFragment.SELECT_DATE_BY, 3);
        filter.findViewById(R.id.textview_save).performClick();
        EventsFilter saved = DataModel.get(context).getEventsFilter();
        assertEquals(EventsFilter.DATE_BUTTON_OTHER_DAYS, saved.getDateButtonId());
        // The saved start is local midnight of day 2, and the saved end is 23:59:59 of day 3.
        assertEquals(today(2), saved.getDateFrom());
        assertEquals(today(3) + 86399, saved.getDateBy());

        // Kazan's events start on day 7 and 10: a range that is not today or tomorrow keeps its end.
        chooseCity(1003, "Казань");
        MainActivity main = launch(MainActivity.class);
        // Kazan with the saved day 2 to 3 range yields no events, so the empty-list view and its
        // message are shown.
        waitUntil("empty list", () -> main.findViewById(R.id.messageEmptyList).isShown());
        assertTrue(texts(main).contains("По выбранным условиям событий нет"));
    }

    /** DateUtil's teaser (GMT), filter line (device zone) and full texts, parsing and day starts. */
    @Test
    public void dateTexts() {
        // The teaser leaves out the year only within the current year, so y is taken in the device
        // zone.
        int y = LocalDate.now(zone).getYear();
        // A start and end on the same day give one dd/MM; different days give two dd/MM dates
        // joined by a dash.
        assertEquals("05/03", DateUtil.getDateEventTizer(gmt(y, 3, 5, 10), gmt(y, 3, 5, 20)));
        assertEquals("05/03-07/03", DateUtil.getDateEventTizer(gmt(y, 3, 5, 10), gmt(y, 3, 7, 10)));
        assertEquals("05/03-07/04", DateUtil.getDateEventTizer(gmt(y, 3, 5, 10), gmt(y, 4, 7, 10)));
        // An end of 0 gives a single date, and a date in another year adds /yyyy.
        assertEquals("05/03/" + (y + 1), DateUtil.getDateEventTizer(gmt(y + 1, 3, 5, 10), 0));
        // A range crossing into the next year writes the year on both ends.
        assertEquals("30/12/" + y + "-02/01/" + (y + 1), DateUtil.getDateEventTizer(gmt(y, 12, 30, 10), gmt(y + 1, 1, 2, 10)));

        // For the filter line, one day gives dd MMMM and days within one month share the month
        // name. Different months use short month names, and a range across years switches to
        // dd.MM.yy.
        assertEquals("05 March", DateUtil.getDateEventFilter(local(2030, 3, 5, 0), local(2030, 3, 5, 23)));
        assertEquals("5-7 March", DateUtil.getDateEventFilter(local(2030, 3, 5, 0), local(2030, 3, 7, 0)));
        assertEquals("05 Mar - 07 Apr", DateUtil.getDateEventFilter(local(2030, 3, 5, 0), local(2030, 4, 7, 0)));
        assertEquals("30.12.30 - 02.01.31", DateUtil.getDateEventFilter(local(2030, 12, 30, 0), local(2031, 1, 2, 0)));

        int from = gmt(y, 3, 5, 10);
        // Both times give 'с … по …', an empty start leaves only 'по', and null times give the
        // date alone.
        assertEquals("05/03, с 19:00 по 22:00", DateUtil.getDateEventFull(from, from, "19:00", "22:00", context));
        assertEquals("05/03, по 22:00", DateUtil.getDateEventFull(from, from, "", "22:00", context));
        assertEquals("05/03", DateUtil.getDateEventFull(from, from, null, null, context));

        // Parsing returns local midnight in milliseconds. Text that does not parse gives the
        // current time, checked to within 5 seconds.
        long midnight = LocalDate.of(1990, 5, 17).atStartOfDay(zone).toInstant().toEpochMilli();
        assertEquals(midnight, DateUtil.translateToLongDate("17.05.1990", "dd.MM.yyyy"));
        for (String bad : new String[]{"", "17/05", "неделя"}) {
            long now = System.currentTimeMillis();
            assertTrue(bad, Math.abs(DateUtil.translateToLongDate(bad, "dd.MM.yyyy") - now) < 5000);
        }
        // getNowDate cuts a millisecond time down to its local midnight; passing -1 yields today's
        // midnight.
        assertEquals(midnight, DateUtil.getNowDate(midnight + 15 * 3600 * 1000L + 1234));
        assertEquals(today(0) * 1000L, DateUtil.getNowDate(-1));
        long feb28 = LocalDate.of(2031, 2, 28).atStartOfDay(zone).toInstant().toEpochMilli();
        // 23:00 on Feb 28 must stay on Feb 28 and not roll over to the next day.
        assertEquals(feb28, DateUtil.getNowDate(feb28 + 23 * 3600 * 1000L));
    }

    /** Videos and images found in HTML, link and phone clean-up, and the Russian plural of "events". */
    @Test
    public void textRewriting() {
        // Both the full https embed and the scheme-relative one are found. The second is given
        // https and keeps its query, while its id stops at '?'; the preview URL is built from the
        // id.
        List<Video> videos = DataProcessingUtil.getVideoLinksInString(context,
                "<p>a</p><iframe width=\"560\" src=\"https://www.youtube.com/embed/dQw4w9WgXcQ\" allowfullscreen></iframe>"
                        + "<iframe src=\"//youtube.com/embed/abc?rel=0\"></iframe>");
        assertEquals(2, videos.size());
        assertEquals("dQw4w9WgXcQ", videos.get(0).getYoutubeId());
        assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ", videos.get(0).getVideoUrl());
        assertEquals("http://img.youtube.com/vi/dQw4w9WgXcQ/hqdefault.jpg", videos.get(0).getPreviewUrl());
        assertEquals("abc", videos.get(1).getYoutubeId());
        assertEquals("https://www.youtube.com/embed/abc?rel=0", videos.get(1).getVideoUrl());

        // A relative src is prefixed with the server's url, an absolute one is kept, and an img
        // without src is skipped, in document order.
        assertEquals(Arrays.asList(server.url() + "/upload/a.png", "https://cdn.example.org/b.jpg"),
                DataProcessingUtil.getImageLinksInString(context,
                        "<p><img src=\"/upload/a.png\" alt=\"a\"></p><img alt=\"none\"><img class=\"x\" src=\"https://cdn.example.org/b.jpg\">"));
        assertEquals("http://example.org/quest", DataProcessingUtil.getCorrectUrl("example.org/quest"));
        assertEquals("https://example.org/quest", DataProcessingUtil.getCorrectUrl("https://example.org/quest"));
        assertEquals("79161234567", DataProcessingUtil.trimPhoneNumber("+7 916 123 45 67"));

        // A last digit of 1 takes событие, 2 to 4 take события, and others take событий, while 11
        // to 14 always take событий. 111 and 112 show that the rule reads the last two digits.
        String[] expected = {"0 событий", "1 событие", "2 события", "4 события", "5 событий", "11 событий",
                "14 событий", "20 событий", "21 событие", "22 события", "101 событие", "111 событий", "112 событий"};
        for (String e : expected) {
            // The count passed in is the number before the space in each expected text.
            assertEquals(e, DataProcessingUtil.getCountEvents(Integer.parseInt(e.split(" ")[0]), context));
        }
    }

    /** The list's query: promo flag, dates unless a tag is chosen, type, city and last_id only when set; its reply parsing. */
    @Test
    public void eventListRequest() {
        // Every callback appends what it got to one list, which records the outcomes of the five
        // replies below in order.
        List<Object> results = new ArrayList<>();
        HttpEventListCallback callback = new HttpEventListCallback() {
            @Override
            public void onEventList(ArrayList<Event> eventList) {
                results.add(eventList);
            }

            @Override
            public void onServerError(Error error) {
                results.add(error.getCode() + " " + error.getErrors());
            }

            @Override
            public void onFailure(int statusCode) {
                results.add(statusCode);
            }
        };
        ArrayList<String> all = new ArrayList<>(Arrays.asList("-1"));
        // With the all-types entry '-1', type -1, end -1 and last_id 0, only time_from, city_id
        // and limit appear.
        assertEquals("/club-events?time_from=100&city_id=2097&limit=24",
                new EventListRequest(false, false, all, -1, 2097, 100, -1, 0, 24, callback).getUrl());
        // A true promo flag puts is_promo=true first. A set end, type and last_id each add their
        // key, in the order shown.
        assertEquals("/club-events?is_promo=true&time_from=100&time_to=200&type_id=5&city_id=2097&last_id=77&limit=10",
                new EventListRequest(true, false, all, 5, 2097, 100, 200, 77, 10, callback).getUrl());
        // With a tag chosen, time_from becomes today's local midnight in place of the given 100
        // and time_to is dropped; neither type 0 nor city 0 appears.
        assertEquals("/club-events?tags[]=14&time_from=" + today(0) + "&limit=24",
                new EventListRequest(false, false, new ArrayList<>(Arrays.asList("14")), 0, 0, 100, 200, 0, 24, callback).getUrl());

        EventListRequest request = new EventListRequest(false, false, all, -1, 2097, 100, -1, 0, 24, callback);
        // Code 200 with items gives events, and code 200 without items gives an empty list. Code
        // 500 goes to onServerError whether or not items is present, and a body that is not JSON
        // ends in onFailure with status 2.
        request.onSuccess("{\"code\":200,\"items\":[{\"id\":101,\"name\":\"a\"}]}");
        request.onSuccess("{\"code\":200}");
        request.onSuccess("{\"code\":500,\"errors\":[\"Сбой\"],\"items\":[]}");
        request.onSuccess("{\"code\":500,\"errors\":[\"Сбой\"]}");
        request.onSuccess("<html>");
        assertEquals(101, ((List<Event>) results.get(0)).get(0).getId());
        assertEquals(new ArrayList<>(), results.get(1));
        assertEquals(Arrays.asList("500 [Сбой]", "500 [Сбой]", 2), results.subList(2, 5));
    }

    /** What the user sees when the list's reply is a server error, unreadable, or missing. */
    @Test
    public void listErrorsReachTheUser() throws Exception {
        // The body is kept in an AtomicReference, so the handler thread reads whatever the test
        // set last.
        AtomicReference<String> body = new AtomicReference<>("{\"code\":500,\"errors\":[\"Сервис недоступен\"],\"items\":[]}");
        // Port 0 lets the system pick a free loopback port.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            // Every reply has status 500 and whatever body is current.
            exchange.sendResponseHeaders(500, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        failing.start();
        try {
            // Setting this property points the app's list requests at the local server.
            System.setProperty("tlum.server.url", "http://127.0.0.1:" + failing.getAddress().getPort());
            chooseCity(2097, "Москва");
            MainActivity main = launch(MainActivity.class);
            waitUntil("server message", () -> "Сервис недоступен".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(main.findViewById(R.id.messageEmptyList).isShown());

            // The fragment in content_frame is the events list; calling its onRefresh repeats the
            // list request.
            SwipeRefreshLayout.OnRefreshListener list = (SwipeRefreshLayout.OnRefreshListener)
                    main.getFragmentManager().findFragmentById(R.id.content_frame);
            // An HTML body cannot be parsed, so the refresh ends in the data-processing error
            // toast.
            body.set("<html>Bad gateway</html>");
            list.onRefresh();
            waitUntil("parse error", () -> "Ошибка обработки данных".equals(ShadowToast.getTextOfLatestToast()));
            // With the server stopped, the next request cannot connect and shows the no-network
            // toast; the finally block stops the server again if a wait fails first.
            failing.stop(0);
            list.onRefresh();
            waitUntil("no network", () -> "Нет сети".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            failing.stop(0);
        }
    }

    /**
     * An unknown event closes its screen with the server's message, no network with that; add-to-calendar passes
     * on a 404 as it came and any other refusal as a failed add (code 1).
     */
    @Test
    public void detailAndCalendarErrors() {
        // The server knows no event 999, so the screen finishes and shows the server's message as
        // a toast.
        EventDetailActivity detail = launch(EventDetailActivity.class,
                new Intent(context, EventDetailActivity.class).putExtra("idSelectEvent", 999));
        waitUntil("closed", detail::isFinishing);
        assertEquals("Событие не найдено", ShadowToast.getTextOfLatestToast());

        List<String> heard = new ArrayList<>();
        ApiEventAddToCalendarCallback callback = new ApiEventAddToCalendarCallback() {
            @Override
            public void onAddToCalendarOk() {
                heard.add("ok");
            }

            @Override
            public void onErrorAddToCalendar(Error error) {
                heard.add(error.getCode() + " " + error.getErrors());
            }
        };
        keep.add(callback);
        new EventsApi(context).addToCalendar(101, today(0) * 1000L, callback); // signed out: 401
        new EventsApi(context).addToCalendar(101, callback);
        waitUntil("refusals", () -> heard.size() == 2);
        // Both overloads pass on the signed-out refusal as code 1 with the server's message.
        assertEquals(Arrays.asList("1 [Требуется авторизация]", "1 [Требуется авторизация]"), heard);
        signIn();
        // Once signed in, the 404 for an unknown event arrives with its own code and message.
        new EventsApi(context).addToCalendar(999, today(0) * 1000L, callback);
        waitUntil("404", () -> heard.size() == 3);
        assertEquals("404 [Событие не найдено]", heard.get(2));

        // With the server stopped and old toasts cleared, the detail screen closes with the
        // no-network message.
        server.stop();
        ShadowToast.reset();
        EventDetailActivity offline = launch(EventDetailActivity.class,
                new Intent(context, EventDetailActivity.class).putExtra("idSelectEvent", 101));
        waitUntil("closed offline", offline::isFinishing);
        assertEquals("Нет сети", ShadowToast.getTextOfLatestToast());
    }

    /** Picks the day days after today in the date dialog that the view opens. */
    private static void pickDate(FilterActivity filter, int view, String tag, int days) {
        // The click opens the date dialog fragment under tag, and settle lets it show before it is
        // looked up.
        filter.findViewById(view).performClick();
        settle();
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) filter.getFragmentManager().findFragmentByTag(tag)).getDialog();
        // The day is computed with Calendar in the default zone, the same way text() computes it.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming delivers the date to the filter, and settle lets it update its date texts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The filter's text of the day days after today. */
    private static String text(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Formatted as dd.MM.yyyy, the form in which the filter's date fields show a day.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(day.getTime());
    }

    /** Local midnight of the day days after today, in seconds. */
    private long today(int days) {
        return LocalDate.now(zone).plusDays(days).atStartOfDay(zone).toEpochSecond();
    }

    private static int gmt(int year, int month, int day, int hour) {
        // Epoch seconds of the hour in UTC, used for the teaser texts, which DateUtil formats in
        // GMT.
        return (int) LocalDateTime.of(year, month, day, hour, 0).toEpochSecond(ZoneOffset.UTC);
    }

    private int local(int year, int month, int day, int hour) {
        // Epoch seconds of the hour in the device zone, used for the filter line.
        return (int) LocalDateTime.of(year, month, day, hour, 0).atZone(zone).toEpochSecond();
    }
}
