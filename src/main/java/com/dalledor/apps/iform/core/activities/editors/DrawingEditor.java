/*
 * An editing screen that lets the user draw on a canvas, stamp text, change pen colour and width,
 * erase, and load a background picture from the gallery or the camera. onLayoutInflated wires
 * every button to the DrawingView and draws any existing bitmap held in _dataObject;
 * saveToDataObject later copies the canvas bitmap back into it. Loading a picture first checks the
 * permission, requesting it under code 4 (gallery) or 5 (camera) if missing, then starts an
 * activity under code 0 or 1. onActivityResult decodes the result at about 500 pixels on its
 * longer side, rotates it by its EXIF orientation and draws it. Most interactions restart the
 * shared idle timer; opening the colour picker stops it.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.dialogFragments.ImageChooserDialogFragment;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.widget.ColorPickerDialog;
import com.dalledor.apps.iform.core.widget.DrawingView;
import com.dalledor.apps.iform.core.widget.OnPathListener;
import com.dalledor.apps.iform.core.widget.PathNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * Implements the image-choice handler contract; onSelectCamera and onSelectGallery are also called
 * directly by the image button when one picture source is disabled for the element.
 */
public class DrawingEditor extends EditorBase implements ImageChooserDialogFragment.ImageChoiceHandler {

    /**
     * Permission requested under code 4 before the gallery can be opened;
     * onRequestPermissionsResult reads only the first grant result.
     */
    private final static String[] PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    private DrawingView _drawingView;
    /**
     * drawingMenuHeight is captured by one-shot layout listeners, and drawingViewHeight is derived
     * from it; drawText is given drawingViewHeight as a height limit.
     */
    private int drawingMenuHeight, drawingViewHeight;

    /**
     * Records the paths drawn on the view; the clear dialog empties it along with the canvas.
     */
    private PathNode pathNode;

    private ColorPickerDialog colorPickerDialog;
    /**
     * Last colour and width chosen in the picker; seeded from the view's paint so the first dialog
     * opens on the current pen, and updated on every selection so the next dialog reopens on the
     * previous choice.
     */
    private int colorPickerInitialColor;
    private int colorPickerInitialWidth;

