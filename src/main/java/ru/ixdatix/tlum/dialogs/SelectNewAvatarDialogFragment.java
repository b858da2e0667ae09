/*
 * Shows a dialog with two choices for a new avatar, camera or gallery, and hands the tap back to a
 * host fragment. newInstance stores the host's tag in the arguments, and onAttach uses that tag to
 * find the host in the same FragmentManager and keep it as both listeners. onClick calls the
 * listener that matches the tapped view and then dismisses. onDetach clears both references.
 */
package ru.ixdatix.tlum.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.View;

import ru.ixdatix.tlum.R;

public class SelectNewAvatarDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the host fragment's tag; getTagFragment reads it
     * back with the same key.
     */
    private static final String TAG_PARENT_FRAGMENT = "tagFragment";
    /**
     * Both listener fields point at the same host fragment once onAttach finds it, and are null
     * before onAttach and after onDetach.
     */
    private OnGoGalleryFragmentListener mOnGoGalleryFragmentListener;
    private OnGoCameraFragmentListener mOnGoCameraFragmentListener;

    /**
     * The tag goes into the arguments Bundle rather than a field, because Android keeps a
     * fragment's arguments when it recreates the fragment.
     */
    public static SelectNewAvatarDialogFragment newInstance(String tag){
        SelectNewAvatarDialogFragment f = new SelectNewAvatarDialogFragment();

        Bundle args = new Bundle();
        args.putString(TAG_PARENT_FRAGMENT, tag);
        f.setArguments(args);

        return f;
    }

    /**
     * Works only on instances built by newInstance, since any other construction leaves
     * getArguments() unset.
     */
    public String getTagFragment(){
        return getArguments().getString(TAG_PARENT_FRAGMENT);
    }

    public interface OnGoGalleryFragmentListener{
        void  onGoGalleryFragment();
    }

    public interface OnGoCameraFragmentListener{
        void  onGoCameraFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // With an empty tag, or no fragment under it, both listeners stay unset and a tap only
        // closes the dialog. Otherwise the fragment under that tag must implement both
        // interfaces, or the casts throw ClassCastException.
        if (getTagFragment().length() > 0) {

            mOnGoGalleryFragmentListener = (OnGoGalleryFragmentListener) getFragmentManager().findFragmentByTag(getTagFragment());
            mOnGoCameraFragmentListener = (OnGoCameraFragmentListener) getFragmentManager().findFragmentByTag(getTagFragment());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the references keeps the detached dialog from holding or calling the host
        // fragment.
        mOnGoGalleryFragmentListener = null;
        mOnGoCameraFragmentListener = null;
    }

    @NonNull
    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_avatar, null);
        // Both rows share this listener, and onClick tells them apart by view id.
        view.findViewById(R.id.textViewOpenCamera).setOnClickListener(this);
        view.findViewById(R.id.textViewOpenGallery).setOnClickListener(this);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
            .setView(view)
            .setTitle(getString(R.string.select_photo));
        return adb.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.textViewOpenGallery:
                // The callback runs before dismiss; without a listener the tap still closes the
                // dialog.
                if (mOnGoGalleryFragmentListener != null)
                    mOnGoGalleryFragmentListener.onGoGalleryFragment();
                dismiss();
                break;
            case R.id.textViewOpenCamera:
                if (mOnGoCameraFragmentListener != null)
                    mOnGoCameraFragmentListener.onGoCameraFragment();
                dismiss();
                break;
            // Taps on other ids are ignored and the dialog stays open.
            default: break;
        }
    }
}
