package at.grid.themis.application.audio;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * Records from an opened capture line into an audio file on its own thread until stopRecording is called.
 */
public class SimpleAudioRecorder extends Thread {

    private final TargetDataLine line;
    private final AudioFileFormat.Type targetType;
    private final AudioInputStream audioInputStream;
    private final File outputFile;

    public SimpleAudioRecorder(TargetDataLine line, AudioFileFormat.Type targetType, File file) {
        this.line = line;
        this.targetType = targetType;
        this.audioInputStream = new AudioInputStream(line);
        this.outputFile = file;
    }

    /** Starts the line and then the thread that writes the file. */
    @Override
    public void start() {
        line.start();
        super.start();
    }

    /** Stops and closes the line; the writing thread then ends once the file is complete. */
    public void stopRecording() {
        line.stop();
        line.close();
    }

    @Override
    public void run() {
        try {
            AudioSystem.write(audioInputStream, targetType, outputFile);
        } catch (IOException e) {
            Logger.getLogger(SimpleAudioRecorder.class.getName()).log(Level.SEVERE, e.getMessage(), e);
        }
    }
}
