/*
 * Shows one group's name and members, and lets the user filter the list, add or remove members,
 * rename the group, change or remove its photo, leave it, or start an event for it. The group
 * arrives as JSON in the arguments and is kept in a static field that every callback reads and
 * replaces. Each resume rebinds the list and refetches members from the server, and that result
 * also sets which add and remove menu items show. A photo change runs from the chooser dialog
 * through a permission check to the camera or the picker, then a square crop, then a resize, and
 * ends in an update task that uploads the whole group. Member edits change the local list first,
 * then start one server task per contact without waiting for it.
 */
package com.belnevo.skynetx.linked.groups;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.adapters.GroupMemberAdapter;
import com.belnevo.skynetx.linked.contacts.AddContactToGroupActivity;
import com.belnevo.skynetx.linked.contacts.RemoveGroupMembersActivity;
import com.belnevo.skynetx.linked.entities.AllContactsContainer;
import com.belnevo.skynetx.linked.entities.Group;
import com.belnevo.skynetx.linked.entities.GroupsContainer;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.events.CreateEventPart1Fragment;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.AddMemberTask;
import com.belnevo.skynetx.linked.rest.tasks.ExitGroupTask;
import com.belnevo.skynetx.linked.rest.tasks.GetGroupMembersTask;
import com.belnevo.skynetx.linked.rest.tasks.RemoveMemberTask;
import com.belnevo.skynetx.linked.rest.tasks.UpdateGroupTask;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Listens for clicks only to handle the clear-filter icon; update() reloads the group from the
 * stored groups list.
 */
public class GroupDetailsFragment extends UpdatableFragment implements View.OnClickListener {
	/**
	 * Permission request codes, matched in onRequestPermissionsResult; they are kept apart from
	 * the activity request codes below.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1001;
	private static final int MY_PERMISSIONS_PICK_PICTURE = 1002;
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private static final int REQUEST_IMAGE_CHOOSE = 2;
	public static final int REQUEST_EDIT_GROUP = 1012;
	/**
	 * Static, so it is shared by every instance and outlives the view. It is replaced by the
	 * arguments, an edit result, an update response and update(). onCreateOptionsMenu reads it
	 * without a null check.
	 */
	public static Group mCurrentGroup;
	/**
	 * Set only after a crop succeeds and cleared when the picture is removed. While it is set, the
	 * remove-picture button stays visible even if the group has no image.
	 */
	public Uri mCurrentPhotoURI;
	private View mView;
	private RecyclerView mMembersRecyclerView;
	private MainActivity mActivity;
	private GroupMemberAdapter mMembersAdapter;
	/**
	 * File URI that the camera writes to and that the crop reads from and writes to. It is set by
	 * createImageFile.
	 */
	private Uri mTempPhotoURI;
	/**
	 * Request codes for the add-member and remove-member screens, handled in onActivityResult.
	 */
	private static final int SELECT_CONTACT = 10010;
	private static final int DELETE_CONTACT = 10011;
	/**
	 * Cached so that results arriving later, from tasks and activities, can change their
	 * visibility. Both are null until the options menu is created.
	 */
	private MenuItem mAddMembersMenuItem;
	private MenuItem mRemoveMembersMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// The camera or crop screen may outlive this fragment; the file they write to is kept with
		// the state.
		if (savedInstanceState != null) {
			mTempPhotoURI = savedInstanceState.getParcelable("temp_photo_uri");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("temp_photo_uri", mTempPhotoURI);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The view is inflated once and then reused, so coming back from the back stack keeps the
		// existing list, filter text and listeners.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_group_details, container, false);

			mActivity = (MainActivity) getActivity();
			Bundle extras = getArguments();

			// Without arguments, the group left in the static field by an earlier screen is used.
			if (extras != null) {
				mCurrentGroup = Group.getFromJson(extras.getString("new_group"));
			}

			setupSearchField();
			mMembersRecyclerView = (RecyclerView) mView.findViewById(R.id.members_recycler_view);
			mMembersRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

			mView.findViewById(R.id.clear_filter_field).setOnClickListener(this);
		}

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refetching on every resume picks up changes made in the rename, add and remove screens,
		// and any made elsewhere.
		if (mCurrentGroup != null) {
			setupGroup();
			getGroupMembers();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_group_details, menu);

