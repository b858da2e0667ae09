/*
 * Tests adding events to the user's calendar from the event list and detail screens, removing
 * them, moving to the my-calendar screen, and that screen's month grid, including rotations, late
 * replies and network failures. Entries are seeded with putInCalendar, which sends the same add
 * request the app does, and screens are driven through the helpers at the end that find list rows,
 * dialogs and numbered day cells. Dialogs are looked up by BaseActivity's tags in the support
 * fragment manager, while content screens sit in the platform fragment manager under
 * content_frame. A network failure is staged by pointing the tlum.server.url property at a
 * StubServer that was started and then stopped.
 */
package ru.ixdatix.tlum;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ixdatix.tlum.activities.EventDetailActivity;
import ru.ixdatix.tlum.activities.MainActivity;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventAddToCalendarCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventRemoveFromCalendarCallback;
import ru.ixdatix.tlum.fragments.MyCalendarListFragment;
import ru.ixdatix.tlum.models.api.EventsApi;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.EventCalendar;
import ru.ixdatix.tlum.stubs.server.StubServer;
import ru.ixdatix.tlum.views.CellCalendarView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 7-10 (add to my calendar on a chosen day, remove, go to my calendar, my calendar) and the
 * rules they rest on. A tall screen keeps every list row and calendar cell laid out.
 */
@Config(qualifiers = "w360dp-h1800dp")
public class CalendarTest extends AppTestCase {
    /** BaseActivity's dialog tags (protected there). */
    private static final String DATE_DIALOG = "selectDateCalendar";
    /**
     * Tag of the dialog that asks to confirm a removal.
     */
    private static final String DELL_DIALOG = "confirmDellFromCalendar";
    /**
     * Tag of the dialog offered after an add succeeds, whose positive button leads to my calendar.
     */
    private static final String GO_CALENDAR_DIALOG = "confirmAddInCalendar";

