/*
 * Records the app's rendered GL output to an MP4 file, with a soundtrack taken from the
 * microphone, a chosen music file or the current source's own audio, and then merges picture and
 * sound in a background task. initializeMovieWithSize picks the frame size and audio source, and
 * startRecording starts the clocks and the microphone thread. For each frame, setVideoFb binds the
 * offscreen framebuffer, and recordFrame copies its texture onto the video encoder's input surface
 * with a presentation time from getTimestamp. stopRecording stops audio, closes the encoders and
 * runs MixVideoAndAudio, which filters or re-encodes the soundtrack and interleaves both streams
 * into the final file under a progress dialog. The shared state field, the cancelledConversion
 * flag and encoderSemaphore coordinate the UI, GL and worker threads.
 */
package com.jalletor.megaphoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jalletor.megaphoto.audio.AudioEncoder;
import com.jalletor.megaphoto.audio.FileUtils;
import com.jalletor.megaphoto.music.AudioPlayer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Observable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

import com.google.android.gms.analytics.HitBuilders.EventBuilder;

@SuppressLint("NewApi")

public class VideoWriter {
	final String TAG = "VideoWriter";
	
	/**
	 * Thumbnail shown after a successful save; set by MixVideoAndAudio from the temp video or by
	 * createThumbnail, and cleared in onPostExecute.
	 */
	Bitmap viewBitmap;
	/**
	 * Set by setVideoFb once an automatic stop has been posted, so recordFrame stops drawing
	 * frames; cleared only in initializeMovieWithSize.
	 */
	boolean stopped;
	/**
	 * Pause flag read by the microphone thread, recordFrame and recordFrameOld; flipped by
	 * pauseRecording under the object lock.
	 */
	boolean paused;
	/**
	 * pauseTime is the wall-clock millis when the current pause began; pauseDelay sums finished
	 * pauses so wall-clock timestamps and videoLength leave them out. Example: a pause from 5000
	 * ms to 7000 ms adds 2000.
	 */
	private long pauseTime;
	private long pauseDelay;
	public int frameRate = 16;
	/**
	 * videoFile is the final public file made by createVideoFile; videoTempFile is the encoder's
	 * intermediate output, deleted after merging.
	 */
	private File videoFile, videoTempFile;

	VideoWriter() {
	}

