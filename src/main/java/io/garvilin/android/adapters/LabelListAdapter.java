/*
 * Lists the labels (EVOFolder items) that can be applied to one message and marks the ones the
 * message already has. The constructor collects the message's label ids into mLabelIds and
 * converts the fixed colour-dot size into pixels. getView reuses rows through ViewHolder, draws
 * each label's colour dot and name, and shows the check image only when that label's id is in
 * mLabelIds. Positions index mLabels directly, and item ids are the folder ids.
 */
package io.garvilin.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOFolder;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.LabelsMessages;
import io.garvilin.android.R;
import io.garvilin.android.utility.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class LabelListAdapter extends BaseAdapter {
    
    /**
     * Dot size in density-independent units; the constructor scales it to pixels.
     */
    public static final int LABEL_COLOR_HEIGHT = 20;
    public static final int LABEL_COLOR_WIDTH = 20;

    private EVOMessage mMessage;
    private List<io.garvilin.android.EVOFolder> mLabels;
    private List<Long> mLabelIds;
    private EVOActivity mActivity;
    private int mLabelColorHeight = 0;
    private int mLabelColorWidth = 0;

    public LabelListAdapter(EVOActivity activity, EVOMessage message, List<EVOFolder> labels) {
        mLabels = labels;
        mMessage = message;
        mActivity = activity;
        
        // Link entries that are null or carry no label are skipped, so they never mark anything as
        // selected.
        mLabelIds = new ArrayList<Long>();
        for (LabelsMessages labelsMessages : mMessage.getLabelsMessagesList()) {
            if ((labelsMessages != null) && (labelsMessages.getEvoLabel() != null)) {
                mLabelIds.add(labelsMessages.getEvoLabel().getId());
            }
        }
        
        float scale = activity.getResources().getDisplayMetrics().density;
        // The cast truncates. For example, density 1.5 gives 20 * 1.5 = 30 px, and density 2.625
        // gives 52.5, which becomes 52 px.
        mLabelColorHeight = (int) (LABEL_COLOR_HEIGHT * scale);
        mLabelColorWidth = (int) (LABEL_COLOR_WIDTH * scale);
    }
    
    @Override
    public int getCount() {
    	return mLabels.size();
    }
    
    @Override
    public Object getItem(int location) {
        return mLabels.get(location);
    }
    
    @Override
    public long getItemId(int position) {
        return mLabels.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EVOFolder iLabel = mLabels.get(position);

        ViewHolder holder;
        // A new row is inflated with attachToRoot false, because the ListView attaches rows
        // itself. Recycled rows bring their holder back through the tag.
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.label_line_item, parent, false);

            holder = new ViewHolder();
            holder.labelColor = (ImageView)convertView.findViewById(R.id.label_color);
            holder.labelName = (TextView)convertView.findViewById(R.id.label_name);
            holder.labelSelected = (ImageView)convertView.findViewById(R.id.label_selected);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        ViewUtil.drawCircleColorBitmap(holder.labelColor, iLabel.getColor(), mLabelColorWidth, mLabelColorHeight);
        holder.labelName.setText(iLabel.getName());
        // A linear search of mLabelIds runs for each row drawn. Every field is reset on every
        // call, so a recycled row never keeps the previous label's check state.
        if (!mLabelIds.contains(iLabel.getId())) {
            holder.labelSelected.setVisibility(View.GONE);
        }
        else {
            holder.labelSelected.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
    
    /**
     * Caches the three child views so that findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        ImageView labelColor;
        TextView labelName;
        ImageView labelSelected;
    }
}
