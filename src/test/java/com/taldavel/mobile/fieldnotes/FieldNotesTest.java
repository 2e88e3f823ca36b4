package com.taldavel.mobile.fieldnotes;

import static com.taldavel.mobile.ModuleSteps.back;
import static com.taldavel.mobile.ModuleSteps.choose;
import static com.taldavel.mobile.ModuleSteps.lastStarted;
import static com.taldavel.mobile.ModuleSteps.menu;
import static com.taldavel.mobile.ModuleSteps.open;
import static com.taldavel.mobile.ModuleSteps.openModule;
import static com.taldavel.mobile.ModuleSteps.rows;
import static com.taldavel.mobile.ModuleSteps.tap;
import static com.taldavel.mobile.ModuleSteps.tapDialogButton;
import static com.taldavel.mobile.ModuleSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.taldavel.host.Launcher;
import com.taldavel.host.Screen;
import com.taldavel.host.Session;
import com.taldavel.mobile.common.DrawingCaptureView;
import com.taldavel.mobile.common.PhotoViewFragment;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.dotnet.DNDataService;
import com.taldavel.mobile.dotnet.FieldNoteInfo;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Field notes, signed in as the foreman (security option 13). */
@RunWith(RobolectricTestRunner.class)
public class FieldNotesTest {
    private static final String SITE = "80488FDD-15C0-4B19-91AE-D71478206C12";

    /** A 2.5 s clip to every player, as a real 3GP recording measures. */
    private static void microphoneAndPlayer() {
        shadowOf(Launcher.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(Launcher.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
    }

    /** The gallery's answer to ACTION_GET_CONTENT: a content uri to a PNG. */
    private static Intent galleryPick() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/41");
        shadowOf(Launcher.context().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return new Intent().setData(uri);
    }

    private static ContentActivity fieldNotes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        microphoneAndPlayer();
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        openModule(content, 3);
        return content;
    }

    /** Subject button → Who/What/Where → Locations → the site. */
    private static void chooseLocation(ContentActivity content, String name) {
        tap(content.findViewById(R.id.ImageButtonEntity), R.id.ImageButtonEntity);
        choose(content, "Locations", "All locations", name);
    }

    private static void addGalleryPhoto(ContentActivity content) {
        tap(content.findViewById(R.id.FieldNoteDetailPhotoButtonAdd), R.id.FieldNoteDetailPhotoButtonAdd);
        Object[] started = lastStarted(content);
        assertEquals(Intent.ACTION_CHOOSER, ((Intent) started[0]).getAction());
        shadowOf(content).callOnActivityResult((Integer) started[1], Activity.RESULT_OK, galleryPick());
        Launcher.idle();
    }

    private static void recordClip(ContentActivity content) throws Exception {
        tap(content.findViewById(R.id.FieldNoteDetailAudioButtonAdd), R.id.FieldNoteDetailAudioButtonAdd);
        Session.waitUntil("the recorder to start", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("AudioRecorderThread") && t.isAlive()));
        // what the microphone wrote into the recorder's output file
        try (FileOutputStream out = new FileOutputStream(new File(content.getFilesDir(), "tempfile.3gp"))) {
            out.write("#!AMR\n clip".getBytes("US-ASCII"));
        }
        tapDialogButton("Stop");
    }

