/*
 * Activity that, when created, passes the intent's sourceFile and audiopath extras to
 * AudioExtractor.genVideoUsingMuxer and then plays the audiopath file with one MediaPlayer field,
 * which onDestroy releases.
 */
package com.jalletor.megaphoto;

import android.media.MediaExtractor;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

public class AudioTesting extends AppCompatActivity {

    private MediaPlayer mp;

    /**
     * Releases any earlier player first, so repeated calls hold at most one player; if setup
     * fails, the new player is released and the field is left null.
     */
    public void audioPlayer(String path){
        // set up MediaPlayer
        if (mp != null) {
            mp.release();
        }
        mp = new MediaPlayer();

        try {
            mp.setDataSource(path);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
            mp.release();
            mp = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_testing);

        MediaExtractor mex = new MediaExtractor();
        try {
            new AudioExtractor().genVideoUsingMuxer((String)getIntent().getExtras().get("sourceFile"),((String)getIntent().getExtras().get("audiopath")), -1, -1, true, false);
        }
        catch (IOException e){
            e.printStackTrace();
        }
        finally {
            // Inside finally, so playback is still tried when genVideoUsingMuxer throws
            // IOException.
            audioPlayer((String)getIntent().getExtras().get("audiopath"));
            try {
                mex.setDataSource((String)getIntent().getExtras().get("audiopath"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The field is null if setup failed or playback never started.
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }
}
