/*
 * Binds a list of strings to detail rows, one row per item, and reuses inflated rows through a
 * holder kept in each row's tag. The row position picks the icon: 0 phone, 1 add, 2 bin, 3 copy.
 * When the first item contains ten zeros, the whole list is treated as an unknown sender and every
 * row except position 2 is hidden.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class RecDetailArrayAdapter extends ArrayAdapter<String> {

    /**
     * Caches the row's child views so that a recycled row skips findViewById.
     */
    private static class ViewHolder {
        TextView    number;
        ImageView   chatIcon;
        ImageView   callIcon;
    }

    public RecDetailArrayAdapter(Context context, int textViewResourceId, ArrayList<String> note_array) {
        super(context, textViewResourceId, note_array);
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent) {

        View rowview = convertView;
        String number = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A new row is inflated without attaching it to the parent, since the list adds the row
        // itself; the holder goes into its tag for later reuse.
        if (rowview == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowview = inflater.inflate(R.layout.details_list_item, parent, false);
            viewHolder.number = (TextView) rowview.findViewById(R.id.phone_number);
            viewHolder.callIcon = (ImageView) rowview.findViewById(R.id.call_symbol);
            viewHolder.chatIcon = (ImageView) rowview.findViewById(R.id.chat_symbol);
            rowview.setTag(viewHolder);
        }
        else {
            // A recycled row already carries the holder set when it was inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A row recycled from a hidden one is shown again first.
        viewHolder.number.setVisibility(View.VISIBLE);
        viewHolder.callIcon.setVisibility(View.VISIBLE);
        // A number (row 0) containing ten zeros counts as unknown. Only row 2 stays visible, as a
        // delete row with the unknown-message text.
        if (getItem(0).contains("0000000000")){
            if (position != 2) {
                viewHolder.number.setVisibility(View.GONE);
                viewHolder.callIcon.setVisibility(View.GONE);
                viewHolder.chatIcon.setVisibility(View.GONE);
            } else {
                viewHolder.number.setText(getContext().getResources().getString(R.string.unknown_msg));
                viewHolder.callIcon.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bin_icon));
            }

        } else {
            // Every row shows its own string; only the icon depends on the position.
            viewHolder.number.setText(number);

            switch (position) {

                case 0: // Number
                    viewHolder.callIcon.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.phone_icon));
                    break;

                case 1: // Add to Contacts
                    viewHolder.callIcon.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.add_icon));
                    break;

                case 2: // Remove from Call List
                    viewHolder.callIcon.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bin_icon));
                    break;

                case 3: // Copy to Clip Board
                    viewHolder.callIcon.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.copy_icon));
                    break;
            }
        }

        return rowview;
    }
}
