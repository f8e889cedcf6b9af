// Stand-in for the AudioWife library (nl.changer.audiowife), which cannot be had here: a small
// player on android.media.MediaPlayer with the members the app calls. Play shows the pause view and
// hides the play view, pause the reverse; the seek bar follows and seeks the playback; the two text
// views show elapsed and total time; release() stops and frees the player. getInstance() is the
// player started last (a new start pauses the one before), so release() on it stops what plays.
package nl.changer.audiowife;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class AudioWife {

    private static AudioWife instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private Uri uri;
    private MediaPlayer player;
    private View playView;
    private View pauseView;
    private SeekBar seekBar;
    private TextView runtimeView;
    private TextView totalTimeView;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            showTime();
            if (player != null && player.isPlaying()) {
                handler.postDelayed(this, 100);
            }
        }
    };

    public AudioWife() {
    }

    public static AudioWife getInstance() {
        if (instance == null) {
            instance = new AudioWife();
        }
        return instance;
    }

    public AudioWife init(Context context, Uri uri) {
        release();
        this.context = context;
        this.uri = uri;
        return this;
    }

    public AudioWife setPlayView(View view) {
        playView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        showPlaying(player != null && player.isPlaying());
        return this;
    }

    public AudioWife setPauseView(View view) {
        pauseView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });
        showPlaying(player != null && player.isPlaying());
        return this;
    }

    public AudioWife setSeekBar(SeekBar bar) {
        seekBar = bar;
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    player.seekTo(progress);
                    showTime();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        showTime();
        return this;
    }

    public AudioWife setRuntimeView(TextView view) {
        runtimeView = view;
        showTime();
        return this;
    }

    public AudioWife setTotalTimeView(TextView view) {
        totalTimeView = view;
        showTime();
        return this;
    }

    public void release() {
        handler.removeCallbacks(progress);
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        showPlaying(false);
        showTime();
    }

    private void play() {
        if (player == null) {
            // Prepared on the first play: the file may have been downloaded after the row was bound.
            player = MediaPlayer.create(context, uri);
            if (player == null) {
                return;
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    handler.removeCallbacks(progress);
                    mp.seekTo(0);
                    showPlaying(false);
                    showTime();
                }
            });
        }
        if (instance != null && instance != this) {
            instance.pause();
        }
        instance = this;
        player.start();
        showPlaying(true);
        progress.run();
    }

    private void pause() {
        handler.removeCallbacks(progress);
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        showPlaying(false);
        showTime();
    }

    private void showPlaying(boolean playing) {
        if (playView != null) {
            playView.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseView != null) {
            pauseView.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void showTime() {
        int position = player == null ? 0 : player.getCurrentPosition();
        int duration = player == null ? 0 : player.getDuration();
        if (seekBar != null) {
            seekBar.setMax(duration);
            seekBar.setProgress(position);
        }
        // The total is written first, so one view given as both shows the elapsed time.
        if (totalTimeView != null) {
            totalTimeView.setText(format(duration));
        }
        if (runtimeView != null) {
            runtimeView.setText(format(position));
        }
    }

    private static String format(int millis) {
        int seconds = millis / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
