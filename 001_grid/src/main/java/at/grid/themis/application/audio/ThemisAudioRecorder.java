/*
 * Captures audio from a system input line on a background thread, keeps it in memory and writes it
 * as one audio file when recording stops. startRecording opens a TargetDataLine for the configured
 * format and starts a thread that polls the line, reads 2048-byte buffers, computes a peak level
 * per buffer and passes level, silence-duration and microphone-unavailable events to registered
 * listeners. The recording flag is shared between that thread and stopRecording: clearing it ends
 * the loop, and stopRecording waits for the thread to terminate before encoding the collected
 * bytes into the target file. While paused, buffers are still read and levels reported, but
 * nothing is stored or timed.
 */
package at.grid.themis.application.audio;

import at.grid.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.sound.sampled.AudioFileFormat.Type;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class ThemisAudioRecorder {

    /**
     * Signed 16-bit little-endian stereo at 44100 frames per second; a frame holds one 2-byte
     * sample per channel, so 4 bytes, and one second of audio is 176400 bytes.
     */
    public static AudioFormat DEFAULT_FORMAT = new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED,
            44100.0F,
            16,
            2,
            4,
            44100.0F,
            false
    );
    public static Type DEFAULT_FILE_TYPE = Type.WAVE;
    
    /**
     * Compared against calculateLevel's 0..1 peak; for signed 16-bit audio a buffer whose highest
     * sample is 32 or less (32/32767 ≈ 0.00098) counts as silent.
     */
    public static double DEFAULT_SILENCE_THRESHOLD = 0.001;

    private final File file;
    private final AudioFormat format;
    private final Type fileType;
    private final double silenceLevelThreshold;

    private final ArrayList<ThemisAudioEventListener> listeners = new ArrayList<>();

    /**
     * Holds every stored buffer of the current take; it is replaced on each start and read by
     * stopRecording after the capture thread ends.
     */
    private ByteArrayOutputStream outputStream;
    private Thread capturingThread;
    private boolean recording;
    private boolean paused;
    private double durationInSeconds;
    /**
     * Start time of the current quiet stretch, or null while the level is above the threshold or
     * the timer has been reset.
     */
    private Date silenceDetected;

    public ThemisAudioRecorder(File file, AudioFormat format, Type fileType, double silenceLevelThreshold) {
        this.file = file;
        this.format = format;
        this.fileType = fileType;
        this.silenceLevelThreshold = silenceLevelThreshold;
    }

    public ThemisAudioRecorder(File file) {
        this(file, DEFAULT_FORMAT, DEFAULT_FILE_TYPE, DEFAULT_SILENCE_THRESHOLD);
    }

    public void startRecording() throws LineUnavailableException {
        if (isRecording()) {
            return;
        }
        // The target file is first written by stopRecording, so a second start with the same File
        // after a stop fails here instead of overwriting it.
        if (file.exists()) {
            throw new IllegalArgumentException("file-exists");
        }

        durationInSeconds = 0d;
        silenceDetected = null;
        outputStream = new ByteArrayOutputStream();
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
        if (!AudioSystem.isLineSupported(info)) {
            throw new LineUnavailableException();
        }

        TargetDataLine line = (TargetDataLine) AudioSystem.getLine(info);
        line.open(format);
        line.start();
        setRecording(true);

        // In the default format 2048 bytes are 512 frames, about 11.6 ms of audio, so levels are
        // reported roughly that often while data flows.
        int bufferSize = 2048;
        byte[] buffer = new byte[bufferSize];
        
        capturingThread = new Thread(() -> {
            try {
                int counter = 0;
                while (isRecording()) {
                    
                    // no data arrived for a while: report the microphone as unavailable
                    if (counter > 5) {
                        for (ThemisAudioEventListener listener : listeners) {
                            listener.onEvent(new MicrophoneUnavailable());
                        }
                    }
                    // number of audio data bytes unread in the buffer
                    int available = line.available();
                    // Reading only once a whole buffer is available means each level is computed
                    // over a full 2048 bytes.
                    if (available < bufferSize) {
                        Thread.sleep(100);
                        counter++;
                        continue;
                    }
                    
                    counter = 0;

                    // read one full buffer of audio data from the line
                    int count = line.read(buffer, 0, bufferSize);
                    if (count > 0) {
                        double level = calculateLevel(buffer, format);
                        for (ThemisAudioEventListener listener : listeners) {
                            listener.onEvent(new AudioLevelEvent(level));
                        }
                        
                        // While paused, no bytes are stored and the silence timer is neither
                        // started nor cleared, so the saved file and the duration leave out paused
                        // stretches.
                        if (!isPaused()) {
                            // A loud buffer clears the timer, the first quiet buffer after that
                            // starts it, and every quiet buffer then reports the milliseconds
                            // since the quiet stretch began.
                            if (level > silenceLevelThreshold && silenceDetected != null) {
                                silenceDetected = null;
                            }
                            if (level <= silenceLevelThreshold && silenceDetected == null) {
                                silenceDetected = new Date();
                            }
                            if (silenceDetected != null) {
                                long milliseconds = new Date().getTime() - silenceDetected.getTime();
                                for (ThemisAudioEventListener listener : listeners) {
                                    listener.onEvent(new SilenceDetectionEvent(milliseconds));
                                }
                            }
                            outputStream.write(buffer, 0, count);
                            // Duration is recomputed from all stored bytes with integer division
                            // by the frame size: e.g. 176400 bytes / 4 = 44100 frames, / 44100 =
                            // 1.0 s, then passed through Util.round with 1.
                            byte[] audio = outputStream.toByteArray();
                            double frames = audio.length / format.getFrameSize();
                            durationInSeconds = Util.round(frames / format.getFrameRate(), 1);
                        }

                    }
                } // while isRecording

                // The line is stopped and closed on the capture thread after the loop ends, so
                // this happens before stopRecording's wait for termination returns.
                line.stop();
                line.close();
            } catch (Exception e) {
                org.openide.util.Exceptions.printStackTrace(e);
            }
        });
        capturingThread.start();
    }

    /**
     * A failed write of the file is passed on to the caller, as startRecording passes on a missing
     * line.
     */
    public void stopRecording() throws IOException {
        if (!isRecording()) {
            return;
        }
        setRecording(false);
        // Polls every 100 ms until the capture thread has finished, so outputStream gets no more
        // writes while it is being encoded; interrupts are swallowed and the wait goes on.
        while (capturingThread != null && !capturingThread.getState().equals(Thread.State.TERMINATED)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {}
        }
        
        byte audio[] = outputStream.toByteArray();
        InputStream input = new ByteArrayInputStream(audio);

        try {
            // Frame length is the byte count over the frame size, e.g. 352800 bytes at 4 bytes per
            // frame gives 88200 frames, 2 s at the default rate.
            final AudioInputStream ais = new AudioInputStream(
                    input,
                    format,
                    audio.length / format.getFrameSize());
            AudioSystem.write(ais, fileType, file);
            input.close();
        } catch (IOException e) {
            // the caller is told that the recorded audio was not saved
            throw e;
        }
        
    }
    
    /**
     * Clears the quiet-stretch timer; if the audio is still quiet, the next stored buffer starts a
     * new stretch counted from zero.
     */
    public void resetSilenceDetection() {
        silenceDetected = null;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public double getDurationInSeconds() {
        return durationInSeconds;
    }

    /**
     * Returns the buffer's peak sample scaled to the format's full range; interleaved channels are
     * scanned together, and since max starts at 0 only positive samples can raise it, so a silent
     * or all-negative buffer gives 0.
     */
    private static float calculateLevel(byte[] buffer, AudioFormat format) {
        float result = 0f;
        int max = 0;
        boolean use16Bit = (format.getSampleSizeInBits() == 16);
        boolean signed = (format.getEncoding() == Encoding.PCM_SIGNED);
        boolean bigEndian = (format.isBigEndian());
        if (use16Bit) {
            for (int i = 0; i < buffer.length; i += 2) {
                int value = 0;
                // Little-endian 16-bit puts the low byte first: bytes 0x00, 0x40 give 0x4000 =
                // 16384, a level of 16384/32767 ≈ 0.5.
                int hiByte = (bigEndian ? buffer[i] : buffer[i + 1]);
                int loByte = (bigEndian ? buffer[i + 1] : buffer[i]);
                if (signed) {
                    // The high byte keeps its sign while the low byte is masked to 0..255 so its
                    // sign bits don't spread into the result.
                    short shortVal = (short) hiByte;
                    shortVal = (short) ((shortVal << 8) | (loByte & 0xFF));
                    value = shortVal;
                } else {
                    value = ((hiByte & 0xFF) << 8) | (loByte & 0xFF);
                }
                max = Math.max(max, value);
            }
        } else {
            for (int i = 0; i < buffer.length; i++) {
                int value = 0;
                if (signed) {
                    value = buffer[i];
                } else {
                    short shortVal = 0;
                    shortVal |= buffer[i] & 0xFF;
                    value = shortVal;
                }
                max = Math.max(max, value);
            }
        }
        if (signed) {
            if (use16Bit) {
                result = (float) max / 32767f;
            } else {
                result = (float) max / 127f;
            }
        } else {
            if (use16Bit) {
                result = (float) max / 65535f;
            } else {
                result = (float) max / 255f;
            }
        }
        return result;
    }

    /**
     * Listeners equal to one already registered are ignored, so each gets an event once; onEvent
     * is called on the capture thread.
     */
    public void addListener(ThemisAudioEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ThemisAudioEventListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public interface ThemisAudioEvent {}

    public interface ThemisAudioEventListener {

        void onEvent(ThemisAudioEvent event);
    }

    /**
     * The event classes are non-static inner classes, so each instance is tied to an enclosing
     * recorder.
     */
    public class MicrophoneUnavailable implements ThemisAudioEvent {
    }

    public class AudioLevelEvent implements ThemisAudioEvent {

        private final double level;

        public AudioLevelEvent(double level) {
            this.level = level;
        }

        public double getLevel() {
            return level;
        }
    }

    public class SilenceDetectionEvent implements ThemisAudioEvent {

        private final long duration;

        public SilenceDetectionEvent(long duration) {
            this.duration = duration;
        }

        public long getDuration() {
            return duration;
        }

    }
}
