/*
 * Lets the user review and save their profile: name, status, picture and, when opened for editing,
 * the phone number. On first creation it loads the stored User from PrefsHelper into the form, and
 * the name field controls whether the send button is enabled. A new picture comes through a source
 * dialog, runtime permission requests, the camera or gallery, and a square crop into a timestamped
 * file under the app's external pictures directory; onActivityResult and
 * onRequestPermissionsResult resume each step. On send, changed fields are copied into the User
 * and pushed with UpdateUserTask, then AuthTask and, for a new account, NotifyTask run before the
 * walkthrough starts and the host finishes with RESULT_OK.
 */
package com.belnevo.skynetx.linked.account;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.AuthTask;
import com.belnevo.skynetx.linked.rest.tasks.NotifyTask;
import com.belnevo.skynetx.linked.rest.tasks.UpdateUserTask;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.validation.ValidationActivity;
import com.belnevo.skynetx.linked.walkthrough.WalkthroughActivity;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class that represents the UI to create an account.
 */

public class CreateAccountFragment extends Fragment implements View.OnClickListener
{
    /**
     * Activity request codes matched in onActivityResult, alongside Crop.REQUEST_CROP for the crop
     * step.
     */
    private static final int REQUEST_IMAGE_CHOOSE = 2;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Permission request codes matched in onRequestPermissionsResult; each one names the action to
     * resume once the permission is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1001;
    private static final int MY_PERMISSIONS_PICK_PICTURE = 1002;

    /**
     * Host activity, cast in onCreateView; hosting this fragment in any other activity fails there
     * with ClassCastException.
     */
    private ReviewInfoActivity mActivity;
    /**
     * Inflated once and then reused, so returning to this fragment keeps the form's current
     * contents instead of reloading them.
     */
    private View mView;
    /**
     * Last cropped and resized picture; stays null until a crop finishes, and goes back to null
     * when the user removes the picture.
     */
    public Uri mCurrentPhotoURI;
    /**
     * File URI of the destination for the current capture or crop; createImageFile sets it, and
     * the camera output and the crop both write into that same file.
     */
    private Uri mTempPhotoURI;
    /**
     * Loaded from PrefsHelper, edited in place when sending, and passed as the payload to
     * UpdateUserTask.
     */
    private User mCurrentUser;
    /**
     * Comes from the user_edit_phone_number argument; it enables the phone dialog and suppresses
     * the new-user notification after authentication.
     */
    private boolean isEditing = false;
    private Button mNextButton;
    /**
     * Set when a field differs from the loaded user, when a token is stored, or when the picture
     * is removed; it decides whether sending contacts the server.
     */
    private boolean hasChanged;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The setup below runs only on the first onCreateView of this instance; later calls return
        // the cached view.
        if (mView == null)
        {
            mActivity = (ReviewInfoActivity) getActivity();
            mView = inflater.inflate(R.layout.fragment_create_account, container, false);
            hasChanged = false;
            mNextButton = (Button) mView.findViewById(R.id.review_info_send_button);

            mCurrentUser = PrefsHelper.getUser(mActivity);

            // With no stored user, the form keeps its layout defaults and the send button keeps
            // its initial state.
            if (mCurrentUser != null)
            {
                setUpUserInfo();
            }

            Bundle extras = getArguments();

            if (extras != null)
            {
                // Defaults to false when the key is missing, which is the new-account flow.
                isEditing = extras.getBoolean("user_edit_phone_number", false);
            }

            mNextButton.setOnClickListener(this);
            mView.findViewById(R.id.profile_change_picture_button).setOnClickListener(this);

            // The phone field is clickable in both modes, but onClick opens the dialog only when
            // isEditing is true.
            mView.findViewById(R.id.profile_phone).setOnClickListener(this);
        }

