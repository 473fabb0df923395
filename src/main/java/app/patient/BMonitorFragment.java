/*
 * Turns scan frames received over Bluetooth LE into colored images and, when segmentation is
 * enabled, measures a height or a volume from a segmented contour. processFrame renders one
 * SampleRecord, runs the segmenter chosen by the frame type, and posts the result in a Bundle to
 * uiHandler. uiHandler draws the result into imageView, updates the frame counter, and marks the
 * study and speaks a warning when a value passes the stored limits. pollDeviceStatus copies device
 * status bytes into drawType, scanMode, cineInterval, gainValue and harmonicEnabled, which
 * processFrame and the handler then read. The save, play, previous and next buttons work on the
 * images list and on currentFrame.
 */
package app.patient;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mimero.bmonitor.MainActivity;
import com.mimero.bmonitor.MyApplication;
import com.mimero.bmonitor.R;
import com.mimero.bmonitor.USImageView;
import com.mimero.bmonitor.VerticalSeekBar;
import com.mimero.bmonitor.util.ImageUtil;
import com.mimero.bmonitor.util.PointXComparator;
import com.mimero.bmonitor.util.PointXSortComparator;
import com.mimero.bmonitor.util.PointXVolumeComparator;
import com.mimero.bmonitor.util.PointYComparator;
import com.mimero.bmonitor.util.PointYOrderComparator;
import com.mimero.bmonitor.util.PointYSortComparator;
import com.mimero.bmonitor.util.PointYVolumeComparator;

