/*
 * Final step of the event flow, where people and an optional picture are attached and the event is
 * then created or its edits saved. The event is read from the JSON arguments into a static field,
 * so every instance of this class works on the same object. Saving runs through
 * treatMultipleMembers, which flattens the picked users and groups into one member list. It stores
 * that list with AddEventMembersTask when editing, or with a new silent group via AddGroupTask
 * when creating, and then calls editOrCreateEvent, which uses updateEvent or AddEventTask.
 * Pictures come from the camera or the gallery and then pass through Crop, with each result routed
 * by request code in onActivityResult.
 */
package com.belnevo.skynetx.linked.events;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.entities.Group;
import com.belnevo.skynetx.linked.entities.Presentable;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.AddEventMembersTask;
import com.belnevo.skynetx.linked.rest.tasks.AddEventTask;
import com.belnevo.skynetx.linked.rest.tasks.AddGroupTask;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CreateEventPart4Fragment extends UpdatableFragment implements View.OnClickListener {
	/**
	 * Permission and activity request codes are distinct, so onRequestPermissionsResult and
	 * onActivityResult can tell them apart; Crop.REQUEST_CROP also arrives in onActivityResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1001;
	private static final int REQUEST_IMAGE_CAPTURE = 2001;
	private static final int REQUEST_IMAGE_CHOOSE = 2002;
	private static final int MY_PERMISSIONS_PICK_PICTURE = 1002;
	/**
	 * Prefix for the group made for a new event's invitees: an event named "Party" gets a group
	 * named "GROUP_Party".
	 */
	private static final String GROUP_PREFIX = "GROUP_";
	/**
	 * Static, so it outlives this fragment; it is overwritten by each onCreateView that has
	 * arguments, by the member task's result and by update().
	 */
	public static Event mCurrentEvent;
	/**
	 * The picture after crop and resize; its path is copied into the event's image on save and on
	 * preview.
	 */
	public Uri mCurrentPhotoURI;
	private View mView;
	private MainActivity mActivity;
	/**
	 * Only set in editing mode and null otherwise, which is why treatPeople checks it before use.
	 */
	private MenuItem mSaveAndExitItem;
	private boolean isEditing = false;
	/**
	 * File URI from the latest createImageFile call, used as both input and output by the capture,
	 * crop and resize steps.
	 */
	private Uri mTempPhotoURI;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_create_event_part_4, container, false);
			mActivity = (MainActivity) getActivity();

			Bundle data = getArguments();
			if (data != null) {
				mCurrentEvent = Event.getFromJson(data.getString("current_event"));
				isEditing = data.getBoolean("is_editing", false);
			}
		}

		// Unlike the inflation above, everything from here on runs on every onCreateView, so edit
		// info, the indicator and the listeners are applied again each time the view is shown.
		if (isEditing) {
			setupEventInfo();
		}


		if (mCurrentEvent.group != null || mCurrentEvent.person != null) {
			mView.findViewById(R.id.create_event_part_4_friends_indicator).setVisibility(View.VISIBLE);
		}

		mView.findViewById(R.id.create_event_part_4_add_people_button).setOnClickListener(this);
		mView.findViewById(R.id.create_event_part_4_picture_button).setOnClickListener(this);
		mView.findViewById(R.id.create_event_next).setOnClickListener(this);
		mView.findViewById(R.id.create_event_preview).setOnClickListener(this);

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// People are picked on another fragment, and coming back resumes this one, so the controls
		// are re-evaluated here.
		treatPeople();

		mActivity.setCreateEventProgress(1.0f);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (isEditing) {
			inflater.inflate(R.menu.menu_save_and_exit, menu);
			mSaveAndExitItem = menu.findItem(R.id.action_save_and_exit);
		} else {
			inflater.inflate(R.menu.menu_placeholder, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save_and_exit:
				treatMultipleMembers();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.create_event_next:
				treatMultipleMembers();
				break;
			case R.id.create_event_preview:
				navigateToEventPreview();
				break;
			case R.id.create_event_part_4_add_people_button:
				// When a past event is being edited, the people field is locked and a dialog is
				// shown instead of the picker.
				if (isEditing && mCurrentEvent.status.equals("PAST")) {
					SharedMethods.showFieldLockDialog(mActivity, mCurrentEvent);
				} else {
					CreateEventSelectPeopleFragment fragment = new CreateEventSelectPeopleFragment();
					Bundle args = new Bundle();
					args.putString("current_event", mCurrentEvent.toJsonString());
					args.putBoolean("is_editing", isEditing);
					// Any earlier selection is handed to the picker so it can show what is already
					// chosen.
					if (mCurrentEvent.selectedPresentableContainer != null) {
						args.putSerializable("selected_presentable_container", mCurrentEvent.selectedPresentableContainer);
					}
					fragment.setArguments(args);
					mActivity.attachFragment(fragment, true, true, false);
				}
				break;
			case R.id.create_event_part_4_picture_button:
				showPictureChooserDialog();
				break;
			default:
				break;
		}
	}

	/**
	 * Flattens the selection into distinct users, skipping duplicates with contains. Example: a
	 * selection of {Ann, a group of [Ann, Bob, me]} gives [Ann, Bob]. The current user is dropped
	 * only when reached through a group, not when picked directly. With no selection, the event is
	 * saved as it is.
	 */
	private void treatMultipleMembers() {
		if (mCurrentEvent.selectedPresentableContainer != null) {
			User currentUser = PrefsHelper.getUser(mActivity);
			UserContainer users = new UserContainer();

			for (Presentable presentable : mCurrentEvent.selectedPresentableContainer) {
				if (presentable instanceof User) {
					if (!users.contains(presentable)) {
						users.add((User) presentable);
					}
				} else if (presentable instanceof Group) {
					for (User user : ((Group) presentable).members) {
						if (!users.contains(user) && !user.equals(currentUser)) {
							users.add(user);
						}
					}
				}

			}

			if (isEditing) {
				// An event of one person has no group yet; the selection is sent in a new one.
				if (mCurrentEvent.group == null) {
					mCurrentEvent.group = new Group();
				}
				mCurrentEvent.group.members = users;

				// The whole event is sent; on success the returned event replaces the static one
				// before editOrCreateEvent, so the update uses the server's version.
				new AddEventMembersTask(mActivity, new OnTaskListener() {
					@Override
					public void onSuccess(AsyncTask task, Object value) throws IllegalStateException {
						mCurrentEvent = (Event) value;
						// Clearing the selection keeps a later save from sending the same members
						// again.
						mCurrentEvent.selectedPresentableContainer = null;

						editOrCreateEvent();
					}

					@Override
					public void onFailure(AsyncTask task, Object value) throws IllegalStateException {
						Snackbar.make(mView.findViewById(R.id.coordinatorLayout), getString(R.string.event_creation_error), Snackbar.LENGTH_LONG).show();
					}
				}).execute(mCurrentEvent);
			} else {
				// A new event gets a silent group owned by the current user to hold its invitees.
				Group group = new Group();
				group.name = GROUP_PREFIX + mCurrentEvent.name;
				group.admin = currentUser.id;
				group.isSilent = true;
				group.members = users;

				new AddGroupTask(mActivity, new OnTaskListener() {
					@Override
					public void onSuccess(AsyncTask task, Object value) {
						// The server's group, not the local one, is attached so AddEventTask
						// refers to the stored group.
						mCurrentEvent.group = (Group) value;
						mCurrentEvent.selectedPresentableContainer = null;

						editOrCreateEvent();
					}

					@Override
					public void onFailure(AsyncTask task, Object value) {
						Snackbar.make(mView.findViewById(R.id.coordinatorLayout), getString(R.string.event_creation_error), Snackbar.LENGTH_LONG).show();
					}
				}).execute(group);
			}
		} else {
			editOrCreateEvent();
		}
	}

	/**
	 * A picture cropped here replaces the event's image path; without one, the existing image is
	 * kept.
	 */
	private void editOrCreateEvent() {
		if (isEditing) {
			if (mCurrentPhotoURI != null)
				mCurrentEvent.image = mCurrentPhotoURI.getPath();

			mActivity.updateEvent(mCurrentEvent,
					new OnGenericActionListener() {
						@Override
						public void onActionDone(Object object) {
							mActivity.popEditEvents();
						}
					});
		} else {
			addEvent();
		}
	}

	/**
	 * Next and save are enabled when the event has someone: a single person, a group with a
	 * members list, or a pending selection. A group whose members is null leaves the controls as
	 * they were, and no one at all hides the indicator and disables both.
	 */
	private void treatPeople() {
		View friendsIndicator = mView.findViewById(R.id.create_event_part_4_friends_indicator);
		Button nextButton = (Button) mView.findViewById(R.id.create_event_next);

		if (mCurrentEvent.person != null) {
			friendsIndicator.setVisibility(View.VISIBLE);
			nextButton.setEnabled(true);

			if (mSaveAndExitItem != null) {
				mSaveAndExitItem.setEnabled(true);
			}
		} else if (mCurrentEvent.group != null) {
			if (mCurrentEvent.group.members != null) {
				friendsIndicator.setVisibility(View.VISIBLE);
				nextButton.setEnabled(true);

				if (mSaveAndExitItem != null) {
					mSaveAndExitItem.setEnabled(true);
				}
			}
		} else {
			if (mCurrentEvent.selectedPresentableContainer != null) {
				friendsIndicator.setVisibility(View.VISIBLE);
				nextButton.setEnabled(true);

				if (mSaveAndExitItem != null) {
					mSaveAndExitItem.setEnabled(true);
				}
			} else {
				friendsIndicator.setVisibility(View.GONE);
				nextButton.setEnabled(false);

				if (mSaveAndExitItem != null) {
					mSaveAndExitItem.setEnabled(false);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored and nothing is changed.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_IMAGE_CHOOSE:
					String fileName = null;
					try {
						// A null file name is treated as an image and cropped. Names are
						// lowercased before the check, so "Party.GIF" is rejected as ".gif".
						fileName = SharedMethods.getFileName(mActivity, data.getData());

						if (fileName == null) {
							// createImageFile points mTempPhotoURI at a fresh file that Crop
							// writes the 9:16 result into.
							createImageFile();
							Crop.of(data.getData(), mTempPhotoURI).withAspect(9, 16).start(mActivity, this);
						} else if (!fileName.toLowerCase().endsWith(".gif")) {
							createImageFile();
							Crop.of(data.getData(), mTempPhotoURI).withAspect(9, 16).start(mActivity, this);
						} else {
							Snackbar.make(mView.findViewById(R.id.coordinatorLayout), getString(R.string.invalid_file_type), Snackbar.LENGTH_LONG).show();
							mTempPhotoURI = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;

				case REQUEST_IMAGE_CAPTURE:
					try {
						// The same URI is input and output, so the captured photo is rewritten in
						// place and then cropped in place.
						SharedMethods.handleSamplingAndRotationBitmap(mActivity, mTempPhotoURI, mTempPhotoURI);
					} catch (IOException e) {
						e.printStackTrace();
					}

					Crop.of(mTempPhotoURI, mTempPhotoURI).withAspect(9, 16).start(mActivity, this);
					break;

				case Crop.REQUEST_CROP:
					try {
						// The temporary file becomes the event picture only after a crop succeeds,
						// and is then resized in place.
						mCurrentPhotoURI = mTempPhotoURI;
						SharedMethods.resizeBitmap(mActivity, mCurrentPhotoURI, mCurrentPhotoURI);
					} catch (IOException e) {
						e.printStackTrace();
					}

					showPictureIndicator();
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_CAMERA: {
				// Only the first grant result is checked; for the camera request that is CAMERA,
				// even though storage was also asked for.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					dispatchTakePictureIntent();
				}
				break;
			}
			case MY_PERMISSIONS_PICK_PICTURE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					pickPicture();
				}
				break;
			}
		}
	}

	private void showPictureChooserDialog() {
		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_select_picture);

		dialog.findViewById(R.id.take_picture_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();

				// Only CAMERA is checked; if it is missing, both CAMERA and storage are requested,
				// and the result resumes in onRequestPermissionsResult.
				if (ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA);
				} else {
					dispatchTakePictureIntent();
				}

			}
		});

		dialog.findViewById(R.id.choose_picture_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();

				if (ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_PICK_PICTURE);
				} else {
					pickPicture();
				}
			}
		});

		dialog.show();
	}

	private void pickPicture() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_IMAGE_CHOOSE);
	}

	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// When no app can take a picture, the tap silently does nothing.
		if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				// Error occurred while creating the File
				ex.printStackTrace();
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// The camera app gets a FileProvider content URI; the authority string must match
				// a provider declared for this app.
				Uri photoURI = FileProvider.getUriForFile(mActivity,
						"com.belnevo.skynetx.linked.fileprovider",
						photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
			}
		}
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		File storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = new File(storageDir.getPath() + File.separator + "I_" + timeStamp + ".jpg");
		mTempPhotoURI = Uri.fromFile(image);
		return image;
	}

	public void showPictureIndicator() {
		mView.findViewById(R.id.create_event_part_4_picture_indicator).setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the owner from the stored user and sends the event; on success the history screen is
	 * opened and the preview is put on top of it.
	 */
	private void addEvent() {
		if (mCurrentPhotoURI != null)
			mCurrentEvent.image = mCurrentPhotoURI.getPath();

		mCurrentEvent.owner = PrefsHelper.getUser(mActivity);

		new AddEventTask(mActivity, new OnTaskListener() {
			@Override
			public void onSuccess(AsyncTask task, Object value) {
				SharedMethods.sendAnalyticsEvent(mActivity, "analytics_event_creation", "join_group");

				mActivity.navigateTo("fragment_history", null);
				navigateToEventPreview();
			}

			@Override
			public void onFailure(AsyncTask task, Object value) {
				Snackbar.make(mView.findViewById(R.id.coordinatorLayout), getString(R.string.event_creation_error), Snackbar.LENGTH_LONG).show();
			}
		}).execute(mCurrentEvent);
	}

	/**
	 * The preview fragment gets no arguments; only the static event's image path is updated before
	 * it is attached.
	 */
	private void navigateToEventPreview() {
		EventPreviewFragment fragment = new EventPreviewFragment();
		if (mCurrentPhotoURI != null)
			mCurrentEvent.image = mCurrentPhotoURI.getPath();

		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>" + mCurrentPhotoURI);
		mActivity.attachFragment(fragment, true, true, false);
	}

	/**
	 * Shows the picture indicator for an existing image, and the people lock when the status is
	 * "PAST"; status must be non-null here.
	 */
	private void setupEventInfo() {
		if (mCurrentEvent != null) {
			if (mCurrentEvent.image != null) {
				showPictureIndicator();
			}
		}

		View lock = mView.findViewById(R.id.create_event_part_4_friends_lock);

		if (mCurrentEvent.status.equals("PAST")) {
			lock.setVisibility(View.VISIBLE);
			lock.setVisibility(View.VISIBLE);
		} else {
			lock.setVisibility(View.GONE);
			lock.setVisibility(View.GONE);
		}
	}

	/**
	 * Refetches events and then looks this event up by id in the stored container; it is replaced,
	 * and edit info re-applied, only when found.
	 */
	@Override
	public void update() {
		SharedMethods.fetchEvents(mActivity, new OnGenericActionListener() {
			@Override
			public void onActionDone(Object object) {
				EventsContainer events = PrefsHelper.getEvents(mActivity);
				Event event = events.getEvent(mCurrentEvent.id);
				if (event != null) {
					mCurrentEvent = event;

					if (isEditing) {
						setupEventInfo();
					}
				}
			}
		});
	}
}
