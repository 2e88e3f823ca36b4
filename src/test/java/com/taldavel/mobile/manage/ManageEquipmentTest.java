package com.taldavel.mobile.manage;

import static com.taldavel.mobile.manage.ManageSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Manage → Equipment, signed in as the manager. */
@RunWith(RobolectricTestRunner.class)
public class ManageEquipmentTest {
    @Test
    public void addedEquipmentWithATypeAndAGalleryPhotoIsListedAndShown() {
        Activity list = openManageItem(openManage(Session.MANAGER_PIN), "Equipment");
        Activity add = openMenu(list, "Add");
        type(add, R.id.EditTextNameValue, "Light Tower");
        type(add, R.id.EditTextIdNumberValue, "EQ-04");
        chooseType(add, "Generator");
        pickGalleryPhoto(add);
        assertEquals(View.VISIBLE, add.findViewById(R.id.ImageButtonPhotoRemove).getVisibility());
        tap(add, R.id.ButtonSave);
        back(list, add);

        Activity view = openRow(list, "Light Tower");
        assertTrue(shows(view, "EQ-04"));
        assertTrue(shows(view, "Generator"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.ImageViewPhoto).getVisibility());
    }

    /** Equipment from the cloud service is read-only; equipment added here is not pushed and stays editable. */
    @Test
    public void addedEquipmentCanBeEditedWithANewTypeAndPhoto() {
        Activity list = openManageItem(openManage(Session.MANAGER_PIN), "Equipment");
        Activity add = openMenu(list, "Add");
        type(add, R.id.EditTextNameValue, "Light Tower");
        tap(add, R.id.ButtonSave);
        back(list, add);

        Activity view = openRow(list, "Light Tower");
        assertEquals(View.GONE, view.findViewById(R.id.ImageViewPhoto).getVisibility());
        Activity edit = openMenu(view, "Edit");
        chooseType(edit, "Excavator");
        pickGalleryPhoto(edit);
        tap(edit, R.id.ButtonSave);
        back(view, edit);
        assertTrue(shows(view, "Excavator"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.ImageViewPhoto).getVisibility());
    }

    private static void chooseType(Activity edit, String typeName) {
        Spinner spinner = edit.findViewById(R.id.SpinnerTypeValue);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(typeName))
                spinner.setSelection(i);
        Launcher.idle();
        assertEquals(typeName, spinner.getSelectedItem().toString());
    }

    /** The photo button with camera permission but no camera opens the gallery; it returns a picture. */
    private static void pickGalleryPhoto(Activity edit) {
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(edit, R.id.ImageButtonPhotoAdd);
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.YELLOW);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/42");
        shadowOf(edit.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        Intent result = new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, result);
        Launcher.idle();
    }
}
