package com.belnevo.skynetx.linked.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.AllContactsContainer;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.entities.GroupsContainer;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.AuthTask;
import com.belnevo.skynetx.linked.rest.tasks.GetAndVerifyContactsTask;
import com.belnevo.skynetx.linked.rest.tasks.GetEventsTask;
import com.belnevo.skynetx.linked.rest.tasks.GetGroupsTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers shared across screens, tasks and services.
 */
public class SharedMethods {

    /**
     * Longest side, in pixels, of the pictures the app keeps and uploads.
     */
    private static final int MAX_IMAGE_SIZE = 1024;

    /**
     * Signs in again with the stored user's phone and device id; AuthTask stores the new session
     * cookie. Does nothing when no user is stored.
     */
    public static void auth(Context context) {
        User user = PrefsHelper.getUser(context);
        if (user != null) {
            new AuthTask(context, null, true).execute(user.phone, user.androidId);
        }
    }

    /**
     * The numbers to look up on the server for the given contacts. A number with "+" is sent as
     * it is; any other is normalised and every ending of 7 or more digits is sent after "+" and the
     * local dial code, the same candidates GetAndVerifyContactsTask matches the answer against.
     */
    public static ArrayList<String> getNumberList(Context context, UserContainer contacts) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getNetworkCountryIso();
        if (countryCodeValue == null || countryCodeValue.equals("")) {
            countryCodeValue = context.getResources().getConfiguration().locale.getCountry();
        }
        String prefix = context.getString(R.string.phone_validation_plus) + PhoneUtils.getPhoneCountryCode(countryCodeValue);

