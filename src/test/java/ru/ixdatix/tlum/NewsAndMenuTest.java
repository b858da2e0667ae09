/*
 * Drives the main screen and the news detail screen under Robolectric against the test server: the
 * side menu, the news list with its tag-group spinner, paging and pull to refresh, a news item,
 * the offline notice, the welcome dialog, the about screen and the menu's answer to new intents.
 * The helpers act as a user would: start picks a city and builds MainActivity, menu taps a side
 * menu row, and pickGroup touches the spinner and then selects in it. Each step then waits with
 * settle or waitUntil before reading views, because the answers come later. Tests that change the
 * server's data reseed or stop it before the activity starts.
 */
package ru.ixdatix.tlum;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import ru.ixdatix.tlum.activities.MainActivity;
import ru.ixdatix.tlum.activities.NewsDetailActivity;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiGroupsTagsForNewsCallback;
import ru.ixdatix.tlum.fragments.AboutFragment;
import ru.ixdatix.tlum.fragments.ActionListFragment;
import ru.ixdatix.tlum.fragments.EventListFragment;
import ru.ixdatix.tlum.fragments.MyCalendarListFragment;
import ru.ixdatix.tlum.fragments.NewsListFragment;
import ru.ixdatix.tlum.fragments.PromoFragment;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.api.TagsApi;
import ru.ixdatix.tlum.models.dataobjects.EventsFilter;
import ru.ixdatix.tlum.models.dataobjects.Tag;
import ru.ixdatix.tlum.stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 13, 14, 25, 26, 29, 30: news, the offline notice, the welcome dialog, the about screen, the side menu. */
public class NewsAndMenuTest extends AppTestCase {

    /**
     * The six seed titles in the order the unfiltered list shows them. The group tests pick their
     * expected rows by index: the even indexes for spinner position 1 and the odd ones for
     * position 2.
     */
    private static final List<String> ALL_NEWS = Arrays.asList("В парках открылись летние веранды",
            "Театры объявили премьеры сезона", "Новый велосипедный маршрут вдоль реки",
            "Фестиваль короткометражного кино принимает заявки", "Городской марафон: перекрытия улиц",
            "Музеи продлили часы работы");

    /**
     * A city must be stored before the activity is built. setup takes MainActivity through create,
     * start and resume, and settle then runs what that queued.
     */
    private ActivityController<MainActivity> start() {
        chooseCity(2097, "Москва");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Picks a side menu row as the user does. */
    private static void menu(MainActivity main, int row) {
        // The row's view comes from the adapter, so the click works even for a row the list has
        // not laid out.
        ListView menu = main.findViewById(R.id.listview_sidemenu);
        // Position and id are both the row index, and the click goes to the same item listener a
        // tap reaches.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        settle();
    }

    private static String row(MainActivity main, int row) {
        ListView menu = main.findViewById(R.id.listview_sidemenu);
        // Gives the row's texts as texts formats them, for example [Новости] for row 3, which
        // sideMenu compares as a string.
        return texts(menu.getAdapter().getView(row, null, menu)).toString();
    }

    private static Fragment content(MainActivity main) {
        // Uses the framework FragmentManager, not the support one the dialogs use.
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private MainActivity openNews() {
        MainActivity main = start().get();
        // Row 3 is the news section. Waiting for at least one title means the first page has been
        // bound.
        menu(main, 3);
        waitUntil("news list", () -> titles(main).size() > 0);
        return main;
    }

    /** The titles of the list's rows, as each row shows them. */
    private static List<String> titles(MainActivity main) {
        List<String> out = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.recyclerViewNews);
        // Gives an empty list when the screen has no news list or no adapter yet, so waitUntil can
        // keep polling instead of failing.
        RecyclerView.Adapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for every position, so all items are read, laid
            // out or not.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView title = row.itemView.findViewById(R.id.textViewNewsTitle);
            // A row without a title view is the paging footer. With 24 items plus a footer the
            // list size is 25.
            out.add(title == null ? "(footer)" : title.getText().toString());
        }
        return out;
    }

