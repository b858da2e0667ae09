/*
 * Displays one news item by id: title, image, HTML body in a WebView, an optional video pager, the
 * publication date and a clickable source domain. On creation it either restores a news item saved
 * in the instance state or requests it through NewsApi, and the result comes back to this fragment
 * in onNewsDetail or onError. The loaded item is kept in currentNews, which display, state saving
 * and the share getters all read. One-shot layout listeners set the image and video pager heights
 * from their measured widths.
 */
package ru.ixdatix.tlum.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.adapters.VideoPagerAdapter;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiNewsDetailCallback;
import ru.ixdatix.tlum.models.api.NewsApi;
import ru.ixdatix.tlum.models.dataobjects.News;
import ru.ixdatix.tlum.models.network.HttpRequestManager;
import ru.ixdatix.tlum.utils.Constants;
import ru.ixdatix.tlum.utils.DataProcessingUtil;
import ru.ixdatix.tlum.utils.DateUtil;
import ru.ixdatix.tlum.utils.ImageLoaderOptions;

public class NewsDetailFragment extends ShareFragment implements ApiNewsDetailCallback{

    public static final String TAG = "NewsDetailFragment";
    private static final String NAME_WINDOW = "News Details";
    private WebView webViewContent;
    private RoundedImageView mImageViewImg;
    private TextView textViewTitleNews;
    private TextView textViewPublicationDataNews;
    private TextView textViewSourceNews;
    private ProgressBar progressBarNewsDetail;
    private TextView textViewMessageNetworkNotFound;
    /**
     * Argument key for the requested id; NEWS is the key for the saved News parcel.
     */
    private static final String ID_NEWS = "idNews";
    private static final String NEWS = "news";
    private LinearLayout linearLayoutNewsDetail;

    private ViewPager mViewPagerVideo;
    private CirclePageIndicator mIndicatorVideo;
    private LinearLayout mVideoLayout;
    private PagerAdapter mPagerAdapterVideo;

    /**
     * Set to an empty News in onCreate and replaced by a restored or received item.
     */
    private News currentNews;

