/*
 * Shows country names as radio rows and remembers the chosen one by its name, not its position.
 * Each tap stores the name and rebinds every row, which checks the tapped row and clears the one
 * checked before.
 */
package com.belnevo.skynetx.linked.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.belnevo.skynetx.linked.R;

import java.util.ArrayList;

/**
 * Single-choice list of country display names. A tap selects the row's country; the caller reads
 * it back with getSelectedCountry.
 */
public class CountriesAdapter extends RecyclerView.Adapter<CountriesAdapter.ViewHolder> {

    private Activity mActivity;
    private ArrayList<String> mData = new ArrayList<>();
    /**
     * Null until set, and then no row is checked.
     */
    private String mSelectedCountry;

    public CountriesAdapter(Activity activity, ArrayList<String> data) {
        mActivity = activity;
        // The caller's list replaces the initial empty one and is kept by reference.
        mData = data;
    }

    public void setSelectedCountry(String country) {
        mSelectedCountry = country;
        // A full rebind is needed because both the newly chosen row and the one checked before
        // change.
        notifyDataSetChanged();
    }

    public String getSelectedCountry() {
        return mSelectedCountry;
    }

    /**
     * -1 when the name is not in the list.
     */
    public int getPosition(String country) {
        // Uses equals, so with duplicate names the first index is returned.
        return mData.indexOf(country);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.country_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final String country = mData.get(position);
        holder.country.setText(country);
        // Rows are checked by name comparison, so rows with duplicate names are checked together.
        holder.country.setChecked(country.equals(mSelectedCountry));
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedCountry(country);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        RadioButton country;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            country = (RadioButton) itemView.findViewById(R.id.country_name);
        }
    }
}
