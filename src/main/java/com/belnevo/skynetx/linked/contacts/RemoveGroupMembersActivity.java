package com.belnevo.skynetx.linked.contacts;

import android.os.Bundle;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Group;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;

/**
 * AddContactToGroupActivity's twin over the members of the group passed as JSON under "new_group",
 * except the current user. The members chosen for removal go back as JSON under
 * "contacts_container" with RESULT_OK.
 */
public class RemoveGroupMembersActivity extends AddContactToGroupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            Group group = Group.getFromJson(extras.getString("new_group"));
            ((TextView)findViewById(R.id.select_contact_title)).setText(getString(R.string.select_members_to_remove_group, group.name));
            ((TextView)findViewById(R.id.select_contact_subtitle)).setText(getString(R.string.select_members_to_remove_subtitle));
        }
    }

    /**
     * The group's members without the current user, matched by id.
     */
    @Override
    protected UserContainer getCandidates(UserContainer members) {
        UserContainer candidates = new UserContainer();

        if(members != null) {
            User me = PrefsHelper.getUser(this);
            for(User user : members) {
                if(!user.id.equals(me.id)) {
                    candidates.add(user);
                }
            }
        }

        return candidates;
    }
}
