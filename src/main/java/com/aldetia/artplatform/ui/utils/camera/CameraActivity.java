/*
 * Runs a one-shot photo capture screen on the android.hardware.Camera API. onCreate reads the
 * settings and draws the guide once; onResume opens the camera, asking for permission first when
 * needed, and the preview starts once both the camera and the surface exist. A tap on take
 * captures a JPEG, falling back to the last NV21 preview frame when the JPEG cannot be decoded,
 * then rotates and mirrors it and shows a confirm screen. Confirm writes photoJpeg to the chosen
 * output and finishes; retake clears it and restarts the preview. The camera is released on every
 * pause, so each resume without a pending photo reopens it.
 */
package com.aldetia.artplatform.ui.utils.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Takes one photo with the camera, over a guide for a face, an ID card or a mask picture.
 * Extras: "MongolianLayerType", "cameraType" ("1" front, "2" back), "maskUrl" (local picture
 * path), "cameraDefinition" ("2" = largest picture size), optional MediaStore.EXTRA_OUTPUT.
 * The photo goes to EXTRA_OUTPUT, or to SAVEPATH/<exam dir>/<ms>.jpg, and comes back as
 * RESULT_OK with the Uri as data and the absolute path as extra "imagePath".
 */
public class CameraActivity extends BaseActivity {

    /**
     * Only the constant's name is used: readSettings stores it in layerName and showLayer matches
     * it as a string; NULL and an absent extra both give no guide.
     */
    public enum MongolianLayerType {
        RENLIAN, IDCARD_POSITIVE, IDCARD_NEGATIVE, NULL, MASK
    }

    private static final int REQUEST_CAMERA_PERMISSION = 1101;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Set by the surface callbacks; startPreview needs both this flag and an open camera, so
     * whichever of surfaceCreated and openCamera comes last starts the preview.
     */
    private boolean surfaceReady = false;
    private ImageView maskImage;
    private View frameView;
    private TextView tipText;
    private ImageView previewImage;
    private View takeLayout;
    private View confirmLayout;

    private Camera camera;
    private int cameraId = 0;
    private boolean frontCamera = false;
    /**
     * Latest frame from the preview callback, kept only as a fallback for onPhoto; it stays set
     * after release, but onPhoto uses it only while a camera is open.
     */
    private byte[] lastPreviewFrame;
    /**
     * Blocks a second takePicture until the callback arrives; reset in that callback, on a
     * takePicture exception and in releaseCamera.
     */
    private boolean taking = false;

    /**
     * Defaults used when the matching extra is absent: no guide, back camera, no mask, normal
     * picture size.
     */
    private String layerName = "NULL";
    private String cameraType = "2";
    private String maskUrl = "";
    private String cameraDefinition = "1";
    private Uri outputUri;
    /**
     * Encoded photo waiting for confirmation; non-null means the confirm screen is showing, which
     * onResume checks before reopening the camera.
     */
    private byte[] photoJpeg;

