/*
 * Plays one audio URI either on the device through Android's MediaPlayer or on a UPnP/DLNA
 * renderer, behind a private AudioSink interface with one implementation per target. startPlay
 * wraps a local file in a small HTTP server, so both targets always read over HTTP. It then builds
 * a DLNA sink when a renderer is set, falling back to a local sink when that fails or no renderer
 * is set. Each sink reports readiness through onPrepared, which clears isPreparing and starts
 * playback. Completion and errors lead to reset, which releases the sink and closes the server. A
 * listener receives prepare progress, errors and metadata, while a timed wake lock covers
 * playback.
 */
package com.selrevan.home_radio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;

import org.cynovel.UpnpService;
import org.cynovel.model.action.ActionInvocation;
import org.cynovel.model.message.UpnpResponse;
import org.cynovel.model.meta.Device;
import org.cynovel.model.meta.Service;
import org.cynovel.model.meta.StateVariable;
import org.cynovel.model.types.TypeBase;
import org.cynovel.support.avtransport.AVTransport;
import org.cynovel.support.model.PositionInfo;
import org.cynovel.support.model.TransportInfo;
import org.cynovel.support.renderingcontrol.RenderingControl;

/**
 * Subclasses supply playlist navigation, the live-stream flag and metadata refresh; this base
 * class owns the sink, the wake lock and the HTTP server that feeds the sink.
 */
public abstract class HttpMediaPlayer {
    /**
     * Current output, or null when nothing is loaded; startPlay replaces it and closeSink clears
     * it.
     */
    private AudioSink sink;
    /**
     * Set by start and cleared by pause and closeSink, so while it is true a sink exists; pause
     * relies on this before calling the sink.
     */
    private boolean isPlaying;
    /**
     * True from startPlay until the sink calls onPrepared; start does nothing while it is set, and
     * LocalSink.getDuration answers nothing.
     */
    protected boolean isPreparing;

    /**
     * Renderer to play on; null selects the local sink.
     */
    private Device dlnaDevice;

    protected final App app;

    abstract boolean isStreaming();

    /**
     * Each acquire carries a 10-minute timeout, so playback must call start or startPlay again to
     * keep the screen on longer.
     */
    private final PowerManager.WakeLock wakeLock;

    protected MediaPlayerListener mediaPlayerListener;

    HttpMediaPlayer(App app, Device renderer) {
        this.app = app;
        dlnaDevice = renderer;
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assert pm != null;
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Radio player");
        // Without reference counting, the repeated acquires from startPlay and start do not stack,
        // so the single release in pause or release frees the lock.
        wakeLock.setReferenceCounted(false);
    }

    /**
     * Server whose URI the sink reads; this player closes it in reset.
     */
    protected HttpServer httpServer;
    /**
     * Last URI played, which for a local file is the tunnel's HTTP URI; setDlnaDevice replays it
     * on the new target.
     */
    protected Uri uri;

    private synchronized void closeSink() {
        if (sink != null) {
            sink.release();
            sink = null;
        }
        // Without a sink nothing plays, so a later pause has nothing to pause.
        isPlaying = false;
    }

    /**
     * Returns before any sound is heard: playback begins later, when the sink calls onPrepared. A
     * file URI seen with no server yet goes through startPlay(HttpServer), which stores the tunnel
     * first, so the recursive call takes the else branch with an HTTP URI.
     */
    void startPlay(Uri uri) throws IOException {
        if (httpServer == null && uri.getScheme().equals("file")) {
            HttpServer hs = new FileToHttpTunnel(uri.getPath());
            hs.startListenThread();
            startPlay(hs);
        } else {
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            this.uri = uri;
            // Any earlier sink is released before the new one is built, so two sinks never play at
            // once.
            closeSink();
            if (dlnaDevice != null) {
                try {
                    // A failure here is only reported; sink stays null and the local fallback
                    // below takes over.
                    sink = new DlnaSink(app, dlnaDevice, uri, isStreaming());
                } catch (IOException e) {
                    if (mediaPlayerListener != null)
                        mediaPlayerListener.onError("Failed to initialize DLNA renderer:\n"
                                + e.getMessage());
                }
            }
            if (sink == null) {
                sink = new LocalSink(app, uri);
            }
            isPreparing = true;
            if (mediaPlayerListener != null)
                mediaPlayerListener.showPrepareProgress(true);
        }
    }

