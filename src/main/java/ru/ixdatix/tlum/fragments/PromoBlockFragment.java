/*
 * Shows a horizontal strip of promo items fetched through PromoblockApi, with a row of
 * page-indicator dots underneath that follows scrolling. When the view is created, setupView wires
 * both RecyclerViews and shows the loading state, then loadInstanceState restores the content type
 * and starts the request with this fragment as callback. onPromoblock fills the shared
 * listPromoItem according to typeContent, sizes both strips, sets the dot count and switches from
 * the progress bar to the list or an empty message; onError shows the empty message. Both adapters
 * read listPromoItem directly, so it has to be changed before they are notified.
 */
package ru.ixdatix.tlum.fragments;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.activities.EventDetailActivity;
import ru.ixdatix.tlum.activities.NewsDetailActivity;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiPromoblockCallback;
import ru.ixdatix.tlum.models.api.PromoblockApi;
import ru.ixdatix.tlum.models.dataobjects.Promoblock;
import ru.ixdatix.tlum.models.dataobjects.PromoblockSimple;
import ru.ixdatix.tlum.utils.DataProcessingUtil;
import ru.ixdatix.tlum.utils.DateUtil;
import ru.ixdatix.tlum.utils.ImageLoaderOptions;

/**
 * Фрагмент "Промо-блок"
 * Класс служит для отображения фрагмента "Промо-блок"
 */
public class PromoBlockFragment extends Fragment implements ApiPromoblockCallback {
	/**
	 * Values for typeContent that pick the news or events part of the Promoblock response; any
	 * other value, including the initial -1, takes the simple list.
	 */
	public static final int PROMOBLOCK_NEWS = 100;
	public static final int PROMOBLOCK_EVENTS = 101;

    /**
     * Bundle key under which onSaveInstanceState stores typeContent and loadInstanceState reads it
     * back.
     */
    private static final String STATE_TYPE_CONTENT = "";

    /**
     * Pixel width of the fragment's root view, captured by the global layout listener; it stays 0
     * until the first layout with a non-zero width, and setWidthPromoBlock compares against it.
     */
    private int widthScreen = 0;
    /**
     * -1 means not set; loadInstanceState restores from the bundle only while it is still
     * negative, so a value given through setTypeContent takes precedence.
     */
    private int typeContent = -1;

    private RecyclerView recyclerViewPromo;
    private RecyclerView recyclerViewIndicator;
    private RecyclerViewAdapter rVAdapter;
    private RecyclerViewAdapterIndicator rVAdapterIndicator;
    /**
     * Single data source read by both adapters and by the scroll listener; it is replaced in
     * setupView and cleared and refilled in onPromoblock.
     */
    private ArrayList<PromoblockSimple> listPromoItem;
    
    private TextView textView_empty;
    private ProgressBar progressbar_empty;
    private RelativeLayout relativeLayoutEmpty;


