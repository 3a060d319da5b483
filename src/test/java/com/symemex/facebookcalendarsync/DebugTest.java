/*
 * Tests DebugActivity and FacebookCustomActionActivity under Robolectric. Log files are first
 * written to the app's files folder through FacebookSyncUtility. Then pick drives the file picker:
 * it builds FilePickerActivity from the intent the activity started, and it hands the picker's
 * result back. The debug tests check three things: the content URI returned for GET_CONTENT,
 * cancelling on backing out, and the e-mail chooser carrying the file. The custom action tests
 * check which page or app opens for an event, and the reminders and choice dialogs that the
 * pref_key_custom_action setting selects.
 */
package com.symemex.facebookcalendarsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import facebookserver.FacebookServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    /**
     * Content URIs that FileProvider hands out for the files folder start with this prefix; the
     * tests append the file name.
     */
    private static final String CONTENT = "content://com.symemex.facebookcalendarsync.fileprovider/files/";

    @Before
    public void forgetEarlierRunsFolders() throws Exception {
        // FileProvider keeps its roots in a static cache, which would still hold an earlier test's folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is reached by reflection and cleared, so each test's FileProvider resolves its
        // root folder afresh.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static DebugActivity getContent() {
        // Both files are written before the activity starts, so the picker lists them.
        FacebookSyncUtility.writeLogFile(RuntimeEnvironment.getApplication(), "SyncLog.txt", "sync log");
        FacebookSyncUtility.writeLogFile(RuntimeEnvironment.getApplication(), "FacebookResponse.txt", "[]");
        // A GET_CONTENT request for text/plain makes the activity return the picked file to its
        // caller rather than show the debug screen.
        return Robolectric.buildActivity(DebugActivity.class, new Intent(Intent.ACTION_GET_CONTENT).setType("text/plain")).setup().get();
    }

    /** Opens the picker that the activity started and hands its result back; a null name backs out. */
    private static void pick(Activity activity, String name) {
        // Each call takes the next started-for-result request, so it consumes one picker launch.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, request).setup().get();
        ListView list = picker.getListView();
        if (name == null) {
            // Backing out finishes the picker without setting a result, so its result code stays
            // cancelled.
            picker.onBackPressed();
        } else {
            for (int i = 0; i < list.getCount(); i++) {
                // Entries are paths, and matching on "/" plus the name keeps a name like
                // "MySyncLog.txt" from matching "SyncLog.txt".
                if (((String) list.getItemAtPosition(i)).endsWith("/" + name)) {
                    shadowOf(list).performItemClick(i);
                }
            }
        }
        // The picker's result code and intent reach the activity as a real activity result would.
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void getContentReturnsThePickedFilesContentUri() {
        DebugActivity debug = getContent();
        pick(debug, "SyncLog.txt");

        assertTrue(debug.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(debug).getResultCode());
        // The returned URI is the provider prefix plus the picked name, for example CONTENT
        // followed by "SyncLog.txt".
        assertEquals(CONTENT + "SyncLog.txt", shadowOf(debug).getResultIntent().getData().toString());
    }

    @Test
    public void backingOutOfThePickerCancels() {
        DebugActivity debug = getContent();
        pick(debug, null);

        assertTrue(debug.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(debug).getResultCode());
    }

    @Test
    public void emailingAPickedFileSendsItsStream() {
        FacebookSyncUtility.writeLogFile(RuntimeEnvironment.getApplication(), "FacebookResponse.txt", "[]");
        // Started without an intent, so the normal debug screen shows, and its e-mail button
        // launches the picker.
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        debug.findViewById(R.id.emailFile).performClick();
        pick(debug, "FacebookResponse.txt");

        Intent chooser = shadowOf(debug).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser under EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("FB Calendar Sync File - FacebookResponse.txt", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(CONTENT + "FacebookResponse.txt", email.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void customActionOpensTheWebPageOrTheFacebookApp() {
        Intent intent = new Intent("android.provider.calendar.action.HANDLE_CUSTOM_EVENT").putExtra("customAppUri", "fb://event/5001");
        FacebookCustomActionActivity web = Robolectric.buildActivity(FacebookCustomActionActivity.class, intent).setup().get();
        assertEquals("https://www.facebook.com/events/5001", shadowOf(web).getNextStartedActivity().getData().toString());

        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebookApp);
        FacebookCustomActionActivity app = Robolectric.buildActivity(FacebookCustomActionActivity.class, intent).setup().get();
        assertEquals("fb://event/5001", shadowOf(app).getNextStartedActivity().getData().toString());
        assertTrue(app.isFinishing());

        // An intent without the custom event action gets no handling, and the activity finishes
        // cancelled.
        FacebookCustomActionActivity other = Robolectric.buildActivity(FacebookCustomActionActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }

    private static final Intent CUSTOM_ACTION = new Intent("android.provider.calendar.action.HANDLE_CUSTOM_EVENT").putExtra("customAppUri", "fb://event/5001");

    private static void setCustomAction(String pref) {
        // pref_key_custom_action selects the dialog shown. The two attending reminders, 30 and 60
        // minutes, give the synced event stored reminders.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_custom_action", pref)
                .putStringSet("pref_key_attending_reminder", new HashSet<>(Arrays.asList("30", "60"))).commit();
    }

    @Test
    public void remindersDialogKeepsTheStoredRemindersTicked() throws Exception {
        setCustomAction("reminders");
        FacebookServer server = AppRun.startFacebook(new File("stubs/facebookserver/sample.json"));
        // The account is added and one sync runs, so the calendar holds the event with ID 5001 and
        // its reminders.
        AppRun.addAccount("token-1");
        AppRun.sync(AppRun.manualSync());
        server.stop();

        FacebookCustomActionActivity action = Robolectric.buildActivity(FacebookCustomActionActivity.class, CUSTOM_ACTION).setup().get();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Reminders for Board game night", dialog.getTitleView().getText().toString());
        // The stored reminders show as ticked at list positions 2 and 3.
        assertArrayEquals(new Integer[]{2, 3}, dialog.getSelectedIndices());

        // Clicking a ticked stored reminder shows the cannot_remove_reminder toast, and the ticks
        // stay as they were.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(action.getString(R.string.cannot_remove_reminder), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new Integer[]{2, 3}, dialog.getSelectedIndices());

        // Confirming the dialog finishes the activity with RESULT_OK.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(action.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(action).getResultCode());
    }

    @Test
    public void choiceDialogOpensTheEventsWebPage() {
        setCustomAction("choice");
        FacebookCustomActionActivity action = Robolectric.buildActivity(FacebookCustomActionActivity.class, CUSTOM_ACTION).setup().get();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The choice dialog's positive button opens the event. With no Facebook app installed, it
        // opens the web page built from ID 5001.
        assertEquals("Open in Facebook", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("https://www.facebook.com/events/5001", shadowOf(action).getNextStartedActivity().getData().toString());
        assertTrue(action.isFinishing());
    }
}
