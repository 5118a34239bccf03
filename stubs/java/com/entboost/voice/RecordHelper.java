// Stand-in for the vendor's voice library: a sound recorder that reports its state to a listener
// (IDLE_STATE 0, RECORDING_STATE 1) and records AMR into the app's cache folder.
package com.entboost.voice;

import java.io.File;
import java.io.IOException;

import android.content.Context;
import android.media.MediaRecorder;

public class RecordHelper {

	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;

	public static final int INTERNAL_ERROR = 2;

	public interface OnStateChangedListener {
		void onStateChanged(int state);

		void onError(int error);
	}

	private OnStateChangedListener listener;
	private MediaRecorder recorder;
	private File sampleFile;

	public RecordHelper() {
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		this.listener = listener;
	}

	/** Starts recording to a new file in the app's cache folder; reports INTERNAL_ERROR if that fails. */
	@SuppressWarnings("deprecation")
	public void startRecording(Context context) {
		try {
			sampleFile = File.createTempFile("recording", ".amr", context.getCacheDir());
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(sampleFile.getPath());
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			if (listener != null)
				listener.onError(INTERNAL_ERROR);
			return;
		}
		setState(RECORDING_STATE);
	}

	/** Stops recording (back to IDLE_STATE, so the caller's wake lock is released) and returns the file. */
	public File stopRecording() {
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
			setState(IDLE_STATE);
		}
		return sampleFile;
	}

	private void setState(int state) {
		if (listener != null)
			listener.onStateChanged(state);
	}
}