    /**
     * Job 7 from the list, then job 9: the add link opens the date dialog, another day is picked,
     * and the server must store that day.
     */
    @Test
    public void addFromListOnChosenDay() {
        signIn();
        chooseCity(2097, "Москва");
        MainActivity main = launch(MainActivity.class);
        View row = eventRow(main, "Фестиваль уличной еды");
        row.findViewById(R.id.textViewEventsAddInCalendar).performClick();
        settle();

        DialogFragment dateDialog = dialog(main, DATE_DIALOG);
        LocalDate day = pickOtherDay(dateDialog.getDialog().getWindow().getDecorView());
        // The next Sunday on or after today: on a Wednesday, Saturday is three days on and Sunday
        // four; on a Sunday, nextOrSame gives the Saturday six days on, so the bound is seven days
        // away.
        LocalDate sunday = LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY)).plusDays(1);
        // The picked day must lie within today to that Sunday, the span the event's days leave
        // open.
        assertTrue(day + " outside the event's days", !day.isBefore(LocalDate.now()) && !day.isAfter(sunday));
        button(dateDialog, DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("event 101 on the server", () -> server.calendar(EMAIL).containsKey(101));
        // The app sends GMT midnight of the chosen day in epoch seconds; for example the second
        // day of 1970 gives 86400.
        long gmtMidnight = day.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        // A single-day add stores the same value as both start and end of the entry.
        assertEquals(gmtMidnight, server.calendar(EMAIL).get(101)[0]);
        assertEquals(gmtMidnight, server.calendar(EMAIL).get(101)[1]);
        waitUntil("'go to my calendar' dialog", () -> shown(main, GO_CALENDAR_DIALOG));

        // Job 9 from the list: the dialog's positive button opens my calendar in place.
        button(dialog(main, GO_CALENDAR_DIALOG), DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("my calendar", () -> main.getFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof MyCalendarListFragment);
    }

    /**
     * Job 8 from the detail screen: an entry for today makes the button offer removal, and
     * confirming must delete it, show the removed message and restore the add label.
     */
    @Test
    public void removeFromDetail() throws Exception {
        signIn();
        chooseCity(2287, "Санкт-Петербург");
        putInCalendar(104, LocalDate.now(), LocalDate.now());
        EventDetailActivity detail = launch(EventDetailActivity.class,
                new Intent(context, EventDetailActivity.class).putExtra("idSelectEvent", 104));
        TextView button = detail.findViewById(R.id.buttonAddInCalendar);
        // The label changes only once the detail has loaded and knows the event is in the
        // calendar.
        waitUntil("detail loaded", () -> "Убрать из календаря".contentEquals(button.getText()));
        button.performClick();
        settle();

        button(dialog(detail, DELL_DIALOG), DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("event 104 gone from the server", () -> !server.calendar(EMAIL).containsKey(104));
        // texts collects the shown texts, which include the snackbar's.
        waitUntil("'removed' snackbar", () -> texts(detail).contains("Событие удалено из календаря"));
        assertEquals("В календарь", button.getText().toString());
    }

    /** An add from the detail screen that fails shows its error, not the 'go to my calendar' dialog. */
    @Test
    public void failedAddFromDetailShowsError() throws Exception {
        signIn();
        EventDetailActivity detail = launch(EventDetailActivity.class,
                new Intent(context, EventDetailActivity.class).putExtra("idSelectEvent", 102));
        TextView button = detail.findViewById(R.id.buttonAddInCalendar);
        waitUntil("detail loaded", () -> "В календарь".contentEquals(button.getText()));
        button.performClick();
        settle();
        // Port 0 lets the system pick a free port; once stopped, nothing listens at that address,
        // so the next request fails to connect.
        StubServer gone = StubServer.start(0);
        gone.stop();
        // The switch comes after the detail loaded and the date dialog opened, so only the add
        // request fails.
        System.setProperty("tlum.server.url", gone.url());
        button(dialog(detail, DATE_DIALOG), DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("error shown", () -> "Нет сети!".equals(ShadowToast.getTextOfLatestToast()));
        // settle gives a wrongly shown dialog time to appear before the check.
        settle();
        assertFalse(shown(detail, GO_CALENDAR_DIALOG));
    }

    @Test
    public void goToMyCalendarFromDetailOpenedFromList() {
        signIn();
        chooseCity(2097, "Москва");
        // The list screen is built through a controller so it can be stopped and brought back
        // around the detail screen, as when detail is on top of it.
        ActivityController<MainActivity> mainController =
                Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();
        MainActivity main = mainController.get();
        eventRow(main, "Спектакль «Вишнёвый сад»").performClick();
        // The row click starts the detail screen; reusing its intent gives detail the same extras
        // the list sent.
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        mainController.pause().stop();

        EventDetailActivity detail = launch(EventDetailActivity.class, open);
        TextView button = detail.findViewById(R.id.buttonAddInCalendar);
        waitUntil("detail loaded", () -> "В календарь".contentEquals(button.getText()));
        button.performClick();
        settle();
        button(dialog(detail, DATE_DIALOG), DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("'go to my calendar' dialog", () -> shown(detail, GO_CALENDAR_DIALOG));
        // On the detail screen the dialog's positive button closes detail instead of opening my
        // calendar there.
        button(dialog(detail, GO_CALENDAR_DIALOG), DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("detail closes", detail::isFinishing);

        // Once restarted and resumed, the list screen must show my calendar, so the choice made on
        // detail reaches it while it was stopped.
        mainController.restart().start().resume();
        settle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof MyCalendarListFragment);
    }

    @Test
    public void myCalendarMonthGridDayFilterAndArrows() throws Exception {
        signIn();
        chooseCity(2097, "Москва");
        // First day of the current GMT month; entries go on its 10th and 20th and on the 10th of
        // next month.
        LocalDate first = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1);
        putInCalendar(104, first.withDayOfMonth(10), first.withDayOfMonth(10));
        putInCalendar(102, first.withDayOfMonth(20), first.withDayOfMonth(20));
        putInCalendar(101, first.plusMonths(1).withDayOfMonth(10), first.plusMonths(1).withDayOfMonth(10));
        MainActivity main = launch(MainActivity.class);
        ListView menu = main.findViewById(R.id.listview_sidemenu);
        // Side menu row 0 opens my calendar.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        View calendar = waitForCalendar(main);

        Map<Integer, View> cells = dayCells(calendar);
        // A cell's count label reads "1 соб." with one entry and is empty with none.
        assertEquals("1 соб.", count(cells.get(10)));
        assertEquals("1 соб.", count(cells.get(20)));
        assertEquals("", count(cells.get(11)));
        // The day picked on opening is the first one with events from today on: click the other.
        boolean tenth = LocalDate.now(ZoneOffset.UTC).getDayOfMonth() > 10;
        cells.get(tenth ? 10 : 20).performClick();
        assertEquals(names(tenth ? "Шоу фонтанов" : "Спектакль «Вишнёвый сад»"), shownEvents(main));

        // The next month holds only its one seeded entry.
        calendar.findViewById(R.id.imageButtonForward).performClick();
        waitUntil("next month's events", () -> shownEvents(main).equals(names("Фестиваль уличной еды")));
        calendar.findViewById(R.id.imageButtonBack).performClick();
        waitUntil("this month's events", () -> shownEvents(main)
                .equals(names("Шоу фонтанов", "Спектакль «Вишнёвый сад»")));

        // Forward and back before the next month's reply: the month shown is the month listed.
        calendar.findViewById(R.id.imageButtonForward).performClick();
        calendar.findViewById(R.id.imageButtonBack).performClick();
        settle();
        waitUntil("this month's events again", () -> shownEvents(main)
                .equals(names("Шоу фонтанов", "Спектакль «Вишнёвый сад»")));
    }

    /** My calendar rotated while its month is loading: the new screen loads the month itself. */
    @Test
    public void myCalendarRotatedWhileLoading() throws Exception {
        signIn();
        chooseCity(2097, "Москва");
        putInCalendar(104, LocalDate.now(ZoneOffset.UTC), LocalDate.now(ZoneOffset.UTC));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Executing the pending transaction puts my calendar in place before the recreate, while
        // its month request is still out.
        controller.get().goToMyCalendarPositionMenu();
        controller.get().getFragmentManager().executePendingTransactions();
        // After the recreate the old screen is gone, and the new one must still end up listing
        // today's entry.
        controller.recreate();
        waitForCalendar(controller.get());
        assertEquals(names("Шоу фонтанов"), shownEvents(controller.get()));
    }

    /** A removal dialog confirmed after a rotation whose row is gone (list: position not kept; my calendar: month not back) removes nothing and does not crash. */
    @Test
    public void removalConfirmedAfterRotation() throws Exception {
        signIn();
        chooseCity(2287, "Санкт-Петербург");
        putInCalendar(104, LocalDate.now(ZoneOffset.UTC), LocalDate.now(ZoneOffset.UTC));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The row is already in the calendar, so its link opens the removal dialog, which the
        // recreate then restores on the new activity.
        eventRow(controller.get(), "Шоу фонтанов").findViewById(R.id.textViewEventsAddInCalendar).performClick();
        controller.recreate();
        // Confirming on the new activity finds no row to remove, since the list position is not
        // kept.
        button(dialog(controller.get(), DELL_DIALOG), DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        controller.get().goToMyCalendarPositionMenu();
        GridView grid = waitForCalendar(controller.get()).getRootView().findViewById(R.id.gridViewEvent);
        // The grid must hold more than one child; the second is used as the event row.
        waitUntil("my calendar row", () -> grid.getChildCount() > 1);
        grid.getChildAt(1).findViewById(R.id.textViewEventsAddInCalendar).performClick();
        StubServer gone = StubServer.start(0); // the month's reload after the rotation does not come back
        gone.stop();
        System.setProperty("tlum.server.url", gone.url());
        controller.recreate();
        button(dialog(controller.get(), DELL_DIALOG), DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The entry survives both confirmations, so neither removed anything.
        assertTrue(server.calendar(EMAIL).containsKey(104));
    }

    /** My calendar given a new view (detached and attached again) numbers the day cells of its new header. */
    @Test
    public void myCalendarNewViewHasDayCells() throws Exception {
        signIn();
        chooseCity(2097, "Москва");
        putInCalendar(104, LocalDate.now(ZoneOffset.UTC), LocalDate.now(ZoneOffset.UTC));
        MainActivity main = launch(MainActivity.class);
        main.goToMyCalendarPositionMenu();
        View first = waitForCalendar(main);
        android.app.Fragment calendar = main.getFragmentManager().findFragmentById(R.id.content_frame);
        // Detaching and attaching again makes the fragment build a new view.
        main.getFragmentManager().beginTransaction().detach(calendar).attach(calendar).commit();
        main.getFragmentManager().executePendingTransactions();
        View header = waitForCalendar(main);
        // The header found must be a new view object, not the one from before.
        assertTrue(header != first);
        // Today's cell in the new header must count the entry.
        assertEquals("1 соб.", count(dayCells(header).get(LocalDate.now(ZoneOffset.UTC).getDayOfMonth())));
    }

    /** Removals whose replies arrive after the user has left the list, then my calendar, for the news. */
    @Test
    public void removalRepliesAfterLeaving() throws Exception {
        signIn();
        chooseCity(2287, "Санкт-Петербург");
        putInCalendar(104, LocalDate.now(ZoneOffset.UTC), LocalDate.now(ZoneOffset.UTC));
        MainActivity main = launch(MainActivity.class);
        eventRow(main, "Шоу фонтанов").findViewById(R.id.textViewEventsAddInCalendar).performClick();
        // The reply to this removal arrives after the news screen has replaced the list.
        confirmAndLeave(main);
        waitUntil("removed from the list", () -> !server.calendar(EMAIL).containsKey(104));
        // settle lets the late reply run against the screen already left; it must not crash.
        settle();

        // Seeded again for the second round, from my calendar.
        putInCalendar(104, LocalDate.now(ZoneOffset.UTC), LocalDate.now(ZoneOffset.UTC));
        main.goToMyCalendarPositionMenu();
        GridView grid = waitForCalendar(main).getRootView().findViewById(R.id.gridViewEvent);
        waitUntil("my calendar row", () -> grid.getChildCount() > 1);
        grid.getChildAt(1).findViewById(R.id.textViewEventsAddInCalendar).performClick();
        confirmAndLeave(main);
        waitUntil("removed from my calendar", () -> !server.calendar(EMAIL).containsKey(104));
        settle();
    }

    /** Confirms the removal at once, as the dialog's positive button does, and opens the news before the reply. */
    private void confirmAndLeave(MainActivity main) {
        android.app.Fragment screen = main.getFragmentManager().findFragmentById(R.id.content_frame);
        keep.add(screen); // a screen just left may still be in memory when the reply comes
        settle();
        // dialog fails the test unless the removal dialog is present.
        dialog(main, DELL_DIALOG);
        // The screen's tag tells the activity which screen asked for the removal.
        main.onDellEventFromCalendar(true, screen.getTag());
        ((ListView) main.findViewById(R.id.listview_sidemenu)).performItemClick(null, 3, 3);
        // Executing the transaction makes the news screen replace the current one before the
        // reply.
        main.getFragmentManager().executePendingTransactions();
    }

    /** An event without an end date is added at once, on its own start day. */
    @Test
    public void eventWithoutEndDateAddedFromListOnItsOwnDay() {
        // Event 106 has no end date, so adding it asks for no day.
        signIn();
        chooseCity(2287, "Санкт-Петербург");
        MainActivity main = launch(MainActivity.class);
        eventRow(main, "Постоянная экспозиция «Город мастеров»")
                .findViewById(R.id.textViewEventsAddInCalendar).performClick();

        waitUntil("event 106 on the server", () -> server.calendar(EMAIL).containsKey(106));
        // GMT midnight of today's local date, stored as both ends.
        long startDay = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        assertEquals(startDay, server.calendar(EMAIL).get(106)[0]);
        assertEquals(startDay, server.calendar(EMAIL).get(106)[1]);
    }

    /** An entry shows on each GMT day from calendar_time_from to calendar_time_to, if the event ends. */
    @Test
    public void calendarPlacesEntryOnEachDayOfItsSpanOnlyWhenEventHasEnd() throws Exception {
        // Spans of three days each; only the event with an end date is placed on every day of its
        // span.
        signIn();
        chooseCity(2097, "Москва");
        LocalDate first = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1);
        // 104 spans the 10th to the 12th and must show on each of them.
        putInCalendar(104, first.withDayOfMonth(10), first.withDayOfMonth(12));
        // 106 spans the 20th to the 22nd but has no end date, so it shows on the 20th only.
        putInCalendar(106, first.withDayOfMonth(20), first.withDayOfMonth(22));
        MainActivity main = launch(MainActivity.class);
        main.goToMyCalendarPositionMenu();
        Map<Integer, View> cells = dayCells(waitForCalendar(main));

        for (int d : new int[]{10, 11, 12, 20}) {
            assertEquals("day " + d, "1 соб.", count(cells.get(d)));
        }
        // The 9th and 13th lie outside 104's span; the 21st and 22nd lie inside 106's span but
        // stay empty.
        for (int d : new int[]{9, 13, 21, 22}) {
            assertEquals("day " + d, "", count(cells.get(d)));
        }
    }

    /**
     * Without signIn the server refuses the removal with 401 and its message; with the server gone
     * the callback gets code 1.
     */
    @Test
    public void removeForwardsServerErrorsAndReportsNetworkFailure() throws Exception {
        List<Error> errors = new ArrayList<>();
        ApiEventRemoveFromCalendarCallback callback = new ApiEventRemoveFromCalendarCallback() {
            @Override
            public void onRemoveFromCalendarOk() {
            }

            @Override
            public void onError(Error error) {
                errors.add(error);
            }
        };
        // Kept in the base class's list so the callback stays reachable until its reply arrives.
        keep.add(callback);
        new EventsApi(context).removeFromCalendar(104, callback);
        waitUntil("server error", () -> errors.size() == 1);
        assertEquals(401, errors.get(0).getCode());
        assertEquals("Требуется авторизация", errors.get(0).getErrors().get(0));

        // A stopped server's address on a free port makes the second request fail to connect.
        StubServer gone = StubServer.start(0);
        gone.stop();
        System.setProperty("tlum.server.url", gone.url());
        new EventsApi(context).removeFromCalendar(104, callback);
        waitUntil("network failure", () -> errors.size() == 2);
        // Code 1 marks the network failure, as the sign-in tests also expect.
        assertEquals(1, errors.get(1).getCode());
        assertEquals("Нет сети!", errors.get(1).getErrors().get(0));
    }

    /**
     * An add for an id the server does not hold passes the 404 and its message to
     * onErrorAddToCalendar.
     */
    @Test
    public void addForwardsNotFound() {
        signIn();
        List<Error> errors = new ArrayList<>();
        ApiEventAddToCalendarCallback callback = new ApiEventAddToCalendarCallback() {
            @Override
            public void onAddToCalendarOk() {
            }

            @Override
            public void onErrorAddToCalendar(Error error) {
                errors.add(error);
            }
        };
        keep.add(callback);
        // 999 is absent from the server's events; the current time is the day sent.
        new EventsApi(context).addToCalendar(999, System.currentTimeMillis(), callback);
        waitUntil("404", () -> errors.size() == 1);
        assertEquals(404, errors.get(0).getCode());
        assertEquals("Событие не найдено", errors.get(0).getErrors().get(0));
    }

    // ------------------------------------------------------------------ helpers

    /** Stores a calendar entry the way the app's add request does, with its own span. */
    private void putInCalendar(int eventId, LocalDate from, LocalDate to) throws Exception {
        // Both ends go as epoch seconds of GMT midnight, the form the app's add uses; the 2nd of
        // January 1970 would be 86400.
        URL url = new URL(server.url() + "/api/v1/club-event/add-to-calendar/" + eventId
                + "?calendar_time_from=" + from.atStartOfDay(ZoneOffset.UTC).toEpochSecond()
                + "&calendar_time_to=" + to.atStartOfDay(ZoneOffset.UTC).toEpochSecond());
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        // The stored key from signIn puts the entry in that user's calendar.
        c.setRequestProperty("X-Apikey", prefs().getApiKey());
        // Any answer other than 200 fails the seeding at once.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /**
     * Only laid-out children are scanned, which is why the tall screen matters; a row off screen
     * is never found.
     */
    private static View eventRow(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.recyclerViewEvent);
        // The one-element array lets the lambda hand the found row back.
        View[] row = new View[1];
        waitUntil("row " + name, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.textViewEventsTitle);
                // Children without a title view are skipped.
                if (title != null && name.contentEquals(title.getText())) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    /** Clicks a selectable day other than the preselected one (next month if none is left). */
    private static LocalDate pickOtherDay(View dialogView) {
        // Two rounds: the month shown, then the next one after the forward arrow.
        for (int tries = 0; tries < 2; tries++) {
            List<CellCalendarView> cells = new ArrayList<>();
            collectCells(dialogView, cells);
            for (CellCalendarView cell : cells) {
                // The first cell in the available state is taken.
                if (cell.isStateAvailable()) {
                    cell.performClick();
                    // The click must move the cell to the selected state.
                    assertTrue(cell.isStateSelected());
                    // LocalDate.of needs months 1 to 12, so the cell's month is read in that
                    // range.
                    return LocalDate.of(cell.getYear(), cell.getMonth(), cell.getDay());
                }
            }
            dialogView.findViewById(R.id.imageButtonForward).performClick();
        }
        throw new AssertionError("no selectable day");
    }

    /**
     * Depth-first walk collecting every calendar cell in view order.
     */
    private static void collectCells(View v, List<CellCalendarView> out) {
        if (v instanceof CellCalendarView) {
            out.add((CellCalendarView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectCells(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static DialogFragment dialog(android.support.v4.app.FragmentActivity a, String tag) {
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message when the dialog is absent.
        assertNotNull(tag, d);
        return d;
    }

    private static boolean shown(android.support.v4.app.FragmentActivity a, String tag) {
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        // False when the fragment is missing, has no dialog yet or its dialog is hidden.
        return d != null && d.getDialog() != null && d.getDialog().isShowing();
    }

    private static View button(DialogFragment d, int which) {
        // Casts to the support AlertDialog; getButton returns a button once the dialog has been
        // shown.
        return ((AlertDialog) d.getDialog()).getButton(which);
    }

    /** The my-calendar header once its day cells are numbered. */
    private static View waitForCalendar(MainActivity main) {
        // The one-element array lets the lambda hand the header back.
        View[] header = new View[1];
        waitUntil("my calendar grid", () -> {
            View days = main.findViewById(R.id.layout_days_calendar);
            View calendar = main.findViewById(R.id.linearLayoutCalendar);
            // Not ready while the day rows are missing, the calendar is hidden or no cell is
            // numbered yet.
            if (days == null || calendar.getVisibility() != View.VISIBLE || dayCells(days).isEmpty()) {
                return false;
            }
            // The month name's grandparent is taken as the header that contains the day rows, so
            // dayCells can be called on it.
            header[0] = (View) main.findViewById(R.id.textViewNameMonth).getParent().getParent();
            return true;
        });
        return header[0];
    }

    /** Day number -> cell, for the cells of the shown month. */
    private static Map<Integer, View> dayCells(View root) {
        // Rows of layout_days_calendar hold one cell per day.
        Map<Integer, View> cells = new HashMap<>();
        ViewGroup rows = root.findViewById(R.id.layout_days_calendar);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView date = row.getChildAt(c).findViewById(R.id.textViewDate);
                // Only cells tagged TRUE belong to the shown month; others are skipped, so each
                // day number maps to one cell.
                if (Boolean.TRUE.equals(date.getTag())) {
                    cells.put(Integer.parseInt(date.getText().toString()), row.getChildAt(c));
                }
            }
        }
        return cells;
    }

    private static String count(View cell) {
        // Empty text means the day holds no entries.
        return ((TextView) cell.findViewById(R.id.textViewCountEvent)).getText().toString();
    }

    /** The event names the my-calendar grid holds below its header. */
    private static List<String> shownEvents(MainActivity main) {
        GridView grid = main.findViewById(R.id.gridViewEvent);
        List<String> out = new ArrayList<>();
        // Reads the adapter, not the laid-out children, so rows off screen still count.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // Only items with a positive id are events; others in the adapter are skipped.
            if (item instanceof EventCalendar && ((EventCalendar) item).getId() > 0) {
                out.add(((EventCalendar) item).getName());
            }
        }
        return out;
    }

    private static List<String> names(String... names) {
        return new ArrayList<>(java.util.Arrays.asList(names));
    }
}