	/**
	 * Writes a filtered copy of input to output according to the handler's audioFilter, reporting
	 * progress through dialog. Failures are logged to Crashlytics and not rethrown, so the caller
	 * carries on either way.
	 */
	private void applyAudioFilter(File input, File output, ProgressDialog dialog) {
		int audioFilter = SourceHandler.theHandler().audioFilter;
		FirebaseCrashlytics.getInstance().log("applyAudioFilter input=" + input.getAbsolutePath() + 
				" exists=" + input.exists() + " length=" + input.length() +
				" audioSource=" + audioSource + " audioFilter=" + SourceHandler.theHandler().audioFilter);
		long inputLength = input.length();
		new StringBuilder().append("input length ").append(inputLength);
		try {
			// Filters 6 and above go through the vocoder; 0 to 5 map to a pitch factor.
			// ilog2(2940) is 11, so the window is 2^11 = 2048 samples with a 1024-sample overlap.
			if (audioFilter >= 6) {
				int bufferSize =(int) Math.pow(2, ilog2(2940));
				int bufferOverlap = bufferSize/2;
				double amountToShift = 1.0;

				Vocoder vocoder = new Vocoder(PhotoBoothView.theView.activity.getApplicationContext(), bufferSize, bufferOverlap, 16, amountToShift, true);
				vocoder.processM4AFile(input.getAbsolutePath(), output.getAbsolutePath(), dialog);
			} else {
				float pitchShift = getPitchShiftFactor(audioFilter);
				PitchShifter shifter = new PitchShifter(pitchShift);
				shifter.processM4AFile(input.getAbsolutePath(), output.getAbsolutePath(), dialog);
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Maps filters 1 to 5 to a power of two of the frequency ratio; 0 and any other value give 1,
	 * meaning no change. Example: filter 4 gives 2^-0.5 ≈ 0.707, and filter 1 gives 2^0.25 ≈
	 * 1.189.
	 */
	private float getPitchShiftFactor(int audioFilter) {
		double shift;
		switch (audioFilter) {
		default:
			return 1;
			
		case 5:
			// down one octave
			shift = Math.pow(2.0, -1.0);
			break;
		case 4:
			// down half an octave
			shift = Math.pow(2.0, -1/2.0);
			break;
		case 3:
			// up one octave
			shift = Math.pow(2.0, 1.0);
			break;
		case 2:
			// down a quarter octave
			shift = Math.pow(2.0, -1/4.0);
			break;
		case 1:
			// up a quarter octave
			shift = Math.pow(2.0, 1/4.0);
			break;
		}
		return (float) shift;
	}

	/**
	 * Converts the display's current rotation into a fixed ActivityInfo orientation so
	 * startRecording can lock the screen while recording. The first branch treats rotation 0 or
	 * 180 with a tall screen, or 90 or 270 with a wide one, as a natural-portrait device;
	 * otherwise the device is natural-landscape and each rotation maps one quarter turn over.
	 * Example: a natural-landscape tablet at ROTATION_90, whose screen is then tall, gives
	 * REVERSE_PORTRAIT.
	 */
	private int getScreenOrientation()
	{
	    Activity activity = PhotoBoothView.theView.activity;
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int orientation;
		DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int width = metrics.widthPixels;
	    int height = metrics.heightPixels;
	    if (
	        ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
	        ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height))
	    {
	        switch(rotation)
	        {
	            case Surface.ROTATION_0:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	                break;
	            case Surface.ROTATION_90:
	            	orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	            	break;
	            case Surface.ROTATION_180:
	            	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	            	break;
	            case Surface.ROTATION_270:
	            	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	            	break;
	            default:                
	                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;                
	                break;
	        }
	    }
	    else
	    {
	        switch(rotation)
	        {
	            case Surface.ROTATION_0:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	                break;
	            case Surface.ROTATION_90:
	            	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	            	break;
	            case Surface.ROTATION_180:
	            	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	            	break;
	            case Surface.ROTATION_270:
	            	orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	            	break;
	            default:                
	                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;                
	                break;
	        }                
	    }	
	    if (MainActivity.isKindle()) {
	    	// on Kindle, landscape and reverse landscape are swapped
	    	if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
	    		orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
	    		orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    }
	    return orientation;	    
	}
	
	/**
	 * Builds the final MP4 from the encoder's temp video and a soundtrack file. For music or
	 * source audio (2 or 3), the soundtrack is first re-encoded into audioIn over the recorded
	 * time span and, if a filter is chosen, replaced by its filtered copy; microphone audio (0)
	 * arrives already filtered from MixVideoAndAudio. Each track of both files is then copied
	 * sample by sample, one video and one audio sample per pass, until both run out or the user
	 * cancels.
	 */
	private void mergeMediaUsingMuxer(String videoIn, String audioIn, String videoOut, int orientation, ProgressDialog dialog) throws IOException {
		boolean muxAudio = true;
	    if (audioSource == 2 || audioSource == 3) {
	    	convertMusicSoundtrack(audioIn, true, dialog);
	    	if (SourceHandler.theHandler().audioFilter != 0) {
	    		File input = new File(audioIn);
	    		File output = FileUtils.createTempFileInRootAppStorage(PhotoBoothView.theView.activity.getApplicationContext(), "filtered_soundtrack.m4a");
	    		applyAudioFilter(input, output, dialog);
	    		// renameTo puts the filtered file in place of the unfiltered soundtrack, so the
	    		// rest of the method reads audioIn unchanged.
	    		File audioToPlay = new File(audioIn);
	    		output.renameTo(audioToPlay);
	    	}
	    }
		
	    MediaExtractor videoExtractor = new MediaExtractor();
	    MediaExtractor audioExtractor = new MediaExtractor();
	    videoExtractor.setDataSource(videoIn);
	    int videoTracks = videoExtractor.getTrackCount();
	    int audioTracks = 0;
	    // Audio is skipped when the source is silent (1) or no audio file exists; audioExtractor
	    // then gets no data source and audioTracks stays 0, so no audio track is added.
	    if (audioSource == 1)
	    	muxAudio = false;
	    if (audioIn == null)
	    	muxAudio = false;
	    if (muxAudio) {
	    	audioExtractor.setDataSource(audioIn);
		    audioTracks = audioExtractor.getTrackCount();
	    }
	    // Format 0 is MPEG-4 output. Every track must be added before start, which is why both
	    // loops run first.
	    MediaMuxer muxer = new MediaMuxer(videoOut, 0);
	    // Maps each extractor track index to its muxer track index, so a sample read from a track
	    // goes to the matching output track.
	    HashMap<Integer, Integer> videoIndices = new HashMap<Integer, Integer>(videoTracks);
	    for (int i = 0; i != videoTracks; i++) {
	    	videoExtractor.selectTrack(i);
	    	int dstIndex = muxer.addTrack(videoExtractor.getTrackFormat(i));
	    	videoIndices.put(i, dstIndex);
	    }
	    HashMap<Integer, Integer> audioIndices = new HashMap<Integer, Integer>(audioTracks);
	    for (int i = 0; i != audioTracks; i++) {
	    	audioExtractor.selectTrack(i);
	    	int dstIndex = muxer.addTrack(audioExtractor.getTrackFormat(i));
	    	audioIndices.put(i, dstIndex);
	    }

	    // Each buffer holds one sample at a time, up to 2 MiB.
	    int bufferSize = 2*1024*1024;
	    ByteBuffer videoBuf = ByteBuffer.allocate(bufferSize);
	    ByteBuffer audioBuf = ByteBuffer.allocate(bufferSize);
	    MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
	    MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

	    // The caller passes 0, so a hint of no rotation is written; a negative value leaves the
	    // hint unset.
	    if (orientation >= 0)
	    	muxer.setOrientationHint(orientation);
	 
	    dialog.setProgress(0);
        dialog.setMax(100);
	    muxer.start();
	    boolean sawEOF = false;
	    // cancelledConversion is set by the progress dialog's cancel on the UI thread, so the loop
	    // stops before the next sample; the muxer is still stopped below, and MixVideoAndAudio
	    // deletes the partial output.
	    while (!sawEOF && !cancelledConversion) {
		    videoBufferInfo.offset = 100;
 	    	audioBufferInfo.offset = 100;
	    	try {
	    		videoBufferInfo.size = videoExtractor.readSampleData(videoBuf, videoBufferInfo.offset);
	    		audioBufferInfo.size = audioExtractor.readSampleData(audioBuf, audioBufferInfo.offset);
	    	} catch (Exception e) {
	    		new StringBuilder().append("was reading sample data ").append(videoBufferInfo.offset);
	    		FirebaseCrashlytics.getInstance().recordException(e);
	    		e.printStackTrace();
	    		break;
	    	}
	    	// readSampleData returns a negative size at end of stream. Barring an error or cancel,
	    	// the loop ends only when both files are exhausted, so the longer one is copied to its
	    	// end.
	    	if (videoBufferInfo.size < 0 && audioBufferInfo.size < 0) {
	    		videoBufferInfo.size = 0;
	    		audioBufferInfo.size = 0;
	    		sawEOF = true;
	    	} else {
		    	int videoTrackIndex = videoExtractor.getSampleTrackIndex();
		    	int audioTrackIndex = audioExtractor.getSampleTrackIndex();
		    	// Audio time is read before advance, so it is the time of the sample about to be
		    	// written; it drives the progress bar.
		    	long time = audioExtractor.getSampleTime();
		    	if (videoBufferInfo.size >= 0) {
		    		videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
		    		videoBufferInfo.flags = videoExtractor.getSampleFlags();
		    		muxer.writeSampleData(videoIndices.get(videoTrackIndex), videoBuf, videoBufferInfo);
		            videoExtractor.advance();
		    	}

		    	if (audioBufferInfo.size >= 0) {
		    		audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
		    		audioBufferInfo.flags = audioExtractor.getSampleFlags();
		    		muxer.writeSampleData(audioIndices.get(audioTrackIndex), audioBuf, audioBufferInfo);
		    		audioExtractor.advance();
			        // Progress is audio seconds as a percent of videoLength; for example, 5 s of
			        // audio in a 10 s video gives 50. It only moves while audio samples remain.
			        dialog.setProgress((int) (time*1e-6*100/videoLength));
		    	}
	    	}
	    }
	    muxer.stop();
	    muxer.release();
	}
	
	/**
	 * Decodes the music file (source 2) or the source's audio (3) from firstTimestamp and
	 * re-encodes it as AAC into toFile, stopping at the first decoded buffer past lastTimestamp,
	 * so the soundtrack covers the recorded span. One loop drives four steps in turn: feed
	 * compressed samples to the decoder, drain PCM into pcmOutputBytes, feed frame-aligned PCM
	 * chunks to the encoder, and drain encoded buffers into the muxer. Returns quietly when there
	 * is no path or no audio track, leaving toFile untouched.
	 */
	private void convertMusicSoundtrack(String toFile, boolean timeShift, ProgressDialog dialog) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PhotoBoothView.theView.activity.getApplicationContext());
		String mp3 = audioSource == 2 ? prefs.getString("musicPath", null) : SourceHandler.theHandler().mainSource.getAudioPath();
		if (mp3 == null)
			return;
		// firstTimestamp is in seconds while extractor and encoder times are in microseconds; for
		// example, 2.5 s becomes 2,500,000.
		long startTime = (long) (1e6*firstTimestamp);
		// when not stopping in sync, the soundtrack restarts from the beginning once it runs out
		boolean shortenSoundtrack = audioSource == 3 && !prefs.getBoolean("syncStop", true);
		float timeOffset = 0;
		
        dialog.setProgress(0);
        dialog.setMax(100);
		
        MediaExtractor extractor = new MediaExtractor();
		try {
			MediaCodec codec = null;
			long frameCount = 0;
			MediaCodec encoder = null;
			MediaMuxer muxer = null;
			try {
				extractor.setDataSource(mp3);
				int n = extractor.getTrackCount();

				MediaFormat format = null;
				int audioIndex = -1;
				for (int i = 0; i < n; i++) {
					format = extractor.getTrackFormat(i);
					String mime = format.getString(MediaFormat.KEY_MIME);
					if (mime != null && mime.startsWith("audio/")) {
						audioIndex = i;
						break;
					}
				}
				if (audioIndex < 0)
					return;
				extractor.selectTrack(audioIndex);
				
				int sampleRate = 0;
				int numChannels = 0;
				long duration = 0;
				if (format.containsKey(MediaFormat.KEY_DURATION)) {
					duration = format.getLong(MediaFormat.KEY_DURATION);
				}
				sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				numChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				// The source's channel count and rate are copied into the recorder fields, and the
				// AAC encoder below keeps them unchanged.
				audioChannels = numChannels;
				sampleAudioRateInHz = sampleRate;

				// bytes per frame of 16-bit PCM
				int wavDataSize = numChannels*2;
				// Starts decoding at the sync sample nearest startTime; only lastTimestamp bounds
				// the output end.
				extractor.seekTo(startTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				codec = MediaCodec.createDecoderByType(format
						.getString(MediaFormat.KEY_MIME));
				codec.configure(format, null /* Surface */, null /* crypto */, 0);
				codec.start();
				
				// The encoder is AAC-LC at 96 kbit/s with the decoded rate and channel count.
				format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, numChannels);
				format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		        int audioBitrate = 96000;
		        format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
		        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		        encoder.start();		 
		        muxer = new MediaMuxer(toFile, 0);
		        
				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				MediaCodec.BufferInfo encodeInfo = new MediaCodec.BufferInfo();
				boolean sawInputEOS = false;
				boolean sawOutputEOS = false;
				// Decoded PCM waits here until the encoder has a free input buffer. The array only
				// grows, to double its size or to the needed size, whichever is larger.
				byte[] pcmOutputBytes = new byte[65536];
				int pcmOutputBytesQueued = 0;
				int encoderWroteBytes = 0;
				// encoderTrack and tracksAdded stay unset until the encoder reports its output
				// format, which is when the muxer track can be added and the muxer started.
				int encoderTrack = -1;
				int tracksAdded = 0;
				boolean floatAudio = false;
				boolean sentEncoderEOS = false;
				
				new StringBuilder().append("seekTimeUs ").append(startTime)
						.append(" durationUs ").append(duration).append(" lastTimestamp ").append(lastTimestamp);

				while (true) {
					// encoderWroteBytes becomes 1 only when the encoder emits its end-of-stream
					// buffer; that is the loop's only normal exit.
					if (encoderWroteBytes == 1) {
						break;
					}

					if (!sawInputEOS) {
						// The 10 ms timeouts keep each pass from blocking long on one codec while
						// the other steps have work.
						int inputBufIndex = codec.dequeueInputBuffer(10000);
							if (inputBufIndex >= 0) {
								ByteBuffer codecInputBuffer = codec
										.getInputBuffer(inputBufIndex);

								int sampleSize = extractor.readSampleData(
										codecInputBuffer, 0);
								// With looping on, end of input rewinds to the start and
								// timeOffset grows by the file length, so later times keep rising.
								// Example: with an 8,000,000 µs file, a replayed buffer at 1.5 s
								// counts as 9.5 s.
								if (sampleSize < 0 && shortenSoundtrack) {
									extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
									timeOffset += duration/1e6f;
									new StringBuilder().append("restarting, adjust ").append(timeOffset);
									sampleSize = extractor.readSampleData(
											codecInputBuffer, 0);
								}
								// End of input is passed to the decoder as an empty buffer flagged
								// end-of-stream, so it flushes its remaining output and then
								// reports its own end.
								if (sampleSize < 0) {
									codec.queueInputBuffer(inputBufIndex, 0, 0,
											0L,
											MediaCodec.BUFFER_FLAG_END_OF_STREAM);
									sawInputEOS = true;
								} else {
									codec.queueInputBuffer(inputBufIndex, 0,
											sampleSize, extractor.getSampleTime(), 0);
									extractor.advance();
								}
							}
					}

					if (!sawOutputEOS) {
						final int res = codec
								.dequeueOutputBuffer(bufferInfo, 10000);

						// The decoder may output float PCM; floatAudio switches the copy below to
						// a conversion.
						if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							MediaFormat outputFormat = codec.getOutputFormat();
							if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING))
								floatAudio = outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) ==
									AudioFormat.ENCODING_PCM_FLOAT;
							new StringBuilder().append("decoder output format: ").append(outputFormat)
									.append(" float=").append(floatAudio);
						} else if (res >= 0) {
							if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
								sawOutputEOS = true;
							} else if (bufferInfo.size > 0) {
								// Decoder times are in seconds, plus any loop offset. The first
								// buffer past lastTimestamp ends the decoded output, which trims
								// the soundtrack to the recording's end.
								double curTimestamp = bufferInfo.presentationTimeUs / 1e6;
								curTimestamp += timeOffset;
								if (curTimestamp > lastTimestamp) {
									sawOutputEOS = true;
								} else {
									ByteBuffer codecOutputBuffer = codec
											.getOutputBuffer(res);
									
									codecOutputBuffer.position(bufferInfo.offset);
									codecOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);

									if (floatAudio) {
										// convert float samples to 16-bit little-endian PCM
										FloatBuffer floatBuf = codecOutputBuffer.asFloatBuffer();
										int len = bufferInfo.size/4;
										int newQueuedSize = 2*len + pcmOutputBytesQueued;
										// Each float becomes two bytes, so the queue grows by
										// 2*len; for example, 4096 float bytes are 1024 samples
										// and add 2048 bytes.
										if (newQueuedSize > pcmOutputBytes.length)
											pcmOutputBytes = Arrays.copyOf(pcmOutputBytes, Math.max(2*pcmOutputBytes.length, newQueuedSize));
										for (int i = 0; i != len; i++) {
											float val = floatBuf.get();
											// Samples are scaled to 16 bits and clamped; for
											// example, 1.2 gives 39320, which is clamped to 32767,
											// and -1.0 gives -32767.
											int ival = (int)(val*32767);
											ival = Math.max(-32768, Math.min(32767, ival));
											short sval = (short) ival; 
											pcmOutputBytes[pcmOutputBytesQueued++] = (byte) (sval & 0xff);
											pcmOutputBytes[pcmOutputBytesQueued++] = (byte) ((sval >> 8) & 0xff);
										}
									} else {
										int newQueuedSize = pcmOutputBytesQueued + bufferInfo.size;
										if (newQueuedSize > pcmOutputBytes.length)
											pcmOutputBytes = Arrays.copyOf(pcmOutputBytes, Math.max(2*pcmOutputBytes.length, newQueuedSize));
										codecOutputBuffer.get(pcmOutputBytes, pcmOutputBytesQueued, bufferInfo.size);
										pcmOutputBytesQueued = newQueuedSize;
									}
							        // Progress is decoded seconds since firstTimestamp, as a
							        // percent of videoLength.
							        dialog.setProgress((int) ((curTimestamp-firstTimestamp)*100/videoLength));
								}
							}
							