import app.gallery.ImageItem;
import app.render.BufferProcessor;
import app.render.ColorLut;
import app.render.ImageFilterParams;
import app.render.BitmapProcessor;
import app.render.ProcessorFactory;
import app.render.RsCache;
import bluetooth.GattManager;
import bluetooth.SampleRecord;
import bluetooth.ScanImageSet;
import session.ScanSettingsFactory;
import processing.ProcessorHolder;
import app.bluetooth.BleManager;
import format.ValueFormatter;
import storage.PatientDatabase;
import ai.AiSegmenter;
import config.AppPreferences;
import config.ImageState;
import device.DeviceChannels;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BMonitorFragment extends Fragment implements View.OnClickListener {

	/**
	 * Default count, replaced in onCreateView by the "cine_loop" preference, which also defaults
	 * to 100.
	 */
	public static int cineLoopCount = 100;

	public static BMonitorFragment instance;

	public TextToSpeech tts;

	public VerticalSeekBar gainSeekBar;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Renders the frame and, when autoFit is set and aiSegmenter0 exists, segments and measures
	 * it. The result is not returned: it leaves only as message 10001 to uiHandler. The frame is
	 * stored in currentFrame before anything else, so the save button reads its peakValue and
	 * baseValue. Nothing is posted when the view has no width yet or when the processor yields no
	 * bitmap.
	 */
	public final void processFrame(SampleRecord frame) {
		currentFrame = frame;
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		if (width <= 0)
			return;
		ImageState imageState;
		// In draw type 1 the view holds three stacked images, so each one gets a third of the
		// height; for example, a 900 px view gives 300 px. Both branches use the same ImageState
		// singleton.
		if (drawType == 1) {
			imageState = ImageState.getInstance();
			height = height/3;
		} else {
			imageState = ImageState.getInstance();
		}
		imageState.width = width;
		imageState.height = height;
		// start of render
		byte[] rawVector = frame.payload;
		// The last payload byte is left out, so a 129-byte payload gives a 128-byte vector. An
		// empty payload makes the length -1, and the array allocation throws.
		int vectorLength = rawVector.length - 1;
		byte[] vector = new byte[vectorLength];
		System.arraycopy(rawVector, 0, vector, 0, vectorLength);
		ImageState state = ImageState.getInstance();
		if (state.data != vector) {
			state.data = vector;
		}
		ProcessorHolder holder = ProcessorHolder.getInstance();
		ValueFormatter formatter;
		ImageFilterParams params;
		params = new ImageFilterParams(0);
		formatter = ScanSettingsFactory.create();
		holder.processor = ProcessorFactory.getInstance().createProcessor(formatter, params);
		holder = ProcessorHolder.getInstance();
		params = new ImageFilterParams(0);
		formatter = ScanSettingsFactory.create();
		ProcessorFactory.getInstance().createProcessor(formatter, params);
		ProcessorFactory factory = ProcessorFactory.getInstance();
		// The converter output reaches the processor only when the processor is a BufferProcessor.
		// Any other processor type renders without it.
		byte[] processedFrame = factory.converter.process(vector, 64, 128);
		BitmapProcessor imageProcessor = factory.processor;
		if (imageProcessor instanceof BufferProcessor) {
			((BufferProcessor) imageProcessor).buffer = processedFrame;
		}
		holder.processor = imageProcessor;

		// Width and height are set before getBitmap so that the bitmap matches the size computed
		// from the view above.
		BitmapProcessor iv = ProcessorHolder.getInstance().processor;
		iv.setWidth(state.width);
		iv.setHeight(state.height);
		Bitmap image = iv.getBitmap();
		Bundle segmentData = null;
		if (image == null) {
			// Without a bitmap there is nothing to draw or measure.
			image = null;
			return;
		} else {
			// Maps each pixel's first byte through row 0 of the color tables and keeps the alpha
			// byte. For example, a first byte of 200 copies table[200][0..2] into the three color
			// bytes. The loop assumes 4 bytes per pixel (ARGB_8888). When the table is null, the
			// processor bitmap is used unchanged.
			int[][] lookupTable = ColorLut.getInstance().tables[0];
			if (RsCache.instance == null) {
				RsCache.instance = new RsCache();
			}
			RsCache cache = RsCache.instance;
			cache.lookupTable = lookupTable;
			if (lookupTable != null) {
				// map the gray value of each pixel through the color lookup table
				ByteBuffer pixelBuffer = ByteBuffer.allocate(image.getByteCount());
				image.copyPixelsToBuffer(pixelBuffer);
				byte[] pixelBytes = pixelBuffer.array();
				int imageWidth = image.getWidth();
				int imageHeight = image.getHeight();
				int byteCount = imageWidth * imageHeight * 4;
				byte[] convertedPixels = new byte[byteCount];
				for (int i = 0; i < byteCount; i += 4) {
					int gray = pixelBytes[i] & 0xff;
					int[][] table = cache.lookupTable;
					convertedPixels[i] = (byte) table[gray][0];
					convertedPixels[i + 1] = (byte) table[gray][1];
					convertedPixels[i + 2] = (byte) table[gray][2];
					convertedPixels[i + 3] = pixelBytes[i + 3];
				}
				image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
				image.copyPixelsFromBuffer(ByteBuffer.wrap(convertedPixels));
			}
		}
		// end of render

		ArrayList<PointF> contourPoints = null;
		Bundle bleData = new Bundle();
		ImageState.getInstance();
		// The same scale enlarges the display bitmap in the handler and the contour coordinates
		// below, so the markers line up with the image.
		float scaleValue = ProcessorHolder.getInstance().processor.getScale();
		if (autoFit && aiSegmenter0 != null) {
			ImageState.getInstance();
			Bitmap fitBitmap = ProcessorHolder.getInstance().processor.getFitBitmap();
			int fitWidth = fitBitmap.getWidth();
			int fitHeight = fitBitmap.getHeight();
			// Each segmented frame writes these sizes and scales to preferences, and each write is
			// committed synchronously.
			AppPreferences.getInstance(null).prefs.edit().putFloat("fit_width", (float) fitWidth).commit();
			AppPreferences.getInstance(null).prefs.edit().putFloat("fit_height", (float) fitHeight).commit();
			AppPreferences.getInstance(null).prefs.edit().putFloat("raw_width", (float) image.getWidth()).commit();
			AppPreferences.getInstance(null).prefs.edit().putFloat("raw_height", (float) image.getHeight()).commit();
			ImageState.getInstance();
			float pixel;
			if (ProcessorHolder.getInstance().processor == null) {
				pixel = 0.2F;
			} else {
				// pixel becomes the baseValue of the volume and the factor passed to BMHeight, so
				// both measurements depend on it.
				pixel = ProcessorHolder.getInstance().processor.getPixelScale();
			}
			AppPreferences.getInstance(null).prefs.edit().putFloat("scale_pixel", (float) pixel).commit();
			AppPreferences.getInstance(null).prefs.edit().putFloat("scale_ex", (float) scaleValue).commit();
			imageView.getHeight();
			Bitmap scaled;
			ImageState.getInstance();
			int lineWidth = ProcessorHolder.getInstance().processor.getLineWidth();
			int type = frame.type;
			AiSegmenter selected = null;
			// frame.type selects the segmenter. Any other type leaves segmentData null, so no
			// contour or measurement is produced.
			if (type == 0) {
				selected = aiSegmenter0;
				segmentData = selected.segment(fitBitmap);
			} else if (type == 1) {
				selected = aiSegmenter1;
				segmentData = selected.segment(fitBitmap);
			} else if (type == 2) {
				selected = aiSegmenter2;
				segmentData = selected.segment(fitBitmap);
			}
			if (segmentData != null) {
				Bitmap mask = segmentData.getParcelable("ai_image");
				String tag = ImageUtil.TAG;
				// Both factors divide fitHeight, so the mask becomes a fitHeight square; for
				// example, a 256x256 mask with fitHeight 512 is scaled by 2 to 512x512. The buffer
				// is then passed through resizeRowsCentered twice before it fills a lineWidth by
				// fitHeight bitmap. That bitmap needs lineWidth*fitHeight*4 bytes.
				float sx = ((float) fitHeight) / ((float) mask.getWidth());
				float sy = ((float) fitHeight) / ((float) mask.getHeight());
				Matrix resizeMatrix = new Matrix();
				resizeMatrix.setScale(sx, sy);
				scaled = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(), mask.getHeight(), resizeMatrix, true);
				ByteBuffer byteBuffer = ByteBuffer.allocate(scaled.getByteCount());
				scaled.copyPixelsToBuffer(byteBuffer);
				byte[] byteArray = byteBuffer.array();
				byteArray = ImageUtil.resizeRowsCentered(byteArray, fitHeight, fitHeight, fitWidth);
				byteArray = ImageUtil.resizeRowsCentered(byteArray, fitHeight, fitWidth, lineWidth);
				Bitmap scaled2;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					scaled2 = Bitmap.createBitmap(lineWidth, fitHeight, Bitmap.Config.ARGB_8888, false);
				} else {
					scaled2 = Bitmap.createBitmap(lineWidth, fitHeight, Bitmap.Config.ARGB_8888);
				}
				scaled2.copyPixelsFromBuffer(ByteBuffer.wrap(byteArray));
				// The mask is shrunk to 0.4 of its size before edge search. Dividing each point by
				// 0.4 and multiplying by scaleValue maps it back to the display. For example, x=40
				// at scale 1.5 gives 40/0.4*1.5 = 150.
				scaled = ImageUtil.scaleBitmap(scaled2, 0.2F * 2.0f);
				contourPoints = new ArrayList<>();
				int w4 = scaled.getWidth();
				int h4 = scaled.getHeight();
				int[] pixels = new int[w4 * h4];
				scaled.getPixels(pixels, 0, w4, 0, 0, w4, h4);
				// collect mask pixels that border on a pixel below the threshold
				int threshold = (int) (8912896 * 0.4F);
				for (int x = 1; x < w4 - 1; x++) {
					for (int y = 1; y < h4 - 1; y++) {
						boolean isEdge = false;
						int sourcePixel = pixels[y*w4+x];
						if((sourcePixel&0x00ffffff) < threshold)
							continue;
						int sourcePixelL = pixels[y*w4+(x-1)];
						int sourcePixelU = pixels[(y-1)*w4+x];
						int sourcePixelR = pixels[y*w4+(x+1)];
						int sourcePixelD = pixels[(y+1)*w4+x];

						if (((sourcePixelL&0x00ffffff) < threshold)) isEdge = true;
						else if (((sourcePixelU&0x00ffffff) < threshold)) isEdge = true;
						else if (((sourcePixelR&0x00ffffff) < threshold)) isEdge = true;
						else if (((sourcePixelD&0x00ffffff) < threshold)) isEdge = true;
						if (isEdge) {
							PointF point = new PointF(x / 0.4F * scaleValue, y / 0.4F * scaleValue);
							contourPoints.add(point);
						}
					}
				}
				// A contour needs more than 30 points. With fewer, no measurement, segmented image
				// or raw file is produced for the frame, but the image is still shown.
				if (contourPoints.size() > 30) {
					bleData.putParcelableArrayList("contours", contourPoints);
					// Volume uses three frames in turn: type 0 resets volumeMeasure and stores the
					// corner points. Types 1 and 2 measure only when rightTop was set by a type 0
					// frame.
					if (drawType == 1) {
						if (volumeMeasure == null) {
							volumeMeasure = new ImageUtil.BMVolume(pixel);
						}
						if (type == 0) {
							ImageUtil.BMVolume volume = volumeMeasure;
							volume.valid = false;
							volume.leftTop = null;
							volume.rightTop = null;
							volume.leftBottom = null;
							volume.rightBottom = null;
							volume.centerPoint = null;
							volume.topMidLeft = null;
							volume.topMidRight = null;
							volume.midLeft = null;
							volume.bottomMidLeft = null;
							volume.bottomMidRight = null;
							volume.bottomPoint = null;
							volume.baseValue = pixel;
							if (contourPoints.size() < 3) {
								volume.valid = false;
							} else {
								List<PointF> volumeList = new ArrayList<>(contourPoints);
								// The bottom pair is the first and last point under one
								// comparator, and the top pair the first and last under the other.
								// centerPoint takes x from the top pair and y from the bottom
								// pair.
								volumeList.sort(new PointYVolumeComparator(volume));
								volume.leftBottom = volumeList.get(0);
								volume.rightBottom = volumeList.get(volumeList.size() - 1);
								volumeList.sort(new PointXVolumeComparator(volume));
								volume.leftTop = volumeList.get(0);
								volume.rightTop = volumeList.get(volumeList.size() - 1);
								volume.centerPoint = new PointF(
										(volume.leftTop.x + volume.rightTop.x) / 2,
										(volume.leftBottom.y + volume.rightBottom.y) / 2);
							}
						} else if (type == 1) {
							ImageUtil.BMVolume volume = volumeMeasure;
							// Without the corners of a type 0 frame there is nothing to measure.
							if (contourPoints.size() < 3 || volume.rightTop == null) {
								volume.valid = false;
							} else {
								List<PointF> vp2 = new ArrayList<>(contourPoints);
								vp2.sort(new PointXComparator(volume));
								volume.topMidLeft = vp2.get(0);
								volume.topMidRight = vp2.get(vp2.size() - 1);
								if (volume.topMidRight != null) {
									vp2.sort(new PointYSortComparator(volume));
									PointF midPointT = vp2.get(0);
									PointF midPointB = vp2.get(vp2.size() - 1);
									volume.midLeft = new PointF(
											(volume.topMidLeft.x + volume.topMidRight.x) / 2,
											(midPointT.y + midPointB.y) / 2);
									// The half product of three pixel spans is scaled by baseValue
									// cubed over 1000 and rounded to one decimal by adding 0.05
									// and truncating. For example, spans 100, 80 and 60 give
									// 240000. With baseValue 0.2 that is 1.92, then
									// (int)(1.97*10)=19, so 1.9.
									float computeVolume = volume.minValue = 0.5F
											* (volume.rightTop.x - volume.leftTop.x)
											* (volume.rightBottom.y - volume.leftBottom.y)
											* (volume.topMidRight.x - volume.topMidLeft.x);
									volume.peakValue = computeVolume * volume.baseValue * volume.baseValue * volume.baseValue / 1000f;
									volume.peakValue = (int) ((volume.peakValue + 0.05F) * 10.0F) / 10F;
									volume.valid = true;
								}
							}
						} else {
							ImageUtil.BMVolume volume = volumeMeasure;
							if (contourPoints.size() < 3 || volume.rightTop == null) {
								volume.valid = false;
							} else {
								List<PointF> vp2 = new ArrayList<>(contourPoints);
								vp2.sort(new PointXSortComparator(volume));
								volume.bottomMidLeft = vp2.get(0);
								volume.bottomMidRight = vp2.get(vp2.size() - 1);
								vp2.sort(new PointYOrderComparator(volume));
								PointF midPointT = vp2.get(0);
								PointF midPointB = vp2.get(vp2.size() - 1);
								volume.bottomPoint = new PointF((volume.bottomMidLeft.x + volume.bottomMidRight.x) / 2.0F, (midPointT.y + midPointB.y) / 2.0F);
								float leftT = volume.rightTop.x - volume.leftTop.x;
								float leftB = volume.rightBottom.y - volume.leftBottom.y;
								if (volume.topMidRight != null) {
									float rightT = volume.topMidRight.x - volume.topMidLeft.x;
									float rightB = volume.bottomMidRight.x - volume.bottomMidLeft.x;
									// This uses the larger of the type 1 and type 2 horizontal
									// spans. It requires topMidRight from a type 1 frame; without
									// it, valid is left as it was.
									float computeVolume = volume.minValue = 0.5F * leftT * leftB * (rightB > rightT ? rightB : rightT);
									volume.peakValue = computeVolume * volume.baseValue * volume.baseValue * volume.baseValue / 1000f;
									volume.peakValue = (int) ((volume.peakValue + 0.05F) * 10.0F) / 10F;
									volume.valid = true;
								}
							}
						}
						// The same volumeMeasure object is posted for every frame. Its peakValue
						// is copied into the frame for the save button and compared with
						// WARNING_VOLUME in the handler.
						bleData.putParcelable("bm_volume", volumeMeasure);
						frame.peakValue = volumeMeasure.peakValue;
					} else {
						ImageUtil.BMHeight reportH = null;
						if (contourPoints.size() < 3) {
							reportH = null;
						} else {
							List<PointF> vHeight = new ArrayList<>(contourPoints);
							vHeight.sort(new PointYComparator());
							// The first and last points under PointYComparator become the ends of
							// the height. roundedHeight goes into frame.baseValue, which the save
							// button uses in the "_h" file name.
							reportH = new ImageUtil.BMHeight(vHeight.get(0), vHeight.get(vHeight.size() - 1), pixel);
						}
						if (reportH != null) {
							bleData.putParcelable("bm_height", reportH);
							frame.baseValue = reportH.roundedHeight;
						}
					}
					bleData.putParcelable("ai_image", scaled2);
				}
			} else contourPoints = null;
		} else contourPoints = null;
		// These keys are posted even without segmentation, so the plain image is always drawn.
		bleData.putFloat("scale_ex", scaleValue);
		bleData.putParcelable("image", image);
		bleData.putInt("index", frame.type);
		// Drawing is left to uiHandler, which runs on the looper of the thread that built the
		// fragment.
		Message msg = uiHandler.obtainMessage();
		msg.obj = bleData;
		msg.what = 10001;
		uiHandler.sendMessage(msg);

		// keep the raw data of each frame with a usable contour once
		if (contourPoints != null && contourPoints.size() > 30) {
			Context context = getActivity();
			if (DeviceChannels.savedFrames == null) {
				DeviceChannels.savedFrames = new ArrayList<>();
			}
			if (!DeviceChannels.savedFrames.contains(frame.timeStamp)) {
				DeviceChannels.savedFrames.add(frame.timeStamp);
				byte[] rawData = frame.payload;
				try {
					File rawDir = new File(context.getExternalFilesDir(null), "rawData");
					if (!rawDir.exists()) {
						rawDir.mkdir();
					}
					File typeDir = new File(rawDir, "image" + frame.type);
					if (!typeDir.exists()) {
						typeDir.mkdir();
					}
					String rawFileName = frame.tag + "_" + System.currentTimeMillis() + ".txt";
					File rawFile = new File(typeDir, rawFileName);
					if (!rawFile.exists()) {
						rawFile.createNewFile();
					}
					JSONObject object = new JSONObject();
					try {
						object.put("PID", frame.tag);
						// SimpleDateFormat here uses the default locale and time zone.
						object.put("TIME", new SimpleDateFormat("yyyyMMddHHmmss").format(frame.createdDate));
						object.put("GN", frame.length);
						object.put("RAW", Base64.encodeToString(rawData, Base64.DEFAULT));
						object.put("HMC", frame.valid);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try (FileWriter writer = new FileWriter(rawFile, true)) {
						writer.write(object.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Created on the first volume frame. It carries the corner points from the type 0 frame to the
	 * type 1 and type 2 frames that follow.
	 */
	public ImageUtil.BMVolume volumeMeasure;

	public Animation fadeAnimation;

	/**
	 * Set from status byte 9 by pollDeviceStatus; any nonzero byte means true.
	 */
	public boolean harmonicEnabled;

	public boolean cinePlaying = false;

	/**
	 * The fields from gainValue to cineInterval are overwritten from status bytes 8, 0, 1 and 2
	 * each time pollDeviceStatus runs.
	 */
	public int gainValue = 80;
	/**
	 * 1 selects the three-image volume layout; any other value selects the single image with a
	 * height measurement.
	 */
	public int drawType = 0;
	public int scanMode = 0;
	public int cineInterval = 2;

	public SampleRecord currentFrame;

	/**
	 * Together with a non-null aiSegmenter0, this decides whether processFrame segments and
	 * measures.
	 */
	public boolean autoFit = true;

	public ImageButton playButton;

	public static Fragment current;

	/**
	 * Spoken warnings are spaced at least 5000 ms apart.
	 */
	public long lastSpeakTime = 0;

	public EditText fileNameEdit;

	public Button saveButton;

	public boolean dirty;

	/**
	 * Chosen by frame type 0, 1 or 2. While aiSegmenter0 is null, no frame is segmented.
	 */
	public AiSegmenter aiSegmenter0;
	public AiSegmenter aiSegmenter1;
	public AiSegmenter aiSegmenter2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The speech engine is taken from the activity, which must be a MainActivity. It replaces
		// any engine passed to the constructor.
		View rootView = View.inflate(getActivity(), R.layout.fragment_bmonitor, null);
		// the speech engine of the activity that now hosts the fragment
		tts = ((MainActivity) getActivity()).tts;

		// DeviceInitTask gets the fragment and runs on its own thread, so it must not touch views
		// directly.
		Thread initThread = new Thread(new DeviceInitTask(this));
		initThread.start();

		fileNameEdit = (EditText) rootView.findViewById(R.id.ai_file_name);

		saveButton = (Button) rootView.findViewById(R.id.ai_save);
		saveButton.setOnClickListener(new SaveToggleListener(this));
		// The file name field and the save button stay hidden until SaveToggleListener changes
		// them.
		saveButton.setVisibility(View.GONE);
		fileNameEdit.setVisibility(View.GONE);

		imageView = (USImageView) rootView.findViewById(R.id.bm_image_area);
		imageCountText = (TextView) rootView.findViewById(R.id.bm_image_count);

		patientNameText = (TextView) rootView.findViewById(R.id.bm_patient_name);

		deviceNameText = (TextView) rootView.findViewById(R.id.bm_device_name);

		// study may still be null here. Only the two labels are guarded.
		if (study != null) {
			patientNameText.setText(study.groupName);
			deviceNameText.setText(study.connection.deviceName);
		}

		View backBtn = rootView.findViewById(R.id.btn_bm_back);
		backBtn.setOnClickListener(new ReturnToPatientListener(this));

		ImageView settingBtn = (ImageView) rootView.findViewById(R.id.bm_btn_setting);
		settingBtn.setOnClickListener(new SettingsDialogOpener(this));

		gainSeekBar = (VerticalSeekBar) rootView.findViewById(R.id.bm_gain_seek);
		gainSeekBar.setVisibility(View.GONE);
		gainSeekBar.setOnStateChangeListener(new SeekBarChangeListener(this));

		imageView.setOnClickListener(new ShowControlsListener(this));

		quickButton = (Button) rootView.findViewById(R.id.bm_btn_quick);
		quickButton.setOnClickListener(new ScanToggleListener(this));

		rootView.findViewById(R.id.btn_save_image).setOnClickListener(this);
		rootView.findViewById(R.id.btn_media_prev).setOnClickListener(this);
		playButton = (ImageButton) rootView.findViewById(R.id.btn_media_play);
		playButton.setOnClickListener(this);
		rootView.findViewById(R.id.btn_media_next).setOnClickListener(this);
		// The warning limits come from the saved preferences.
		ScanImageSet.WARNING_VOLUME = AppPreferences.getInstance(null).prefs.getInt(
				"waring_volume", 150);
		ScanImageSet.WARNING_HEIGHT = AppPreferences.getInstance(null).prefs.getInt(
				"waring_height", 60);
		cineLoopCount = AppPreferences.getInstance(null).prefs.getInt("cine_loop", 100);
		return rootView;
	}

	/**
	 * study supplies the connection, names and saved images used by the handler, the buttons and
	 * the polling.
	 */
	public ScanImageSet study;
	public USImageView imageView;		// render window
	public TextView imageCountText;
	public TextView patientNameText;
	public TextView deviceNameText;
	public Button quickButton;

	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.btn_save_image: {
			// Saving needs at least one frame. The screenshot is stored through ImageUtil and also
			// added to study.images, which keeps at most the 50 newest items by dropping index 0.
			if (images.size() < 1) return;
			Bitmap screenshot = ImageUtil.captureView(imageView);
			String fileName = study.groupName + "_" + study.imageName + ".jpg";
			ImageUtil.saveBitmap(getActivity(), screenshot, fileName);

			ImageItem imageItem = new ImageItem();
			imageItem.bitmap = screenshot;
			imageItem.scale = currentFrame.peakValue;
			imageItem.offset = currentFrame.baseValue;
			Context context = getActivity();
			study.images.add(imageItem);
			if (study.images.size() > 50) {
				study.images.remove(0);
			}
			String folderName = study.groupName + "_" + study.imageName;
			String tag = ImageUtil.TAG;
			File externalFilesDir = context.getExternalFilesDir(null);
			File folder = new File(externalFilesDir, "image/" + folderName);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			// lastIndex is the highest leading number among the folder's files. Each name must
			// start with digits followed by '_', or parseInt throws. For example, files 1_h.. and
			// 3_v.. give 3, and the new file becomes 4.
			File[] files = folder.listFiles();
			int lastIndex;
			if (files.length < 1) {
				lastIndex = 0;
			} else {
				lastIndex = 0;
				for (File file : files) {
					String name = file.getName();
					int number = Integer.parseInt(name.substring(0, name.indexOf("_")));
					if (number > lastIndex) {
						lastIndex = number;
					}
				}
			}
			// At 50 or more, the lowest-numbered file is deleted and every remaining number drops
			// by one, so the new file reuses lastIndex. For example, with 1..50, file 1 goes,
			// 2..50 become 1..49, and the new file is 50.
			if (lastIndex >= 50) {
				// drop the oldest image and shift the numbers of the others down
				if (files.length >= 1) {
					String firstName = files[0].getName();
					int oldest = Integer.parseInt(firstName.substring(0, firstName.indexOf("_")));
					for (File file : files) {
						String name = file.getName();
						int number = Integer.parseInt(name.substring(0, name.indexOf("_")));
						if (number < oldest) {
							oldest = number;
						}
					}
					String prefix = oldest + "_";
					for (File file : files) {
						if (file.getName().startsWith(prefix)) {
							file.delete();
							break;
						}
					}
				}
				File[] remaining = folder.listFiles();
				// lowest number first, so that no file is renamed onto one not yet renamed
				Arrays.sort(remaining, Comparator.comparingInt(
						file -> Integer.parseInt(file.getName().substring(0, file.getName().indexOf("_")))));
				for (File file : remaining) {
					String name = file.getName();
					String newName = Integer.parseInt(name.substring(0, name.indexOf("_"))) - 1
							+ name.substring(name.indexOf("_"));
					file.renameTo(new File(file.getParentFile(), newName));
				}
			} else {
				lastIndex++;
			}
			Bitmap itemBitmap = imageItem.bitmap;
			// A positive volume names the file "_v" with the volume; otherwise it is named "_h"
			// with the height.
			File imageFile = imageItem.scale > 0.0F
					? new File(folder, lastIndex + "_v" + imageItem.scale + ".jpg")
					: new File(folder, lastIndex + "_h" + imageItem.offset + ".jpg");
			try (FileOutputStream stream = new FileOutputStream(imageFile)) {
				itemBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				stream.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			Toast.makeText(getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.btn_media_play: {
			// Pressing play during playback stops the timer, restores the icon and sends
			// cineInterval back through sendCycle.
			if (cinePlaying) {
				cinePlaying = false;
				cineTimer.cancel();
				playButton.setBackgroundResource(android.R.drawable.ic_media_play);
				study.connection.sendCycle(cineInterval);
				return;
			}
			if (images.size() < 1) return;
			index = 0;
			cinePlaying = true;
			playButton.setBackgroundResource(android.R.drawable.ic_media_pause);
			GattManager connection = study.connection;
			// Only command[3] is changed after the sum is taken, and it starts at 0. Here the
			// bytes add up to 90-91-1+5 = 3, so (0-3)&0xff = 253, which is byte -3, and the total
			// becomes 0.
			byte[] command = new byte[16];
			command[0] = 90;
			command[1] = -91;
			command[2] = -1;
			command[3] = 0;
			command[4] = 5;
			command[6] = 0;
			int sum = 0;
			for (int i = 0; i < 16; i++) {
				sum += command[i];
			}
			// checksum byte makes all bytes add up to zero
			command[3] = (byte) (0 - sum & 0xff);
			connection.writeBytes(command);
			TimerTask task = new TimerTask(){

				@Override
				public void run() {
					// Runs on the timer thread and only posts messages, so processFrame runs in
					// the handler. After the last frame, index is left on the last image, the icon
					// is reset through 10004, and the cycle is sent.
					if (index >= images.size()) {
						cineTimer.cancel();
						cineTimer = null;
						cinePlaying = false;
						index = images.size() - 1;
						Message message = new Message();
						message.what = 10004;
						uiHandler.sendMessage(message);
						study.connection.sendCycle(cineInterval);
						return;
					} else {
						Message message = new Message();
						Bundle data = new Bundle();
						data.putInt("image_index", index);
						message.what = 10003;
						message.setData(data);
						uiHandler.sendMessage(message);
						index++;
					}
				}};
			cineTimer = new Timer();
			// The first frame comes after 10 ms, then one every 200 ms.
			cineTimer.schedule(task, 10, 200);
			break;
		}
		case R.id.btn_media_prev: {
			// Previous and next keep index within 0 to size-1. At either end they put index back
			// and return without redrawing.
			--index;
			if (index < 0) { index = 0; return; }
			SampleRecord sample = images.get(index);
			processFrame(sample);
			break;
		}
		case R.id.btn_media_next: {
			++index;
			if (index > images.size() - 1) { index = images.size() - 1; return; }
			SampleRecord sample = images.get(index);
			processFrame(sample);
			break;
		}
		}
	}

	/**
	 * Frames stepped through by index for previous, next and cine playback.
	 */
	public List<SampleRecord> images = new ArrayList<>();
	public Timer cineTimer;
	public int index;

	public BMonitorFragment(TextToSpeech tts)
	{
		// Kept only until onCreateView replaces it with the activity's engine.
		this.tts = tts;
	}

	// The fragment manager recreates the fragment through this one.
	public BMonitorFragment()
	{
	}

	/**
	 * Calls pollDeviceStatus every 50 ms. An interrupt during the sleep ends the loop.
	 */
	public class PollThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (true) {
				pollDeviceStatus();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}
	public PollThread pollThread = null;

	/**
	 * Acts only when connection status is 1 and the service exists. It takes the characteristic's
	 * last stored value without issuing a read, assigns the fields from byte offsets 0, 1, 2, 8
	 * and 9, and posts 10002 so the views change on the handler thread.
	 */
	public void pollDeviceStatus() {
		if (study.connection.status != 1) {
			return;
		}
		byte[] statusBytes = null;
		if (study.connection.gatt != null) {
			BleManager.getInstance(null);
			BluetoothGattService localBleSvc = study.connection.gatt
					.getService(BleManager.SERVICE_UUID);
			if (localBleSvc != null) {
				statusBytes = localBleSvc.getCharacteristic(
						BleManager.NOTIFY_UUID).getValue();
			}
		}
		if (statusBytes == null) {
			return;
		}
		drawType = statusBytes[0];
		scanMode = statusBytes[1];
		cineInterval = (int) statusBytes[2];
		gainValue = statusBytes[8];
		harmonicEnabled = statusBytes[9] != 0;
		Message msg = uiHandler.obtainMessage();
		msg.what = 10002;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Message codes: 10001 draws a processed frame, 10002 applies the polled status, 10003 replays
	 * a stored frame, and 10004 restores the play icon.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
			case 10001: {
				if (imageView.getWidth() < 0) {
					return;
				}
				Bundle data = (Bundle) message.obj;
				Bitmap toDraw = (Bitmap) data.getParcelable("image");
				Bitmap toDraw2 = (Bitmap) data.getParcelable("ai_image");
				int imageType = data.getInt("index");
				List<PointF> contourPoints = data.getParcelableArrayList("contours");
				ImageUtil.BMHeight reportH = (ImageUtil.BMHeight) data.getParcelable("bm_height");
				ImageUtil.BMVolume volAI = (ImageUtil.BMVolume) data.getParcelable("bm_volume");
				float scale = data.getFloat("scale_ex");
				Matrix matrix = new Matrix();
				matrix.setScale(scale, scale);
				// This reads the view's own drawType, which case 10002 keeps in step with the
				// fragment's field. Types 0, 1 and 2 fill bitmap, upperBitmap and lowerBitmap.
				if (imageView.drawType == 1) {
					if (imageType == 0) {
						imageView.bitmap = Bitmap.createBitmap(toDraw, 0, 0, toDraw.getWidth(),
								toDraw.getHeight(), matrix, true);
						ImageUtil.drawVolumeMarkers(imageView.getContext(), imageView.bitmap, contourPoints, volAI, imageType);
					} else if (imageType == 1) {
						imageView.upperBitmap = Bitmap.createBitmap(toDraw, 0, 0, toDraw.getWidth(),
								toDraw.getHeight(), matrix, true);
						ImageUtil.drawVolumeMarkers(imageView.getContext(), imageView.upperBitmap, contourPoints, volAI, imageType);
					} else if (imageType == 2) {
						imageView.lowerBitmap = Bitmap.createBitmap(toDraw, 0, 0, toDraw.getWidth(),
								toDraw.getHeight(), matrix, true);
						ImageUtil.drawVolumeMarkers(imageView.getContext(), imageView.lowerBitmap, contourPoints, volAI, imageType);
					}
					imageView.bmVolume = volAI;
				} else {
					imageView.bitmap = Bitmap.createBitmap(toDraw, 0, 0, toDraw.getWidth(), toDraw.getHeight(),
							matrix, true);
					Context context = imageView.getContext();
					Bitmap canvasImage = imageView.bitmap;
					String tag = ImageUtil.TAG;
					if (reportH != null) {
						// draw the height value, the contour and the measured height line
						Canvas canvas = new Canvas(canvasImage);
						Paint paint = new Paint();
						paint.setAntiAlias(true);
						float density = MyApplication.mmScale;
						paint.setStyle(Paint.Style.FILL);
						paint.setTextSize(MyApplication.spScale * 16.0F);
						int color = context.getResources().getColor(R.color.green);
						// The text turns red at or above WARNING_HEIGHT; otherwise it is green.
						// The height line is drawn at the mean x of its two ends.
						paint.setColor(reportH.roundedHeight >= ScanImageSet.WARNING_HEIGHT
								? context.getResources().getColor(R.color.danger_red)
								: color);
						canvas.drawText(context.getResources().getString(R.string.height)
								+ reportH.roundedHeight + "mm", 20.0F, 80.0F, paint);
						paint.setStrokeWidth(0.2F * density);
						if (contourPoints != null) {
							for (PointF point : contourPoints) {
								canvas.drawPoint(point.x, point.y, paint);
							}
						}
						paint.setStrokeWidth(density * 0.4F);
						PointF top = new PointF(reportH.startPoint.x, reportH.startPoint.y);
						PointF bottom = new PointF(reportH.endPoint.x, reportH.endPoint.y);
						float lineX = (top.x + bottom.x) / 2.0F;
						canvas.drawLine(lineX, top.y, lineX, bottom.y, paint);
					}
				}
				imageView.invalidate();
				// In draw type 1, frames are counted in groups of three. Example: index 4 of 7
				// frames shows 4/3 + 1 = 2, and (7+2)/3 = 3, giving "2/3".
				int display_index = index + 1;
				int display_total = images.size();
				if (drawType == 1) {
					display_index = index / 3 + 1;
					display_total = (images.size() + 2) / 3;
				}
				imageCountText.setText(display_index + "/" + display_total);
				String msg = null;
				// A volume above WARNING_VOLUME, or a height strictly above WARNING_HEIGHT, sets
				// study.sequence to 2 and updates the database on every such frame. Speech waits
				// for the 5 s gap and for the engine to be silent. A height warning also starts
				// the heartbeat.
				if (volAI != null) {
					String unit = getResources().getString(R.string.ml);
					if (volAI.peakValue > ScanImageSet.WARNING_VOLUME) {
						study.sequence = 2;
						PatientDatabase.getInstance(null).update(study, study.index);
						long currentTime = System.currentTimeMillis();
						if (currentTime - lastSpeakTime > 5000) {
							if (!tts.isSpeaking()) {
								BigDecimal bm = new BigDecimal(volAI.peakValue);
								msg = getResources().getString(R.string.bm_volume_w) + ValueFormatter.format(bm) + unit;
								tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
								lastSpeakTime = System.currentTimeMillis();
							}
						}
					}
				} else if (reportH != null) {
					float height = reportH.roundedHeight;
					String unit = getResources().getString(R.string.mm);
					if (height > ScanImageSet.WARNING_HEIGHT) {
						study.sequence = 2;
						PatientDatabase.getInstance(null).update(study, study.index);
						study.connection.startHeartbeat();
						long currentTime = System.currentTimeMillis();
						if (currentTime - lastSpeakTime > 5000) {
							if (!tts.isSpeaking()) {
								BigDecimal bm = new BigDecimal(height);
								msg = getResources().getString(R.string.bm_height_w) + ValueFormatter.format(bm) + unit;
								tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
								lastSpeakTime = System.currentTimeMillis();
							}
						}
					}
				}
				break;
			}
			case 10002: {
				imageView.setDrawType(drawType);
				if (scanMode == 1) {
					quickButton.setText(getResources().getString(R.string.regular_monitoring));
				} else {
					quickButton.setText(getResources().getString(R.string.quick_scan));
				}
				// Progress is offset by the seek bar minimum; for example, gain 80 with a minimum
				// of 20 gives progress 60.
				gainSeekBar.setProgress(gainValue - gainSeekBar.getMinCount());
				break;
			}
			case 10003: {
				Bundle data = message.getData();
				int i = data.getInt("image_index");
				// The index is checked again here because playback may post an index after the
				// list has changed.
				if (i <= images.size() - 1) {
					SampleRecord sr = images.get(i);
					processFrame(sr);
				}
				break;
			}
			case 10004: {
				playButton.setBackgroundResource(android.R.drawable.ic_media_play);
			}
			}
		}
	};

	/**
	 * Waits 1 s, switches the connection to mode 1 for about ten 1-second ticks, then sets mode 0.
	 * An interrupt in the first sleep does not stop it. An interrupt in the loop ends the wait
	 * early, but mode 0 is still set.
	 */
	public class PulseThread extends Thread {
		public int elapsedSeconds = 0;

		@Override
		public void run() {
			super.run();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			study.connection.setMode(1);
			while (elapsedSeconds < 10) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				++elapsedSeconds;
			}
			study.connection.setMode(0);
		}
	}
	public PulseThread pulseThread = null;

	public class GattCallback {
		/**
		 * Holds the enclosing fragment so that code outside it can reach the fragment's fields.
		 */
		public final BMonitorFragment owner = BMonitorFragment.this;
	}

}
