/*
 * Turns on the options menu in onCreate and adds one share item. When the item is tapped, share()
 * builds a plain-text ACTION_SEND intent from the subclass's getters.
 */
package ru.ixdatix.tlum.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ru.ixdatix.tlum.R;

/**
 * Content fragment with a share item on the toolbar. The item sends the title, description and
 * link given by the subclass through the system share sheet.
 */
public abstract class ShareFragment extends AnalyticsFragment {

    /**
     * Menu.FIRST is the item id, so a subclass that adds items of its own must pick other ids or
     * its item is handled as share.
     */
    private static final int MENU_ITEM_SHARE = Menu.FIRST;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(Menu.NONE, MENU_ITEM_SHARE, Menu.NONE, R.string.string_share);
        // Shown on the toolbar when there is room, otherwise in the overflow menu.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ITEM_SHARE) {
            share();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getShareTitle());
        // Example: title T, description D and link L give the text T, a blank line, D, a blank
        // line, L. A getter that returns null shows up as the text null.
        intent.putExtra(Intent.EXTRA_TEXT, getShareTitle() + "\n\n" + getShareDescription() + "\n\n" + getShareLink());
        // The chooser is always shown, even when only one app can take the intent.
        startActivity(Intent.createChooser(intent, getString(R.string.string_share)));
    }

    /**
     * Заголовок для шаринга.
     */
    protected abstract String getShareTitle();

    /**
     * Описание для шаринга.
     */
    protected abstract String getShareDescription();

    /**
     * Ссылка для шаринга.
     */
    protected abstract String getShareLink();

    /**
     * Ссылка на изображение для шаринга.
     */
    protected abstract String getShareImage();
}