							// Each decoder buffer index that was dequeued is released, whether it
							// was copied, empty, past the end or end-of-stream, so the decoder can
							// reuse it.
							codec.releaseOutputBuffer(res, false);
						}
					}
					
					// The encoder is fed while PCM is queued, and once decoding has ended it gets
					// one final end-of-stream buffer. After the decoder's end it waits up to 10 ms
					// for a buffer; before that it does not block.
					if (!sentEncoderEOS && (pcmOutputBytesQueued > 0 || sawOutputEOS)) {
						long presentationTime;
						long timeoutUs = sawOutputEOS ? 10000 : 0;
						int index = encoder.dequeueInputBuffer(timeoutUs);
						if (index >= 0) {
							if (pcmOutputBytesQueued > 0) {
								ByteBuffer encoderInputBuffer = encoder.getInputBuffer(index);
								int maxCapacity = encoderInputBuffer.capacity();
								// Chunks are cut to whole PCM frames so channels stay aligned.
								// Example: stereo is 4 bytes per frame; 10,002 queued bytes with
								// an 8,192-byte buffer send 8,192, and 6 queued bytes send 4,
								// leaving 2.
								int byteSizeToEncode = Math.min(pcmOutputBytesQueued, maxCapacity)/wavDataSize*wavDataSize;
								encoderInputBuffer.clear();
								encoderInputBuffer.put(pcmOutputBytes, 0, byteSizeToEncode);
								// Encoder times are rebuilt from the frames sent, not taken from
								// the decoder: startTime 2,000,000 µs plus 44,100 frames at 44,100
								// Hz gives 3,000,000 µs.
								presentationTime = startTime
									+ (1000000l * frameCount)/ sampleRate;
								frameCount += byteSizeToEncode/wavDataSize;
								encoder.queueInputBuffer(index, 0, byteSizeToEncode, presentationTime, 0);
								int remaining = pcmOutputBytesQueued - byteSizeToEncode;
								pcmOutputBytesQueued = remaining;
								if (remaining > 0) {
									// shift remaining bytes to beginning of buffer
									System.arraycopy(pcmOutputBytes, byteSizeToEncode, pcmOutputBytes, 0, remaining);
								}
							} else {
								// empty queue input; at end
								encoder.queueInputBuffer(index, 0, 0,
										0L,
										MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								// Setting the flag stops end-of-stream from being queued a second
								// time. The loop then waits for the encoder's own end-of-stream.
								sentEncoderEOS = true;
							}
						}
					}					
					
					// Drains each encoded buffer that is ready now, without waiting;
					// INFO_TRY_AGAIN_LATER and other negative codes end the drain.
					while (true) {
					 	int outputBufferIndex = encoder.dequeueOutputBuffer(
					 			encodeInfo, 0);
					 	// The format change arrives before any data, so the muxer track is added
					 	// and the muxer started here.
					 	if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					     	MediaFormat newFormat = encoder
					                .getOutputFormat();
					     	
					     	encoderTrack = muxer.addTrack(newFormat);
					        muxer.start();
					     	tracksAdded++;
					    	continue;
					 	}
						if (outputBufferIndex < 0)
							break;

						ByteBuffer encoderOutputBuffer = encoder.getOutputBuffer(outputBufferIndex);
					 	
						// Codec-config data is carried by the reported format, so it gets size 0
						// and is not written as a sample.
						if ((encodeInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
							encodeInfo.size = 0;
				
						if (encodeInfo.size > 0 && tracksAdded > 0) {
							encoderOutputBuffer.position(encodeInfo.offset);
							encoderOutputBuffer.limit(encodeInfo.offset + encodeInfo.size);
				
							muxer.writeSampleData(encoderTrack, encoderOutputBuffer, encodeInfo);				
						}
						encoder.releaseOutputBuffer(outputBufferIndex, false);
						if ((encodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							encoderWroteBytes = 1;
							break;
						}
					}
				}
			} catch (Exception e) {
				// Exceptions end the conversion and are printed. The finally blocks still stop and
				// release each codec and the muxer, catching their own errors, such as stopping a
				// muxer that never started.
				e.printStackTrace();
			} finally {
				if (codec != null) {
					try {
						codec.stop();
						codec.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (encoder != null) {
					try {
						encoder.stop();
						encoder.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (muxer != null) {
					try {
						muxer.stop();
						muxer.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			extractor.release();
		}
	}
	
	/**
	 * Background task base that shows a cancellable horizontal progress dialog while it runs and,
	 * when done, restores the screen and reports the result. Cancel and back only set
	 * cancelledConversion, so the running work has to poll it.
	 */
	public abstract class ProgressTask extends AsyncTask<String, Void, Boolean> {
        public ProgressDialog dialog;

        public ProgressTask() {
            dialog = new ProgressDialog(PhotoBoothView.theView.activity);
            dialog.setIndeterminate(false);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, PhotoBoothView.NSLocalizedString("Cancel", android.R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					cancelledConversion = true;
				}
			});
            dialog.setCancelable(true);
    		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		dialog.setCanceledOnTouchOutside(false);
    		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					cancelledConversion = true;
				}
    		});
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is showing
            // before any progress updates.
            dialog.setMessage(PhotoBoothView.NSLocalizedString("Encoding video...", R.string.encoding_video___));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean sendFile) {
            // A failed dismiss is ignored so the rest of the cleanup still runs.
            if (dialog.isShowing()) {
            	try {
            		dialog.dismiss();
            	} catch (Exception e) {
            		// ignore
            	}
            }
            recordingDidStop.notifyObservers();
        	// orientation holds the value saved in startRecording, so this undoes the lock applied
        	// while recording.
        	PhotoBoothView.theView.activity.setRequestedOrientation(orientation);
        	PhotoBoothView.theView.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        	if (sendFile) {
              	if (viewBitmap != null) {
              		PhotoBoothView.theView.activity.setImageButton(viewBitmap);
            		PhotoBoothView.theView.makeFlyingPhotoImage(viewBitmap);
              	}             		 
            	// Scanning makes the new file visible to the media store; the callback does
            	// nothing.
            	MediaScannerConnection.scanFile(PhotoBoothView.theView.activity,
                        new String[] { videoFile.toString() }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
				// Analytics send the length in whole seconds and the frame rate as frames per
				// second; for example, 160 frames over 10 s gives 16. The rate is sent only when
				// the microphone clock advanced.
				MainActivity.tracker.send(new EventBuilder().setCategory("takeVideo").setAction("videoLength").setLabel("hardware").setValue((int) getVideoLength()).build());
				if (audioTimestamp > 0)
					MainActivity.tracker.send(new EventBuilder().setCategory("takeVideo").setAction("videoFrameRate")
							.setLabel(android.os.Build.BOARD).setValue((int)(videoFrameCount/getVideoLength())).build());
				
        	} else {
        		// A cancelled conversion ends quietly; any other failure shows an error toast.
        		if (!cancelledConversion)
        			Toast.makeText(PhotoBoothView.theView.activity, PhotoBoothView.NSLocalizedString("Error when encoding video", R.string.error_when_encoding_video), Toast.LENGTH_LONG).show();
        	}
			viewBitmap = null;

			// RS_DONE makes isDone report true and allows a new recording.
			state = RS_DONE;
        }
    }

	/**
	 * Args are the temp video path, the final video path, and the audio path or null. Waits for
	 * both encoders to finish writing before reading their files, filters microphone audio, grabs
	 * a thumbnail, merges, and then deletes the intermediate files. Returns false on any
	 * exception, otherwise true unless cancelled.
	 */
	private class MixVideoAndAudio extends ProgressTask {
        @Override
        protected Boolean doInBackground(String... args) {
        	String videoIn = args[0];
        	String videoOut = args[1];
           	String audioIn = args[2];
        	FirebaseCrashlytics.getInstance().log("mixVideo " + audioIn);
        	try {
        		// waitUntilDone blocks this background thread until the encoder finishes; the
        		// field is then cleared, so recordFrame skips drawing.
        		if (mVideoEncoder != null) {
        			mVideoEncoder.waitUntilDone();
        		}
    			mVideoEncoder = null;

    			if (mAudioEncoder != null) {
        			mAudioEncoder.waitUntilDone();
        		}
    			mAudioEncoder = null;
    			
    			String audioToMux = audioIn;
    			// Only microphone audio (0) is filtered here; music and source audio are filtered
    			// inside mergeMediaUsingMuxer after re-encoding.
    			if (audioIn != null && SourceHandler.theHandler().audioFilter != 0 && audioSource == 0) {
        			File input = new File(audioIn);
        			File output = FileUtils.createTempFileInRootAppStorage(
        					PhotoBoothView.theView.activity.getApplicationContext(), "filtered_audio.m4a");
        			applyAudioFilter(input, output, dialog);
        			audioToMux = output.getAbsolutePath();
        		}
    			// The thumbnail is taken from the encoded temp video before that file is deleted.
    			viewBitmap = ThumbnailUtils.createVideoThumbnail(videoIn, MediaStore.Images.Thumbnails.MINI_KIND);
      			mergeMediaUsingMuxer(videoIn, audioToMux, videoOut, 0, dialog);

        		new File(videoIn).delete();
        		if (audioIn != null)
        			new File(audioIn).delete();
        		// The filtered copy is deleted only when its path differs from the original.
        		if (audioToMux != null && !audioToMux.equals(audioIn))
        			new File(audioToMux).delete();
				// A cancelled merge leaves a partial output file, so it is removed.
				if (cancelledConversion) {
					new File(videoOut).delete();
				}
        		
          	} catch (Exception e) {
        		e.printStackTrace();
        		// Best-effort removal of all three files; audioIn may be null, and the empty catch
        		// absorbs the resulting exception.
        		try {
        			new File(videoIn).delete();
        			new File(audioIn).delete();
        			new File(videoOut).delete();
        		} catch (Exception e2) {}
        		return false;
        	}

			return !cancelledConversion;
        }
	}
	
	/**
	 * Call before startRecording: sets the encoder size and resolves the audio source, falling
	 * back to silent (1) when the chosen music or source has no audio path. The view size is
	 * doubled and rounded to a multiple of 16; for example, 360 by 640 becomes 720 by 1280.
	 */
	public void initializeMovieWithSize(CGSize size) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PhotoBoothView.theView.activity.getApplicationContext());
		size = CGSize.Make(size.width*2, size.height*2);
		// round sizes to multiples of 16
		width = Math.round(size.width/16)*16;
		height = Math.round(size.height/16)*16;
		this.size = CGSize.Make(width, (float)height);
		
		stopped = false;
		paused = false;
		pauseDelay = 0;
		audioStartPos = 0;
		
		audioSource = SourceHandler.theHandler().audioSource;
		// For music (2), the player is loaded and positioned at the saved musicPosition so
		// playback in startRecording begins there; audioFile is the temp target for the later
		// re-encode.
		if (audioSource == 2) {
			String mp3 = prefs.getString("musicPath", null);
			audioStartPos = prefs.getInt("musicPosition", 0);
			if (mp3 == null)
				audioSource = 1;
			else {
				AudioPlayer.init(PhotoBoothView.theView.activity.getApplicationContext());
				AudioPlayer player = AudioPlayer.player();
				player.setPath(mp3);
				player.seekTo(audioStartPos);
				audioFile = FileUtils.createTempFileInRootAppStorage(PhotoBoothView.theView.activity.getApplicationContext(), "audio.m4a");
			}
		}
		// So does the source's soundtrack when the source has none (the camera, a still image).
		if (audioSource == 3 && SourceHandler.theHandler().mainSource.getAudioPath() == null)
			audioSource = 1;
		
		// For source audio (3), the start position is the source's current audio position.
		if (audioSource == 3) {
			audioStartPos = SourceHandler.theHandler().mainSource.getAudioPosition();
			audioFile = FileUtils.createTempFileInRootAppStorage(PhotoBoothView.theView.activity.getApplicationContext(), "audio.m4a");
		}

		// syncStop makes setVideoFb stop the recording once the source has repeated.
		syncStop = prefs.getBoolean("syncStop", true);
		
	}
	
	// audio
	private Thread audioThread;
	private AudioRecord audioRecord;
	/**
	 * The microphone rate chosen in AudioRecordRunnable, or the decoded soundtrack's rate set in
	 * convertMusicSoundtrack.
	 */
	int sampleAudioRateInHz;
	/**
	 * 0 is the microphone, 1 silent, 2 a music file and 3 the source's own audio, as
	 * getTimestamp's branches show.
	 */
	int audioSource;
	int audioChannels;
	int audioStartPos;
	private File audioFile;
	private File frameFile;
	private Thread videoThread;
	private double videoLength;
	private Thread audioWriteThread;
	boolean needCleanup;
	/**
	 * Microphone encoder, created in startEncoder only for source 0 and fed by the audio thread.
	 */
	AudioEncoder mAudioEncoder;
	private EglCore mEglCore;
	private WindowSurface mInputWindowSurface;
	/**
	 * Null whenever no encoding is active; recordFrame draws only when both this and
	 * mInputWindowSurface are set.
	 */
	private TextureMovieEncoder2 mVideoEncoder;
	private Rect mVideoRect;