    /**
     * Создание нового экземпляра фрагмента "Промо-блок"
     * @param typeContent тип контента
     * @return новый экземпляр фрагмента "Промо-блок"
     */
    public static PromoBlockFragment newInstance(int typeContent) {
        // args stays empty; the content type lives only in the field and is carried across
        // recreation by onSaveInstanceState and loadInstanceState.
        PromoBlockFragment fragment = new PromoBlockFragment();
        Bundle args = new Bundle();
        fragment.setTypeContent(typeContent);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Установка типа контента в фрагмент "Промо-блок"
     * @param typeContent тип контента
     */
    public void setTypeContent(int typeContent) {
        this.typeContent = typeContent;
    }


    /**
     * Создание фрагменты "Промо-блок"
     * @param savedInstanceState бандл со всеми сохраненными значениями фрагмента
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The adapters created below read listPromoItem through the fragment, so they also see the
        // list that setupView assigns later.
        listPromoItem = new ArrayList<PromoblockSimple>();
        
        rVAdapter = new RecyclerViewAdapter(getActivity());
        rVAdapterIndicator = new RecyclerViewAdapterIndicator(getActivity());
    }


    /**
     * Первичное создание XML разметки фрагмента "Промо-блок"
     * @param inflater инстанс LayoutInflater
     * @param container контейнер ViewGroup
     * @param savedInstanceState бандл со всеми сохраненными значениями фрагмента
     * @return возвращает сформированную вью
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promo_block, container, false);

        setupView(view);

        // Restores typeContent before loadList runs, so the response is filtered by the right
        // type; this also starts a new request each time the view is created.
        loadInstanceState(savedInstanceState);

        return view;
    }


    /**
     * переопределяем метод SaveInstanceState и сохраняем значение typeContent.
     * @param outState инстанс outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved even when it is -1, in which case the restored value is -1 as well and the simple
        // list is used.
        outState.putInt(STATE_TYPE_CONTENT, typeContent);
        super.onSaveInstanceState(outState);
    }
    


	@Override
	public void onPromoblock(Promoblock promoblock) {
		 // A response that arrives while the fragment is not resumed is dropped without touching
		 // the list or the views.
		 if (isResumed()) {
			 // Clearing first means each response replaces the previous items instead of adding to
			 // them.
			 listPromoItem.clear();
			 
			 switch (typeContent) {
			 case PROMOBLOCK_NEWS:
				 listPromoItem.addAll(promoblock.getPromoblockNews());
				 break;
				 
			 case PROMOBLOCK_EVENTS:
				 listPromoItem.addAll(promoblock.getPromoblockEvents());
				 break;
				 
			 default:
				 listPromoItem.addAll(promoblock.getPromoblockSimple());
				 break;
			 }
			 
			 // Runs before the adapters are notified so the new widths are in place when rows
			 // bind; it relies on widthScreen from the first layout pass, and no narrowing happens
			 // while that is still 0.
			 setWidthPromoBlock();
			 rVAdapterIndicator.setCount(listPromoItem.size());
			 rVAdapter.notifyDataSetChanged();

		     showList();
		     // True only for an empty list, which shows the message text and hides the progress
		     // bar.
		     showNullList(!(listPromoItem.size() >= 1));
	     }
	}


	@Override
	public void onError(ru.ixdatix.tlum.models.dataobjects.Error error) {
		// showList decides from the current list, so items from an earlier successful response
		// stay on screen; the message only appears in the empty container.
		showList();
		showNullList(true);
	}



    /**
     * Адаптер RecyclerView для работы с объектами новостей и событий в фрагменте "Промо-блока"
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        LayoutInflater lInflater;

        public RecyclerViewAdapter(Context context) {
            lInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemViewType(int position) {
            // One row type, so every row uses the item_promo_list layout.
            return 0;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerViewAdapter.ViewHolder(lInflater.inflate(
                    R.layout.item_promo_list, parent, false));
        }


        @Override
        public void onBindViewHolder(RecyclerViewAdapter.ViewHolder viewHolder, int i) {
        	// The item is stored as the row's tag so the shared click listeners can read it from
        	// the clicked view.
        	PromoblockSimple objectPromo = getItem(i);
        	viewHolder.view.setTag(objectPromo);
        	// Type 1 opens an event and type 0 a news item; any other type gets a null listener so
        	// a recycled row does not keep the previous item's click action.
        	if (objectPromo.getType() == 1) {
        		viewHolder.view.setOnClickListener(onClickGoDetailEvent);
            } else if (objectPromo.getType() == 0) { 
            	viewHolder.view.setOnClickListener(onClickGoDetailNews);
            } else viewHolder.view.setOnClickListener(null);
                
            ImageLoader.getInstance().displayImage(objectPromo.getImgUrl(), viewHolder.imageViewPromoPicture, ImageLoaderOptions.getDefaultDisplayImageOptions());
            // DateUtil builds the teaser date text from the item's start and end dates.
            viewHolder.textViewEventsData.setText(DateUtil.getDateEventTizer(objectPromo.getDateFrom(), objectPromo.getDateTo()));
        }

        @Override
        public int getItemCount() {
            return listPromoItem.size();
        }

        /**
         * A position past the end yields an empty PromoblockSimple instead of an exception.
         */
        public PromoblockSimple getItem(int position) {
            if (listPromoItem.size() > position) {
                return listPromoItem.get(position);
            } else {
                return new PromoblockSimple();
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public View view;
            public ImageView imageViewPromoPicture;
            public TextView textViewEventsData;

            public ViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                imageViewPromoPicture = (ImageView) view.findViewById(R.id.imageViewPromoPicture);
                textViewEventsData = (TextView) view.findViewById(R.id.textViewEventsData);
            }
        }

    }

    /* Event click listener: переход на детали новости */
    private View.OnClickListener onClickGoDetailNews = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the item that onBindViewHolder set as the tag; its id is sent under the
            // "idSelectNews" extra.
            PromoblockSimple objectPromo = (PromoblockSimple) v.getTag();
            int idSelectNews = objectPromo.getId();

