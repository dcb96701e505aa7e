/*
 * Hosts a scriptable camera widget in a FrameLayout. The live preview comes from one of two
 * sources: a CameraView driven through its legacy or Camera2 mode, or a CameraX PreviewView bound
 * to a LifecycleCameraController, chosen by the camera-api property. Properties are read from the
 * bound data object under propName in createView and applyAttributes, and again in refreshCamera,
 * which rebuilds the camera child when the chosen API changes. Photos and videos are saved on a
 * single-thread executor, written into the data object field, shown in preview children and
 * reported to script callbacks. Preview frames are scanned for barcodes with ML Kit or ZXing for
 * oncodescanned handlers. Lifecycle events set flags that gate the script methods, and zoom,
 * exposure and flash are kept as data-object variables so restoreState can reapply them.
 */
package com.pelvera.android.framework.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Range;
import android.util.Size;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.DisplayOrientedMeteringPointFactory;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.ZoomState;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.CameraController;
import androidx.camera.view.LifecycleCameraController;
import androidx.camera.view.PreviewView;
import androidx.camera.view.video.AudioConfig;
import androidx.core.util.Consumer;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnCameraClosed;
import com.pelvera.android.script.events.EventOnCameraOpened;
import com.pelvera.android.script.events.EventOnCodeScanned;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.json.JSONObject;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.oned.UPCEReader;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.qrcode.QRCodeReader;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import app.listeners.ImageErrorCallback;
import app.listeners.ImageResultListener;
import camerahelpers.CameraUtils;
import app.cameraview.CameraView;
import app.callbacks3.ImageLoadListener;
import app.util.JsonUtils;
import app.util.StringUtils;
import app.util.ValueConverter;
import app.core.AppContext;
import app.core.Cancellable;
import app.core.ErrorReporter;
import app.core.ManagedResource;
import app.core.PropertyNamed;
import app.core.ValidationResult;
import app.core.ViewTag;
import app.core.WebViewHost;
import app.css.CssStyle;
import exceptions.PluginException;
import app.events.EventArg;
import app.error.ImageUtils;
import app.error.Reflect;
import app.error.ResIdsGroupD;
import app.error.Throwables;
import app.image.ViewLayoutHelper;
import app.ui.CameraSurfaceCallback;
import app.ui.MarkerOverlayView;
import app.page.PageSource;
import app.permissions.PermissionListener;
import app.permissions.PermissionRequest;
import app.permissions.PermissionsManager;
import app.plugin.PluginLoader;
import app.capture.PrecaptureListener;
import app.menu.BarcodeScanResult;
import app.script.ScriptSpec;
import app.javascript.JsConversions;
import app.javascript.ScriptUtils;
import app.task3.NamedThreadFactory;
import app.task3.TaskExecutors;

/**
 * Acts as its own listener for CameraView callbacks, lifecycle events, pinch scaling and tap
 * gestures, so one instance owns the camera child views, the optional CameraX controller and the
 * executor that saves captures. Most script-facing methods check the paused flag first and return
 * a neutral value while the owning lifecycle is paused.
 */