    /**
     * The server is stored before recursing, so startPlay(Uri) sees it and does not wrap again,
     * and reset can close it later.
     */
    void startPlay(HttpServer svr) throws IOException {
        httpServer = svr;
        startPlay(httpServer.getUri());
    }

    /**
     * The flag is cleared before start(), because start returns early while isPreparing is set.
     */
    private void onPrepared() {
        isPreparing = false;
        if (mediaPlayerListener != null)
            mediaPlayerListener.showPrepareProgress(false);
        if (mediaPlayerListener != null)
            mediaPlayerListener.onPlaybackStart();
        start();
    }

    public void resume() {
        start();
    }

    public void seekTo(int msec) throws IllegalStateException {
        if (sink != null)
            sink.seekTo(msec);
    }

    abstract void next();
    abstract boolean hasNext();
    abstract void previous();
    abstract boolean hasPrevious();

    /**
     * Default end of track just drops the sink and server; being protected, a subclass can
     * override it, for example to advance a playlist.
     */
    protected void onCompletion() {
        reset();
    }

    /**
     * The listener is told before reset, while the sink is still in place.
     */
    protected void onError(String err) {
        if (mediaPlayerListener != null) {
            mediaPlayerListener.onError(err);
        }
        reset();
        Main.log("error " +  err);
    }

    private void onWarning(String err) {
        Main.log("warning " +  err);
    }

    /**
     * A call made while preparing is ignored, but onPrepared calls start again once ready; each
     * call renews the 10-minute wake lock.
     */
    public void start() {
        if (sink == null || isPreparing)
            return;
        wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        sink.start();
        isPlaying = true;
    }

    /**
     * The wake lock is released even when nothing was playing.
     */
    public void pause() throws IllegalStateException {
        if (isPlaying) {
            sink.pause();
            isPlaying = false;
        }
        wakeLock.release();
    }

    /**
     * httpServer is cleared in finally, so a failing close still leaves the player ready for a
     * fresh tunnel on the next file.
     */
    public void reset() {
        closeSink();
        if (httpServer != null) {
            try {
                httpServer.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                httpServer = null;
            }
        }
    }

    public void release() {
        reset();
        wakeLock.release();
    }

    /**
     * -1 means no sink; the same convention holds for the volume getters below.
     */
    public int getCurrentPosition() {
        return sink == null ? -1 : sink.getCurrentPosition();
    }

    public int getCurrentVolume() {
        return sink == null ? -1 : sink.getCurrentVolume();

    }

    public void setVolume(int vol) {
        if (sink != null)
            sink.setVolume(vol);
    }

    public int getMaxVolumeLevel() {
        return sink == null ? -1 : sink.getMaxVolumeLevel();
    }

    /**
     * Duration is delivered through a callback because a DLNA renderer may report it only after
     * playback starts.
     */
    public interface GetDurationCallback {
        void duration(int durationMs);
    }

    /**
     * The callback may never run: with no sink, with a local sink still preparing, or with a DLNA
     * sink for a stream.
     */
    public void getDuration(GetDurationCallback cb) {
        if (sink != null) {
            sink.getDuration(cb);
        }
    }

    /**
     * Asks the sink rather than the isPlaying field, so a renderer that has not yet confirmed Play
     * counts as not playing.
     */
    public boolean isPlaying() {
        return sink != null && sink.isPlaying();
    }

