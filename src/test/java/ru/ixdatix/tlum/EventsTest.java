/*
 * Drives the app's event screens through Robolectric: each test seeds or selects data, launches an
 * activity, clicks views and checks what the adapters, started intents and text views end up
 * holding. Server answers arrive asynchronously, so every check of loaded data sits behind a
 * waitUntil condition, often followed by settle so that late callbacks cannot change the result.
 * The one test that needs a delayed answer starts its own com.sun HttpServer on a loopback port,
 * points the app at it through the tlum.server.url system property and stops it in finally. The
 * private events helper reads event ids straight from the list adapter, and the size and content
 * assertions all go through it.
 */
package ru.ixdatix.tlum;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ru.ixdatix.tlum.activities.AuthorizationActivity;
import ru.ixdatix.tlum.activities.EventDetailActivity;
import ru.ixdatix.tlum.activities.FilterActivity;
import ru.ixdatix.tlum.activities.MainActivity;
import ru.ixdatix.tlum.activities.NewsDetailActivity;
import ru.ixdatix.tlum.fragments.ActionListFragment;
import ru.ixdatix.tlum.fragments.BaseEventListFragment;
import ru.ixdatix.tlum.fragments.PromoFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The event jobs, driven from their screens against the stand-in server. */
public class EventsTest extends AppTestCase {

    /** Job 4: the list pages by last_id at its end, pull to refresh reloads the first page, the carousel is on top. */
    @Test
    public void browseEvents() throws Exception {
        // Appends 30 copies of the first seeded event with ids 1001 to 1030 and from/to set to 2,
        // so the city's list outgrows one page: with the 4 seeded events that makes 34, a full
        // first page of 24 and a short second page of 10.
        reseed(seed -> {
            JsonArray events = seed.getAsJsonArray("events");
            JsonObject model = events.get(0).getAsJsonObject();
            for (int i = 0; i < 30; i++) {
                // deepCopy keeps the id and name changes off the model object, which is still the
                // first element of the array.
                JsonObject e = model.deepCopy();
                e.addProperty("id", 1001 + i);
                e.addProperty("name", "Событие " + (i + 1));
                e.addProperty("from", 2);
                e.addProperty("to", 2);
                events.add(e);
            }
        });
        // The city is chosen before MainActivity starts, so its first load already asks for this
        // city's events.
        chooseCity(2097, "Москва");
        MainActivity main = launch(MainActivity.class);
        RecyclerView list = main.findViewById(R.id.recyclerViewEvent);
        RecyclerView promo = main.findViewById(R.id.recyclerViewPromo);
        // 24 is the size of the first page; the other 10 events only arrive once the list is
        // scrolled to its end.
        waitUntil("first page", () -> events(list).size() == 24);
        assertTrue(texts(main).contains("Фестиваль уличной еды"));
        waitUntil("carousel", () -> promo.getAdapter().getItemCount() == 3);

        // Position 24 is the row after the last loaded event, and reaching it makes the list ask
        // for the page after the last id it holds.
        list.scrollToPosition(24);
        waitUntil("second page", () -> events(list).size() == 34);
        // If the second page did not start after last_id, it would repeat events and the set would
        // be smaller than the list.
        assertEquals("no event twice", 34, new HashSet<>(events(list)).size());
        assertEquals(34, list.getAdapter().getItemCount()); // a short page ends the list: no spinner row

        // The fragment in content_frame is cast to OnRefreshListener and onRefresh is called
        // directly, as a swipe would do; the spinner must be on at once and off once the reload
        // ends.
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_list);
        ((SwipeRefreshLayout.OnRefreshListener) main.getFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        assertTrue(refresh.isRefreshing());
        waitUntil("refreshed", () -> !refresh.isRefreshing());
        // The refresh replaces the list with the first page instead of appending to it, so it is
        // back to 24 rows.
        assertEquals(24, events(list).size());
    }

