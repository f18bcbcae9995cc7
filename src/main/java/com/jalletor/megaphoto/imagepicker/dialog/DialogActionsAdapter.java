/*
 * Lists DialogAction rows in the item_dialog_action layout, showing each action's title with its
 * icon on the left.
 */
package com.jalletor.megaphoto.imagepicker.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalletor.megaphoto.AppResources;

import java.util.List;

public class DialogActionsAdapter extends ArrayAdapter<DialogAction> {

    public DialogActionsAdapter(Context context, List<DialogAction> actions) {
        super(context, AppResources.layout.item_dialog_action,
                AppResources.id.action, actions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DialogAction action = getItem(position);

        // The base class inflates or reuses the row and fills the TextView with id action from the
        // item's toString, which the next lines replace.
        TextView textView = (TextView)super.getView(position, convertView,
                parent);
        textView.setText(action.titleId);
        // The icon goes in the left slot, and the zeros leave the other sides empty.
        textView.setCompoundDrawablesWithIntrinsicBounds(action.iconId, 0, 0,
                0);

        return textView;
    }
}
