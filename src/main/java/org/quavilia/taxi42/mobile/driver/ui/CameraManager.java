/*
 * Wraps the legacy android.hardware.Camera API. It picks a camera, opens it on an AsyncTask, then
 * sets picture size, orientation and preview target, and switches an ImageView between transparent
 * (live preview) and showing a captured photo. Callers run startCameraInitialization, wait for its
 * listener, then call startCamera; takePhoto and returnToPreview come after that, and close
 * releases everything. A non-null cameraInfo marks that detection found a camera, while a non-null
 * camera means it was opened.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.view.TextureView;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraManager {

	/**
	 * Upper bound, in pixels, on the picture width chosen by setBestPictureSize.
	 */
	private static final int MAX_WIDTH = 1280;
	
	private Camera camera;
	private Camera.CameraInfo cameraInfo;
	private Integer cameraNumber;
	/**
	 * Initialization task in flight, or null; cleared by its callbacks and by close.
	 */
	private AsyncTask cameraIniter;
	private TextureView cameraTextureView;
	private ImageView photoView;
	
	public interface CameraInitListener {
		void cameraInitializationFinished(boolean available);
	}
	
	public interface PhotoTakenListener {
		void photoTaken(byte[] photo);
	}
	
	private int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}
	
	/**
	 * With no cameras, cameraInfo stays as it was (null on first use) and cameraAvailable reports
	 * false. For cameras [front, back, front], the loop stops at 1; for [front, front], it stops
	 * at the last, 1.
	 */
	private void detectBestCameraId() {
		int cameraCount = getNumberOfCameras();
		
		if (cameraCount == 0)
			return;
		
		// prefer the first back-facing camera, else the last one
		for (cameraNumber = 0; cameraNumber < cameraCount; cameraNumber++)
        {
            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraNumber, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK || cameraNumber == cameraCount - 1)
                break;
        }
	}
	
	@SuppressWarnings("deprecation")
	private void openCamera(int cameraNumber) {
		// Camera.open assigns the field and throws a RuntimeException when the camera is busy or
		// disabled; the background task catches it.
		Camera.Parameters params = (camera = Camera.open(cameraNumber))
				.getParameters();

		if (params.getSupportedFocusModes().contains(
				Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

		// This check runs after the video one, so continuous-picture focus wins when both are
		// supported.
		if (params.getSupportedFocusModes().contains(
				Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		
		camera.setParameters(params);
	}
	
	@SuppressWarnings("deprecation")
	private void setCameraDisplayOrientation(int displayRotation) {
		// Rotation constants 0–3 become degrees. A back camera mounted at 90 with rotation 1 gives
		// (90 - 90 + 360) % 360 = 0. A front camera at 270 with rotation 0 gives 270, then (360 -
		// 270) % 360 = 90, compensating for the mirrored preview.
		int displayOrientation = displayRotation * 90;
		int result;
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (cameraInfo.orientation + displayOrientation) % 360;
			result = (360 - result) % 360;
		} else {
			result = (cameraInfo.orientation - displayOrientation + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}
	
	public boolean cameraAvailable() {
		return cameraInfo != null;
	}
	
	/**
	 * Detection runs on the caller's thread. With no camera, the listener is called synchronously
	 * before this method returns.
	 */
	public void startCameraInitialization(final CameraInitListener cameraInitListener) {
		detectBestCameraId();
		
		if (!cameraAvailable()) {
			cameraInitListener.cameraInitializationFinished(false);
			return;
		}
		
		cameraIniter = new AsyncTask() {
			private Exception exception;

			@Override
			protected Object doInBackground(Object... params) {
				
				// Camera.open can be slow, so it runs off the main thread. It throws when the camera
				// is in use or disabled.
				try {
					openCamera(cameraNumber);
					// close() found no camera yet if it ran while the camera was opening.
					if (isCancelled()) {
						// A cancel means close already ran, so the camera just opened is released
						// here instead of being held.
						camera.release();
						camera = null;
					}
				} catch (RuntimeException e) {
					exception = e;
				}
				
				return null;
			}

			@Override
	        protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				cameraIniter = null;
				// Reports false when opening threw; cancelled tasks do not reach onPostExecute.
				cameraInitListener.cameraInitializationFinished(
						cameraAvailable() && exception == null);
	        }
			
			@Override
			protected void onCancelled(Object result) {
				// Not super: its default calls onCancelled(), which would report a second time.
				cameraIniter = null;
				cameraInitListener.cameraInitializationFinished(false);
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				cameraIniter = null;
				cameraInitListener.cameraInitializationFinished(false);
			}
			
	    }.execute();
		
	}
	
	/**
	 * Example: widths 1920, 1280x720, 1280x960 and 640 sort descending. 1920 is skipped, both
	 * 1280s are kept and the loop stops at 640. For a 1080x1920 preview (ratio 0.5625), 1280x960
	 * (1.33) beats 1280x720 (1.78).
	 */
	private void setBestPictureSize() {
		if (!cameraAvailable())
			return;
		
		List<Camera.Size> sizes = camera.getParameters()
				.getSupportedPictureSizes();

		Camera.Size bestSize = null;

		if (sizes != null) {
			List<Size> optimalSizes = new ArrayList();
			
			// widest sizes first
			Collections.sort(sizes, new Comparator<Size>() {

				@Override
				public int compare(Size o1, Size o2) {
					if (o1.width > o2.width)
						return -1;
					else if (o1.width == o2.width)
						return 0;
					else
						return 1;
				}
				
			});
			
			// keep only the sizes of the largest width not exceeding MAX_WIDTH
			for (Size size: sizes) {
				if (size.width > MAX_WIDTH)
					continue;
				
				if (!optimalSizes.isEmpty() && size.width != optimalSizes
						.get(0).width)
					break;
				
				optimalSizes.add(size);
			}
			
			if (!optimalSizes.isEmpty())
				bestSize = optimalSizes.get(0);
			
			// The ratio comes from the texture view's laid-out size, so the view must be measured
			// before startCamera.
			float previewSizeRatio = cameraTextureView.getWidth() * 1F
					/ cameraTextureView.getHeight();
			
			float bestRatio = -1;
			
			// pick the size whose aspect ratio is closest to the preview's
			for (Size size: optimalSizes) {
				float sizeRatio = size.width * 1F / size.height;
				
				// -1 marks "no candidate yet"; on equal distance the earlier size is kept.
				if (bestRatio == -1 || Math.abs(previewSizeRatio - sizeRatio) 
						< Math.abs(previewSizeRatio - bestRatio)) {
					bestSize = size;
					bestRatio = sizeRatio;
				}
			}
				
		}

		// Reached when no size is at most MAX_WIDTH; this unchecked exception propagates out of
		// startCamera.
		if (bestSize == null)
			throw new IllegalStateException(
					"Не удалось подобрать подходящий размер изображения");
		
		android.hardware.Camera.Parameters parameters = camera.getParameters();
		
		parameters.setPictureSize(bestSize.width, bestSize.height);
		
		camera.setParameters(parameters);
	}
	
	public void close() {
		if (cameraIniter != null) {
			// cancel(false) does not interrupt an open in progress; doInBackground sees
			// isCancelled afterwards and releases the camera itself.
			cameraIniter.cancel(false);
			cameraIniter = null;
		}

		// Views are cleared only when a camera was open.
		if (camera == null)
			return;

		cameraTextureView = null;

		photoView = null;

		camera.release();
		camera = null;
	}
	

	public void startCamera(TextureView cameraTextureView,
			ImageView photoView, int displayRotation) throws IOException {
		// Does nothing when the camera was never opened or open failed.
		if (camera == null)
			return;

		// Views are stored first because setBestPictureSize reads the texture view and
		// returnToPreview uses photoView.
		applyViews(cameraTextureView, photoView);

		setBestPictureSize();
		
		setCameraDisplayOrientation(displayRotation);
		
		camera.setPreviewTexture(cameraTextureView.getSurfaceTexture());		
		
		returnToPreview();
	}
	
	public void takePhoto(final PhotoTakenListener photoTakenListener) {
		if (!cameraAvailable())
			return;
		
		// The preview stops after takePicture; the JPEG bytes are shown in photoView and then
		// given to the listener. returnToPreview restarts the live preview.
		camera.takePicture(null, null, new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera imageCamera) {
				showPhoto(data);

				photoTakenListener.photoTaken(data);
			}
		});
	}
	
	public void returnToPreview() {
		if (!cameraAvailable())
			return;
		
		showCameraPreviewView();
		camera.startPreview();
	}
	
    private void applyViews(TextureView cameraTextureView, ImageView photoView) {
    	this.cameraTextureView = cameraTextureView;
    	this.photoView = photoView;
    }
    
	private void showCameraPreviewView() {
		// Makes the photo transparent instead of hiding the view, leaving the live preview
		// visible.
		photoView.setImageAlpha(0);
	}

	private void showPhotoPreviewView() {
		photoView.setImageAlpha(255);
	}

	public void showPhoto(byte[] photoData) {
		// Null or empty data leaves the current display unchanged.
		if (photoData == null || photoData.length == 0)
			return;

		showPhotoPreviewView();

		Bitmap bitmap;

		bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
		photoView.setImageBitmap(bitmap);
	}
     

}