        ArrayList<String> numbers = new ArrayList<>();
        for (User contact : contacts) {
            if (contact.phone.contains("+")) {
                numbers.add(contact.phone);
            } else {
                String phone = PhoneNumberUtils.normalizeNumber(contact.phone);
                for (int i = 7; i <= phone.length(); i++) {
                    numbers.add(prefix + phone.substring(phone.length() - i));
                }
            }
        }
        return numbers;
    }

    /**
     * Battery charge in percent (0 to 100), or 0 when unknown.
     */
    public static float getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 0;
        }
        return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100f / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    public static boolean isLocationsServiceRunning(Class<?> serviceClass, ActivityManager manager) {
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A full international number: "+" and 8 to 15 digits, the first not 0.
     */
    public static boolean isValidPhoneNumber(String phone) {
        return phone.matches("\\+[1-9][0-9]{7,14}");
    }

    /**
     * Parses a server date ("yyyy-MM-dd'T'HH:mm:ss", UTC). Null when it does not parse.
     */
    public static Date toUTCDateTime(String date) {
        try {
            return Constants.getServerDateFormat(TimeZone.getTimeZone("UTC")).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reloads the stored user's events into PrefsHelper, then calls the listener with them.
     */
    public static void fetchEvents(final Context context, final OnGenericActionListener listener) {
        User user = PrefsHelper.getUser(context);
        if (user != null) {
            new GetEventsTask(context, new OnTaskListener() {
                @Override
                public void onSuccess(AsyncTask task, Object result) {
                    PrefsHelper.putEvents(context, (EventsContainer) result);
                    listener.onActionDone(result);
                }

                @Override
                public void onFailure(AsyncTask task, Object error) {
                }
            }, true).execute(user.id);
        }
    }

    /**
     * Reloads the stored user's groups into PrefsHelper, then calls the listener with them.
     */
    public static void fetchGroups(final Activity activity, final OnGenericActionListener listener) {
        User user = PrefsHelper.getUser(activity);
        if (user != null) {
            new GetGroupsTask(activity, true, new OnTaskListener() {
                @Override
                public void onSuccess(AsyncTask task, Object result) {
                    PrefsHelper.putGroups(activity, (GroupsContainer) result);
                    listener.onActionDone(result);
                }

                @Override
                public void onFailure(AsyncTask task, Object error) {
                }
            }).execute(user.id);
        }
    }

    /**
     * Reads the device contacts and checks them with the server. The task stores the contacts in
     * the app; the others are stored here (PrefsHelper.getContacts). The listener gets the
     * AllContactsContainer.
     */
    public static void fetchContacts(final Activity activity, final OnGenericActionListener listener) {
        new GetAndVerifyContactsTask(activity, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                PrefsHelper.putContacts(activity, ((AllContactsContainer) result).userContainer);
                listener.onActionDone(result);
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {
            }
        }).execute();
    }

    /**
     * Loads a picture (URL or local path) into a round view, showing the avatar while loading or
     * when there is none.
     */
    public static void setImage(Context context, String image, ImageView view) {
        setImage(context, image, view, R.drawable.ic_avatar);
    }

    public static void setImage(Context context, String image, ImageView view, int placeholder) {
        Glide.with(context).load(image)
                .apply(new RequestOptions().circleCrop().placeholder(placeholder).error(placeholder))
                .into(view);
    }

    /**
     * Loads a contact's photo from the contacts provider.
     */
    public static void setImage(Context context, Uri image, ImageView view) {
        Glide.with(context).load(image)
                .apply(new RequestOptions().circleCrop().placeholder(R.drawable.ic_avatar).error(R.drawable.ic_avatar))
                .into(view);
    }

    /**
     * The display name of a picked file, or the last path segment when the provider has none.
     */
    public static String getFileName(Context context, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return name != null ? name : uri.getLastPathSegment();
    }

    /**
     * Decodes a camera picture (a file Uri) sampled down by powers of two to at most twice
     * MAX_IMAGE_SIZE (resizeBitmap brings it to size after cropping), turns it upright
     * from its EXIF orientation and writes it as JPEG to target.
     */
    public static void handleSamplingAndRotationBitmap(Context context, Uri source, Uri target) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), options);
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > MAX_IMAGE_SIZE * 2 || options.outHeight / options.inSampleSize > MAX_IMAGE_SIZE * 2) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(source, options);

        int degrees = 0;
        switch (new ExifInterface(source.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        write(bitmap, target);
    }

    /**
     * Scales a picture (a file Uri) down so its longest side is at most MAX_IMAGE_SIZE and writes
     * it as JPEG to target. Smaller pictures keep their size.
     */
    public static void resizeBitmap(Context context, Uri source, Uri target) throws IOException {
        Bitmap bitmap = decode(source, null);
        float scale = (float) MAX_IMAGE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        write(bitmap, target);
    }

    private static Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + source);
        }
        return bitmap;
    }

    private static void write(Bitmap bitmap, Uri target) throws IOException {
        FileOutputStream out = new FileOutputStream(target.getPath());
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } finally {
            out.close();
        }
    }

    /**
     * Tells that location is off and offers the system's location settings.
     */
    public static void showGPSDeactivatedMessage(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.gps_disabled_message)
                .setPositiveButton(R.string.gps_disabled_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Explains why a field of the event can no longer be changed: a past event locks its people,
     * an ongoing one its date, time and place.
     */
    public static void showFieldLockDialog(Activity activity, Event event) {
        new AlertDialog.Builder(activity)
                .setMessage(Event.EVENT_PAST.equals(event.status) ? R.string.field_lock_past_message : R.string.field_lock_ongoing_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Opens the SMS app with the invitation text for all the given contacts.
     */
    public static void inviteViaSMS(Activity activity, UserContainer contacts) {
        ArrayList<String> phones = new ArrayList<>();
        for (User contact : contacts) {
            phones.add(contact.phone);
        }
        inviteViaSMS(activity, TextUtils.join(";", phones));
    }

    public static void inviteViaSMS(Activity activity, String phone) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        intent.putExtra("sms_body", activity.getString(R.string.invite_app_text, Constants.GOOGLE_PLAY_URL));
        activity.startActivity(intent);
        sendAnalyticsEvent(activity, Constants.ANALYTICS_EVENT_SHARED_APP_LINK, "sms");
    }

    /**
     * Opens a WhatsApp chat with the number, the invitation text filled in.
     */
    public static void inviteSpecificFriendViaWhatsApp(Activity activity, String phone) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + phone.replaceAll("[\\D]", "")
                + "&text=" + Uri.encode(activity.getString(R.string.invite_app_text, Constants.GOOGLE_PLAY_URL))));
        intent.setPackage("com.whatsapp");
        activity.startActivity(intent);
        sendAnalyticsEvent(activity, Constants.ANALYTICS_EVENT_SHARED_APP_LINK, "whatsapp");
    }

    /**
     * Records a usage event. No analytics service is linked, so it only goes to the log.
     */
    public static void sendAnalyticsEvent(Context context, String event, String method) {
        Log.i(SharedMethods.class.getSimpleName(), "analytics: " + event + " (" + method + ")");
    }

    public static BitmapDescriptor getBitmapDescriptorFromVector(Context context, int drawableId) {
        return BitmapDescriptorFactory.fromBitmap(getBitmapFromVectorDrawable(context, drawableId));
    }

    /**
     * A map marker icon for a photo: the photo in a white frame, 48dp square.
     */
    public static Bitmap getImageIcon(Context context, Bitmap photo) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.round(48 * density);
        int border = Math.round(2 * density);
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(photo, null, new Rect(border, border, size - border, size - border), null);
        return icon;
    }

    /**
     * Draws a drawable (vector or not) at its own size, or 48dp square when it has none.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            width = height = Math.round(48 * context.getResources().getDisplayMetrics().density);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Colours the lines around a NumberPicker's selected value. The platform has no setter, so its
     * private field is set.
     */
    public static void setPickerDividerColor(NumberPicker picker, int color) {
        try {
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(picker, new ColorDrawable(color));
            picker.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
