/*
 * Builds a Retrofit proxy for the server's REST endpoints and declares those endpoints in
 * LinkedAPI. The constructor sets up an OkHttp client with two interceptors: the first attaches
 * the stored session cookie and the second logs each exchange. Retrofit then implements LinkedAPI
 * as mClient, with Gson converting JSON bodies and parts. Callers create an instance with a
 * Context, take Call objects from mClient and run them themselves, and the cookie is read through
 * that same Context each time a request is sent.
 */
package com.belnevo.skynetx.linked.rest;

import android.content.Context;

import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.entities.Group;
import com.belnevo.skynetx.linked.entities.GroupLocationsContainer;
import com.belnevo.skynetx.linked.entities.GroupsContainer;
import com.belnevo.skynetx.linked.entities.Image;
import com.belnevo.skynetx.linked.entities.ImagesContainer;
import com.belnevo.skynetx.linked.entities.Location;
import com.belnevo.skynetx.linked.entities.LocationsContainer;
import com.belnevo.skynetx.linked.entities.MessagesContainer;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class HttpRetrofitClient {

    private Retrofit mRetrofit;
    /**
     * Default server root, used when the system property read in the constructor is not set.
     */
    private static final String API_URL = "https://linked-server.example";
    /**
     * Proxy generated from LinkedAPI; its methods only build a Call, and nothing is sent until the
     * caller runs execute() or enqueue() on it.
     */
    public LinkedAPI mClient;
    /**
     * Read by AddCookiesInterceptor on every request, so it has to stay usable as long as this
     * client does.
     */
    private Context mContext;

    /**
     * Each path starts with "/", so Retrofit resolves it against the host root and drops any path
     * of the base URL. Path values are URL-encoded, and null Field and Query arguments are left
     * out of the request.
     */
    public interface LinkedAPI {
        @FormUrlEncoded
        @POST("/api/user/verify")
        Call<String> verify(@Field("phone") String phone);

        @GET("/api/user/{phone}")
        Call<User> getUser(@Path("phone") String phone);

        @FormUrlEncoded
        @POST("/api/user/validate/check")
        Call<String> validationCheck(@Field("phone") String phone,
                                     @Field("android_id") String androidId);

        @FormUrlEncoded
        @POST("/api/user/auth")
        Call<User> auth(@Field("phone") String phone,
                        @Field("android_id") String androidId);

        /**
         * Takes no parameters, so the POST goes out with an empty body and only the interceptor's
         * Cookie header.
         */
        @POST("/api/user/logout")
        Call<User> logout();

        @FormUrlEncoded
        @POST("/api/user/validate/resend")
        Call<Void> resendSMS(@Field("phone") String phone);

        @FormUrlEncoded
        @POST("/api/user/validate/schedule")
        Call<Void> validationSchedule(@Field("phone") String phone);

        @FormUrlEncoded
        @POST("/api/user/validate/confirm")
        Call<Void> validationConfirm(@Field("android_id") String androidId,
                                     @Field("phone") String phone,
                                     @Field("code") String code);

        @FormUrlEncoded
        @POST("/api/mailer/feedback")
        Call<Void> feedback(@Field("text") String text);

        @FormUrlEncoded
        @POST("/api/mailer/help")
        Call<Void> help(@Field("text") String text);

        @PUT("/api/user")
        Call<User> addUser(@Body User user);

        /**
         * Same name as the JSON addUser above but a different path and encoding: the file part
         * carries its own name and headers, and the user goes as a Gson-encoded part named "user".
         */
        @Multipart
        @POST("/api/user/update")
        Call<User> addUser(@Part MultipartBody.Part file, @Part("user") User user);

        @DELETE("/api/user/{id}")
        Call<User> removeUser(@Path("id") String id);

        /**
         * Gson sends the phone list as a JSON array body.
         */
        @POST("/api/user/check")
        Call<UserContainer> checkUsers(@Body ArrayList<String> phones);

        @POST("/api/user/notify")
        Call<Void> notifyUsers(@Body ArrayList<String> phones);

        @GET("/api/message")
        Call<MessagesContainer> getMessages();

        @GET("/api/group/{id}")
        Call<GroupsContainer> getGroups(@Path("id") String userId);

        @GET("/api/group/filtered/{id}/{member_id}")
        Call<GroupsContainer> getFilteredGroups(@Path("id") String userId,
                                                @Path("member_id") String memberId);

        @GET("/api/group/members/{id}")
        Call<UserContainer> getGroupMembers(@Path("id") String groupId);

        /**
         * Form variant of updateGroup; a null image or name is omitted from the form instead of
         * being sent as empty.
         */
        @FormUrlEncoded
        @POST("/api/group/update/simple")
        Call<Group> updateGroup(@Field("group_id") String groupId,
                                @Field("image") String image,
                                @Field("name") String name);

        @Multipart
        @POST("/api/group/update")
        Call<Group> updateGroup(@Part MultipartBody.Part file, @Part("group") Group group);

        @FormUrlEncoded
        @PUT("/api/group/exit/")
        Call<Group> exitGroup(@Field("group_id") String groupId,
                              @Field("user_id") String userId);

        @FormUrlEncoded
        @POST("/api/group/member/add")
        Call<UserContainer> addMember(@Field("user_to_add_id") String userToAddId,
                                      @Field("user_who_added") String userId,
                                      @Field("group_id") String groupId);

        /**
         * Path values bind by name, not by argument order, so the URL is
         * /api/group/member/{groupId}/{memberId} even though memberId comes first.
         */
        @DELETE("/api/group/member/{group_id}/{member_id}")
        Call<UserContainer> removeMember(@Path("member_id") String memberId,
                                         @Path("group_id") String groupId);

        @POST("/api/event")
        Call<Event> createEvent(@Body Event event);

        @Multipart
        @POST("/api/event")
        Call<Event> createEvent(@Part("event") Event event,
                                @Part MultipartBody.Part file);

        @POST("/api/event/members/add/{id}")
        Call<Event> addEventMembers(@Path("id") String eventId, @Body UserContainer usersContainer);

        /**
         * The first argument fills the {id} segment and the event goes as the JSON body;
         * rejectEvent has the same shape.
         */
        @PUT("/api/event/accept/{id}")
        Call<Event> acceptEvent(@Path("id") String userId, @Body Event event);

        @PUT("/api/event/reject/{id}")
        Call<Event> rejectEvent(@Path("id") String userId, @Body Event event);

        @PUT("/api/event")
        Call<Event> editEvent(@Body Event event);

        @Multipart
        @PUT("/api/event")
        Call<Event> editEvent(@Part("event") Event event,
                              @Part MultipartBody.Part file);

        @FormUrlEncoded
        @PUT("/api/event/exit/")
        Call<Void> exitEvent(@Field("event_id") String eventId,
                             @Field("user_id") String userId);

        @DELETE("/api/event/{id}")
        Call<Group> removeEvent(@Path("id") String eventId);

        @PUT("/api/user/location/update")
        Call<Void> updateLocation(@Body User user);

        /**
         * A null start or end date is left out of the query string; the three location calls below
         * take their dates the same way.
         */
        @GET("/api/location/{id}")
        Call<LocationsContainer> getUserLocations(@Path("id") String userId,
                                                  @Query("start_date") String startDate,
                                                  @Query("end_date") String endDate);

        @GET("/api/location/last/{id}")
        Call<Location> getUserLocation(@Path("id") String userId,
                                       @Query("start_date") String startDate,
                                       @Query("end_date") String endDate);

        @GET("/api/location/group/last/{id}")
        Call<GroupLocationsContainer> getGroupLocation(@Path("id") String groupId,
                                                       @Query("start_date") String startDate,
                                                       @Query("end_date") String endDate);

        @GET("/api/location/event/last/{id}")
        Call<GroupLocationsContainer> getEventLocation(@Path("id") String eventId,
                                                       @Query("start_date") String startDate,
                                                       @Query("end_date") String endDate);

        @GET("/api/event/{id}")
        Call<EventsContainer> getAllEvents(@Path("id") String userId);

        @Multipart
        @POST("/api/group")
        Call<Group> createGroup(@Part MultipartBody.Part file,
                                @Part("group") Group group);

        @POST("/api/group")
        Call<Group> createGroup(@Body Group group);

        @Multipart
        @PUT("/api/image")
        Call<Image> uploadImage(@Part("image") Image image,
                                @Part MultipartBody.Part file);

        @DELETE("/api/image/{id}")
        Call<Void> deleteImage(@Path("id") String id);

        @GET("/api/image/event/{id}")
        Call<ImagesContainer> getEventImages(@Path("id") String eventId);

        @GET("/api/image/user/{event_id}/{user_id}")
        Call<ImagesContainer> getUserImages(@Path("event_id") String eventId,
                                       @Path("user_id") String userId);

        @FormUrlEncoded
        @POST("/api/user/validate")
        Call<Void> validation(@Field("phone") String phone);

    }

    /**
     * Each instance builds its own OkHttpClient and Retrofit, so code that creates one per request
     * gets a new connection pool each time.
     */
    public HttpRetrofitClient(Context context) {
        mContext = context;
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Only request/response lines are logged so the session cookie and validation codes stay out of the log
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Interceptors run in the order added, so the Cookie header is set before the logger sees
        // the request.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new AddCookiesInterceptor())
                .addInterceptor(logging)
                .build();
        // A property value with a path must end in "/", or baseUrl throws
        // IllegalArgumentException; given the leading "/" on every endpoint, only its scheme, host
        // and port take effect.
        mRetrofit = new Retrofit.Builder()
                // The system property "linked.api_url" points the app at another server.
                .baseUrl(System.getProperty("linked.api_url", API_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        mClient = mRetrofit.create(LinkedAPI.class);
    }

    /**
     * Inner, not static, so it reads mContext of the client that built it.
     */
    public class AddCookiesInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {

            // Copies the request with its own method and body, so the added header is the only
            // change.
            Request.Builder builder = chain.request().newBuilder()
                    .method(chain.request().method(), chain.request().body());

            // Adds the header only when the stored cookie is not empty; the cookie is read once
            // for the test and again for the value.
            if (!PrefsHelper.getCookie(mContext).equals("")) {
                builder.addHeader("Cookie", PrefsHelper.getCookie(mContext));
            }
            // Hands the rebuilt request to the logging interceptor and then the network, returning
            // the response unchanged.
            return chain.proceed(builder.build());
        }

    }

}
