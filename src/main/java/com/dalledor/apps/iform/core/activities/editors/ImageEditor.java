/*
 * Lets the user attach one image to a form element, taken with the camera or picked from the
 * gallery, and keeps it as a downscaled, upright bitmap plus its file path. showAlertDialog
 * chooses the source from the element's reference ID. onSelectCamera and onSelectGallery ask for
 * any missing permissions, and onRequestPermissionsResult picks the flow up again once they are
 * granted. onActivityResult decodes the chosen file, shows it and wraps it in a ZCBitmap. The
 * shared _currentPhotoPath must be set by one of the two file-creating helpers before a result
 * arrives, and onSaveClick later returns it to the caller.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.dialogFragments.ImageChooserDialogFragment;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Also receives the chooser dialog's callbacks. onSelectCamera and onSelectGallery are the two
 * choices, and showAlertDialog calls them directly when only one source is allowed.
 */
public class ImageEditor extends EditorBase implements ImageChooserDialogFragment.ImageChoiceHandler {
    private ImageView _imageView;
    /**
     * Set to true right after a camera or picker activity is launched. onResume uses it once to
     * clear the application's background flag and then resets it.
     */
    private boolean mIsTakingOrSelectingPicture;
    protected Handler _handler;
    /**
     * Absolute path of the file holding the current image, null until a source is chosen. For the
     * camera it is in the app files dir, for a gallery pick in public Pictures. Read when decoding
     * a result, when copying after permission request 3, and on save.
     */
    protected String _currentPhotoPath;
    private boolean mPickImage;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_image;
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        this._handler = new Handler(); //UI thread handler
        _imageView = (ImageView) findViewById(R.id.image); //save this as it's the only view we need
        _imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog();
            }
        });
        //set the data object, there should be an image in it
        if (_dataObject instanceof ZCBitmap) {
            // Both Glide caches are skipped, so the view shows the file's current contents rather
            // than an earlier decode of the same path.
            Glide.with(this)
                    .load(new File(((ZCBitmap) _dataObject).getPhotoPath()))
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(_imageView);
        } else if (_dataObject instanceof Bitmap) {
            _imageView.setImageBitmap((Bitmap) _dataObject);
        } else {
            showAlertDialog();
        }
    }

    /**
     * Shows alert dialog to pick the source of the image - Gallery/camera
     */
    private void showAlertDialog() {
        // Each sentinel value disables one source. Because one string can match only one sentinel,
        // at most one source is ever disabled, and a null or other value leaves both enabled.
        String referenceId1 = _element.getReferenceId1();

        boolean captureEnabled = !"CAMERA_DISABLED".equals(referenceId1) ;
        boolean galleryEnabled = !"PHOTO_LIBRARY_DISABLED".equals(referenceId1);

        // With just one source allowed, the dialog is skipped and that source's handler runs
        // directly.
        if(!captureEnabled){
            onSelectGallery();
        }else if(!galleryEnabled){
            onSelectCamera();
        }else{
            FragmentManager fm = getSupportFragmentManager();
            ImageChooserDialogFragment imageChooserDialogFragment = new ImageChooserDialogFragment();
            imageChooserDialogFragment.show(fm, "tag_image_chooser");
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); //do nothing here
    }

    /**
     * Nothing is copied from the views here, because onActivityResult already replaces _dataObject
     * with the new ZCBitmap.
     */
    @Override
    protected void saveToDataObject() {
        //do nothing here
    }

    @Override
    protected void onResume() {
        // The flag is cleared before super.onResume, so the base resume sees a return from the
        // camera or picker as not coming back from background. Later resumes are then handled
        // normally again.
        if (mIsTakingOrSelectingPicture) {
            EMApplication.getInstance().mWasInBackground = false;
        }
        super.onResume();
        mIsTakingOrSelectingPicture = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); //call superclass
        // A cancelled or failed pick returns here, leaving the view and _dataObject as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        Bitmap bitmap = null;
        ExifInterface exifInterface = null;
        switch (requestCode) {
            // Request code 0 is the ACTION_GET_CONTENT launch made from onSelectGallery or from
            // permission result 4.
            case 0: //picture from gallery
                try {
                    mPickImage = true;
                    if (imageReturnedIntent == null) {
                        return;
                    }

                    Uri imageUri = imageReturnedIntent.getData();

                    //open an input stream and copy the contents of the image selected in Photo Library
                    InputStream inputStream = getContentResolver().openInputStream(imageUri);
                    File photoFile = createImageFileForGallerySelection();
                    copyToFile(inputStream, photoFile);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels,
                    // which is what the scale calculation needs.
                    options.inJustDecodeBounds = true;

                    //read only the image bounds
                    BitmapFactory.decodeFile(_currentPhotoPath, options);

                    // BitmapFactory sets the sizes to -1 when the file cannot be decoded, so a
                    // non-image stops here with nothing shown.
                    if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                        return;
                    }
                    exifInterface = new ExifInterface(_currentPhotoPath);
                    printExifData(exifInterface);

                    // Only the three rotation values map to an angle. Normal, undefined and
                    // mirrored orientations leave the angle at 0.
                    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int angle = 0;

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            angle = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            angle = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            angle = 270;
                            break;
                    }

                    // The size preference is stored as a string index. The default "1" maps to 500
                    // px in getImageResolution.
                    int selectedSize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("imageSize", "1"));
                    int widthPixels = options.outWidth;
                    int heightPixels = options.outHeight;
                    int expectedWidth = getImageResolution(selectedSize);
                    int maxPixels = (options.outWidth >= options.outHeight) ? options.outWidth : options.outHeight;
                    // Example: a 4000x3000 photo at index 1 gives expectedWidth 500, maxPixels
                    // 4000 and scale 8.0. An image whose longest side is at most the target keeps
                    // scale 1.0 and its full size.
                    double scale = (maxPixels <= expectedWidth ? 1.0 : (double) maxPixels / expectedWidth);
                    // The decoder rounds inSampleSize down to a power of two. For example, a 3000
                    // px side with a 1000 px target gives 3, which decodes at a factor of 2 to
                    // 1500 px. createScaledBitmap then brings it to the exact size.
                    options.inSampleSize = (int) Math.round(scale);
                    options.inJustDecodeBounds = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inDither = false;
                    Bitmap decodedBitmap = BitmapFactory.decodeFile(_currentPhotoPath, options);
                    widthPixels = (int) Math.round(widthPixels / scale);
                    heightPixels = (int) Math.round(heightPixels / scale);
                    // The target size comes from the original dimensions divided by scale, not
                    // from the decoded size. So 4000x3000 at scale 8.0 always ends up 500x375.
                    bitmap = Bitmap.createScaledBitmap(decodedBitmap, widthPixels, heightPixels, true);

                    //rotate
                    if (angle != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(angle);
                        // Rotation is applied after scaling, so the matrix works on the small
                        // bitmap. At 90 or 270 degrees, width and height swap.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    return;
                }
                catch (OutOfMemoryError error) {
                    //a scaled bitmap that could not be rotated is kept
                    Util.displayToast(this, getResources().getString(R.string.msg_camera_insufficient_memory));
                }
                // After an OutOfMemoryError, control still reaches the view and data-object
                // updates below. bitmap is then null if the decode or scale step failed.
                break;

            // Request code 1: the camera app wrote its picture to _currentPhotoPath through the
            // EXTRA_OUTPUT URI set up in createImageFileUri.
            case 1: //picture from camera
                try {
                    String path = _currentPhotoPath;
                    BitmapFactory.Options options = new BitmapFactory.Options();//the factory
                    options.inJustDecodeBounds = true;//here we say get me the bounds of the image NOT the image itself
                    BitmapFactory.decodeFile(path, options); //read only the image bounds
                    // If the camera wrote nothing decodable at the path, the method returns before
                    // any EXIF work.
                    if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                        return;
                    }

                    File imageFile = new File(path);
                    //Handle camera rotation
                    int cameraRotation = 0;
                    // EXIF failures are only logged. Decoding continues with whatever rotation was
                    // read, 0 if none.
                    try {
                        exifInterface = new ExifInterface(_currentPhotoPath);
                        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        ZLog.d("Quinlan", "image orientation from image taken = " + orientation);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                cameraRotation = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                cameraRotation = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                cameraRotation = 270;
                                break;
                        }

                        // Metadata is added only to photos that have no latitude yet. Model and
                        // make are always written in that case. The GPS and time tags are added
                        // only when location is on and a fix exists. saveAttributes rewrites the
                        // file in place.
                        if(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE) == null) {
                            if (isLocationEnabled(getApplicationContext())) {
                                Location location = LocationHelper.getInstance().getLocation();
                                // A US locale keeps the digits ASCII in the colon-separated EXIF
                                // date format.
                                SimpleDateFormat locSdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                                if (location != null){
                                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, formatGeoData(location.getLatitude()));
                                    // EXIF stores unsigned coordinates, so the sign goes into the
                                    // hemisphere letter and formatGeoData takes the absolute
                                    // value.
                                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, (location.getLatitude() < 0d)? "S" : "N");
                                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, formatGeoData(location.getLongitude()));
                                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, (location.getLongitude() < 0d)? "W": "E");
                                    // The DateTime tag receives the time of the location fix, not
                                    // the time of capture.
                                    exifInterface.setAttribute(ExifInterface.TAG_DATETIME, locSdf.format(location.getTime()));
                                }
                            }
                            exifInterface.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
                            exifInterface.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
                            exifInterface.saveAttributes();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

                    boolean copyImage = sharedPreferences.getBoolean("saveImageCopy", false);
                    int selectedSize = Integer.parseInt(sharedPreferences.getString("imageSize", "1"));

                    // The public copy is made now if write permission is held. Otherwise request
                    // code 3 is sent, and onRequestPermissionsResult copies the file later from
                    // _currentPhotoPath while decoding here goes on.
                    if (copyImage) {
                            //save a copy of image in the public pictures folder
                            boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED);
                            if (!hasPermission) {
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        3);
                            } else {
                                //have permissions; copy image
                                copyImageFile(imageFile);
                            }
                    }

                    // This uses the same downscaling as the gallery path, applied to the bounds
                    // read before the EXIF rewrite.
                    int widthPixels = options.outWidth;
                    int heightPixels = options.outHeight;
                    int expectedWidth = getImageResolution(selectedSize);
                    int maxPixels = (options.outWidth >= options.outHeight) ? options.outWidth : options.outHeight;
                    double scale = ((maxPixels <= expectedWidth) ? 1.0 : (double) maxPixels / expectedWidth);
                    options.inSampleSize = (int) Math.round(scale);
                    options.inJustDecodeBounds = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inDither = false;
                    Bitmap decodedBitmap = BitmapFactory.decodeFile(path, options);

                    widthPixels = (int) Math.round(widthPixels / scale);
                    heightPixels = (int) Math.round(heightPixels / scale);
                    bitmap = Bitmap.createScaledBitmap(decodedBitmap, widthPixels, heightPixels, true);

                    //Handle rotation
                    if (cameraRotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(cameraRotation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                } catch (OutOfMemoryError e) {
                    //a scaled bitmap that could not be rotated is kept
                    Util.displayToast(this, getResources().getString(R.string.msg_camera_insufficient_memory));
                }
                break;
        }

        // Orientation is set to normal because the pixels are already rotated. This change lives
        // only on the object passed to ZCBitmap, since no saveAttributes follows here.
        if (exifInterface != null) {
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        }

        // The view loads from the file itself rather than from the scaled bitmap, with Glide's
        // default caching.
        Glide.with(this)
                .load(new File(_currentPhotoPath))
                .fitCenter()
                .into(_imageView);

        //load data object
        _dataObject = new ZCBitmap(bitmap, exifInterface, _currentPhotoPath);
    }

    /**
     * Given the position in the picker this function looks up the appropriate size and returns it
     *
     * @param selectedSize the selected index of the array
     * @return      the image size in pixels for the given index
     */
    private int getImageResolution(int selectedSize) {
        // Index 3, any negative index and anything above 4 fall through to the
        // extra_large_image_size resource value.
        int expectedWidth;
        if (selectedSize == 0) {
            expectedWidth = 250;
        } else if (selectedSize == 1) {
            expectedWidth = 500;
        } else if (selectedSize == 2) {
            expectedWidth = 1000;
        } else if (selectedSize == 4) {
            expectedWidth = 1500;
        } else {
            expectedWidth = getResources().getInteger(R.integer.extra_large_image_size);
        }
        return expectedWidth;
    }

    private void copyImageFile(File imageFile) {
        try {
            // Copies to public Pictures under the same file name, so an existing file with that
            // name is overwritten. mkdir creates only the last folder level.
            File publicFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if(!publicFolder.exists()){
                publicFolder.mkdir();
            }
            File newPhotoFile = new File(publicFolder,imageFile.getName());
            copyToFile(new FileInputStream(imageFile), newPhotoFile);
        } catch (FileNotFoundException e) {
            Log.e("ImageEditor", e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ImageEditor", e.getMessage());
            e.printStackTrace();
        }
    }

    /** Copies the stream into the file and closes both. */
    private static void copyToFile(InputStream inputStream, File file) throws IOException {
        // Try-with-resources closes both streams even when the copy throws. An existing target
        // file is truncated first.
        try (InputStream in = inputStream; OutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(in, out);
        }
    }

    private boolean allGranted(int[] grantResults) {
        // The system returns an empty array when a request is interrupted, and that counts as not
        // granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes match the requests made elsewhere: 3 for the delayed copy, 4 from
        // onSelectGallery and 5 from onSelectCamera.
        switch (requestCode) {
            case 3: { //write permission for copying the image
                if (allGranted(grantResults)) {
                    // This is the camera file recorded before request 3 was sent from
                    // onActivityResult.
                    File imageFile = new File(_currentPhotoPath);
                    copyImageFile(imageFile);
                } else {
                    Toast.makeText(this, R.string.permissions_denied_for_save, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 4: { //read/write permissions for the gallery
                if (allGranted(grantResults)) {
                    // Repeats the launch in onSelectGallery now that both storage permissions are
                    // held.
                    Intent getPic = new Intent(Intent.ACTION_GET_CONTENT);
                    getPic.setType("image/*");
                    startActivityForResult(getPic, 0);
                    mIsTakingOrSelectingPicture = true;
                } else {
                    Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // This is the last case, so no break is needed.
            case 5: //camera capture permissions
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                boolean copyImage = sharedPreferences.getBoolean("saveImageCopy", false);
                if (copyImage) {
                    // With saving a copy turned on, the result is acted on only when it has
                    // at least one entry and every entry is granted.
                    if (grantResults.length > 0) {
                        if (allGranted(grantResults)) {
                            try {
                                // FileProvider throws IllegalArgumentException when the file lies
                                // outside its configured paths. The camera is then not started and
                                // only a log entry is made.
                                Uri photoUri = createImageFileUri();
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                startActivityForResult(takePictureIntent, 1);
                                mIsTakingOrSelectingPicture = true;
                            } catch (IllegalArgumentException e) {
                                Log.e("ImageEditor", e.getMessage());
                            }
                        } else {
                            Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // With copying off, an empty result fails allGranted and shows the denial
                    // toast. The copy-on branch above stays silent instead.
                    if (allGranted(grantResults)) {
                        try {
                            Uri photoUri = createImageFileUri();
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                            startActivityForResult(takePictureIntent, 1);
                            mIsTakingOrSelectingPicture = true;
                        } catch (IllegalArgumentException e) {
                            Log.e("ImageEditor", e.getMessage());
                        }
                    } else {
                        Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();
                    }
                }
        }
    }

    /**
     * Only the path is recorded here; the camera app creates the file through the FileProvider
     * URI, which grants it write access. Names are unique only to the second, so two calls in the
     * same second share a path.
     */
    private Uri createImageFileUri() {
        File storageDir = getFilesDir();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "PNG_" + timeStamp + "_";
        File file = new File(storageDir + File.separator + imageFileName + ".png");
        _currentPhotoPath = file.getAbsolutePath();
        return FileProvider.getUriForFile(this, Constants.PROVIDER_AUTHORITY, file);
    }

    /**
     * mkdirs ensures public Pictures exists. The file itself is created when copyToFile writes
     * into it.
     */
    private File createImageFileForGallerySelection() {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "PNG_" + timeStamp + "_";
        storageDir.mkdirs();
        File file = new File(storageDir + File.separator + imageFileName + ".png");
        _currentPhotoPath = file.getAbsolutePath();
        return file;
    }

    /**
     * Logs each listed tag that has a value, to show what metadata a picked image carries.
     */
    private void printExifData(ExifInterface exifInterface) {
        String [] allTags = {ExifInterface.TAG_APERTURE, ExifInterface.TAG_DATETIME, ExifInterface.TAG_EXPOSURE_TIME,
                ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_GPS_ALTITUDE,
                ExifInterface.TAG_GPS_ALTITUDE_REF,ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_LATITUDE,
                ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
                ExifInterface.TAG_GPS_PROCESSING_METHOD, ExifInterface.TAG_GPS_TIMESTAMP,
                ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_ISO_SPEED_RATINGS,
                ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_WHITE_BALANCE};

        if (exifInterface != null) {
            for (String allTag : allTags) {
                String data = exifInterface.getAttribute(allTag);
                if(data != null){
                    ZLog.d("ImageEditor", "image meta data tags = " + allTag + " data = " + data);
                }
            }
        }
    }

    private String formatGeoData(Double geoData){
        // Location.convert gives "degrees:minutes:seconds". For example, 37.7749 becomes
        // "37:46:29.64" and is returned as "37/1,46/1,29/1", since the fraction after a dot is
        // dropped.
        String location = Location.convert(Math.abs(geoData), Location.FORMAT_SECONDS);
        // the seconds part may use a comma as decimal separator, so it is replaced by a dot
        String[] t = location.split(":");
        String[] s = t[2].split("\\.");
        // Where the locale writes "29,64", no dot is found, so s[0] is the whole seconds text and
        // the comma then becomes a dot.
        String seconds = (s.length == 0) ? t[2] : s[0];
        seconds = seconds.replace(',', '.');
        return t[0] + "/1," + t[1] + "/1," + seconds + "/1";
    }

    private boolean isLocationEnabled(Context context) {
        // From KitKat on, the location mode setting is read. If it is missing, the mode stays OFF
        // and the result is false. Older versions count location as on when any provider is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    @Override
    public void onSelectCamera() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean copyImage = sharedPreferences.getBoolean("saveImageCopy", false);
        String[] permissions;
        // Write permission is asked for together with the camera when a public copy will be saved,
        // so onActivityResult can usually copy without a second prompt.
        if (copyImage) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.CAMERA};
        }
        // Only the permissions still missing are requested, all under code 5. When none are
        // missing, the camera starts at once.
        ArrayList<String> permissionsNeeded = Util.checkPermissions(permissions, this);
        if (permissionsNeeded.size() > 0) {
            String[] array = new String[permissionsNeeded.size()];
            array = permissionsNeeded.toArray(array);
            ActivityCompat.requestPermissions(this, array, 5);
        } else {
            try {
                Uri photoUri = createImageFileUri();
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePictureIntent, 1);
                mIsTakingOrSelectingPicture = true; //tell in onResume we are only picking an image
            } catch (IllegalArgumentException e) {
                Log.e("ImageEditor", e.getMessage());
            }
        }
    }

    @Override
    public void onSelectGallery() {
        // Both storage permissions are needed because a picked image is copied into public
        // Pictures before it is decoded.
        ArrayList<String> permissionsNeeded = Util.checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, this);
        if (permissionsNeeded.size() > 0) {
            String[] array = new String[permissionsNeeded.size()];
            array = permissionsNeeded.toArray(array);
            ActivityCompat.requestPermissions(this, array, 4);
        } else {
            Intent getPic = new Intent(Intent.ACTION_GET_CONTENT);
            getPic.setType("image/*");
            startActivityForResult(getPic, 0);
            mIsTakingOrSelectingPicture = true; //tell in onResume we are only picking an image
        }
    }

    @Override
    public void onSaveClick(View view) {
        // Result code 284 carries the photo path only once an image file has been chosen. It is
        // set before the base save runs.
        if (_currentPhotoPath != null) {
            Intent intent = new Intent();
            intent.putExtra("photoPath", _currentPhotoPath);
            setResult(284, intent);
        }
        super.onSaveClick(view);
    }
}
