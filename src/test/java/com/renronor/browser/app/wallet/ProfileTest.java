/*
 * Tests the profile screen against the backend. One test edits the name, the birthday through a
 * DatePickerDialog, the gender and an email notification switch, saves, and then reads the member
 * back through ClubSteps.member. Another covers name validation: local checks show dialogs, and a
 * backend rejection shows a toast. The photo test registers Gallery under the media authority so
 * the app can turn a picked content URI into a file path, where only item 7 resolves. Uploads are
 * awaited by polling the stored photo URL and the progress bar, and then the bytes are fetched
 * back from that URL.
 */
package com.renronor.browser.app.wallet;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renronor.browser.app.R;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.fragments.club.MenuFragment;
import com.renronor.browser.app.fragments.club.ProfileFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C13: the profile's name, birthday, gender and notifications saved to the stand-in; the photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** A 1x1 PNG. */
    static final byte[] PHOTO = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    /**
     * Shared by all tests, started once before them and stopped once after them.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startServer() {
        backend = startBackend();
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    static void type(ClubSteps club, int id, String text) {
        ((EditText) club.view(id)).setText(text);
    }

    /**
     * Save is followed by twenty frames (320 ms of clock) so a validation dialog or the move to
     * the menu can happen.
     */
    static void save(final ClubSteps club) throws Exception {
        club.tap(R.id.button_save);
        // The twenty frames after the tap let the outcome of the save show before the caller
        // checks it.
        club.frames(20);
    }

    @Test
    public void editedProfileIsSavedToTheStandIn() throws Exception {
        ClubSteps club = ClubSteps.signedIn();
        club.openFromMenu(R.id.title, ProfileFragment.class);
        // The name shown is loaded from the member the backend holds.
        assertEquals("Sam Taylor", club.text(R.id.et_username));

        type(club, R.id.et_username, "Sam T");
        club.tap(R.id.et_dateOfBirth);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 appears as March in the field and as -03-
        // in the stored birthday.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        club.frames(2);
        assertEquals("1990 March 05", club.text(R.id.et_dateOfBirth));
        club.tap(R.id.button_female);
        // After this tap the backend holds CommissionImport off and EarnDrawTickets on under the
        // email settings.
        club.tap(R.id.switch_notify_email);
        save(club);
        // A successful save returns to the club menu and shows the success toast.
        club.screen(MenuFragment.class);
        assertEquals(club.main.getString(R.string.success_profile_updated), ShadowToast.getTextOfLatestToast());

        JsonObject member = ClubSteps.member();
        assertEquals("Sam T", member.get("UserName").getAsString());
        // Compared by prefix because the stored birthday can carry a time part; the full value is
        // the failure message.
        assertTrue(member.get("Birthday").getAsString(), member.get("Birthday").getAsString().startsWith("1990-03-05"));
        // Choosing the female button saves IsMale as false.
        assertFalse(member.get("IsMale").getAsBoolean());
        JsonObject email = member.getAsJsonObject("NotifSettings").getAsJsonObject("ReceiveSettings").getAsJsonObject("Email");
        assertFalse(email.get("CommissionImport").getAsBoolean());
        assertTrue(email.get("EarnDrawTickets").getAsBoolean());

        club.openFromMenu(R.id.title, ProfileFragment.class);
        assertEquals("Sam T", club.text(R.id.et_username));
        assertEquals("1990 March 05", club.text(R.id.et_dateOfBirth));
        // On reopening, the saved gender's button is not clickable.
        assertFalse(club.view(R.id.button_female).isClickable());
    }

    @Test
    public void aNameMustBeGivenAndShort() throws Exception {
        ClubSteps club = ClubSteps.signedIn();
        club.openFromMenu(R.id.title, ProfileFragment.class);
        String before = ClubSteps.member().get("UserName").getAsString();
        // An empty name is refused locally with a dialog.
        type(club, R.id.et_username, "");
        save(club);
        assertEquals(club.main.getString(R.string.error_username_empty), dialogMessage());
        // Twenty-one letters are refused locally as too long.
        type(club, R.id.et_username, "abcdefghijklmnopqrstu");
        save(club);
        assertEquals(club.main.getString(R.string.error_name_long), dialogMessage());
        // Blanks pass both local checks but the backend rejects them, and its message arrives as a
        // toast.
        type(club, R.id.et_username, "   ");
        save(club);
        club.waitFor("the backend's message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "UserName is required.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(club.top() instanceof ProfileFragment);
        // The backend still holds the name from before, so none of the three saves changed it.
        assertEquals(before, ClubSteps.member().get("UserName").getAsString());
    }

    /**
     * Asserts the latest dialog is showing and reads its message.
     */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissed so the next save's dialog is the latest one and is itself showing.
        dialog.dismiss();
        return message;
    }

    /** The device's media store: it names the file behind a picked image. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before an image is picked; query reads it when it answers.
         */
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One DATA column, the file-path column the app reads from the media store.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            // Only item 7 gets a row; any other id yields an empty cursor, like an image the store
            // no longer lists.
            if ("7".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{photo.getAbsolutePath()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports a PNG image.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Taps the photo and picks a source; returns the request the app sent to that source. */
    static ShadowActivity.IntentForResult pickPhoto(ClubSteps club, int source) {
        // Tapping the photo shows a list of sources: position 0 is the gallery, 1 the camera.
        club.tap(R.id.profile_image_layout);
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        // The click is sent with a null view, using only the position and id.
        sources.getListView().performItemClick(null, source, source);
        // Two frames let the chosen source's request start before it is read.
        club.frames(2);
        return shadowOf(club.main).getNextStartedActivityForResult();
    }

    void waitForPhoto(final ClubSteps club, final String before) throws Exception {
        club.waitFor("the uploaded photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String url = UserData.getInstance().getCurrentUser().getPhotoUrl();
                // Done once the URL differs from the earlier one (null before the first upload)
                // and the progress bar is hidden.
                return url != null && !url.equals(before) && !club.shown(R.id.progressBar_profilePhoto);
            }
        });
    }

    @Test
    public void aPhotoFromTheGalleryOrTheCameraIsUploaded() throws Exception {
        ClubSteps club = ClubSteps.signedIn();
        club.openFromMenu(R.id.title, ProfileFragment.class);

        // The image file is written in the app's external files directory, and Gallery reports its
        // path.
        Gallery.photo = new File(club.main.getExternalFilesDir(null), "beach.png");
        Files.write(Gallery.photo.toPath(), PHOTO);
        Robolectric.setupContentProvider(Gallery.class, "media");
        // An image that the media store no longer lists uploads nothing, and the screen stays.
        ShadowActivity.IntentForResult gone = pickPhoto(club, 0);
        // Item 6 yields an empty cursor, so no path is found.
        shadowOf(club.main).receiveResult(gone.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/6")));
        assertTrue(club.top() instanceof ProfileFragment);
        ShadowActivity.IntentForResult gallery = pickPhoto(club, 0);
        // The gallery request is a pick action for any image type.
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        shadowOf(club.main).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitForPhoto(club, null);
        String photoUrl = UserData.getInstance().getCurrentUser().getPhotoUrl();
        // The stored photo URL matches the backend's ImageUrl, and fetching it returns the exact
        // bytes written.
        assertEquals(photoUrl, ClubSteps.member().get("ImageUrl").getAsString());
        assertArrayEquals(PHOTO, ClubSteps.fetch(photoUrl));

        ShadowActivity.IntentForResult camera = pickPhoto(club, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera request names an output URI, and the test writes the shot there as a camera
        // would.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] shot = Arrays.copyOf(PHOTO, PHOTO.length);
        // Zeroing the last byte makes the camera bytes differ from the gallery bytes, so the
        // second upload can be told apart.
        shot[shot.length - 1] = 0;
        Files.write(new File(output.getPath()).toPath(), shot);
        // No result data is sent, so the app must read the shot from its own output file.
        shadowOf(club.main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Waits for a photo URL different from the gallery upload's.
        waitForPhoto(club, photoUrl);
        assertArrayEquals(shot, ClubSteps.fetch(UserData.getInstance().getCurrentUser().getPhotoUrl()));
    }
}