    /** Job 5: tomorrow and the server-only type "Театр" are saved, and the list reloads with only matching events. */
    @Test
    public void filterEvents() {
        chooseCity(2097, "Москва");
        // A controller is kept instead of launch so the test can later pause, stop, restart and
        // resume MainActivity around the result, as when coming back from another activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        RecyclerView list = main.findViewById(R.id.recyclerViewEvent);
        // Without a filter the city shows all 4 seeded events.
        waitUntil("events", () -> events(list).size() == 4);

        main.findViewById(R.id.layout_events_line_filter).performClick();
        // The intent MainActivity started for result both launches FilterActivity with the same
        // extras and is later given to receiveResult as the request the result answers.
        Intent request = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        FilterActivity filter = launch(FilterActivity.class, request);
        View other = filter.findViewById(R.id.layout_other);
        // The view with id 5 is a type the server supplies and the filter adds to layout_other;
        // before it arrives, the findViewById(5) below would return null.
        waitUntil("server types", () -> other.findViewById(5) != null);
        filter.findViewById(R.id.radiobutton_date_tomorrow).performClick();
        // Checking checkbox_other is what shows layout_other, where the server types sit.
        filter.findViewById(R.id.checkbox_other).performClick();
        assertEquals(View.VISIBLE, other.getVisibility());
        other.findViewById(5).performClick();
        filter.findViewById(R.id.textview_save).performClick();
        ShadowActivity shadowFilter = Shadows.shadowOf(filter);
        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowFilter.getResultCode());

