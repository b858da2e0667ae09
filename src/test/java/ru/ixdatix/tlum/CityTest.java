/*
 * Drives the city-choice screens under Robolectric and checks the city rules directly. Each test
 * saves or reads the chosen city through prefs() from the base case, launches activities or
 * services, and then inspects started intents, list rows, dialogs and broadcasts. The list helpers
 * form a chain: cityList waits until the adapter has rows, rowTexts renders each row through the
 * adapter and takes its first text, and clickRow finds a row by that text, clicks it and lets
 * queued work settle. withCitiesFile feeds CityReader a crafted cities.txt by wrapping the test
 * context, and fix builds network locations for the location manager shadow.
 */
package ru.ixdatix.tlum;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.ixdatix.tlum.activities.BaseActivity;
import ru.ixdatix.tlum.activities.CitySelectActivity;
import ru.ixdatix.tlum.activities.CitySelectFirstTimeActivity;
import ru.ixdatix.tlum.activities.LauncherActivity;
import ru.ixdatix.tlum.activities.MainActivity;
import ru.ixdatix.tlum.fragments.CitySelectFragment;
import ru.ixdatix.tlum.models.dataobjects.City;
import ru.ixdatix.tlum.models.file.CityReader;
import ru.ixdatix.tlum.services.GpsService;
import ru.ixdatix.tlum.utils.FoundNearCity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Choosing the city: first run, change from the events list, detection by location, and their rules. */
public class CityTest extends AppTestCase {

    /** Job 1: no city saved → the first-run picker → a row click saves the city and opens the main screen. */
    @Test
    public void firstRunPickerSavesCityAndOpensMain() {
        // The intent the launcher started is reused unchanged to launch the picker, so the picker
        // sees exactly the extras the launcher gave it.
        Activity launcher = launch(LauncherActivity.class);
        Intent intent = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(CitySelectFirstTimeActivity.class.getName(), intent.getComponent().getClassName());
        Activity picker = launch(CitySelectFirstTimeActivity.class, intent);
        ListView list = cityList(picker);
        // Only the first eight rows are compared: the '#' section holds the fixed head entries,
        // then each letter section row comes before its own cities.
        assertEquals(Arrays.asList("#", "Вся Россия", "Москва", "Санкт-Петербург", "В", "Волгоград", "Воронеж", "Е"),
                rowTexts(list).subList(0, 8));

        // clickRow settles after the click, so the saved id and the started activity can be read
        // right away.
        clickRow(list, "Казань");
        assertEquals(1003, prefs().getCityId());
        assertEquals("Казань", prefs().getCityName());
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        // Starting the main screen is not enough; the first-run picker must also finish itself.
        assertTrue(picker.isFinishing());
    }

    /**
     * Job 2 (phone): the toolbar's city item opens the picker for a filter change; a row saves the city and
     * closes it, and the events list shows the new city's events.
     */
    @Test
    public void cityItemOfEventsListChangesCity() {
        // A city is saved before the main screen starts, so it loads Moscow events and shows
        // Moscow in its toolbar item.
        chooseCity(2097, "Москва");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitUntil("Moscow events", () -> texts(main).contains("Фестиваль уличной еды"));
        TextView cityItem = main.findViewById(R.id.action_city);
        assertEquals("Москва", cityItem.getText().toString());
        cityItem.performClick();

        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(CitySelectActivity.class.getName(), intent.getComponent().getClassName());
        // The picker is opened with nameActionResult set to 2. The default of 0 passed here means
        // that a missing extra fails this check.
        assertEquals(2, intent.getIntExtra("nameActionResult", 0));
        // The main screen is paused and stopped as it would be behind the picker, so the later
        // restart and resume drive its reload for the new city.
        controller.pause().stop();
        Activity picker = launch(CitySelectActivity.class, intent);
        clickRow(cityList(picker), "Санкт-Петербург");
        assertEquals(2287, prefs().getCityId());
        assertEquals("Санкт-Петербург", prefs().getCityName());
        assertTrue(picker.isFinishing());
        // In this mode the picker starts nothing after saving. It only finishes, and the main
        // screen picks up the change when it resumes.
        assertNull(Shadows.shadowOf(picker).getNextStartedActivity());

        controller.restart().resume();
        waitUntil("St Petersburg events", () -> texts(main).contains("Шоу фонтанов"));
        // The old city's event must be gone, not merely joined by the new city's events.
        assertTrue(!texts(main).contains("Фестиваль уличной еды"));
        assertEquals("Санкт-Петербург", ((TextView) main.findViewById(R.id.action_city)).getText().toString());
    }