        return mView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.profile_change_picture_button:
                showPictureChooserDialog();
                break;
            case R.id.profile_phone:
                if (isEditing)
                {
                    showEditPhoneDialog();
                }
                break;
            case R.id.review_info_send_button:
                verifyChangesAndUpdateUser();
                break;
        }
    }

    /**
     * Set up before the view appears
     */
    private void setUpUserInfo()
    {
        if (mCurrentUser.image != null)
        {
            // Shows the saved picture path; without one the layout's default image stays.
            SharedMethods.setImage(mActivity, mCurrentUser.image, (ImageView) mView.findViewById(R.id.profile_picture_circular));
        }

        EditText name = (EditText) mView.findViewById(R.id.group_name_edit_text);
        // The watcher is attached before the saved name is set, so the setText call below fires
        // afterTextChanged and enables the send button for a non-blank name.
        name.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // The trimmed length is used, so a name made only of spaces counts as 0 and
                // disables sending.
                checkNextEnable(editable.toString().trim().length());
            }
        });
        if (mCurrentUser.name != null)
        {
            name.setText(mCurrentUser.name);
        }

        if (mCurrentUser.status != null)
        {
            ((EditText) mView.findViewById(R.id.review_status_text)).setText(mCurrentUser.status);
        }

        if (mCurrentUser.phone != null)
        {
            // Formatted with the device locale's country code; only the display changes, and
            // mCurrentUser.phone keeps its stored value.
            String formattedNumber = PhoneNumberUtils.formatNumber(mCurrentUser.phone, Locale.getDefault().getCountry());
            ((TextView) mView.findViewById(R.id.profile_phone)).setText(formattedNumber);
        }
    }

    /**
     * Check if we need to enable next button
     *
     * @param nameSize Name size
     */
    private void checkNextEnable(int nameSize)
    {
        // Uses the same non-blank rule that verifyChangesAndUpdateUser applies before sending.
        if (nameSize > 0)
        {
            mNextButton.setEnabled(true);
        }
        else
        {
            mNextButton.setEnabled(false);
        }
    }

    /**
     * Verify if user wants to update the picture or name and update user information
     */
    private void verifyChangesAndUpdateUser()
    {
        EditText userName = (EditText) mView.findViewById(R.id.group_name_edit_text);
        EditText userStatus = (EditText) mView.findViewById(R.id.review_status_text);

        // A blank name makes the send a no-op; checkNextEnable normally keeps the button disabled
        // in that case.
        if (!userName.getText().toString().trim().equals(""))
        {
            // Blankness is tested on the trimmed text, but the untrimmed text is compared and
            // stored, so added trailing spaces count as a change.
            if (mCurrentUser.name == null || !mCurrentUser.name.equals(userName.getText().toString()))
            {
                hasChanged = true;
                mCurrentUser.name = userName.getText().toString();
            }


            // Status may be empty, and an empty field replacing a null status still counts as a
            // change.
            if (mCurrentUser.status == null || !mCurrentUser.status.equals(userStatus.getText().toString()))
            {
                hasChanged = true;
                mCurrentUser.status = userStatus.getText().toString();
            }

            // Any picture cropped this session is sent, even if it matches the saved one; the user
            // stores the file path, not the URI.
            if (mCurrentPhotoURI != null)
            {
                hasChanged = true;
                mCurrentUser.image = mCurrentPhotoURI.getPath();
            }

            String token = PrefsHelper.getToken(mActivity);

            // If a token is stored, assign it to the user
            if (!token.equals(""))
            {
                // Because a stored token sets hasChanged, the update call is skipped only when no
                // token is stored and no field changed.
                hasChanged = true;
                mCurrentUser.token = token;
            }

            if (hasChanged)
            {
                // On success the server's returned User replaces the stored one and drives
                // authentication; on failure nothing happens and the user stays on this screen.
                new UpdateUserTask(mActivity, new OnTaskListener()
                {
                    @Override
                    public void onSuccess(AsyncTask task, Object result)
                    {
                        PrefsHelper.putUser(mActivity, (User) result);
                        auth((User) result);
                    }

                    @Override
                    public void onFailure(AsyncTask task, Object reason)
                    {

                    }
                }, false).execute(mCurrentUser);
            }
            else
            {
                // With nothing to send, this goes straight to the walkthrough and closes the host
                // with RESULT_OK, the same exit auth takes after a success.
                startActivity(new Intent(mActivity, WalkthroughActivity.class));
                Intent returnIntent = new Intent();
                mActivity.setResult(Activity.RESULT_OK, returnIntent);
                mActivity.finish();
            }
        }
    }


    /**
     * Notify users that a new user was created
     */
    private void notifyUsers()
    {
        // Both outcomes are ignored, and auth finishes the activity right after starting this
        // task, without waiting for it.
        new NotifyTask(mActivity, new OnTaskListener()
        {
            @Override
            public void onSuccess(AsyncTask task, Object result)
            {

            }

            @Override
            public void onFailure(AsyncTask task, Object reason)
            {

            }
        }).execute();
    }

    /**
     * Authenticate user
     */
    private void auth(User user)
    {
        // Authenticates with the phone and androidId of the User returned by the update, not the
        // local copy.
        new AuthTask(mActivity, new OnTaskListener()
        {
            @Override
            public void onSuccess(AsyncTask task, Object result)
            {
                // The notification goes out only for a new account; editing an existing profile
                // skips it.
                if (!isEditing)
                {
                    notifyUsers();
                }

                startActivity(new Intent(mActivity, WalkthroughActivity.class));
                Intent returnIntent = new Intent();
                mActivity.setResult(Activity.RESULT_OK, returnIntent);
                mActivity.finish();
            }

            @Override
            public void onFailure(AsyncTask task, Object reason)
            {
                // On failure the activity stays open, so the user can press send again.
                Snackbar.make(mActivity.findViewById(R.id.coordinatorLayout),
                        getString(R.string.phone_confirm_auth_error), Snackbar.LENGTH_LONG).show();
            }
        }).execute(user.phone, user.androidId);
    }

    /**
     * Show dialog to choose the picture source
     */
    private void showPictureChooserDialog()
    {
        // Untitled dialog with the picture-source buttons; each button dismisses it before acting.
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_picture_source);

        dialog.findViewById(R.id.take_picture_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();

                // Only the camera permission is checked, but storage is requested with it;
                // onRequestPermissionsResult looks only at the first result, which is the camera
                // one.
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA);
                }
                else
                {
                    dispatchTakePictureIntent();
                }
            }
        });

        dialog.findViewById(R.id.choose_picture_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();

                // Gallery picking waits for storage permission here; once it is granted, the pick
                // resumes from onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_PICK_PICTURE);
                }
                else
                {
                    pickPicture();
                }
            }
        });

        //If user has picture, show remove picture button
        View removePictureButton = dialog.findViewById(R.id.remove_picture_button);
        // The remove option depends on a picture cropped in this session, so a saved profile
        // picture on its own leaves it hidden.
        if (mCurrentPhotoURI == null)
        {
            removePictureButton.setVisibility(View.GONE);
        }
        else
        {
            removePictureButton.setVisibility(View.VISIBLE);
            removePictureButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dialog.dismiss();
                    // Clearing the picture marks a change, so the next send uploads the emptied
                    // image field even if nothing else changed.
                    mCurrentPhotoURI = null;
                    mCurrentUser.image = "";
                    hasChanged = true;
                    setCurrentPhoto();
                }
            });
        }

        dialog.show();
    }

    /**
     * User wants to pick picture from gallery
     */
    private void pickPicture()
    {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_IMAGE_CHOOSE);
    }

    /**
     * Photo creation helper function
     */
    private void dispatchTakePictureIntent()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null)
        {
            // Create the File where the photo should go
            File photoFile = null;
            try
            {
                // createImageFile also sets mTempPhotoURI, which onActivityResult later uses to
                // find the captured picture.
                photoFile = createImageFile();
            }
            catch (IOException ex)
            {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null)
            {
                // The camera app gets a FileProvider content URI for the same file, while
                // mTempPhotoURI keeps the file URI of that path for the later steps.
                Uri photoURI = FileProvider.getUriForFile(mActivity, "com.belnevo.skynetx.linked.fileprovider", photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // If no camera app resolves or the file could not be created, nothing starts and
                // the user gets no feedback.
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Create a timestamped picture file and remember its URI as the temporary photo
     */
    private File createImageFile() throws IOException
    {
        // Fourteen digits: four for the year, then two each for month, day, hour in 24-hour time,
        // minute and second, giving a name of I_, those digits and .jpg.
        final String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        final File storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir.getPath() + File.separator + "I_" + timeStamp + ".jpg");

        // Stored as a file URI; later steps read it back with getPath() for display and for the
        // user's image field.
        mTempPhotoURI = Uri.fromFile(image);
        return image;
    }

    /**
     * Handle the result from gallery or take picture intents
     *
     * @param requestCode Request Code
     * @param resultCode  Result code
     * @param data        Intent data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A non-OK result skips all processing; the else branch below clears state only for a
        // cancelled crop.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_IMAGE_CAPTURE:
                    try
                    {
                        // Downsamples and rotates the captured file in place before cropping; on
                        // IOException the crop still runs on the unprocessed file.
                        SharedMethods.handleSamplingAndRotationBitmap(mActivity, mTempPhotoURI, mTempPhotoURI);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    // The crop reads and writes the same file, and its result returns to this
                    // fragment as Crop.REQUEST_CROP.
                    Crop.of(mTempPhotoURI, mTempPhotoURI).asSquare().start(mActivity, this);
                    break;
                case REQUEST_IMAGE_CHOOSE:
                    try
                    {
                        // Make sure not to choose a GIF
                        String fileName = SharedMethods.getFileName(mActivity, data.getData());

                        // Validate if file is of accepted type
                        if (fileName != null && fileName.toLowerCase().endsWith(".gif"))
                        {
                            // A name ending in .gif, in any letter case, stops here with a
                            // message; a null name passes the check and continues.
                            Snackbar.make(mActivity.findViewById(R.id.coordinatorLayout), getString(R.string.invalid_file_type), Snackbar.LENGTH_LONG).show();
                            mTempPhotoURI = null;
                            return;
                        }

                        // Called for its side effect of setting mTempPhotoURI as the crop
                        // destination; the returned File is unused.
                        createImageFile();
                        Crop.of(data.getData(), mTempPhotoURI).asSquare().start(mActivity, this);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case Crop.REQUEST_CROP:
                    try
                    {
                        // The crop wrote into mTempPhotoURI, so that file becomes the current
                        // picture and is then resized in place.
                        mCurrentPhotoURI = mTempPhotoURI;
                        SharedMethods.resizeBitmap(mActivity, mCurrentPhotoURI, mCurrentPhotoURI);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    // Runs even when resizing failed, showing whatever the cropped file holds.
                    setCurrentPhoto();
                    break;
            }
        }
        else
        {
            //User canceled crop image
            if (requestCode == Crop.REQUEST_CROP)
            {
                // A cancelled crop drops the temp URI while mCurrentPhotoURI keeps any earlier
                // picture; cancelled camera or gallery results leave the temp URI set.
                mTempPhotoURI = null;
            }
        }
    }

    /**
     * Reset or set photo according to flow needs
     */
    public void setCurrentPhoto()
    {
        ImageView profilePicture = (ImageView) mView.findViewById(R.id.profile_picture_circular);

        // Null means the picture was removed or never chosen; an empty path is passed to setImage
        // instead.
        if (mCurrentPhotoURI != null)
        {
            SharedMethods.setImage(mActivity, mCurrentPhotoURI.getPath(), profilePicture);
        }
        else
        {
            SharedMethods.setImage(mActivity, "", profilePicture);
        }
    }

    /**
     * Request permision result from list
     *
     * @param requestCode  Name determined when requesting permissions
     * @param permissions  Permissions
     * @param grantResults Results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Only the first result is checked, which for this request is the CAMERA entry because
            // it was listed first; a denial does nothing further.
            case MY_PERMISSIONS_REQUEST_CAMERA:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    dispatchTakePictureIntent();
                }
                break;
            }
            case MY_PERMISSIONS_PICK_PICTURE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    pickPicture();
                }
                break;
            }
        }
    }


    /**
     * Asks for confirmation before leaving for phone validation; onClick calls this only when
     * isEditing is true.
     */
    private void showEditPhoneDialog()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ValidationActivity starts with the edit flag set and the host is not
                        // finished, so this screen stays underneath.
                        Intent intent = new Intent(mActivity, ValidationActivity.class);
                        intent.putExtra("user_edit_phone_number", true);
                        CreateAccountFragment.this.startActivity(intent);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(getString(R.string.review_info_edit_phone)).setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

}