        // Stopping before delivering the result and restarting after it follows the order in which
        // Android hands a result back to a stopped activity.
        controller.pause().stop();
        Shadows.shadowOf(main).receiveResult(request, shadowFilter.getResultCode(), shadowFilter.getResultIntent());
        controller.restart().resume();
        // Only event 102 matches tomorrow and the type picked, so the reloaded list has one row.
        waitUntil("filtered list", () -> events(list).size() == 1);
        settle();
        assertEquals("[102]", events(list).toString());
        TextView type = main.findViewById(R.id.textview_events_type_filter);
        assertEquals("Театр", type.getText().toString());
    }

    /** Job 5: the filter rotated before the server's types arrive asks for them again and shows them. */
    @Test
    public void filterRotatedWhileTypesLoad() throws Exception {
        // The latch holds every reply until after recreate, so the first activity's request for
        // types is still open when that activity is destroyed.
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; backlog 0 means the default.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // The handler thread blocks here; an interrupt is rethrown unchecked because the
                // handler may not throw InterruptedException.
                answer.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The body lists one type, id 5, in the code/items shape the filter reads.
            byte[] bytes = "{\"code\":200,\"items\":[{\"id\":5,\"name\":\"Театр\"}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        slow.start();
        try {
            // The property is set before the activity is built, so the filter's first request
            // already goes to this server.
            System.setProperty("tlum.server.url", "http://127.0.0.1:" + slow.getAddress().getPort());
            ActivityController<FilterActivity> controller = Robolectric.buildActivity(FilterActivity.class,
                    new Intent(context, FilterActivity.class).putExtra("isShowTypeFilter", true)).setup();
            // recreate destroys the activity while its request is blocked and builds a new one,
            // which has to ask for the types again.
            controller.recreate();
            // Releasing the latch answers every blocked request; the condition below only holds if
            // the new activity's layout gets view 5.
            answer.countDown();
            waitUntil("server types", () -> controller.get().findViewById(R.id.layout_other).findViewById(5) != null);
        } finally {
            // stop(0) runs even when the wait fails, so the port is never left bound for later
            // tests.
            slow.stop(0);
        }
    }

    /** Job 6: event 102 shows its text without the iframe, time, place, its video page, sponsor links, and shares. */
    @Test
    public void openEvent() {
        // The idSelectEvent extra picks the event the screen loads.
        EventDetailActivity detail = launch(EventDetailActivity.class,
                new Intent(context, EventDetailActivity.class).putExtra("idSelectEvent", 102));
        TextView title = detail.findViewById(R.id.textViewTitleFullEvens);
        waitUntil("event", () -> title.getText().length() > 0);
        settle();
        assertEquals("Спектакль «Вишнёвый сад»", title.getText().toString());
        String time = ((TextView) detail.findViewById(R.id.textViewDataEvent)).getText().toString();
        // The date part depends on the event's day, so only the time range at the end is checked.
        assertTrue(time, time.endsWith(", с 19:00 по 22:00"));
        assertEquals("Москва, Театральная площадь, 1", ((TextView) detail.findViewById(R.id.textViewPlaceEvent)).getText().toString());
        // The text goes into the WebView through loadDataWithBaseURL, and the shadow keeps the
        // last data passed.
        String html = Shadows.shadowOf((WebView) detail.findViewById(R.id.webViewContent)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Билеты в кассах театра."));
        // The iframe is left out of the text while the video gets its own pager, which holds
        // exactly one page here.
        assertFalse(html.contains("<iframe"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_video).getVisibility());
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.viewpager_video)).getAdapter().getCount());

        RecyclerView sponsors = detail.findViewById(R.id.recyclerViewSponsorsEvent);
        assertEquals(2, sponsors.getAdapter().getItemCount());
        // getChildAt only finds laid-out rows; the second sponsor's link button must open its URL
        // with ACTION_VIEW.
        sponsors.getChildAt(1).findViewById(R.id.imageViewLink).performClick();
        Intent link = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/sponsor/radio", link.getDataString());

        // Menu.FIRST is the id of the share item; sharing goes through a chooser wrapping an
        // ACTION_SEND intent.
        Shadows.shadowOf(detail).clickMenuItem(Menu.FIRST);
        Intent chooser = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(title.getText().toString(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text ends with a blank line and the event's address on server.url().
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\n" + server.url() + "/events/102"));
    }

    /** Job 11: the action club shows the promo screen signed out, and the members-only list signed in. */
    @Test
    public void actionClub() {
        chooseCity(2097, "Москва");
        MainActivity main = launch(MainActivity.class);
        ListView menu = main.findViewById(R.id.listview_sidemenu);
        // Side menu position 2 opens the action club; signed out it shows PromoFragment and its
        // join button.
        menu.performItemClick(null, 2, 2);
        settle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof PromoFragment);
        main.findViewById(R.id.buttonJoinClub).performClick();
        assertEquals(AuthorizationActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // After signIn the same menu item swaps in ActionListFragment, which lists club events
        // only.
        signIn();
        menu.performItemClick(null, 2, 2);
        settle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ActionListFragment);
        RecyclerView list = main.findViewById(R.id.recyclerViewEvent);
        waitUntil("club events", () -> events(list).size() > 0);
        settle();
        // Only event 108 is in the club list.
        assertEquals("[108]", events(list).toString());
        assertTrue(texts(main).contains("Розыгрыш билетов для участников клуба"));
    }

    /** Job 12: carousel items open an event's link in the browser, an event's detail, and a news item's detail. */
    @Test
    public void promoCarousel() throws Exception {
        // Puts event 109 ahead of the first promoblock's club_events, so the carousel's first item
        // is 109 and the rest follow in their old order.
        reseed(seed -> {
            JsonArray events = seed.getAsJsonArray("promoblocks").get(0).getAsJsonObject().getAsJsonArray("club_events");
            JsonArray withLink = new JsonArray();
            withLink.add(109);
            // addAll keeps the former items after 109, so child 1 is the former first item, 102.
            withLink.addAll(events);
            seed.getAsJsonArray("promoblocks").get(0).getAsJsonObject().add("club_events", withLink);
        });
        chooseCity(2097, "Москва");
        MainActivity main = launch(MainActivity.class);
        RecyclerView promo = main.findViewById(R.id.recyclerViewPromo);
        // Both clicks below need two laid-out children.
        waitUntil("carousel", () -> promo.getChildCount() >= 2);
        promo.getChildAt(0).performClick();
        Intent browser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/quest", browser.getDataString());
        promo.getChildAt(1).performClick();
        Intent event = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(102, event.getIntExtra("idSelectEvent", -1));

        ((ListView) main.findViewById(R.id.listview_sidemenu)).performItemClick(null, 3, 3);
        // Side menu position 3 replaces the content with a screen that has its own
        // recyclerViewPromo.
        settle();
        // The view is looked up again because the event carousel found earlier belongs to the
        // replaced fragment.
        RecyclerView newsPromo = main.findViewById(R.id.recyclerViewPromo);
        waitUntil("news carousel", () -> newsPromo.getChildCount() > 0);
        newsPromo.getChildAt(0).performClick();
        Intent news = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), news.getComponent().getClassName());
        assertEquals(201, news.getIntExtra("idSelectNews", -1));
    }

    /** The ids of the events the list's adapter shows, without its spinner row. */
    private static List<Integer> events(RecyclerView list) {
        // The cast fails if the list holds any adapter but BaseEventListFragment's.
        BaseEventListFragment.RecyclerViewAdapter adapter = (BaseEventListFragment.RecyclerViewAdapter) list.getAdapter();
        List<Integer> ids = new ArrayList<>();
        // The loop stops at the first item with a negative id, the row the list shows as its
        // spinner, so that row and anything after it are never counted.
        for (int i = 0; i < adapter.getItemCount() && adapter.getItem(i).getId() >= 0; i++) {
            ids.add(adapter.getItem(i).getId());
        }
        return ids;
    }
}
