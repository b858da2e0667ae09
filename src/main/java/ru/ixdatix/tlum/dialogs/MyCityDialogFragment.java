/*
 * Asks the user to confirm an automatically detected city, showing the city name in bold inside
 * the question. newInstance keeps only the name and an empty caller tag in the arguments. onAttach
 * takes the listener from a fragment with that tag when the tag is non-empty, and from the
 * activity otherwise. Yes and No report true or false through OnConfirmAutoDetectionCityListener.
 */
package ru.ixdatix.tlum.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.models.dataobjects.City;

/**
 * Диалог подтверждения определения текущего города пользователя.
 */
public class MyCityDialogFragment extends AppCompatDialogFragment {

    private static final String TAG_PARENT_FRAGMENT = "tagFragment";
    private static final String NAME_CITY = "nameCity";
    private OnConfirmAutoDetectionCityListener mOnConfirmListener;

    /**
     * Конструктор.
     *
     * @param city - город.
     * @return - экземпляр диалога.
     */
    public static MyCityDialogFragment newInstance(City city) {
        MyCityDialogFragment fragment = new MyCityDialogFragment();
        Bundle args = new Bundle();
        // city must not be null, since its name is read here, and only the name is kept.
        args.putString(NAME_CITY, city.getName());
        // This factory always stores an empty tag, so for its instances onAttach takes the
        // activity as the listener.
        args.putString(TAG_PARENT_FRAGMENT, "");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Возвращает тег фрагмента вызвавшего диалог.
     */
    public String getTagFragment() {
        return getArguments().getString(TAG_PARENT_FRAGMENT);
    }

    /**
     * Интерфейс подтверждения автоматического определения текущего города пользователя.
     */
    public interface OnConfirmAutoDetectionCityListener {
        /**
         * Текущий город определен корректно.
         *
         * @param confirmed - подтверждена корректность определения (true false).
         */
        void onConfirmAutoDetectionCity(boolean confirmed);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Whichever host is chosen, fragment or activity, must implement the interface, or the
        // cast throws ClassCastException.
        if (getTagFragment().length() > 0) {
            mOnConfirmListener = (OnConfirmAutoDetectionCityListener) getFragmentManager()
                    .findFragmentByTag(getTagFragment());
        } else {
            mOnConfirmListener = (OnConfirmAutoDetectionCityListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnConfirmListener = null;
    }

    @Override
    @NonNull
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {

        String nameCity = getArguments().getString(NAME_CITY);

        SpannableStringBuilder spanString = new SpannableStringBuilder();
        spanString.append(getString(R.string.string_your_city)).append(" ");
        int start = spanString.length();
        // A null name becomes empty text, which leaves a zero-length bold span.
        spanString.append(nameCity == null ? "" : nameCity);
        // With a 9-character prompt plus the space, start is 10 and a 4-letter name is bold from
        // 10 to 14; the "?" appended at 14 falls outside the exclusive span and stays regular.
        spanString.setSpan(new StyleSpan(Typeface.BOLD), start, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.append("?");

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.string_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOnConfirmListener.onConfirmAutoDetectionCity(true);
                    }
                })
                .setNegativeButton(R.string.string_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOnConfirmListener.onConfirmAutoDetectionCity(false);
                    }
                })
                .setMessage(spanString);
        return adb.create();
    }
}
