/*
 * Feeds a ViewPager with VideoFragment pages built from a list of Video. instantiateItem and
 * destroyItem queue their adds and removals in one framework transaction per update pass, and
 * finishUpdate commits and runs it. Pages are tagged by container id and position, so restored
 * fragments are reused.
 */
package ru.ixdatix.tlum.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.ixdatix.tlum.fragments.VideoFragment;
import ru.ixdatix.tlum.models.dataobjects.Video;

/**
 * Pages of videos, one VideoFragment per Video, kept in a framework FragmentManager.
 * getItemPosition answers POSITION_NONE, so every data change rebuilds all pages.
 */
public class VideoPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    /**
     * Open from the first instantiateItem or destroyItem of a pass until finishUpdate; null
     * otherwise.
     */
    private FragmentTransaction mCurTransaction;
    private ArrayList<Video> mVideos = new ArrayList<>();

    public VideoPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public void updateData(ArrayList<Video> videos) {
        // The list is stored by reference, so later changes made to it by the caller reach the
        // adapter only after another notify. A null list gives zero pages.
        mVideos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mVideos == null ? 0 : mVideos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // A page restored by the fragment manager after recreation is taken over instead of
        // being added a second time.
        String tag = makeTag(container.getId(), position);
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = VideoFragment.newInstance(mVideos.get(position));
            mCurTransaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Allowing state loss lets an update run after the host has saved its state without
            // throwing; such a change may be lost on recreation.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            // Executed at once, so removed pages are gone before the next pages are looked up.
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as gone, so a data change destroys and recreates all of them.
        // Example: the page at position 2 is removed and then added again under tag
        // videoPager:<id>:2.
        return POSITION_NONE;
    }

    private static String makeTag(int viewId, int position) {
        // Example: container id 7 and position 2 give videoPager:7:2.
        return "videoPager:" + viewId + ":" + position;
    }
}
