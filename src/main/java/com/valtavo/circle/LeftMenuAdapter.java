/*
 * Binds MenuItem entries to drawer rows. A row layout is inflated only when the list view has no
 * recycled row to offer, and the row's icon and label views are cached in a holder stored as the
 * view's tag.
 */
package com.valtavo.circle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class LeftMenuAdapter extends ArrayAdapter<MenuItem> {

    /**
     * Stored in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageView icon;
        TextView label;
    }

    private int layoutResId;

    public LeftMenuAdapter(Context context, int layoutResourceId, List<MenuItem> items) {
        super(context, layoutResourceId, items);
        this.layoutResId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        MenuItem rowItem = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Passing the parent with attachToRoot false applies the layout's params without
            // attaching the row; the list view adds it itself.
            convertView = inflater.inflate(this.layoutResId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = convertView.findViewById(R.id.left_menu_icon);
            viewHolder.label = convertView.findViewById(R.id.left_menu_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both fields are set on every call because a recycled row still shows the previous item's
        // text and icon.
        viewHolder.label.setText(rowItem.getName());
        viewHolder.icon.setImageResource(rowItem.getIconRes());

        return convertView;
    }
}
