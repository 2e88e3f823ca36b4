/*
 * Shows a photo loaded from a cache file and, when the launching intent allows, lets the user
 * rotate it and draw ink on a transparent overlay of the same size. The public static methods
 * stage bytes in two fixed cache files, so other code can write the images before this fragment
 * opens and read them back once it returns RESULT_OK. onCreateView needs the photo file to exist,
 * because a blank overlay is sized from the photo bitmap. The bitmaps and change flags live on the
 * retained fragment, and onBackButton uses those flags to decide what is written back and what
 * result the activity finishes with.
 */
package com.taldavel.mobile.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.CoreApplication;
import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.ImageUtil;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobilelib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoViewFragment extends Fragment implements HostedActivityHooks { 
   /**
    * Both names resolve inside the application cache directory; getFileBytes, setFileBytes and
    * deleteImageFiles all build paths from them.
    */
   private static final String _photoFilename = "photoviewfragment.photo";
   private static final String _overlayFilename = "photoviewfragment.overlay";
   
   /**
    * Current photo, replaced by a new bitmap on every rotation; its size drives the overlay size
    * and the on-screen scale.
    */
   private Bitmap _photoBitmap;
   /**
    * Ink overlay, kept at the same pixel size and orientation as _photoBitmap so the two line up
    * when stacked.
    */
   private Bitmap _drawingBitmap;
   /**
    * Read from the intent and copied unchanged into the result bundle, so the caller can tell
    * which photo came back.
    */
   private String _photoTag;
   
   private DrawingCaptureView _drawingCaptureView;

   private boolean _allowRotation;
   private boolean _allowDrawing;

   /**
    * These two flags decide whether onBackButton saves and finishes with a result, or discards
    * both cache files.
    */
   private boolean _didRotate;
   private boolean _didDraw;

   @Override 
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Keep fragment across screen rotations
      setRetainInstance(true);

      // The extras are read only here; with the instance retained, a screen rotation keeps these
      // flags and the bitmaps without reading the intent again.
      Intent i = getActivity().getIntent();
      _allowRotation = i.getBooleanExtra("allowRotation", false);
      _allowDrawing = i.getBooleanExtra("allowDrawing", false);
      _photoTag = i.getStringExtra("photoTag"); // Preserve so can report back
      _didRotate = false;
      _didDraw = false;
   }
   
   @Override 
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);

      getActivity().setTitle("Photo Viewer");
      final View view = inflater.inflate(R.layout.common_photo_view, container, false);

      if (_allowRotation) {
         ImageButton button = (ImageButton) view.findViewById(R.id.ImageButtonRotateLeft);
         button.setOnClickListener((View v) -> { onButtonRotateLeftClick(); });
         button = (ImageButton) view.findViewById(R.id.ImageButtonRotateRight);
         button.setOnClickListener((View v) -> { onButtonRotateRightClick(); });
      } else {
         ((ImageButton) view.findViewById(R.id.ImageButtonRotateLeft)).setVisibility(View.GONE);
         ((ImageButton) view.findViewById(R.id.ImageButtonRotateRight)).setVisibility(View.GONE);
      }

      // The null check loads the photo only on the first view creation; after a screen rotation
      // the retained, possibly rotated bitmap is reused instead of the file.
      if (_photoBitmap == null) {
         byte[] bytes = getPhotoBytes();
         if (bytes != null) {
            _photoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
         }
      }
      ImageView imageView = (ImageView) view.findViewById(R.id.ImageViewPhoto);
      imageView.setImageBitmap(_photoBitmap);

      // The capture view goes inside LinearLayoutInk, which updateLayout sizes to exactly match
      // the displayed photo, so stroke coordinates map onto the overlay.
      if (_allowDrawing) {
         LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutInk);
         _drawingCaptureView = new DrawingCaptureView(getActivity(), null);
         _drawingCaptureView.setDrawingCaptureViewEventListener(new EventListener());
         linearLayout.addView(_drawingCaptureView);
      }

      // With no saved overlay a blank ARGB_8888 bitmap the size of the photo is created; a saved
      // overlay sets _didDraw, so its marks are written back on exit and can be cleared.
      if (_drawingBitmap == null) {
         byte[] bytes = getOverlayBytes();
         if (bytes == null) {
            // No existing marks
            _drawingBitmap = Bitmap.createBitmap(_photoBitmap.getWidth(), _photoBitmap.getHeight(), Bitmap.Config.ARGB_8888);
         } else {
            // Existing marks
            _drawingBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            _didDraw = true;
         }
      }
      ImageView drawingImageView = (ImageView) view.findViewById(R.id.ImageViewDrawing);
      drawingImageView.setImageBitmap(_drawingBitmap);

      if (_allowDrawing) {
         ImageButton buttonClearDrawing = (ImageButton) view.findViewById(R.id.ImageButtonClearDrawing);
         buttonClearDrawing.setOnClickListener((View v) -> { onButtonClearDrawingClick(); });
         // Clearing is offered only when there are marks to clear; commitStrokes enables it and
         // onButtonClearDrawingClick disables it.
         buttonClearDrawing.setEnabled(_didDraw);
      } else {
         ((ImageButton) view.findViewById(R.id.ImageButtonClearDrawing)).setVisibility(View.GONE);
      }

      // Call layout manually to ensure proper scaling of image
      view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
         @Override 
         public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) { 
            updateLayout(v);
         } 
      });

      return view;
   }

   /**
    * Picks the fit-inside scale of the photo within the frame. Example: frame 1080x1600 and photo
    * 4000x3000 give min(0.27, 0.533) = 0.27, so the photo is drawn at 1080x810.
    */
   private double getPhotoScale() {
      View frameLayout = (FrameLayout) getView().findViewById(R.id.FrameLayout);
      return Math.min((double) frameLayout.getWidth()/_photoBitmap.getWidth(), (double)frameLayout.getHeight()/_photoBitmap.getHeight());
   }

   @Override
   public boolean onBackButton() {
      // Returns true after finishing the activity with RESULT_OK, and false when nothing changed.
      boolean output = true;

      if ((_didRotate) || (_didDraw)) {
         // There have been changes
         Bundle bundle = new Bundle();
         bundle.putString("photoTag", _photoTag);

         // Save to storage for new results
         byte[] photoBytes = _didRotate ? ImageUtil.encodeBitmapForInternalStorage(_photoBitmap) : null;
         byte[] overlayBytes = _didDraw ? ImageUtil.encodeBitmapForInternalStorage(_drawingBitmap) : null;
         setImageBytes(photoBytes, overlayBytes);

         Intent intent = new Intent();
         intent.putExtras(bundle);
         getActivity().setResult(Activity.RESULT_OK, intent);
         getActivity().finish();
      } else
      {
         // No changes - wipe existing photo
         deleteImageFiles();
         output = false;
      }

      return output;
   }

   /**
    * The blank overlay is sized from the current photo, so after a rotation it takes the swapped
    * dimensions. _didDraw is set so the blank overlay replaces any saved marks on exit.
    */
   private void onButtonClearDrawingClick() {
      // Recreate drawing bitmap
      _drawingBitmap = Bitmap.createBitmap(_photoBitmap.getWidth(), _photoBitmap.getHeight(), Bitmap.Config.ARGB_8888);
      ImageView imageView = (ImageView) getView().findViewById(R.id.ImageViewDrawing);
      imageView.setImageBitmap(_drawingBitmap);
      _didDraw = true;
      ImageButton button = (ImageButton) getView().findViewById(R.id.ImageButtonClearDrawing);
      button.setEnabled(false);
   }

   /**
    * -90 degrees for left and +90 for right; either one marks the photo for saving even if later
    * rotations return it to its start.
    */
   private void onButtonRotateLeftClick() {
      rotateImage(-90.0f);
      _didRotate = true;
   }

   private void onButtonRotateRightClick() {
      rotateImage(90.0f);
      _didRotate = true;
   }
   
   /**
    * The overlay is rotated by the same angle so existing ink stays over the same part of the
    * photo; a 90-degree turn swaps width and height, so the layout is redone.
    */
   private void rotateImage(float angle) {
      _photoBitmap = ImageUtil.rotateBitmap(_photoBitmap, angle);
      _drawingBitmap = ImageUtil.rotateBitmap(_drawingBitmap, angle);
      ImageView imageView = (ImageView) getView().findViewById(R.id.ImageViewPhoto);
      imageView.setImageBitmap(_photoBitmap);
      ImageView drawingImageView = (ImageView) getView().findViewById(R.id.ImageViewDrawing);
      drawingImageView.setImageBitmap(_drawingBitmap);

      // Ratio changed
      updateLayout(getView());
   }

   /**
    * Gives the photo, the overlay and the ink container the same centred w x h so they stack
    * exactly. Example: scale 0.27 on a 4000x3000 photo gives 1080x810 and a pen width of 4.0 *
    * 0.27 = 1.08.
    */
   private void updateLayout(View view) {
      // Update ink size
      double scale = getPhotoScale();

      int w = (int) ((double)_photoBitmap.getWidth() * scale);
      int h = (int) ((double)_photoBitmap.getHeight() * scale);

      ImageView imageView = (ImageView) view.findViewById(R.id.ImageViewPhoto);
      imageView.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));

      ImageView drawingImageView = (ImageView) view.findViewById(R.id.ImageViewDrawing);
      drawingImageView.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
      
      LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutInk);
      linearLayout.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
      FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.FrameLayout);
      frameLayout.requestLayout();

      if (_drawingCaptureView != null) {
         _drawingCaptureView.setPenWidth(4.0*scale);
      }
   }

   /**
    * Runs after each stroke: the capture view is snapshotted at its screen size, passed to
    * resizeBitmap with the larger overlay side as the target, drawn over the old overlay at the
    * origin into a new bitmap, and then the capture view is cleared. Example: a 1080x810 snapshot
    * over a 4000x3000 overlay is resized with target 4000.
    */
   private void commitStrokes() {
      // Take screenshot of canvas
      Bitmap bitmap = Bitmap.createBitmap(_drawingCaptureView.getWidth(), _drawingCaptureView.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      _drawingCaptureView.draw(canvas);
      // Stroke bitmap resized to image size
      bitmap = ImageUtil.resizeBitmap(bitmap, Math.max(_drawingBitmap.getWidth(), _drawingBitmap.getHeight()));

      // Merge into main bitmap
      Bitmap mergedBitmap = Bitmap.createBitmap(_drawingBitmap.getWidth(), _drawingBitmap.getHeight(), _drawingBitmap.getConfig());
      canvas = new Canvas(mergedBitmap);        

      canvas.drawBitmap(_drawingBitmap, 0f, 0f, new Paint());
      canvas.drawBitmap(bitmap, 0f, 0f, new Paint());

      // Update view
      ImageView imageView = (ImageView) getView().findViewById(R.id.ImageViewDrawing);
      imageView.setImageBitmap(mergedBitmap);

      // Save new bitmap
      _drawingBitmap = mergedBitmap;
      // Clear ink
      _drawingCaptureView.clear();
      ImageButton clearButton = (ImageButton) getView().findViewById(R.id.ImageButtonClearDrawing);
      clearButton.setEnabled(true);

      // Signal changes have been made
      _didDraw = true;
   }

   /**
    * Returns null when opening or reading fails, which includes a missing file; the error is
    * logged and the stream is still closed.
    */
   private static byte[] getFileBytes(String filename) {
      byte[] output = null;

      Context context = CoreApplication.getApplicationContext();
      File folder = context.getCacheDir();
      File file = new File(folder, filename);
      byte[] bytes = new byte[(int) file.length()];

      FileInputStream fis = null;
      try {
         fis = new FileInputStream(file);
         fis.read(bytes);

         output = bytes;
      } catch (Exception e) {
         LogFile.e(e);
      } finally {
         if (fis != null) {
            try {
               fis.close();
            } catch (Exception e) {
            }
         }
      }

      return output;
   }

   /**
    * Replaces any existing file with these bytes; a write failure is logged and not reported to
    * the caller.
    */
   private static void setFileBytes(byte[] bytes, String filename) {
      Context context = CoreApplication.getApplicationContext();
      File folder = context.getCacheDir();
      File file = new File(folder, filename);

      FileOutputStream fos = null;
      try {
         fos = new FileOutputStream(file);
         fos.write(bytes);
      } catch (Exception e) {
         LogFile.e(e);
      } finally {
         if (fos != null) {
            try {
               fos.close();
            } catch (IOException e) {
            }
         }
      }
   }

   /**
    * Null when no photo file is present in the cache.
    */
   public static byte[] getPhotoBytes() {
      return getFileBytes(_photoFilename);
   }

   public static byte[] getOverlayBytes() {
      return getFileBytes(_overlayFilename);
   }

   // Both values are optional
   public static void setImageBytes(byte[] photoBytes, byte[] overlayBytes) {
      // Both files are removed first, so a null argument leaves that file absent and its getter
      // later returns null.
      deleteImageFiles();

      if (photoBytes != null) {
         setFileBytes(photoBytes, _photoFilename);
      }
      if (overlayBytes != null) {
         setFileBytes(overlayBytes, _overlayFilename);
      }
   }

   /**
    * File.delete results are ignored, so calling this when either file is missing has no effect on
    * that file.
    */
   private static void deleteImageFiles() {
      Context context = CoreApplication.getApplicationContext();
      File folder = context.getCacheDir();

      File file = new File(folder, _photoFilename);
      file.delete();

      file = new File(folder, _overlayFilename);
      file.delete();
   }

   /**
    * Each finished stroke is merged into the overlay at once, so the capture view only ever holds
    * the stroke in progress.
    */
   private class EventListener implements DrawingCaptureViewEventListener {
      @Override
      public void onStrokeAdded() {
         commitStrokes();
      }
   }
}
