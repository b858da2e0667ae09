/*
 * Shows the cities from CityApi in a searchable list, grouped into lettered sections with pinned
 * headers and a fast-scroll index, and stores the city the user taps as the chosen one. Cities are
 * requested once the activity exists if none are held yet. onCityList then builds a
 * FastScrollAdapter over them and connects the search box, whose text drives the adapter's filter.
 * Each filter result rebuilds the rows: generateLetters counts consecutive cities per first
 * letter, and generateDataset turns those counts into header and city rows. A tap goes to
 * finishedActivity, which acts on the launching intent's action extra, or in the tablet side menu
 * closes that menu.
 */
package ru.ixdatix.tlum.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.activities.MainActivity;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiCityListCallback;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.api.CityApi;
import ru.ixdatix.tlum.models.dataobjects.City;
import ru.ixdatix.tlum.utils.Application;
import ru.ixdatix.tlum.utils.ConstantCity;

public class CitySelectFragment extends ListFragment implements ApiCityListCallback {
  	private FastScrollAdapter fSAdapter;
	/**
	 * Screen name sent to analytics on every resume.
	 */
	private static final String NAME_WINDOW = "Select City";
    private static final String  IS_TABLET_RIGHT_MENU = "isTabletRightMenu";
  	private Tracker mTracker;
  	private EditText etInputSearch;
    /**
     * Cities last received from CityApi; the list is empty until onCityList runs, and that
     * emptiness is what makes onActivityCreated request them.
     */
    private ArrayList<City> listCity;
    
    /**
     * The flag is stored in the arguments so it survives recreation; isTabletRightMenu reads false
     * when there are no arguments.
     */
    public static CitySelectFragment newInstance(boolean isTabletRightMenu) {


        CitySelectFragment fragment = new CitySelectFragment();
        Bundle args = new Bundle();

        args.putBoolean(IS_TABLET_RIGHT_MENU, isTabletRightMenu);
        fragment.setArguments(args);

        return fragment;
    }

