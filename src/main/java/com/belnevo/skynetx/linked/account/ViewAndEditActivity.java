package com.belnevo.skynetx.linked.account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belnevo.skynetx.linked.R;

/**
 * Hosts the profile screens: ViewAccountFragment first, EditAccountFragment for editing. Each
 * fragment sets its own toolbar as the action bar.
 */
public class ViewAndEditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_and_edit);

        attachViewAccountFragment();
    }

    public void attachViewAccountFragment() {
        getSupportFragmentManager().beginTransaction().replace(
                R.id.account_content_layout, new ViewAccountFragment()).commit();
    }

    public void attachEditAccountFragment() {
        getSupportFragmentManager().beginTransaction().replace(
                R.id.account_content_layout, new EditAccountFragment()).commit();
    }
}
