package com.renronor.browser.app.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.data.Constants;
import com.renronor.browser.app.data.EventManager;
import com.renronor.browser.app.data.database.AsyncTaskDatabaseExecutor;
import com.renronor.browser.app.data.database.BookmarkDb;
import com.renronor.browser.app.models.PageModel;
import com.renronor.browser.app.support.helpers.DialogHelper;

import org.parceler.Parcels;

import timber.log.Timber;

public class BookmarksAddActivity extends AppCompatActivity {

    /**
     * Scheme prefixes compared against the lower-cased address; WWW is compared case-sensitively.
     */
    private static final String HTTPS = "https://";
    private static final String HTTP = "http://";
    private static final String WWW = "www";

    private EditText etName;
    private EditText etAddress;
    /**
     * Chooses updateBookmark over createBookmark on save, plus the menu and title; false unless
     * the caller's extras or saved state set it.
     */
    private boolean isEditing;
    /**
     * The same object is filled from the form and saved, so in edit mode it keeps whatever
     * identity fields the caller's copy carried.
     */
    private PageModel bookmark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bookmark);
        App.getBus().register(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
        setSupportActionBar(toolbar);

        etName = (EditText)findViewById(R.id.etName);
        etAddress = (EditText) findViewById(R.id.etAddress);

        ActionBar ab = getSupportActionBar();
        if( ab != null ) {
            ab.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only a fresh start reads the Intent; after recreation the EditTexts restore their own
        // text, so only the mode and PageModel are reloaded.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                isEditing = bundle.getBoolean(Constants.IS_EDITING);
                bookmark = Parcels.unwrap(bundle.getParcelable(Constants.BOOKMARK));
                Timber.v("bookmark " + bookmark);

                // Adding sends no bookmark, and a null unwrap becomes an empty PageModel that save
                // then fills.
                if (bookmark == null) {
                    bookmark = new PageModel();
                } else {
                    etName.setText(bookmark.getTitle());
                    etAddress.setText(bookmark.getUrl());

                    // Move cursor to the end of the edit text
                    etName.setSelection(etName.getText().length());
                }
            }
        } else {
            isEditing = savedInstanceState.getBoolean(Constants.IS_EDITING);
            bookmark = Parcels.unwrap(savedInstanceState.getParcelable(Constants.BOOKMARK));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Wrapped with Parceler so the PageModel survives recreation; onCreate unwraps it from
        // this key.
        outState.putParcelable(Constants.BOOKMARK, Parcels.wrap(bookmark));
        outState.putBoolean(Constants.IS_EDITING, isEditing);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(isEditing ? R.string.title_edit_bookmark : R.string.title_add_bookmark));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(isEditing ? R.menu.bookmarks_edit : R.menu.bookmarks_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.item_save) {
            // sending event to the data layer.
            if (!checkValidity()) {
                // Validation failure skips the save and keeps the screen open; checkValidity has
                // already shown the toast.
                return super.onOptionsItemSelected(item);
            }

            String url = etAddress.getText().toString();

            if( url.startsWith(WWW) ){
                url = HTTP + url ;
            } else if( !url.toLowerCase().startsWith(HTTP) && !url.toLowerCase().startsWith(HTTPS) ){
                url = HTTP + url ;
            }

            bookmark.setUrl(url);
            bookmark.setTitle(etName.getText().toString());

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

            // The screen closes right after starting the write, so the database callback and its
            // event may run after this activity has finished.
            setResult(4443);
            onBackPressed();
        }
        else
        if (id == R.id.item_delete) {
            AlertDialog dialog = DialogHelper.buildOkCancelDialog(this, R.string.question_delete_boomark, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Closes the form first and starts the delete after, so the deleted event
                    // fires once the row is removed, whether or not the screen is still open.
                    onBackPressed();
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
     * Checks name before address, so only one toast shows at a time. TextUtils.isEmpty tests
     * length only, so a name of spaces counts as filled.
     */
    private boolean checkValidity() {
        boolean valid = false;

        if (TextUtils.isEmpty(etName.getText())) {
            Toast.makeText(this, getString(R.string.bookmarks_check_validity_title_toast), Toast.LENGTH_SHORT).show();
        }
        else if (TextUtils.isEmpty(etAddress.getText())) {
            Toast.makeText(this, getString(R.string.bookmarks_check_validity_address_toast), Toast.LENGTH_SHORT).show();
        }
        else {
            valid = true;
        }

        return valid;
    }
}
