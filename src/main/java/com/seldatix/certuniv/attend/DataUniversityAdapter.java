/*
 * Binds university entries to list rows that show each name, reusing recycled row views through a
 * holder kept in the view tag. Tapping a row returns that university's name and code as the
 * hosting list activity's result and closes that activity.
 */
package com.seldatix.certuniv.attend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows are read from mUnivDataList, not from the list given to the constructor, so setArrayData
 * must be called before the list is displayed.
 */
public class DataUniversityAdapter extends ArrayAdapter<DataUniversity> {
    /**
     * Shared across getView calls and valid only for the row currently being bound.
     */
    private UniversityViewHolder mUniversityViewHolder = null;
    private ArrayList<DataUniversity> mUnivDataList = null;

    public DataUniversityAdapter(Context context, ArrayList<DataUniversity> aDataArrayList) {
        super(context, 0, aDataArrayList);
    }

    public void setArrayData(ArrayList<DataUniversity> aDataArrayList) {
        // The previous list is emptied in place before being replaced, so any other holder of that
        // list sees it empty.
        if (mUnivDataList != null) {
            mUnivDataList.clear();
        }
        mUnivDataList = aDataArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Position indexes mUnivDataList, which must hold at least as many entries as the adapter
        // count taken from the constructor list.
        final DataUniversity dataU = mUnivDataList.get(position);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_univ_list, parent, false);
            mUniversityViewHolder = new UniversityViewHolder();
            mUniversityViewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_univ_name);
            mUniversityViewHolder.llItem = (LinearLayout) convertView.findViewById(R.id.ll_univ_list_container);
            convertView.setTag(mUniversityViewHolder);
        } else {
            mUniversityViewHolder = (UniversityViewHolder) convertView.getTag();
        }

        // Set again on every bind because a recycled view still carries the listener of the item
        // it showed before; dataU is captured per call.
        mUniversityViewHolder.llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's context must be a UnivListActivity, otherwise this cast throws
                // when a row is tapped.
                UnivListActivity univActivity = (UnivListActivity) getContext();
                // The result reuses the intent that started the list activity, with uni_name and
                // uni_cd added.
                Intent intent = univActivity.getIntent();
                intent.putExtra("uni_name", dataU.strUnivName);
                intent.putExtra("uni_cd", dataU.strUnivCD);
                univActivity.setResult(Activity.RESULT_OK, intent);
                univActivity.finish();
            }
        });
        mUniversityViewHolder.tvName.setText(dataU.strUnivName);

        return convertView;
    }

    class UniversityViewHolder {
        private TextView tvName;
        private LinearLayout llItem;
    }
}
