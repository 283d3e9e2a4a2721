/*
 * Plays every file under a folder, searched recursively, as a playlist through the HttpMediaPlayer
 * base. The constructor starts a background listing task. When the task ends, onDirListed shuffles
 * if asked and starts the song at currPos, and each completion or error moves currPos forward.
 * Files on a LAN file system go through SambaLoader, and local ones are played as file URIs. After
 * each start, a background MetadataRetriever reads tags and passes them to the base. A null
 * dirListTask means the listing is done, and shuffling and metadata refresh check it before they
 * rely on files.
 */
package com.selrevan.home_radio;

import android.annotation.SuppressLint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.cynovel.model.meta.Device;

public class DirPlayer extends HttpMediaPlayer implements MusicBrowser.DirPlayerInterface {
    /**
     * Threshold for previous(), compared with getCurrentPosition(): below it with a song before
     * the current one, previous() goes back a song; otherwise it rewinds.
     */
    private static final int TIME_FOR_REWIND_TO_BEGINNING = 4000;
    private final List<String> files = new ArrayList<>();
    private final MusicBrowser.FileSystem fs;
    /**
     * Full path of the file the player was opened on, found in the listing to set currPos; null
     * when a folder was opened.
     */
    private String startFile;
    private int currPos;
    private boolean shuffle, repeat;
    private Utils.AsyncTask dirListTask;
    private MetadataRetriever currMetadataRetriever;

    public DirPlayer(App app, Device currentDev, MusicBrowser.ListEntry le) {
        super(app, currentDev);
        fs = le.getFileSystem();
        // For a chosen file, its parent folder is listed, and playback later starts at that file.
        if (!le.isDir()) {
            startFile = le.getFullPath();
            le = le.parent;
        }
        dirListTask = new DirListTask((MusicBrowser.DirEntry) le);
        dirListTask.executeParallel();
    }

    private void shuffle() {
        Random rnd = new Random();
        // Fisher–Yates shuffle that tracks currPos through each swap so the same song stays
        // current, e.g. with currPos 1, swapping i=2 and j=1 moves currPos to 2.
        for (int i = files.size(); --i > 0; ) {
            int j = rnd.nextInt(i + 1);
            if (j != i) {
                if (currPos == i)
                    currPos = j;
                else if (currPos == j)
                    currPos = i;
                Collections.swap(files, j, i);
            }
        }
        // The current song is then moved to the front. If currPos equals files.size() (no start
        // file), no swap is made and playback just starts at the first shuffled entry.
        if (currPos != 0) {
            if (currPos < files.size()) Collections.swap(files, currPos, 0);
            currPos = 0;
        }
    }

    private void onDirListed() {
        if (shuffle) {
            if (startFile == null)
                currPos = files.size(); // set to beyond
            shuffle();
        }
        if (mediaPlayerListener != null) mediaPlayerListener.onPlaylistPrepared();
        startCurrSong();
    }

    private void startNextSong() {
        // May pass the end; startCurrSong decides whether to stop or wrap around.
        currPos++;
        startCurrSong();
    }

    @Override
    protected void onCompletion() {
        super.onCompletion();
        startNextSong();
    }

    @Override
    protected void onError(String err) {
        super.onError(err);
        startNextSong();
    }

    private void startCurrSong() {
        // Past the end: stop unless repeating a list that has files; when repeating with shuffle,
        // the list is reshuffled before each new round.
        if (currPos >= files.size()) {
            if (!repeat || files.isEmpty()) {
                if (mediaPlayerListener != null) mediaPlayerListener.onPlaylistFinished();
                return;
            } else {
                if (shuffle)
                    shuffle();
                currPos = 0;
            }
        }

        // By here currPos is within 0..files.size()-1.
        String url = files.get(currPos);
        try {
            if (fs instanceof MusicBrowser.LanFileSystem) {
                startPlay(new SambaLoader(url));
            } else
                startPlay(Uri.fromFile(new File(url)));
            refreshMetaData();
        } catch (IOException ex) {
            onError(ex.getMessage());
        }
    }

    @Override
    protected void refreshMetaData() {
        // A folder that finished while no listener was set is reported to the next listener.
        if (dirListTask == null && currPos >= files.size()) {
            if (mediaPlayerListener != null) mediaPlayerListener.onPlaylistFinished();
            return;
        }
        // Only one lookup runs at a time. It clears this field when it finishes, and reset()
        // cancels it.
        if (currMetadataRetriever == null) {
            if (uri != null) {
                currMetadataRetriever = new MetadataRetriever(uri, files.get(currPos));
                currMetadataRetriever.executeParallel();
            }
            if (mediaPlayerListener != null)
                mediaPlayerListener.showPrepareProgress(dirListTask != null || isPreparing);
        }
        // Also for a listener set while the lookup runs, e.g. when the folder was listed before
        if (uri != null && mediaPlayerListener != null) mediaPlayerListener.onPositionChanged(currPos, files.size());
    }