    /**
     * An empty maskUrl makes the MASK layer fall back to no guide; EXTRA_OUTPUT is not set here,
     * so the photo goes to photoDir.
     */
    public static void startMe(Activity activity, int requestCode, MongolianLayerType type, String maskUrl,
                               String cameraType, String cameraDefinition) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("MongolianLayerType", type);
        intent.putExtra("maskUrl", maskUrl);
        intent.putExtra("cameraType", cameraType);
        intent.putExtra("cameraDefinition", cameraDefinition);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startMe(Activity activity, int requestCode, MongolianLayerType type,
                               String cameraType, String cameraDefinition) {
        startMe(activity, requestCode, type, "", cameraType, cameraDefinition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Settings must be read before showLayer runs at the end of onCreate, since it derives
        // frontCamera and the guide from them.
        readSettings(getIntent());

        surfaceView = findViewById(R.id.camera_surface);
        maskImage = findViewById(R.id.camera_mask_image);
        frameView = findViewById(R.id.camera_frame);
        tipText = findViewById(R.id.camera_tip_text);
        previewImage = findViewById(R.id.camera_preview_image);
        takeLayout = findViewById(R.id.camera_take_layout);
        confirmLayout = findViewById(R.id.camera_confirm_layout);

        findViewById(R.id.camera_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        findViewById(R.id.camera_take_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        findViewById(R.id.camera_switch_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });
        findViewById(R.id.camera_retake_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retake();
            }
        });
        findViewById(R.id.camera_confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhoto();
            }
        });

        surfaceHolder = surfaceView.getHolder();
        // The surface may be created before or after the camera opens; surfaceCreated sets the
        // flag and tries the preview, and openCamera tries again, so either order works.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                surfaceReady = true;
                startPreview();
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // The camera stays open when the surface goes away; it is released in onPause.
                surfaceReady = false;
                if (camera != null) {
                    camera.stopPreview();
                }
            }
        });
        showLayer();
    }

    /**
     * Extras first; a chooser may drop them, so the values the web pages left in MyApplication
     * are the fallback.
     */
    protected void readSettings(Intent intent) {
        Serializable type = intent.getSerializableExtra("MongolianLayerType");
        // An extra of another type, or none, leaves layerName unchanged.
        if (type instanceof Enum) {
            layerName = ((Enum<?>) type).name();
        }
        if (intent.getStringExtra("cameraType") != null) {
            cameraType = intent.getStringExtra("cameraType");
        }
        if (intent.getStringExtra("maskUrl") != null) {
            maskUrl = intent.getStringExtra("maskUrl");
        }
        if (intent.getStringExtra("cameraDefinition") != null) {
            cameraDefinition = intent.getStringExtra("cameraDefinition");
        }
        // Null when the caller gave no EXTRA_OUTPUT; savePhoto then writes into photoDir.
        outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    /**
     * Null arguments keep the current value. layerName, cameraType and maskUrl are read only in
     * showLayer, which onCreate calls once, so values set later reach only choosePictureSize,
     * through cameraDefinition, at the next camera open.
     */
    protected void setSettings(String layerName, String cameraType, String maskUrl, String cameraDefinition) {
        if (layerName != null) {
            this.layerName = layerName;
        }
        if (cameraType != null) {
            this.cameraType = cameraType;
        }
        if (maskUrl != null) {
            this.maskUrl = maskUrl;
        }
        if (cameraDefinition != null) {
            this.cameraDefinition = cameraDefinition;
        }
    }

    private void showLayer() {
        // frontCamera is fixed here from cameraType; only switchCamera changes it afterwards.
        frontCamera = "1".equals(cameraType);
        int width = Tools.getDisplayMetrics(this).widthPixels;
        GradientDrawable guide = new GradientDrawable();
        guide.setColor(Color.TRANSPARENT);
        // White dashed outline: 2 dp wide, with 8 dp dashes and 4 dp gaps.
        guide.setStroke(Tools.dip2px(this, 2), Color.WHITE, Tools.dip2px(this, 8), Tools.dip2px(this, 4));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frameView.getLayoutParams();
        // Starts from frame shown and mask hidden; each branch below changes only what it needs.
        maskImage.setVisibility(View.GONE);
        frameView.setVisibility(View.VISIBLE);
        if ("RENLIAN".equals(layerName)) {
            guide.setShape(GradientDrawable.OVAL);
            // Oval of 3/5 by 4/5 of the screen width; on a 1080 px wide screen that is 648 by 864
            // px.
            params.width = width * 3 / 5;
            params.height = width * 4 / 5;
            tipText.setText("请将面部置于框内，保持光线充足");
        } else if ("IDCARD_POSITIVE".equals(layerName) || "IDCARD_NEGATIVE".equals(layerName)) {
            guide.setShape(GradientDrawable.RECTANGLE);
            guide.setCornerRadius(Tools.dip2px(this, 10));
            params.width = width * 17 / 20;
            // Keeps an 86:54 card ratio; on a 1080 px screen the width is 918 and the height 918 *
            // 54 / 86 = 576 px after integer division.
            params.height = params.width * 54 / 86;
            tipText.setText("IDCARD_POSITIVE".equals(layerName) ? "请将身份证人像面置于框内" : "请将身份证国徽面置于框内");
        } else if ("MASK".equals(layerName) && maskUrl != null && !maskUrl.trim().isEmpty()) {
            frameView.setVisibility(View.GONE);
            Bitmap mask = decodeSampled(maskUrl, width);
            // A file that cannot be decoded leaves the mask hidden, but the tip is still shown.
            if (mask != null) {
                maskImage.setImageBitmap(mask);
                maskImage.setVisibility(View.VISIBLE);
            }
            tipText.setText("请按照参考图调整拍摄位置");
        } else {
            frameView.setVisibility(View.GONE);
            tipText.setText("");
        }
        // Size and drawable are applied even when the frame is hidden.
        frameView.setLayoutParams(params);
        frameView.setBackground(guide);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With a photo awaiting confirmation the camera stays closed after a pause; retake reopens
        // it.
        if (photoJpeg == null) {
            openCameraWithPermission();
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    private void openCameraWithPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The camera opens later, from onRequestPermissionsResult, if the user grants it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        openCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        // An empty result array counts as a denial and cancels the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            Tools.showToast(this, "未获得相机权限，无法拍照");
            cancel();
        }
    }

    private void openCamera() {
        // Already open: nothing to do, so repeated resume or permission paths cannot open the
        // camera twice.
        if (camera != null) {
            return;
        }
        // Takes the first camera facing the wanted way; if none matches, cameraId stays 0 and
        // camera 0 is opened whatever its facing.
        int wanted = frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        cameraId = 0;
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                cameraId = i;
                break;
            }
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e("CameraActivity", "open camera " + cameraId + " failed", e);
            camera = null;
            Tools.showToast(this, "无法打开摄像头");
            return;
        }
        // Settings are best effort: if the device rejects them, a warning is logged, its own
        // defaults stay, and the preview still starts.
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size picture = choosePictureSize(parameters.getSupportedPictureSizes());
            if (picture != null) {
                parameters.setPictureSize(picture.width, picture.height);
            }
            Camera.Size preview = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (preview != null) {
                parameters.setPreviewSize(preview.width, preview.height);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            parameters.setJpegQuality(90);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.w("CameraActivity", "camera parameters not applied", e);
        }
        camera.setDisplayOrientation(displayRotation());
        // Each preview frame replaces the last one; only onPhoto reads it.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                lastPreviewFrame = data;
            }
        });
        // Does nothing until the surface exists; surfaceCreated then starts it.
        startPreview();
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e("CameraActivity", "start preview failed", e);
        }
    }

    /**
     * Largest supported size by pixel count within the limit; when every size is over 1920x1080,
     * the last listed size is returned.
     */
    private Camera.Size choosePictureSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // "2" asks for the largest picture, otherwise the largest one within 1920x1080.
        boolean high = "2".equals(cameraDefinition);
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            // With sizes 4000x3000, 1920x1080 and 1280x720, definition "2" picks 4000x3000 and any
            // other value picks 1920x1080, since its 2,073,600 pixels are not over the limit.
            if (!high && size.width * size.height > 1920 * 1080) {
                continue;
            }
            if (best == null || size.width * size.height > best.width * best.height) {
                best = size;
            }
        }
        return best != null ? best : sizes.get(sizes.size() - 1);
    }

    /**
     * Same area rule, with the 1920x1080 cap for every definition; when all sizes exceed it, the
     * first listed size is used.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (size.width * size.height > 1920 * 1080) {
                continue;
            }
            if (best == null || size.width * size.height > best.width * best.height) {
                best = size;
            }
        }
        return best != null ? best : sizes.get(0);
    }

    /**
     * Mounting angle of the sensor in degrees; if the info cannot be read, 270 is assumed for
     * front and 90 for back.
     */
    private int cameraOrientation() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            return info.orientation;
        } catch (RuntimeException e) {
            return frontCamera ? 270 : 90;
        }
    }

    /**
     * Combines the sensor angle with the screen rotation, the front branch subtracting from 360.
     * Back sensor at 90 in portrait: (90 - 0 + 360) % 360 = 90. Front sensor at 270 in portrait:
     * (360 - 270) % 360 = 90. Back sensor at 90 with the screen turned 90: 0.
     */
    private int displayRotation() {
        // getRotation gives 0 to 3 quarter turns, so this is 0, 90, 180 or 270.
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        int orientation = cameraOrientation();
        if (frontCamera) {
            return (360 - (orientation + degrees) % 360) % 360;
        }
        return (orientation - degrees + 360) % 360;
    }

    private void takePhoto() {
        if (camera == null) {
            // With permission already granted this opens the camera at once; otherwise it only
            // asks, and this tap is dropped.
            openCameraWithPermission();
            if (camera == null) {
                return;
            }
        }
        if (taking) {
            return;
        }
        taking = true;
        try {
            // No shutter or raw callbacks are given; the JPEG callback clears taking before
            // handing the data on.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    taking = false;
                    onPhoto(data);
                }
            });
        } catch (RuntimeException e) {
            taking = false;
            Log.e("CameraActivity", "takePicture failed", e);
            // A failed capture still goes through onPhoto, which may use the preview frame.
            onPhoto(null);
        }
    }

    private void onPhoto(byte[] jpeg) {
        Bitmap bitmap = null;
        if (jpeg != null && jpeg.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        }
        // Needs an open camera to learn the preview size the frame was captured at.
        if (bitmap == null && lastPreviewFrame != null && camera != null) {
            // No JPEG from the camera: the last preview frame is used instead.
            try {
                Camera.Size size = camera.getParameters().getPreviewSize();
                bitmap = nv21ToBitmap(lastPreviewFrame, size.width, size.height);
            } catch (RuntimeException e) {
                Log.w("CameraActivity", "preview frame unusable", e);
            }
        }
        if (bitmap == null) {
            // Bytes that exist but do not decode, with no usable preview frame, are kept as they
            // are and offered for confirmation without a thumbnail.
            if (jpeg != null && jpeg.length > 0) {
                photoJpeg = jpeg;
                showConfirm(null);
                return;
            }
            Tools.showToast(this, "拍照失败，请重试");
            restartPreview();
            return;
        }
        // The bitmap is turned by the sensor angle only, not the screen rotation, and the front
        // photo is then mirrored horizontally.
        Matrix matrix = new Matrix();
        matrix.postRotate(cameraOrientation());
        if (frontCamera) {
            matrix.postScale(-1, 1);
        }
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Re-encoded at quality 90, so when a bitmap existed photoJpeg holds the rotated image.
        rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
        photoJpeg = out.toByteArray();
        showConfirm(rotated);
    }

    private void showConfirm(Bitmap bitmap) {
        // The preview is frozen, not released; the camera stays open for a retake until onPause.
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
        }
        if (bitmap != null) {
            previewImage.setImageBitmap(bitmap);
        }
        previewImage.setVisibility(View.VISIBLE);
        takeLayout.setVisibility(View.GONE);
        confirmLayout.setVisibility(View.VISIBLE);
    }

    private void retake() {
        // Clearing photoJpeg also lets a later onResume open the camera again.
        photoJpeg = null;
        previewImage.setImageBitmap(null);
        previewImage.setVisibility(View.GONE);
        confirmLayout.setVisibility(View.GONE);
        takeLayout.setVisibility(View.VISIBLE);
        restartPreview();
    }

    private void restartPreview() {
        if (camera == null) {
            openCameraWithPermission();
        } else {
            startPreview();
        }
    }

    private void switchCamera() {
        // The open camera is released first because openCamera returns early while one is open.
        releaseCamera();
        frontCamera = !frontCamera;
        openCameraWithPermission();
    }

    private void savePhoto() {
        if (photoJpeg == null) {
            return;
        }
        File file;
        Uri uri;
        try {
            // A file Uri is written directly as a file; any other scheme goes through the
            // ContentResolver; without a Uri, a new file named by the current time in milliseconds
            // goes into photoDir.
            if (outputUri != null && "file".equals(outputUri.getScheme())) {
                file = new File(outputUri.getPath());
                uri = outputUri;
                writeFile(file, photoJpeg);
            } else if (outputUri != null) {
                uri = outputUri;
                OutputStream os = getContentResolver().openOutputStream(outputUri);
                if (os == null) {
                    throw new IOException("no stream for " + outputUri);
                }
                try {
                    os.write(photoJpeg);
                } finally {
                    os.close();
                }
                // No file path for content Uris; imagePath then carries the Uri string.
                file = null;
            } else {
                file = new File(photoDir(), System.currentTimeMillis() + ".jpg");
                writeFile(file, photoJpeg);
                uri = Uri.fromFile(file);
            }
        } catch (IOException | RuntimeException e) {
            Log.e("CameraActivity", "save photo failed", e);
            Tools.showToast(this, "照片保存失败");
            return;
        }
        Intent result = new Intent();
        result.setData(uri);
        result.putExtra("imagePath", file != null ? file.getAbsolutePath() : uri.toString());
        setResult(RESULT_OK, result);
        finish();
    }

    private File photoDir() {
        String dir = URLUtils.SAVEPATH;
        // Falls back to SAVEPATH itself when there is no exam or its dir is blank; writeFile
        // creates the folder.
        if (MyApplication.getInstance().getMyExam() != null && MyApplication.getInstance().getMyExam().getDir() != null
                && !MyApplication.getInstance().getMyExam().getDir().trim().isEmpty()) {
            dir = URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir();
        }
        return new File(dir);
    }

    /**
     * Creates missing parent folders first and throws IOException if that fails, so savePhoto
     * reports it.
     */
    private static void writeFile(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * Converts an NV21 frame, a full Y plane followed by interleaved V and U bytes at half
     * resolution, to opaque ARGB with integer math scaled by 1024. Returns null when the buffer is
     * shorter than width * height * 3 / 2 bytes, e.g. 460,800 for 640x480.
     */
    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int frameSize = width * height;
        if (nv21.length < frameSize * 3 / 2) {
            return null;
        }
        int[] argb = new int[frameSize];
        for (int j = 0; j < height; j++) {
            // One VU row serves two Y rows, hence j >> 1.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int y = (0xff & nv21[j * width + i]) - 16;
                if (y < 0) {
                    y = 0;
                }
                // Each V,U pair serves two neighbouring pixels, so it is read on even columns
                // only; NV21 stores V before U.
                if ((i & 1) == 0) {
                    v = (0xff & nv21[uvp++]) - 128;
                    u = (0xff & nv21[uvp++]) - 128;
                }
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // Channels are 18-bit after clamp; shifting r left 6, g right 2 and b right 10
                // moves the top 8 bits of each into its ARGB byte.
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Keeps a channel within 0 to 262143, the 18 bits the shifts expect.
     */
    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 262143);
    }

    /**
     * Reads only the bounds first, then doubles the sample size while the width divided by the
     * next size still reaches reqWidth. For a 4000 px picture with reqWidth 1080, 4000 / 2 = 2000
     * passes and 4000 / 4 = 1000 does not, so it is decoded at half size, 2000 px wide.
     */
    private static Bitmap decodeSampled(String path, int reqWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private void releaseCamera() {
        if (camera != null) {
            // Clears the frame callback and stops the preview before release; stopPreview errors
            // are ignored so release always runs.
            camera.setPreviewCallback(null);
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
            camera.release();
            camera = null;
        }
        // Reset even without a camera, so a capture cut off by a pause does not block the take
        // button.
        taking = false;
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    protected void onDestroy() {
        // releaseCamera does nothing when onPause already released the camera.
        releaseCamera();
        super.onDestroy();
    }
}