    interface MediaPlayerListener {
        void showPrepareProgress(boolean show);
        void onPlaybackStart();
        void onError(String error);
        void onPlaylistPrepared();
        void onPlaylistFinished();
        void onPositionChanged(int position, int total);
        void onMetadataReceived(String  album,
                               String  artist,
                               String  title,
                               String  name,
                               byte[] albumArtBitmap,
                               byte[] stationIconBitmap);
   }

    /**
     * A newly attached listener is brought up to date at once through refreshMetaData.
     */
    void setMediaPlayerListener(MediaPlayerListener mpl) {
        mediaPlayerListener = mpl;
        if (mpl != null) {
            refreshMetaData();
        }
    }

    protected abstract void refreshMetaData();

    /**
     * Text metadata also goes to a DLNA sink; the bitmaps go only to the listener.
     */
    protected void onMetadataReceived(String album,
                                   String artist,
                                   String title,
                                   String name,
                                   byte[] albumArtBitmap,
                                   byte[] stationIconBitmap)
    {
        if (mediaPlayerListener != null) {
            mediaPlayerListener.onMetadataReceived(album, artist, title, name, albumArtBitmap, stationIconBitmap);
        }
        if (sink instanceof DlnaSink) {
            if (httpServer != null) {
                if (albumArtBitmap != null) {
                }
            }

            ((DlnaSink)sink).postMetaData(album, artist, title, name);
        }
    }

    /**
     * Positions and durations are in milliseconds; volume uses the range that getMaxVolumeLevel
     * reports.
     */
    private interface AudioSink {
        void start();
        void pause();
        void release();
        boolean isPlaying();
        int getCurrentPosition();
        void getDuration(GetDurationCallback cb);
        void seekTo(int msec);
        int getMaxVolumeLevel();
        int getCurrentVolume();
        void setVolume(int vol);
    }

