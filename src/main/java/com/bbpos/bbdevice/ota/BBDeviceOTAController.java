/*
 * Talks to an OTA web service and pushes firmware to the reader through a BBDeviceController.
 * setOTAServerURL and setBBDeviceController must be called first, because post prefixes every path
 * with the stored URL and the update writes through the stored controller. Each public action runs
 * on a new thread and posts its result to the listener on the main looper. A firmware update
 * downloads the image, sends it in 1024-byte blocks, and reports progress after each block.
 */
package com.bbpos.bbdevice.ota;

import android.content.Context;
import android.os.*;

import com.bbpos.bbdevice.BBDeviceController;

import java.io.IOException;
import java.net.*;
import java.util.*;

public class BBDeviceOTAController {
	public enum TargetVersionType { FIRMWARE }

	public enum OTAResult { SUCCESS, FAILED, NO_UPDATE_REQUIRED }

	public interface BBDeviceOTAControllerListener {
		void onReturnSetTargetVersionResult(OTAResult result, String message);
		void onReturnRemoteFirmwareUpdateResult(OTAResult result, String message);
		void onReturnOTAProgress(double percentage);
	}

	private static final int BLOCK_SIZE = 1024;
	private static BBDeviceOTAController instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BBDeviceOTAControllerListener listener;
	private BBDeviceController bbDeviceController;
	private String otaServerURL;

	public static String getApiVersion() {
		return "1.0.0";
	}

	public static synchronized BBDeviceOTAController getInstance(Context context, BBDeviceOTAControllerListener listener) {
		if (instance == null) {
			instance = new BBDeviceOTAController();
		}
		// Later calls return the same instance and only replace the listener.
		instance.listener = listener;
		return instance;
	}

	public void setBBDeviceController(BBDeviceController bbDeviceController) {
		this.bbDeviceController = bbDeviceController;
	}

	public void setOTAServerURL(String url) {
		otaServerURL = url;
	}

	public void setTargetVersionWithData(Hashtable<String, Object> data) {
		new Thread(() -> {
			try {
				// The response body, decoded with the platform charset, becomes the SUCCESS
				// message; a non-200 answer throws in post and is reported as FAILED.
				String message = new String(post("SetTargetVersion", data));
				handler.post(() -> listener.onReturnSetTargetVersionResult(OTAResult.SUCCESS, message));
			} catch (IOException e) {
				handler.post(() -> listener.onReturnSetTargetVersionResult(OTAResult.FAILED, e.getMessage()));
			}
		}).start();
	}

	public void startRemoteFirmwareUpdate(Hashtable<String, Object> data) {
		new Thread(() -> {
			try {
				byte[] image = post("GetFirmware", data);
				// Example: a 2500-byte image goes as blocks ending at 1024, 2048 and 2500, with
				// progress 40.96, 81.92 and 100.0, and only the third block is flagged last. An
				// empty image sends nothing and still reports SUCCESS with "0 bytes written".
				for (int offset = 0; offset < image.length; offset += BLOCK_SIZE) {
					int end = Math.min(offset + BLOCK_SIZE, image.length);
					// A false return stops the loop at this block; the controller has already
					// posted its own onError.
					if (!bbDeviceController.writeFirmwareBlock(Arrays.copyOfRange(image, offset, end), end == image.length)) {
						throw new IOException("block " + offset + " not written");
					}
					// end is a fresh effectively-final local in each pass, so the lambda captures
					// that block's value.
					handler.post(() -> listener.onReturnOTAProgress(100.0 * end / image.length));
				}
				handler.post(() -> listener.onReturnRemoteFirmwareUpdateResult(OTAResult.SUCCESS, image.length + " bytes written"));
			} catch (IOException e) {
				handler.post(() -> listener.onReturnRemoteFirmwareUpdateResult(OTAResult.FAILED, e.getMessage()));
			}
		}).start();
	}

	/** Posts the table as key=value lines; a refusal throws the server's message. */
	private byte[] post(String path, Map<String, Object> data) throws IOException {
		// The URL is plain concatenation, so otaServerURL must already end where the path belongs,
		// for example with a slash.
		HttpURLConnection connection = (HttpURLConnection) new URL(otaServerURL + path).openConnection();
		connection.setDoOutput(true);
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			// The table is written as key=value lines, the format CommandPacket.decode reads, in
			// the platform's default charset.
			connection.getOutputStream().write((entry.getKey() + "=" + entry.getValue() + "\n").getBytes());
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			// A non-200 status throws an IOException carrying the error body, which callers report
			// as the FAILED message.
			throw new IOException(new String(connection.getErrorStream().readAllBytes()));
		}
		return connection.getInputStream().readAllBytes();
	}
}
