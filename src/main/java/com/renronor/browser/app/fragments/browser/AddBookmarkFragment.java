/*
 * Shows a form for a bookmark's name and address and saves it as a new or an edited bookmark.
 * newInstance puts the bookmark and the editing flag into the arguments, and onCreateView reads
 * them back and fills the fields. The flag then picks the action bar title and the menu. On save
 * the input is checked and the address gets a scheme if it lacks one. The shared bookmark object
 * is then written through BookmarkDb, and an EventManager event goes out once the database reports
 * back. Delete asks for confirmation first, then removes the bookmark the same way.
 */
package com.renronor.browser.app.fragments.browser;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.renronor.browser.app.R;
import com.renronor.browser.app.data.EventManager;
import com.renronor.browser.app.data.database.AsyncTaskDatabaseExecutor;
import com.renronor.browser.app.data.database.BookmarkDb;
import com.renronor.browser.app.models.PageModel;
import com.renronor.browser.app.support.helpers.DialogHelper;

import org.parceler.Parcels;

public class AddBookmarkFragment extends BaseBrowserFragment {

    /**
     * Set from the arguments in onCreateView; it stays false when the fragment is built without
     * arguments, which gives add mode.
     */
    private boolean         isEditing;
    private EditText        etName;
    private EditText        etAddress;
    /**
     * The form values are written into this same object on save, and it is the object the database
     * calls and events receive.
     */
    private PageModel       bookmark;

    // Argument keys
    private static final String BUNDLE_BOOKMARK   = "bookmark";
    private static final String BUNDLE_IS_EDITING = "is_editing";

    // Urls start
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";
    private static final String WWW = "www";

    public AddBookmarkFragment() {
        // Starts with an empty bookmark so add mode, which has no arguments, still has an object
        // to fill on save.
        bookmark = new PageModel();
    }

    /**
     * Creates a new Bookmark Fragment
     * @param isEditing indicates if fragment is in editing state
     */
    public static AddBookmarkFragment newInstance(PageModel bookmark, boolean isEditing){
        AddBookmarkFragment fragment  = new AddBookmarkFragment();
        Bundle bundle = new Bundle();
        // Parceler wraps the model so it can travel in the Bundle; onCreateView unwraps it under
        // the same key.
        bundle.putParcelable(BUNDLE_BOOKMARK, Parcels.wrap(bookmark));
        bundle.putBoolean(BUNDLE_IS_EDITING, isEditing);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_bookmark, container, false);

        etName = (EditText) v.findViewById(R.id.etName);
        etAddress = (EditText) v.findViewById(R.id.etAddress);

        if (getArguments() != null) {

            //EDITING MODE
            isEditing = getArguments().getBoolean(BUNDLE_IS_EDITING);

            // Get bookmark from fragment's arguments
            try {
                // If unwrapping throws, the empty bookmark from the constructor stays in place and
                // the fields below show its values.
                bookmark = Parcels.unwrap(getArguments().getParcelable(BUNDLE_BOOKMARK));
            } catch (Exception e) {
                e.printStackTrace();
            }

            etName.setText(bookmark.getTitle());
            etAddress.setText(bookmark.getUrl());
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isEditing) {
            activity.showActionBar(activity.getString(R.string.title_edit_bookmark), true);
        }else{
            activity.showActionBar(activity.getString(R.string.title_add_bookmark), true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by the activity or a previous fragment so only the menu for this mode
        // shows.
        menu.clear();

        if(isEditing){
            inflater.inflate(R.menu.bookmarks_edit, menu);
        }else {
            inflater.inflate(R.menu.bookmarks_add, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.item_save) {
            // Invalid input has already shown a toast; the method leaves without saving or closing
            // the form.
            if(!checkValidity())
                return super.onOptionsItemSelected(item);

            String url = etAddress.getText().toString();

            if (url.startsWith(WWW)) {
                url = HTTP + url;
            } else if (!url.toLowerCase().startsWith(HTTP) && !url.toLowerCase().startsWith(HTTPS)) {
                url = HTTP + url;
            }

            bookmark.setUrl(url);
            bookmark.setTitle(etName.getText().toString());

            // The event is sent from the result callback, so listeners only hear of the change
            // after the database call has finished.
            if (isEditing) {
                BookmarkDb.getInstance().updateBookmark(bookmark, new AsyncTaskDatabaseExecutor.OnResultListener<Void>() {
                    @Override
                    public void onResult(Void result) {
                        EventManager.getInstance().sendBookmarkUpdatedEvent(bookmark);
                    }
                });
            } else {
                BookmarkDb.getInstance().createBookmark(bookmark, new AsyncTaskDatabaseExecutor.OnResultListener<Void>() {
                    @Override
                    public void onResult(Void result) {
                        EventManager.getInstance().sendBookmarkAddedEvent(bookmark);
                    }
                });
            }

            // Leaves the form right away, without waiting for the database result.
            activity.onBackPressed();
        } else if (id == R.id.item_delete) {
            AlertDialog dialog = DialogHelper.buildOkCancelDialog(getActivity(), R.string.question_delete_boomark, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The form closes first; the delete and its event follow once the database
                    // call returns.
                    activity.onBackPressed();

                    BookmarkDb.getInstance().deleteBookmark(bookmark, new AsyncTaskDatabaseExecutor.OnResultListener<Integer>() {
                        @Override
                        public void onResult(Integer result) {
                            EventManager.getInstance().sendBookmarkDeletedEvent(bookmark);
                        }
                    });
                }
            });
            dialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks whether the valid input is entered
     * @return false if the input is not valid
     */
    private boolean checkValidity(){
        // Stays false unless both fields have text. The name is checked first, so only one toast
        // shows even when both are empty.
        boolean check = false;

        if(TextUtils.isEmpty(etName.getText())){
            Toast.makeText(getActivity(), activity.getString(R.string.bookmarks_check_validity_title_toast), Toast.LENGTH_SHORT).show();
        }else if (TextUtils.isEmpty(etAddress.getText())){
            Toast.makeText(getActivity(), activity.getString(R.string.bookmarks_check_validity_address_toast), Toast.LENGTH_SHORT).show();
        }else{
            check = true;
        }

        return check;
    }

}