    /* Is the activity going to take a picture or choose a picture? */
    private boolean mIsTakingOrSelectingPicture;
    /**
     * Absolute path of the file the camera is asked to write to; set by createImageFileUri before
     * the capture starts and read back when result code 1 arrives.
     */
    protected String _currentPhotoPath;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_drawing;
    }

    /**
     * textPosition holds the spinner index passed to drawText; rotation is the display rotation
     * stored on each configuration change.
     */
    private int textPosition, rotation;

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        _drawingView = findViewById(R.id.drawing_surface);
        _drawingView.setTimeoutTimer(mIdleTimeoutTimer);

        // Only a plain Bitmap or a ZCBitmap is drawn as the starting image; any other value,
        // including null, leaves the canvas as the view creates it.
        if (_dataObject instanceof Bitmap) {
            _drawingView.drawBitmapToCanvas((Bitmap) _dataObject);
        } else if (_dataObject instanceof ZCBitmap) {
            _drawingView.drawBitmapToCanvas(((ZCBitmap) _dataObject).getImageBitmap());
        }

        pathNode = new PathNode();
        // Path recording is turned on with the pathNode created just above, so strokes drawn from
        // here on are collected in it.
        _drawingView.setIsRecordPath(true, pathNode);

        _drawingView.setOnPathListener(new OnPathListener() {
        });

        // Image button
        final ImageButton imageButton = findViewById(R.id.drawing_image_button);
        final String referenceId1 = _element.getReferenceId1();
        // referenceId1 is an exact-match switch: "CAMERA_DISABLED" sends the image button straight
        // to the gallery, "PHOTO_LIBRARY_DISABLED" straight to the camera, and any other value
        // shows the chooser.
        final boolean disableCamera = "CAMERA_DISABLED".equals(referenceId1);
        final boolean disablePhotoLib = "PHOTO_LIBRARY_DISABLED".equals(referenceId1);

        imageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The camera check comes first, so when referenceId1 matches that value the
                // gallery path wins; the two flags cannot both be true because both compare the
                // same string.
                if (disableCamera) {
                    onSelectGallery();
                } else if (disablePhotoLib) {
                    onSelectCamera();
                } else {
                    showAlertDialog();
                }
            }
        });

        colorPickerInitialWidth = _drawingView.getPaintWidth();
        colorPickerInitialColor = _drawingView.getPaintColor();

        // Paint button
        final ImageButton paintButton = findViewById(R.id.drawing_paint_button);
        paintButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // A fresh dialog is built on every click from the stored initial colour and width,
                // and the idle timer is handed to it.
                colorPickerDialog = new ColorPickerDialog(DrawingEditor.this, colorPickerInitialColor, colorPickerInitialWidth, new ColorPickerDialog.OnColorSelectedListener() {
                    public void colorSelected(Integer color, Integer width) {
                        _drawingView.setPaintColor(color);
                        _drawingView.setPaintWidth(width);
                        colorPickerInitialColor = color;
                        colorPickerInitialWidth = width;
                    }
                }, mIdleTimeoutTimer);
                // The idle timer is stopped while the colour picker is on screen.
                mIdleTimeoutTimer.stopTimer();
                colorPickerDialog.show();
            }
        });

        // Text button
        final ImageButton textButton = findViewById(R.id.drawing_text_button);
        textButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // drawTextDialog builds a new dialog on each call, so each text entry starts
                // empty.
                drawTextDialog().show();
            }
        });

        // Pen button
        final ImageButton penButton = findViewById(R.id.pen);
        penButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to pen or eraser restarts the idle timer before the view changes tool.
                mIdleTimeoutTimer.startTimer();
                _drawingView.Paint();
            }
        });

        // Eraser Button
        final ImageButton eraserButton = findViewById(R.id.eraser);
        eraserButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mIdleTimeoutTimer.startTimer();
                _drawingView.Eraser();
            }
        });
    }

    @Override
    protected void onResume() {
        // Returning from the camera or gallery clears the application's background flag before
        // super.onResume() runs; the picture flag is reset only after the base class has resumed.
        if (mIsTakingOrSelectingPicture) {
            EMApplication.getInstance().mWasInBackground = false;
        }
        super.onResume();

        mIsTakingOrSelectingPicture = false;
    }

    private void showAlertDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ImageChooserDialogFragment imageChooser = new ImageChooserDialogFragment();
        // The chooser is shown through the support fragment manager under a fixed tag.
        imageChooser.show(fm, "tag_image_chooser");
    }

    @Override
    protected void saveToDataObject() {
        // Replaces _dataObject with the view's current bitmap, whatever type it held before.
        _dataObject = _drawingView.getBitmap();
    }

    protected Dialog drawTextDialog() {
        final Dialog txtdialog = new Dialog(this);
        txtdialog.setTitle("Input text");
        txtdialog.setContentView(R.layout.dialog_drawtext);

        // Edit text
        final EditText textContent = txtdialog.findViewById(R.id.drawingText);

        textContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit to the text restarts the idle timer, so typing counts as activity.
                mIdleTimeoutTimer.startTimer();
            }
        });

        final Spinner spinner = txtdialog.findViewById(R.id.positionSpinner);
        // The touch listener opens the spinner itself with performClick and returns true,
        // consuming the touch, so each touch both opens the list and restarts the idle timer.
        spinner.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                spinner.performClick();
                mIdleTimeoutTimer.startTimer();
                return true;
            }
        });

        // Cancel Button
        Button cancelbutton = txtdialog.findViewById(R.id.cancel_drawingText);
        cancelbutton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mIdleTimeoutTimer.startTimer();
                txtdialog.dismiss();
            }
        });

        // ok button
        Button confirmbutton = txtdialog.findViewById(R.id.confirm_drawingText);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected row index becomes the text position; with nothing selected it falls
                // back to index 0.
                textPosition = position;
                mIdleTimeoutTimer.startTimer();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                textPosition = 0;
                mIdleTimeoutTimer.startTimer();
            }
        });
        confirmbutton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Screen metrics are read into _width and _height here; the drawText call below
                // does not use them.
                final DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int _width = metrics.widthPixels;
                int _height = metrics.heightPixels;

                final LinearLayout drawingMenu = findViewById(R.id.drawing_menu);
                // This one-shot listener records the menu height on the next layout pass and
                // removes itself, so it runs once per confirm click.
                drawingMenu.getViewTreeObserver().addOnGlobalLayoutListener(
                        new OnGlobalLayoutListener() {

                            @SuppressWarnings("deprecation")
                            @SuppressLint("NewApi")
                            @Override
                            public void onGlobalLayout() {
                                drawingMenuHeight = drawingMenu.getHeight();
                                drawingMenu.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }

                        });

                final RelativeLayout drawingEditor = findViewById(R.id.drawing_editor);
                drawingEditor.getViewTreeObserver().addOnGlobalLayoutListener(
                        new OnGlobalLayoutListener() {

                            @SuppressWarnings("deprecation")
                            @SuppressLint("NewApi")
                            @Override
                            public void onGlobalLayout() {
                                // Available drawing height is the editor height minus the menu
                                // height minus a fixed 100 pixels; for example, an editor 1600
                                // high with a 200 high menu gives 1300.
                                drawingViewHeight = drawingEditor.getHeight() - drawingMenuHeight - 100;
                                drawingEditor.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }
                        });

                // The layout listeners above fire on a later layout pass, so this call uses the
                // drawingViewHeight already stored, for example the one recorded after
                // onCreateOptionsMenu. The text, its spinner position and its character count are
                // passed along with it.
                _drawingView.drawText(textContent.getText().toString(),
                        textPosition, textContent.length(), drawingViewHeight);
                mIdleTimeoutTimer.startTimer();
                txtdialog.dismiss();
            }
        });

        return txtdialog;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The new display rotation is saved in the field, and an open colour picker is dismissed
        // before the base class handles the change; the chosen colour survives in
        // colorPickerInitialColor.
        rotation = getWindowManager().getDefaultDisplay().getRotation();

        if (colorPickerDialog != null && colorPickerDialog.isShowing()) {
            colorPickerDialog.dismiss();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_element_editor_drawing, menu);

        // Same pair of one-shot height listeners as in the text dialog, registered here so a
        // height is known before any text is placed. The menu listener is added first, so if both
        // fire in the same pass, in order of registration, the editor listener already sees the
        // new menu height.
        final LinearLayout drawingMenu = findViewById(R.id.drawing_menu);
        drawingMenu.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        drawingMenuHeight = drawingMenu.getHeight();
                        drawingMenu.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    }

                });

        final RelativeLayout drawingEditor = findViewById(R.id.drawing_editor);
        drawingEditor.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        // Same formula as in the confirm handler: editor height minus menu height
                        // minus 100.
                        drawingViewHeight = drawingEditor.getHeight() - drawingMenuHeight - 100;
                        drawingEditor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.activity_element_editor_action_done) {
            onSaveClick(null);
            return true;
        } else if (id == R.id.activity_element_editor_action_clear) {
            showClearDialog();
            return true;
        }
        // Unrecognised items are also reported as handled, so they are not passed on to the base
        // class.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap tempBitMap = null;

        // Any result other than RESULT_OK, including a cancelled picker, leaves the canvas
        // untouched. Request code 0 is the gallery and 1 is the camera.
        if (resultCode == RESULT_OK) {
            int rotation = 0;
            BitmapFactory.Options options;
            int outWidth, outHeight, max;
            double scale;
            ExifInterface ei;
            try {
                switch (requestCode) {
                    // Gallery
                    case 0:
                        if (data != null && data.getData() != null) {
                            options = new BitmapFactory.Options();
                            // A first, bounds-only decode reads the image size without allocating
                            // pixels. The stream is then closed, and a second stream is opened for
                            // the real decode because the first has been consumed.
                            options.inJustDecodeBounds = true;
                            InputStream boundsStream = getContentResolver().openInputStream(data.getData());
                            try {
                                BitmapFactory.decodeStream(boundsStream, null, options);
                            } finally {
                                IOUtils.closeQuietly(boundsStream);
                            }
                            // outWidth or outHeight is -1 when the bounds decode fails; returning
                            // here skips drawBitmapToCanvas entirely.
                            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                                return;
                            }

                            rotation = 0;
                            try {
                                // The EXIF orientation is read from the file path looked up
                                // through MediaStore. Any failure, such as no path or unreadable
                                // EXIF, is caught below and leaves rotation at 0.
                                ei = new ExifInterface(getRealPathFromUri(data.getData()));
                                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                switch (orientation) {
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        rotation = 90;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        rotation = 180;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        rotation = 270;
                                        break;
                                    default:
                                        rotation = 0;
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            outWidth = options.outWidth;
                            outHeight = options.outHeight;

                            // The longer side is brought down to 500 pixels. For a 2000x1500
                            // image, scale is 4.0 and inSampleSize is 4, giving 500x375. For
                            // 1200x900, scale is 2.4 and rounds to inSampleSize 2. The decoder may
                            // round the sample size down to a power of two, which is why the exact
                            // resize follows.
                            max = options.outWidth >= options.outHeight ? options.outWidth : options.outHeight;
                            scale = max <= 500 ? 1 : (double) max / 500;

                            options.inSampleSize = (int) Math.round(scale);
                            options.inJustDecodeBounds = false;
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            options.inDither = false;

                            InputStream imageStream = getContentResolver().openInputStream(data.getData());
                            Bitmap bitMap;
                            try {
                                bitMap = BitmapFactory.decodeStream(imageStream, null, options);
                            } finally {
                                IOUtils.closeQuietly(imageStream);
                            }
                            // The decoded bitmap is resized to exactly the original size divided
                            // by scale, whatever sample size the decoder used; 1200x900 at scale
                            // 2.4 becomes 500x375.
                            tempBitMap = Bitmap.createScaledBitmap(bitMap, (int) Math.round(outWidth * 1.0 / scale), (int) Math.round(outHeight * 1.0 / scale), true);

                            // Rotation is applied after scaling with a matrix, so a 90 or 270
                            // degree turn swaps width and height; 500x375 becomes 375x500.
                            if (rotation != 0) {
                                Matrix mtx = new Matrix();
                                mtx.postRotate(rotation);
                                tempBitMap = Bitmap.createBitmap(tempBitMap, 0, 0, tempBitMap.getWidth(), tempBitMap.getHeight(), mtx, true);
                            }
                        }
                        break;
                    // Camera
                    case 1:
                        // The camera writes to the file named in _currentPhotoPath, so it is
                        // decoded straight from disk. Its bounds check and sizing follow the same
                        // steps as the gallery branch.
                        String fullImagePath = _currentPhotoPath;
                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(fullImagePath, options);
                        if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                            return;
                        }
                        rotation = 0;
                        ei = null;

                        try {
                            // Only an IOException is caught here; when it occurs, rotation stays 0
                            // and the photo is drawn unrotated.
                            ei = new ExifInterface(new File(fullImagePath).getAbsolutePath());
                            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            switch (orientation) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    rotation = 90;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    rotation = 180;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    rotation = 270;
                                    break;
                                default:
                                    rotation = 0;
                                    break;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        outWidth = options.outWidth;
                        outHeight = options.outHeight;
                        max = options.outWidth >= options.outHeight ? options.outWidth : options.outHeight;
                        scale = max <= 500 ? 1 : (double) max / 500;

                        options.inSampleSize = (int) Math.round(scale);
                        options.inJustDecodeBounds = false;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        options.inDither = false;

                        Bitmap bitMap = BitmapFactory.decodeFile(fullImagePath, options);
                        tempBitMap = Bitmap.createScaledBitmap(bitMap, (int) Math.round(outWidth * 1.0 / scale), (int) Math.round(outHeight * 1.0 / scale), true);

                        if (rotation != 0) {
                            Matrix mtx = new Matrix();
                            mtx.postRotate(rotation);
                            tempBitMap = Bitmap.createBitmap(tempBitMap, 0, 0, tempBitMap.getWidth(), tempBitMap.getHeight(), mtx, true);
                        }
                        break;
                }
            } catch (OutOfMemoryError oome) {
                Util.displayToast(this, this.getResources().getString(R.string.msg_camera_insufficient_memory));
            } catch (FileNotFoundException ex) {

                ex.printStackTrace();
            }
            _drawingView.drawBitmapToCanvas(tempBitMap);
        }
    }

    private Uri createImageFileUri() {
        File storageDir = getFilesDir();
        // The file name comes from a timestamp down to the second, so two captures in the same
        // second produce the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "PNG_" + timeStamp + "_";
        File image = new File(storageDir + File.separator + imageFileName + ".png");

        // The path is stored before the URI is built, so onActivityResult can find the file.
        // FileProvider throws IllegalArgumentException when the file lies outside the provider's
        // configured paths, and both callers catch it.
        _currentPhotoPath = image.getAbsolutePath();
        return FileProvider.getUriForFile(this, Constants.PROVIDER_AUTHORITY, image);
    }

    private String getRealPathFromUri(Uri contentURI) {
        // Looks up the DATA column of the content URI and returns the value in its first row; the
        // cursor is closed in the finally block.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentURI, projection, null, null, null);
        String result;
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private void showClearDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by back or an outside touch, so the user must choose
        // clear or cancel.
        builder.setTitle(R.string.clear_draw_pad)
                .setCancelable(false)
                .setMessage(R.string.clear_drawing_confirm)
                .setPositiveButton(R.string.clear_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing resets the canvas, the recorded path list and the
                                // stroke history together, so no earlier stroke survives.
                                _drawingView.clean();
                                pathNode.clearList();
                                _drawingView.clearStrokes();
                            }
                        })
                .setNegativeButton(R.string.cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onSelectCamera() {
        final String[] PERMISSIONS_CAMERA = new String[]{Manifest.permission.CAMERA};
        // Without the camera permission, it is requested under code 5 and the capture is launched
        // later from onRequestPermissionsResult.
        boolean permissionToLaunchCamera = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (!permissionToLaunchCamera) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_CAMERA, 5);
        } else {
            try {
                Uri mImageUri = createImageFileUri();
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

                // Request code 1 routes the result to the camera branch of onActivityResult.
                // mIsTakingOrSelectingPicture is set only after startActivityForResult returns
                // without error.
                startActivityForResult(takePictureIntent, 1);

                mIsTakingOrSelectingPicture = true;
            } catch (IllegalArgumentException ex) {
                /**
                 * Prevent app crash while calling FileProvider.getUriForFile.
                 */
                Log.e("DrawingEditor", ex.getMessage());
            }
        }
    }

    @Override
    public void onSelectGallery() {
        //Validate Permission
        boolean permissionToLaunchGallery = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        // Without read access, PERMISSIONS is requested under code 4 and the gallery is opened
        // from onRequestPermissionsResult once it is granted.
        if (!permissionToLaunchGallery) {
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS,
                    4);
        } else {
            Intent loadImageIntent = new Intent(
                    Intent.ACTION_GET_CONTENT);
            loadImageIntent.setType("image/*");
            // An ACTION_GET_CONTENT picker limited to image types returns its result under code 0,
            // the gallery branch.
            startActivityForResult(loadImageIntent, 0);

            mIsTakingOrSelectingPicture = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes 4 and 5 match the requests made in onSelectGallery and onSelectCamera, and each
        // repeats that method's launch steps once permission is granted. An empty grant array is
        // treated as denial and shows a toast.
        switch (requestCode) {
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Launch the gallery
                    Intent loadImageIntent = new Intent(
                            Intent.ACTION_GET_CONTENT);
                    loadImageIntent.setType("image/*");
                    startActivityForResult(loadImageIntent, 0);

                    mIsTakingOrSelectingPicture = true;
                } else {
                    Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();
                }
                break;
            case 5: /*Camera Request*/
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Launch camera application
                    try {
                        // As in onSelectCamera, a FileProvider failure is logged and nothing is
                        // launched, so the picture flag stays false.
                        Uri mImageUri = createImageFileUri();
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

                        startActivityForResult(takePictureIntent, 1);

                        mIsTakingOrSelectingPicture = true;
                    } catch (IllegalArgumentException ex) {
                        /**
                         * Prevent app crash while calling FileProvider.getUriForFile.
                         */
                        Log.e("DrawingEditor", ex.getMessage());
                    }
                } else {
                    Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
