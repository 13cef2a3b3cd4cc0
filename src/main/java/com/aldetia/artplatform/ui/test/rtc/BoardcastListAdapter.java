/*
 * Binds BoardcastModel items to rows of the layout passed to the constructor, filling one content
 * TextView and one time TextView per row. ArrayAdapter reads the items from the given list by
 * position.
 */
package com.aldetia.artplatform.ui.test.rtc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.aldetia.artplatform.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One row per broadcast message: its text on one line and its send time as HH:mm.
 */
public class BoardcastListAdapter extends ArrayAdapter<BoardcastModel> {
    private final int resourceId;

    public BoardcastListAdapter(Context context, int resource, List<BoardcastModel> objects) {
        super(context, resource, objects);
        resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are. New rows are inflated with attachToRoot false
        // because the list view adds the row itself.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        BoardcastModel model = getItem(position);
        TextView content = view.findViewById(R.id.boardcast_item_content);
        TextView time = view.findViewById(R.id.boardcast_item_time);
        content.setText(model.getContent());
        // sendTime is read as epoch milliseconds in the device time zone; for example, 0 shows as
        // 08:00 on a UTC+8 device.
        time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(model.getSendTime())));
        return view;
    }
}
