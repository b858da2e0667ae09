/*
 * Shows a paged, pull-to-refresh list of news cards filtered by a group and a tag, and opens a
 * detail screen for the tapped card. Loads start from the lifecycle, a swipe, scrolling near the
 * end, a group change or a tag returned from the detail screen. reloadList asks NewsApi for the
 * first page, and loadList asks for the page after the last shown id. Both set NOW_UPDATE, which
 * every caller checks before starting a load. Replies arrive in onNewsList or onError, which merge
 * pages through buffListNews into listNews, set END_LIST and switch between the list and the empty
 * panel. The inner adapter reads listNews and END_LIST directly and adds a spinner row while more
 * pages may follow.
 */
package ru.ixdatix.tlum.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.activities.MainActivity;
import ru.ixdatix.tlum.activities.NewsDetailActivity;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiNewsListCallback;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.api.NewsApi;
import ru.ixdatix.tlum.models.dataobjects.News;
import ru.ixdatix.tlum.models.dataobjects.Tag;
import ru.ixdatix.tlum.utils.Constants;
import ru.ixdatix.tlum.utils.ImageLoaderOptions;

/**
 * Фрагмент Список новостей
 */

public class NewsListFragment extends AnalyticsFragment implements AppBarLayout.OnOffsetChangedListener, SwipeRefreshLayout.OnRefreshListener, ApiNewsListCallback {

