/*
 * Feeds a list of exactly one row, showing a title and a count. The count is formatted through the
 * events_title_count string resource. setCount changes the held Title object and redraws the row,
 * so the count can be updated while the title stays the same.
 */
package com.belnevo.skynetx.linked.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Title;

public class TitlesAdapter extends RecyclerView.Adapter<TitlesAdapter.ViewHolder>{

    private Activity mActivity;
    private Title mData = new Title("", 0);

    public TitlesAdapter(Activity activity, Title data){
        mActivity = activity;
        mData = data;
    }

    /**
     * mData is the caller's Title object, so the caller's copy changes too. The notify call
     * rebinds the single row.
     */
    public void setCount(int count){
        mData.count = count;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.fragment_title, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(mData.title);
        // The count is converted to text before it is passed as the format argument of the string
        // resource.
        holder.count.setText(mActivity.getString(R.string.events_title_count, String.valueOf(mData.count)));
    }

    @Override
    public int getItemCount() {
        // The row count is fixed at one, whatever the data holds.
        return 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView count;
        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.subsection_title);
            count =(TextView)itemView.findViewById(R.id.subsection_count);
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            itemView.setOnClickListener(onClickListener);
        }
    }
}