    private static void stroke(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 30, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 30, 0));
        Launcher.idle();
    }

    private static void addNote(ContentActivity content, String comment) {
        chooseLocation(content, "Riverside Medical Center");
        ((EditText) content.findViewById(R.id.EditTextCommentsValue)).setText(comment);
    }

    /** The host's time clock asks for a sync, as its Sync button does. */
    static void syncFromTheTimeClock(ContentActivity content) {
        openModule(content, 1);
        Session.hostBroadcast("mobile.androidos.views.TimeClockFragment", "command", "sync");
    }

    private static List<Map<String, String>> sent(String comment) {
        return Session.cloud().fieldNotes().stream().filter(n -> comment.equals(n.get("comment"))).collect(Collectors.toList());
    }

    @Test
    public void addWithPhotoDrawingAndClipThenHistoryViewEditDeleteAndSync() throws Exception {
        ContentActivity content = fieldNotes();

        addNote(content, "Crack in the east wall");
        addGalleryPhoto(content);
        LinearLayout photos = content.findViewById(R.id.FieldNoteDetailPhotoItemsLinearLayout);
        assertEquals(1, photos.getChildCount());
        // draw a stroke on the photo
        tap(photos, R.id.FieldNoteDetailPhotoImageView);
        Activity viewer = open(content);
        DrawingCaptureView pen = (DrawingCaptureView) ((LinearLayout) viewer.findViewById(R.id.LinearLayoutInk)).getChildAt(0);
        pen.layout(0, 0, 64, 48);
        stroke(pen);
        assertTrue(viewer.findViewById(R.id.ImageButtonClearDrawing).isEnabled());
        viewer.onBackPressed();
        back(viewer);
        recordClip(content);
        assertTrue(Session.shown(content, "2 seconds"));
        tap(content.findViewById(R.id.ButtonSave), R.id.ButtonSave);

        assertEquals("Field note added!", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) content.findViewById(R.id.EditTextCommentsValue)).getText().toString());
        assertEquals(0, photos.getChildCount());

        addNote(content, "Wrong site");
        tap(content.findViewById(R.id.ButtonSave), R.id.ButtonSave);

        // History: delete the second note, edit the first
        tap(content, "History");
        tapRow(content, "Wrong site");
        Activity view = open(content);
        menu(view, 7);
        tapDialogButton("Delete");
        back(view);
        assertFalse(rows(content.getWindow().getDecorView()).contains("Wrong site"));
        tapRow(content, "Crack in the east wall");
        view = open(content);
        assertTrue(Session.shown(view, "Riverside Medical Center"));
        menu(view, 6);
        Activity edit = open(view);
        ((EditText) edit.findViewById(R.id.EditTextCommentsValue)).setText("Crack sealed");
        tap(edit.findViewById(R.id.ButtonSave), R.id.ButtonSave);
        back(edit);
        assertTrue(Session.shown(view, "Crack sealed"));
        view.finish();
        back(view);

        syncFromTheTimeClock(content);
        // one element per attachment: the clip, then the photo (the service is shared by the tests)
        Session.waitUntil("the note to reach the service", () -> sent("Crack sealed").size() == 2);
        List<Map<String, String>> sent = sent("Crack sealed");
        assertEquals("audio/amr", sent.get(0).get("mimeType"));
        assertEquals("image/jpg", sent.get(1).get("mimeType"));
        for (Map<String, String> element : sent)
            assertEquals(SITE, element.get("assocGuid").toUpperCase());
        assertTrue(sent("Wrong site").isEmpty());
    }

    @Test
    public void aClipPlaysOnThroughBackAndTheBackground() throws Exception {
        ContentActivity content = fieldNotes();
        recordClip(content);
        content.findViewById(R.id.FieldNoteDetailAudioButtonPlay).performClick();
        // the end of the clip lets the screen sleep again
        Session.pressBackThenLeave(content, "the clip to end", () -> (content.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
    }

    @Test
    public void saveNeedsSubjectAndCommentsASixthAttachmentIsRefusedAndHostNotesPostToTheirJobsite() throws Exception {
        ContentActivity content = fieldNotes();

        tap(content.findViewById(R.id.ButtonSave), R.id.ButtonSave);
        assertTrue(Screen.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Choose what the field note is for and enter some comments"));
        ShadowDialog.getLatestDialog().dismiss();

        for (int i = 0; i < 3; i++)
            addGalleryPhoto(content);
        recordClip(content);
        recordClip(content);
        assertEquals(3, ((LinearLayout) content.findViewById(R.id.FieldNoteDetailPhotoItemsLinearLayout)).getChildCount());
        assertEquals(2, ((LinearLayout) content.findViewById(R.id.FieldNoteDetailAudioItemsLinearLayout)).getChildCount());
        tap(content.findViewById(R.id.FieldNoteDetailPhotoButtonAdd), R.id.FieldNoteDetailPhotoButtonAdd);
        assertEquals("You have reached the 5 attachment limit", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(content).peekNextStartedActivity());

        // the host adds a jobsite note: its SiteHub event is for that jobsite
        FieldNoteInfo info = new FieldNoteInfo();
        info.id = "5B0E1C7A-0000-4000-8000-00000000F1E1";
        info.kind = 2;
        info.entityId = SITE;
        info.note = "Gate left open";
        info.photoPaths = new ArrayList<>();
        info.recordingPaths = new ArrayList<>();
        assertTrue(DNDataService.addNewFieldNote(info));
        Session.waitUntil("the SiteHub event", () -> !Session.bridge().siteHubEvents.isEmpty());
        assertTrue(Session.bridge().siteHubEvents.get(0).getString("CompanyGuid_LocationGuid").toUpperCase().endsWith("_" + SITE));
    }
}