@ScriptAllowed
@SuppressLint({"UnsafeOptInUsageError", "NewApi", "InlinedApi"})
public final class XOneCameraView extends FrameLayout implements IXoneView, LifecycleEventObserver, CameraView.CameraViewListener,
		ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener {

	private static final String MOD_NAME = "XOneAndroidFramework";

	private static final String EMPTY_STRING = "";

	// Facing names accepted from the camera property and from script; "back" is also the fallback
	// when the property is missing or, for CameraX, when the name is not recognised.
	private static final String POSITION_FRONT = "front";
	private static final String POSITION_BACK = "back";

	// Name under which script handlers are looked up in the data object for propName; whether a
	// handler exists decides if frames are scanned at all.
	private static final String EVENT_ONCODESCANNED = "oncodescanned";

	// Flash mode names accepted from script; toFlashModeValue maps them for CameraView and
	// toFlashCode maps them for the CameraX capture flash mode.
	private static final String CAMERA_MODE_ON = "on";
	private static final String CAMERA_MODE_OFF = "off";
	private static final String CAMERA_MODE_AUTO = "auto";
	private static final String CAMERA_MODE_TORCH = "torch";
	private static final String CAMERA_MODE_RED_EYE = "red_eye";

	// Each key is used three ways: as a property name read in applyAttributes, as a key in the
	// options map given to the ML manager, and as a field name written back by loadMlModel.
	private static final String HASH_TYPE_ML_MODEL = "ml-model";
	private static final String HASH_TYPE_ML_CLASSES = "ml-classes";
	private static final String HASH_TYPE_ML_INPUT_SIZE = "ml-input-size";
	private static final String HASH_TYPE_ML_MODEL_QUANTIZED = "ml-model-quantized";
	private static final String HASH_TYPE_USE_GPU = "ml-use-gpu";
	private static final String HASH_TYPE_USE_NNAPI = "ml-use-nnapi";
	private static final String HASH_TYPE_USE_XNNPACK = "ml-use-xnnpack";
	private static final String HASH_TYPE_USE_YOLOV5 = "ml-use-yolo-v5";
	private static final String HASH_TYPE_THREADS = "ml-threads";
	private static final String HASH_TYPE_FILTER_INDEXES = "ml-filter-indexes";
	private static final String HASH_TYPE_FILTER_MIN_CONFIDENCE = "ml-filter-min-confidence";

	// Barcode names accepted by the code-type property, either alone or as a comma-separated list
	// such as "ean13,qrcode".
	private static final String BARCODE_AZTEC = "aztec";
	private static final String BARCODE_CODABAR = "codabar";
	private static final String BARCODE_CODE128 = "code128";
	private static final String BARCODE_CODE39 = "code39";
	private static final String BARCODE_CODE93 = "code93";
	private static final String BARCODE_INTERLEAVED2OF5 = "interleaved2of5";
	private static final String BARCODE_DATAMATRIX = "datamatrix";
	private static final String BARCODE_EAN13 = "ean13";
	private static final String BARCODE_EAN8 = "ean8";
	private static final String BARCODE_UPCA = "upca";
	private static final String BARCODE_UPCE = "upce";
	private static final String BARCODE_PDF417 = "pdf417";
	private static final String BARCODE_QRCODE = "qrcode";

	// Loaded by reflection only when classid matches the OCR id; checkVaxtorPlugin throws when it
	// cannot be loaded and constructed.
	private static final String VAXTOR_OCR_CLASS_NAME = "com.pelvera.android.ocr.vaxtor.XOneVaxtorManager";

	// Constructor signature the plugin must expose; loadOcrPlugin passes the context, the data
	// object and propName in this order.
	private static final Class<?>[] VAXTOR_OCR_PARAM_TYPES = {Context.class, IXoneObject.class,
			String.class};

	// Values of the camera-api property: v1 and v2 both use CameraView, with the legacy API
	// switched on for v1 only, while camerax builds a PreviewView and controller.
	private static final String CAMERA_2_API_V1 = "v1";
	private static final String CAMERA_2_API_V2 = "v2";
	private static final String CAMERA_X = "camerax";

	private static final String POSITION_CAMERA_API = "camera-api";

	private static final String VAXTOR_CLASSID = "vaxtorocr";

	// Internal variable names are the prefix plus a suffix, so zoom is kept under
	// "INTERNAL_VARIABLE_ZOOM" in the data object.
	private static final String PREFIX_INTERNAL_VARIABLE = "INTERNAL_VARIABLE_";
	private static final String VAR_EXPOSURE_COMPENSATION = "EXPOSURE_COMPENSATION";
	private static final String VAR_ZOOM = "ZOOM";
	private static final String VAR_FLASH_MODE = "FLASH_MODE";

	// Running zoom level multiplied by each pinch scale factor in onScale, then clamped to
	// 0..maxZoom.
	public float zoomLevel = 1.0F;
	public float maxZoom;
	// Last zoom fraction in the range 0..1 sent to the cameras; setZoomPercent skips the camera
	// call when a new value equals it.
	public float zoomFraction;

	// Created lazily by getExecutor and shut down on ON_DESTROY; its single thread runs the save,
	// finalize and frame analysis tasks one after another.
	public ExecutorService executor;
	// Each future is checked before a new task of the same kind is submitted, so a second photo
	// save, video finalize or frame analysis is dropped while the previous one is still running.
	public Future photoFuture, finalizeFuture, analysisFuture;

	public VideoView videoPreview;
	public AppCompatImageView photoPreview;
	public MediaController videoController;

	public LifecycleCameraController cameraController;

	public AppCompatImageView imageOverlay;

	public PreviewView cameraXView;

	public CameraView camera2View;

	public Reader barcodeReader;

	public PageSource cssItem;

	// Raw script values taken from the onFinished option of takePicture and record; a null value
	// makes the save paths return without saving or calling anything.
	public Object photoCallback, videoCallback;

	// Codes already accepted by an oncodescanned handler, so the same code is not reported twice
	// until clearScannedCodes empties the list; created on first use as a copy-on-write list
	// because scanning threads and script calls both touch it.
	public List scannedCodes;

	// created is set only at the end of applyAttributes and read by Refresh; paused, resumed and
	// destroyed mirror the last lifecycle event seen by onStateChanged.
	public boolean created;
	public boolean paused;
	public boolean resumed;
	public boolean destroyed;

	// Parent sizes and limits from createView or Refresh; getWidthValue and getHeightValue turn
	// them into viewWidth and viewHeight.
	public int widthLimit, heightLimit;
	public int layoutWidth, layoutHeight, viewWidth, viewHeight;
	public int maxWidth, maxHeight;
	public boolean autoFocus;
	public boolean touchToFocus;
	public boolean pinchToZoom;
	public boolean useMlKit;

	// Options for the ML manager, read from properties in applyAttributes or replaced by
	// loadMlModel; analysisWidth and analysisHeight also set the CameraX analysis target size in
	// bindAnalyzer when both are positive.
	public int mlThreads, mlInputSize, analysisWidth, analysisHeight, photoWidth, photoHeight;
	public double mlMinConfidence;
	public boolean mlQuantized, mlUseGpu, mlUseNnapi, mlUseXnnpack, mlUseYoloV5;
	public List mlFilterIndexes;
	public String mlModel, mlClasses, barcodeTypes, classId, cameraApi, cameraFacing, defaultCameraApi;
	public boolean keepPreviewAspectRatio;
	public Uri imageOverlayUri;
	public Future recordingFuture;

	public IXoneObject dataObject;
	public MarkerOverlayView focusOverlay;
	public IXoneObject selfObject;

	// photoFile is the target path set by takePhotoToFile and cleared by the save methods in their
	// finally blocks; videoFile is the path that recordVideo computes before recording starts.
	public File photoFile, videoFile;

	public int deviceOrientation;

	// Name of the field in the data object that this view is bound to; createView replaces an
	// empty name with a single space, so property lookups do not fall back to their defaults.
	public String propName;

	// Both detectors are fed from onTouchEvent, and this view is the listener for each of them.
	public final GestureDetector gestureDetector;
	public final ScaleGestureDetector scaleDetector;
	public final OrientationListener orientationListener;

	// Both constructors build the detectors and the orientation listener before anything else,
	// because onTouchEvent and onAttachedToWindow use them without null checks.
	public XOneCameraView(Context context) {
		super(context);
		gestureDetector = getNewGestureDetector();
		scaleDetector = getNewScaleGestureDetector();
		orientationListener = new OrientationListener(context);
		initBackground();
	}

	public XOneCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = getNewGestureDetector();
		scaleDetector = getNewScaleGestureDetector();
		orientationListener = new OrientationListener(context);
		initBackground();
	}

	// One known type selects its dedicated reader. Empty input, a comma-separated list or an
	// unknown name all get MultiFormatReader.
	public static Reader createBarcodeReader(String typeStr) {
		if (TextUtils.isEmpty(typeStr))
			return new MultiFormatReader();
		if (typeStr.contains(","))
			return new MultiFormatReader();
		// The string switch is case-sensitive, so "QRCODE" falls to the default and gets
		// MultiFormatReader, and a single unknown name is handled the same way.
		switch (typeStr) {
			case BARCODE_AZTEC:
				return new AztecReader();
			case BARCODE_CODABAR:
				return new CodaBarReader();
			case BARCODE_CODE128:
				return new Code128Reader();
			case BARCODE_CODE39:
				return new Code39Reader();
			case BARCODE_CODE93:
				return new Code93Reader();
			case BARCODE_INTERLEAVED2OF5:
				return new ITFReader();
			case BARCODE_DATAMATRIX:
				return new DataMatrixReader();
			case BARCODE_EAN13:
				return new EAN13Reader();
			case BARCODE_EAN8:
				return new EAN8Reader();
			case BARCODE_UPCA:
				return new UPCAReader();
			case BARCODE_UPCE:
				return new UPCEReader();
			case BARCODE_PDF417:
				return new PDF417Reader();
			case BARCODE_QRCODE:
				return new QRCodeReader();
			default:
				return new MultiFormatReader();
		}
	}

	// Used as the VideoView error listener; returning true tells MediaPlayer the error was
	// handled, so the completion listener is not called afterwards.
	public static boolean logVideoError(MediaPlayer player, int nWhat, int nExtra) {
		StringBuilder sb = new StringBuilder();
		sb.append("Video file preview error. nWhat == ");
		switch (nWhat) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				sb.append("MEDIA_ERROR_UNKNOWN");
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				sb.append("MEDIA_ERROR_SERVER_DIED");
				break;
			default:
				sb.append(nWhat);
				break;
		}
		sb.append(" nExtra == ");
		switch (nExtra) {
			case MediaPlayer.MEDIA_ERROR_IO:
				sb.append("MEDIA_ERROR_IO");
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				sb.append("MEDIA_ERROR_MALFORMED");
				break;
			case MediaPlayer.MEDIA_ERROR_SYSTEM:
				sb.append("MEDIA_ERROR_SYSTEM");
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				sb.append("MEDIA_ERROR_TIMED_OUT");
				break;
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				sb.append("MEDIA_ERROR_UNSUPPORTED");
				break;
			default:
				sb.append(nExtra);
				break;
		}
		Utils.logMessage(MOD_NAME, sb);
		return true;
	}

	private void initBackground() {
		setBackgroundColor(Color.TRANSPARENT);
	}

	// Reports whether the page source is hidden; applyAttributes and refreshCamera hide this view
	// when it is.
	private boolean isPageSourceBusy() {
		try {
			return cssItem.isHidden();
		} catch (RuntimeException ie) {
			throw Throwables.propagate(ie);
		}
	}

	// Maps a facing name to one of the two default CameraX selectors, and any other name gives the
	// back camera; a null name throws NullPointerException from the string switch.
	public static CameraSelector toCameraSelector(String sPosition) {
		switch (sPosition) {
			case POSITION_BACK:
				return CameraSelector.DEFAULT_BACK_CAMERA;
			case POSITION_FRONT:
				return CameraSelector.DEFAULT_FRONT_CAMERA;
			default:
				return CameraSelector.DEFAULT_BACK_CAMERA;
		}
	}

	// Static entry point for the analysis callback; it forwards each CameraX frame to
	// processAnalysisFrame on the given view.
	public static void forwardAnalysisFrame(XOneCameraView viewView, ImageProxy imageProxy) {
		viewView.processAnalysisFrame(imageProxy);
	}

	private AppContext getApp() {
		return xoneApp.getInstance();
	}

	private Context getApplicationContext() {
		return getContext().getApplicationContext();
	}

	// Throws IllegalStateException through getCameraInfo when there is no controller or no camera
	// info yet.
	private Camera2CameraInfo getCamera2Info() {
		return Camera2CameraInfo.from(getCameraInfo());
	}

	// A classid that matches the OCR id always forces CameraX. Otherwise the camera-api property
	// wins over getDefaultCameraApi, and v2 is replaced by v1 only on the listed device models.
	private String getCameraApi() {
		if (isVaxtorOcr())
			return CAMERA_X;
		final String cameraApi = getStringProperty(POSITION_CAMERA_API, getDefaultCameraApi());
		if (TextUtils.equals(cameraApi, CAMERA_2_API_V2)) {
			// These Xiaomi models fall back to the v1 camera API
			if (Build.MANUFACTURER.equals("Xiaomi")) {
				switch (Build.MODEL) {
					case "Redmi Note 8":
					case "Mi Note 10 Lite":
					case "Redmi Note 8 Pro":
					case "Redmi Note 9 Pro":
					case "Redmi Note 8T":
						return CAMERA_2_API_V1;
				}
			}
		}
		return cameraApi;
	}

	// CameraController methods must be called on the main thread, so off-main callers block in
	// TaskExecutors.callAndWait; the field is copied into a local first because the lambda
	// captures that value.
	private CameraControl getCameraControl() {
		if (cameraController == null)
			return null;
		if (Utils.isMainThread()) {
			return cameraController.getCameraControl();
		}
		final LifecycleCameraController cameraController = this.cameraController;
		return (CameraControl) TaskExecutors.callAndWait(cameraController::getCameraControl);
	}

	private Camera2CameraControl getCameraControlForCamera2Api() {
		CameraControl control = getCameraControl();
		if (control == null)
			return null;
		return Camera2CameraControl.from(control);
	}

	// Uses the same main-thread handoff as getCameraControl, but throws instead of returning null
	// when the controller or its info is missing.
	private CameraInfo getCameraInfo() {
		if (cameraController == null) {
			throw new IllegalStateException("Cannot obtain camera info");
		}
		final CameraInfo cameraInfo;
		if (Utils.isMainThread()) {
			cameraInfo = cameraController.getCameraInfo();
		} else {
			final LifecycleCameraController cameraController = this.cameraController;
			cameraInfo = (CameraInfo) TaskExecutors.callAndWait(cameraController::getCameraInfo);
		}
		if (cameraInfo == null) {
			throw new IllegalStateException("Cannot obtain camera info from camera controller");
		}
		return cameraInfo;
	}

	// Values of -2 and -1 are WRAP_CONTENT and MATCH_PARENT. When the parent height and the max
	// height both carry the same one of these, it is returned as is. Any other parsed size is
	// scaled by heightLimit through Utils.scaleByPercent.
	private int getHeightValue() {
		int value = Utils.parseSizeRes(getResources(), getStringPropertyOrEmpty("height"), getApp().getStackSize(),
				layoutHeight, maxHeight, -1);
		if ((layoutHeight == -2) && (maxHeight == -2))
			return -2;
		if ((layoutHeight == -1) && (maxHeight == -1))
			return -1;
		if ((value != -2) && (value != -1)) {
			value = Utils.scaleByPercent(value, heightLimit);
		}
		return value;
	}

	// An empty image-overlay property gives null, which clears the overlay image in
	// loadOverlayImage; any other value is resolved strictly to a file under the app version and
	// language.
	private Uri getImageOverlayValue() {
		final String imageOverlay = getStringPropertyOrEmpty("image-overlay");
		if (TextUtils.isEmpty(imageOverlay))
			return null;
		final xoneApp app = xoneApp.getInstance();
		return Uri.fromFile(Utils.getFileFromPathStrict(app.getVersionName(), app.getLanguage(), imageOverlay));
	}

	// With code-type "code128,qrcode" the loop ORs 1 and 256 into 257. A single name returns its
	// own flag, and unknown names add 0.
	private int getMlKitBarcodeFlags() {
		int flags = 0;

		if (TextUtils.isEmpty(barcodeTypes))
			return flags;

		String[] codeTypes;

		if (barcodeTypes.contains(",")) {
			codeTypes = barcodeTypes.split(",");
			for (String codeType : codeTypes) {
				flags |= getBarcodeFlag(codeType);
			}
		} else {
			flags = getBarcodeFlag(barcodeTypes);
		}

		return flags;
	}

	// Each supported name maps to a distinct power of two, so flags from a comma list can be
	// combined with OR without collisions.
	public final int getBarcodeFlag(String codeType) {
		switch (codeType) {
			case BARCODE_AZTEC:
				return 4096;
			case BARCODE_CODABAR:
				return 8;
			case BARCODE_CODE128:
				return 1;
			case BARCODE_CODE39:
				return 2;
			case BARCODE_CODE93:
				return 4;
			case BARCODE_INTERLEAVED2OF5:
				return 128;
			case BARCODE_DATAMATRIX:
				return 16;
			case BARCODE_EAN13:
				return 32;
			case BARCODE_EAN8:
				return 64;
			case BARCODE_UPCA:
				return 512;
			case BARCODE_UPCE:
				return 1024;
			case BARCODE_PDF417:
				return 2048;
			case BARCODE_QRCODE:
				return 256;
			default:
				return 0;
		}
	}

	// The model and class paths are resolved to File objects here, so the ML manager receives
	// files rather than the raw strings held in the fields.
	private Map<String, Object> getMlOptionsMap() {
		final xoneApp app = xoneApp.getInstance();
		final File modelFile = Utils.getFileFromPathStrict(app.getVersionName(), app.getLanguage(), mlModel);
		final File labelsFile = Utils.getFileFromPathStrict(app.getVersionName(), app.getLanguage(), mlClasses);
		Map<String, Object> options = new HashMap<>();
		options.put(HASH_TYPE_ML_MODEL, modelFile);
		options.put(HASH_TYPE_ML_CLASSES, labelsFile);
		options.put(HASH_TYPE_ML_INPUT_SIZE, mlInputSize);
		options.put(HASH_TYPE_ML_MODEL_QUANTIZED, mlQuantized);
		options.put(HASH_TYPE_USE_GPU, mlUseGpu);
		options.put(HASH_TYPE_USE_NNAPI, mlUseNnapi);
		options.put(HASH_TYPE_USE_XNNPACK, mlUseXnnpack);
		options.put(HASH_TYPE_USE_YOLOV5, mlUseYoloV5);
		options.put(HASH_TYPE_THREADS, mlThreads);
		options.put(HASH_TYPE_FILTER_INDEXES, mlFilterIndexes);
		options.put(HASH_TYPE_FILTER_MIN_CONFIDENCE, mlMinConfidence);
		return options;
	}

	private GestureDetector getNewGestureDetector() {
		return new GestureDetector(getContext(), this);
	}

	// The model file extension picks the plugin, so "detector.tflite" selects the TensorFlow
	// manager and "detector.pt" selects the PyTorch manager; any other extension throws before any
	// plugin is loaded.
	private ManagedResource getNewMlManager() {
		final String modelType = Utils.getExtensionLower(mlModel).toLowerCase(Locale.US);
		switch (modelType) {
			case "pt":
				return checkPluginPresent("PyTorch", "com.pelvera.android.pytorch.PyTorchManager");
			case "tflite":
				return checkPluginPresent("TensorFlow", "com.pelvera.android.tensorflowlite.TensorFlowManager");
			default:
				throw new IllegalArgumentException("Unknown type of model file " + mlModel);
		}
	}

	// Quick scale is turned off so a double-tap-and-drag does not zoom; stylus scaling is disabled
	// only on API 23 and above, where the setter exists.
	private ScaleGestureDetector getNewScaleGestureDetector() {
		final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), this);
		final int sdk = Build.VERSION.SDK_INT;
		scaleDetector.setQuickScaleEnabled(false);
		if (sdk >= Build.VERSION_CODES.M) {
			scaleDetector.setStylusScaleEnabled(false);
		}
		return scaleDetector;
	}

	// Reads the raw text of the bound field; a failure is rethrown through Throwables.propagate
	// instead of being swallowed.
	private String getPropValue() {
		try {
			return dataObject.GetRawStringField(propName);
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	// Reads "self" from the global script scope at the moment a photo or video starts, so
	// callScript can expose the same object when the result arrives later.
	private IXoneObject getSelfObject() {
		final ScriptableObject globalScope = XOneJavascript.getGlobalScope();
		if (globalScope == null)
			return null;
		final Object self = globalScope.get("self");
		if (self instanceof IXoneObject) {
			return (IXoneObject) self;
		} else {
			return null;
		}
	}

	// Returns a file only when the bound field names an existing regular file. applyAttributes and
	// refreshCamera use this to show a saved capture instead of starting the camera.
	private File getValueAsFile() {
		if ((dataObject == null) || (TextUtils.isEmpty(propName)))
			return null;
		final AppContext app = getApp();
		final String value = getPropValue();
		if (TextUtils.isEmpty(value))
			return null;
		final String filePath = Utils.getPathFromAllDirectoriesSafe(app.getVersionName(), app.getLanguage(), value);
		if (TextUtils.isEmpty(filePath))
			return null;
		final File fileFromPath = new File(filePath);
		return ((fileFromPath.exists()) && (fileFromPath.isFile())) ? fileFromPath : null;
	}

	private Display getViewDisplay() {
		return getWindowManager().getDefaultDisplay();
	}

	// Mirrors getHeightValue for the width, using layoutWidth, maxWidth and widthLimit.
	private int getWidthValue() {
		int value = Utils.parseSizeRes(getResources(), getStringPropertyOrEmpty("width"), getApp().getVersionCode(), layoutWidth,
				maxWidth, -1);
		if ((layoutWidth == -2) && (maxWidth == -2))
			return -2;
		if ((layoutWidth == -1) && (maxWidth == -1))
			return -1;
		if ((value != -2) && (value != -1)) {
			value = Utils.scaleByPercent(value, widthLimit);
		}
		return value;
	}

	private WindowManager getWindowManager() {
		return getActivity().getWindowManager();
	}

	private String getStringPropertyOrEmpty(String position) {
		return getStringProperty(position, EMPTY_STRING);
	}

	// The value is stored before it is applied, so restoreState can apply it again after a
	// restart; off the main thread the camera call is posted to the view.
	private void setExposureCompensationInternal(final int exposure) {
		setInternalVariable(VAR_EXPOSURE_COMPENSATION, exposure);
		if (Utils.isMainThread()) {
			setExposureCompensationOnCameras(exposure);
		} else {
			post(() -> applyExposure(exposure));
		}
	}

	// Stores the mode and then applies it, directly on the main thread or through applyFlashMode
	// when posted. Only the posted path catches exceptions and reports them through handleError.
	private void setFlashModeInternal(final String mode) {
		setInternalVariable(VAR_FLASH_MODE, mode);
		if (Utils.isMainThread()) {
			setFlashModeOnCameras(mode);
		} else {
			post(() -> applyFlashMode(mode));
		}
	}

	// Returns the style name of the page source, or an empty string when the source, its style or
	// the name is missing; createView uses the result as propName.
	public static String getObjectName(PageSource pageSource) {
		if (pageSource == null) {
			return EMPTY_STRING;
		}
		CssStyle cssStyle = pageSource.getStyle();
		if (cssStyle == null) {
			return EMPTY_STRING;
		}
		String sName = cssStyle.getName();
		if (TextUtils.isEmpty(sName)) {
			return EMPTY_STRING;
		}
		return sName;
	}

	// With CameraView the photo comes back later through onPictureTaken. With CameraX, image
	// capture is first merged into the enabled use cases, and the file is then written to
	// photoFile, with the result reported to the two callbacks through ImageLoadListener.
	public final void takePhotoInternal(ImageResultListener imageCallback,
			ImageErrorCallback errorCallback) {
		final ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();
		if (camera2View != null) {
			camera2View.takePicture(new PrecaptureListener());
		} else if (cameraController != null) {
			applyImageCaptureMode(1);
			cameraController.takePicture(outputOptions, getExecutor(),
					new ImageLoadListener(imageCallback, errorCallback));
		}
	}

	// Builds an InputImage from the CameraX frame together with its rotation, or from raw preview
	// bytes with rotation 0. A new scanner is created for each call and closed in the finally
	// block. Any exception, including a missing image, ends in null, the same result as finding
	// nothing.
	public final BarcodeScanResult decodeBarcodeMlKit(final byte[] bytes, final ImageProxy imageProxy,
			final int bytesWidth, final int bytesHeight) {
		BarcodeScanner barcodeScanner = null;
		try {
			final InputImage inputImage;
			if (imageProxy != null) {
				final Image realImage = imageProxy.getImage();
				if (realImage == null) {
					throw new IllegalStateException("Real image data cannot be null");
				}
				inputImage = InputImage.fromMediaImage(realImage, imageProxy.getImageInfo().getRotationDegrees());
			} else if (bytes != null) {
				// Raw bytes from the v1 camera path are read as NV21 and bytes from any other path
				// as YV12.
				int imageFormat = cameraApi.equals(CAMERA_2_API_V1) ? ImageFormat.NV21 : ImageFormat.YV12;
				inputImage = InputImage.fromByteArray(bytes, bytesWidth, bytesHeight, 0, imageFormat);
			} else {
				throw new IllegalStateException("Source image data cannot be null");
			}
			barcodeScanner = BarcodeScanning.getClient(
					new BarcodeScannerOptions.Builder().setBarcodeFormats(getMlKitBarcodeFlags()).build());
			// Tasks.await blocks until ML Kit finishes and throws when called on the main thread,
			// so this method is only reached from worker or analyzer threads. Only the first
			// detected barcode is used.
			final List scanResult = (List) Tasks.await(barcodeScanner.process(inputImage));
			if (scanResult.isEmpty())
				return null;
			final barcode.BarcodeResult mlKitResult = (barcode.BarcodeResult) scanResult.get(0);
			if (mlKitResult == null)
				return null;
			return new BarcodeScanResult(mlKitResult);
		} catch (Exception e) {
			return null;
		} finally {
			if (barcodeScanner != null) {
				try {
					barcodeScanner.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ML needs a model path, a class path and a CameraX preview; with CameraView the model is
	// never loaded from properties.
	public boolean isMlModelConfigured() {
		return (!TextUtils.isEmpty(mlModel)) && (!TextUtils.isEmpty(mlClasses)) && (cameraXView != null);
	}

	// Only the first plane is read, which in YUV frames is the luminance data that
	// PlanarYUVLuminanceSource expects. Every transformed copy is decoded with the original width
	// and height.
	public final BarcodeScanResult decodeBarcodeZxing(final byte[] bytes, final ImageProxy imageProxy,
			final int bytesWidth, int bytesHeight) {

		// Without raw bytes, copy the first plane of the image
		byte[] imageBytes = bytes;
		if ((imageBytes == null) && (imageProxy != null)) {
			ByteBuffer imagePlane = imageProxy.getPlanes()[0].getBuffer();
			int bytesLength = imagePlane.remaining();
			imageBytes = new byte[bytesLength];
			imagePlane.get(imageBytes, 0, bytesLength);
		}

		// No image to work with
		if (imageBytes == null)
			return null;
		// Scan the frame as received
		Result zxingResult = decodeWithZxing(imageBytes, bytesWidth, bytesHeight);
		if (zxingResult != null)
			return new BarcodeScanResult(zxingResult);
		// Retry on transformed copies of the frame
		final byte[] rotatedBytes = CameraUtils.rotateFrame(imageBytes, bytesWidth, bytesHeight);
		zxingResult = decodeWithZxing(rotatedBytes, bytesWidth, bytesHeight);
		if (zxingResult != null)
			return new BarcodeScanResult(zxingResult);
		final byte[] flippedBytes = CameraUtils.flipFrame(rotatedBytes, bytesWidth, bytesHeight);
		zxingResult = decodeWithZxing(flippedBytes, bytesWidth, bytesHeight);
		if (zxingResult != null)
			return new BarcodeScanResult(zxingResult);
		zxingResult = decodeWithZxing(CameraUtils.mirrorFrame(flippedBytes, bytesWidth, bytesHeight), bytesWidth,
				bytesHeight);
		if (zxingResult != null)
			return new BarcodeScanResult(zxingResult);
		// No barcode found on any of the four variants (first is original)
		return null;
	}

	// Error callback given to ImageLoadListener by takePicture.
	public final void onImageCaptureError(ImageCaptureException exception) {
		handleError(exception);
	}

	// Errors go to the activity when it implements ErrorReporter, and to a printed stack trace
	// otherwise; a null throwable is ignored.
	public void handleError(Throwable e) {
		if (e == null) {
			return;
		}
		final Context context = getContext();
		if (context instanceof ErrorReporter) {
			((ErrorReporter) context).logError(e);
		} else {
			e.printStackTrace();
		}
	}

	// Success callback for CameraX captures. It first asks for the camera permission, which
	// restarts the preview when the permission is already granted. The file is then saved on the
	// executor unless a save is pending or no script callback was given.
	public final void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
		try {
			requestCameraPermission();
			final ExecutorService exec = getExecutor();
			if (((photoFuture != null) && (!photoFuture.isDone())) || (photoCallback == null))
				return;
			final Uri fileUri = outputFileResults.getSavedUri();
			if (fileUri == null) {
				throw new NullPointerException("Empty file uri");
			}
			String filePath = fileUri.getPath();
			if (TextUtils.isEmpty(filePath)) {
				throw new NullPointerException("Empty file path extracted from URI");
			}
			final File photoFile = new File(filePath);
			photoFuture = exec.submit(() -> savePhotoAsync(photoFile));
		} catch (Exception e) {
			handleError(e);
		}
	}

	public final boolean isVaxtorOcr() {
		if (TextUtils.isEmpty(classId))
			return false;
		return VAXTOR_CLASSID.equals(classId.toLowerCase(Locale.US));
	}

	// The capture is resized into the target path only when a positive width, height or both were
	// requested, with quality 90. Because the stored name comes from photoFile, the field value is
	// the captured file's name.
	public final void savePhotoFile(IXoneObject dataObject, final String propName, final Object photoCallback, final File photoFile,
			final int photoWidth, final int photoHeight) {
		String fileName;
		try {
			final File targetFile = getTargetPhoto();
			if (targetFile == null)
				throw new IllegalStateException("Target photo path not set");
			final File parentFolder = targetFile.getParentFile();
			if ((parentFolder != null) && (!parentFolder.exists())) {
				if (!parentFolder.mkdirs()) {
					throw new IOException("Cannot create parent directory " + parentFolder.getAbsolutePath());
				}
			}
			// With width 800 and height 600 the image is fit to those bounds, with only width 800
			// it is scaled by width, and with both at -1 no resize is done.
			if ((photoWidth > 0) && (photoHeight > 0)) {
				ImageUtils.resizeFileToBounds(photoFile, targetFile, photoWidth, photoHeight, 90);
			} else if (photoWidth > 0) {
				ImageUtils.resizeFileByWidth(photoFile, targetFile, photoWidth, 90);
			} else if (photoHeight > 0) {
				ImageUtils.resizeFileByHeight(photoFile, targetFile, photoHeight, 90);
			}
			if (Build.MANUFACTURER.equals("Xiaomi")) {
				if (Build.MODEL.equals("Redmi Note 8T")) {
					ImageUtils.rotateFileInPlace(photoFile, 180);
				}
			}
			fileName = photoFile.getName();
			if ((dataObject != null) && (!TextUtils.isEmpty(propName))) {
				dataObject.put(propName, fileName);
			}
			refreshPreview(photoFile);
			callScript(photoCallback, fileName);
		} catch (Exception e) {
			handleError(e);
		} finally {
			setTargetPhoto(null);
		}
	}

	// Needs both preview children, because they are hidden again when the live camera is shown.
	public void showCameraPreview() {
		if ((photoPreview != null) && (videoPreview != null)) {
			if (Utils.isMainThread()) {
				showCameraViews();
			} else {
				post(this::showCameraViews);
			}
		}
	}

	// Used for CameraView JPEG bytes. The bytes are resized into the target file or, when no size
	// was requested, written to it unchanged, so this path always produces the target file. The
	// name stored in the field and passed to the callback is the target file's name.
	public final void saveJpegBytes(IXoneObject dataObject, final String propName, final Object photoCallback, final byte[] data,
			final int width, final int height) {
		String fileName;
		try {
			final File targetFile = getTargetPhoto();
			if (targetFile == null)
				throw new IllegalStateException("Target photo path not set");
			final File parentFolder = targetFile.getParentFile();
			if ((parentFolder != null) && (!parentFolder.exists())) {
				if (!parentFolder.mkdirs()) {
					throw new IOException("Cannot create parent directory " + parentFolder.getAbsolutePath());
				}
			}
			if ((width > 0) && (height > 0)) {
				ImageUtils.resizeBytesToBounds(data, targetFile, width, height, 90);
			} else if (width > 0) {
				ImageUtils.resizeBytesByWidth(data, targetFile, width, 90);
			} else if (height > 0) {
				ImageUtils.resizeBytesByHeight(data, targetFile, height, 90);
			} else {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(targetFile);
					fos.write(data);
				} finally {
					Utils.closeQuietly(fos);
				}
			}
			if (Build.MANUFACTURER.equals("Xiaomi")) {
				if (Build.MODEL.equals("Redmi Note 8T")) {
					ImageUtils.rotateFileInPlace(targetFile, 180);
				}
			}
			fileName = targetFile.getName();
			if ((dataObject != null) && (!TextUtils.isEmpty(propName))) {
				dataObject.put(propName, fileName);
			}
			refreshPreview(targetFile);
			callScript(photoCallback, fileName);
		} catch (Exception e) {
			handleError(e);
		} finally {
			setTargetPhoto(null);
		}
	}

	// Hides the photo and video previews and shows the overlay and whichever camera view exists;
	// it is the reverse of showPreview.
	public void showCameraViews() {
		if (photoPreview != null) {
			photoPreview.setVisibility(GONE);
		}
		if (videoPreview != null) {
			videoPreview.setVisibility(GONE);
		}
		if (imageOverlay != null) {
			imageOverlay.setVisibility(VISIBLE);
		}
		if (camera2View != null) {
			camera2View.setVisibility(VISIBLE);
		}
		if (cameraXView != null) {
			cameraXView.setVisibility(VISIBLE);
		}
	}

	// Shared by both video paths: it stores the file name in the bound field, shows the file, and
	// then calls the script callback with that name.
	public final void saveCapturedFile(IXoneObject dataObject, final String propName, final Object videoCallback, final File inputFile) {
		try {
			String fileName = inputFile.getName();
			if ((dataObject != null) && (!TextUtils.isEmpty(propName))) {
				dataObject.put(propName, fileName);
			}
			refreshPreview(inputFile);
			callScript(videoCallback, fileName);
		} catch (Exception e) {
			handleError(e);
		}
	}

	// Enabled use case mask 1 is image capture only; bindAnalyzer and startRecordingInternal later
	// replace it with their own masks. FIT_CENTER keeps the whole frame visible, which is always
	// done inside CameraActivity.
	public final void initCameraX(int index) {
		barcodeReader = createBarcodeReader(barcodeTypes);
		if ((cameraXView != null) && (cameraController != null)) {
			if (TextUtils.isEmpty(cameraFacing)) {
				cameraFacing = POSITION_BACK;
			}
			final CameraSelector cameraSelector = toCameraSelector(cameraFacing);
			cameraController.setCameraSelector(cameraSelector);
			cameraController.setEnabledUseCases(1);
			cameraController.setPinchToZoomEnabled(pinchToZoom);
			cameraController.setTapToFocusEnabled(touchToFocus);
			cameraXView.setBackgroundResource(0);
			cameraXView.setController(cameraController);
			if (keepPreviewAspectRatio || isCameraActivity()) {
				cameraXView.setScaleType(PreviewView.ScaleType.FIT_CENTER);
			}
			FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(cameraXView, index, params);
		}
	}

	// Only the Finalize event is acted on, which CameraX sends once a recording file is closed;
	// the start, status and pause events are ignored.
	public final void onVideoRecordEvent(VideoRecordEvent event) {
		final boolean isFinalize = event instanceof VideoRecordEvent.Finalize;
		try {
			if (isFinalize) {
				requestCameraPermission();
				final ExecutorService exec = getExecutor();
				if (((finalizeFuture != null) && (!finalizeFuture.isDone())) || (videoCallback == null))
					return;
				finalizeFuture = exec.submit(this::showSavedVideo);
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	// Backpressure strategy 0 keeps only the latest frame, so CameraX delivers no new frame until
	// the current ImageProxy is closed. This is why every path through processAnalysisFrame closes
	// the image.
	public final void bindAnalyzer() {
		if (cameraController == null)
			return;
		final ExecutorService exec = getExecutor();
		cameraController.setImageAnalysisBackpressureStrategy(0);
		cameraController.setImageAnalysisAnalyzer(exec, new CameraSurfaceCallback(this));
		if ((analysisWidth > 0) && (analysisHeight > 0)) {
			Size size = new Size(analysisWidth, analysisHeight);
			CameraController.OutputSize analysisResolution = new CameraController.OutputSize(size);
			cameraController.setImageAnalysisTargetSize(analysisResolution);
		}
		// The mask 2 leaves only image analysis enabled; takePhotoInternal merges image capture
		// back in through applyImageCaptureMode before each shot.
		cameraController.setEnabledUseCases(2);
	}

	// Does nothing while a recording is in progress. The video quality is used only by the
	// CameraView path, where it selects the camcorder profile; CameraX recordings are always given
	// an .mp4 extension.
	public void recordVideo(String fileName, String videoQuality, boolean recordAudio, int maxDuration,
			int maxFileSize, Consumer videoCallback) {
		// isRecordingInProgress touches the controller, so when called off the main thread the
		// check is run there and the caller waits for its result.
		boolean stopRecording = Utils.isMainThread() ? isRecordingInProgress()
				: (Boolean) TaskExecutors.<Boolean> callAndWait(this::isRecordingInProgress);
		if (!stopRecording) {
			xoneApp app = xoneApp.getInstance();
			final String versionName = app.getVersionName();
			final String lang = app.getLanguage();
			if (cameraController != null) {
				videoFile = Utils.getFileFromPath(versionName, lang, fileName + ".mp4", false, 1);
				selfObject = getSelfObject();
				if (recordAudio) {
					requestAudioPermissionAndRecord(maxDuration, maxFileSize, videoCallback);
				} else {
					startVideoRecording(maxDuration, maxFileSize, false, videoCallback);
				}
			} else if (camera2View != null) {
				CamcorderProfile camcorderProfile = CameraUtils.getCamcorderProfile(camera2View.getCameraId(),
						videoQuality);
				int fileFormat = camcorderProfile.fileFormat;
				// The extension follows the profile's container, so a THREE_GPP profile turns
				// "vd_x" into "vd_x.3gp"; an unlisted format leaves the name without an extension.
				switch (fileFormat) {
					case MediaRecorder.OutputFormat.THREE_GPP:
						fileName += ".3gp";
						break;
					case MediaRecorder.OutputFormat.MPEG_2_TS:
						fileName += ".mp2";
						break;
					case MediaRecorder.OutputFormat.MPEG_4:
						fileName += ".mp4";
						break;
					case MediaRecorder.OutputFormat.WEBM:
						fileName += ".webm";
						break;
				}
				videoFile = Utils.getFileFromPath(versionName, lang, fileName, false, 1);
				if (camera2View.isCameraOpened()) {
					selfObject = getSelfObject();
					if (recordAudio) {
						requestAudioForCamera2Record(maxDuration, maxFileSize, camcorderProfile);
					} else {
						startCamera2Recording(maxDuration, maxFileSize, false, camcorderProfile);
					}
				} else {
					throw new IllegalStateException("Camera is not open yet");
				}
			} else {
				throw new IllegalStateException("Camera is not open yet");
			}
		}
	}

	// Facing 0 is back and 1 is front; an unrecognised position leaves the view's default facing.
	// Registering this view as callback routes picture, video, frame and open/close events back
	// here.
	public final void initCamera2(int index, String cameraPosition) {
		barcodeReader = createBarcodeReader(barcodeTypes);
		if (camera2View == null)
			return;
		if (TextUtils.isEmpty(cameraPosition)) {
			cameraPosition = POSITION_BACK;
		}
		switch (cameraPosition) {
			case POSITION_BACK:
				camera2View.setFacing(0);
				break;
			case POSITION_FRONT:
				camera2View.setFacing(1);
				break;
		}
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(camera2View, index, params);
		if (autoFocus) {
			camera2View.setAutoFocus(true);
		}
		camera2View.addCallback(this);
	}

	public final void loadOverlayImage() {
		if (imageOverlay == null)
			return;
		imageOverlay.setImageURI(imageOverlayUri);
	}

	// Whether the plugin is present is decided by PluginLoader; when it is not loaded the method
	// throws with the plugin name, otherwise it returns a new instance created by the loader.
	public final ManagedResource checkPluginPresent(String pluginName, String pluginClassName) {
		final ManagedResource instance = (ManagedResource) Reflect.newInstance(pluginClassName);
		final PluginLoader pluginLoader = new PluginLoader(getApplicationContext(), EMPTY_STRING,
				pluginClassName);
		if (!pluginLoader.isLoaded())
			throw new IllegalArgumentException(pluginName + " is not present on this build");
		return (ManagedResource) pluginLoader.createInstance();
	}

	// maxZoom caps the pinch zoom in onScale; 0 is used when no camera or no zoom state is
	// available yet.
	public void updateMaxZoom() {
		if (camera2View != null) {
			maxZoom = camera2View.getMaxZoom();
		} else if (cameraController != null) {
			ZoomState zoomState = cameraController.getZoomState().getValue();
			if (zoomState == null) {
				maxZoom = 0f;
			} else {
				maxZoom = zoomState.getMaxZoomRatio();
			}
		} else {
			maxZoom = 0f;
		}
	}

	// Only the OCR class id, matched case-insensitively, triggers the plugin check; other class
	// ids pass without loading anything.
	public final void checkVaxtorPlugin() {
		if (TextUtils.isEmpty(classId))
			return;
		final String clsLower = classId.toLowerCase(Locale.US);
		if (clsLower.equals(VAXTOR_CLASSID)) {
			if (loadOcrPlugin(VAXTOR_OCR_CLASS_NAME) == null)
				throw new PluginException("Vaxtor OCR plugin is not present");
		}
	}

	// Removes every child this view created and returns the index the camera view had, so
	// initViews can put the new camera back at the same place; -1 is returned when there was no
	// camera view.
	public final int releaseCameraViews() {
		if (imageOverlay != null) {
			removeView(imageOverlay);
			imageOverlay = null;
		}
		if (photoPreview != null) {
			removeView(photoPreview);
			photoPreview = null;
		}
		if (videoPreview != null) {
			removeView(videoPreview);
			videoPreview = null;
		}
		if (videoController != null) {
			removeView(videoController);
			videoController = null;
		}
		if (cameraController != null) {
			CameraUtils.releaseController(cameraController);
			cameraController = null;
		}
		if (camera2View != null) {
			camera2View.stop();
			int index = indexOfChild(camera2View);
			removeViewAt(indexOfChild(camera2View));
			camera2View = null;
			return index;
		} else if (cameraXView != null) {
			int index = indexOfChild(cameraXView);
			removeViewAt(index);
			cameraXView = null;
			return index;
		}
		return -1;
	}

	// A code is reported only once. It is recorded when the first script result is true, an object
	// whose result property is true or missing, or any other value including null. A false result
	// or an empty result list leaves it unrecorded, so the next frame reports it again.
	public final void notifyCodeScanned(final String sCode, final String sFormat, IXoneObject dataFieldObject,
			String sPropertyName) {
		if (TextUtils.isEmpty(sCode))
			return;
		if (scannedCodes == null) {
			scannedCodes = new CopyOnWriteArrayList<>();
		}
		if (!scannedCodes.contains(sCode)) {
			List<ScriptSpec> parsed = dataFieldObject.getEventCallback(EVENT_ONCODESCANNED, sPropertyName);
			if (parsed == null)
				return;
			XoneBaseActivity baseActivity = getBaseActivity();
			if (baseActivity == null)
				return;
			EventOnCodeScanned event = new EventOnCodeScanned(dataFieldObject.getOwnerApp(),
					dataFieldObject, sPropertyName, sCode, sFormat);
			Object[] arguments = new Object[] { new EventArg("e", event) };
			EventCallbackTask task = new EventCallbackTask.Builder().setActivity(baseActivity)
					.setDataObject(dataFieldObject).setHandler(baseActivity.getHandler())
					.setEventHolders(parsed).setArguments(arguments).build();
			// runEvent runs the handlers and waits for them, because their results decide below
			// whether the code is recorded.
			task.runEvent();
			List<Object> scriptResults = task.getScriptResults();
			if (!scriptResults.isEmpty()) {
				Object firstObj = scriptResults.get(0);
				if (firstObj instanceof Boolean) {
					boolean bResult = (Boolean) firstObj;
					if (bResult) {
						scannedCodes.add(sCode);
					}
				} else if (firstObj instanceof NativeObject) {
					boolean bResult = ScriptUtils.getBoolean((NativeObject) firstObj, "result", true);
					if (bResult) {
						scannedCodes.add(sCode);
					}
				} else {
					scannedCodes.add(sCode);
				}
			}
		}
	}

	// Runs after CameraView starts in resumeCamera. Each value is applied again only when the
	// stored variable has the expected type: Integer for exposure, Float for zoom and String for
	// flash mode.
	public void restoreState() {
		final Integer exposure = (Integer) getInternalVariable(VAR_EXPOSURE_COMPENSATION, Integer.class);
		final Float zoom = (Float) getInternalVariable(VAR_ZOOM, Float.class);
		final String flashMode = (String) getInternalVariable(VAR_FLASH_MODE, String.class);
		if (exposure != null) {
			setExposureCompensationInternal(exposure);
		}
		if (zoom != null) {
			setZoomPercent(zoom);
		}
		if (flashMode != null) {
			setFlashModeInternal(flashMode);
		}
	}

	// While a script function with a parent scope runs, "self" in that scope is set to the object
	// captured when the capture started; the previous value is restored in finally, even when the
	// callback throws.
	public void callScript(Object scriptReference, Object... params) {
		Scriptable parentScope;
		if (scriptReference instanceof org.mozilla.javascript.Function) {
			org.mozilla.javascript.Function scriptFunction = (org.mozilla.javascript.Function) scriptReference;
			parentScope = scriptFunction.getParentScope();
		} else {
			parentScope = null;
		}
		if (parentScope == null) {
			XOneJavascript.invokeOnObject(scriptReference, params);
			return;
		}
		// Expose the captured "self" object while the callback runs
		final String sObjName = "self";
		final Object objPrevSelf = ScriptableObject.getProperty(parentScope, sObjName);
		ScriptableObject.putProperty(parentScope, sObjName, selfObject);
		try {
			XOneJavascript.invokeOnObject(scriptReference, params);
		} finally {
			ScriptableObject.putProperty(parentScope, sObjName, objPrevSelf);
		}
	}

	// Writes an attribute of the bound field as text, so a value of true is stored as "true".
	public final void setFieldValue(String fieldName, Object fieldValue) {
		if ((dataObject == null) || (TextUtils.isEmpty(propName)) || (TextUtils.isEmpty(fieldName)))
			return;
		dataObject.SetFieldPropertyValue(propName, fieldName, String.valueOf(fieldValue));
	}

	// Frames are only processed while the lifecycle has not been destroyed and the view is
	// attached to a window.
	public boolean canStartCamera() {
		return ((!isDestroyed()) && isAttachedToWindow());
	}

	// Failures are only printed, because these variables are only needed to restore settings after
	// a restart.
	public final void setInternalVariable(String variableName, Object variableValue) {
		if (dataObject == null)
			return;
		final String internalName = PREFIX_INTERNAL_VARIABLE + variableName;
		try {
			dataObject.setVariables(internalName, variableValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// An unknown API name throws before any child is added. With CameraView, scanning starts as
	// soon as an oncodescanned handler exists; CameraX scanning is enabled separately through
	// bindAnalyzer.
	public final void initCameraApi(String cameraApi, int index) {
		switch (cameraApi) {
			case CAMERA_2_API_V1:
				camera2View = new CameraView(getContext());
				camera2View.setUseLegacyApi(true);
				initCamera2(index, cameraFacing);
				break;
			case CAMERA_2_API_V2:
				camera2View = new CameraView(getContext());
				camera2View.setUseLegacyApi(false);
				initCamera2(index, cameraFacing);
				break;
			case CAMERA_X:
				cameraXView = new PreviewView(getContext());
				imageOverlay = new AppCompatImageView(getContext());
				cameraController = new LifecycleCameraController(getContext());
				initCameraX(index);
				break;
			default:
				throw new UnsupportedOperationException("Invalid camera API " + cameraApi);
		}

		List<ScriptSpec> parsed = dataObject.getEventCallback(EVENT_ONCODESCANNED, propName);
		if (camera2View != null) {
			if (parsed != null) {
				if (Utils.isMainThread()) {
					camera2View.setScanning(true);
				} else {
					camera2View.post(this::startScanning);
				}
			}
		}
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	// Does nothing unless both preview children exist and the file is on disk; off the main thread
	// the preview is posted to the view.
	public void refreshPreview(File previewFile) {
		if ((photoPreview == null) || (videoPreview == null) || (previewFile == null)
				|| (!previewFile.exists())) {
			return;
		}
		if (Utils.isMainThread()) {
			showPreview(previewFile);
		} else {
			post(() -> showPreviewFile(previewFile));
		}
	}

	// Both previews start hidden and use the computed view size. The media controller is anchored
	// to the video view, so playback controls appear over it.
	public final void initPreviewViews(final int index) {
		photoPreview = new AppCompatImageView(getContext());
		photoPreview.setVisibility(GONE);
		LayoutParams photoParams = new LayoutParams(viewWidth, viewHeight);
		addView(photoPreview, index, photoParams);

		videoPreview = new VideoView(getContext());
		videoPreview.setOnErrorListener(XOneCameraView::logVideoError);
		videoPreview.setVisibility(GONE);
		LayoutParams videoParams = new LayoutParams(viewWidth, viewHeight);
		videoController = new MediaController(getContext());
		videoController.setAnchorView(videoPreview);
		videoPreview.setMediaController(videoController);
		videoParams.gravity = Gravity.CENTER;
		addView(videoPreview, index, videoParams);
	}

	public boolean isPaused() {
		return paused;
	}

	// ImageUtils.isImageFile decides which preview is used; the live camera and the overlay are
	// hidden in both cases. For video, the first image is released and playback starts at 1 ms.
	public void showPreview(File sFile) {
		if (camera2View != null) {
			camera2View.setVisibility(GONE);
		}
		if (cameraXView != null) {
			cameraXView.setVisibility(GONE);
		}
		Uri uri = Uri.fromFile(sFile);
		boolean bShowImage = ImageUtils.isImageFile(sFile);
		if (bShowImage) {
			if (photoPreview != null) {
				if (videoPreview != null) {
					videoPreview.stopPlayback();
					videoPreview.setVisibility(GONE);
				}
				if (videoController != null) {
					videoController.hide();
				}
				photoPreview.setVisibility(VISIBLE);
				photoPreview.setImageURI(uri);
				if (imageOverlay != null) {
					imageOverlay.setVisibility(GONE);
				}
			}
		} else {
			if (videoPreview == null)
				return;
			if (photoPreview != null) {
				photoPreview.setImageURI(null);
				photoPreview.setVisibility(GONE);
			}
			if (imageOverlay != null) {
				imageOverlay.setVisibility(GONE);
			}
			videoPreview.setVisibility(VISIBLE);
			videoPreview.setVideoURI(uri);
			videoPreview.seekTo(1);
			// Posting defers the controller until after the video view has taken its new state;
			// show(0) keeps it visible until it is hidden.
			post(this::showVideoController);
		}

	}

	// The first call builds the view through createView. Later calls store the new source and
	// sizes and let refreshCamera apply them without recreating everything.
	@Override
	public void Refresh(Context context, AppContext app, WebViewHost host, IXoneObject dataSource,
			PageSource pageSource, Boolean disableLegacy, PropertyNamed parentCtrl,
			int parentWidth, int parentHeight, int maxParentWidth, int maxParentHeight, int group,
			List deps, int widthLimit, int heightLimit) {
		if (!isCreated()) {
			createView(context, app, host, dataSource, pageSource, false, false, false, disableLegacy,
					parentCtrl, parentWidth, parentHeight, maxParentWidth, maxParentHeight, group, deps,
					widthLimit, heightLimit);
			return;
		}
		dataObject = dataSource;
		cssItem = pageSource;
		layoutWidth = parentWidth;
		layoutHeight = parentHeight;
		maxWidth = maxParentWidth;
		maxHeight = maxParentHeight;
		this.widthLimit = widthLimit;
		this.heightLimit = heightLimit;
		refreshCamera();
	}

	// The manager is created and initialised with the current options but not kept in a field.
	public void initMlManager() {
		final ManagedResource mlManager = getNewMlManager();
		mlManager.initialize(getMlOptionsMap());
	}

	public final boolean isCameraActivity() {
		return (getContext() instanceof CameraActivity);
	}

	// The path is resolved and its parent folders are created, with a failure only logged, before
	// the path is stored in photoFile for the save methods. The capture call is run through
	// TaskExecutors.runAndWait, so the caller waits until it has been issued.
	public void takePhotoToFile(String photoFile, ImageResultListener imageCallback,
			ImageErrorCallback errorCallback) {
		final xoneApp app = xoneApp.getInstance();
		final File imageFile = Utils.getFileFromPath(app.getVersionName(), app.getLanguage(), photoFile,
				false, 1);
		final File parentFolders = imageFile.getParentFile();
		if ((parentFolders != null) && (!parentFolders.exists())) {
			if (!parentFolders.mkdirs()) {
				Utils.logLine(MOD_NAME, "Cannot create parent folders for path " + imageFile.getAbsolutePath());
			}
		}
		this.photoFile = imageFile;
		if (camera2View == null && cameraXView == null) {
			throw new NullPointerException("Camera view not found");
		} else if ((camera2View != null) && (!camera2View.isCameraOpened())) {
			throw new IllegalStateException("Camera is not open yet");
		}
		selfObject = getSelfObject();
		TaskExecutors.runAndWait(() -> takePhotoInternal(imageCallback, errorCallback));
	}

	// The overlay's id lets loadMlModel tell whether ML was already set up, by looking up a child
	// with that id.
	public final void addFocusOverlay() {
		focusOverlay = new MarkerOverlayView(getContext());
		focusOverlay.setId(ViewIds.mlOverlay);
		LayoutParams overlayParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		overlayParams.gravity = Gravity.CENTER;
		addView(focusOverlay, overlayParams);
	}

	// Returns the CameraX ImageCapture flash modes: 0 for auto, 1 for on and 2 for off. Torch and
	// red-eye also request flash on, and unknown names throw.
	public final int toFlashCode(String modeStr) {
		switch (modeStr) {
			case CAMERA_MODE_AUTO:
				return 0;
			case CAMERA_MODE_OFF:
				return 2;
			case CAMERA_MODE_ON:
			case CAMERA_MODE_TORCH:
			case CAMERA_MODE_RED_EYE:
				return 1;
			default:
				throw new IllegalArgumentException("Unknown flash mode " + modeStr);
		}
	}

	// Children are added in this order: previews, camera, overlay. With index -1 each is appended,
	// giving photo, video, camera, overlay. With index 0 each insert goes in front of the last,
	// giving camera, video, photo, with the overlay still appended last.
	public final void initViews(int index) {
		initPreviewViews(index);
		initCameraApi(cameraApi, index);
		addImageOverlayView();
	}

	// Reports whether the controller has image analysis enabled, and false without a controller;
	// applyImageCaptureMode uses it to keep bit 2.
	public boolean isTorchEnabled() {
		CameraController currentController = cameraController;
		if (currentController == null)
			return false;
		return currentController.isImageAnalysisEnabled();
	}

	public final void addImageOverlayView() {
		LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageOverlay = new AppCompatImageView(getContext());
		imageOverlay.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(imageOverlay, imageParams);
	}

	// Reports whether the controller has image capture enabled, and false without a controller;
	// applyImageCaptureMode uses it to keep bit 1.
	public boolean isFlashOn() {
		CameraController currentController = cameraController;
		if (currentController == null)
			return false;
		return currentController.isImageCaptureEnabled();
	}

	// Values for CameraView.setFlash; getFlashMode maps 0 to 4 back to off, on, torch, auto and
	// red_eye, the exact inverse of this switch.
	public final int toFlashModeValue(String modeStr) {
		switch (modeStr) {
			case CAMERA_MODE_AUTO:
				return 3;
			case CAMERA_MODE_OFF:
				return 0;
			case CAMERA_MODE_ON:
				return 1;
			case CAMERA_MODE_TORCH:
				return 2;
			case CAMERA_MODE_RED_EYE:
				return 4;
			default:
				throw new IllegalArgumentException("Unknown flash mode " + modeStr);
		}
	}

	// When only analysis is enabled (mask 2) and captureMode is 1, the result is 1|2 = 3, so
	// scanning continues while capture is enabled; with video capture enabled too it would be 7.
	public void applyImageCaptureMode(int captureMode) {
		if (cameraController == null)
			return;
		// Combine the currently enabled modes with the requested one as a bit mask
		int modeMask = (isFlashOn() || (captureMode == 1)) ? 1 : 0;
		if ((isTorchEnabled()) || (captureMode == 2)) {
			modeMask |= 2;
		}
		if ((isStabilizationEnabled()) || (captureMode == 4)) {
			modeMask |= 4;
		}
		cameraController.setEnabledUseCases(modeMask);
	}

	// The controller is checked first, so when a controller exists the CameraView is never asked.
	public boolean isRecordingInProgress() {
		if (cameraController != null)
			return cameraController.isRecording();
		if (camera2View != null)
			return camera2View.isRecording();
		return false;
	}

	// The whole frame is read as luminance with no horizontal flip. A missing reader or a frame
	// where the reader finds nothing, fails the checksum or hits a format error all give null;
	// other runtime exceptions reach scanCodes.
	public final Result decodeWithZxing(byte[] bytesToScan, int bytesWidth, int bytesHeight) {
		PlanarYUVLuminanceSource source;
		BinaryBitmap bitmap;
		Result zxingResult = null;
		try {
			source = new PlanarYUVLuminanceSource(bytesToScan, bytesWidth, bytesHeight, 0, 0, bytesWidth,
					bytesHeight, false);
			bitmap = new BinaryBitmap(new HybridBinarizer(source));
			if (barcodeReader != null) {
				zxingResult = barcodeReader.decode(bitmap);
			}
		} catch (NotFoundException | ChecksumException | FormatException e) {
			// No readable code in this frame
		}
		return zxingResult;
	}

	// Inflates the viewfinder layout as a child of this view, on top of the views added before it.
	public final void inflateOverlay() {
		LayoutInflater.from(getContext()).inflate(LayoutIds.viewfinder, this);
	}

	public boolean isStabilizationEnabled() {
		CameraController currentController = cameraController;
		if (currentController == null)
			return false;
		return currentController.isVideoCaptureEnabled();
	}

	// Every path must close the ImageProxy, since CameraX holds the next frame until then;
	// scanFrame and scanCodes close it on their own exits.
	public final void processAnalysisFrame(ImageProxy imageProxy) {
		if (!canStartCamera()) {
			CameraUtils.closeImage(imageProxy);
			return;
		}
		try {
			processOcrFrame(imageProxy);
			scanFrame(imageProxy);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void startScanning() {
		camera2View.setScanning(true);
	}

	// When the camera permission is already granted the preview is started at once. Otherwise a
	// non-mandatory request is built, handed to the activity, which must implement
	// PermissionListener, and sent through PermissionsManager; onCameraPermissionResult starts the
	// camera once the grant arrives.
	public final void requestCameraPermission() {
		if (PermissionsManager.isSingleGranted(getApplicationContext(), Manifest.permission.CAMERA)) {
			startCamera();
			return;
		}
		final PermissionRequest permissionRequest = new PermissionRequest.Builder().setMandatory(false)
				.setRequestCode(8006)
				.setMessage(getContext().getString(ResIdsGroupD.secondId))
				.setCallback(this::onCameraPermissionResult).addPermission(Manifest.permission.CAMERA).build();
		final PermissionListener pl = (PermissionListener) getActivity();
		pl.onPermissionsGranted(permissionRequest);
		PermissionsManager.requestPermissions(getActivity(), permissionRequest);
	}

	// Receives the set of granted permission codes and starts the camera only when CAMERA is among
	// them.
	public final void onCameraPermissionResult(Set<String> permissionCodes) {
		if (permissionCodes.contains(Manifest.permission.CAMERA)) {
			startCamera();
		}
	}

	// Recorded CameraView videos are finalized on the executor through showSavedPhoto, which uses
	// the video callback; nothing is done while a finalize is pending or when no callback was
	// given.
	@Override
	public void onVideoRecorded(CameraView cameraView, final String sFile, int orientation, int mirror) {
		try {
			requestCameraPermission();
			final ExecutorService exec = getExecutor();
			if (((finalizeFuture != null) && (!finalizeFuture.isDone())) || (videoCallback == null))
				return;
			final File outputFile = new File(sFile);
			finalizeFuture = exec.submit(() -> showSavedPhoto(outputFile));
		} catch (Exception e) {
			handleError(e);
		}
	}

	// A frame is dropped and closed while a previous preview-frame analysis is still running or
	// when no oncodescanned handler is bound.
	public final void scanFrame(ImageProxy imageProxy) {
		if (((analysisFuture != null) && (!analysisFuture.isDone()))
				|| (dataObject.getEventCallback(EVENT_ONCODESCANNED, propName) == null)) {
			CameraUtils.closeImage(imageProxy);
			return;
		}
		scanCodes(null, imageProxy, imageProxy.getWidth(), imageProxy.getHeight());
	}

	public final void showSavedFile(File inputFile) {
		refreshPreview(inputFile);
	}

	// JPEG bytes from CameraView are saved on the executor; a pending save or a missing callback
	// drops the picture.
	@Override
	public void onPictureTaken(CameraView cameraView, final byte[] bytes, int orientation) {
		try {
			requestCameraPermission();
			final ExecutorService exec = getExecutor();
			if (((photoFuture != null) && (!photoFuture.isDone())) || (photoCallback == null))
				return;
			photoFuture = exec.submit(() -> savePhotoBytesAsync(bytes));
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void onCameraReady(CameraView cameraView) {

	}

	// Runs once from createView. A hidden page source returns early with created still false, so
	// the next Refresh tries to create the view again.
	public final void applyAttributes() {
		if ((cssItem != null) && (isPageSourceBusy())) {
			setVisibility(GONE);
			return;
		}
		ViewLayoutHelper.applyMargins(this, dataObject, propName, layoutWidth, layoutHeight,
				maxWidth, maxHeight, widthLimit, heightLimit);
		viewWidth = getWidthValue();
		viewHeight = getHeightValue();
		classId = getStringPropertyOrEmpty("classid");
		cameraApi = getCameraApi();
		cameraFacing = getStringProperty("camera", POSITION_BACK);
		barcodeTypes = getStringProperty("code-type", EMPTY_STRING);
		imageOverlayUri = getImageOverlayValue();
		touchToFocus = getBooleanProperty("touch-to-focus", true);
		pinchToZoom = getBooleanProperty("pinch-to-zoom", true);
		// The older "use-firebase" property is consulted only when "use-mlkit" is not set.
		useMlKit = getFirstBooleanProperty(true, "use-mlkit", "use-firebase");
		autoFocus = getBooleanProperty("autofocus", true);
		keepPreviewAspectRatio = getBooleanProperty("keep-preview-aspect-ratio", false);
		boolean useViewFinder = getBooleanProperty("use-viewfinder", false);
		// ML
		mlModel = getStringProperty(HASH_TYPE_ML_MODEL, EMPTY_STRING);
		mlClasses = getStringProperty(HASH_TYPE_ML_CLASSES, EMPTY_STRING);
		mlInputSize = getIntProperty(HASH_TYPE_ML_INPUT_SIZE, 0);
		mlQuantized = getBooleanProperty(HASH_TYPE_ML_MODEL_QUANTIZED, true);
		mlUseGpu = getBooleanProperty(HASH_TYPE_USE_GPU, false);
		mlUseNnapi = getBooleanProperty(HASH_TYPE_USE_NNAPI, false);
		mlUseXnnpack = getBooleanProperty(HASH_TYPE_USE_XNNPACK, false);
		mlUseYoloV5 = getBooleanProperty(HASH_TYPE_USE_YOLOV5, false);
		mlThreads = getIntProperty(HASH_TYPE_THREADS, 4);
		mlFilterIndexes = getIntListProperty(HASH_TYPE_FILTER_INDEXES, new ArrayList<>());
		mlMinConfidence = getDoubleProperty(HASH_TYPE_FILTER_MIN_CONFIDENCE, 0d);
		// The defaults here are 1024 by 768, while loadMlModel uses 0, which leaves the analysis
		// size unset.
		analysisWidth = getIntProperty("analysis-width", 1024);
		analysisHeight = getIntProperty("analysis-height", 768);

		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		layoutParams.width = viewWidth;
		layoutParams.height = viewHeight;
		setLayoutParams(layoutParams);
		setTag(propName);
		// An empty camera-api value throws after the layout parameters are set but before any
		// child view exists.
		if (TextUtils.isEmpty(cameraApi))
			throw new IllegalArgumentException("Please specify a camera API");
		initViews(-1);
		loadOverlayImage();
		final File showFile = getValueAsFile();
		// A saved capture in the bound field is shown instead of starting the camera; showing it
		// is posted so it runs after the layout built here.
		if (showFile != null) {
			post(() -> showSavedFile(showFile));
		} else {
			if (!isCameraActivity()) {
				requestCameraPermission();
			}
		}
		if (isMlModelConfigured()) {
			initMlManager();
			addFocusOverlay();
		}
		if (useViewFinder) {
			inflateOverlay();
		}
		// A non-empty classid binds the analyzer even when no oncodescanned handler exists, since
		// CameraX frames are also passed to the OCR step.
		if (!TextUtils.isEmpty(classId)) {
			checkVaxtorPlugin();
			bindAnalyzer();
		}
		final List parsed = dataObject.getEventCallback(EVENT_ONCODESCANNED, propName);
		if (parsed != null) {
			bindAnalyzer();
		}
		// Binding ties the controller to the activity lifecycle, so the context must be a
		// LifecycleOwner or the cast fails.
		if (cameraController != null) {
			cameraController.bindToLifecycle((LifecycleOwner) getContext());
		}
		created = true;
	}

	public final void setCameraSelector(final CameraSelector cameraSelector) {
		cameraController.setCameraSelector(cameraSelector);
	}

	// The selector is compared by identity with the two CameraX default constants. This works
	// because toCameraSelector only ever installs those constants; any other selector throws with
	// the caller's name.
	public final String getFacingLabel(String callerName) {
		if (cameraController == null)
			return POSITION_BACK;
		final CameraSelector cameraSelector;
		if (Utils.isMainThread()) {
			cameraSelector = cameraController.getCameraSelector();
		} else {
			final LifecycleCameraController cameraController = this.cameraController;
			cameraSelector = (CameraSelector) TaskExecutors.callAndWait(cameraController::getCameraSelector);
		}
		if (cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA) {
			return POSITION_FRONT;
		} else if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
			return POSITION_BACK;
		} else {
			throw new IllegalArgumentException(callerName + "(): Cannot obtain camera");
		}
	}

	public final void setFacingMode(int cameraFacing) {
		camera2View.setFacing(cameraFacing);
	}

	// Emptying the list lets codes that were already accepted be reported again.
	@ScriptAllowed
	@Keep
	public void clearScannedCodes() {
		if (scannedCodes == null)
			return;
		scannedCodes.clear();
	}

	// Stores the sources and sizes, derives propName from the page source style, and leaves the
	// real work to applyAttributes.
	@Override
	public void createView(Context context, AppContext app, WebViewHost host, IXoneObject dataSource,
			PageSource pageSource, Boolean recreate, Boolean nodata, Boolean superView,
			Boolean disableLegacy, PropertyNamed parentCtrl, int parentWidth, int parentHeight,
			int maxParentWidth, int maxParentHeight, int group, List deps, int widthLimit,
			int heightLimit) {
		created = false;
		dataObject = dataSource;
		cssItem = pageSource;
		layoutWidth = parentWidth;
		layoutHeight = parentHeight;
		maxWidth = maxParentWidth;
		maxHeight = maxParentHeight;
		this.widthLimit = widthLimit;
		this.heightLimit = heightLimit;
		propName = getObjectName(cssItem);
		// A single space is not empty to TextUtils, so the property getters still query the data
		// object instead of returning their defaults.
		if (TextUtils.isEmpty(propName)) {
			propName = " ";
		}
		applyAttributes();
	}

	// Fires the oncameraclosed script handlers asynchronously; nothing happens without a data
	// object, a XoneBaseActivity or a bound handler.
	@Override
	public void onCameraClosed(CameraView cameraView) {
		if ((dataObject == null) || (TextUtils.isEmpty(propName)))
			return;
		XoneBaseActivity baseActivity = getBaseActivity();
		if (baseActivity == null)
			return;
		final List<ScriptSpec> handlers = dataObject.getEventCallback("oncameraclosed", propName);
		if (handlers == null)
			return;
		final EventOnCameraClosed closeEvent = new EventOnCameraClosed(dataObject.getOwnerApp(),
				dataObject, propName);
		final Object[] arguments = new Object[] { new EventArg("e", closeEvent) };
		final EventCallbackTask task = new EventCallbackTask.Builder().setActivity(baseActivity)
				.setDataObject(dataObject).setHandler(baseActivity.getHandler()).setEventHolders(handlers)
				.setArguments(arguments).build();
		task.runSeriallyAsyncTask();
	}

	// CameraView facing 1 is reported as front and 0 as back; any other value throws with the
	// caller's name.
	public final String getCamera2Facing(String callerName) {
		if (camera2View == null)
			return POSITION_BACK;
		final int facing = camera2View.getFacing();
		switch (facing) {
			case 1:
				return POSITION_FRONT;
			case 0:
				return POSITION_BACK;
			default:
				throw new IllegalArgumentException(callerName + "(): Invalid camera " + facing);
		}
	}

	// Starts CameraX recording with audio only if RECORD_AUDIO was granted; when it is refused, no
	// recording starts.
	public final void onAudioPermissionForVideo(int maxDuration, int maxFileSize,
			Consumer videoCallback, Set<String> permissionCodes) {
		if (permissionCodes.contains(Manifest.permission.RECORD_AUDIO)) {
			startVideoRecording(maxDuration, maxFileSize, true, videoCallback);
		}
	}

	// A preview frame is dropped while the previous one is still being analysed. Each frame is
	// scanned on the executor, off the CameraView callback thread.
	@Override
	public void onPreviewFrameAvailable(CameraView cameraView, final byte[] bytes, int width, int height, int mirror) {
		if ((analysisFuture != null) && (!analysisFuture.isDone()))
			return;
		analysisFuture = getExecutor().submit(() -> onPreviewFrame(bytes, width, height));
	}

	// Unknown names map to the back camera through toCameraSelector; off the main thread the
	// change is posted to the view.
	public final void setCameraSelectorByName(String cameraFacing) {
		if (cameraController == null)
			return;
		final CameraSelector cameraSelector = toCameraSelector(cameraFacing);
		if (Utils.isMainThread()) {
			cameraController.setCameraSelector(cameraSelector);
		} else {
			post(() -> setCameraSelector(cameraSelector));
		}
	}

	// The CameraView counterpart of onAudioPermissionForVideo.
	public final void onAudioPermissionForRecord(int maxDuration, int maxFileSize, CamcorderProfile videoProfile,
			Set<String> permissionCodes) {
		if (permissionCodes.contains(Manifest.permission.RECORD_AUDIO)) {
			startCamera2Recording(maxDuration, maxFileSize, true, videoProfile);
		}
	}

	// Same flow as onCameraClosed but for the oncameraopened handlers.
	@Override
	public void onCameraOpened(CameraView cameraView) {
		if ((dataObject == null) || (TextUtils.isEmpty(propName)))
			return;
		XoneBaseActivity baseActivity = getBaseActivity();
		if (baseActivity == null)
			return;
		final List<ScriptSpec> handlers = dataObject.getEventCallback("oncameraopened", propName);
		if (handlers == null)
			return;
		final EventOnCameraOpened closeEvent = new EventOnCameraOpened(dataObject.getOwnerApp(),
				dataObject, propName);
		final Object[] arguments = new Object[] { new EventArg("e", closeEvent) };
		final EventCallbackTask task = new EventCallbackTask.Builder().setActivity(baseActivity)
				.setDataObject(dataObject).setHandler(baseActivity.getHandler()).setEventHolders(handlers)
				.setArguments(arguments).build();
		task.runSeriallyAsyncTask();
	}

	// Unlike the CameraX path, an unknown name throws here; the facing change is posted to the
	// camera view when called off the main thread.
	public final void setCameraFacing(String callerName, String cameraFacing) {
		if (camera2View == null)
			return;
		int cameraFacingValue;
		switch (cameraFacing) {
			case POSITION_BACK:
				cameraFacingValue = 0;
				break;
			case POSITION_FRONT:
				cameraFacingValue = 1;
				break;
			default:
				throw new IllegalArgumentException(callerName + "(): Invalid camera " + cameraFacing);
		}
		if (Utils.isMainThread()) {
			setFacingMode(cameraFacingValue);
		} else {
			camera2View.post(() -> setFacingMode(cameraFacingValue));
		}
	}

	// Posted by startCamera. It does nothing when the activity is cancelled, and the activity must
	// implement Cancellable. CameraView is started only if it is not already open, and zoom limits
	// and saved settings are refreshed after it starts; the CameraX preview is reattached to the
	// controller.
	public final void resumeCamera() {
		final Cancellable activity = (Cancellable) getActivity();
		if ((activity == null) || (activity.isCancelled()))
			return;
		try {
			showCameraPreview();
			if ((camera2View != null) && (!camera2View.isCameraOpened())) {
				camera2View.start();
				updateMaxZoom();
				restoreState();
			}
			final PreviewView cameraX = getCameraX();
			if (cameraX != null) {
				cameraX.setController(getCameraController());
			}
			final AppCompatImageView imageOverlay = getImageOverlay();
			if (imageOverlay != null) {
				imageOverlay.setVisibility(VISIBLE);
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	// Same permission flow as requestCameraPermission, but for the microphone; the callback
	// carries the recording limits so recording can start after the grant.
	public final void requestAudioPermissionAndRecord(int maxDuration, int maxFileSize,
			Consumer videoCallback) {
		if (PermissionsManager.isSingleGranted(getApplicationContext(),
				Manifest.permission.RECORD_AUDIO)) {
			startVideoRecording(maxDuration, maxFileSize, true, videoCallback);
			return;
		}
		final PermissionRequest permissionRequest = new PermissionRequest.Builder().setMandatory(false)
				.setRequestCode(8006)
				.setMessage(getContext().getString(ResIdsGroupD.secondId))
				.setCallback(permissionCodes -> onAudioPermissionForVideo(maxDuration, maxFileSize, videoCallback, permissionCodes))
				.addPermission(Manifest.permission.RECORD_AUDIO).build();
		final PermissionListener pl = (PermissionListener) getActivity();
		pl.onPermissionsGranted(permissionRequest);
		PermissionsManager.requestPermissions(getActivity(), permissionRequest);
	}

	// The mask 4 leaves only video capture enabled while recording. Returning the Recording
	// through recordingFuture lets stopRecording stop it later.
	public final Recording startRecordingInternal(int maxDuration, int maxFileSize, boolean recordAudio,
			Consumer videoCallback) {
		try {
			cameraController.setEnabledUseCases(4);
			final ExecutorService exec = getExecutor();
			FileOutputOptions.Builder outputOptionsBuilder = new FileOutputOptions.Builder(videoFile);
			// maxDuration is in seconds and converted to milliseconds, so 30 becomes 30000; values
			// of 0 or below leave the duration or size unlimited.
			if (maxDuration > 0) {
				outputOptionsBuilder.setDurationLimitMillis(maxDuration * 1000L);
			}
			if (maxFileSize > 0) {
				outputOptionsBuilder.setFileSizeLimit(maxFileSize);
			}
			final FileOutputOptions fileOptions = outputOptionsBuilder.build();
			final AudioConfig audioSettings = AudioConfig.create(recordAudio);
			return cameraController.startRecording(fileOptions, audioSettings, exec,
					videoCallback);
		} catch (Exception e) {
			handleError(e);
			return null;
		}
	}

	// Unchecked cast of the context; callers that cast the result to XoneBaseActivity, Cancellable
	// or PermissionListener fail when the context does not implement them.
	public <T extends Activity> T getActivity() {
		return (T) getContext();
	}

	// Only CameraView reports frame rate modes; with CameraX an empty array is returned.
	@ScriptAllowed
	@Keep
	public NativeArray getAvailableFpsModes() {
		if (camera2View == null) {
			return new NativeArray(0L);

		}
		Integer[] modes = camera2View.getAvailableFpsModes().toArray(new Integer[0]);
		return new NativeArray(modes);
	}

	public XoneBaseActivity getBaseActivity() {
		Activity activity = getActivity();
		if (!(activity instanceof XoneBaseActivity))
			return null;
		return (XoneBaseActivity) activity;
	}

	// Paused views always report "back"; without either camera this throws instead of guessing.
	@ScriptAllowed
	@Keep
	public String getCamera(Object... args) {
		String methodName = "GetCamera";
		if (isPaused())
			return POSITION_BACK;
		if (camera2View != null) {
			return getCamera2Facing(methodName);
		} else if (cameraController != null) {
			return getFacingLabel(methodName);
		}
		throw new IllegalArgumentException(methodName + "(): Camera not started yet");
	}

	public LifecycleCameraController getCameraController() {
		return cameraController;
	}

	public PreviewView getCameraX() {
		return cameraXView;
	}

	@Override
	public PropertyNamed getCssItem() {
		return null;
	}

	public int 	getCurrentCameraDeviceOrientation() {
		if (camera2View == null) {
			throw new NullPointerException("Camera not initialized yet");
		}
		return camera2View.getCurrentCameraDeviceOrientation();
	}

	public int getCurrentDeviceOrientation() {
		return deviceOrientation;
	}

	@Override
	public IXoneObject getDataObject() {
		return dataObject;
	}

	// Falls back to v2 unless setDefaultCameraApi stored a non-empty value.
	public String getDefaultCameraApi() {
		return (!TextUtils.isEmpty(defaultCameraApi)) ? defaultCameraApi : CAMERA_2_API_V2;
	}

	// Recreated on demand after onStateChanged shut it down on ON_DESTROY.
	public ExecutorService getExecutor() {
		if (executor != null)
			return executor;
		return (executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("CameraThread")));
	}

	// With CameraX an enabled torch is reported as "torch" before the capture flash mode is
	// checked. Both controller reads are run on the main thread and waited for. Unknown values
	// give an empty string.
	@ScriptAllowed
	@Keep
	public String getFlashMode() {
		if (isPaused())
			return EMPTY_STRING;
		String flashMode;
		if (camera2View != null) {
			switch (camera2View.getFlash()) {
				case 3:
					flashMode = CAMERA_MODE_AUTO;
					break;
				case 1:
					flashMode = CAMERA_MODE_ON;
					break;
				case 2:
					flashMode = CAMERA_MODE_TORCH;
					break;
				case 0:
					flashMode = CAMERA_MODE_OFF;
					break;
				case 4:
					flashMode = CAMERA_MODE_RED_EYE;
					break;
				default:
					flashMode = "";
					break;
			}
		} else if (cameraController != null) {
			final boolean isTorchOn = (Integer) TaskExecutors.<Integer> callAndWait(this::getTorchState) == 1;
			if (isTorchOn) {
				flashMode = CAMERA_MODE_TORCH;
			} else {
				final LifecycleCameraController cameraController = this.cameraController;
				int flashMode2 = (Integer) TaskExecutors.callAndWait(cameraController::getImageCaptureFlashMode);
				switch (flashMode2) {
					case 0:
						flashMode = CAMERA_MODE_AUTO;
						break;
					case 1:
						flashMode = CAMERA_MODE_ON;
						break;
					case 2:
						flashMode = CAMERA_MODE_OFF;
						break;
					default:
						flashMode = "";
						break;
				}
			}
		} else {
			Utils.logLine(MOD_NAME, "No camera is opened, cannot obtain flash mode");
			return EMPTY_STRING;
		}
		return flashMode;
	}

	public AppCompatImageView getImageOverlay() {
		return imageOverlay;
	}

	// The CameraX ratio is read on the main thread through getMaxZoomRatio; 0 means no camera or
	// no zoom state yet.
	@ScriptAllowed
	@Keep
	public float getMaxZoom() {
		if (isPaused())
			return 0f;
		if (camera2View != null) {
			return camera2View.getMaxZoom();
		} else if (cameraController != null) {
			return (Float) TaskExecutors.callAndWait(this::getMaxZoomRatio);
		} else
			return 0f;
	}

	public ViewTag getOcrManager() {
		return null;
	}

	@Override
	public String getPropName() {
		return propName;
	}

	// Returns a script array built from the accepted codes, creating the list first so the result
	// is never null.
	@ScriptAllowed
	@Keep
	public NativeArray getScannedCodes() {
		if (scannedCodes == null) {
			scannedCodes = new CopyOnWriteArrayList<>();
		}
		return JsConversions.listToScriptable(scannedCodes);
	}

	// CameraView supplies its own ratio strings. For CameraX the JPEG output sizes are reduced to
	// ratios in a set, so sizes with the same ratio appear once; any error there gives an empty
	// array.
	@ScriptAllowed
	@SuppressLint("NewApi")
	@Keep
	public NativeArray getSupportedAspectRatios() {
		String methodName = "GetSupportedAspectRatios";
		if (isPaused()) {
			return new NativeArray(0L);
		}
		if (camera2View != null) {
			if (!camera2View.isCameraOpened()) {
				throw new IllegalStateException(methodName + "(): Camera is not open yet");
			}
			NativeArray hlRatios = JsConversions.setToScriptable(camera2View.getSupportedAspectRatiosString());
			return (hlRatios == null) ? new NativeArray(0L) : hlRatios;
		} else if (cameraController != null) {
			try {
				Size[] sizes;
				Camera2CameraInfo camera2CameraInfo = getCamera2Info();
				StreamConfigurationMap streamConfigurationMap = camera2CameraInfo
						.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				if (streamConfigurationMap == null) {
					return new NativeArray(0L);
				}
				sizes = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);
				if (sizes == null) {
					return new NativeArray(0L);
				}
				Set<String> aspectRatios = new HashSet<>();
				for (Size size : sizes) {
					if (size == null)
						continue;
					final String aspectRatio = CameraUtils.getAspectRatio(size);
					aspectRatios.add(aspectRatio);
				}
				NativeArray hlRatios = JsConversions.setToScriptable(aspectRatios);
				return (hlRatios == null) ? new NativeArray(0L) : hlRatios;
			} catch (Exception e) {
				return new NativeArray(0L);
			}
		} else {
			throw new NullPointerException(methodName + "(): Camera view not found");

		}
	}

	// With CameraX the Camera2 id string is parsed as an integer, which assumes a numeric id;
	// profiles are listed for that id by CameraUtils.
	@ScriptAllowed
	@Keep
	public NativeArray getSupportedVideoProfiles() {
		String methodName = "GetSupportedVideoProfiles";
		if (isPaused()) {
			return new NativeArray(0L);
		}
		int cameraId;
		if (camera2View != null) {
			if (!camera2View.isCameraOpened())
				throw new IllegalStateException(methodName + "(): Camera is not open yet");
			cameraId = camera2View.getCameraId();
		} else if (cameraController != null) {
			Camera2CameraInfo camera2CameraInfo = getCamera2Info();
			cameraId = Integer.parseInt(camera2CameraInfo.getCameraId());
		} else {
			throw new IllegalStateException(methodName + "(): Camera is not open yet");
		}
		final List<String> profiles = CameraUtils.getSupportedVideoProfiles(cameraId);
		if (profiles.isEmpty())
			return new NativeArray(0L);
		final String[] sResults = profiles.toArray(new String[] {});
		NativeArray hlResults = new NativeArray(sResults.length);
		for (int i = 0; i < sResults.length; i++) {
			final String videoProfile = sResults[i];
			ScriptableObject.putProperty(hlResults, i, videoProfile);
		}
		return hlResults;
	}

	public File getTargetPhoto() {
		return photoFile;
	}

	public File getTargetVideo() {
		return videoFile;
	}

	// CameraView counterpart of requestAudioPermissionAndRecord, carrying the camcorder profile to
	// the callback.
	public final void requestAudioForCamera2Record(int maxDuration, int maxFileSize,
			CamcorderProfile videoProfile) {
		if (PermissionsManager.isSingleGranted(getApplicationContext(),
				Manifest.permission.RECORD_AUDIO)) {
			startCamera2Recording(maxDuration, maxFileSize, true, videoProfile);
			return;
		}
		final PermissionRequest permissionRequest = new PermissionRequest.Builder().setMandatory(false)
				.setRequestCode(8006)
				.setMessage(getContext().getString(ResIdsGroupD.secondId))
				.setCallback(permissionCodes -> onAudioPermissionForRecord(maxDuration, maxFileSize, videoProfile, permissionCodes))
				.addPermission(Manifest.permission.RECORD_AUDIO).build();
		final PermissionListener pl = (PermissionListener) getActivity();
		pl.onPermissionsGranted(permissionRequest);
		PermissionsManager.requestPermissions(getActivity(), permissionRequest);
	}

	// Posted version of the CameraView recording start; errors go to handleError instead of the
	// poster.
	public final void recordCamera2(int maxDuration, int maxFileSize, boolean recordAudio,
			CamcorderProfile videoProfile) {
		try {
			camera2View.startRecording(videoFile.getAbsolutePath(), maxDuration, maxFileSize, recordAudio, videoProfile,
					MediaRecorder.OutputFormat.DEFAULT);
		} catch (Exception e) {
			handleError(e);
		}
	}

	public final void processOcrFrame(ImageProxy imageProxy) {
		final ViewTag tag = getOcrManager();
		if (tag == null)
			return;

	}

	// Mirror of resumeCamera: it stops CameraView, detaches the controller from the preview and
	// hides the overlay, skipping all of it when the activity is cancelled.
	public final void pauseCamera() {
		final Cancellable activity = (Cancellable) getActivity();
		if ((activity == null) || (activity.isCancelled()))
			return;
		try {
			if (camera2View != null) {
				camera2View.stop();
			}
			final PreviewView cameraX = getCameraX();
			if (cameraX != null) {
				cameraX.setController(null);
			}
			final AppCompatImageView imageOverlay = getImageOverlay();
			if (imageOverlay != null) {
				imageOverlay.setVisibility(GONE);
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	// Only CameraView has this setting, so any other camera throws.
	@ScriptAllowed
	@Keep
	public boolean isAdjustingToViewBounds() {
		String methodName = "IsAdjustingToViewBounds";
		if (isPaused()) {
			return false;
		}
		if (camera2View == null) {
			throw new NullPointerException(methodName + "(): Camera view not found");
		}
		if (!camera2View.isCameraOpened()) {
			throw new IllegalStateException(methodName + "(): Camera is not open yet");
		}
		return camera2View.getAdjustViewBounds();
	}

	// CameraX always reports true because its controller handles focus itself; CameraView throws
	// until it is open.
	@ScriptAllowed
	@Keep
	public boolean isAutoFocus() {
		String methodName = "IsAutoFocus";
		if (isPaused())
			return false;
		if (camera2View != null) {
			if (camera2View.isCameraOpened()) {
				return camera2View.getAutoFocus();
			} else
				throw new IllegalStateException(methodName + "(): Camera is not open yet");
		} else if (cameraController != null) {
			return true;
		}
		return false;
	}

	@ScriptAllowed
	@Keep
	@Deprecated
	public boolean isCameraOpened() {
		return isOpen();
	}

	@Override
	public boolean isCreated() {
		return created;
	}

	// With CameraX a non-null controller counts as open; only CameraView can report closed while
	// present.
	@ScriptAllowed
	@Keep
	public boolean isOpen() {
		if (isPaused()) {
			return false;
		}
		if (camera2View != null) {
			return camera2View.isCameraOpened();
		} else if (cameraController != null) {
			return true;
		}
		return false;
	}

	// Same main-thread handoff as recordVideo uses for its in-progress check.
	@ScriptAllowed
	@Keep
	public boolean isRecording() {
		if (Utils.isMainThread())
			return isRecordingInProgress();
		return (Boolean) TaskExecutors.<Boolean> callAndWait(this::isRecordingInProgress);
	}

	// The argument is read before the pause check, so a wrong argument count throws even while
	// paused.
	@ScriptAllowed
	@Keep
	public boolean isVideoProfileSupported(Object... args) {
		String methodName = "IsVideoProfileSupported";
		Utils.checkArgCount(methodName, args, 1);
		final String sProfile = StringUtils.asString(args[0]);
		if (isPaused()) {
			return false;
		}
		if (camera2View == null) {
			throw new NullPointerException(methodName + "(): Camera view not found");
		}
		if (!camera2View.isCameraOpened()) {
			throw new IllegalStateException(methodName + "(): Camera is not open yet");
		}
		return CameraUtils.isVideoProfileSupported(camera2View.getCameraId(), sProfile);
	}

	// Reapplies properties on each Refresh. When the camera API changes, the camera is rebuilt at
	// its old child index, and the analyzer and lifecycle binding are redone just as
	// applyAttributes does.
	public final void refreshCamera() {
		if (isPageSourceBusy()) {
			setVisibility(GONE);
			stopCamera();
			return;
		}
		final String newCameraApi = getCameraApi();
		cameraFacing = getStringProperty("camera", POSITION_BACK);
		barcodeTypes = getStringPropertyOrEmpty("code-type");
		imageOverlayUri = getImageOverlayValue();
		if (!TextUtils.equals(cameraApi, newCameraApi)) {
			cameraApi = newCameraApi;
			final int cameraIndex = releaseCameraViews();
			initViews(cameraIndex);
			if ((!TextUtils.isEmpty(classId))
					|| (dataObject.getEventCallback(EVENT_ONCODESCANNED, propName) != null)) {
				bindAnalyzer();
			}
			if (cameraController != null) {
				cameraController.bindToLifecycle((LifecycleOwner) getContext());
			}
		}
		setVisibility(VISIBLE);
		loadOverlayImage();
		ViewLayoutHelper.applyMargins(this, dataObject, propName, layoutWidth, layoutHeight,
				maxWidth, maxHeight, widthLimit, heightLimit);
		viewWidth = getWidthValue();
		viewHeight = getHeightValue();
		// applyAttributes already set layout parameters on this view, so they are reused here
		// instead of created.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		layoutParams.width = viewWidth;
		layoutParams.height = viewHeight;
		setLayoutParams(layoutParams);
		// A saved capture is shown; otherwise the camera permission is asked for, which starts the
		// preview once granted.
		final File showFile = getValueAsFile();
		if (showFile != null) {
			refreshPreview(showFile);
		} else {
			requestCameraPermission();
		}
	}

	// Reads the torch LiveData; 0 stands for off when no value is published yet, and 1 means on.
	public final Integer getTorchState() {
		Integer torchState = cameraController.getTorchState().getValue();
		return (torchState == null) ? Integer.valueOf(0) : torchState;
	}

	// Returns without scanning when no handler is bound. ML Kit or ZXing is chosen by useMlKit,
	// and the finally block closes the CameraX image whatever happens; for raw CameraView bytes
	// the image is null.
	public final void scanCodes(byte[] bytes, ImageProxy imageProxy, int bytesWidth, int bytesHeight) {
		try {
			if (dataObject.getEventCallback(EVENT_ONCODESCANNED, propName) == null)
				return;
			BarcodeScanResult scanResult = null;
			if (useMlKit) {
				scanResult = decodeBarcodeMlKit(bytes, imageProxy, bytesWidth, bytesHeight);
			} else {
				scanResult = decodeBarcodeZxing(bytes, imageProxy, bytesWidth, bytesHeight);
			}
			if (scanResult == null)
				return;
			notifyCodeScanned(scanResult.getText(), scanResult.getFormat(), dataObject, propName);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			Utils.logLine(MOD_NAME,
					"Error while scanning camera preview frame for barcodes. Device probably has a faulty camera driver");
		} catch (Exception e) {
			handleError(e);
		} finally {
			CameraUtils.closeImage(imageProxy);
		}
	}

	public final Float getZoomRatio() {
		ZoomState zoomState = cameraController.getZoomState().getValue();
		return (zoomState == null) ? 0f : zoomState.getZoomRatio();
	}

	private Float getMaxZoomRatio() {
		ZoomState zoomState = cameraController.getZoomState().getValue();
		return (zoomState == null) ? 0f : zoomState.getMaxZoomRatio();
	}

	// Posting defers resumeCamera to the UI thread, after the current message finishes.
	public void startCamera() {
		if (camera2View != null || cameraXView != null) {
			post(this::resumeCamera);
		}
	}

	// Run on the main executor because it adds a child view; errors are reported, not thrown, so
	// the submitting script call is not affected.
	public final Object initMlAndOverlay() {
		try {
			initMlManager();
			addFocusOverlay();
		} catch (Exception e) {
			handleError(e);
		}
		return null;
	}

	// A string argument names a JSON options file and an object argument carries the options
	// directly; missing keys fall back to the defaults shown.
	@ScriptAllowed
	@Keep
	public void loadMlModel(Object... args) {
		String methodName = "LoadMlModel";
		Utils.checkArgCount(methodName, args, 1);
		final Object mlConfig = args[0];
		if (mlConfig == null) {
			throw new IllegalArgumentException(methodName + "(): Empty model argument");
		}
		if (mlConfig instanceof CharSequence) {
			final AppContext app = getApp();
			final String sFile = mlConfig.toString();
			final File mlOptionsFile = Utils.getFileFromPathStrict(app.getVersionName(), app.getLanguage(),
					sFile);
			final JSONObject mlOptionsJson = Utils.readJsonObjectEncoded(mlOptionsFile, "UTF-8");
			mlModel = JsonUtils.optStringOr(mlOptionsJson, "model", EMPTY_STRING);
			mlClasses = JsonUtils.optStringOr(mlOptionsJson, "classes", EMPTY_STRING);
			mlInputSize = JsonUtils.optInt(mlOptionsJson, "inputSize", 0);
			mlQuantized = JsonUtils.optBoolean(mlOptionsJson, "quantized", true);
			mlUseGpu = JsonUtils.optBoolean(mlOptionsJson, "useGpu", false);
			mlUseNnapi = JsonUtils.optBoolean(mlOptionsJson, "useNnapi", false);
			mlUseXnnpack = JsonUtils.optBoolean(mlOptionsJson, "useXnnpack", false);
			mlUseYoloV5 = JsonUtils.optBoolean(mlOptionsJson, "useYoloV5", false);
			mlThreads = JsonUtils.optInt(mlOptionsJson, "threads", 4);
			mlFilterIndexes = JsonUtils.optIntList(mlOptionsJson, "filterIndexes", new ArrayList<>());
			mlMinConfidence = JsonUtils.optDouble(mlOptionsJson, "minConfidence", 0d);
			analysisWidth = JsonUtils.optInt(mlOptionsJson, "analysisWidth", 0);
			analysisHeight = JsonUtils.optInt(mlOptionsJson, "analysisHeight", 0);
		} else if (mlConfig instanceof NativeObject) {
			NativeObject mlObject = (NativeObject) mlConfig;
			mlModel = ScriptUtils.getStringOr(mlObject, "model", EMPTY_STRING);
			mlClasses = ScriptUtils.getStringOr(mlObject, "classes", EMPTY_STRING);
			mlInputSize = ScriptUtils.getIntOr(mlObject, "inputSize", 0);
			mlQuantized = ScriptUtils.getBoolean(mlObject, "quantized", true);
			mlUseGpu = ScriptUtils.getBoolean(mlObject, "useGpu", false);
			mlUseNnapi = ScriptUtils.getBoolean(mlObject, "useNnapi", false);
			mlUseXnnpack = ScriptUtils.getBoolean(mlObject, "useXnnpack", false);
			mlUseYoloV5 = ScriptUtils.getBoolean(mlObject, "useYoloV5", false);
			mlThreads = ScriptUtils.getIntOr(mlObject, "threads", 4);
			mlFilterIndexes = ScriptUtils.getIntList(mlObject, "filterIndexes", new ArrayList<>());
			mlMinConfidence = ScriptUtils.getDouble(mlObject, "minConfidence", 0d);
			analysisWidth = ScriptUtils.getIntOr(mlObject, "analysisWidth", 0);
			analysisHeight = ScriptUtils.getIntOr(mlObject, "analysisHeight", 0);
		} else
			throw new IllegalArgumentException(methodName + "(): Unknown argument of type " + mlConfig.getClass().getName());
		// Only the model settings are written back to the field; the filter indexes, minimum
		// confidence and analysis size stay in memory.
		setFieldValue(HASH_TYPE_ML_MODEL, mlModel);
		setFieldValue(HASH_TYPE_ML_CLASSES, mlClasses);
		setFieldValue(HASH_TYPE_ML_INPUT_SIZE, mlInputSize);
		setFieldValue(HASH_TYPE_ML_MODEL_QUANTIZED, mlQuantized);
		setFieldValue(HASH_TYPE_USE_GPU, mlUseGpu);
		setFieldValue(HASH_TYPE_USE_NNAPI, mlUseNnapi);
		setFieldValue(HASH_TYPE_USE_XNNPACK, mlUseXnnpack);
		setFieldValue(HASH_TYPE_USE_YOLOV5, mlUseYoloV5);
		setFieldValue(HASH_TYPE_THREADS, mlThreads);
		// The first load also adds the focus overlay and is run on the main executor; later loads
		// only build a new manager on the calling thread.
		final boolean firstTime = (findViewById(ViewIds.mlOverlay) == null);
		if (firstTime) {
			TaskExecutors.getMainExecutor().submit(this::initMlAndOverlay);
		} else {
			initMlManager();
		}
	}

	// Creates the parent folder first, since CameraX writes to videoFile directly. The start runs
	// on the main executor and its future is kept as recordingFuture.
	@SneakyThrows
	public void startVideoRecording(int maxDuration, int maxFileSize, boolean recordAudio,
			Consumer videoCallback) {
		if (cameraController == null)
			return;
		final File videoFolder = videoFile.getParentFile();
		if ((videoFolder != null) && (!videoFolder.exists())) {
			final boolean mkdirs = videoFolder.mkdirs();
			if (!mkdirs)
				throw new IOException("Cannot create parent folder " + videoFolder.getAbsolutePath());
		}
		recordingFuture = TaskExecutors.getMainExecutor()
				.submit(() -> startRecordingInternal(maxDuration, maxFileSize, recordAudio, videoCallback));
	}

	public final void onPreviewFrame(final byte[] bytes, int bytesWidth, int bytesHeight) {
		scanCodes(bytes, null, bytesWidth, bytesHeight);
	}

	// Same folder check as startVideoRecording; recording starts on the caller when it is the main
	// thread, or is posted to the camera view.
	@SneakyThrows
	public void startCamera2Recording(int maxDuration, int maxFileSize, boolean recordAudio,
			CamcorderProfile videoProfile) {
		if (camera2View == null)
			return;
		final File videoFolder = videoFile.getParentFile();
		if ((videoFolder != null) && (!videoFolder.exists())) {
			final boolean mkdirs = videoFolder.mkdirs();
			if (!mkdirs)
				throw new IOException("Cannot create parent folder " + videoFolder.getAbsolutePath());
		}
		if (Utils.isMainThread()) {
			camera2View.startRecording(videoFile.getAbsolutePath(), maxDuration, maxFileSize,
					recordAudio, videoProfile, MediaRecorder.OutputFormat.DEFAULT);
		} else {
			camera2View.post(() -> recordCamera2(maxDuration, maxFileSize, recordAudio, videoProfile));
		}
	}

	public final void savePhotoAsync(final File photoFile) {
		savePhotoFile(dataObject, propName, photoCallback, photoFile, photoWidth, photoHeight);
	}

	public final void stopCamera() {
		if (camera2View != null || cameraXView != null) {
			post(this::pauseCamera);
		}
	}

	public final void savePhotoBytesAsync(final byte[] bytes) {
		saveJpegBytes(dataObject, propName, photoCallback, bytes, photoWidth, photoHeight);
	}

	// Registers for lifecycle events when the context is a LifecycleOwner, and starts orientation
	// tracking; onDetachedFromWindow undoes both.
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		final Context context = getContext();
		if (context instanceof LifecycleOwner) {
			((LifecycleOwner) context).getLifecycle().addObserver(this);
		}
		orientationListener.enable();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		final Context context = getContext();
		if (context instanceof LifecycleOwner) {
			((LifecycleOwner) context).getLifecycle().removeObserver(this);
		}
		orientationListener.disable();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScale(ScaleGestureDetector scaleDetector) {
		if (camera2View == null)
			return false;
		// The product is written to zoomLevel inside min() and then clamped to 0..maxZoom. With
		// zoomLevel 1, factor 1.5 and maxZoom 8 the result is 1.5, sent as 18.75 percent of the
		// maximum. While maxZoom is still 0 the clamp keeps zoomLevel at 0, sent as 0 percent.
		zoomLevel = Math.max(0.0F, Math.min(zoomLevel *= scaleDetector.getScaleFactor(), maxZoom));
		setZoomPercent(zoomLevel * 100f / Math.max(maxZoom, 1f));
		return true;
	}

	// Returning pinchToZoom decides whether a pinch starts at all, so onScale is never called
	// while pinch zoom is off.
	@Override
	public boolean onScaleBegin(ScaleGestureDetector scaleDetector) {
		return pinchToZoom;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector scaleDetector) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	// Tap to focus is handled here only for an open CameraView with a non-zero size; CameraX
	// focuses on tap through setTapToFocusEnabled.
	@Override
	public boolean onSingleTapUp(MotionEvent motionevent) {
		if (!touchToFocus)
			return false;
		if (camera2View == null)
			return false;
		if (!camera2View.isCameraOpened())
			return false;
		final int width = camera2View.getWidth();
		final int height = camera2View.getHeight();
		if ((width <= 0) || (height <= 0))
			return false;
		final float x = motionevent.getX();
		final float y = motionevent.getY();
		try {
			camera2View.focusOnPoint(x, y);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// The three flags are set together, so exactly one of paused, resumed or destroyed holds after
	// these events; other events leave them unchanged.
	@Override
	public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
		switch (event) {
			case ON_RESUME:
				paused = false;
				resumed = true;
				destroyed = false;
				orientationListener.enable();
				break;
			case ON_PAUSE:
				paused = true;
				resumed = false;
				destroyed = false;
				orientationListener.disable();
				break;
			case ON_DESTROY:
				paused = false;
				resumed = false;
				destroyed = true;
				orientationListener.disable();
				// Shutting down and clearing the executor lets getExecutor build a new one if the
				// view is used again.
				if (executor != null) {
					executor.shutdown();
					executor = null;
				}
				break;
			default:
				break;
		}
	}

	// Both detectors see every event, and returning true keeps the gesture stream coming to this
	// view.
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		scaleDetector.onTouchEvent(motionEvent);
		gestureDetector.onTouchEvent(motionEvent);
		return true;
	}

	// Properties are tried in order and the first non-empty value decides, so with "use-mlkit" =
	// "false" the value of "use-firebase" is never read.
	public final boolean getFirstBooleanProperty(boolean defaultValue, String... propArray) {
		if ((propArray == null) || (propArray.length == 0))
			return defaultValue;
		if ((dataObject == null) || (TextUtils.isEmpty(propName)))
			return defaultValue;
		for (String currProp : propArray) {
			if (TextUtils.isEmpty(currProp))
				continue;
			try {
				String value = dataObject.FieldPropertyValue(propName, currProp);
				if (!TextUtils.isEmpty(value))
					return StringUtils.parseBooleanOr(value, defaultValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}

	// Despite the photo name this is the CameraView video path, passing videoCallback to
	// saveCapturedFile.
	public final void showSavedPhoto(File photoFile) {
		saveCapturedFile(dataObject, propName, videoCallback, photoFile);
	}

	public final void showSavedVideo() {
		saveCapturedFile(dataObject, propName, videoCallback, videoFile);
	}

	public final String getStringProperty(String propertyName, String defaultValue) {
		// A missing data object, propName or property name returns the default, as does a property
		// that is not set. Lookup errors are printed and also give the default.
		if ((dataObject == null) || (TextUtils.isEmpty(propName)) || (TextUtils.isEmpty(propertyName)))
			return defaultValue;
		try {
			final String propValue = dataObject.FieldPropertyValue(propName, propertyName);
			return TextUtils.isEmpty(propValue) ? defaultValue : propValue;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	// Reads the autoFocus field when it runs, so after several delayed setAutoFocus calls the last
	// stored value is applied.
	public final void applyAutoFocus() {
		final XoneBaseActivity activity = (XoneBaseActivity) getActivity();
		if ((activity == null) || (activity.isCancelled()))
			return;
		try {
			if (camera2View != null) {
				camera2View.setAutoFocus(autoFocus);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Options are file, quality, maxDuration in seconds, maxFileSize, withMicAudio and onFinished;
	// without options a random "vd_" name, 720p, no limits and audio are used.
	@ScriptAllowed
	@Keep
	public void record(Object... args) {
		String methodName = "Record";
		Utils.checkArgRange(methodName, args, 0, 1);
		final NativeObject videoOptions = (NativeObject) Utils.getArgOrNull(args, 0, null);
		if (isPaused()) {
			return;
		}
		String fileName;
		String videoQuality;
		int maxDuration, maxFileSize;
		boolean recordAudio;
		if (videoOptions != null) {
			fileName = ScriptUtils.getStringOr(videoOptions, "file", "vd_" + UUID.randomUUID().toString());
			videoQuality = ScriptUtils.getStringOr(videoOptions, "quality", "720p");
			maxDuration = ScriptUtils.getIntOr(videoOptions, "maxDuration", -1);
			maxFileSize = ScriptUtils.getIntOr(videoOptions, "maxFileSize", -1);
			recordAudio = ScriptUtils.getBoolean(videoOptions, "withMicAudio", true);
			videoCallback = ScriptUtils.getRawOr(videoOptions, "onFinished", null);
		} else {
			fileName = "vd_" + UUID.randomUUID().toString();
			videoQuality = "720p";
			maxDuration = -1;
			maxFileSize = -1;
			recordAudio = true;
			videoCallback = null;
		}
		if (TextUtils.isEmpty(fileName)) {
			throw new IllegalArgumentException(methodName + "(): Empty video file name");
		}
		if (TextUtils.isEmpty(videoQuality)) {
			throw new IllegalArgumentException(methodName + "(): Empty video quality");
		}
		if (camera2View == null && cameraXView == null) {
			throw new NullPointerException(methodName + "(): Camera view not found");
		}
		recordVideo(fileName, videoQuality, recordAudio, maxDuration, maxFileSize, event -> onVideoRecordEvent((VideoRecordEvent) event));
	}

	// A lookup failure is printed and gives the default.
	public final boolean getBooleanProperty(String propertyName, boolean defaultValue) {
		if ((dataObject == null) || (TextUtils.isEmpty(propName)) || (TextUtils.isEmpty(propertyName)))
			return defaultValue;
		try {
			final String propValue = dataObject.FieldPropertyValue(propName, propertyName);
			return StringUtils.parseBooleanOr(propValue, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	// Posted focus request for CameraView; it does nothing when the activity is cancelled, and
	// errors go to handleError.
	public final void focusAt(final float x, final float y) {
		final XoneBaseActivity activity = (XoneBaseActivity) getActivity();
		if ((activity == null) || (activity.isCancelled()))
			return;
		try {
			if (camera2View != null) {
				camera2View.focusOnPoint(x, y);
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	// The value is stored even while paused; the delayed apply, 1000 ms by default, is scheduled
	// only for an open CameraView.
	@ScriptAllowed
	@Keep
	public void setAutoFocus(Object... args) {
		final String methodName = "SetAutoFocus";
		Utils.checkArgsPresent(methodName, args);
		Utils.checkArgRange(methodName, args, 1, 2);

		final boolean autoFocus = StringUtils.toBoolean(args[0]);
		final Object delay = Utils.getArgOr(args, 1, null);
		final long delayMs = ValueConverter.toLongOr(delay, 1000L);

		this.autoFocus = autoFocus;
		if (!isPaused()) {
			if (camera2View != null) {
				if (camera2View.isCameraOpened()) {
					camera2View.postDelayed(this::applyAutoFocus, delayMs);
				}
			}
		}
	}

	// Coordinates are in view pixels; -1 marks a value that could not be converted, so the numeric
	// value -1 itself is also rejected.
	@ScriptAllowed
	@Keep
	public void setAutoFocusArea(Object... args) {
		final String methodName = "SetAutoFocusArea";
		Utils.checkArgsPresent(methodName, args);
		Utils.checkArgCount(methodName, args, 2);

		final Object objX = args[0];
		final Object objY = args[1];

		final float x = ValueConverter.toFloatOr(objX, -1f);
		final float y = ValueConverter.toFloatOr(objY, -1f);
		if (isPaused())
			return;
		if (x == -1f)
			throw new IllegalArgumentException(methodName + "(): X position not set");
		if (y == -1f)
			throw new IllegalArgumentException(methodName + "(): Y position not set");
		if (camera2View != null) {
			if (!camera2View.isCameraOpened())
				throw new IllegalStateException(methodName + "(): Camera is not open yet");
			else {
				if (Utils.isMainThread()) {
					camera2View.focusOnPoint(x, y);
				} else {
					camera2View.post(() -> focusAt(x, y));
				}
			}
		} else if (cameraController != null) {
			final CameraControl cameraControl = getCameraControl();
			if ((cameraXView != null) && (cameraControl != null)) {
				Display display = getViewDisplay();
				CameraInfo info = getCameraInfo();
				int width = cameraXView.getWidth();
				int height = cameraXView.getHeight();
				// The factory maps a point in the preview's width and height into sensor
				// coordinates using the display rotation and camera info.
				DisplayOrientedMeteringPointFactory factory = new DisplayOrientedMeteringPointFactory(display, info, width, height);
				MeteringPoint meteringPoint = factory.createPoint(x, y);
				cameraControl.startFocusAndMetering(new FocusMeteringAction.Builder(meteringPoint).build());
			}
		}
	}

	// An empty name throws. With CameraView an unknown name also throws, while CameraX falls back
	// to the back camera.
	@ScriptAllowed
	@Keep
	public void setCamera(Object... args) {
		String methodName = "SetCamera";
		if (isPaused())
			return;
		Utils.checkArgsPresent(methodName, args);
		Utils.checkArgCount(methodName, args, 1);
		final Object position = args[0];
		final String cameraFacing = StringUtils.toStringOr(position, "");
		if (TextUtils.isEmpty(cameraFacing)) {
			throw new IllegalArgumentException(methodName + "(): Empty camera mode");
		}
		if (camera2View != null) {
			setCameraFacing(methodName, cameraFacing);
		} else if (cameraController != null) {
			setCameraSelectorByName(cameraFacing);
		}
	}

	public void setCurrentDeviceOrientation(int currentOrientation) {
		deviceOrientation = currentOrientation;
	}

	public void setDefaultCameraApi(String defaultCameraApi) {
		this.defaultCameraApi = defaultCameraApi;
	}

	// Maps 0..100 onto the camera's exposure range. With a range of -12..12, 50 gives 0.5 * 24 -
	// 12 = 0 and 100 gives 12. With 0..10, 30 gives 3. Fractions are truncated toward zero.
	@ScriptAllowed
	@Keep
	public void setExposureCompensation(Object... args) {
		String methodName = "SetExposureCompensation";
		Utils.checkArgsPresent(methodName, args);
		Utils.checkArgCount(methodName, args, 1);
		final Object value = args[0];
		final double newVal = ValueConverter.toDoubleOr(value, -1d);
		if (isPaused())
			return;
		if ((newVal < 0d) || (newVal > 100d))
			throw new IllegalArgumentException(methodName + "(): Exposure compensation value must be between 0 and 100");
		final double minExp, maxExp;
		if (camera2View != null) {
			if (camera2View.isCameraOpened()) {
				minExp = camera2View.getMinExposureCompensation();
				maxExp = camera2View.getMaxExposureCompensation();
			} else
				throw new IllegalStateException(methodName + "(): Camera is not open yet");
		} else if (cameraController != null) {
			final CameraInfo cameraInfo = getCameraInfo();
			Range<Integer> exposureRange = cameraInfo.getExposureState().getExposureCompensationRange();
			minExp = exposureRange.getLower();
			maxExp = exposureRange.getUpper();
		} else
			throw new NullPointerException(methodName + "(): Camera view not found");
		final double exposureStep = maxExp;
		final double percentage = newVal / 100d;
		double fixedStep = percentage * ((minExp < 0d) ? exposureStep + Math.abs(minExp) : exposureStep);
		int exposure = (int) ((minExp < 0d) ? fixedStep - Math.abs(minExp) : fixedStep);
		setExposureCompensationInternal(exposure);
	}

	// Both cameras are given the value when they exist; the CameraX control is null without a
	// controller.
	public void setExposureCompensationOnCameras(int exposure) {
		if (camera2View != null)
			camera2View.setExposureCompensation(exposure);
		final CameraControl cameraControl = getCameraControl();
		if (cameraControl != null)
			cameraControl.setExposureCompensationIndex(exposure);
	}

	// The argument is converted before the pause check; an unknown mode throws only when applied,
	// on the caller when it is the main thread.
	@ScriptAllowed
	@Keep
	public void setFlashMode(Object... args) {
		String methodName = "SetFlashMode";
		Utils.checkArgsPresent(methodName, args);
		Utils.checkArgCount(methodName, args, 1);
		final Object flashModeObj = args[0];
		final String flashMode = StringUtils.toStringOr(flashModeObj, "");
		if (isPaused())
			return;
		if (TextUtils.isEmpty(flashMode))
			throw new IllegalArgumentException(methodName + "(): Empty flash mode argument");
		setFlashModeInternal(flashMode);
	}

	// With CameraX the torch is on only for "torch", and the capture flash mode is set on every
	// call, so "torch" also sets the capture flash to on.
	public void setFlashModeOnCameras(String flashMode) {
		if (camera2View != null) {
			camera2View.setFlash(toFlashModeValue(flashMode));
		}
		final CameraController currentController = cameraController;
		if (currentController != null) {
			currentController.enableTorch(TextUtils.equals(flashMode, CAMERA_MODE_TORCH));
			currentController.setImageCaptureFlashMode(toFlashCode(flashMode));
		}
	}

	@ScriptAllowed
	@Keep
	public void setMlFilter(Object... args) {
		final String methodName = "SetMlFilter";
		Utils.checkArgCount(methodName, args, 1);
		final NativeObject mlConfig = (NativeObject) args[0];
		mlFilterIndexes = ScriptUtils.getIntList(mlConfig, "filterIndexes", new ArrayList<>());
		mlMinConfidence = ScriptUtils.getDouble(mlConfig, "minConfidence", 0d);
		// No ML manager is kept by this view, so the filter cannot be applied
		throw new IllegalStateException(methodName + "(): ML manager not created yet");
	}

	// The handler is bound to the field first, because scanning checks for it on every frame.
	// CameraView starts scanning through a post, and CameraX binds the analyzer through a post.
	@ScriptAllowed
	@Keep
	public void setOnCodeScanned(Object... args) {
		final String methodName = "SetOnCodeScanned";
		Utils.checkArgsPresent(methodName, args);
		Utils.checkArgCount(methodName, args, 1);

		if (isPaused()) {
			return;
		}
		final Object callback = args[0];
		dataObject.bind(false, propName, EVENT_ONCODESCANNED, callback);
		orientationListener.enable();
		if (camera2View != null) {
			camera2View.post(this::startScanningDeferred);
		} else if (cameraController != null) {
			post(this::bindAnalyzer);
		}
	}

	// Only the argument type is checked: null or a script function passes and anything else
	// throws.
	@ScriptAllowed
	@Keep
	public void setOnLicensePlateScanned(Object... args) {
		final String methodName = "SetOnLicensePlateScanned";
		Utils.checkArgsPresent(methodName, args);
		Utils.checkArgCount(methodName, args, 1);
		final Object callback = args[0];
		if ((callback != null) && (!(callback instanceof org.mozilla.javascript.Function))) {
			throw new IllegalArgumentException(
					methodName + "(): Invalid argument of type " + callback.getClass().getSimpleName());
		}
		final org.mozilla.javascript.Function handler = (org.mozilla.javascript.Function) callback;
	}

	public void setTargetPhoto(File photoFile) {
		this.photoFile = photoFile;
	}

	// Numbers are turned into integers first, so 1.0 is parsed as 1; a value that cannot be parsed
	// keeps the current setting.
	@ScriptAllowed
	@Keep
	public void setUseMlKit(Object... args) {
		final String methodName = "SetUseMlKit";
		Utils.checkArgsPresent(methodName, args);
		Utils.checkArgCount(methodName, args, 1);
		Object value = args[0];
		if (value instanceof Number) {
			value = ((Number) value).intValue();
		}
		useMlKit = StringUtils.toBooleanOr(value, useMlKit);
	}

	// The range is checked before the pause check, so out-of-range values throw even while paused;
	// -1 marks an argument that could not be converted.
	@ScriptAllowed
	@Keep
	public void setZoom(Object... args) {
		String methodName = "SetZoom";
		Utils.checkArgsPresent(methodName, args);
		Utils.checkArgCount(methodName, args, 1);
		final Object value = args[0];
		final float newVal = ValueConverter.toFloatOr(value, -1f);
		if ((newVal < 0f) || (newVal > 100f))
			throw new IllegalArgumentException(methodName + "(): Zoom value must be between 0 and 100");
		if (isPaused())
			return;
		setZoomPercent(newVal);
	}

	public void setZoomOnCameras(float ratio) {
		if (camera2View != null) {
			camera2View.setZoom(ratio);
		}
		final CameraController currentController = cameraController;
		if (currentController != null) {
			currentController.setLinearZoom(ratio);
		}
	}

	// The stored percent is divided by 100, so 50 becomes 0.5. The value is stored before the
	// equality check, and the camera call is skipped when the fraction matches the last one sent.
	public void setZoomPercent(final float newVal) {
		setInternalVariable(VAR_ZOOM, newVal);
		final float newZoom = newVal / 100f;
		if (newZoom == zoomFraction)
			return;
		zoomFraction = newZoom;
		if (Utils.isMainThread()) {
			setZoomOnCameras(newZoom);
		} else {
			post(() -> applyZoom(newZoom));
		}
	}

	@ScriptAllowed
	@Keep
	@Deprecated
	public boolean start() {
		if (isPaused())
			return false;
		return startPreview();
	}

	// Returns true once the permission flow is started, not once the preview is running, since the
	// preview itself starts through a post.
	@ScriptAllowed
	@Keep
	public boolean startPreview() {
		if (isPaused())
			return false;
		if (camera2View != null || cameraXView != null) {
			requestCameraPermission();
			return true;
		}
		return false;
	}

	@ScriptAllowed
	@Keep
	@Deprecated
	public boolean stop() {
		if (isPaused())
			return false;
		return stopPreview();
	}

	@ScriptAllowed
	@Keep
	public boolean stopPreview() {
		if (isPaused())
			return false;
		if (camera2View != null || cameraXView != null) {
			stopCamera();
			return true;
		}
		return false;
	}

	// CameraX recordings are stopped through the Recording from recordingFuture, waiting for it if
	// the start has not finished; CameraView stops directly on the main thread or through a post.
	@ScriptAllowed
	@Keep
	public void stopRecording() {
		if (isPaused())
			return;
		if (recordingFuture != null) {
			try {
				final Recording result = (Recording) recordingFuture.get();
				result.stop();
			} catch (Exception e) {
				handleError(e);
			}
		} else if (camera2View != null) {
			if (Utils.isMainThread())
				camera2View.stopRecording();
			else
				post(this::stopRecordingAsync);
		}
	}

	// Unparsable or missing values give the default, and a lookup failure is printed.
	public final double getDoubleProperty(String propertyName, double defaultValue) {
		if ((dataObject == null) || (TextUtils.isEmpty(propName)) || (TextUtils.isEmpty(propertyName)))
			return defaultValue;
		try {
			final String propValue = dataObject.FieldPropertyValue(propName, propertyName);
			return ValueConverter.toDoubleOr(propValue, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	public final void applyExposure(final int exposure) {
		final XoneBaseActivity activity = (XoneBaseActivity) getActivity();
		if ((activity == null) || (activity.isCancelled()))
			return;
		try {
			setExposureCompensationOnCameras(exposure);
		} catch (Exception e) {
			handleError(e);
		}
	}

	// Options are filename, onFinished, width and height; without options a random "ph_" name
	// ending in .jpg is used, with no callback and no resizing.
	@ScriptAllowed
	@Keep
	public void takePicture(Object... args) {
		String methodName = "TakePicture";
		Utils.checkArgRange(methodName, args, 0, 1);
		final NativeObject photoOptions = (NativeObject) Utils.getArgOrNull(args, 0, null);
		if (isPaused())
			return;
		String fileName;
		if (photoOptions != null) {
			fileName = ScriptUtils.getStringOr(photoOptions, "filename",
					"ph_" + UUID.randomUUID().toString() + ".jpg");
			photoCallback = ScriptUtils.getRawOr(photoOptions, "onFinished", null);
			photoWidth = ScriptUtils.getIntOr(photoOptions, "width", -1);
			photoHeight = ScriptUtils.getIntOr(photoOptions, "height", -1);
		} else {
			fileName = "ph_" + UUID.randomUUID().toString() + ".jpg";
			photoCallback = null;
			photoWidth = -1;
			photoHeight = -1;
		}
		if (TextUtils.isEmpty(fileName))
			throw new IllegalArgumentException(methodName + "(): Empty photo file name");
		takePhotoToFile(fileName, this::onImageSaved, this::onImageCaptureError);
	}

	// Reads the current facing and switches between back and front; the change is then applied
	// through the same paths setCamera uses.
	@ScriptAllowed
	@Keep
	public void toggleCamera() {
		String cameraFacing;
		String methodName = "ToggleCamera";
		if (isPaused())
			return;
		if (camera2View != null) {
			cameraFacing = getCamera2Facing(methodName);
		} else if (cameraController != null) {
			cameraFacing = getFacingLabel(methodName);
		} else
			throw new IllegalArgumentException(methodName + "(): Camera not started yet");
		if (TextUtils.isEmpty(cameraFacing))
			throw new IllegalArgumentException(methodName + "(): Empty camera mode");
		switch (cameraFacing) {
			case POSITION_BACK:
				cameraFacing = POSITION_FRONT;
				break;
			case POSITION_FRONT:
				cameraFacing = POSITION_BACK;
				break;
		}
		if (camera2View != null) {
			setCameraFacing(methodName, cameraFacing);
		} else if (cameraController != null) {
			setCameraSelectorByName(cameraFacing);
		}
	}

	// Same lookup as getDoubleProperty, parsed as an integer.
	public final int getIntProperty(String propertyName, int defaultValue) {
		if ((dataObject == null) || (TextUtils.isEmpty(propName)) || (TextUtils.isEmpty(propertyName)))
			return defaultValue;
		try {
			final String propValue = dataObject.FieldPropertyValue(propName, propertyName);
			return ValueConverter.toIntOr(propValue, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	public final void applyFlashMode(final String flashMode) {
		try {
			setFlashModeOnCameras(flashMode);
		} catch (Exception e) {
			handleError(e);
		}
	}

	// A comma list is split and each part parsed, so "1,2,x" becomes [1, 2, 0]; an empty value
	// gives the default list.
	public final List getIntListProperty(String propertyName, List defaultValue) {
		if ((dataObject == null) || (TextUtils.isEmpty(propName)) || (TextUtils.isEmpty(propertyName)))
			return defaultValue;
		try {
			final String propValue = dataObject.FieldPropertyValue(propName, propertyName);
			if (!TextUtils.isEmpty(propValue)) {
				final List filterIndexes = new ArrayList();
				final String[] sIndexes = propValue.split(",");
				for (String s : sIndexes) {
					filterIndexes.add(ValueConverter.toIntOr(s, 0));
				}
				return filterIndexes;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	public final void startScanningDeferred() {
		camera2View.setScanning(true);
	}

	// A stored value of another class is treated as missing, so restoreState only sees values of
	// the type it asks for.
	public final Object getInternalVariable(String variableName, Class variableClass) {
		if (dataObject == null)
			return null;
		final String internalName = PREFIX_INTERNAL_VARIABLE + variableName;
		try {
			final Object value = dataObject.getVariables(internalName);
			if (value == null)
				return null;
			if (!variableClass.isInstance(value))
				return null;
			return value;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public final void applyZoom(final float newZoom) {
		final XoneBaseActivity activity = (XoneBaseActivity) getActivity();
		if ((activity == null) || (activity.isCancelled()))
			return;
		try {
			setZoomOnCameras(newZoom);
		} catch (Exception e) {
			handleError(e);
		}
	}

	// A missing class or constructor gives null. Construction errors also give null unless their
	// cause is a ValidationResult, which is rethrown.
	public final ViewTag loadOcrPlugin(String className) {
		Class<?> clazz = Reflect.loadClass(className);
		if (clazz == null)
			return null;
		final Constructor<?> constructor = Reflect.findConstructor(clazz, VAXTOR_OCR_PARAM_TYPES);
		if (constructor == null)
			return null;
		final Context context = getContext();
		try {
			final Object instance = constructor.newInstance(context, dataObject, propName);
			return (ViewTag) instance;
		} catch (Exception e) {
			final Throwable errCause = Throwables.getCauseOrSelf(e);
			if (errCause instanceof ValidationResult) {
				throw Throwables.propagate(errCause);
			}
			return null;
		}
	}

	public final void showPreviewFile(File previewFile) {
		showPreview(previewFile);
	}

	// A timeout of 0 keeps the controller on screen until it is hidden.
	public final void showVideoController() {
		if (videoController != null) {
			videoController.show(0);
		}
	}

	public final void stopRecordingAsync() {
		try {
			camera2View.stopRecording();
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void setExternalEnabled(boolean enabled) {

	}

	// Stores the device orientation in degrees as reported by the sensor, ignoring changes while
	// the lifecycle is paused.
	public final class OrientationListener extends OrientationEventListener {
		public OrientationListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int currentOrientation) {
			if (isPaused())
				return;
			setCurrentDeviceOrientation(currentOrientation);
		}
	}
}