		mAddMembersMenuItem = menu.findItem(R.id.action_add_member);
		mRemoveMembersMenuItem = menu.findItem(R.id.action_remove_member);

		// isAdmin sets the remove item and areThereContactsToAdd sets the add item. The second
		// needs members to be non-null.
		isAdmin();
		areThereContactsToAdd(mCurrentGroup.members);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_change_photo:
				showPictureChooserDialog();
				break;
			case R.id.action_chage_name:
				// Renaming reuses the group creation screen in editing mode and passes it the
				// current group.
				CreateGroupFragment createGroupFragment = new CreateGroupFragment();
				Bundle bundle = new Bundle();
				bundle.putString("new_group", mCurrentGroup.toJsonString());
				bundle.putBoolean("is_editing", true);
				createGroupFragment.setArguments(bundle);
				mActivity.attachFragment(createGroupFragment, true, false, false);
				break;
			case R.id.action_add_member:
				Intent addContactsIntent = new Intent(mActivity, AddContactToGroupActivity.class);
				addContactsIntent.putExtra("new_group", mCurrentGroup.toJsonString());
				startActivityForResult(addContactsIntent, SELECT_CONTACT);
				break;
			case R.id.action_remove_member:
				Intent removeContactsIntent = new Intent(mActivity, RemoveGroupMembersActivity.class);
				removeContactsIntent.putExtra("new_group", mCurrentGroup.toJsonString());
				startActivityForResult(removeContactsIntent, DELETE_CONTACT);
				break;
			case R.id.action_leave_group:
				showExitGroupDialog();
				break;
			case R.id.action_filter:
				View filterLayout = mView.findViewById(R.id.create_event_select_people_filter_layout);
				// Hiding the filter also clears its text and the adapter filter, so the list is
				// never left filtered with no visible field.
				if (filterLayout.getVisibility() == View.VISIBLE) {
					filterLayout.setVisibility(View.GONE);
					clearFilter();
				} else {
					filterLayout.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.action_start_event:
				createEvent();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.clear_filter_field:
				clearFilter();
				break;
		}
	}

	private void setupGroup() {
		((TextView) mView.findViewById(R.id.group_name_text)).setText(mCurrentGroup.name);
		// A new adapter is built each time rather than refreshed, so any filter applied earlier is
		// dropped.
		mMembersAdapter = new GroupMemberAdapter(mActivity, mCurrentGroup.members, mCurrentGroup);
		mMembersRecyclerView.setAdapter(mMembersAdapter);
	}

	/**
	 * Returns nothing. It shows the remove item only to the group admin, compared by user id, and
	 * then only if areThereContactsToRemove allows it. It does nothing before the menu exists.
	 */
	private void isAdmin() {
		if (mRemoveMembersMenuItem != null) {
			User currentUser = PrefsHelper.getUser(mActivity);
			if (mCurrentGroup.admin.equals(currentUser.id)) {
				mRemoveMembersMenuItem.setVisible(true);
				areThereContactsToRemove();
			} else {
				mRemoveMembersMenuItem.setVisible(false);
			}
		}
	}

	private void areThereContactsToRemove() {
		// Example: 1 member hides the item, while 2 or more show it. A null list also hides it.
		if (mCurrentGroup.members != null && mCurrentGroup.members.size() > 1) {
			mRemoveMembersMenuItem.setVisible(true);
		} else {
			mRemoveMembersMenuItem.setVisible(false);
		}
	}

	private void areThereContactsToAdd(UserContainer alreadyIn) {
		// Counts the contacts from PrefsHelper that alreadyIn cannot find. Example: 3 contacts
		// with 2 already in the group leaves 1 possible member, so the add item shows. With 0
		// possible members it hides.
		UserContainer all = PrefsHelper.getContactsInLinked(mActivity);
		UserContainer possibleMembers = new UserContainer();
		for (User user : all) {
			if (alreadyIn.getContact(user) == null) {
				possibleMembers.add(user);
			}
		}

		if (possibleMembers.size() > 0) {
			mAddMembersMenuItem.setVisible(true);
		} else {
			mAddMembersMenuItem.setVisible(false);
		}
	}

	private void createEvent() {
		CreateEventPart1Fragment editEvent = new CreateEventPart1Fragment();
		final Bundle bundle = new Bundle();
		bundle.putString("new_group", mCurrentGroup.toJsonString());
		editEvent.setArguments(bundle);
		mActivity.attachFragment(editEvent, true, true, false);
	}

	private void clearFilter() {
		((EditText) mView.findViewById(R.id.filter_edit_text)).setText("");
		// Setting empty text also makes the TextWatcher hide the clear icon.
		mMembersAdapter.clearFilter();
	}

	private void setupSearchField() {
		final EditText searchField = (EditText) mView.findViewById(R.id.filter_edit_text);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The list is filtered only when the keyboard search action is pressed. Typing by
				// itself only toggles the clear icon.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch(searchField.getText().toString());
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});

		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				ImageView clear = (ImageView) mView.findViewById(R.id.clear_filter_field);
				if (s.length() > 0) {
					clear.setVisibility(View.VISIBLE);
				} else {
					clear.setVisibility(View.GONE);
				}
			}
		});
	}

	private void performSearch(String search) {
		mMembersAdapter.getFilter().filter(search);
	}

	private void showExitGroupDialog() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismiss is called only for cancel. For leave, exitGroup runs and the dialog is
				// closed by the builder's default button behaviour.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						exitGroup();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(getString(R.string.exit_group_text))
				.setMessage(getString(R.string.group_exit_text))
				.setPositiveButton(getString(R.string.group_details_leave_button), dialogClickListener)
				.setNegativeButton(getString(R.string.group_details_cancel_button), dialogClickListener)
				.show();

	}

	/**
	 * The local list and both menu items are updated before the server hears of it. Each
	 * AddMemberTask gets the contact id, the current user id and the group id, and its outcome is
	 * not read. The next fetch in onResume brings the list back in line with the server.
	 */
	private void addMembers(UserContainer userContainer) {
		mCurrentGroup.members.addAll(userContainer);
		mMembersAdapter.updateList(mCurrentGroup.members);
		areThereContactsToAdd(mCurrentGroup.members);
		isAdmin();
		for (final User contact : userContainer) {
			new AddMemberTask(mActivity, new OnTaskListener() {
				@Override
				public void onSuccess(AsyncTask task, Object result) {

				}

				@Override
				public void onFailure(AsyncTask task, Object error) {

				}
			}).execute(contact.id, PrefsHelper.getUser(mActivity).id, mCurrentGroup.id);
		}
	}

	/**
	 * Same pattern as addMembers: a local removal first, then one RemoveMemberTask per contact
	 * with the contact id and group id, with no outcome handling.
	 */
	private void deleteMembers(UserContainer userContainer) {
		mCurrentGroup.members.removeAll(userContainer);
		mMembersAdapter.updateList(mCurrentGroup.members);
		isAdmin();
		areThereContactsToAdd(mCurrentGroup.members);
		for (final User contact : userContainer) {
			new RemoveMemberTask(mActivity, new OnTaskListener() {
				@Override
				public void onSuccess(AsyncTask task, Object result) {

				}

				@Override
				public void onFailure(AsyncTask task, Object error) {

				}
			}).execute(contact.id, mCurrentGroup.id);
		}
	}

	private void exitGroup() {
		ExitGroupTask task = new ExitGroupTask(mActivity, new OnTaskListener() {
			@Override
			public void onSuccess(AsyncTask task, Object result) {
				// After leaving, the screen is popped, since the user is no longer a member.
				mActivity.onBackPressed();
			}

			@Override
			public void onFailure(AsyncTask task, Object error) {

			}
		});
		// The order here is group id, then user id. This is the reverse of the ids passed to
		// AddMemberTask.
		String[] params = {mCurrentGroup.id, PrefsHelper.getUser(mActivity).id};
		task.execute(params);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so a cancelled capture leaves mTempPhotoURI
		// pointing at a file that was never written.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case Crop.REQUEST_CROP:
					// The crop wrote into the temp file, which then becomes the current photo. It
					// is resized in place before setCurrentPhoto uploads it.
					mCurrentPhotoURI = mTempPhotoURI;
					try {
						SharedMethods.resizeBitmap(mActivity, mCurrentPhotoURI, mCurrentPhotoURI);
					} catch (IOException e) {
						e.printStackTrace();
					}
					setCurrentPhoto();
					break;
				case REQUEST_IMAGE_CHOOSE:
					try {
						String fileName = SharedMethods.getFileName(mActivity, data.getData());
						// GIFs are rejected by file name extension only. When no name can be read,
						// the image goes to the crop.
						if (fileName != null && fileName.toLowerCase().endsWith(".gif")) {
							Snackbar.make(mView.findViewById(R.id.coordinatorLayout), getString(R.string.invalid_file_type), Snackbar.LENGTH_LONG).show();
							mTempPhotoURI = null;
						} else {
							// createImageFile sets mTempPhotoURI as the crop output. The break
							// inside the else leaves the switch before the outer break.
							createImageFile();
							Crop.of(data.getData(), mTempPhotoURI).asSquare().start(mActivity, this);
							break;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case REQUEST_IMAGE_CAPTURE:
					try {
						// The camera output is sampled and rotated in place, and then cropped onto
						// the same file.
						SharedMethods.handleSamplingAndRotationBitmap(mActivity, mTempPhotoURI, mTempPhotoURI);
					} catch (IOException e) {
						e.printStackTrace();
					}
					Crop.of(mTempPhotoURI, mTempPhotoURI).asSquare().start(mActivity, this);
					break;
				case REQUEST_EDIT_GROUP:
					// The edited group comes back as JSON under "new_group". Only the name view is
					// refreshed here; the list is rebound on the next resume.
					mCurrentGroup = Group.getFromJson(data.getStringExtra("new_group"));
					((TextView) mView.findViewById(R.id.group_name_text)).setText(mCurrentGroup.name);
					break;
				case SELECT_CONTACT:
					// Both member screens return an AllContactsContainer as JSON under
					// "contacts_container", and only its contactsInLinkedContainer part is used.
					final AllContactsContainer allContactsContainer = AllContactsContainer.getFromJson(
							data.getStringExtra("contacts_container"));
					addMembers(allContactsContainer.contactsInLinkedContainer);
					break;
				case DELETE_CONTACT:
					final AllContactsContainer contactsContainer = AllContactsContainer.getFromJson(
							data.getStringExtra("contacts_container"));
					deleteMembers(contactsContainer.contactsInLinkedContainer);
					break;
			}
		}
	}

	private void showPictureChooserDialog() {
		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_picture_source);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		((TextView) (dialog.findViewById(R.id.picture_chooser_title))).setText(getText(R.string.choose_picture_title));

		dialog.findViewById(R.id.take_picture_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Only the camera permission is checked, but storage is requested with it.
				// onRequestPermissionsResult looks only at the first grant, which is the camera.
				if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) !=
						PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA);
				} else {
					dispatchTakePictureIntent();
				}
			}
		});
		dialog.findViewById(R.id.choose_picture_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
						PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_PICK_PICTURE);
				} else {
					pickPicture();
				}

			}
		});
		View removePictureBtn = dialog.findViewById(R.id.remove_picture_button);
		// The button is hidden when no photo was picked in this session and the group image is
		// null or empty.
		if ((mCurrentPhotoURI == null) && ((mCurrentGroup.image == null) || (mCurrentGroup.image.equals("")))) {
			removePictureBtn.setVisibility(View.GONE);
		} else {
			removePictureBtn.setVisibility(View.VISIBLE);
			removePictureBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					mCurrentPhotoURI = null;

					if (mCurrentGroup != null) {
						// An empty image string stands for no picture, and updateGroup sends it to
						// the server.
						mCurrentGroup.image = "";
					}
					updateGroup();
				}
			});
		}

		dialog.show();
	}

	private void pickPicture() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_IMAGE_CHOOSE);
	}

	/**
	 * If no app can take a picture, nothing happens and the user sees no message.
	 */
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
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
				// The camera gets a content URI through the FileProvider, while the crop and
				// resize steps use the file URI of the same file that is stored in mTempPhotoURI.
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_CAMERA:
				// Only the first grant result is checked. For the camera request that is CAMERA,
				// and for the picker it is storage.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					dispatchTakePictureIntent();
				}
				break;
			case MY_PERMISSIONS_PICK_PICTURE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					pickPicture();
				}
		}
	}

	public void setCurrentPhoto() {
		if ((mCurrentPhotoURI != null) && (mCurrentGroup != null)) {
			// The group image is set to the local file path of the cropped photo, and the whole
			// group is sent.
			mCurrentGroup.image = mCurrentPhotoURI.getPath();
			updateGroup();
		}
	}

	private void updateGroup() {
		UpdateGroupTask task = new UpdateGroupTask(mActivity, new OnTaskListener() {
			@Override
			public void onSuccess(AsyncTask task, Object result) {
				// The group returned by the server replaces the static group, so later screens and
				// menus read its values.
				mCurrentGroup = (Group) result;
			}

			@Override
			public void onFailure(AsyncTask task, Object error) {
				// A failure is only logged, so the local image change stays in place while the
				// server keeps its old value.
				Log.v("Failuere", "Error uploading group details");
			}
		});
		Group[] params = {mCurrentGroup};
		task.execute(params);
	}

	private void getGroupMembers() {
		GetGroupMembersTask task = new GetGroupMembersTask(mActivity, false, new OnTaskListener() {
			@Override
			public void onSuccess(AsyncTask task, Object result) {
				// The server list replaces the local one. If the current user is not in it, the
				// screen is popped instead of shown.
				mCurrentGroup.members = (UserContainer) result;

				if (isGroupMember()) {
					// The adapter is rebuilt so that it holds the new list object.
					mMembersAdapter = new GroupMemberAdapter(mActivity, mCurrentGroup.members, mCurrentGroup);
					mMembersRecyclerView.setAdapter(mMembersAdapter);

					isAdmin();
					areThereContactsToAdd(mCurrentGroup.members);
				} else {
					mActivity.onBackPressed();
				}
			}

			@Override
			public void onFailure(AsyncTask task, Object error) {

			}
		});
		String[] params = {mCurrentGroup.id};
		task.execute(params);
	}

	/**
	 * Membership is matched on user id. A null group or null member list counts as not a member.
	 */
	private boolean isGroupMember() {
		User currentUser = PrefsHelper.getUser(mActivity);

		if ((mCurrentGroup != null) && (mCurrentGroup.members != null)) {
			for (User member : mCurrentGroup.members) {
				if (currentUser.id.equals(member.id)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void update() {
		// After the groups are refetched, the group is looked up again by id in the stored list.
		// If it is gone, the screen keeps its current data.
		SharedMethods.fetchGroups(mActivity, new OnGenericActionListener() {
			@Override
			public void onActionDone(Object object) {
				GroupsContainer groups = PrefsHelper.getGroups(mActivity);
				Group group = groups.getGroup(mCurrentGroup.id);
				if (group != null) {
					mCurrentGroup = group;
					setupGroup();
					getGroupMembers();
				}
			}
		});
	}
}
