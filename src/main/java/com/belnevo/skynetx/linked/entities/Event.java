/*
 * Gson model of an event with its owner, location, group, the members' acceptance statuses and the
 * members reached. Helpers answer questions about one user: isMine compares the owner with the
 * user saved through PrefsHelper, and the member lookups scan membersWithStatus and membersReached
 * by user id. Events are equal by id, and startDateComparator orders them with the latest start
 * date first. selectedPresentableContainer is kept only in memory and is not serialized.
 */
package com.belnevo.skynetx.linked.entities;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.utils.Constants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class Event extends BaseEntity
{
    /**
     * Status values; EVENT_DECLINED holds REJECTED, the text hasMemberDeclined compares against.
     */
    public static final String EVENT_ONGOING = "ONGOING";
    public static final String EVENT_UPCOMING = "UPCOMING";
    public static final String EVENT_WAITLISTED = "WAITLISTED";
    public static final String EVENT_ACCEPTED = "ACCEPTED";
    public static final String EVENT_DECLINED = "REJECTED";
    public static final String EVENT_PAST = "PAST";

    /**
     * Type labels; getType only ever returns DURATION or LOCATION.
     */
    public static final String EVENT_DURATION = "DURATION";
    public static final String EVENT_LOCATION = "LOCATION";
    public static final String EVENT_GROUP = "GROUP";
    public static final String EVENT_UNKNOWN = "UNKNOWN";

    @SerializedName("_id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("owner")
    public User owner;
    @SerializedName("durationDefault")
    public int durationDefault;
    @SerializedName("location")
    public Location location;
    @SerializedName("group")
    public Group group;
    @SerializedName("person")
    public User person;
    @SerializedName("duration")
    public int duration;
    @SerializedName("status")
    public String status;
    @SerializedName("acceptance_status")
    public String acceptanceStatus;
    @SerializedName("start_date")
    public String startDate;
    @SerializedName("end_date")
    public String endDate;
    @SerializedName("image")
    public String image;
    @SerializedName("members_with_status")
    public ArrayList<Acceptance> membersWithStatus;
    @SerializedName("members_reached")
    public ArrayList<MemberReached> membersReached;

    /**
     * transient, so Gson neither writes nor reads it, and it is lost on any JSON round trip.
     */
    public transient PresentableContainer selectedPresentableContainer;

    public Event()
    {
    }

    public static Event getFromJson(String json)
    {
        return new Gson().fromJson(json, Event.class);
    }

    /**
     * True only when both an owner and a saved user exist and their ids match.
     */
    public boolean isMine(Context context)
    {
        boolean isMine = false;
        User user = PrefsHelper.getUser(context);

        if (this.owner != null && user != null)
            isMine = this.owner.id.equals(user.id);

        return isMine;
    }

    public String getType()
    {
        // Any event with a location is a location event; every other event counts as a duration
        // event.
        String type = EVENT_DURATION;

        if (this.location != null)
            type = EVENT_LOCATION;

        return type;
    }

    /**
     * Matches MemberReached.user, a plain id string, against the member's id; membersReached must
     * be non-null because it is iterated directly.
     */
    public boolean hasMemberReached(User member)
    {
        boolean hasReached = false;
        for (MemberReached reach : this.membersReached)
            if (reach.user.equals(member.id))
            {
                hasReached = true;
                break;
            }

        return hasReached;
    }

    /**
     * Returns the first entry whose user id matches, or null when there is none.
     */
    public MemberReached getMemberReached(User member)
    {
        MemberReached reached = null;
        for (MemberReached reach : this.membersReached)
            if (reach.user.equals(member.id))
            {
                reached = reach;
                break;
            }

        return reached;
    }

    /**
     * True at the first Acceptance whose member id matches and whose status equals REJECTED
     * exactly, case included.
     */
    public boolean hasMemberDeclined(User member)
    {
        boolean hasDeclined = false;

        for (Acceptance acceptance : this.membersWithStatus)
        {
            if (acceptance.member.equals(member.id))
                if (acceptance.status.equals(EVENT_DECLINED.toUpperCase()))
                {
                    hasDeclined = true;
                    break;
                }
        }

        return hasDeclined;
    }

    /**
     * A missing status is reported as ongoing, and every result is lowercase, so ACCEPTED becomes
     * accepted.
     */
    public String getStatus()
    {
        if (this.status == null)
            return EVENT_ONGOING.toLowerCase();
        else
            return this.status.toLowerCase();
    }

    /**
     * Two events are equal when their ids match; the argument's id must be non-null.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean areEquals = false;
        if (o instanceof Event)
        {
            Event event = (Event) o;
            areEquals = event.id.equals(this.id);
        }
        return areEquals;
    }

    /**
     * Returns rhs compared with lhs, so a later start sorts ahead of an earlier one; if either
     * start date is missing or fails to parse, the pair counts as equal.
     */
    public static class startDateComparator implements Comparator<Event>
    {
        @Override
        public int compare(Event lhs, Event rhs)
        {
            Date dateLhs = null;
            Date dateRhs = null;
            try
            {
                dateLhs = Constants.DATE_FORMAT_ISO.parse(lhs.startDate);
                dateRhs = Constants.DATE_FORMAT_ISO.parse(rhs.startDate);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (dateLhs != null && dateRhs != null)
                return dateRhs.compareTo(dateLhs);

            return 0;
        }
    }
}
