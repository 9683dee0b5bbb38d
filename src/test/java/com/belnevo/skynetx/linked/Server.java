package com.belnevo.skynetx.linked;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.LinkedServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server stand-in shared by the tests: started once and set as the app's API URL, with helpers that play
 * other users through plain HTTP, wait for the app's tasks and find a list's row.
 */
public class Server {
    public static final LinkedServer SERVER = LinkedServer.start();

    static {
        System.setProperty("linked.api_url", SERVER.url());
    }

    /** Calls the server directly; a body starting with '{' or '[' is JSON, any other is a form. */
    public static String call(String method, String path, String body, String cookie) throws Exception {
        Request.Builder b = new Request.Builder().url(SERVER.url() + path);
        if (cookie != null) b.header("Cookie", cookie);
        RequestBody rb = body == null ? null : RequestBody.create(MediaType.parse(body.startsWith("{") || body.startsWith("[")
                ? "application/json" : "application/x-www-form-urlencoded"), body);
        try (Response r = new OkHttpClient().newCall(b.method(method, rb).build()).execute()) {
            String text = r.body().string();
            assertTrue(path + " " + r.code() + " " + text, r.isSuccessful());
            return r.header("Set-Cookie") != null ? r.header("Set-Cookie").split(";")[0] : text;
        }
    }

    /** Registers a user on the server (unique phone) and returns it with its id. */
    public static User newUser(String name) throws Exception {
        String phone = "+4479" + (System.nanoTime() % 100000000L + 100000000L);
        return new Gson().fromJson(call("PUT", "/api/user", "{\"phone\":\"" + phone + "\",\"name\":\"" + name
                + "\",\"android_id\":\"id-" + name + "\"}", null), User.class);
    }

    /** Signs a user in on the server and returns its session cookie. */
    public static String signIn(User user) throws Exception {
        return call("POST", "/api/user/auth", "phone=" + user.phone.replace("+", "%2B") + "&android_id=id-" + user.name, null);
    }

    /** Makes a user the app's signed-in user. */
    public static User signInApp(String name) throws Exception {
        User user = newUser(name);
        PrefsHelper.putUser(RuntimeEnvironment.getApplication(), user);
        PrefsHelper.putCookie(RuntimeEnvironment.getApplication(), signIn(user));
        return user;
    }

    /** FileProvider keeps the first test's file roots in a static cache, but each test has its own files dir. */
    public static void resetFileProvider() throws Exception {
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the main looper until the condition holds, while the app's tasks work in the background. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The row of a list showing the text, after a layout pass. */
    public static View row(View root, int listId, String text) {
        RecyclerView list = root.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView name = child.findViewById(R.id.contact_name);
            if (name == null) name = child.findViewById(R.id.subsection_title);
            if (name != null && name.getText().toString().equals(text)) return child;
        }
        return null;
    }
}