    /**
     * The id goes into the arguments bundle so it survives fragment recreation; loadInstanceState
     * reads it back.
     */
    public static NewsDetailFragment newInstance(int idNews) {
        NewsDetailFragment fragment = new NewsDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ID_NEWS, idNews);
        fragment.setArguments(args);
        return fragment;
    }

    public NewsDetailFragment() {
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Gives the share getters and onSaveInstanceState an object to read before the response
        // arrives.
        currentNews = new News();

        // From API 17 the video pages are managed by the child fragment manager, which
        // android.app.Fragment only offers from that level; earlier levels use the fragment's own
        // manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mPagerAdapterVideo = new VideoPagerAdapter(getChildFragmentManager());
        } else {
            mPagerAdapterVideo = new VideoPagerAdapter(getFragmentManager());
        }
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_detail, container, false);

        // Views must be bound before loadInstanceState, which toggles their visibility and may
        // display a restored item at once.
        setupViews(view);
        loadInstanceState(savedInstanceState);

        return view;
    }

    @Override
    public void onResume(){
        // Resumes the WebView; notifyDataSetChanged then refreshes the video pages on return.
        webViewContent.onResume();
    	super.onResume();
        mPagerAdapterVideo.notifyDataSetChanged();
    }

	@Override
	protected String getNameWindow() {
		return NAME_WINDOW;
	}

	@Override
	protected boolean isSendOpenWindowAnalytics() {
		return true;
	}

	private void setupViews(View view) {
        textViewTitleNews = (TextView) view.findViewById(R.id.textViewTitleFullNews);
		mImageViewImg = (RoundedImageView) view.findViewById(R.id.imageView_img);
        webViewContent = (WebView) view.findViewById(R.id.webViewContent);
        textViewPublicationDataNews = (TextView) view.findViewById(R.id.textViewPublicationDataNews);
        textViewSourceNews = (TextView) view.findViewById(R.id.textViewSourceNews);
        progressBarNewsDetail = (ProgressBar) view.findViewById(R.id.progressBarNewsDetail);
        linearLayoutNewsDetail = (LinearLayout) view.findViewById(R.id.linearLayoutNewsDetail);
        mVideoLayout = (LinearLayout) view.findViewById(R.id.layout_video);
        mViewPagerVideo = (ViewPager) view.findViewById(R.id.viewpager_video);
        mIndicatorVideo = (CirclePageIndicator) view.findViewById(R.id.circle_page_indicator_video);
        textViewMessageNetworkNotFound = (TextView) view.findViewById(R.id.textViewMessageNetworkNotFound);

        // Sets the image height from its laid-out width as (width minus horizontal padding)
        // divided by COEFFICIENT_SIZE_IMAGE, truncated to int. For example, width 1080 with 20 px
        // padding on each side gives 1040 / COEFFICIENT_SIZE_IMAGE. The listener stays until it
        // sees a positive width, then removes itself so the new params don't start the calculation
        // again.
        mImageViewImg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onGlobalLayout() {
                int ivwidth = mImageViewImg.getWidth();
                if (ivwidth > 0) {
                    int calculatedHeight = (int) ((ivwidth - mImageViewImg.getPaddingLeft() - mImageViewImg.getPaddingRight()) / Constants.COEFFICIENT_SIZE_IMAGE);

                    // Replaces the existing layout params with LinearLayout ones of the measured
                    // width and the computed height.
                    mImageViewImg.setLayoutParams(new LinearLayout.LayoutParams(ivwidth, calculatedHeight));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mImageViewImg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        // Older API levels only have the earlier name of the removal method.
                        mImageViewImg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });

        mViewPagerVideo.setAdapter(mPagerAdapterVideo);
        // Keeps two pages on each side of the current one alive.
        mViewPagerVideo.setOffscreenPageLimit(2);
        mViewPagerVideo.setPageMargin(getResources().getDimensionPixelSize(R.dimen.spacing_page_margin_viewpager));
        // Bound after setAdapter, because the indicator requires the pager to already have an
        // adapter.
        mIndicatorVideo.setViewPager(mViewPagerVideo);

        // Same width-based sizing as the image, applied to the video pager.
        mViewPagerVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void onGlobalLayout() {
                    int ivwidth = mViewPagerVideo.getWidth();
                    if (ivwidth > 0) {
                        int calculatedHeight = (int) ((ivwidth - mViewPagerVideo.getPaddingLeft() - mViewPagerVideo.getPaddingRight()) / Constants.COEFFICIENT_SIZE_IMAGE);

                        mViewPagerVideo.setLayoutParams(new LinearLayout.LayoutParams(ivwidth, calculatedHeight));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            mViewPagerVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            mViewPagerVideo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView while the fragment is not in the foreground.
        webViewContent.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // On recreation a loaded news item is shown directly and no request is made. Before the
        // response arrives it holds the empty News (id -1), and the request is sent again.
        outState.putParcelable(NEWS, currentNews);
        super.onSaveInstanceState(outState);
    }

    /**
     * The loading state is shown first. A saved News with a real id is displayed at once and the
     * spinner is hidden; otherwise the spinner stays until a callback arrives. Without arguments
     * the request is sent with id -1.
     */
    private void loadInstanceState(Bundle savedInstanceState) {
        showProcessLoading(true);
        if (savedInstanceState != null && ((News) savedInstanceState.getParcelable(NEWS)).getId() != -1) {
            currentNews = savedInstanceState.getParcelable(NEWS);
            displayNews(currentNews);
            showProcessLoading(false);
        } else {
            int idNews = -1;
            if (getArguments() != null) {
                idNews = getArguments().getInt(ID_NEWS);
            }
            new NewsApi(getActivity()).getNews(idNews, this);
        }

    }

    /**
     * INVISIBLE keeps both views' layout space while switching between content and spinner.
     */
    private void showProcessLoading(boolean isLoading) {
        if (isLoading) {
            linearLayoutNewsDetail.setVisibility(View.INVISIBLE);
            progressBarNewsDetail.setVisibility(View.VISIBLE);
        } else {
            linearLayoutNewsDetail.setVisibility(View.VISIBLE);
            progressBarNewsDetail.setVisibility(View.INVISIBLE);
        }
    }

    private void showNetworkIsNotFound(boolean networkIsNotFound) {
        if (networkIsNotFound) {
            linearLayoutNewsDetail.setVisibility(View.INVISIBLE);
            progressBarNewsDetail.setVisibility(View.INVISIBLE);
            textViewMessageNetworkNotFound.setVisibility(View.VISIBLE);
        } else {
            linearLayoutNewsDetail.setVisibility(View.VISIBLE);
            textViewMessageNetworkNotFound.setVisibility(View.INVISIBLE);
        }
    }

    private void displayNews(News news) {
        // A null item leaves the screen unchanged.
        if (news != null) {
            textViewTitleNews.setText(news.getTitle());
            // The full text is preferred, and the preview is used when the full text is null or
            // empty.
            if (!TextUtils.isEmpty(news.getFullText())) {
                setWebText(news.getFullText());
            } else {
                setWebText(news.getPreview());
            }

            //picture
            ImageLoader.getInstance().displayImage(news.getImage().getSrc(), mImageViewImg, ImageLoaderOptions.getDefaultDisplayImageOptions());

            // The video block appears for one or more links and the dot indicator only for two or
            // more, so a single link gives one page with no dots.
            if (news.getVideoLinksInFullText().size() > 0) {
                mVideoLayout.setVisibility(View.VISIBLE);
            } else {
                mVideoLayout.setVisibility(View.GONE);
            }

            if (news.getVideoLinksInFullText().size() > 1) {
                mIndicatorVideo.setVisibility(View.VISIBLE);
            } else {
                mIndicatorVideo.setVisibility(View.GONE);
            }

            ((VideoPagerAdapter) mPagerAdapterVideo).updateData(news.getVideoLinksInFullText());
            // The adapter's data is replaced and the adapter reassigned to the pager, so the pages
            // are rebuilt from the new links.
            mViewPagerVideo.setAdapter(mPagerAdapterVideo);

            // timePublished is in seconds; multiplying by 1000L makes it milliseconds as a long
            // before formatting.
            textViewPublicationDataNews.setText(String.valueOf(getResources().getString(R.string.publicationData) + " " + DateUtil.getDateLongToString(news.getTimePublished() * 1000L)));

            if (!TextUtils.isEmpty(news.getCopyrights())) {
                String stringURL = DataProcessingUtil.getCorrectUrl(news.getCopyrights());
                String domain = DataProcessingUtil.getDomain(stringURL);
                textViewSourceNews.setText(String.valueOf(getResources().getString(R.string.source) + " " + domain));

                textViewSourceNews.setTag(stringURL);

                textViewSourceNews.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri address = Uri.parse((String)v.getTag());
                        Intent openlink = new Intent(Intent.ACTION_VIEW, address);
                        startActivity(openlink);
                    }
                });
            } else {
                textViewSourceNews.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Settings are applied on every call. The body is prefixed with the app's head markup and CSS,
     * then loaded with the server URL as base so relative links and images resolve against the
     * server.
     */
    private void setWebText(String htmlText) {
        WebSettings webSettings = webViewContent.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webViewContent.setWebChromeClient(new WebChromeClient());

        String stringHttp = HttpRequestManager.getServerUrl(getActivity());
        String cssStyle = DataProcessingUtil.getCustomStyleHttpPage(getActivity());
        String headHtml = DataProcessingUtil.getHttpHeadTlum(getActivity());

        htmlText = headHtml + cssStyle + htmlText;

        webViewContent.loadDataWithBaseURL(stringHttp, htmlText, "text/html", "UTF-8", null);

    }

    @Override
    public void onNewsDetail(News news) {
        // A response that arrives after the fragment is detached is ignored, since getActivity is
        // then null.
        if (getActivity() != null) {
            showProcessLoading(false);
            currentNews = news;
            displayNews(currentNews);
            mPagerAdapterVideo.notifyDataSetChanged();
        }
    }

    @Override
    public void onError(ru.ixdatix.tlum.models.dataobjects.Error error) {
        if (getActivity() != null) {
            showProcessLoading(false);
            // When the server sends messages, only the first is shown and the activity closes.
            // With no messages, a generic error is shown and the screen stays open with its
            // content area visible.
            if (error.getErrors() != null && error.getErrors().size() > 0) {
                Toast.makeText(getActivity().getApplicationContext(), error.getErrors().get(0), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected String getShareTitle() {
        return currentNews.getTitle();
    }

    @Override
    protected String getShareDescription() {
        // The preview is HTML; Html.fromHtml removes the markup so the shared text is plain.
        return Html.fromHtml(currentNews.getPreview()).toString();
    }

    @Override
    protected String getShareLink() {
        return currentNews.getUrl();
    }

    @Override
    protected String getShareImage() {
        return currentNews.getImage().getSrc();
    }


}
