/*
 * Shows a list of phone number strings, each formatted for the device's default country, with an
 * invite button on every row unless the adapter was built for a contact who is already linked.
 * Tapping the button opens a bottom sheet of invite options for that row's number. SMS is always
 * offered; a second option that sends through another messaging app is shown only when that app's
 * package is installed, and it carries the app's own icon. Choosing either option hands the number
 * to a SharedMethods helper and then dismisses the sheet.
 */
package com.belnevo.skynetx.linked.adapters;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.ArrayList;
import java.util.Locale;

public class PhonesAdapter extends RecyclerView.Adapter<PhonesAdapter.ViewHolder>{

    private Activity mActivity;
    private ArrayList<String> mData = new ArrayList<>();
    /**
     * Set once in the constructor and applied the same way to every row, so the invite button is
     * either shown on all rows or on none.
     */
    private boolean alreadyInLinked = false;

    public PhonesAdapter(Activity activity, ArrayList<String> data, boolean linkedFriend){
        mActivity = activity;
        mData = data;
        alreadyInLinked = linkedFriend;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.phone_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final String phone = mData.get(position);
        // The country code comes from the default locale, so the same stored string can display
        // differently per device; with country "US", "2125551234" shows as "(212) 555-1234".
        String formattedNumber = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
        holder.phone.setText(formattedNumber);
        // Both branches are needed because holders are recycled: without the VISIBLE branch, a row
        // reused from a hidden state would keep its button hidden.
        if(alreadyInLinked)
            holder.inviteButton.setVisibility(View.GONE);
        else
            holder.inviteButton.setVisibility(View.VISIBLE);

        // The listener is set again on every bind so that it captures this row's number rather
        // than the number of whatever row the recycled holder showed before.
        holder.inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteDialog(phone);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView phone;
        Button inviteButton;

        public ViewHolder(View itemView) {
            super(itemView);
            phone = (TextView)itemView.findViewById(R.id.contact_phone);
            inviteButton = (Button)itemView.findViewById(R.id.invite_contact_button);
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            itemView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Builds a new sheet on each tap. The closures capture the sheet so that each option can
     * dismiss it after handing off the number.
     */
    private void showInviteDialog(final String phone){
        final BottomSheetDialog sheetDialog = new BottomSheetDialog(mActivity);
        View bottomSheetLayout = View.inflate(mActivity, R.layout.dialog_invite_to_linked, null);

        boolean whatsAppInstalled = isAppInstalled("com.whatsapp");
        if(whatsAppInstalled) {
            // The package was found just above, but getApplicationIcon can still throw if it is
            // removed in between. In that case the layout's default icon stays and the option
            // keeps working.
            try {
                // Set whatsapp icon
                Drawable icon = mActivity.getPackageManager().getApplicationIcon("com.whatsapp");
                ImageView imageView = (ImageView)bottomSheetLayout.findViewById(R.id.invite_whatsapp_icon);
                imageView.setImageDrawable(icon);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            bottomSheetLayout.findViewById(R.id.linked_settings_invite_friend_whatsapp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedMethods.inviteSpecificFriendViaWhatsApp(mActivity, phone);
                    sheetDialog.dismiss();
                }
            });
        }else {
            // With the app absent, its option is removed from the sheet entirely, leaving only
            // SMS.
            bottomSheetLayout.findViewById(R.id.linked_settings_invite_friend_whatsapp).setVisibility(View.GONE);
        }

        bottomSheetLayout.findViewById(R.id.linked_settings_invite_friend_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedMethods.inviteViaSMS(mActivity, phone);
                sheetDialog.dismiss();
            }
        });

        sheetDialog.setContentView(bottomSheetLayout);
        sheetDialog.show();
    }

    /**
     * Presence is decided only by whether getPackageInfo throws NameNotFoundException. The
     * returned info is not used.
     */
    private boolean isAppInstalled(String uri) {
        boolean app_installed = false;
        PackageManager packageManager = mActivity.getPackageManager();
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