    public boolean isTabletRightMenu() {
        return getArguments() != null && getArguments().getBoolean(IS_TABLET_RIGHT_MENU, false);
    }

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Obtain the shared Tracker instance.
        Application application = (Application) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        listCity = new ArrayList<City>();
	}
	
	@Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_city_select, container, false);
        etInputSearch = (EditText) view.findViewById(R.id.etInputSearch);
		
		return view;
	}
	
	@Override public void onResume() {
		super.onResume();
		
		// Send screen name to Google Analytics
        mTracker.setScreenName(NAME_WINDOW);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	
	@Override public void onPause() {
		super.onPause();

        // Hides any keyboard the search box opened before the screen leaves the foreground.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etInputSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // A request goes out only while no cities are held; its answer comes back to onCityList.
        if (listCity.size() <= 0) {
            new CityApi(getActivity()).getCitiesList(this);
        }
	}

    @Override public void onCityList(ArrayList<City> cityList) {
        listCity = cityList;

        // Rows are built only while the fragment is attached. The current search text is applied
        // at once, so text typed before the list arrived already narrows it.
        if (getActivity() != null) {
            initializeAdapter();
            if (fSAdapter != null) {
                fSAdapter.getFilter().filter(etInputSearch.getText().toString());
            }
        }
    }
	
	/**
	 * Creates the adapter, handles item taps and connects the search box to the filter; it needs
	 * the list view, so it can only run after onCreateView.
	 */
	private void initializeAdapter() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getListView() != null) {
                getListView().setFastScrollAlwaysVisible(true);
            }
        }

	    fSAdapter = new FastScrollAdapter(getActivity(),R.layout.item_city_list,listCity);
	    getListView().setAdapter(fSAdapter);

	    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item item = (Item) parent.getAdapter().getItem(position);

                // Заголовки секций не выбираются
                if (item != null) {
                    // Header rows are told apart by the idCity that their constructor sets to
                    // Integer.MIN_VALUE.
                    if (item.idCity != Integer.MIN_VALUE) {
                        finishedActivity(item);
                    }
                }
			}
		});

        etInputSearch.addTextChangedListener(new TextWatcher() {

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only edits that remove a different number of characters than they insert start a
                // new filter pass.
                if (before != count) {
                    fSAdapter.getFilter().filter(s);
                }
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void afterTextChanged(Editable s) {}
        });

	}

    /**
     * Without the tablet flag, the intent extra picks the action and defaults to ACTION_FILTER.
     * First launch saves the city and opens MainActivity; filter mode saves it and drops the HTTP
     * cache; return mode hands the City back as the result. Every branch ends with the activity
     * finished. In the tablet menu the city is saved, the cache dropped and the menu closed
     * instead, which needs the host to be a MainActivity.
     */
    public void finishedActivity(Item item) {

        if (!isTabletRightMenu()) {
            switch (getActivity().getIntent().getIntExtra(ConstantCity.NAME_ACTION_RESULT, ConstantCity.ACTION_FILTER)) {
                case ConstantCity.ACTION_FIRST_TIME:
                    saveFilterCity(item);
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                    break;
                case ConstantCity.ACTION_FILTER:
                    saveFilterCity(item);

                    //Сбасываем кэш http-запросов
                    DataModel.get(getActivity()).getApiManager().getHttpRequestManager().clearHttpCache();

                    getActivity().finish();
                    break;
                case ConstantCity.ACTION_RETURN_VALUES:
                    Intent returnIntent = new Intent();
                    // The caller reads the chosen city under the key returnCityResult.
                    returnIntent.putExtra("returnCityResult", new City(item.idCity, item.nameCity));
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    break;
                default:
                    break;


            }
            getActivity().finish();
        } else {
            saveFilterCity(item);

            //Сбасываем кэш http-запросов
            DataModel.get(getActivity()).getApiManager().getHttpRequestManager().clearHttpCache();

            ((MainActivity) getActivity()).setOpenRightMenu(false);
        }
    }

    private void saveFilterCity(Item item) {
        // Persists the chosen id and name through SavePreferences.
        SavePreferences.get(getActivity()).setCityId(item.idCity);
        SavePreferences.get(getActivity()).setCityName(item.nameCity);
        DataModel.get(getActivity()).setOnScrollBeginList(true); //Ставим флаг, что произошло обновление списка
    }

    /**
     * Pairs a section letter with the number of consecutive cities it covers, as produced by
     * generateLetters.
     */
    static class counterLetters {
        public char LETTER;
        public int COUNT;

        public counterLetters(char LETTER, int COUNT) {
            this.LETTER = LETTER;
            this.COUNT = COUNT;
        }
    }

	
	
	/**
	 * One list row, either a city or a section header; sectionPosition is the index of its section
	 * and listPosition its index among all rows, headers included.
	 */
	private class Item {
        public final static int ITEM = 0;
        public final static int SECTION = 1;

        public final int type;
        public final String text;
        public final String nameCity;
        public final String region;
        public final int idCity;

        public int sectionPosition;
        public int listPosition;

        public Item(int type, String nameCity, String region, int idCity) {
            this.type = type;
            this.text = "";
            this.nameCity = nameCity;
            this.region = region;
            this.idCity = idCity;
        }

        /**
         * Header constructor; Integer.MIN_VALUE as idCity marks the row as not selectable.
         */
        public Item(int type, String text) {
            this.type = type;
            this.text = text;
            this.nameCity = "";
            this.region = "";
            this.idCity = Integer.MIN_VALUE;
        }

        /**
         * Gives headers their letter, which is what the fast-scroll index shows for the entries of
         * getSections; city rows return an empty text.
         */
        @Override public String toString() {
            return text;
        }
    }

    /**
     * Turns a city list into header and city rows, pins the header rows and filters by name;
     * prepareSections and onSectionAdded are hooks that a subclass fills in to record the headers.
     */
    private class SimpleAdapter extends ArrayAdapter<Item> implements PinnedSectionListView.PinnedSectionListAdapter, Filterable {
        private static final char FIRST_LETTER = '#';

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SECTION = 1;
        private static final int TYPE_MAX_COUNT = TYPE_SECTION + 1;

        /**
         * The full list passed to the constructor; filtering always starts from it, while rebuilds
         * use the filtered copy.
         */
        ArrayList<City> listCity;

        LayoutInflater lInflater;

        private Filter filter;

        public SimpleAdapter(Context context, int resource, ArrayList<City> listCity) {
            super(context, resource);
            lInflater = LayoutInflater.from(context);
            this.listCity = listCity;

            generateDataset(false, this.listCity);
        }

        /**
         * Builds the rows in one pass: each section header is followed by its COUNT cities, taken
         * from listCity in order, so the counts must add up to the list's size and follow its
         * order. listPosition counts headers and cities alike. Example: counts of 3 for # and 2
         * for А give a header at 0, cities at 1 to 3, a header at 4 and cities at 5 and 6.
         */
        public void generateDataset(boolean clear, ArrayList<City> listCity) {


            // The constructor builds onto an empty adapter, while filter results clear the old
            // rows first.
            if (clear) clear();

            ArrayList<counterLetters> listLetter = generateLetters(listCity);

            final int sectionsNumber = listLetter.size();
            // Lets the subclass size its section array before onSectionAdded fills it.
            prepareSections(sectionsNumber);


            int sectionPosition = 0, listPosition = 0, cityPosition = 0;
            for (char i = 0; i < sectionsNumber; i++) {
                // Placeholder for the empty-list case, where the single section holds no cities.
                City city = new City();
                if (listCity.size() > cityPosition) {
                    city = listCity.get(cityPosition);

                }
                final Item section = new Item(Item.SECTION, String.valueOf(listLetter.get(i).LETTER));
                section.sectionPosition = sectionPosition;
                section.listPosition = listPosition++;
                onSectionAdded(section, sectionPosition);
                add(section);


                for (int j = 0; j < listLetter.get(i).COUNT; j++) {

                    final Item item = new Item(Item.ITEM, city.getName(), city.getRegion(), city.getId());
                    item.sectionPosition = sectionPosition;
                    item.listPosition = listPosition++;
                    cityPosition++;
                    if (cityPosition < listCity.size()) {
                        city = listCity.get(cityPosition);
                    }
                    add(item);
                }


                sectionPosition++;

            }
        }

        /**
         * Counts runs of cities that share a first letter, assuming the list is ordered so each
         * letter's cities are adjacent; a letter that appears again later gets a second section.
         * An empty list yields one section with a count of zero, so there is always at least one
         * header and the section array is never empty.
         */
        public ArrayList<counterLetters> generateLetters(ArrayList<City> listCity) {
            ArrayList<counterLetters> listLetter;
            listLetter = new ArrayList<>();
            counterLetters ltr = new counterLetters((char) 0, 0);
            if (listCity.size() < 1) {
                listLetter.add(ltr);
            } else {

                char letter = 0;
                int k = 0, tempId = 0;

                //Проверка городов, у которых не задано название
                for (int i = 0; i < 4 && i < listCity.size(); i++) {
                    // k becomes one past the last of the first four positions that holds
                    // ID_ALL_CITY, ID_MOSCOW or ID_SPB, and every city below k joins the #
                    // section. Example: special ids at positions 0, 1 and 2 give k = 3, a #
                    // section of three.
                    tempId = listCity.get(i).getId();
                    if (tempId == ConstantCity.ID_ALL_CITY || tempId == ConstantCity.ID_MOSCOW || tempId == ConstantCity.ID_SPB) {
                        k = i + 1;
                    }
                }
                if (k > 0) {
                    ltr.LETTER = FIRST_LETTER;
                    ltr.COUNT = k;


                    listLetter.add(listLetter.size(), ltr);
                }


                if (listCity.size() > k) {
                    // letter starts as the raw first character, so a run of lowercase names at the
                    // start keeps a lowercase label; the fresh counter starts at 0 because the
                    // first city of the loop counts itself.
                    letter = listCity.get(k).getName().charAt(0);
                    ltr = new counterLetters((char) 0, 0);

                    for (int i = k; i < listCity.size(); i++) {
                        char tmpChar = listCity.get(i).getName().charAt(0);


                        // Any first character but a lowercase Russian letter (a capital, Ё, a Latin
                        // letter, a digit) opens or extends the section of that character, so every
                        // city is counted.
                        if (tmpChar < '\u0430' || tmpChar > '\u044f') {

                            if (letter != tmpChar) {

                                ltr.LETTER = letter;

                                listLetter.add(listLetter.size(), ltr);
                                letter = tmpChar;
                                ltr = new counterLetters((char) 0, 1);

                            } else {
                                ltr.COUNT++;
                            }
                        } else {
                            // A lowercase Russian letter counts with its capital: subtracting 32
                            // maps а (U+0430) to А (U+0410). So Абакан and анапа share one
                            // section, and a new section is labelled with the capital.
                            if (tmpChar >= '\u0430' && tmpChar <= '\u044f') {
                                if (letter == tmpChar - 32 || letter == tmpChar) {
                                    ltr.COUNT++;
                                } else {
                                    ltr.LETTER = letter;
                                    listLetter.add(listLetter.size(), ltr);
                                    letter = (char) (tmpChar - 32);
                                    ltr = new counterLetters((char) 0, 1);
                                }

                            }
                        }

                    }
                    // Closes the last run, which the loop never adds itself.
                    ltr.LETTER = letter;
                    listLetter.add(listLetter.size(), ltr);
                }
            }

            return listLetter;
        }

        protected void prepareSections(int sectionsNumber) {
        }

        protected void onSectionAdded(Item section, int sectionPosition) {
        }

        /**
         * Views are recycled per view type, so a reused view already carries the holder for its
         * kind of row; the ID_ALL_CITY row hides the region line.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                int type = getItemViewType(position);

                holder = new ViewHolder();
                switch (type) {
                    case TYPE_ITEM:
                        view = lInflater.inflate(R.layout.item_city_list, parent, false);
                        holder.textViewNameCity = (TextView) view.findViewById(R.id.tvNameCity);
                        holder.textViewRegion = (TextView) view.findViewById(R.id.tvRegion);
                        break;
                    case TYPE_SECTION:
                        view = lInflater.inflate(R.layout.item_list_letter, parent, false);
                        holder.tvLetter = (TextView) view.findViewById(R.id.tvLetter);
                        break;
                }
                if (view != null) {
                    view.setTag(holder);
                }
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Item item = getItem(position);

            if (item.type == Item.SECTION) {
                holder.tvLetter.setText(item.text);
            } else {
                //Если у города нет названия
                if (item.idCity == ConstantCity.ID_ALL_CITY) {
                    holder.textViewNameCity.setText(item.nameCity);
                    holder.textViewRegion.setVisibility(View.GONE);

                } else {
                    holder.textViewNameCity.setText(item.nameCity);
                    holder.textViewRegion.setText(item.region);
                    holder.textViewRegion.setVisibility(View.VISIBLE);
                }
            }


            return view;
        }

        class ViewHolder {
            public TextView textViewNameCity;
            public TextView textViewRegion;
            public TextView tvLetter;
        }

        @Override public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override public int getItemViewType(int position) {
            return getItem(position).type == Item.ITEM ? TYPE_ITEM : TYPE_SECTION;
        }

        /**
         * Header rows are the ones the pinned list keeps stuck at the top while scrolling.
         */
        @Override public boolean isItemViewTypePinned(int viewType) {
            return viewType == TYPE_SECTION;
        }


        @Override public Filter getFilter() {

            // One filter per adapter: a newer text cancels the filtering still pending, and the
            // results come back in the order the texts were typed.
            if (filter == null) filter = new Filter() {

                @Override @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread and rebuilds rows and sections from the filtered
                    // cities.
                    generateDataset(true, (ArrayList<City>) results.values);

                    // notify the framework the dataset changed
                    notifyDataSetChanged();
                }


                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();

                    // We implement here the filter logic
                    ArrayList<City> FilteredArrayNames = new ArrayList<City>();

                    CharSequence constraintLower;
                    constraintLower = constraint.toString().toLowerCase();
                    for (int i = 0; i < listCity.size(); i++) {


                        City dataNames = listCity.get(i);
                        if (dataNames.getName().toLowerCase().contains(constraintLower.toString()) || dataNames.getId() == ConstantCity.ID_ALL_CITY) {
                            FilteredArrayNames.add(dataNames);
                        }

                    }


                    // set the Filtered result to return
                    results.count = FilteredArrayNames.size();
                    results.values = FilteredArrayNames;


                    return results;
                }
            };
            return filter;
        }
    }

    /**
     * Adds the section index used by fast scrolling; the hooks refill it on every rebuild, the
     * first one during the superclass constructor.
     */
    private class FastScrollAdapter extends SimpleAdapter implements SectionIndexer {
        /**
         * This field has no initializer, so the array that the superclass constructor fills
         * through prepareSections is kept. Java runs a subclass's field initializers only after
         * the super constructor returns, and an initializer here would reset the array.
         */
        private Item[] sections;

        public FastScrollAdapter(Context context, int resource, ArrayList<City> listCity) {
            super(context, resource, listCity);
        }

        @Override protected void prepareSections(int sectionsNumber) {
            sections = new Item[sectionsNumber];
        }

        @Override protected void onSectionAdded(Item section, int sectionPosition) {
            sections[sectionPosition] = section;
        }

        // секции (первые буквы)
        @Override public Item[] getSections() {
            return sections;
        }

        // порядковый номер первого элемента секции
        @Override public int getPositionForSection(int section) {
            // Clamps an out-of-range section to the last one; the array always has at least one
            // entry.
            if (section >= sections.length) {
                section = sections.length - 1;
            }
            return sections[section].listPosition;
        }

        // номер секции в который входит элемент
        @Override public int getSectionForPosition(int position) {
            // Clamps an out-of-range position to the last row before looking up its section.
            if (position >= getCount()) {
                position = getCount() - 1;
            }
            return getItem(position).sectionPosition;
        }
    }
}
