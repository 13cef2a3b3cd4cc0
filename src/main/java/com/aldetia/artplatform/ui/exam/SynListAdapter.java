/*
 * Lists synchronisation records one row each, showing device name, answer count and upload time. A
 * tap on a row's button passes that record to the SynCallback given at construction.
 */
package com.aldetia.artplatform.ui.exam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.result.SynListResult;

import java.util.List;

public class SynListAdapter extends ArrayAdapter {
    private final int resourceId;
    private SynCallback callback;

    private Context context;

    /**
     * The row layout id is kept for inflating every row, and cb is called on each tap without a
     * null check.
     */
    public SynListAdapter(Context context, int textViewResourceId, List<SynListResult.Syn> objects,SynCallback cb) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        this.context  = context;
        this.callback  = cb;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SynListResult.Syn item = (SynListResult.Syn) getItem(position);
        // A new row is inflated on every call, and convertView is not used.
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);
        TextView mTvName = (TextView) view.findViewById(R.id.device_text);
        TextView mTvResult = (TextView) view.findViewById(R.id.answer_text);
        TextView mTvTime = (TextView) view.findViewById(R.id.upload_time_text);
        AppCompatTextView mTvDo = view.findViewById(R.id.todo_button);

        // The item is stored as the button's tag, and the listener reads it back from the clicked
        // view.
        mTvDo.setTag(item);
        mTvDo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final  SynListResult.Syn item  =  (SynListResult.Syn)view.getTag();
                callback.synOnClick(item);
            }
        });
        mTvName.setText(item.getDeviceName());
        // Appending "" makes the count a String, so setText shows it as text; for example, 5
        // becomes "5".
        mTvResult.setText(item.getAnswerNum()+"");
        mTvTime.setText(item.getAppOpDateVal());


        return view;
    }
}