private AudioRecordRunnable audioRecordRunnable;
/**
 * volatile because startRecording, stopRecording and abortRecording change it on other threads
 * while the audio thread loops on it.
 */
volatile private boolean runAudioThread = true;

	/**
	 * Consumer thread for recordFrameOld's frames. It takes each VideoData from frameWriteQueue,
	 * appends a header (type 1, then the millisecond timestamp) and the raw RGBA bytes to
	 * outputChannel, and returns the object to freeFrameQueue for reuse. A VideoData with null
	 * data, as offered by abortRecording, ends the loop.
	 */
	class VideoRecordRunnable implements Runnable {
		int size = 0;
		/**
		 * maxSize records the deepest queue seen.
		 */
		int maxSize = 0;
		@Override
		public void run() {
			long lastTimestamp = -1;
			while (true) {
				VideoData vd;
				try {
					vd = frameWriteQueue.take();
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					e.printStackTrace();
					return;
				}
				if (vd.data == null)
					break;
				if (frameWriteQueue.size() > maxSize)
					maxSize = frameWriteQueue.size();
				// ignore dups
				if (lastTimestamp == vd.timestamp) {
					freeFrameQueue.offer(vd);
					continue;
				}
				if (vd.data != null)
					try {
						// Only 12 bytes are used, a 4-byte int plus an 8-byte long, and flip
						// limits the buffer to them.
						ByteBuffer buf = ByteBuffer.allocate(100);
						buf.putInt(1); // video type
						buf.putLong(vd.timestamp);
						buf.flip();
						// Both writer threads lock outputChannel, so a header and its payload are
						// never split by the other thread's record.
						synchronized (outputChannel) {
							frameCount++;
							outputChannel.write(new ByteBuffer[] { buf, ByteBuffer.wrap(vd.data) });
						}
						freeFrameQueue.offer(vd);
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
						e.printStackTrace();
					}
				// A failed write still updates lastTimestamp, and that VideoData is not returned
				// to the pool.
				lastTimestamp = vd.timestamp;
			}
		}			
	}
	
	/**
	 * Writes queued microphone chunks to the same channel, each with an 8-byte header of type 2
	 * and payload length, so audio records can be told from video ones. Does nothing unless the
	 * source is the microphone; an AudioData with null data ends it.
	 */
	class AudioWriteRunnable implements Runnable {
		@Override
		public void run() {
			if (audioSource != 0)
				return;
			while (true) {
				AudioData ad = null;
				try {
					ad = audioWriteQueue.take();
				} catch (Exception e) {
					return;
				}
				if (ad.data == null)
					break;
				ByteBuffer buf = ByteBuffer.allocate(100);
				buf.putInt(2); // audio type
				buf.putInt(ad.data.length);
				buf.flip();
				try {
					synchronized (outputChannel) {
						frameCount++;
						outputChannel.write(new ByteBuffer[] { buf, ByteBuffer.wrap(ad.data, 0, ad.data.length) });
					}
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					e.printStackTrace();
				}
			}
		}			
	}
	/**
	 * Static observables for recording state changes; observers register through
	 * java.util.Observable.
	 */
	static VideoObservable recordingWillStart = new VideoObservable();
	static VideoObservable recordingWillStop = new VideoObservable();
	static VideoObservable recordingDidStop = new VideoObservable();
	static VideoObservable recordingPaused = new VideoObservable();
	static VideoObservable recordingUnpaused = new VideoObservable();

	/**
	 * Holder for one microphone chunk; the no-argument form carries null data and serves as the
	 * writer's stop marker.
	 */
	public static class AudioData {
		public byte[] data;
		
		public AudioData(byte[] d) {
			data = d;
		}

		public AudioData() {
		}
	}

	/**
	 * java.util.Observable only notifies after setChanged, so this override marks a change each
	 * time and every call reaches all observers.
	 */
	static class VideoObservable extends Observable {
		@Override
		public void notifyObservers() {
			setChanged();
			super.notifyObservers();
		}
	}
	
	/**
	 * Microphone thread: opens AudioRecord at the first rate the device accepts and reads mono
	 * 16-bit chunks until runAudioThread is cleared. Each chunk goes to mAudioEncoder with a
	 * nanosecond timestamp and advances audioTimestamp, which getTimestamp uses as the recording
	 * clock for source 0. Setup failures set audioFailed, which switches getTimestamp to the wall
	 * clock and makes recordFrameOld abort.
	 */
	class AudioRecordRunnable implements Runnable {
		/**
		 * Pool of spent read buffers returned through recycleInputBuffer; with capacity 50, extra
		 * buffers are dropped by offer, and a new buffer is allocated whenever the pool is empty.
		 */
		ArrayBlockingQueue<byte[]> data_buffer = new ArrayBlockingQueue<byte[]>(50);

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			
			// The thread runs for every source but returns at once unless recording from the
			// microphone.
			if (audioSource != 0)
				return;
			int minBufferSize = -1;
			int sampleRates[] = new int[] { 44100, 22050, 16000, 8000 };
			// use the first sample rate the device accepts
			for (int rate : sampleRates) {
				// getMinBufferSize returns ERROR_BAD_VALUE for an unsupported rate and ERROR when
				// the query fails. Only the first is skipped; either negative value left after the
				// loop fails audio.
				minBufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
					sampleAudioRateInHz = rate;
					break;
				}
			}
			if (minBufferSize < 0) {
				audioFailed = true;
				return;
			}
			
			// The permission result is only logged.
			int recordPerm = ContextCompat.checkSelfPermission(
					PhotoBoothView.theView.activity, Manifest.permission.RECORD_AUDIO);
			FirebaseCrashlytics.getInstance().log("AudioRecord init: rate=" + sampleAudioRateInHz +
					" bufSize=" + minBufferSize +
					" recordAudioPerm=" + (recordPerm == PackageManager.PERMISSION_GRANTED));
			// The recorder's internal buffer is 20 times the minimum size.
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleAudioRateInHz,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize*20);
			int arState = audioRecord.getState();
			FirebaseCrashlytics.getInstance().log("AudioRecord state after init: " + arState + " (initialized=" + (arState == AudioRecord.STATE_INITIALIZED) + ")");
	        AudioRecord ar = audioRecord;
	        try {
				ar.startRecording();
			} catch (IllegalStateException ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				audioFailed = true;
				return;
			} catch (SecurityException ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				audioFailed = true;
				return;
			}
			while (runAudioThread) {
				// A recycled buffer is used when one is pooled; otherwise a new one of
				// minBufferSize is allocated.
				byte[] buffer = data_buffer.isEmpty() ? new byte[minBufferSize]: data_buffer.poll();
				int readSize = ar.read(buffer, 0, buffer.length);
				// While paused, data is read and dropped, so the encoder gets no samples and
				// audioTimestamp stops, keeping the pause out of the clock.
				if (readSize > 0 && !paused) {
                  	// audioTimestamp is in seconds while the encoder takes nanoseconds; for
                  	// example, 1.5 s becomes 1,500,000,000.
                  	long newPts = (long)(1e9*audioTimestamp);
                  	if (mAudioEncoder != null) {
                  		try {
                  			mAudioEncoder.offerAudioEncoder(buffer, newPts);
                  		} catch (Exception e) {
                  			FirebaseCrashlytics.getInstance().recordException(e);
                  			e.printStackTrace();
                  		}
                  	}
					if (isRecording()) {
						// Each 16-bit mono sample is 2 bytes, so time advances by samples over
						// rate: 4096 bytes at 44,100 Hz add 2048/44100 ≈ 0.046 s.
						audioTimestamp += (double) (readSize / 2) / sampleAudioRateInHz;
					}
				}
			}
			// After stopping the encoder, a 10-byte buffer with time 0 is offered to it.
			if (mAudioEncoder != null) {
				mAudioEncoder.stop();
				mAudioEncoder.offerAudioEncoder(new byte[10], 0);
			}
			ar.stop();
			ar.release();
			audioRecord = null;
		}
	}	
	
	public boolean isStarting() { return state == RS_STARTING; }
	public boolean isRecording() { return state == RS_RECORDING; }
	public boolean isFinishing() { return state == RS_FINISHING; }	

	/**
	 * Set from the progress dialog or cancelRecording; polled by the merge loop and checked by
	 * MixVideoAndAudio and onPostExecute. Reset in startRecording.
	 */
	boolean cancelledConversion;
	/**
	 * Set when the microphone cannot start; from then on getTimestamp uses the wall clock and
	 * stopRecording passes no audio file.
	 */
	boolean audioFailed;
	
	/**
	 * Compares Build.BOARD, ignoring case, with a fixed set of names: two return false, six return
	 * true, and any other board returns true.
	 */
	public static boolean supportsHardwareCodec() {
		String board = Build.BOARD;
		FirebaseCrashlytics.getInstance().log("board " + board);
		if (board.equalsIgnoreCase("smdk4x12"))
			return false;
		if (board.equalsIgnoreCase("msm8960"))
			return true;
		if (board.equalsIgnoreCase("msm8226"))
			return true;
		if (board.equalsIgnoreCase("grouper"))
			return true;
		if (board.equalsIgnoreCase("flo"))
			return true;
		if (board.equalsIgnoreCase("universal5422"))
			return true;
		if (board.equalsIgnoreCase("hammerhead"))
			return true;
		return !board.equalsIgnoreCase("PXA1088");
	}

	/**
	 * Saves the current requested orientation for later restoring and locks the screen to its
	 * present orientation. state passes from RS_STARTING straight to RS_RECORDING within this
	 * method. Counters and clocks are reset before firstTimestamp is read, so with the microphone
	 * it is 0, while music or source audio give their current position in seconds.
	 */
	public void startRecording() {
		FirebaseCrashlytics.getInstance().log("startRecording");
		Activity activity = PhotoBoothView.theView.activity;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        orientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(getScreenOrientation());
        
        SourceHandler.theHandler().mainSource.startRecording();
        
        cancelledConversion = false;
        audioFailed = false;

		state = RS_STARTING;
		videoFrameCount = 0;
		frameCount = 0;
		timestamp = 0;
		audioTimestamp = 0;

		// A new runnable per recording gives a fresh buffer pool; runAudioThread is set before the
		// thread starts so its loop runs.
		audioRecordRunnable = new AudioRecordRunnable();
    	audioThread = new Thread(audioRecordRunnable);
    	
		state = RS_RECORDING;
		startTime = System.currentTimeMillis();
		firstTimestamp = getTimestamp();
		runAudioThread = true;
		audioThread.start();
        // Music starts only after firstTimestamp was read from the player's seek position.
        if (audioSource == 2)
        	AudioPlayer.player().play();

		recordingWillStart.notifyObservers();
	}

	/**
	 * While recording this aborts at once; while finishing it only tells the merge to stop; in any
	 * other state it does nothing.
	 */
	void cancelRecording() {
		if (state == RS_RECORDING)
			abortRecording();
		if (state == RS_FINISHING)
			cancelledConversion = true;
	}

	/**
	 * Ends capture and starts the merge; a second call while finishing returns at once.
	 */
	public void stopRecording() {
		if (state == RS_FINISHING)
			return;
		
		FirebaseCrashlytics.getInstance().log("stopRecording");
				
		state = RS_FINISHING;
		runAudioThread = false;
		// lastTimestamp comes from the same clock as firstTimestamp; convertMusicSoundtrack trims
		// the soundtrack at it.
		lastTimestamp = getTimestamp();
		// videoLength is wall-clock seconds minus pauses; for example, 12,500 ms elapsed with
		// 2,500 ms paused gives 10.0.
		videoLength = (System.currentTimeMillis()-startTime-pauseDelay)/1000.;
		
		if (audioSource == 2) {
        	AudioPlayer.player().pause();
		}

        try {
        	// Joining ensures the audio thread has stopped mAudioEncoder and released the recorder
        	// before stopEncoder runs.
        	audioThread.join();
        } catch (Exception e) {
        	FirebaseCrashlytics.getInstance().recordException(e);
        	e.printStackTrace();
        }
 
		recordingWillStop.notifyObservers();
		needCleanup = true;

		stopEncoder();
		createVideoFile();
		
		try {
			// The audio path is null when no file was set or the microphone failed, so the merge
			// then writes video only.
			new MixVideoAndAudio().execute(videoTempFile.getPath(), videoFile.getPath(), audioFile != null && !audioFailed ?
				audioFile.getPath() : null);
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
			abortRecording();
		}
	}

	// parameters
	Semaphore encoderSemaphore = new Semaphore(1);
	long timestamp;
	boolean syncStop;

	/**
	 * RS_STARTING is set and left within startRecording; RS_FINISHING lasts from stopRecording
	 * until onPostExecute or abortRecording sets RS_DONE.
	 */
	final int RS_DONE = 0, RS_STARTING = 1, RS_RECORDING = 2, RS_FINISHING = 3;
	final VideoRecordRunnable vrr = new VideoRecordRunnable();
	int state = RS_DONE;
    /**
     * Requested orientation saved in startRecording and restored in onPostExecute or
     * abortRecording.
     */
    int orientation;
    private long startTime;
	int fbInverted;
	int renderTextureInverted;
	int depthRenderbuffer;
	/**
	 * Start and end of the recording on getTimestamp's clock, in seconds.
	 */
	private double firstTimestamp, lastTimestamp;
	/**
	 * frameCount counts records written by the writer threads; videoFrameCount counts frames sent
	 * to the encoder and feeds the frame-rate event.
	 */
	int frameCount, videoFrameCount;
	 double audioTimestamp;
	/**
	 * frameWriteQueue carries filled frames to VideoRecordRunnable, and freeFrameQueue returns
	 * them for reuse.
	 */
	BlockingQueue<VideoData> frameWriteQueue, freeFrameQueue;
	BlockingQueue<AudioData> audioWriteQueue;
    long lastFrameRecorded;

	FileChannel outputChannel;
	
	CGSize size;
	int width, height;
	
	/**
	 * Reads the current framebuffer with glReadPixels into a pooled VideoData and queues it for
	 * VideoRecordRunnable, at most one frame per 62 ms, about 16 per second. A frame is dropped
	 * when the pool is empty or a new RGBA array cannot be allocated (width*height*4 bytes, e.g.
	 * 720*1280*4 = 3,686,400). It needs the GL context current on the calling thread.
	 */
	public void recordFrameOld() {
		if (paused)
			return;

		// A failed microphone ends the recording here.
		if (audioFailed) {
			abortRecording();
			return;
		}
		
    	long now = System.currentTimeMillis();
        if (now-lastFrameRecorded < 62) // skip frames if we captured too many
        	return;

        VideoData vd;
        try {
        	vd = freeFrameQueue.poll();
        } catch (Exception e) {
        	FirebaseCrashlytics.getInstance().recordException(e);
        	e.printStackTrace();
        	vd = null;
        }
        if (vd == null)
        	return;
        
        // reset frame buffer
        byte[] frameData = vd.data;
        if (frameData == null) {
        	try {
        		frameData = new byte[width * height * 4];
        	} catch (OutOfMemoryError oom) {
        		freeFrameQueue.offer(vd);
        		return;
        	}
        }
        lastFrameRecorded = now;
            
        ByteBuffer buf = ByteBuffer.wrap(frameData);
        buf.position(0);
		GLES20.glReadPixels(0, 0, width, height,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);

		// The timestamp is the millisecond value set in setVideoFb.
		vd.setData(frameData, timestamp);

		try {
			// offer never blocks the GL thread.
			frameWriteQueue.offer(vd);
			videoFrameCount++;
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Sets up hardware encoding: an EGL core sharing the current GL context, a video encoder
	 * writing to a new temp MP4, and a window surface on the encoder's input that recordFrame
	 * draws into. For microphone audio it also creates the audio encoder and takes its output file
	 * as audioFile. Called from createFb on the GL thread.
	 */
	private void startEncoder() {
		int TARGET_WIDTH = width;
		int TARGET_HEIGHT = height;
		mVideoRect = new Rect();
		mVideoRect.set(0, 0, TARGET_WIDTH, TARGET_HEIGHT);
		
		videoTempFile = FileUtils.createTempFileInRootAppStorage(PhotoBoothView.theView.activity, "video.mp4");
		mEglCore = new EglCore(EGL14.eglGetCurrentContext(), EglCore.FLAG_RECORDABLE);
		VideoEncoderCore videoEncoder = null;
		videoEncoder = new VideoEncoderCore(TARGET_WIDTH, TARGET_HEIGHT, 4000000, videoTempFile);
		mInputWindowSurface = new WindowSurface(mEglCore, videoEncoder.getInputSurface(), true);
		mVideoEncoder = new TextureMovieEncoder2(videoEncoder);
		
		if (audioSource == 0) {
			mAudioEncoder = new AudioEncoder(PhotoBoothView.theView.activity.getApplicationContext());
			mAudioEncoder.setVideoWriter(this);
			audioFile = mAudioEncoder.getAudioFile();
		}
	}

	/**
	 * Holds encoderSemaphore so no recordFrame is mid-draw, then stops the video encoder, releases
	 * the input surface and stops the audio encoder. Setting mInputWindowSurface to null makes
	 * later recordFrame calls skip drawing.
	 */
	private void stopEncoder() {
		try {
			encoderSemaphore.acquire();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
			return;
		}
		if (mVideoEncoder != null) {
			mVideoEncoder.stopRecording();
		}
		if (mInputWindowSurface != null) {
			mInputWindowSurface.release();
			mInputWindowSurface = null;
		}
		if (mAudioEncoder != null) {
			try {
				mAudioEncoder.stop();
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}
		}

		encoderSemaphore.release();
	}

	
	/**
	 * Copies the offscreen texture into the encoder's surface and submits it with a presentation
	 * time from getTimestamp; for example, 2.5 s becomes 2,500,000,000 ns. The caller's EGL
	 * context and draw surface are saved and restored so its own rendering carries on.
	 * encoderSemaphore is released on both paths.
	 */
	public void recordFrame() {
		if (stopped)
			return;
		try {
			encoderSemaphore.acquire();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
			return;
		}
		if (mVideoEncoder != null && mInputWindowSurface != null && !paused) {
			// Tells the encoder a frame is coming before it is drawn.
			mVideoEncoder.frameAvailableSoon();

			// save the current egl state
			EGLContext egl10 = EGL14.eglGetCurrentContext();
			EGLDisplay display = EGL14.eglGetCurrentDisplay();
			EGLSurface surface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);

			mInputWindowSurface.makeCurrent();

			GLES20.glClearColor(0, 0, 0, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

			GLES20.glViewport(mVideoRect.left, mVideoRect.top,
					mVideoRect.width(), mVideoRect.height());
			copyFrame();		

			getTimestamp();
			mInputWindowSurface.setPresentationTime((long) (1e9*getTimestamp()));

			// swapBuffers sends the drawn frame to the encoder with the time set above.
			mInputWindowSurface.swapBuffers();

			// restore egl state
			EGL14.eglMakeCurrent(display, surface, surface, egl10);
	
			encoderSemaphore.release();
			videoFrameCount++;
			return;
		}
		encoderSemaphore.release();
	}

	/**
	 * Returns seconds. The wall-clock branch subtracts pauses; the player and source positions are
	 * milliseconds divided by 1000; the microphone clock is audioTimestamp, which stands still
	 * while paused.
	 */
	double getTimestamp() {
		// return timestamp using either the current clock (no audio, or audio failed),
		// the music player clock, the source's audio clock
		// or the audio record clock.
		if (audioSource == 1 || audioFailed)
			return (System.currentTimeMillis()-startTime-pauseDelay)/1000.;
		if (audioSource == 2) {
			return (double) AudioPlayer.player().getCurrentPosition()/1000;
		}
		if (audioSource == 3) {
			return ((double) SourceHandler.theHandler().mainSource.getAudioPosition())/1000;
		}
		return audioTimestamp;
	}

	/**
	 * Points videoFile at a MegaPhoto folder in the public Pictures directory, named by
	 * PictureWriter.getDate plus .mp4; the folder is created when absent. Returns false only if
	 * createNewFile throws.
	 */
	boolean createVideoFile() {
		String date = PictureWriter.getDate() + ".mp4";
		File path;
		path = Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES);
		videoFile = new File(path, "MegaPhoto/" + date);
		if (!videoFile.exists()) {
			File dir = videoFile.getParentFile();
			if (dir != null && !dir.exists() && !dir.mkdirs()) {
				try {
					videoFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Builds an opaque ARGB bitmap from RGBA bytes, ignoring alpha and putting red in bits 16 to
	 * 23, then scales it to one eighth; for example, 720 by 1280 gives 90 by 160. rgb needs at
	 * least width*height*4 bytes.
	 */
	void createThumbnail(byte rgb[]) {
	    int[] colors = new int[width*height];
	    for (int i = 0, j = 0; i != colors.length; i++, j += 4)
	    	colors[i] = 0xff000000 | ((rgb[j]&0xff) << 16) | ((rgb[j+1]&0xff) << 8) | ((rgb[j+2]&0xff));

		FirebaseCrashlytics.getInstance().log("createThumbnail " + width + " " + height);
		viewBitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		viewBitmap = Bitmap.createScaledBitmap(viewBitmap, width/8, height/8, false);
	}
	
	/**
	 * Stops everything after a failure. Empty VideoData and AudioData are queued as stop markers
	 * so the writer threads leave take(); then the threads are joined, the channel closed and the
	 * frame file deleted. Each step has its own try because the queues, threads or files may be
	 * null; needCleanup lets cleanup free the GL objects later, and the UI work is posted to the
	 * UI thread.
	 */
	void abortRecording() {
		FirebaseCrashlytics.getInstance().log("abortRecording");

		state = RS_DONE;
		runAudioThread = false;
		try {
			frameWriteQueue.offer(new VideoData());
			audioWriteQueue.offer(new AudioData());
		} catch (Exception e) {
		}
		try {
			if (mVideoEncoder != null) {
				mVideoEncoder.stopRecording();
			}
		} catch (Exception e2) {
		}
		mVideoEncoder = null;
		try {
			videoThread.join();
			audioThread.join();
			audioWriteThread.join();
		} catch (Exception e2) {
		}
		try {
			outputChannel.close();
		} catch (Exception e2) {
		}
		try {
			frameFile.delete();
		} catch (Exception e2) {
		}
		needCleanup = true;
		
		PhotoBoothView.theView.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				recordingWillStop.notifyObservers();
				recordingDidStop.notifyObservers();
				PhotoBoothView.theView.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				PhotoBoothView.theView.activity.setRequestedOrientation(orientation);
				Toast.makeText(PhotoBoothView.theView.activity, PhotoBoothView.NSLocalizedString("Error when recording video", R.string.error_when_recording_video), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Frees the framebuffer, texture and renderbuffer once after a recording has ended; the GL
	 * context must be current on the calling thread.
	 */
	public void cleanup() {
		if (needCleanup) {
			deleteFb();
			needCleanup = false;
		}
	}

	/**
	 * Copies the full capacity from position 0 into a new buffer ready for reading; the original's
	 * position is left at 0 rather than where it was.
	 */
	ShortBuffer clone(ShortBuffer original) {
		ShortBuffer copy = ShortBuffer.allocate(original.capacity());
		original.rewind();
		copy.put(original);
		original.rewind();
		copy.flip();
		return copy;
	}
	
	/**
	 * Zeroing the handles makes setVideoFb build a new framebuffer, and with it new encoders, for
	 * the next recording.
	 */
	void deleteFb() {
		FirebaseCrashlytics.getInstance().log("deleteFb");
		if (renderTextureInverted != 0)
			GLES20.glDeleteTextures(1, new int[]{renderTextureInverted}, 0);
		renderTextureInverted = 0;
		if (fbInverted != 0)
			GLES20.glDeleteFramebuffers(1, new int[] {fbInverted}, 0);
		fbInverted = 0;
		if (depthRenderbuffer != 0)
			GLES20.glDeleteRenderbuffers(1, new int[] {depthRenderbuffer}, 0);
		depthRenderbuffer = 0;
		frameWriteQueue = null;
		freeFrameQueue = null;
		audioWriteQueue = null;
	}
	
	/**
	 * Builds the offscreen target the scene renders into: an RGBA texture of width by height on
	 * texture unit 1, and an FBO using it for color plus a 16-bit depth renderbuffer. It then
	 * starts the encoders. If the FBO is incomplete it returns before startEncoder, so no encoder
	 * exists and recordFrame draws nothing; an encoder failure aborts the recording.
	 */
	void createFb() {
	    size = CGSize.Make(width, height);
	    int[] tmp;

		// create a framebuffer object.
	    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		tmp = new int[1];

		GLES20.glGenTextures (1, tmp , 0);
		renderTextureInverted = tmp[0];

		GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, renderTextureInverted);
		
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		
	    GLES20.glTexImage2D (GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height,
	    		0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
	    GLES20.glTexParameterf (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S	,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T	,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
	    GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
			
		tmp = new int[1];
		// Create a FBO and attach it
		GLES20.glGenFramebuffers (1, tmp, 0);
		fbInverted = tmp[0];
		GLES20.glBindFramebuffer (GLES20.GL_FRAMEBUFFER, fbInverted);
		GLES20.glFramebufferTexture2D (GLES20.GL_FRAMEBUFFER, // target - FBO has been
	// bound to GL_FRAMEBUFFER
	// earlier
		GLES20.GL_COLOR_ATTACHMENT0,	// attachment
		    GLES20.GL_TEXTURE_2D,			// textarget
		    renderTextureInverted,				// texture
		0);							// level
		
		tmp = new int[1];
		// attach a depth render buffer
	    GLES20.glGenRenderbuffers(1, tmp , 0);
	    depthRenderbuffer = tmp[0];
	    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,depthRenderbuffer);
	    GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
	    		GLES20.GL_DEPTH_COMPONENT16, width, height);
		GLES20.glFramebufferRenderbuffer (GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
				GLES20.GL_RENDERBUFFER, depthRenderbuffer);

		int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
 	    if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
 	    	// error
 	    	return;
 	    }
 	    
 		try {
 			startEncoder();
 		} catch (Exception e) {
 			FirebaseCrashlytics.getInstance().recordException(e);
 			e.printStackTrace();
 			abortRecording();
 		}
	}

	/**
	 * One captured frame: a timestamp in milliseconds and raw RGBA bytes; null data marks the end
	 * of the frame queue.
	 */
	public static class VideoData implements Serializable {
		private static final long serialVersionUID = -1059029485526116576L;
		public long timestamp;
		public byte[] data;

        public VideoData() {
        }

        public void setData(byte[] d, long t) {
        	timestamp = t;
        	data = d;
        }

        public VideoData(byte[] d, long t) {
        	timestamp = t;
        	data = d;
        }
	}

	/**
	 * Draws renderTextureInverted over the current viewport using the simple texture shader and
	 * identity matrices. The quad's top corners sample t=0 and its bottom corners t=1, so the
	 * image is flipped vertically as it is copied. Filtering is switched to linear here, replacing
	 * the nearest filtering set in createFb.
	 */
	void copyFrame() {
	    Shader s = Shader.getSimpleTextureShader();
	    int sid = s.program;
	    GLES20.glUseProgram(sid);
	    
	    int loc = s.uniformWithName("s_texture");
	    GLES20.glUniform1i(loc, 1);
	    GLES20.glActiveTexture (GLES20.GL_TEXTURE1);
	    GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, renderTextureInverted);
	    GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	    GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);


	    int position = s.attributeWithName("position");
	    
        int tcoord = s.attributeWithNameQuiet("tcoord");
        	GLES20.glEnableVertexAttribArray(position);
        	GLES20.glEnableVertexAttribArray(tcoord);
        loc = s.uniformWithName("matrix");
        GLES20.glUniformMatrix4fv(loc, 1, false, Mat4f.Identity, 0);
        loc = s.uniformWithName("textureBaseMatrix");
        GLES20.glUniformMatrix3fv(loc, 1, false, Mat3f.Identity, 0);
	    loc = s.uniformWithName("textureEffectMatrix");
	    GLES20.glUniformMatrix3fv(loc, 1, false, Mat3f.Identity, 0);

		StandardEffect.loadVertexFloatAttribBuffer(position, 2, 4, new float[] {-1, 1, -1, -1, 1, 1, 1, -1} );
        StandardEffect.loadVertexFloatAttribBuffer(tcoord, 2, 4, new float[]{0,0,0,1,1,0,1,1});
        	
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        
        	GLES20.glDisableVertexAttribArray(position);
        	GLES20.glDisableVertexAttribArray(tcoord);
				
	}

	/**
	 * Toggles pause. Resuming adds the paused span to pauseDelay, restarts the music and sets
	 * suppressUI; pausing records the start time, pauses the music and clears suppressUI.
	 * Observers and the source are notified after the lock is released, so their callbacks run
	 * without holding it.
	 */
	void pauseRecording() {
        boolean nowPaused;
        synchronized (this) {
        	if (paused) {
        		pauseDelay += System.currentTimeMillis()-pauseTime;
				final boolean fastSwitch = PreferenceManager.
        				getDefaultSharedPreferences(PhotoBoothView.theView.activity.getApplicationContext()).
        				getBoolean("videoFastSwitch", false);
        		SourceHandler.theHandler().suppressUI = true;
        		if (audioSource == 2)
        			AudioPlayer.player().play(); 
        		paused = false;
				nowPaused = false;
        	} else {
        		paused = true;
        		pauseTime = System.currentTimeMillis();
    			SourceHandler.theHandler().suppressUI = false;
        		if (audioSource == 2)
        			AudioPlayer.player().pause();
        		nowPaused = true;
        	}
		}
		if (nowPaused) {
			recordingPaused.notifyObservers();
	      	SourceHandler.theHandler().mainSource.recordingPaused();
		} else {
			recordingUnpaused.notifyObservers();
	      	SourceHandler.theHandler().mainSource.recordingUnpaused();
		}
	}

	/**
	 * Returns a microphone buffer to the read pool once the encoder is done with it; offer drops
	 * it when 50 are already pooled.
	 */
	public void recycleInputBuffer(byte[] buffer) {
		audioRecordRunnable.data_buffer.offer(buffer);
	}

	public boolean recordingFrames() {
		return state == RS_RECORDING;
	}
	
	/**
	 * Call before drawing each frame: it records the frame time in milliseconds, creates the FBO
	 * and encoders on first use, and binds the FBO so the scene draws into the recording texture.
	 * When the music has stopped playing, or with syncStop once the source has repeated,
	 * stopRecording is posted to the UI thread, and stopped makes recordFrame ignore further
	 * frames.
	 */
	public void setVideoFb() {
       timestamp = (long) (1000*getTimestamp());

		if (fbInverted == 0) {
	    	createFb();
	    }
	    GLES20.glBindFramebuffer (GLES20.GL_FRAMEBUFFER, fbInverted);
	    GLES20.glViewport(0, 0, width, height);

		// stop when the music ends
		if (audioSource == 2 && !paused && !AudioPlayer.player().isPlaying()) {
			PhotoBoothView.theView.activity.runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					stopRecording();
				}
			});
			stopped = true;
		}
		// stop when the source has played through once
	    if (syncStop && SourceHandler.theHandler().mainSource.getRepeatCount() > 0) {
			PhotoBoothView.theView.activity.runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					stopRecording();
				}
			});
			stopped = true;
	    }
	}

	public boolean isDone() {
		return state == RS_DONE;
	}

	/**
	 * Whole seconds of wall-clock recording minus pauses, truncated; for example, 9,999 ms gives
	 * 9.
	 */
	int duration() {
		return (int) ((System.currentTimeMillis()-startTime-pauseDelay)/1000);
	}

	public int texture() {
		return renderTextureInverted;
	}

	/**
	 * Floor of log2 for positive v, found by counting shifts until zero: 2940 takes 12 shifts and
	 * gives 11. Zero or a negative value gives -1.
	 */
	private int ilog2(int v)
	{
	   int r = 0;
	   while (v > 0) {
	     v >>= 1;
	     r++;
	   }
	   return r-1;
	}

	/**
	 * Seconds set in stopRecording.
	 */
	double getVideoLength() {
		return videoLength;
	}
	
}
