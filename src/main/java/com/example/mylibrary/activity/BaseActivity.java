/*
 * A base AppCompatActivity that places each subclass layout inside a shared shell layout with a
 * toolbar, and adds form-checking helpers and camera and gallery media requests. onCreate applies
 * the stored theme and colours, inflates activity_base, and binds body, toolbar, alert and
 * coordinator. The overridden setContentView and findViewById then work only inside body, so they
 * depend on onCreate having run first. Media methods set fileUri and mode and launch an intent;
 * onActivityResult routes the result by mode to the MediaActions or MediaError callbacks. fileUri
 * and mode are kept across recreation through the saved-state bundle, and permission results go to
 * an optional PermissionRquest.
 */
package com.example.mylibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.example.mylibrary.R;
import com.example.mylibrary.UI.Alert;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * <p> A classe BaseActivity é a base / superclasse / classe mãe de todas as Activities do App
 * (tanto as que possuem o NavigatioDrawer quanto as que não possuem).
 * Esta classe possuí os métodos de uso comum de cada atividade do aplicativo.</p>
 *
 */
public class BaseActivity extends AppCompatActivity {

    // Tag
    private static String TAG = "ERROR";
    // Activity status
    private int Theme = 0;
    /**
     * Set when the constructor is given a theme, so the framework's later setTheme call with the
     * manifest theme does not replace it.
     */
    private boolean temaDoConstrutor = false;
    /**
     * Zero means unset: onCreate then fills it from the theme's colorPrimary attribute and paints
     * the toolbar with it.
     */
    private int colorPrimary = 0;
    private int colorPrimaryDark = 0;
    /**
     * Set only by the two-colour constructor; it turns on status-bar colouring, and only on
     * Lollipop and above.
     */
    private boolean paint = false;
    // Media status: the pending media request, -1 when none is pending
    private int mode = -1;
    /**
     * Passed as EXTRA_VIDEO_QUALITY; the recordVideo overloads without a quality argument use
     * HIGH_QUALITY.
     */
    public int HIGH_QUALITY = 1;
    public int LOW_QUALITY = 0;
    // Layout elements
    private RelativeLayout body;
    /**
     * Bound in onCreate from the shell layout and made the support action bar; it is null before
     * onCreate.
     */
    protected Toolbar toolbar;
    protected Alert alert;
    protected CoordinatorLayout coordinator;
    // Uri
    private Uri fileUri;
    /**
     * Null means getOutputMediaFile makes a timestamp name. A caller's name serves only the next
     * output file.
     */
    private String fileName = null;
    // Request Codes
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    /**
     * These codes are only handed to startActivityForResult; onActivityResult does not compare
     * them and routes by mode instead.
     */
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;
    private static final int IMAGE_PICK_REQUEST_CODE = 300;
    private static final int REQ_CODE_PICK_VIDEO = 400;
    // Constantes de Mídia
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    // Media File
    private String MEDIA_DIRECTORY_NAME = "FX DROID";
    // Callbacks
    private MediaActions action;
    private MediaError errorAction;
    private PermissionRquest permissionRquest;

    /**
     * No stored theme or colours: onCreate keeps the manifest theme and takes colorPrimary from
     * it.
     */
    public BaseActivity() {
        super();
    }

    public BaseActivity(int theme) {
        super();
        // setTheme runs while temaDoConstrutor is still false, so the id is stored; the flag is
        // set only afterwards. Setting it first would make setTheme drop this theme.
        setTheme(theme);
        temaDoConstrutor = true;
    }

    /**
     * colorPrimaryDark colours the status bar and colorPrimary the toolbar. If colorPrimary is
     * given as 0, onCreate still replaces it with the theme's value.
     */
    public BaseActivity(int colorPrimary, int colorPrimaryDark) {
        super();
        setColorPrimary(colorPrimary);
        setColorPrimaryDark(colorPrimaryDark);
        paint = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be applied before super.onCreate and before the colorPrimary lookup
        // below, so that the lookup reads the chosen theme. super.setTheme is called because this
        // class's own setTheme only stores the id.
        if (Theme != 0)
            super.setTheme(Theme);

        // setStatusBarColor exists from Lollipop on, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets
        // the window draw the bar in that colour.
        if (paint && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(colorPrimaryDark);
        }

        // A caller's 0 cannot be told apart from unset, so a 0 passed in is also replaced by the
        // theme's colorPrimary.
        if (colorPrimary == 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            setColorPrimary(typedValue.data);
        }

        // super.setContentView is needed here: this class's override writes into body, which is
        // not yet bound.
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_base);

