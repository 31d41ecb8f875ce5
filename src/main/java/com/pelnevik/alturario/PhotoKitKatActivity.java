/*
 * Shows a live camera preview beneath text labels for river height, temperature and the current
 * date, takes a photo, and shares a snapshot of the labelled view. onResume opens the camera and
 * adds a CameraPreview to the frame, and onPause stops it, releases it and removes that preview,
 * so the two calls work as a pair. The shutter button uses mCameraPreview as a toggle: while it is
 * true a click takes a picture, and while it is false a click restarts the preview. The picture
 * callback saves the JPEG to a timestamped file under the public Pictures folder and shows a
 * downsampled, rotated copy along with the share button. Sharing copies mGrabView into a bitmap,
 * hands it with mFile to Ui.getImageUri and offers mFile through a chooser; onActivityResult then
 * hides the progress bar.
 */
package com.pelnevik.alturario;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.pelnevik.alturario.util.Ui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoKitKatActivity extends AppCompatActivity {
    /**
     * Extra keys that onCreate reads back to fill the height and temperature labels.
     */
    static final String ALTURA_PHOTO_KEY = "photo.altura";
    static final String TEMP_PHOTO_KEY = "photo.temperatura";

    static final String TAG = "PHOTO";

    private Camera mCamera;
    private CameraPreview mPreview;
    private FrameLayout mFramePreview;
    private TextView mAlturaView;
    private TextView mTempView;
    private TextView mFechaView;
    private ImageView mCaptureImageView;
    private ImageView mShotImageView;
    private Button mShareButton;
    private RelativeLayout mGrabView;
    private File mFile;
    private TextView mTituloView;
    private File mLastPicture;
    private ProgressBar mProgressBar;
    /**
     * Contrast step in the range 0..3, advanced cyclically by onContrastButtonClick; it starts at
     * 0, so the first tap selects step 1.
     */
    private int _contrast = 0;
    private Boolean mCameraPreview;  // camara encuadrando, false se tomo foto
    /**
     * Created on the first shutter callback and released in onDestroy.
     */
    private MediaActionSound mSound;

    /** Create a Intent with the arguments supplied these will be passed to the PhotoKitKatActivity when started. **/
    public static Intent getIntent(Context context, String altura, String temperatura) {
        // Overloads the Activity's no-argument getIntent(); onCreate calls that one to read these
        // two extras back.
        Intent intent = new Intent(context, PhotoKitKatActivity.class);
        intent.putExtra(ALTURA_PHOTO_KEY, altura);
        intent.putExtra(TEMP_PHOTO_KEY, temperatura);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        // One fixed name in the app's external files dir, so every share uses the same path.
        mFile = new File(getExternalFilesDir(null), "foto-alturadelriokk.jpg");
        mTituloView = (TextView) findViewById(R.id.titleTextView);
        mAlturaView = (TextView) findViewById(R.id.alturaTextView);
        mFechaView = (TextView) findViewById(R.id.dateTextView);
        mTempView = (TextView) findViewById(R.id.tempTextView);
        mCaptureImageView = (ImageView) findViewById(R.id.captureImageView);
        mShotImageView = (ImageView) findViewById(R.id.shotImageView);
        mGrabView = (RelativeLayout) findViewById(R.id.grabView);
        mShareButton = (Button) findViewById(R.id.shareButton);
        mProgressBar = (ProgressBar) findViewById(R.id.photoProgressBar);
        mProgressBar.setEnabled(true);
        // Share button and captured image stay hidden until a picture has been taken.
        mShareButton.setVisibility(View.INVISIBLE);
        mCaptureImageView.setVisibility(View.INVISIBLE);
        mAlturaView.setText(getIntent().getStringExtra(ALTURA_PHOTO_KEY));
        mTempView.setText(getIntent().getStringExtra(TEMP_PHOTO_KEY));
        // Uses the default locale; kk is the hour in 1..24, so the label ends with a time such as
        // "14:05".
        mFechaView.setText(new SimpleDateFormat("EEEE dd 'de' MMMM',' kk:mm ").format(new Date()));
        // Starts in preview mode, so the first shutter click takes a picture.
        mCameraPreview = true;

        // The same font is applied to the three buttons so their text shows as icons from that
        // font.
        Typeface font = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.captureButton), font);
        FontManager.markAsIconContainer(findViewById(R.id.shareButton), font);
        FontManager.markAsIconContainer(findViewById(R.id.contrastButton), font);
    }

    protected void onActivityResult( int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Hides the spinner that onShareButtonClick shows before it launches the chooser with
        // request code 10.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /** Check if this device has a camera */
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        // The angle is in degrees; with 90 the width and height swap, e.g. 1600x1200 becomes
        // 1200x1600, and true enables filtering.
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened again on every resume because onPause released it.
        initCamera();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    void initCamera() {
        mCamera = getCameraInstance();
        // CameraPreview receives mCamera even when getCameraInstance returned null.
        mPreview = new CameraPreview(this, mCamera);
        mFramePreview = (FrameLayout) findViewById(R.id.cameraFrame);
        // A new preview view is added on every resume; releaseCamera removes it again, so previews
        // do not pile up in the frame.
        mFramePreview.addView(mPreview);
    }

    @Override
    protected void onPause() {
        super.onPause();

        releaseCamera();
    }

    private void releaseCamera(){
        Secur.Log("CAMERA", "release");
        if (mCamera != null){
            // The preview is stopped before release, and the field is nulled so
            // onShutterButtonClick's guard sees no camera.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
       }

        // Runs even when no camera was opened, removing the view that initCamera added.
        mFramePreview.removeView(mPreview);
        mPreview = null;
    }

    /**
     * Type selectors for getOutputMediaFile; any other value gives null.
     */
    static final public int MEDIA_TYPE_IMAGE = 1;
    static final public int MEDIA_TYPE_VIDEO = 2;

    private static File getOutputMediaFile(int type){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "AlturaRio");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // If the folder cannot be created the caller gets null and must handle it.
            if (! mediaStorageDir.mkdirs()){
                Secur.Log(TAG, "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        // Names follow IMG_yyyyMMdd_HHmmss.jpg, so two shots in the same second share a name and
        // the later write replaces the earlier file.
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /** callbacks   **/
    private Camera.ShutterCallback mShutter = new Camera.ShutterCallback() {
        public void onShutter() {
           // MediaActionSound only exists from Jelly Bean on, so older devices take the picture
           // without this sound.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (mSound == null) mSound = new MediaActionSound();
                mSound.play(MediaActionSound.SHUTTER_CLICK);
            }
        }
    };

    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Cleared first so that a failed save leaves no reference to an older picture.
            mLastPicture = null;
            // Hides the spinner shown by onShutterButtonClick, whether or not the save succeeds.
            mProgressBar.setVisibility(View.INVISIBLE);
            File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
            if (pictureFile == null){
                Secur.Log(TAG, "Error creating media file, check storage permissions: ");
                return;
            }
            Secur.Log(TAG, "nombre:" + pictureFile.getAbsolutePath());
            // try-with-resources closes the stream on every path.
            try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                fos.write(data);
                // Set only after all the bytes have been written.
                mLastPicture = pictureFile;

                BitmapFactory.Options options=new BitmapFactory.Options();
                // Integer ratio of picture width to the view's measured width, e.g. 3264 / 1080 =
                // 3, so the decoded copy is about view-sized.
                options.inSampleSize = camera.getParameters().getPictureSize().width/mCaptureImageView.getMeasuredWidth();
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // Turned 90 degrees before it is displayed over the preview.
                Bitmap nbitmap = RotateBitmap(bitmap, 90);
                mCaptureImageView.setImageBitmap(nbitmap);
                mCaptureImageView.setVisibility(View.VISIBLE);
                mShareButton.setVisibility(View.VISIBLE);

            } catch (FileNotFoundException e) {
                Secur.Log(TAG, "File not found: " + e.getMessage());
            } catch (IOException e) {
                Secur.Log(TAG, "Error accessing file: " + e.getMessage());
            }
        }

    };

    /** Camara capturar **/
    public void onShutterButtonClick(View view) {
        // No camera could be opened (in use by another app or none): there is nothing to shoot.
        if (mCamera == null) return;
        // The flag flips before takePicture, so the next click takes the else branch.
        if (mCameraPreview) {
            mCameraPreview = false;
            mProgressBar.setVisibility(View.VISIBLE);
            // No raw callback is given; mPicture receives the JPEG bytes.
            mCamera.takePicture(mShutter, null, mPicture);
        } else {
            mCaptureImageView.setVisibility(View.INVISIBLE);
            mShareButton.setVisibility(View.INVISIBLE);
            mCameraPreview = true;
            // The camera stops previewing after takePicture, so the preview has to be started
            // again here.
            mCamera.startPreview();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shutter sound player only if a shot ever created it.
        if (mSound != null) mSound.release();
    }

    public void onBackButtonClick(View view) {
        finish();
    }

    static public void getImageUri2( ) {};

    public void onShareButtonClick(View view) {
        mProgressBar.setVisibility(View.VISIBLE);
        // Takes a snapshot of the labelled view; createBitmap copies it before the cache is
        // disabled, since disabling the cache discards its bitmap.
        mGrabView.setDrawingCacheEnabled(true);
        mGrabView.buildDrawingCache(true);
        Bitmap bmap = Bitmap.createBitmap(mGrabView.getDrawingCache());
        mGrabView.setDrawingCacheEnabled(false);
        Uri imageUri = Ui.getImageUri(PhotoKitKatActivity.this, bmap, mFile);
        // A null result means the image could not be stored, so the share stops and the spinner is
        // hidden.
        if (imageUri==null) {
            Ui.showDialog(PhotoKitKatActivity.this, "Sin almacenamiento", "No fue posible guardar la imagen para compartir. Verifique la tarjeta SD.");
            mProgressBar.setVisibility(View.INVISIBLE);
            return;
        }
        // Other apps can open a content Uri only: a file Uri ends the share with FileUriExposedException.
        imageUri = FileProvider.getUriForFile(PhotoKitKatActivity.this, getString(R.string.file_provider_authority), mFile);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.putExtra(Intent.EXTRA_TEXT, "http://www.share-site.example");
        // The subject carries the current height label text.
        intent.putExtra(Intent.EXTRA_SUBJECT, "Altura del rio " + mAlturaView.getText());
        intent.setType("image/jpeg");
        // Request code 10; the result comes back through onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Altura del rio"), 10);
    }

    public void onContrastButtonClick(View view) {
        // Steps cycle 0→1→2→3→0.
        int _contraste = (_contrast+1) % 4;
        _contrast = _contraste;
        int c1 = Color.WHITE, c2 = Color.BLACK;
        // c2 colors the title and height labels, and c1 colors the temperature and date labels;
        // e.g. step 1 makes the title and height black and the temperature and date white.
        switch (_contraste) {
            case 0:
                c1 = Color.WHITE;
                c2 = Color.WHITE;
                break;
            case 1:
                c1 = Color.WHITE;
                c2 = Color.BLACK;
               break;
            case 2:
                c1 = Color.BLACK;
                c2 = Color.BLACK;
                break;
            case 3:
                c1 = Color.BLACK;
                c2 = Color.WHITE;
                break;
        }
        mTituloView.setTextColor(c2);
        mAlturaView.setTextColor(c2);
        mTempView.setTextColor(c1);
        mFechaView.setTextColor(c1);
    }
}