            Intent intent = new Intent(getActivity().getApplicationContext(), NewsDetailActivity.class);
            intent.putExtra("idSelectNews", idSelectNews);
            startActivity(intent);
        }
    };

    /* Event click listener: переход на детали события */
    private View.OnClickListener onClickGoDetailEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	PromoblockSimple objectPromo = (PromoblockSimple) v.getTag();

        	// An item with a link opens the href, after DataProcessingUtil adjusts it, through an
        	// ACTION_VIEW intent; without a link EventDetailActivity opens with the id under
        	// "idSelectEvent".
        	if (objectPromo.getLink() != null) {
                String stringURL = DataProcessingUtil.getCorrectUrl(objectPromo.getLink().getHref());
                Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(stringURL));
                startActivity(openLink);
            } else {
                Intent intent = new Intent(getActivity().getApplicationContext(), EventDetailActivity.class);
                intent.putExtra("idSelectEvent", objectPromo.getId());
                startActivity(intent);
            }
            
        }
    };

    /**
     * Адаптер RecyclerView для работы с индикатором скрола объектов в фрагменте "Промо-блок"
     */
    public class RecyclerViewAdapterIndicator extends RecyclerView.Adapter<RecyclerViewAdapterIndicator.ViewHolderIndicator> {
        /**
         * Number of dots, set from the list size in onPromoblock; it does not read listPromoItem,
         * so it changes only through setCount.
         */
        private int count;
        /**
         * Index of the highlighted dot, set by the scroll listener in setupView.
         */
        private int currentPosition;
        LayoutInflater lInflater;

        public RecyclerViewAdapterIndicator(Context context) {
            lInflater = LayoutInflater.from(context);
            count = 0;
            currentPosition = 0;
        }

        public void setCount(int count) {
            this.count = count;
            // notifyDataSetChanged rebinds every dot, which is how the highlight moves in
            // setCurrentItem as well.
            notifyDataSetChanged();
        }

        public void setCurrentItem(int position) {
            currentPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public RecyclerViewAdapterIndicator.ViewHolderIndicator onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerViewAdapterIndicator.ViewHolderIndicator(lInflater.inflate(
                    R.layout.page_indicator, parent, false));
        }


        @Override
        public void onBindViewHolder(RecyclerViewAdapterIndicator.ViewHolderIndicator viewHolder, int i) {
            // Only the dot whose index equals currentPosition gets the selected background; a
            // position outside 0..count-1 highlights none.
            if (currentPosition == i) {
                viewHolder.viewIndicator.setBackgroundResource(R.drawable.page_indicator_selected);
            } else {
                viewHolder.viewIndicator.setBackgroundResource(R.drawable.page_indicator_default);
            }
        }

        @Override
        public int getItemCount() {
            return count;
        }

        class ViewHolderIndicator extends RecyclerView.ViewHolder {
            public View view;
            public View viewIndicator;

            public ViewHolderIndicator(View itemView) {
                super(itemView);
                view = itemView;
                viewIndicator = view.findViewById(R.id.viewIndicator);
            }
        }

    }


    /**
     * Установка ширины для recyclerView в фрагменте, если содержимое уже ширины экрана
     */
    private void setWidthPromoBlock() {
        if (listPromoItem.size() > 0) {
        	if (recyclerViewPromo != null) {
            	// Total strip width is the per-item width times the count; for example 3 items of
            	// 300 px give 900, which is below a 1080 px root, so the strip is narrowed to 900;
            	// at or above the root width the width is left as laid out. The cast requires the
            	// strip's parent to be a LinearLayout.
            	int width = getResources().getDimensionPixelSize(R.dimen.width_item_promo_block) * listPromoItem.size();
                if (width < widthScreen) {
                	((LinearLayout.LayoutParams)recyclerViewPromo.getLayoutParams()).width = width;
                }
        	}
        	
        	if (recyclerViewIndicator != null) {
        		// Each dot takes its size plus a margin on both sides; for example 10 px dots with
        		// 4 px margins and 5 items give (10 + 8) * 5 = 90 px.
        		int width = (getResources().getDimensionPixelSize(R.dimen.size_item_indicator_promo_block)
        		        + (2 * getResources().getDimensionPixelSize(R.dimen.margin_indicator_promo_block))) * listPromoItem.size();
                if (width < widthScreen) {
                    ((LinearLayout.LayoutParams)recyclerViewIndicator.getLayoutParams()).width = width;
                }
                // The indicator becomes visible only here, once there is at least one item;
                // setupView starts it invisible.
                recyclerViewIndicator.setVisibility(View.VISIBLE);
        	}
        }
    }


    /**
     * Настройка View фрагмента "Промо-блок"
     * @param view корневой объект фрагмента "Промо-блок"
     */
    private void setupView(View view) {
    	
    	// The root width is known only after layout, so this listener records it at the first pass
    	// with a non-zero width and then unregisters itself; until then widthScreen stays 0.
    	view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() > 0) {
                    widthScreen = view.getWidth();
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
    	
        recyclerViewPromo = (RecyclerView) view.findViewById(R.id.recyclerViewPromo);
        recyclerViewIndicator = (RecyclerView) view.findViewById(R.id.recyclerViewIndicator);
        // Stays hidden until setWidthPromoBlock has sized it for a non-empty list.
        recyclerViewIndicator.setVisibility(View.INVISIBLE);
        
        relativeLayoutEmpty = (RelativeLayout) view.findViewById(R.id.relativeLayoutEmpty);
        progressbar_empty = (ProgressBar) view.findViewById(R.id.progressbar_empty);
        textView_empty = (TextView) view.findViewById(R.id.textView_empty);
        
        
        
        LinearLayoutManager layoutManagerPromo = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false );
        LinearLayoutManager layoutManagerIndicator = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false );
        recyclerViewIndicator.setAdapter(rVAdapterIndicator);
        recyclerViewIndicator.setLayoutManager(layoutManagerIndicator);
        recyclerViewPromo.setAdapter(rVAdapter);
        recyclerViewPromo.setLayoutManager(layoutManagerPromo);

        recyclerViewPromo.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled (RecyclerView recyclerView, int dx, int dy){
                LinearLayoutManager mLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                int firstCompletelyVisible = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                // Choosing the highlighted dot: when the first item is fully visible it is dot 0;
                // when the last fully visible item is the final one, that index; otherwise the
                // middle of the fully visible range, e.g. 2..4 gives 3; when no item is fully
                // visible both finders return -1 and the first partly visible item is used.
                if (firstCompletelyVisible == 0) {
                    rVAdapterIndicator.setCurrentItem(0);
                } else {
                    int lastCompletelyVisible = mLayoutManager.findLastCompletelyVisibleItemPosition();
                    if (lastCompletelyVisible >= listPromoItem.size() - 1) {
                        rVAdapterIndicator.setCurrentItem(lastCompletelyVisible);
                    } else if (firstCompletelyVisible >= 0 && lastCompletelyVisible >= 0) {
                        rVAdapterIndicator.setCurrentItem((firstCompletelyVisible + lastCompletelyVisible) / 2);
                    } else {
                        rVAdapterIndicator.setCurrentItem(mLayoutManager.findFirstVisibleItemPosition());
                    }
                }
            }
        });

        // With the list still empty this shows the empty container with the progress bar and hides
        // the message, the loading state that lasts until onPromoblock or onError.
        showList();
        showNullList(false);

        // Each new view starts from an empty list; the adapters pick it up because they read the
        // field.
        listPromoItem = new ArrayList<PromoblockSimple>();
        rVAdapter.notifyDataSetChanged();
    }


    /**
     * Загрузка состояния фрагмента "Промо-блок"
     * @param savedInstanceState бандл со всеми сохраненными значениями фрагмента
     */
    private void loadInstanceState(Bundle savedInstanceState) {
        // Only a fragment recreated by the system, whose typeContent is back at -1, takes the
        // saved type.
        if (savedInstanceState != null && typeContent < 0) {
            typeContent = savedInstanceState.getInt(STATE_TYPE_CONTENT);
        }

        loadList();
    }


    /**
     * Загрузка списка промо-айтемов
     */
    private void loadList() {
    	// The result comes back through onPromoblock or onError on this fragment.
    	new PromoblockApi(getActivity()).getPromoblock(this);
    }
    
    
    /**
     * Функция отображения списка или контейнера пустого списка
     */
    private void showList() {
        // Visibility depends only on the current item count, not on whether a load is in progress.
        if (listPromoItem.size() <= 0) {
            relativeLayoutEmpty.setVisibility(View.VISIBLE);
            recyclerViewPromo.setVisibility(View.INVISIBLE);
        } else {
        	relativeLayoutEmpty.setVisibility(View.INVISIBLE);
        	recyclerViewPromo.setVisibility(View.VISIBLE);
        }
    }
    

    /**
     * Функция отображения контейнера с пустыми записями
     * @param show показывать или спрятать ПустыеЗаписи
     */
    private void showNullList(boolean show){
            if (show) {
            	textView_empty.setVisibility(View.VISIBLE);
                progressbar_empty.setVisibility(View.GONE);
            } else {
            	textView_empty.setVisibility(View.GONE);
                progressbar_empty.setVisibility(View.VISIBLE);
            }
    }



}
