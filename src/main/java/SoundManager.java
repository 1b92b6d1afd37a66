/*
 * Keeps up to 64 prefetched MMAPI players in parallel slot arrays keyed by resource id, where a
 * sound id of -1 marks a free slot. loadSound fills a slot; startSound, pauseSound and resumeSound
 * act on the slot found for an id; and the bulk methods walk every slot. When the device does not
 * report mixing, currentPlayer tracks the one sound allowed to play, and a numerically lower
 * priority can pre-empt it. The manager listens to each player and clears currentPlayer when its
 * media ends.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
    private static final int MAX_PLAYERS = 64;
    /**
     * Read once at construction from the supports.mixing system property; only the exact string
     * true enables mixing.
     */
    private boolean mixingSupported = System.getProperty("supports.mixing").equals("true");
    /**
     * Slot of the sound currently holding playback when mixing is unsupported, or -1 when none
     * does.
     */
    private int currentPlayer = -1;
    private boolean enabled = true;
    /**
     * Set by pauseAll and cleared by resumeAll; while it is set, startSound ignores requests.
     */
    private boolean suspended = false;
    private Player[] players = new Player[MAX_PLAYERS];
    private int[] soundIds = new int[MAX_PLAYERS];
    /**
     * Playback position saved by pauseSound for resumeSound, or -1 when nothing is saved.
     */
    private long[] mediaTimes = new long[MAX_PLAYERS];
    private int[] priorities = new int[MAX_PLAYERS];

    public SoundManager() {
        for (int i = 0; i < MAX_PLAYERS; i++) {
            this.soundIds[i] = -1;
            this.mediaTimes[i] = -1L;
            this.priorities[i] = -1;
        }
    }

    /**
     * Loading an id that is already present returns true without creating a second player.
     * Otherwise the first free slot receives a prefetched player at full volume; when all 64 slots
     * are in use the call returns false.
     */
    public final boolean loadSound(int resId, ResourceLoader loader, int streamFlags, int unused, int priority) {
        if (hasSound(resId)) {
            return true;
        }
        int slot;
        if ((slot = freeSlot()) < 0) {
            return false;
        }
        String mimeType = null;
        // Only streamFlags 1 selects AMR; any other value passes a null content type to
        // Manager.createPlayer.
        switch (streamFlags) {
            case 1:
                mimeType = "audio/amr";
                break;
        }
        InputStream is = null;
        try {
            is = loader.openResourceStream(resId);
            this.players[slot] = Manager.createPlayer(is, mimeType);
            // A null player is handled the same way as a media failure, which leaves the slot
            // free.
            if (this.players[slot] == null) {
                throw new MediaException();
            }
            this.players[slot].addPlayerListener(this);
            this.players[slot].prefetch();
            this.soundIds[slot] = resId;
            this.mediaTimes[slot] = -1L;
            this.priorities[slot] = priority;

            VolumeControl vc;
            if ((vc = (VolumeControl) this.players[slot].getControl("VolumeControl")) != null) {
                vc.setLevel(100);
            }
        } catch (IOException e) {
            // On failure the slot is released again so a later load can reuse it.
            this.players[slot] = null;
            this.soundIds[slot] = -1;
        } catch (MediaException e) {
            this.players[slot] = null;
            this.soundIds[slot] = -1;
        }
        // A stream that did not become a loaded sound is closed; a loaded player keeps its own.
        if (this.soundIds[slot] == -1 && is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return false;
    }

    public final void releaseSound(int resId) {
        int idx;
        if ((idx = indexOfSound(resId)) < 0) {
            return;
        }
        if (this.players[idx] != null) {
            this.players[idx].removePlayerListener(this);
            this.players[idx].close();
            this.players[idx] = null;
        }
        if (this.currentPlayer == idx) {
            this.currentPlayer = -1;
        }
        this.soundIds[idx] = -1;
    }

    public final void startSound(int resId) {
        if (!this.enabled || this.suspended) {
            return;
        }
        int idx;
        if ((idx = indexOfSound(resId)) < 0) {
            return;
        }
        // Worked case: a running sound of priority 2 is replaced by one of priority 1, while a new
        // sound of priority 2 or 3 is ignored. If the current player exists but is not started,
        // its priority counts as Integer.MAX_VALUE, so almost any new sound replaces it.
        if (!this.mixingSupported && this.currentPlayer >= 0) {
            // Without mixing only one player runs; a lower priority value replaces it.
            int curPri;
            if (this.currentPlayer >= 0 && this.currentPlayer < this.players.length) {
                if (this.players[this.currentPlayer] != null && this.players[this.currentPlayer].getState() != Player.STARTED) {
                    curPri = Integer.MAX_VALUE;
                } else {
                    curPri = this.priorities[this.currentPlayer];
                }
            } else {
                curPri = Integer.MAX_VALUE;
            }
            if (curPri <= this.priorities[idx]) {
                return;
            }
            try {
                this.players[this.currentPlayer].stop();
                this.players[idx].start();
                this.currentPlayer = idx;
            } catch (MediaException e) {
                return;
            }
        } else {
            // This branch runs when mixing is supported, or without mixing when no sound is
            // current. A sound that is already playing is not restarted; any other sound is
            // rewound to the start first.
            if (this.players[idx] == null || this.players[idx].getState() == Player.STARTED) {
                return;
            }
            try {
                // A failed rewind is ignored so that the start below is still attempted.
                this.players[idx].setMediaTime(0L);
            } catch (Exception e) {
            }
            try {
                this.players[idx].start();
                // Only without mixing does the started slot become current, which sends later
                // starts through the priority check.
                if (!this.mixingSupported) {
                    this.currentPlayer = idx;
                }
            } catch (MediaException e) {
                return;
            }
        }
    }

    public final void resumeSound(int resId) {
        int idx;
        if ((idx = indexOfSound(resId)) < 0) {
            return;
        }
        try {
            // Only a non-zero saved media time is resumed, and only once; otherwise the saved time
            // is cleared.
            if (this.players[idx] != null && this.players[idx].getState() != Player.STARTED && this.mediaTimes[idx] > 0L) {
                this.players[idx].setMediaTime(this.mediaTimes[idx]);
                this.players[idx].start();
                this.mediaTimes[idx] = -1L;
            } else {
                this.mediaTimes[idx] = -1L;
            }
        } catch (MediaException e) {
            this.mediaTimes[idx] = -1L;
        }
    }

    public final void pauseSound(int resId) {
        int idx;
        if ((idx = indexOfSound(resId)) < 0) {
            return;
        }
        // Only a running player is stopped.
        if (this.players[idx] == null || this.players[idx].getState() != Player.STARTED) {
            return;
        }
        try {
            // The position is kept so resumeSound can go on from it.
            this.mediaTimes[idx] = this.players[idx].getMediaTime();
            this.players[idx].stop();
            // currentPlayer is cleared even when a different slot was current.
            this.currentPlayer = -1;
        } catch (MediaException e) {
        }
    }

    /**
     * Setting suspended first keeps startSound calls made during or after the loop from starting
     * anything until resumeAll.
     */
    public final void pauseAll() {
        this.suspended = true;
        for (int i = 0; i < MAX_PLAYERS; i++) {
            if (this.soundIds[i] != -1) {
                pauseSound(this.soundIds[i]);
            }
        }
    }

    /**
     * A loaded sound resumes only if pauseSound saved a positive position for it; the others just
     * have their saved time cleared.
     */
    public final void resumeAll() {
        this.suspended = false;
        for (int i = 0; i < MAX_PLAYERS; i++) {
            if (this.soundIds[i] != -1) {
                resumeSound(this.soundIds[i]);
            }
        }
    }

    /**
     * Positions are not saved here, so a sound stopped by this method is not continued by
     * resumeSound.
     */
    public final void stopAll() {
        for (int i = 0; i < MAX_PLAYERS; i++) {
            if (this.players[i] != null && this.players[i].getState() == Player.STARTED) {
                try {
                    this.players[i].stop();
                } catch (MediaException e) {
                }
            }
        }
        this.currentPlayer = -1;
    }

    /**
     * Closes every player and frees every slot; priorities keep their old values until loadSound
     * overwrites them on reuse.
     */
    public final void releaseAll() {
        for (int i = 0; i < MAX_PLAYERS; i++) {
            if (this.players[i] != null) {
                this.players[i].close();
                this.players[i] = null;
            }
            this.mediaTimes[i] = -1L;
            this.soundIds[i] = -1;
        }
        this.currentPlayer = -1;
    }

    /**
     * Disabling stops every running player first. While disabled, startSound does nothing, though
     * resumeSound still works.
     */
    public final void setEnabled(boolean enabled) {
        if (!enabled) {
            stopAll();
        }
        this.enabled = enabled;
    }

    /**
     * loadSound checks this first, so each id other than -1 occupies at most one slot.
     */
    private boolean hasSound(int resId) {
        for (int i = 0; i < this.soundIds.length; i++) {
            if (this.soundIds[i] == resId) {
                return true;
            }
        }
        return false;
    }

    private int freeSlot() {
        for (int i = 0; i < this.soundIds.length; i++) {
            if (this.soundIds[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfSound(int resId) {
        for (int i = 0; i < this.soundIds.length; i++) {
            if (this.soundIds[i] == resId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * END_OF_MEDIA from any player clears currentPlayer, so the next startSound skips the priority
     * check. DEVICE_AVAILABLE prefetches that player again and ignores any failure.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals(END_OF_MEDIA)) {
            this.currentPlayer = -1;
            return;
        }
        if (event.equals(DEVICE_AVAILABLE)) {
            try {
                player.prefetch();
            } catch (Exception e) {
            }
        }
    }
}