        alert = new Alert(this);
        // super.findViewById is used because the override below searches only inside body.
        body = (RelativeLayout) super.findViewById(R.id.body);
        toolbar = (Toolbar) super.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(colorPrimary);
        setSupportActionBar(toolbar);
        coordinator = (CoordinatorLayout) super.findViewById(R.id.coordinatorLayout);

    }

    @Override
    public void setContentView(int layoutResID) {
        // Each call replaces the previous content, so body holds one layout at a time. It is
        // inflated with no parent, so the layout_ attributes on the root element are not applied.
        body.removeAllViews();
        View view = getLayoutInflater().inflate(layoutResID, null);
        body.addView(view);

    }

    @Override
    public View findViewById(int id) {
        // Views of the shell, such as the toolbar, are outside body and are not found here. Call
        // this only after onCreate, because body is set there.
        return body.findViewById(id);
    }

    /**
     * Checks the EditTexts at any depth under body and stops at the first empty one. The caller
     * gets no result back; only an alert is shown.
     */
    public void setAllFieldsRequired() {
        EditText et = traverseEditTexts(body);
        if (et != null) {
            alert.simpleLongAlert("Preencha todos os campos!");
            et.requestFocus();
        }
    }

    /**
     * Text of length 0 counts as empty, and whitespace counts as filled. The alert names the field
     * by its hint with asterisks removed: a hint "Nome*" gives "Preencha o campo Nome!". A filled
     * field has its hint reset to grey, and the method returns true.
     */
    protected boolean isFilled(EditText et) {
        if (et.getText().toString().length() == 0) {
            et.setHintTextColor(Color.RED);
            et.requestFocus();
            String fieldName = et.getHint() == null ? "" : et.getHint().toString();
            alert.simpleLongAlert("Preencha o campo " + fieldName.replace("*", "") + "!");
            return false;
        } else {
            et.setHintTextColor(Color.GRAY);
            return true;
        }
    }

    /**
     * Position 0 is taken as the unselected placeholder. The alert uses the spinner's tag and is
     * skipped when the tag is null or ""; a tag that is set must be a String, because of the cast.
     */
    protected boolean isFilled(Spinner spn) {
        if (spn.getSelectedItemPosition() == 0) {
            spn.requestFocus();
            String fieldName = (String) spn.getTag();
            if (fieldName != null && !fieldName.equals(""))
                alert.simpleLongAlert("Preencha o campo " + fieldName + "!");
            return false;
        }
        return true;
    }

    /**
     * Same test as above, but the alert always shows, with msg as the field name.
     */
    protected boolean isFilled(Spinner spn, String msg) {

        if (spn.getSelectedItemPosition() == 0) {
            spn.requestFocus();
            alert.simpleLongAlert("Preencha o campo " + msg + "!");
            return false;
        } else {
            return true;
        }
    }

    /**
     * msg is shown exactly as given, without the "Preencha o campo" wrapping.
     */
    protected boolean isFilled(EditText et, String msg) {
        if (et.getText().toString().length() == 0) {
            et.setHintTextColor(Color.RED);
            et.requestFocus();
            alert.simpleLongAlert(msg);
            return false;
        } else {
            et.setHintTextColor(Color.GRAY);
            return true;
        }
    }

    /**
     * Depth-first in child order: it returns the first EditText with no text at any depth, or null
     * when none is empty. Example: body holding a LinearLayout with a filled field a and an empty
     * field b, followed by an empty field c, returns b.
     */
    private EditText traverseEditTexts(ViewGroup v) {
        EditText invalid = null;
        for (int i = 0; i < v.getChildCount(); i++) {
            EditText et;
            View child = v.getChildAt(i);
            if (child instanceof EditText) {
                et = (EditText) child;
                if (et.getText().length() == 0) {
                    return et;
                }
            } else if (child instanceof ViewGroup) {
                invalid = traverseEditTexts((ViewGroup) child);
                if (invalid != null) {
                    // Stops at the first empty field found in a nested group, so later siblings
                    // are not checked.
                    break;
                }
            }
        }
        return invalid;
    }

    /**
     * Returns true when no EditText under body is empty. Otherwise only the first empty one is
     * marked through isFilled, with a red hint, focus and an alert, and the method returns false.
     */
    protected boolean validateFields() {
        EditText et = traverseEditTexts(body);

        if (et != null) {
            isFilled(et);
        }
        return et == null;
    }

    /**
     * Only stores the id; onCreate applies it. A call made after onCreate has no visible effect,
     * and a theme given to the constructor is kept.
     */
    @Override
    public void setTheme(int resid) {
        if (!temaDoConstrutor)
            this.Theme = resid;
    }

    /**
     * Read only in onCreate, so a call made after onCreate does not recolour the toolbar; the same
     * holds for setColorPrimaryDark.
     */
    public void setColorPrimary(int colorPrimary) {
        this.colorPrimary = colorPrimary;
    }

    public void setColorPrimaryDark(int colorPrimaryDark) {
        this.colorPrimaryDark = colorPrimaryDark;
    }

    private boolean isDeviceSupportCamera() {
        if (getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * fileUri is set before the launch because the camera app writes to it, and onActivityResult
     * passes that same Uri to OnPhotoTaken. mode is set after startActivityForResult, which still
     * comes before the result arrives.
     */
    protected void takePicture() {
        if (isDeviceSupportCamera()) {
            // create new Intent
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
        } else {
            alert.simpleLongAlert(getString(R.string.sem_camera));
        }
        mode = 0;
    }

    /**
     * The name is stored without an extension and is used once by getOutputMediaFile, which adds
     * ".jpg". For example, "perfil" gives FX DROID/perfil.jpg under Pictures. The name is stored
     * only when a camera is present.
     */
    protected void takePicture(String fileName) {
        if (isDeviceSupportCamera()) {
            this.fileName = fileName;
            // create new Intent
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
        } else {
            alert.simpleLongAlert(getString(R.string.sem_camera));
        }
        mode = 0;
    }

    /**
     * The caller's requestCode is passed through to the MediaActions callback; routing still
     * depends on mode.
     */
    protected void takePicture(int requestCode) {
        if (isDeviceSupportCamera()) {
            // create new Intent
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, requestCode);
        } else {
            alert.simpleLongAlert(getString(R.string.sem_camera));
        }
        mode = 0;
    }

    protected void takePicture(String fileName, int requestCode) {
        if (isDeviceSupportCamera()) {
            this.fileName = fileName;
            // create new Intent
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, requestCode);
        } else {
            alert.simpleLongAlert(getString(R.string.sem_camera));
        }
        mode = 0;
    }

    /**
     * This overload sets mode and launches without the camera check that the others perform.
     */
    protected void recordVideo(int qualitylevel) {
        mode = 1;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // create a file to save the video
        fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
        // set video quality
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, qualitylevel);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the video file name
        // start the video capture Intent
        startActivityForResult(intent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE);
    }

    protected void recordVideo() {
        if (isDeviceSupportCamera()) {
            mode = 1;
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // create a file to save the video
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
            // set video quality
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, HIGH_QUALITY);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the video file name
            // start the video capture Intent
            startActivityForResult(intent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE);
        } else {
            alert.simpleLongAlert(getString(R.string.sem_camera));
        }
    }

    protected void recordVideo(String fileName) {
        if (isDeviceSupportCamera()) {
            mode = 1;
            this.fileName = fileName;
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // create a file to save the video
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
            // set video quality
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, HIGH_QUALITY);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the video file name
            // start the video capture Intent
            startActivityForResult(intent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE);
        } else {
            alert.simpleLongAlert(getString(R.string.sem_camera));
        }
    }

    protected void recordVideo(int qualitylevel, int requestCode) {
        if (isDeviceSupportCamera()) {
            mode = 1;
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // create a file to save the video
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
            // set video quality
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, qualitylevel);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the video file name
            // start the video capture Intent
            startActivityForResult(intent, requestCode);
        } else {
            alert.simpleLongAlert(getString(R.string.sem_camera));
        }
    }

    /**
     * DurationLimit goes into EXTRA_DURATION_LIMIT, which MediaStore defines in seconds.
     */
    protected void recordVideo(int qualitylevel, int requestCode, int DurationLimit)

    {
        if (isDeviceSupportCamera()) {
            mode = 1;
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // create a file to save the video
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
            // set video quality
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, qualitylevel);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the video file name
            // Duration
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, DurationLimit);
            // start the video capture Intent
            startActivityForResult(intent, requestCode);
        } else {
            alert.simpleLongAlert(getString(R.string.sem_camera));
        }
    }

    /**
     * setType clears the data Uri given to the Intent constructor, so the picker is chosen by
     * ACTION_PICK and the MIME type alone. fileUri is prepared but not sent; onActivityResult uses
     * it only when the picker returns no Uri.
     */
    public void pickImage() {
        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(photoPickerIntent, IMAGE_PICK_REQUEST_CODE);
        mode = 2;
    }

    public void pickImage(int requestCode) {
        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(photoPickerIntent, requestCode);
        mode = 2;
    }

    /**
     * "crop", "aspectX", "aspectY" and "output" are plain string keys, not MediaStore constants,
     * and are read only by pickers that support them. For example, 16 and 9 ask for a 16:9 crop
     * written to fileUri.
     */
    public void pickCropImage(int requestCode, int aspectX, int aspectY) {
        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra("crop", "true");
        photoPickerIntent.putExtra("aspectX", aspectX);
        photoPickerIntent.putExtra("aspectY", aspectY);
        photoPickerIntent.putExtra("output", fileUri);
        photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(photoPickerIntent, requestCode);
        mode = 2;
    }

    /**
     * Same as the overload above, with a fixed 1:1 square crop.
     */
    public void pickCropImage(int requestCode) {
        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra("crop", "true");
        photoPickerIntent.putExtra("aspectX", 1);
        photoPickerIntent.putExtra("aspectY", 1);
        photoPickerIntent.putExtra("output", fileUri);
        photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(photoPickerIntent, requestCode);
        mode = 2;
    }

    /**
     * No fileUri is prepared here, so onActivityResult passes the picker's returned Uri to
     * OnVideoPicked.
     */
    public void pickVideo() {

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("video/*");
        startActivityForResult(photoPickerIntent, REQ_CODE_PICK_VIDEO);
        mode = 3;
    }

    /**
     * Returning image / video, or null when the media directory cannot be created
     */
    public Uri getOutputMediaFileUri(int type) {
        File mediaFile = getOutputMediaFile(type);
        return mediaFile == null ? null : Uri.fromFile(mediaFile);
    }

    /**
     * returning image / video
     */
    private File getOutputMediaFile(int type) {
        // External sdcard location
        File mediaFile = null;
        // For example, with the default name this resolves to Pictures/FX DROID on public external
        // storage.
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                getMEDIA_DIRECTORY_NAME());

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "Oops! Failed create "
                        + getMEDIA_DIRECTORY_NAME() + " directory");
                // This early return leaves fileName as it is, so a name set by the caller carries
                // over to the next call.
                return null;
            }
        }

        // Create a media file name

        if (fileName == null) {
            // When no name was given, the prefix plus a yyyyMMdd_HHmmss stamp is used, so two
            // files of the same type created in the same second get the same name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.getDefault()).format(new Date());
            switch (type) {
                case MEDIA_TYPE_IMAGE:
                    fileName = "IMG_" + timeStamp;
                    break;
                case MEDIA_TYPE_VIDEO:
                    fileName = "VID_" + timeStamp;
                    break;
                default:
                    fileName = timeStamp;
                    break;
            }

        }

        // Images get ".jpg" and videos ".mp4"; for any other type mediaFile stays null.
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + fileName + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + fileName + ".mp4");
        }
        // Clearing the name here makes a caller's name apply to a single file only.
        fileName = null;

        return mediaFile;
    }

    public String getMEDIA_DIRECTORY_NAME() {
        return MEDIA_DIRECTORY_NAME;
    }

    public void setMEDIA_DIRECTORY_NAME(String mEDIA_DIRECTORY_NAME) {
        MEDIA_DIRECTORY_NAME = mEDIA_DIRECTORY_NAME;
    }

    /**
     * Looks up the MediaStore DATA column for the Uri and reads the first row. When the resolver
     * returns no cursor, the Uri's own path is used; a null Uri gives null.
     */
    public String getPathFromUri(Uri contentUri) {
        String path = null;
        if (contentUri != null) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(contentUri, proj, null,
                    null, null);
            if (cursor != null) {
                try {
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    path = cursor.getString(column_index);
                } finally {
                    cursor.close();
                }
            } else {
                path = contentUri.getPath();
            }
        }
        return path;
    }

    // Save URI
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The camera or picker may cause this activity to be recreated; saving fileUri and mode
        // lets onActivityResult still find the output file and the pending request afterwards.
        super.onSaveInstanceState(outState);
        // save file url in bundle
        outState.putParcelable("file_uri", fileUri);
        outState.putInt("mode", mode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // get the file url
        fileUri = savedInstanceState.getParcelable("file_uri");
        // The default of -1 means no media request is pending, so a bundle without "mode" routes
        // no result.
        mode = savedInstanceState.getInt("mode", -1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are routed by the pending media request's mode, not by requestCode; a result
        // with no media request pending is left to super. requestCode is only handed on to the
        // callback.
        int modo = mode;
        // Cleared before dispatch, so a later result that comes without a new media request is not
        // routed to a media callback.
        mode = -1;
        if (modo == 0) {
            // Only RESULT_OK calls MediaActions; a cancel just logs, and any other result code
            // calls the matching MediaError method.
            if (resultCode == Activity.RESULT_OK) {
                // Successfully captured the image
                action.OnPhotoTaken(fileUri, requestCode);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d("Status => ", "canceled");
            } else {
                Log.d("Status => ", "failed");
                errorAction.OnPhotoError();
            }
        } else if (modo == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Successfully recorded the video
                action.OnVideoRecorded(fileUri, requestCode);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d("Status => ", "canceled");
            } else {
                errorAction.OnVideoError();
                Log.d("Status => ", "failed");
            }
        } else if (modo == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // Successfully picked the image. A crop picker may write to the requested fileUri and
                // return no Uri.

                action.OnPhotoPicked(data != null && data.getData() != null ? data.getData() : fileUri,
                        requestCode);

            } else if (resultCode == Activity.RESULT_CANCELED) {

                Log.d("Status => ", "canceled");
            } else {
                Log.d("Status => ", "failed");
                errorAction.OnPhotoPicked();

            }
        } else if (modo == 3) {
            if (resultCode == Activity.RESULT_OK) {
                // Successfully picked the video

                action.OnVideoPicked(data.getData(), requestCode);

            } else if (resultCode == Activity.RESULT_CANCELED) {

                Log.d("Status => ", "canceled");

            } else {

                Log.d("Status => ", "failed");
                errorAction.OnVideoPicked();

            }
        }
    }

    /**
     * Success callbacks from onActivityResult. uriFile is fileUri for capture; for picking, it is
     * the Uri the picker returned.
     */
    public interface MediaActions {
        void OnVideoRecorded(Uri uriFile, int requestCode);

        void OnPhotoTaken(Uri uriFile, int requestCode);

        void OnPhotoPicked(Uri uriFile, int requestCode);

        void OnVideoPicked(Uri uriFile, int requestCode);

    }

    public void setMediaAction(MediaActions action) {
        this.action = action;
    }

    /**
     * Called for result codes other than RESULT_OK and RESULT_CANCELED; its OnPhotoPicked and
     * OnVideoPicked methods report failed picks.
     */
    public interface MediaError {
        void OnPhotoError();

        void OnPhotoPicked();

        void OnVideoError();

        void OnVideoPicked();

    }

    public void setErrorAction(MediaError errorAction) {
        this.errorAction = errorAction;
    }

    public interface PermissionRquest {
        void onResult(int requestCode, String[] permissions, int[] grantResults);

        void onError();

    }

    public void setPermissionRquest(PermissionRquest permissionRquest) {
        this.permissionRquest = permissionRquest;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // onError runs only when onResult throws. With no permissionRquest set, only super (and
        // the fragment that asked) gets the result.
        if (permissionRquest == null)
            return;
        try {
            permissionRquest.onResult(requestCode, permissions, grantResults);
        } catch (Exception e) {
            e.printStackTrace();
            permissionRquest.onError();
        }

    }

}