    /** Job 3: a location fix near Kazan → "Ваш город Казань?" on the main screen → "Да" saves Kazan. */
    @Test
    public void locationSuggestsNearestCityAndConfirmSavesIt() {
        // The saved city and the stored GPS city are both Moscow before a fix near Kazan arrives,
        // so the city the service finds differs from both.
        chooseCity(2097, "Москва");
        prefs().setCityIdGps(2097);
        prefs().setCityNameGps("Москва");
        Application app = (Application) context;
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager location = Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // This point lies nearest to Kazan's entry, so the suggestion must name Kazan with id
        // 1003.
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(55.80, 49.10));
        MainActivity main = launch(MainActivity.class);

        // The service is created and started directly, while the main screen is already resumed to
        // receive its result.
        Robolectric.buildService(GpsService.class).create().startCommand(0, 1);
        // The result reaches the activity asynchronously, so the test waits for the fragment
        // tagged MyCityDialog before reading its dialog.
        waitUntil("city dialog", () -> main.getSupportFragmentManager().findFragmentByTag("MyCityDialog") != null);
        AlertDialog dialog = (AlertDialog) ((AppCompatDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("MyCityDialog")).getDialog();
        assertEquals("Ваш город Казань?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // settle lets the confirm handler save Kazan and update the toolbar item before the
        // checks.
        settle();
        assertEquals(1003, prefs().getCityId());
        assertEquals("Казань", prefs().getCityName());
        assertEquals("Казань", ((TextView) main.findViewById(R.id.action_city)).getText().toString());
        waitUntil("Kazan events", () -> texts(main).contains("День города"));
    }

    /**
     * CityReader: on its asset the Ukrainian line is left out, "all of Russia", Moscow and St Petersburg head
     * the list, the rest by name; on a crafted file an absent capital is not added and a bad line ends reading.
     */
    @Test
    public void cityReaderRules() throws Exception {
        // The asset list ends up with 16 entries; id 1014, the left-out line, must not be among
        // them.
        List<City> cities = new CityReader(context).getCityList();
        List<Integer> ids = ids(cities);
        assertEquals(Arrays.asList(0, 2097, 2287), ids.subList(0, 3));
        assertEquals("Вся Россия", cities.get(0).getName());
        assertEquals(16, cities.size());
        assertTrue(!ids.contains(1014));
        // Everything after the three head entries must already be in case-insensitive name order.
        // Sorting a copy and comparing it proves this.
        List<String> rest = new ArrayList<>();
        for (City city : cities.subList(3, cities.size())) {
            rest.add(city.getName());
        }
        List<String> sorted = new ArrayList<>(rest);
        sorted.sort(String::compareToIgnoreCase);
        assertEquals(sorted, rest);
        // The head entries keep their coordinates from the file: Moscow's latitude and St
        // Petersburg's longitude are compared within 1e-9.
        assertEquals(55.7558, cities.get(1).getLatitude(), 1e-9);
        assertEquals(30.3351, cities.get(2).getLongitude(), 1e-9);

        // Trace of the crafted file: абакан 1001 and Бийск 1002 sort ignoring case, and 2287 goes
        // right after the leading 0 entry. Moscow is absent and is not inserted. The Владимир line
        // has one field too few, so reading stops there and Вологда 1003 is never read. The result
        // is 0, 2287, 1001, 1002.
        assertEquals(Arrays.asList(0, 2287, 1001, 1002), ids(new CityReader(withCitiesFile(
                "1002\tБийск\tАлтайский край\tРоссия\t52.5\t85.2\n"
                        + "2287\tСанкт-Петербург\tСанкт-Петербург\tРоссия\t59.9\t30.3\n"
                        + "1001\tабакан\tХакасия\tРоссия\t53.7\t91.4\n"
                        + "1004\tВладимир\tВладимирская область\tРоссия\t56.1\n"
                        + "1003\tВологда\tВологодская область\tРоссия\t59.2\t39.9\n")).getCityList()));
    }

    /** FoundNearCity: the nearest by distance, not by the first coordinate alone; a tie keeps the earlier city. */
    @Test
    public void nearestCityIsByDistance() {
        ArrayList<City> cities = new CityReader(context).getCityList();
        // Each point must give the city closest by distance, including points where the closest
        // latitude alone would point to a different city.
        assertEquals(2287, FoundNearCity.getNearCity(cities, 59.5, 30.0).getId());
        assertEquals(1013, FoundNearCity.getNearCity(cities, 48.7, 44.6).getId());
        assertEquals(1010, FoundNearCity.getNearCity(cities, 55.0, 92.0).getId());
        // Two entries sit at the same point with distance zero, and getNearCity must still return
        // id 1, the earlier one.
        ArrayList<City> twins = new ArrayList<>(Arrays.asList(new City(1, "A", "", 10, 10), new City(2, "B", "", 10, 10)));
        assertEquals(1, FoundNearCity.getNearCity(twins, 10, 10).getId());
    }

    /** Typing in the search field keeps "all of Russia" and the matching cities, in their sections; a section is no choice. */
    @Test
    public void searchFiltersCityRows() {
        Activity picker = launch(CitySelectActivity.class);
        ListView list = cityList(picker);
        // The unfiltered row count is taken first, so each wait can tell when the filter has been
        // applied or removed.
        int all = rowTexts(list).size();
        EditText search = picker.findViewById(R.id.etInputSearch);
        search.setText("Ка");
        waitUntil("filter", () -> rowTexts(list).size() < all);
        // 'Ка' matches Екатеринбург and Казань regardless of case and anywhere in the name, and
        // each match keeps its own section row.
        assertEquals(Arrays.asList("#", "Вся Россия", "Е", "Екатеринбург", "К", "Казань"), rowTexts(list));
        search.setText("");
        waitUntil("unfilter", () -> rowTexts(list).size() == all);
        search.setText("пет");
        waitUntil("filter", () -> rowTexts(list).size() < all);
        // The lowercase 'пет' finds Санкт-Петербург, which stays under '#' as a head city, without
        // a letter section of its own.
        assertEquals(Arrays.asList("#", "Вся Россия", "Санкт-Петербург"), rowTexts(list));
        // Clicking '#' leaves the id at Integer.MIN_VALUE, the value read before any city is saved
        // here, and the picker stays open.
        clickRow(list, "#");
        assertEquals(Integer.MIN_VALUE, prefs().getCityId());
        assertTrue(!picker.isFinishing());
        clickRow(list, "Санкт-Петербург");
        assertEquals(2287, prefs().getCityId());
    }

    /** A name opening with a Latin letter, a digit or Ё is counted in a section of its own letter; none is lost. */
    @Test
    public void sectionsOfEveryFirstLetter() {
        Activity picker = launch(CitySelectActivity.class);
        ListView list = cityList(picker);
        ((CitySelectFragment) picker.getFragmentManager().findFragmentByTag(CitySelectFragment.class.getName()))
                .onCityList(new ArrayList<>(Arrays.asList(new City(2097, "Москва"), new City(1, "7 ключей"),
                        new City(2, "Zelenogorsk"), new City(3, "Омск"), new City(4, "Ёлки"))));
        // The fragment's list is replaced directly. The wait needs both the new name and fewer
        // than 16 rows, so the old rows from the asset are not mistaken for the new ones.
        waitUntil("new list", () -> rowTexts(list).contains("Москва") && rowTexts(list).size() < 16);
        // Moscow stays under '#' as a head city. The others get sections 7, Z, О and Ё in the
        // order they were given, with no sorting, so Ё comes after О.
        assertEquals(Arrays.asList("#", "Москва", "7", "7 ключей", "Z", "Zelenogorsk", "О", "Омск", "Ё", "Ёлки"), rowTexts(list));
    }

    /**
     * GpsService: without permission BaseActivity asks for both and a grant starts the service again; with one it
     * awaits a fix, broadcasts it and stamps the time; within 30 minutes of that it looks up nothing.
     */
    @Test
    public void gpsServicePermissionAndThrottle() {
        // No location permission is granted yet, so the main screen must request both fine and
        // coarse location, and the last-request stamp stays at the value checked below instead of
        // the current time.
        chooseCity(2097, "Москва");
        MainActivity main = launch(MainActivity.class);
        Robolectric.buildService(GpsService.class).create().startCommand(0, 1);
        settle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals(-2208988800000L, (long) prefs().getLastRequestGps());
        // Cleared, so the next checks see only services started by the permission result.
        Shadows.shadowOf(main).clearStartedServices();
        main.onRequestPermissionsResult(BaseActivity.REQUEST_PERMISSION_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial starts no service, while the grant below starts GpsService again.
        assertNull(Shadows.shadowOf(main).getNextStartedService());
        main.onRequestPermissionsResult(BaseActivity.REQUEST_PERMISSION_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(GpsService.class.getName(), Shadows.shadowOf(main).getNextStartedService().getComponent().getClassName());

        // Coarse permission alone lets the service go on and wait for a fix.
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager location = Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        long before = System.currentTimeMillis();
        Robolectric.buildService(GpsService.class).create().startCommand(0, 1);
        // No fix has been delivered yet, so nothing has been broadcast.
        assertEquals(0, gpsBroadcasts());
        location.simulateLocation(fix(55.80, 49.10));
        settle();
        assertEquals(1, gpsBroadcasts());
        // The stamp is set when the fix is handled, so it is at least the time taken before the
        // start.
        assertTrue(prefs().getLastRequestGps() >= before);

        // A stamp 29 minutes old falls inside the 30-minute window, so no new broadcast is made.
        // At 31 minutes the count rises to 2 without any new simulated fix.
        prefs().setLastRequestGps(System.currentTimeMillis() - 29 * 60 * 1000);
        Robolectric.buildService(GpsService.class).create().startCommand(0, 1);
        assertEquals(1, gpsBroadcasts());
        prefs().setLastRequestGps(System.currentTimeMillis() - 31 * 60 * 1000);
        Robolectric.buildService(GpsService.class).create().startCommand(0, 1);
        assertEquals(2, gpsBroadcasts());
    }

    private int gpsBroadcasts() {
        // Counts every broadcast so far whose task extra is TASK_LOCATION. The shadow keeps all
        // broadcasts, so the count only grows during a test.
        int n = 0;
        for (Intent i : Shadows.shadowOf((Application) context).getBroadcastIntents()) {
            if (GpsService.TASK_LOCATION.equals(i.getStringExtra(GpsService.PARAM_TASK))) {
                n++;
            }
        }
        return n;
    }

    private static List<Integer> ids(List<City> cities) {
        // Ids are kept in list order, so the checks compare order as well as content.
        List<Integer> ids = new ArrayList<>();
        for (City city : cities) {
            ids.add(city.getId());
        }
        return ids;
    }

    /** A context whose assets hold only the given cities.txt (the reader opens it through getAssets()). */
    private Context withCitiesFile(String text) throws Exception {
        // An asset path must name an archive with the file under assets/, so a temporary .apk is
        // written as a zip with that single entry.
        File apk = File.createTempFile("cities", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/cities.txt"));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // Neither the AssetManager constructor nor addAssetPath is part of the SDK's public API,
        // so both are reached by reflection.
        AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // Only getAssets is overridden; every other call goes on to the test context.
        return new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    private static Location fix(double latitude, double longitude) {
        // The fix carries the network provider, which the tests enable, and the current time.
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static ListView cityList(Activity picker) {
        ListView list = picker.findViewById(android.R.id.list);
        // The list is filled after launch, so the wait lasts until the adapter exists and has at
        // least one row.
        waitUntil("city list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** The texts of the list's rows (section letters and city names). */
    private static List<String> rowTexts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no view to reuse, and its first text is either a
            // section letter or a city name.
            out.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return out;
    }

    private static void clickRow(ListView list, String city) {
        // The row is found by its text, and a fresh view of it is passed to performItemClick with
        // the adapter's id, as a tap would pass it.
        int i = rowTexts(list).indexOf(city);
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, list.getAdapter().getItemId(i));
        settle();
    }
}
