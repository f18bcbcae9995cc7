/*
 * Shows a titled dialog that offers two image sources, taking a photo or choosing one, and reports
 * the pick to the hosting activity. onAttach stores the activity as the listener, onCreateDialog
 * fills the list from prepareActions through DialogActionsAdapter with this fragment as click
 * handler, and onClick turns the clicked row index into one listener call.
 */
package com.jalletor.megaphoto.imagepicker.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.jalletor.megaphoto.AppResources;
import com.jalletor.megaphoto.imagepicker.OnImageSourceSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class AddImageDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {

    private final static String TAG = AddImageDialogFragment.class.getName();

    /**
     * Row index of the camera action; it must match the position at which prepareActions adds that
     * action.
     */
    private final static int TAKE_PHOTO = 0;

    /**
     * Row index of the gallery action, the second entry added in prepareActions.
     */
    private final static int CHOOSE_PHOTO = 1;

    /**
     * Set only when the host activity implements the listener; otherwise it stays null and clicks
     * are ignored.
     */
    private OnImageSourceSelectedListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnImageSourceSelectedListener)activity;
        } catch (ClassCastException e) {
            // The message is built but not reported anywhere.
            new StringBuilder().append("Hosting activity must implement ")
                    .append(OnImageSourceSelectedListener.class.getName());
        }
    }

    /**
     * The order of adds fixes the row positions that TAKE_PHOTO and CHOOSE_PHOTO refer to.
     */
    private static List<DialogAction> prepareActions() {
        List<DialogAction> actions = new ArrayList<DialogAction>();

        actions.add(new DialogAction(AppResources.string.take_photo,
                AppResources.drawable.ic_camera));

        actions.add(new DialogAction(AppResources.string.choose_photo,
                AppResources.drawable.ic_photo));

        return actions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mListener == null) {
            return;
        }

        // The row index arrives as which, so a third row would trigger no call.
        switch (which) {
        case TAKE_PHOTO:
            mListener.onTakePhoto();
            break;
        case CHOOSE_PHOTO:
            mListener.onChoosePhoto();
            break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(AppResources.string.add_image);

        DialogActionsAdapter adapter = new DialogActionsAdapter(activity,
                prepareActions());
        // The adapter draws the rows and reports the clicked position to onClick.
        builder.setAdapter(adapter, this);

        return builder.create();
    }
}
