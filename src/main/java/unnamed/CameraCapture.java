/*
 * Opens the device camera as a live preview on the platform canvas, then takes one snapshot and
 * passes its bytes to the listener. The constructor creates, sizes and starts the player;
 * captureSnapshot grabs the image and then stops and releases the preview whether it succeeds or
 * fails, calling listener.onSnapshot with the stored name, folder and format only on success.
 * close releases the preview without taking a picture.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import calrarel.CalraRel;
import galaxy.Midlet;

/**
 * CameraCapture takes photos with the device's built-in camera.
 */
public final class CameraCapture {
	private Player player;
	private VideoControl videoControl;
	public String name;
	public String folder;
	public String format;
	private Fonts listener;

	static {
		CalraRel.classLoaded("cn");
	}

	public CameraCapture(Fonts listener, String name, String folder, String format) {

		// When capture is unsupported every field stays null, so a later captureSnapshot throws
		// inside its try, returns false and never calls the listener.
		if (!isSupported()) {
			return;
		}
		this.format = format;
		this.folder = folder;
		this.name = name;
		this.listener = listener;

		try {
			// Fall back to video capture if image capture is unavailable
			try {
				player = Manager.createPlayer("capture://image");
			} catch (Exception ex) {
				player = Manager.createPlayer("capture://video");
			}

			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, Platform.canvas);
			videoControl.setDisplayLocation(2, 2);
			// Leaves a 2-pixel margin left and top; e.g. a 240x320 screen gives a 236x302 preview,
			// leaving 16 pixels below it.
			videoControl.setDisplaySize(Platform.screenWidth - 4, Platform.screenHeight - 18);
			videoControl.setVisible(true);

			player.start();

		} catch (Exception e) {
			// the camera stays without a preview, and captureSnapshot fails
			Midlet.sout("camera: " + e);
		}
	}
	
	public static boolean isSupported() {
		if ("true".equals(System.getProperty("supports.video.capture"))) {
			return true;
		}
		return false;
	}

	/**
	 * Fields are nulled only after a clean close, so a second call from close or captureSnapshot
	 * does nothing.
	 */
	private void stopPreview() {
		if (player != null) {
			try {
				// null where the player failed before its control was had
				if (videoControl != null) {
					videoControl.setVisible(false);
				}
				player.deallocate();
				player.close();
				player = null;
				videoControl = null;
			} catch (Exception ex) {
			}
		}
	}

	public final boolean captureSnapshot() {
		byte[] rawImage = null;

		// Grab an image
		try {
			String type = System.getProperty("video.snapshot.encodings");
			if (type == null) {
				type = "";
			}

			// Prefers jpeg, then jpg; if the property lists neither, imageType stays null and
			// getSnapshot uses the device default encoding.
			String imageType = null;
			int index = type.indexOf("jpeg");
			if (index != -1) {
				imageType = "encoding=jpeg";
			} else {
				index = type.indexOf("jpg");
				if (index != -1) {
					imageType = "encoding=jpg";
				}
			}

			rawImage = videoControl.getSnapshot(imageType);

		} catch (Exception e) {
			stopPreview();
			return false;
		}
		stopPreview();
		listener.onSnapshot(name, folder, format, rawImage);
		return true;

	}

	public final void close() {
		stopPreview();
	}
	
	public static void staticClinitSuperClone(){
		CalraRel.classLoaded("cn");
	}
	
	public static void staticSuperCleaningRoutine(){
		
	}
}