    /** A touch on the toolbar spinner, then the pick of one of its entries. */
    private static void pickGroup(MainActivity main, int position) {
        Spinner spinner = main.findViewById(R.id.spinner_groups_tags);
        // A single UP event at time 0 and point (0,0) gives the spinner a touch before the
        // selection.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        spinner.setSelection(position);
    }

    private static AlertDialog dialog(MainActivity main, String tag) {
        // Dialogs are support-library dialog fragments found by tag. The null result is what the
        // dismissal checks rely on.
        AppCompatDialogFragment f = (AppCompatDialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    /** Restarts the stand-in server with {@code extra} more news in tag group 1, older than the seed's. */
    private void serveMoreNews(int extra) throws Exception {
        reseed(seed -> {
            // Each extra item deep-copies the first seed news, keeping its other fields. Ids and
            // titles start at 301, and days_ago starts at 7.
            for (int i = 0; i < extra; i++) {
                JsonObject n = seed.getAsJsonArray("news").get(0).getAsJsonObject().deepCopy();
                n.addProperty("id", 301 + i);
                n.addProperty("title", "Новость " + (301 + i));
                // With extra 24 the ids run from 301 to 324. The first page of 24 is the six seed
                // items plus 301 to 318, so index 23 is Новость 318.
                n.addProperty("days_ago", 7 + i);
                seed.getAsJsonArray("news").add(n);
            }
        });
    }

    /** Job 13: the news section, its toolbar spinner of tag groups, a group picked, also after a return to the section. */
    @Test
    public void newsByTagGroup() {
        MainActivity main = openNews();
        assertEquals(ALL_NEWS, titles(main));
        Spinner spinner = main.findViewById(R.id.spinner_groups_tags);
        // The spinner fills from its own request, so its count of three is waited for separately
        // from the list.
        waitUntil("tag groups", () -> spinner.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(Arrays.asList("Новости", "Город", "Культура"), Arrays.asList(spinner.getAdapter().getItem(0),
                spinner.getAdapter().getItem(1), spinner.getAdapter().getItem(2)));

        // Position 2 is Культура, which holds seed items 1, 3 and 5. Position 1, Город, holds
        // items 0, 2 and 4.
        pickGroup(main, 2);
        waitUntil("Культура", () -> titles(main).equals(Arrays.asList(ALL_NEWS.get(1), ALL_NEWS.get(3), ALL_NEWS.get(5))));
        pickGroup(main, 1);
        waitUntil("Город", () -> titles(main).equals(Arrays.asList(ALL_NEWS.get(0), ALL_NEWS.get(2), ALL_NEWS.get(4))));

        // Leaving for row 1 and returning to row 3 must reset the section to all news and the
        // spinner to Новости, and a pick afterwards must still filter.
        menu(main, 1);
        menu(main, 3);
        waitUntil("all news again", () -> titles(main).equals(ALL_NEWS));
        assertEquals("Новости", spinner.getSelectedItem());
        pickGroup(main, 1);
        waitUntil("Город again", () -> titles(main).equals(Arrays.asList(ALL_NEWS.get(0), ALL_NEWS.get(2), ALL_NEWS.get(4))));
    }

    /** Job 13: pages of 24 with a footer while more may come, the next page on scrolling, pull to refresh. */
    @Test
    public void newsPagingAndRefresh() throws Exception {
        serveMoreNews(24);
        MainActivity main = openNews();
        // 24 items plus the footer, shown while more may come.
        assertEquals(25, titles(main).size());
        assertEquals("Новость 318", titles(main).get(23));
        assertEquals("(footer)", titles(main).get(24));

        ((RecyclerView) main.findViewById(R.id.recyclerViewNews)).scrollToPosition(24);
        // Scrolling to the footer's position asks for page 2, which has the last 6 items. With
        // nothing left the footer is gone: 24 + 6 = 30 rows.
        waitUntil("page 2", () -> titles(main).size() == 30);
        assertEquals("Новость 324", titles(main).get(29));
        // The set of titles is as large as the list, so page 2 repeated no row of page 1.
        assertEquals(30, new HashSet<>(titles(main)).size());

        ((NewsListFragment) content(main)).onRefresh();
        // Refresh reloads only the first page: 24 items and the footer again, with the seed six on
        // top.
        waitUntil("refreshed", () -> titles(main).size() == 25);
        assertEquals(ALL_NEWS, titles(main).subList(0, 6));
    }

    /**
     * The news list over recreation, a return from an item and a group picked while a page is on its way: the
     * scrolled-to row is kept, pull to refresh follows the app bar again, the last group picked is the one shown.
     */
    @Test
    public void newsListKeepsItsStateAndGroup() throws Exception {
        serveMoreNews(24);
        chooseCity(2097, "Москва");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Unlike start, there is no settle before the menu tap. The wait below covers the first
        // page.
        menu(controller.get(), 3);
        waitUntil("news list", () -> titles(controller.get()).size() == 25);
        ((RecyclerView) controller.get().findViewById(R.id.recyclerViewNews)).scrollToPosition(12);
        settle();
        // recreate builds a new MainActivity from saved state. controller.get() returns the new
        // one afterwards, so main is read only after it.
        controller.recreate();
        MainActivity main = controller.get();
        waitUntil("list again", () -> titles(main).size() == 25);
        settle();
        RecyclerView list = main.findViewById(R.id.recyclerViewNews);
        // A first visible position above 0 shows that the scroll to row 12 survived recreation.
        assertTrue(((GridLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);

        list.scrollToPosition(0);
        settle();
        // The click leaves for the detail screen. The lifecycle calls below bring MainActivity
        // back as a return would, without running the detail activity.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        controller.pause().stop().restart().start().resume();
        settle();
        ((AppBarLayout) main.findViewById(R.id.app_bar_layout)).setExpanded(false, false);
        settle();
        // With the app bar collapsed, pull to refresh must be off. This checks that the link
        // between the two still works after the return.
        assertFalse(main.findViewById(R.id.refresh_list).isEnabled());

        Spinner spinner = main.findViewById(R.id.spinner_groups_tags);
        waitUntil("tag groups", () -> spinner.getAdapter().getCount() == 3);
        // Both picks run inside the server's lock, so the Культура pick's page is still on its way
        // when Город is picked. The list must end on Город, the last pick.
        synchronized (server) {
            pickGroup(main, 2);
            settle();
            pickGroup(main, 1);
            settle();
        }
        // The wait on the first title and the settle after it let any late Культура answer land
        // before the check.
        waitUntil("Город", () -> !titles(main).isEmpty() && titles(main).get(0).equals(ALL_NEWS.get(0)));
        settle();
        assertEquals(Arrays.asList(ALL_NEWS.get(0), ALL_NEWS.get(2), ALL_NEWS.get(4)), titles(main).subList(0, 3));
    }

    /** A news item rebuilt before its text came asks for it again. */
    @Test
    public void newsItemLoadedAfterRecreation() {
        // idSelectNews 202 is the seed's second item, ALL_NEWS index 1.
        ActivityController<NewsDetailActivity> controller = Robolectric.buildActivity(NewsDetailActivity.class,
                new Intent(context, NewsDetailActivity.class).putExtra("idSelectNews", 202));
        // setup and recreate both run inside the server's lock, so the first screen is replaced
        // before its request is answered. The title fills only if the rebuilt screen asks again.
        synchronized (server) {
            controller.setup();
            controller.recreate();
        }
        TextView title = controller.get().findViewById(R.id.textViewTitleFullNews);
        waitUntil("news 202", () -> ALL_NEWS.get(1).contentEquals(title.getText()));
    }

    /** Job 14: a row opens the news item: text, image, video, date, source, share. */
    @Test
    public void openNewsItem() {
        MainActivity main = openNews();
        RecyclerView list = main.findViewById(R.id.recyclerViewNews);
        // Position 1 is item 202. The click only records the intent, and launch builds the detail
        // screen from it.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(202, intent.getIntExtra("idSelectNews", 0));

        NewsDetailActivity detail = launch(NewsDetailActivity.class, intent);
        TextView title = detail.findViewById(R.id.textViewTitleFullNews);
        waitUntil("news 202", () -> title.getText().length() > 0);
        // The expected date is 10:00 local time on the day before today, formatted as a UTC date.
        // For example, with the system zone at UTC+3, that is 07:00 UTC on the same day.
        long published = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() + 10 * 3600;
        String date = DateTimeFormatter.ofPattern("dd.MM.yyyy").format(Instant.ofEpochSecond(published).atZone(ZoneOffset.UTC));
        assertTrue(texts(detail).containsAll(Arrays.asList(ALL_NEWS.get(1), "Опубликовано: " + date, "Источник: example.org")));
        // The body reaches the WebView through loadDataWithBaseURL. The last such call's HTML must
        // hold the text and no iframe.
        String html = Shadows.shadowOf((WebView) detail.findViewById(R.id.webViewContent)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p>Список премьер на ближайшие месяцы.</p>"));
        assertFalse(html.contains("<iframe"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_video).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.circle_page_indicator_video).getVisibility());
        ImageView image = detail.findViewById(R.id.imageView_img);
        // The cast needs the image view to hold a RoundedDrawable by then. Waiting on its source
        // bitmap's width waits for the loaded picture.
        waitUntil("picture", () -> ((RoundedDrawable) image.getDrawable()).getSourceBitmap().getWidth() > 2);

        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        assertEquals("Поделиться", toolbar.getMenu().getItem(0).getTitle().toString());
        // Share starts a chooser whose EXTRA_INTENT carries the text: the title, a blank line, the
        // body as plain text, a blank line, then the item's path on the current server.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        Intent share = Shadows.shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ALL_NEWS.get(1) + "\n\nСписок премьер на ближайшие месяцы.\n\n" + server.url() + "/news/202",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // The source line opens the item's address at its source.
        detail.findViewById(R.id.textViewSourceNews).performClick();
        assertEquals("https://example.org/news/202", Shadows.shadowOf(detail).getNextStartedActivity().getDataString());
    }

    /** Job 25: offline on first use → the dialog (dismissed once, also after a return); online once, then offline → the snackbar on return. */
    @Test
    public void offlineNotice() throws Exception {
        // Stopping the server before the first start makes this a first use without a network.
        server.stop();
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        waitUntil("no-network dialog", () -> dialog(main, "NoNetworkDialog") != null);
        // The dialog must still be there after a pause and resume, under the same tag.
        controller.pause().resume();
        settle();
        AlertDialog dialog = dialog(main, "NoNetworkDialog");
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Нет подключения к сети"));
        // The positive button dismisses it, and afterwards no fragment holds the tag.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(dialog(main, "NoNetworkDialog"));

        // A new server on port 0 gets a free port. The property points the app at its URL, which
        // changes with the port.
        server = StubServer.start(0);
        System.setProperty("tlum.server.url", server.url());
        menu(main, 3);
        // One successful load clears isShowNoNetworkFirstTime. After that, an offline return shows
        // the snackbar instead of the dialog.
        waitUntil("online again", () -> !prefs().isShowNoNetworkFirstTime());
        server.stop();
        menu(main, 1);
        controller.pause().resume();
        settle();
        assertNull(dialog(main, "NoNetworkDialog"));
        // The snackbar's message and its Закрыть action are found among the screen's texts.
        assertTrue(texts(main).containsAll(Arrays.asList("Нет подключения к сети", "Закрыть")));
    }

    /** Job 26: the welcome dialog after registration shows once. */
    @Test
    public void welcomeDialogOnce() {
        // The flag must be set before the activity starts, because the dialog is checked right
        // after start.
        prefs().setShowWelcomeDialogNeed(true);
        ActivityController<MainActivity> controller = start();
        AlertDialog dialog = dialog(controller.get(), "WelcomeDialog");
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(context.getString(R.string.string_notification_welcome_to_tlum_club)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        controller.pause().resume();
        settle();
        assertNull(dialog(controller.get(), "WelcomeDialog"));
        // The flag is cleared once the dialog is shown, so a later start shows nothing.
        assertFalse(prefs().getShowWelcomeDialogNeed());
    }

    /** Job 29: the side menu's about row opens the about screen with the version and live links. */
    @Test
    public void aboutScreen() {
        MainActivity main = start().get();
        // The about entry is its own view, tapped directly rather than through the menu adapter.
        main.findViewById(R.id.layout_about_nav_menu).performClick();
        settle();
        assertTrue(content(main) instanceof AboutFragment);
        assertEquals("О ПРИЛОЖЕНИИ", main.getSupportActionBar().getTitle().toString());
        String version = ((TextView) main.findViewById(R.id.textViewVersion)).getText().toString();
        assertTrue(version, version.startsWith("Версия 1.0 от ") && version.endsWith(" 2016"));
        TextView feedback = main.findViewById(R.id.textViewFeedback);
        Spanned link = (Spanned) feedback.getText();
        // The feedback link is a ClickableSpan in the text. Calling its onClick does what a tap on
        // it does.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(feedback);
        assertEquals("mailto:feedback@www.example", Shadows.shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Job 30: the side menu signed out and signed in through a provider on the test server. */
    @Test
    public void sideMenu() {
        MainActivity main = start().get();
        List<String> rows = new ArrayList<>();
        // The first five rows are calendar, events, promotions, news and profile, each given as
        // its texts.
        for (int i = 0; i < 5; i++) {
            rows.add(row(main, i));
        }
        assertEquals("[[Мой календарь], [События], [Клуб акций], [Новости], [Профиль]]", rows.toString());
        // Signed out, the server name line is empty.
        assertEquals("", ((TextView) main.findViewById(R.id.textview_server_name)).getText().toString());
        // Signed out, row 2 shows PromoFragment. After sign-in the same row shows
        // ActionListFragment.
        menu(main, 2);
        assertTrue(content(main) instanceof PromoFragment);

        signIn();
        // Sign-in method 1 and the server name test make the profile row show the provider badge,
        // and the name line show the upper-cased name with a note.
        prefs().setAuthViaMethod(1);
        prefs().setServerName("test");
        MainActivity signedIn = start().get();
        // A new activity builds the menu in the signed-in state. The user's name comes from the
        // server, hence the wait on row 4.
        waitUntil("user name", () -> row(signedIn, 4).equals("[Иван Петров]"));
        ListView menu = signedIn.findViewById(R.id.listview_sidemenu);
        ImageView badge = menu.getAdapter().getView(4, null, menu).findViewById(R.id.imgview_bage);
        assertEquals(R.drawable.ic_profile_vk, Shadows.shadowOf(badge.getDrawable()).getCreatedFromResId());
        assertEquals("Сервер TEST (тестовый)", ((TextView) signedIn.findViewById(R.id.textview_server_name)).getText().toString());
        menu(signedIn, 2);
        assertTrue(content(signedIn) instanceof ActionListFragment);
    }

    /** NewsApi's and TagsApi's error paths: a server error on an item, no network on the list, an item, the tag groups. */
    @Test
    public void newsErrorsAreShown() {
        // Id 999 is not in the seed. The server's error must end in a toast and a finished screen.
        Intent missing = new Intent(context, NewsDetailActivity.class).putExtra("idSelectNews", 999);
        NewsDetailActivity detail = launch(NewsDetailActivity.class, missing);
        waitUntil("detail closed", detail::isFinishing);
        assertEquals("Новость не найдена", ShadowToast.getTextOfLatestToast());

        MainActivity main = start().get();
        // The server stops after the start, so only the news request meets the missing network.
        server.stop();
        menu(main, 3);
        waitUntil("no network", () -> "Нет сети".equals(ShadowToast.getTextOfLatestToast()));
        // The list then shows its empty-state text along with the toast.
        assertTrue(texts(main).contains("Новостей пока нет"));

        ShadowToast.reset();
        NewsDetailActivity offline = launch(NewsDetailActivity.class,
                new Intent(context, NewsDetailActivity.class).putExtra("idSelectNews", 202));
        waitUntil("item closed offline", offline::isFinishing);
        assertEquals("Нет сети", ShadowToast.getTextOfLatestToast());
        List<String> heard = new ArrayList<>();
        // TagsApi is called directly with a recorder callback. The recorded line gives the
        // callback's name and arguments as recorder writes them.
        new TagsApi(context).getGroupsTagsForNews(recorder(ApiGroupsTagsForNewsCallback.class, heard));
        waitUntil("tag groups failure", () -> !heard.isEmpty());
        assertEquals(Arrays.asList("onError 1 [Нет сети]"), heard);
    }

    /** DataModel's tag state the news list sends, its reset by a group pick and by clearFilters. */
    @Test
    public void tagStateOfNewsList() {
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        menu(main, 3);
        waitUntil("news list", () -> titles(main).equals(ALL_NEWS));
        // With no tag set, the list sends the single value -1.
        assertEquals(Collections.singletonList("-1"), DataModel.get(context).getTagForApi());

        // A tag set in DataModel takes effect on the next resume. Tag 14 narrows the list to items
        // 1 and 5, and its name shows on screen.
        DataModel.get(context).setTag(tag(14, "Театр"));
        controller.pause().resume();
        waitUntil("tag 14", () -> titles(main).equals(Arrays.asList(ALL_NEWS.get(1), ALL_NEWS.get(5))));
        assertTrue(texts(main).contains("Театр"));

        Spinner spinner = main.findViewById(R.id.spinner_groups_tags);
        waitUntil("tag groups", () -> spinner.getAdapter().getCount() == 3);
        // A group pick drops the tag: the Город items return and the tag name is gone.
        pickGroup(main, 1);
        waitUntil("Город", () -> titles(main).equals(Arrays.asList(ALL_NEWS.get(0), ALL_NEWS.get(2), ALL_NEWS.get(4))));
        assertFalse(texts(main).contains("Театр"));

        DataModel.get(context).setTag(tag(15, "Кино"));
        DataModel.get(context).getEventsFilter().setDateButtonId(EventsFilter.DATE_BUTTON_WEEKEND);
        // clearFilters resets the tag to -1, the tag name to empty and the date button to today,
        // whatever was set before.
        DataModel.get(context).clearFilters();
        assertEquals(Collections.singletonList("-1"), DataModel.get(context).getTagForApi());
        assertEquals("", DataModel.get(context).getTagName());
        assertEquals(EventsFilter.DATE_BUTTON_TODAY, DataModel.get(context).getEventsFilter().getDateButtonId());
    }

    private static Tag tag(int id, String name) {
        // Tag is built through its Parcelable CREATOR, writing an int and then a string, which
        // CREATOR must read in that order. setDataPosition(0) rewinds before the read.
        Parcel p = Parcel.obtain();
        p.writeInt(id);
        p.writeString(name);
        p.setDataPosition(0);
        return Tag.CREATOR.createFromParcel(p);
    }

    /** MainActivity.onNewIntent: the section flags, calendar over events, redisplay only with updatePositonMenu. */
    @Test
    public void menuPositionOnNewIntent() {
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        menu(main, 2);
        assertTrue(content(main) instanceof PromoFragment);

        signIn();
        // UPDATE_POSITION_MENU alone redisplays the current row in the now signed-in state, so row
        // 2 becomes ActionListFragment.
        controller.newIntent(new Intent().putExtra(MainActivity.UPDATE_POSITION_MENU, true));
        settle();
        assertTrue(content(main) instanceof ActionListFragment);
        ListView menu = main.findViewById(R.id.listview_sidemenu);
        // After the redisplay, row 4's adapter view type is 1.
        assertEquals(1, menu.getAdapter().getItemViewType(4));

        // With the calendar and events flags both set along with the redisplay, the calendar is
        // shown.
        controller.newIntent(new Intent().putExtra(MainActivity.UPDATE_POSITION_MENU_TO_EVENTS, true)
                .putExtra(MainActivity.UPDATE_POSITION_MENU_TO_CALENDAR, true).putExtra(MainActivity.UPDATE_POSITION_MENU, true));
        settle();
        assertTrue(content(main) instanceof MyCalendarListFragment);

        // The events flag without UPDATE_POSITION_MENU leaves the screen as it is. The plain
        // redisplay after it shows events, so the flag was kept until then.
        controller.newIntent(new Intent().putExtra(MainActivity.UPDATE_POSITION_MENU_TO_EVENTS, true));
        settle();
        assertTrue(content(main) instanceof MyCalendarListFragment);
        controller.newIntent(new Intent().putExtra(MainActivity.UPDATE_POSITION_MENU, true));
        settle();
        assertTrue(content(main) instanceof EventListFragment);
    }
}