    /**
     * Plays through an Android MediaPlayer and follows audio focus: gaining focus resumes, losing
     * it pauses, and a duck request lowers the volume.
     */
    private class LocalSink implements AudioSink,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnInfoListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnPreparedListener,
            AudioManager.OnAudioFocusChangeListener {

        private final MediaPlayer mp;
        private final AudioManager am;

        /**
         * prepareAsync returns at once; onPrepared below is the callback that later unblocks
         * playback.
         */
        LocalSink(App app, Uri uri) throws IOException {
            am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            mp = new MediaPlayer();
            mp.setOnCompletionListener(this);
            mp.setOnInfoListener(this);
            mp.setOnErrorListener(this);
            mp.setOnBufferingUpdateListener(this);
            mp.setOnPreparedListener(this);
            try {
                mp.setDataSource(app, uri);
                mp.prepareAsync();
            } catch (IOException | RuntimeException e) {
                // No sink is made of it, so nothing else would release the player.
                mp.release();
                throw e;
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            HttpMediaPlayer.this.onCompletion();
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Utils.log("Info " + what);
            return true;
        }

        /**
         * Returning true marks the error as handled, so MediaPlayer does not also invoke
         * onCompletion for it.
         */
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            HttpMediaPlayer.this.onError("Media player error " + what);
            return true;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            HttpMediaPlayer.this.onPrepared();
        }

        /**
         * Seek target held while not playing, applied by doStart; -1 means none.
         */
        private int wantSeekTo = -1;

        /**
         * Full volume is restored first to undo any earlier ducking; the pending seek is applied
         * before start so playback begins at the target.
         */
        private void doStart() {
            mp.setVolume(1, 1);
            if (wantSeekTo != -1) {
                mp.seekTo(wantSeekTo);
                wantSeekTo = -1;
            }
            mp.start();
        }

        /**
         * If focus is refused, doStart does not run and the player stays as it was.
         */
        public void start() {
            if (am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                doStart();
            }
        }

        public void onAudioFocusChange(int focusChange) {
            Utils.log("Audio focus: " + focusChange);
            if (mp == null)
                return;
            // Loss pauses without abandoning focus, so a later AUDIOFOCUS_GAIN resumes through
            // doStart.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    doStart();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    mp.pause();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mp.isPlaying()) {
                        // Ducks to one fifth of the player's full volume; doStart puts it back to
                        // 1.
                        float vol = .2f;
                        mp.setVolume(vol, vol);
                    }
                    break;
            }
        }

        @Override
        public void pause() {
            // Focus is abandoned so no later focus change resumes a player the user paused.
            am.abandonAudioFocus(this);
            mp.pause();
        }

        /**
         * Focus is abandoned at once, but the player itself is released on a separate thread, off
         * the caller's thread.
         */
        public void release() {
            am.abandonAudioFocus(this);
            new Thread() {
                @Override
                public void run()
                {
                    mp.release();
                }
            }.start();
        }

        public boolean isPlaying() {
            return mp.isPlaying();
        }

        public int getCurrentPosition() {
            return mp.getCurrentPosition();
        }

        /**
         * Answers synchronously once prepared; while preparing the callback is never called.
         */
        public void getDuration(GetDurationCallback cb) {
            if (!isPreparing)
                cb.duration(mp.getDuration());
        }

        /**
         * When not playing, the seek is only recorded and doStart applies it on the next start.
         */
        public void seekTo(int msec) {
            if (isPlaying())
                mp.seekTo(msec);
            else wantSeekTo = msec;
        }

        /**
         * Volume here is the system music stream, not the player's own level, so it ranges from 0
         * to this maximum.
         */
        public int getMaxVolumeLevel() {
            return am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        public int getCurrentVolume() {
            return am.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        public void setVolume(int vol) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        }

    }

    /**
     * Drives a renderer through UPnP actions; the renderer pulls the audio from this device's HTTP
     * server, so the server must stay open while this sink lives.
     */
    private class DlnaSink implements AudioSink {
        private final Service svcRC;
        private final Service svcAT;
        private final Service svcCM;
        /**
         * Passed as the instance id of every action; nothing in this class assigns them, so they
         * stay 0.
         */
        private int avtId;
        private int rcId;
        private int connectionId;
        /**
         * Limits the stop-and-retry in setUri to a single attempt.
         */
        boolean setUriStopAttempted;
        private final String url;
        private final int maxVolume;
        private int currVolume;
        private final UpdateThread updateThread;
        private final UpnpService uSvc;
        private final Device dev;
        /**
         * Volatile because UPnP callback threads write it while UpdateThread and the caller read
         * it.
         */
        private volatile boolean isPlaying;

        DlnaSink(App app, Device dlnaDevice, Uri uri, boolean isStreaming) throws IOException {
            uSvc = app.upnpService;
            dev = dlnaDevice;
            // This device's address on the network the renderer is reached through; the renderer
            // connects back to it.
            Inet4Address addr = uSvc.router.getNetworkAddress ();
            if (addr == null) {
                throw new IOException("DLNA server not connected");
            }
            // Only host and port are kept, so the renderer requests the server's root path, the
            // one path FileToHttpTunnel serves.
            url = "http://" + addr.getHostAddress() + ":" + uri.getPort();

            svcCM = dev.findService(new TypeBase.ServiceType("ConnectionManager"));
            svcRC = dev.findService(new TypeBase.ServiceType("RenderingControl"));
            svcAT = dev.findService(new TypeBase.ServiceType("AVTransport"));

            // All three services are required; missing any one makes startPlay fall back to local
            // playback.
            if (svcCM == null || svcRC == null || svcAT == null) {
                throw new IOException("DLNA services not found");
            }

            // The maximum comes from the Volume variable's allowed range, or 100 without one; with
            // 100 the volume is assumed 50 until the renderer answers.
            StateVariable svVolume = svcRC.getStateVariable("Volume");
            StateVariable.AllowedValueRange r = svVolume.type.allowedValueRange;
            if (r != null) {
                maxVolume = (int) r.maximum;
            } else {
                maxVolume = 100;
            }
            currVolume = maxVolume / 2;

            // reads the renderer volume, then sets the transport URI
            getVolume();

            // Live streams get no poller, so their position reads -1, seeks are ignored and
            // duration is never reported.
            if (!isStreaming) {
                updateThread = new UpdateThread(uSvc, svcAT);
                updateThread.start();
            } else {
                updateThread = null;
            }
        }

        /**
         * Set by release; asynchronous callbacks check it so a replaced sink stops reporting.
         */
        private boolean closed;

        /**
         * Posted with a one-second delay and rechecked against closed, so an error from a sink
         * released within that second is dropped; the report runs on App.handler's thread.
         */
        private void onError(String err) {
            App.handler.postDelayed(() -> {
                if (!closed)
                    HttpMediaPlayer.this.onError(err);
            }, 1000);
        }

        /**
         * Success and failure both continue to setUri, so a renderer that cannot report its volume
         * still plays.
         */
        void getVolume() {
            new RenderingControl.GetVolume(uSvc, svcRC, rcId) {
                @Override
                public void received(int vol) {
                    currVolume = vol;
                    setUri();
                }

                @Override
                protected void failure(UpnpResponse resp, @NonNull String err) {
                    setUri();
                }
            }.start();
        }

        /**
         * After the URI is accepted, one position query runs and its answer, or its failure,
         * triggers onPrepared on the handler thread.
         */
        void setUri() {
            if (closed)
                return;
            new AVTransport.SetAVTransportURI(uSvc, svcAT, avtId, url, null) {
                void runOnPrepared() {
                    if (!closed) {
                        App.handler.post(() -> {
                            onPrepared();
                        });
                    }
                }

                @Override
                protected void success() {
                    // run() executes the query inline within this success callback, rather than
                    // starting it asynchronously.
                    new AVTransport.GetPositionInfo(uSvc, svcAT, avtId) {
                        @Override
                        protected void received(PositionInfo positionInfo) {
                            runOnPrepared();
                        }

                        @Override
                        protected void failure(UpnpResponse resp, @NonNull String err) {
                            runOnPrepared();
                        }
                    }.run();
                }

                @Override
                protected void failure(UpnpResponse resp, @NonNull String err) {
                    // on first failure, stop the renderer and retry once
                    if (!setUriStopAttempted) {
                        setUriStopAttempted = true;
                        new AVTransport.Stop(uSvc, svcAT, avtId) {
                            @Override
                            protected void success() {
                                setUri();
                            }

                            @Override
                            protected void failure(UpnpResponse resp, @NonNull String stopErr) {
                                // The original SetAVTransportURI error is reported, not the Stop
                                // error.
                                onError(err);
                            }
                        }.start();
                    } else
                        onError(err);
                }
            }.start();
        }

        /**
         * Before Play is confirmed, or before the duration is known, the target is stored as
         * wantSeekTo and shown as the position, and the poller seeks once both hold.
         */
        public void seekTo(final int msec) {
            if (updateThread == null)
                return;
            if (!isPlaying || updateThread.duration == -1) {
                updateThread.wantSeekTo = msec;
                updateThread.playPosition = msec;
                return;
            }
            new AVTransport.Seek(uSvc, svcAT, avtId, msec) {
                @Override
                protected void success() {
                    // Position is updated only after the renderer accepts the seek.
                    updateThread.playPosition = msec;
                }

                @Override
                protected void failure(UpnpResponse resp, @NonNull String err) {
                    onWarning(err);
                }
            }.start();
        }

        public void getDuration(GetDurationCallback cb) {
            if (updateThread != null)
                updateThread.getDuration(cb);
        }

        /**
         * Playing state and the poller's clock start only when the renderer confirms Play.
         */
        public void start() {
            new AVTransport.Play(uSvc, svcAT, avtId) {
                @Override
                protected void success() {
                    isPlaying = true;
                    if (updateThread != null)
                        updateThread.startPlay();
                }

                @Override
                protected void failure(UpnpResponse resp, @NonNull String err) {
                    onError(err);
                }
            }.start();
        }

        /**
         * The current position is frozen and kept as wantSeekTo, so after the Stop sent below, the
         * poller seeks back there once playback resumes.
         */
        public void pause() {
            isPlaying = false;
            if (updateThread != null) {
                updateThread.stopPlay();
                updateThread.wantSeekTo = updateThread.playPosition;
            }
            new AVTransport.Stop(uSvc, svcAT, avtId) {
                @Override
                protected void success() {

                    }
            }.start();
        }

        /**
         * closed is set first so late callbacks from actions already in flight do nothing; the
         * interrupt ends the poller's wait or sleep.
         */
        public void release() {
            closed = true;
            new AVTransport.Stop(uSvc, svcAT, avtId).start();
            if (updateThread != null)
                updateThread.interrupt();
        }

        public boolean isPlaying() {
            return isPlaying;
        }

        public int getCurrentPosition() {
            return updateThread == null ? -1 : updateThread.getCurrentPosition();
        }

        public int getMaxVolumeLevel() {
            return maxVolume;
        }

        public int getCurrentVolume() {
            return currVolume;
        }

        /**
         * currVolume changes only when the renderer accepts the new level.
         */
        public void setVolume(final int vol) {
            new RenderingControl.SetVolume(uSvc, svcRC, rcId, vol) {
                @Override
                protected void success() {
                    currVolume = vol;
                }

                @Override
                protected void failure(UpnpResponse resp, @NonNull String err) {
                    onWarning(err);
                }
            }.start();

        }

        void postMetaData(String album,
                                   String artist,
                                   String title,
                                   String name)
        {
        }

        /**
         * Polls position and transport state once a second while playing, and waits on its own
         * monitor while not.
         */
        private class UpdateThread extends Thread {
            final ActionInvocation getPos;
            final ActionInvocation getTransportInfo;
            int playPosition;
            /**
             * Time playPosition was valid while playing; 0 means the position is frozen.
             */
            long playPositionGetTime;
            /**
             * Track length in ms; -1 until the renderer reports a positive value.
             */
            int duration = -1;
            int wantSeekTo = -1;
            /**
             * Single pending duration request, answered once and then cleared.
             */
            GetDurationCallback durationReportCb;

            UpdateThread(UpnpService uSvc, Service svcAT) {
                super("DLNA sink");
                getPos = new AVTransport.GetPositionInfo(uSvc, svcAT, avtId) {
                    @Override
                    protected synchronized void received(PositionInfo pos) {
                        if (closed)
                            return;
                        int d;
                        // -1 means the renderer gave no elapsed time; the timestamp moves only
                        // while playing, so extrapolation starts from the latest report.
                        if ((d = pos.getTrackElapsed()) != -1) {
                            playPosition = d;
                            if (isPlaying)
                                playPositionGetTime = System.currentTimeMillis();
                        }
                        if (duration <= 0) {
                            d = pos.getTrackDuration();
                            if (d > 0) {
                                duration = d;
                            }
                        }
                        // A pending seek and a pending duration report both wait until Play is
                        // confirmed and the duration is known.
                        if (duration > 0 && isPlaying) {
                            if (wantSeekTo != -1) {
                                // Goes to DlnaSink.seekTo, which now sends a real Seek because
                                // both of its conditions hold.
                                seekTo(wantSeekTo);
                                playPosition = wantSeekTo;
                                wantSeekTo = -1;
                            }

                            if(durationReportCb != null) {
                                // Cleared before posting, so each request gets its answer once.
                                GetDurationCallback cb = durationReportCb;
                                durationReportCb = null;
                                App.handler.post(() -> {
                                    if (!closed)
                                        cb.duration(duration);
                                });
                            }
                        }
                    }
                };

                getTransportInfo = new AVTransport.GetTransportInfo(uSvc, svcAT, avtId) {
                    // STOPPED counts as track end only after PLAYING has been seen or the position
                    // is past 0, so a STOPPED reported just after Play at position 0 is ignored.
                    boolean wasPlaying;

                    @Override
                    protected void received(TransportInfo ti) {
                        if (closed)
                            return;
                        switch (ti.currentTransportState) {
                            case STOPPED:
                                if (wasPlaying || playPosition > 0)
                                    signalCompleted();
                                break;
                            case PLAYING:
                                wasPlaying = true;
                                break;
                        }
                    }

                    void signalCompleted() {
                        App.handler.post(() -> {
                            if (!closed)
                                HttpMediaPlayer.this.onCompletion();
                        });
                    }
                };
            }

            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        // Checked under the lock that startPlay() notifies with, so a Play
                        // confirmed between the check and the wait is not missed.
                        synchronized (this) {
                            if (!isPlaying)
                                this.wait();
                        }
                        // Both queries run inline, so each poll completes before the one-second
                        // sleep.
                        getPos.run();
                        getTransportInfo.run();
                        sleep(1000);
                    }
                } catch (InterruptedException ignore) {
                }
            }

            /**
             * Extrapolates from the last report: playPosition 30000 read 2500 ms after
             * playPositionGetTime gives 32500.
             */
            synchronized int getCurrentPosition() {
                int t = playPosition;
                if (playPositionGetTime != 0) {
                    t += (int)(System.currentTimeMillis() - playPositionGetTime);
                }
                return t;
            }

            /**
             * Restarts the clock from now and wakes run() out of its wait.
             */
            synchronized void startPlay() {
                playPositionGetTime = System.currentTimeMillis();
                notify();
            }

            /**
             * Freezes the extrapolated position; with the time at 0, getCurrentPosition returns it
             * unchanged.
             */
            synchronized void stopPlay() {
                playPosition = getCurrentPosition();
                playPositionGetTime = 0;
            }

            /**
             * Answers at once if known, otherwise stores the callback, replacing any earlier
             * pending one.
             */
            synchronized void getDuration(GetDurationCallback cb) {
                if (duration != -1)
                    cb.duration(duration);
                else
                    durationReportCb = cb;

            }

        }
    }

    /**
     * Moves the current track to another target, or to local playback when dev is null. closeSink
     * leaves the HTTP server open, so the stored URI still works, and the new sink records the
     * seek until it can apply it. When nothing was playing, no new sink is made and the seek finds
     * none.
     */
    public void setDlnaDevice(Device dev) {
        if (sink != null && dlnaDevice != dev) {
            int pos = getCurrentPosition();
            boolean wasPlaying = isPlaying();
            closeSink();
            dlnaDevice = dev;
            try {
                if (wasPlaying)
                    startPlay(uri);
                if (pos > 0)
                    seekTo(pos);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serves one local file over HTTP at the root path, with support for requests that start at an
     * offset.
     */
    private static class FileToHttpTunnel extends HttpServer {
        private final String path;

        protected FileToHttpTunnel(String path) throws IOException {
            this.path = path;
        }

        @Override
        protected Input openInput(String method, String requestedFilePath, long rangeBeg, HttpHeaders params, InputStream postData) throws IOException {
            if (!requestedFilePath.equals("/"))
                throw new FileNotFoundException();

            String mime = Utils.getMimeType(Utils.getExtension(path));

            final RandomAccessFile raf = new RandomAccessFile(path, "r");
            final long sz = raf.length();
            if (rangeBeg != 0)
                raf.seek(rangeBeg);
            return new Input() {
                @Override
                public void close() throws IOException {
                    raf.close();
                }

                @Override
                public int read(@NonNull byte[] buf, int offs, int n) throws IOException {
                    return raf.read(buf, offs, n);
                }

                @Override
                String getMimeType() {
                    return mime;
                }

                @Override
                boolean isSeekable() {
                    // Random access lets any offset be served, so range requests are accepted.
                    return true;
                }

                @Override
                long getFileSize() {
                    return sz;
                }
            };
        }
    }

}
