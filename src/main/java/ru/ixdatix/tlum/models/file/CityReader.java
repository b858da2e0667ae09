/*
 * Loads a city list from a tab-separated asset file and returns it with fixed entries at the top.
 * Lines whose fourth field contains a lower-cased string resource are left out. getCityList is the
 * only entry point: it calls loadData, which clears and refills the shared listCity field and
 * holds the records with ids 2097 and 2287 aside in moscowCity and spbCity. loadData then calls
 * sortList, which sorts the rest and puts those two and an id-0 entry in front. Each call rereads
 * the file and returns the same list instance, so a reference returned earlier sees the new
 * contents.
 */
package ru.ixdatix.tlum.models.file;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.models.dataobjects.City;

public class CityReader {
    private static final String TAG = CityReader.class.getCanonicalName();
    private Context context;
    private ArrayList<City> listCity;
    /**
     * Lower-cased at the start of every load and matched as a substring against the fourth column
     * of each line.
     */
    private String notDownloadCity;
    /**
     * Replaced only when a line with id 2097 is read; otherwise it keeps its previous value,
     * including one set by an earlier load. spbCity follows the same rule for id 2287.
     */
    private City moscowCity;
    private City spbCity;
    private String fileName;

    private static final String FILENAME = "cities.txt";
    private static final String SEPARATOR_STRING = "\t";

    public CityReader(Context context) {
        this.context = context;
        notDownloadCity = context.getResources().getString(R.string.string_ukraine);
        fileName = FILENAME;
        listCity = new ArrayList<>();
        moscowCity = new City();
        spbCity = new City();
    }

    /**
     * Always returns true: read errors are logged or printed, and the list keeps whatever lines
     * were parsed before the failure.
     */
    private boolean loadData() {
        listCity.clear();

        InputStream is = null;
        try {
            AssetManager am = context.getAssets();
            is = am.open(fileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            City newCity;
            String line;
            boolean format = true;
            notDownloadCity = notDownloadCity.toLowerCase();
            // Once a line lacks exactly six fields, format becomes false and the loop condition
            // ends the loop before another line is parsed; cities already added stay in the list.
            while (((line = br.readLine()) != null) && format) {
                newCity = new City();
                // The six columns are read as id, name, region, a field tested against
                // notDownloadCity, latitude and longitude.
                String[] data = line.split(SEPARATOR_STRING);
                if (data.length != 6) {
                    Log.e(TAG, context.getResources().getString(R.string.error_file_invalid_format_line_string));
                    format = false;
                    continue;
                }
                if (data[3].toLowerCase().contains(notDownloadCity)) { // исключаем Украину
                    continue;
                }
                // A malformed number is only logged: the city is still kept, with that field left
                // at City's default value.
                try {
                    newCity.setId(Integer.valueOf(data[0]));
                } catch (NumberFormatException e) {
                    Log.e(TAG, context.getResources().getString(R.string.error_file_read_id));
                }
                newCity.setName(data[1]);
                newCity.setRegion(data[2]);
                try {
                    newCity.setLatitude(Double.valueOf(data[4]));
                } catch (NumberFormatException e) {
                    Log.e(TAG, context.getResources().getString(R.string.error_file_read_latitude));
                }
                try {
                    newCity.setLongitude(Double.valueOf(data[5]));
                } catch (NumberFormatException e) {
                    Log.e(TAG, context.getResources().getString(R.string.error_file_read_longitude));
                }
                // Ids 2097 and 2287 are kept out of listCity so that sortList can put them at the
                // top instead of in sorted order; a later line with the same id replaces the
                // earlier one.
                switch (newCity.getId()) {
                    case 2097: // пропускаем Москву т.к. она добавится потом вверх
                        moscowCity = newCity;
                        break;
                    case 2287:
                        spbCity = newCity;
                        break;
                    default:
                        listCity.add(newCity);
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        // Runs even after an IOException, so the fixed top entries are still added to a list that
        // may be empty.
        sortList();
        return true;
    }

    /**
     * The rest is ordered by City's natural ordering. spbCity is inserted at 0 and then moscowCity
     * at 0, giving [id-0 entry, moscowCity, spbCity, sorted rest]. A held city whose id is -1 is
     * not inserted.
     */
    private void sortList() {
        Collections.sort(listCity);
        if (spbCity.getId() != -1) { // добавляем Питер
            listCity.add(0, spbCity);
        }
        if (moscowCity.getId() != -1) { // добавляем Москву
            listCity.add(0, moscowCity);
        }
        // Added last so that it ends up at index 0, with id 0, an empty region and zero
        // coordinates.
        listCity.add(0, new City(0, context.getResources().getString(R.string.string_all_of_russia), "", 0d, 0d));
    }

    /**
     * Rereads and rebuilds the list on every call instead of caching it.
     */
    public ArrayList<City> getCityList() {
        loadData();
        return listCity;
    }
}