    @Override
    public void reset() {
        super.reset();
        if (currMetadataRetriever != null) {
            currMetadataRetriever.cancel();
            currMetadataRetriever.close();
            currMetadataRetriever = null;
        }
    }

    @Override
    public void release() {
        super.release();
        if (dirListTask != null) dirListTask.cancel();
    }

    @Override
    public void setShuffle(boolean b) {
        // If the listing is still running, the shuffle is left to onDirListed. Turning shuffle off
        // does not restore the sorted order.
        if (shuffle != b) {
            shuffle = b;
            if (dirListTask == null && b) {
                shuffle();
                if (mediaPlayerListener != null)
                    mediaPlayerListener.onPositionChanged(currPos, files.size());
            }
        }
    }

    @Override
    public void setRepeat(boolean b) {
        repeat = b;
    }

    @Override
    boolean hasPrevious() {
        return true;
    }

    @Override
    void previous() {
        // shortly after start go to previous song, otherwise rewind current one
        if (getCurrentPosition() < TIME_FOR_REWIND_TO_BEGINNING && currPos != 0) {
            // Reached only for currPos > 0. super.onCompletion() is used so the overridden one
            // does not also advance.
            if (currPos > 0) {
                super.onCompletion();
                currPos--;
                startCurrSong();
            }
        } else {
            seekTo(0);
            start();
        }
    }

    @Override
    boolean hasNext() {
        // Is false on the last song even when repeat is on.
        return currPos < files.size() - 1;
    }

    @Override
    void next() {
        // Goes through the overridden onCompletion(), which advances to the next song.
        onCompletion();
    }

    @Override
    boolean isStreaming() {
        return false;
    }

    @SuppressLint("StaticFieldLeak")
    private class MetadataRetriever extends Utils.AsyncTask {
        private final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        private final Uri uri;
        private final String origUrl;
        private String album, artist, title;
        private byte[] albumArt;

        MetadataRetriever(Uri uri, String url) {
            this.uri = uri;
            origUrl = url;
        }

        private String cleanupString(String s) {
            // Empty or missing tags become null so the file-name fallbacks below apply.
            return TextUtils.isEmpty(s) ? null : s.trim();
        }

        @Override
        protected void doInBackground() {
            try {
                if ("file".equals(uri.getScheme()))
                    mmr.setDataSource(uri.getPath());
                else
                    mmr.setDataSource(uri.toString(), Collections.<String, String>emptyMap());
                album = cleanupString(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                artist = cleanupString(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                title = cleanupString(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                albumArt = mmr.getEmbeddedPicture();
                // Without a title tag, the title comes from the file name without its extension.
                // The artist comes from the path with the name and the separator before it
                // removed, e.g. "/music/Band/song.mp3" gives title "song" and artist "Band".
                if (title == null) {
                    title = Utils.getFileNameWithoutPath(origUrl);
                    if (artist == null)
                        artist = Utils.getFileNameWithoutPath(origUrl.substring(0, origUrl.length() - title.length() - 1));
                    title = Utils.getFileNameWithoutExtension(title);
                }
            } catch (Exception ex) {
                // On failure the fields stay as they were, and onPostExecute still reports them.
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute() {
            onMetadataReceived(album, artist, title, null, albumArt, null);
            close();
            // Clearing the field lets refreshMetaData start a new lookup for the next song.
            currMetadataRetriever = null;
        }

        void close() {
            new Thread("Release metadata retriever") {
                @Override
                public void run() {
                    // release() declares IOException since API 29
                    try {
                        mmr.release();
                    } catch (IOException ignored) {
                    }
                }
            }.start();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DirListTask extends Utils.AsyncTask {
        final MusicBrowser.DirEntry dir;
        String err;

        DirListTask(MusicBrowser.DirEntry dir) {
            this.dir = dir;
        }

        /**
         * Depth-first: each folder's entries are sorted, and a subfolder's files are inserted
         * where the subfolder sorts. A cancelled task stops adding files.
         */
        private void listDir(MusicBrowser.DirEntry dir) throws IOException {
            MusicBrowser.EntryList list = new MusicBrowser.EntryList();
            fs.listDir(list, dir);
            Collections.sort(list, new MusicBrowser.FileSortComparator(false));
            for (MusicBrowser.ListEntry le : list) {
                if (isCancelled()) break;
                if (le.isDir())
                    listDir((MusicBrowser.DirEntry) le);
                else
                    files.add(le.getFullPath());
            }
        }

        @Override
        protected void doInBackground() {
            try {
                listDir(dir);
                if (startFile != null) {
                    // Searches from the end, so the last matching path wins. If nothing matches,
                    // currPos stays 0.
                    for (int i = files.size(); --i >= 0; ) {
                        if (files.get(i).equals(startFile)) {
                            currPos = i;
                            break;
                        }
                    }
                }
            } catch (IOException ex) {
                err = ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute() {
            // Cleared before the callbacks, because refreshMetaData and setShuffle test it to know
            // that the listing is done.
            dirListTask = null;
            if (err != null)
                onError(err);
            else
                onDirListed();
        }
    }
}
