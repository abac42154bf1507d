/*
 * Turns each ServerItem into a row for the server picker. getView reuses the recycled row Android
 * passes in, or inflates the layout given to the constructor and caches its three child views in a
 * ViewHolder tag. It then fills in the name, the speed and a flag drawable that it looks up by
 * name.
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

/**
 * Binds ServerItem rows for the server picker: flag, name and speed.
 */
public class ServerAdapter extends ArrayAdapter<ServerItem> {

    /**
     * Cached view lookups stored as the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageView flag;
        TextView name;
        TextView speed;
    }

    /**
     * The superclass also gets this layout, but getView inflates it here, because each row has
     * three views rather than the single TextView that ArrayAdapter fills by default.
     */
    private int layoutResId;

    public ServerAdapter(Context context, int layoutResourceId, List<ServerItem> items) {
        super(context, layoutResourceId, items);
        this.layoutResId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        ServerItem rowItem = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // attachToRoot is false because the ListView adds the row itself; passing parent still
            // lets the row's layout params apply.
            convertView = inflater.inflate(this.layoutResId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.flag = convertView.findViewById(R.id.server_flag);
            viewHolder.name = convertView.findViewById(R.id.server_name);
            viewHolder.speed = convertView.findViewById(R.id.server_speed);

            convertView.setTag(viewHolder);
        } else {
            // A recycled row was built by the branch above, so its tag holds that row's
            // ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every field is set again, because a recycled row still shows whatever item it last held.
        viewHolder.name.setText(rowItem.getServerName());
        viewHolder.speed.setText(rowItem.getSpeed());
        // flag_<code> drawable; an unknown code gives 0, which shows no image
        int flagRes = getContext().getResources().getIdentifier(
                "flag_" + rowItem.getFlagCode(), "drawable", getContext().getPackageName());
        viewHolder.flag.setImageResource(flagRes);

        return convertView;
    }
}
