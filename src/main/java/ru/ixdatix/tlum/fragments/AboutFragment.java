/*
 * Fills the About screen. It inflates the layout, looks up six text views, and writes the app's
 * version line into one of them. In the other five it makes links tappable and redraws each
 * URLSpan without an underline. The window name and the analytics flag go to the base class
 * through the two overridden hooks.
 */
package ru.ixdatix.tlum.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.utils.DateUtil;

public class AboutFragment extends AnalyticsFragment {

    /**
     * Window name handed to the base class through getNameWindow.
     */
    private static final String NAME_WINDOW = "About";

    private TextView textViewAboutFullText;
    private TextView textViewCopyrightTlum;
    private TextView textViewVersion;
    private TextView textViewAboutUs;
    private TextView textViewRules;
    private TextView textViewFeedback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // setupViews must run first, because displayText uses the fields that it assigns.
        setupViews(view);
        displayText();
        return view;
    }

    @Override
    protected String getNameWindow() {
        return NAME_WINDOW;
    }

    /**
     * Whether opening this window is reported to analytics.
     *
     * @return boolean true if opening the window should be reported, otherwise false
     */
    @Override
    protected boolean isSendOpenWindowAnalytics() {
        return true;
    }

    private void setupViews(View view) {
        textViewVersion = (TextView) view.findViewById(R.id.textViewVersion);
        textViewAboutFullText = (TextView) view.findViewById(R.id.textViewAboutFullText);
        textViewCopyrightTlum = (TextView) view.findViewById(R.id.textViewCopyrightTlum);
        textViewAboutUs = (TextView) view.findViewById(R.id.textViewAboutUs);
        textViewRules = (TextView) view.findViewById(R.id.textViewRules);
        textViewFeedback = (TextView) view.findViewById(R.id.textViewFeedback);
    }

    private void displayText() {
        textViewVersion.setText(getTextVersionApp());
        //Make links clickable
        textViewAboutFullText.setMovementMethod(LinkMovementMethod.getInstance());
        textViewCopyrightTlum.setMovementMethod(LinkMovementMethod.getInstance());
        textViewAboutUs.setMovementMethod(LinkMovementMethod.getInstance());
        textViewRules.setMovementMethod(LinkMovementMethod.getInstance());
        // Each movement method is set before stripUnderlines runs. With a movement method set,
        // TextView keeps its text as Spannable, which the cast in stripUnderlines needs.
        textViewFeedback.setMovementMethod(LinkMovementMethod.getInstance());
        //Removes underlining
        stripUnderlines(textViewAboutFullText);
        stripUnderlines(textViewCopyrightTlum);
        stripUnderlines(textViewAboutUs);
        stripUnderlines(textViewRules);
        stripUnderlines(textViewFeedback);
    }

    private String getTextVersionApp() {
        // If the package lookup fails, the stack trace is printed and the version view shows this
        // empty string.
        String versionText = "";
        try {
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
            // The versionName comes from the package manager. The date after it is formatted from
            // a fixed timestamp in the code, so it does not change when versionName changes.
            versionText = getString(R.string.version) + " " + packageInfo.versionName + " от "+DateUtil.translateToStringDate(1466506941272L, "dd MMMM yyyy", true);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionText;
    }

    private void stripUnderlines(TextView textView) {
        Spannable s = (Spannable)textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) {
            // The bounds are read before removeSpan, because once the span is removed its start
            // and end can no longer be found. For example, a link over characters 10 to 25 gets a
            // new span over the same 10 to 25 with the same URL.
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        // Setting the changed text again makes the view redraw with the new spans.
        textView.setText(s);
    }

    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // The parent sets the link colour and the underline, and only the underline is then
            // turned off, so the links keep their colour.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