    /**
     * Request code passed to startActivityForResult for the detail screen; onActivityResult only
     * acts on results carrying it.
     */
    public static final int NEWS_DETAIL_ACTIVITY = 1;
    /**
     * Bundle keys for the loaded count, the first visible position and the chosen group, written
     * in onSaveInstanceState and read back in onActivityCreated.
     */
    private final static String COUNT_ITEMS = "countItems";
    private final static String STATE_LIST = "stateList";
    private final static String NAME_WINDOW = "News List";
    private final static String GROUPS_TAG_ID = "GroupsTagId";
    /**
     * Set when the last page came back shorter than Constants.LIMIT_ITEM_REQUEST or a load failed;
     * while true the adapter drops its spinner row and scrolling loads nothing.
     */
    private boolean END_LIST = false;
    /**
     * True from the moment a request is sent until onNewsList or onError handles its reply.
     */
    private boolean NOW_UPDATE = false;
    /**
     * Adapter position to scroll to after the next successful reply; zero means nothing to
     * restore.
     */
    private int stateList;
    /**
     * Size of the first reload, so a restored screen gets back as many news as it had, never fewer
     * than one page; e.g., 60 saved items give a first request of 60.
     */
    private int limit;
    private RecyclerViewAdapter rVAdapter;
    private RecyclerView recyclerViewNews;
    private ArrayList<News> listNews;
    /**
     * Holds every page received since the last reloadList; listNews is rebuilt from it on each
     * reply.
     */
    private ArrayList<News> buffListNews;
    private ProgressBar progressbar_empty;
    private View messageEmptyList;
    /**
     * Panel shown instead of the list while listNews is empty; inside it, showNullList switches
     * between the progress bar and the empty-list message.
     */
    private RelativeLayout relativeLayoutEmpty;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppBarLayout appBarLayout;
    private FrameLayout layoutTagLineFilter;
    /**
     * Group the list is filtered by; it is -1 on first start and after a tag comes back from the
     * detail screen.
     */
    private int mGroupsTagId;
    /**
     * Group of the request in flight; a reply for another group is dropped.
     */
    private int mRequestGroupsTagId;
    /**
     * Set when a card opens the detail screen, so the next onResume keeps the list instead of
     * reloading it.
     */
    private boolean isGoNewActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter reads listNews directly, so both must exist before setupView attaches the
        // adapter to the RecyclerView.
        listNews = new ArrayList<>();
        buffListNews = new ArrayList<>();
        rVAdapter = new RecyclerViewAdapter(getActivity());
    }

    //Создание View фрагмента
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);
        setupView(view);
        return view;
    }

    //Настройка элементов View Fragments
    private void setupView(View view) {

        //Настройка для Reload
        progressbar_empty = (ProgressBar) view.findViewById(R.id.progressbar_empty);
        messageEmptyList = view.findViewById(R.id.messageEmptyList);
        // The shared empty-list layout has a button that this screen hides, and its text is set to
        // the news-specific message.
        messageEmptyList.findViewById(R.id.buttonGoAllEvent).setVisibility(View.GONE);
        ((TextView) messageEmptyList.findViewById(R.id.textViewMessageNullList)).setText(getString(R.string.list_news_empty));
        relativeLayoutEmpty = (RelativeLayout) view.findViewById(R.id.relativeLayoutEmpty);

        //Настройка для фильтра
        appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar_layout);
        layoutTagLineFilter = (FrameLayout) view.findViewById(R.id.layout_tag_line_filter);

        //Настройка элементов списка
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_list);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_pink_american, R.color.color_orange, R.color.color_limegreen, R.color.color_deep_sky_blue);

        recyclerViewNews = (RecyclerView) view.findViewById(R.id.recyclerViewNews);

        //Получение параметров выводы в грид
        int numColums = 1; //кол-во столбцов по умолчанию;
        // Starts with one column; the global layout listener below sets the real span count once
        // the list width is known.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numColums);

        recyclerViewNews.setAdapter(rVAdapter);
        recyclerViewNews.setLayoutManager(layoutManager);
        //Подгрузка новых данных при скролле
        recyclerViewNews.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView gridView, int dx, int dy) {
                GridLayoutManager l = (GridLayoutManager) gridView.getLayoutManager();
                // Loads the next page when fewer than two rows lie past the last visible one. With
                // 24 news plus the spinner row (25 rows), seeing row 24 gives 25 - 24 = 1 and
                // starts a load, while seeing row 23 gives 2 and does not.
                if (!NOW_UPDATE && !END_LIST && (l.getItemCount() - l.findLastVisibleItemPosition()) < 2) {
                    loadList(Constants.LIMIT_ITEM_REQUEST);
                }
            }

        });
        //Расчёт размеров элементов списка
        recyclerViewNews.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on each layout pass until the list has a non-zero width, then sizes the
                // cards once and removes itself.
                if (recyclerViewNews.getWidth() > 0) {
                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerViewNews.getLayoutManager();
                    //Для смартфонов
                    if (!getResources().getBoolean(R.bool.is_tablet)) {
                        // Phones: one column as wide as the list less item spacing on both sides;
                        // e.g., a 1080 px list with 8 px spacing gives 1064 px.
                        int mColumnWidth = recyclerViewNews.getWidth() - (rVAdapter.getSpacingItem() * 2);
                        rVAdapter.setItemWidth(mColumnWidth);
                        layoutManager.setSpanCount(1);
                        //Для планшет в режим portrit
                    } else if (!getResources().getBoolean(R.bool.is_land_orientation)) {
                        layoutManager.setSpanCount(2);
                        // Tablet portrait: with width 1200, item spacing 8, around 16 and inside
                        // 8, the column is (1200 - 32 - (16 + 8) * 2) / 2 = 560.
                        int mColumnWidth = (recyclerViewNews.getWidth() - (rVAdapter.getSpacingItem() * 4) - (rVAdapter.getAroundSpacing() + rVAdapter.getInsideSpacing()) * 2) / 2;
                        rVAdapter.setItemWidth(mColumnWidth);
                        recyclerViewNews.setPadding(rVAdapter.getAroundSpacing(), 0, rVAdapter.getAroundSpacing(), 0);
                    }
                    //Для планшет в режим landscape
                    else {
                        layoutManager.setSpanCount(3);
                        // Tablet landscape: inside spacing counts twice here, so width 1800 with
                        // the same spacings gives (1800 - 48 - (16 + 16) * 2) / 3 = 562, with
                        // integer division dropping the remainder.
                        int mColumnWidth = (recyclerViewNews.getWidth() - (rVAdapter.getSpacingItem() * 6) - (rVAdapter.getAroundSpacing() + rVAdapter.getInsideSpacing() * 2) * 2) / 3;
                        rVAdapter.setItemWidth(mColumnWidth);
                        recyclerViewNews.setPadding(rVAdapter.getAroundSpacing(), 0, rVAdapter.getAroundSpacing(), 0);
                    }

                    // The newer removal method is used from JELLY_BEAN_MR1 on and the older one
                    // below it; either way the sizing runs only once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        recyclerViewNews.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        recyclerViewNews.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                }
            }
        });

    }

    //Сохранение промежуточных данных
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the loaded count rather than the news themselves; loadInstanceState turns it into
        // the size of the first reload, and the first visible position into stateList.
        outState.putInt(COUNT_ITEMS, listNews.size());
        outState.putInt(STATE_LIST, ((GridLayoutManager) recyclerViewNews.getLayoutManager()).findFirstVisibleItemPosition());
        outState.putInt(GROUPS_TAG_ID, mGroupsTagId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == NEWS_DETAIL_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                // A non-empty returnTagResult resets the group to -1 and the menu spinner to its
                // default, then reloads with whatever tag DataModel then holds.
                if (data.getStringExtra("returnTagResult").length() > 0) {
                    //Сбрасываем значение
                    mGroupsTagId = -1;
                    //Сбрасываем фильтр в левом меню
                    ((MainActivity) getActivity()).setDefaultSpinnerPosition();
                    showTagLineFilter();
                    // A request already in flight is not restarted; its reply fails the group
                    // check in onNewsList, which then reloads for group -1.
                    if (!NOW_UPDATE) {
                        listNews.clear();
                        rVAdapter.notifyDataSetChanged();
                        showList();
                        reloadList(Constants.LIMIT_ITEM_REQUEST);
                    }

                    //Обновляем данные о теге (Проверка на null обязательна!)
                    FilterShowLineTagFragment fragmentTag = (FilterShowLineTagFragment) getFragmentManager().findFragmentById(R.id.layout_tag_line_filter);
                    if (fragmentTag != null)
                        fragmentTag.updateTag();
                }

            }
        }
    }

    //Преассоциируем данные
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The group is restored before loadInstanceState, because its reload reads mGroupsTagId;
        // in the other order the first request would use a stale group.
        if (savedInstanceState != null)
            mGroupsTagId = savedInstanceState.getInt(GROUPS_TAG_ID, -1);
        else
            mGroupsTagId = -1;


        loadInstanceState(savedInstanceState);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // An existing promo block is switched to news content, then detached and reattached so its
        // view is rebuilt; otherwise a new news promo block is put in.
        Fragment fragmentOldPromoblock = getFragmentManager().findFragmentById(R.id.layout_promoblock);

        if (fragmentOldPromoblock != null) {
            if (fragmentOldPromoblock instanceof PromoBlockFragment) {
                ((PromoBlockFragment) fragmentOldPromoblock).setTypeContent(PromoBlockFragment.PROMOBLOCK_NEWS);
            }
            ft.detach(fragmentOldPromoblock).attach(fragmentOldPromoblock);
        } else {
            PromoBlockFragment fragmentNewPromoblock = PromoBlockFragment.newInstance(PromoBlockFragment.PROMOBLOCK_NEWS);
            ft.replace(R.id.layout_promoblock, fragmentNewPromoblock);
        }

        //Работа с фильтром
        Fragment fragmentOldTagFilter = getFragmentManager().findFragmentById(R.id.layout_tag_line_filter);

        // The tag line filter is handled the same way, but an existing one is reattached without
        // changes.
        if (fragmentOldTagFilter != null) {
            ft.detach(fragmentOldTagFilter).attach(fragmentOldTagFilter);
        } else {
            FilterShowLineTagFragment fragmentNewTagFilter = new FilterShowLineTagFragment();
            ft.replace(R.id.layout_tag_line_filter, fragmentNewTagFilter);

        }
        ft.commit();
    }

    //При старте Activity
    @Override
    public void onResume() {
        super.onResume();
        // Добавление OnOffsetChangedListener для работы со свайпом (onPause его удаляет)
        appBarLayout.addOnOffsetChangedListener(this);
        //Проверяем выходили ли мы за приделы первого запуска
        if (isGoNewActivity)
            //Это сброс второго запуска через дочернюю Activity
            isGoNewActivity = false;
        else {
            // Coming back from anywhere other than the detail screen refreshes the tag strip and
            // reloads limit items. On first start onActivityCreated has already sent a request, so
            // the NOW_UPDATE check stops a second one.
            rVAdapter.notifyDataSetChanged();
            showTagLineFilter();
            if (!NOW_UPDATE) {
                reloadList(limit);
            }
        }
    }

    @Override
    protected String getNameWindow() {
        return NAME_WINDOW;
    }

    @Override
    protected boolean isSendOpenWindowAnalytics() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Удаление OnOffsetChangedListener для работы со свайпом
        appBarLayout.removeOnOffsetChangedListener(this);
    }


    /**
     * Запускается каждый раз при изменении позиции AppBarLayout.
     *
     * @param appBarLayout  AppBarLayout
     * @param verticalOffset Смещение вертикальной оси
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Включаем / выключаем SwipeRefreshLayout от вертикальной оси смещения
        swipeRefreshLayout.setEnabled(verticalOffset == 0);
    }

    @Override
    public void onRefresh() {
        // A swipe during a running load is ignored. Otherwise the first visible row is kept so
        // onNewsList scrolls back to it once the reload replaces the list.
        if (!NOW_UPDATE) {
            swipeRefreshLayout.setRefreshing(true);
            stateList = ((GridLayoutManager) recyclerViewNews.getLayoutManager()).findFirstVisibleItemPosition();
            reloadList(Constants.LIMIT_ITEM_REQUEST);
        }
    }

    /**
     * Получение загруженного списка новостей
     */
    @Override
    public void onNewsList(ArrayList<News> newsList) {
        // A response arriving after the fragment lost its activity is ignored. One for a group
        // other than the one chosen since is dropped, and the chosen group's list is loaded.
        if (getActivity() != null && mRequestGroupsTagId != mGroupsTagId) {
            listNews.clear();
            rVAdapter.notifyDataSetChanged();
            showList();
            // NOW_UPDATE stays true here because reloadList sets it again for the new request.
            reloadList(Constants.LIMIT_ITEM_REQUEST);
        } else if (getActivity() != null) {
            // reloadList empties buffListNews first, so its first page replaces the old list,
            // while a page from loadList is appended to what is shown.
            buffListNews.addAll(newsList);
            listNews.clear();
            listNews.addAll(buffListNews);

            // An empty result makes the empty panel show its message instead of the progress bar.
            showNullList(listNews.size() == 0);

            // A short page ends paging; e.g., asking for 24 and getting 10 sets END_LIST, and a
            // full page clears it again.
            if (newsList.size() < Constants.LIMIT_ITEM_REQUEST) END_LIST = true; else END_LIST = false;
            rVAdapter.notifyDataSetChanged();
            // The kept position is restored once, so later pages do not scroll back to it.
            if (stateList > 0) {
                recyclerViewNews.scrollToPosition(stateList);
                stateList = 0;
            }

            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);
            NOW_UPDATE = false;

            // Runs last, after listNews has its new contents, to pick between the list and the
            // empty panel.
            showList();
        }
    }

    @Override
    public void onError(ru.ixdatix.tlum.models.dataobjects.Error error) {
        // The same group check as in onNewsList: a failure for a group no longer chosen triggers a
        // reload for the current one.
        if (getActivity() != null && mRequestGroupsTagId != mGroupsTagId) {
            listNews.clear();
            rVAdapter.notifyDataSetChanged();
            showList();
            reloadList(Constants.LIMIT_ITEM_REQUEST);
        } else if (getActivity() != null) {
            showNullList(listNews.size() == 0);

            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);
            // A failed load ends paging, so the spinner row goes and scrolling stops requesting;
            // it stays set until a later successful reply recomputes it, for instance after a
            // pull-to-refresh.
            END_LIST = true;
            NOW_UPDATE = false;
            showList();

            // Shows the first message from the server's error list, or the generic error text when
            // that list is missing or empty.
            if (error.getErrors() != null && error.getErrors().size() > 0)
                Toast.makeText(getActivity().getApplicationContext(), error.getErrors().get(0), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches the list to another group and clears the tag filter in DataModel; passing the
     * current id does nothing. If a request is running, its reply fails the group check and
     * triggers the reload.
     */
    public void updateGroupsTagId(int newGroupsTagId) {
        //Проверка: Если значения меняется то и список новостей тоже должен обновиться
        if (mGroupsTagId != newGroupsTagId) {
            mGroupsTagId = newGroupsTagId;

            //Сбрасываем фильтр
            DataModel.get(getActivity()).setTag(new Tag());

            showTagLineFilter();
            if (!NOW_UPDATE) {
                listNews.clear();
                rVAdapter.notifyDataSetChanged();
                showList();
                reloadList(Constants.LIMIT_ITEM_REQUEST);
            }
        }
    }

    //Отображение фильтра по тэгам
    private void showTagLineFilter() {
        // The strip is visible only while DataModel has a non-empty tag name.
        if (DataModel.get(getActivity()).getTagName().length() > 0)
            layoutTagLineFilter.setVisibility(View.VISIBLE);
        else
            layoutTagLineFilter.setVisibility(View.GONE);
    }


    //Инициализация промежуточных данных
    private void loadInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The restored count becomes the first reload's size, raised to at least one page, so
            // 0 or 5 saved items still ask for LIMIT_ITEM_REQUEST.
            limit = savedInstanceState.getInt(COUNT_ITEMS);
            if (limit < Constants.LIMIT_ITEM_REQUEST)
                limit = Constants.LIMIT_ITEM_REQUEST;
            stateList = savedInstanceState.getInt(STATE_LIST);
        } else {
            limit = Constants.LIMIT_ITEM_REQUEST;
            stateList = 0;
        }

        // Clears the list so the empty panel covers the screen until the reply arrives.
        if (!NOW_UPDATE) {
            listNews.clear();
            rVAdapter.notifyDataSetChanged();
            showList();
            reloadList(limit);
        }

    }

    // Перезагрузка списка
    private void reloadList(int limit) {
        // Records which group this request is for, so the reply handlers can tell whether the
        // group changed before it answered.
        NOW_UPDATE = true;
        mRequestGroupsTagId = mGroupsTagId;
        // Emptying the buffer makes the reply replace the list rather than extend it.
        buffListNews.clear();
        showList();
        // Passes 0 where loadList passes the last shown id, plus the group and DataModel's tag;
        // the reply comes back to this fragment's callbacks.
        new NewsApi(getActivity()).getNewsList(mGroupsTagId, DataModel.get(getActivity()).getTagForApi(), 0, limit, this);
    }

    //Подгрузка следующих 24 новостей
    private void loadList(int limit) {
        // Unlike reloadList, this keeps buffListNews, so the new page is appended.
        NOW_UPDATE = true;
        mRequestGroupsTagId = mGroupsTagId;
        showList();
        // Passes the id of the last shown news; with an empty list it falls back to 0 and one page
        // size, ignoring the limit argument.
        if (listNews.size() > 0)
            new NewsApi(getActivity()).getNewsList(mGroupsTagId, DataModel.get(getActivity()).getTagForApi(), listNews.get(listNews.size() - 1).getId(), limit, this);
        else
            new NewsApi(getActivity()).getNewsList(mGroupsTagId, DataModel.get(getActivity()).getTagForApi(), 0, Constants.LIMIT_ITEM_REQUEST, this);

    }

    //Метод проверки пустоты списка
    private void showList() {
        // Exactly one of the list and the empty panel is visible; INVISIBLE keeps their layout
        // space.
        if (listNews.size() <= 0) {
            relativeLayoutEmpty.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.INVISIBLE);
        } else {
            relativeLayoutEmpty.setVisibility(View.INVISIBLE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    //Метод проверки пустоты списка
    private void showNullList(boolean flag) {
        // Inside the empty panel, true shows the no-news message and false shows the loading
        // spinner.
        if (flag) {
            messageEmptyList.setVisibility(View.VISIBLE);
            progressbar_empty.setVisibility(View.GONE);
        } else {
            messageEmptyList.setVisibility(View.GONE);
            progressbar_empty.setVisibility(View.VISIBLE);
        }
    }

    //Класс отображения списка
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        /**
         * A row is either a news card or the footer spinner row that follows the last news.
         */
        private static final int TYPE_WITH_IMG = 0;
        private static final int TYPE_NULL = 1;
        LayoutInflater lInflater;
        /**
         * Card picture size in pixels, zero until the first layout pass calls setItemWidth.
         */
        private int mItemHeight = 0;
        private int mItemWidth = 0;
        private int aroundSpacing = 0;
        private int insideSpacing = 0;
        private int spacingItem = 0;
        /**
         * Given to each card holder when it is created; it fills the parent until setItemWidth
         * gives a real size.
         */
        private LinearLayout.LayoutParams mImageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);


        public RecyclerViewAdapter(Context context) {
            lInflater = LayoutInflater.from(context);
            // Spacing dimensions are read once; the layout listener uses them in the column-width
            // formulas.
            aroundSpacing = getResources().getDimensionPixelSize(R.dimen.spacing_around_item_gv);
            insideSpacing = getResources().getDimensionPixelSize(R.dimen.spacing_inside_item_gv);
            spacingItem = getResources().getDimensionPixelSize(R.dimen.spacing_item_gv);
        }

        public int getAroundSpacing() {
            return aroundSpacing;
        }

        public int getInsideSpacing(){
            return insideSpacing;
        }

        public int getSpacingItem(){
            return spacingItem;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            ViewHolder viewHolder;

            // Any type other than a card gets the spinner row.
            switch (viewType) {
                case TYPE_WITH_IMG:
                    viewHolder = new ViewHolderNews(lInflater.inflate(R.layout.item_news_with_img, viewGroup, false));
                    break;
                default:
                    viewHolder = new ViewHolderNull(lInflater.inflate(R.layout.item_spiner, viewGroup, false));
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            // For the footer row, getItem returns a blank News, which the TYPE_NULL branch never
            // reads.
            int type = getItemViewType(i);
            News object = getItem(i);

            switch (type) {
                case TYPE_WITH_IMG:
                    // The position is stored in the view's tag and read when the card is tapped;
                    // if the list has shrunk by then, -1 is sent as the news id. Previews longer
                    // than 200 characters are cut to 200.
                    viewHolder.view.setTag(i);

                    viewHolder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Makes onResume skip its reload when the detail screen closes.
                            isGoNewActivity = true;
                            int position = (int) view.getTag();
                            int idNews = -1;

                            if (listNews.size() > position) {
                                idNews = listNews.get(position).getId();
                            }
                            Intent intent = new Intent(getActivity().getApplicationContext(), NewsDetailActivity.class);
                            intent.putExtra("idSelectNews", idNews);
                            startActivityForResult(intent, NEWS_DETAIL_ACTIVITY);
                        }
                    });

                    //Загрузка изображения
                    ImageLoader.getInstance().displayImage(object.getImage().getSrc(), ((ViewHolderNews) viewHolder).imageViewNewsPicture, ImageLoaderOptions.getDefaultDisplayImageOptions());
                    ((ViewHolderNews) viewHolder).textViewNewsTitle.setText(object.getTitle());
                    ((ViewHolderNews) viewHolder).textViewNewsAnnouncement.setText(object.getPreview().length() > 200 ? object.getPreview().substring(0, 200) : object.getPreview());
                    break;
                case TYPE_NULL:
                    //пусто
                    break;
            }

        }

        @Override
        public int getItemCount() {
            // Adds one row for the spinner while more pages may follow; e.g., 24 news with
            // END_LIST false give 25 rows, and an empty list gives 0 because the empty panel
            // covers the screen.
            return (END_LIST || listNews.size() == 0) ? listNews.size() : listNews.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the last news are the footer row.
            return (listNews.size() > position) ? TYPE_WITH_IMG : TYPE_NULL;
        }

        public News getItem(int position) {
            return (listNews.size() > position) ? listNews.get(position) : new News();
        }

        public void setItemWidth(int width) {
            if (width != mItemWidth) {
                this.mItemWidth = width;
                // Height follows width through Constants.COEFFICIENT_SIZE_IMAGE, truncated to int;
                // a repeated width changes nothing and skips a full rebind.
                this.mItemHeight = (int) (width / Constants.COEFFICIENT_SIZE_IMAGE);
                this.mImageViewLayoutParams = new LinearLayout.LayoutParams(mItemWidth, mItemHeight);
                notifyDataSetChanged();
            }
        }

        /**
         * Base holder keeping the row's root view, which binding uses for the click listener and
         * the position tag.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            View view;

            public ViewHolder(View itemView) {
                super(itemView);
                view = itemView;
            }
        }

        class ViewHolderNull extends ViewHolder {
            public ProgressBar progressBarEndList;


            public ViewHolderNull(View itemView) {
                super(itemView);
                progressBarEndList = (ProgressBar) itemView.findViewById(R.id.progressBarEndList);
            }
        }

        class ViewHolderNews extends ViewHolder {
            public TextView textViewNewsTitle;
            public TextView textViewNewsAnnouncement;
            public ImageView imageViewNewsPicture;
            public RelativeLayout relativeLayoutNewsPicture;

            public ViewHolderNews(View itemView) {
                super(itemView);
                textViewNewsTitle = (TextView) itemView.findViewById(R.id.textViewNewsTitle);
                // On tablets, titles get two lines.
                if (getResources().getBoolean(R.bool.is_tablet))
                    textViewNewsTitle.setLines(2);
                textViewNewsAnnouncement = (TextView) itemView.findViewById(R.id.textViewNewsAnnouncement);
                // Fonts are loaded from assets each time a card holder is created.
                textViewNewsTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_path_roboto_medium)));
                textViewNewsAnnouncement.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_path_roboto_regular)));

                imageViewNewsPicture = (ImageView) itemView.findViewById(R.id.imageViewNewsPicture);
                relativeLayoutNewsPicture = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutNewsPicture);

                // The picture container takes the size last set by setItemWidth, or fills its
                // parent before that.
                if (mImageViewLayoutParams != null)
                    relativeLayoutNewsPicture.setLayoutParams(mImageViewLayoutParams);
            }
        }
    }
}
