// Stand-in for the vendor's voice library: records the microphone to a file as an uncompressed
// WAV (AudioRecord, 8 kHz mono 16-bit), the only form the client asks for.
package com.entboost.voice;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lidroid.xutils.util.LogUtils;

public class ExtAudioRecorder {

	private static final int RATE = 8000;

	private AudioRecord audioRecord;
	private Thread reader;
	private volatile boolean recording;
	private File file;

	private ExtAudioRecorder() {
	}

	/** A new recorder; the client asks only for an uncompressed one (compressed false). */
	public static ExtAudioRecorder getInstanse(boolean compressed) {
		return new ExtAudioRecorder();
	}

	/** Starts recording to dir/name (the directory is created if needed). */
	public void recordChat(String dir, String name) {
		new File(dir).mkdirs();
		file = new File(dir, name);
		try {
			startWav();
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("cannot record to " + file, e);
		}
	}

	/** Stops recording and returns the file written (needed by the app that called ChatCenter.startRecording()). */
	public File stop() {
		if (audioRecord != null) {
			recording = false;
			try {
				reader.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
		return file;
	}

	private void startWav() throws IOException {
		final int bufSize = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), RATE / 5 * 2);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufSize);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release();
			audioRecord = null;
			throw new IOException("no audio input");
		}
		final RandomAccessFile out = new RandomAccessFile(file, "rw");
		out.setLength(0);
		out.write(wavHeader(0));
		audioRecord.startRecording();
		recording = true;
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[bufSize];
				long len = 0;
				try {
					try {
						long start = System.nanoTime();
						while (recording) {
							// only the samples the time run so far gives at RATE (read may not wait)
							int due = (int) Math.min(buf.length, ((System.nanoTime() - start) / 1000000 * RATE / 1000 * 2 - len) & ~1);
							if (due <= 0) {
								Thread.sleep(10);
								continue;
							}
							int n = audioRecord.read(buf, 0, due);
							if (n < 0)
								break;
							out.write(buf, 0, n);
							len += n;
						}
						out.seek(0);
						out.write(wavHeader(len));
					} finally {
						out.close();
					}
				} catch (IOException | InterruptedException e) {
					LogUtils.e("recording to " + file + " failed: " + e);
				}
			}
		}, "ExtAudioRecorder");
		reader.start();
	}

	// 44-byte RIFF/WAVE header for PCM 16-bit mono at RATE, with dataLen bytes of samples
	private static byte[] wavHeader(long dataLen) {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataLen));
		b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
		b.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2);
		b.putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataLen);
		return b.array();
	}
}
