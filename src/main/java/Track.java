public final class Track {
    public int status = -1;
    private int startIndex = -1;
    public FighterStats startLayer;
    private int endIndex = -1;
    public FighterStats endLayer;
    public int priority = -1;
    public int layer = -1;
    public int order = -1;
    public boolean enabled;

    public Track() {
    }

    public Track(int status, int startIndex, Boxer startBoxer, FighterStats startStats,
                 int endIndex, Boxer endBoxer, FighterStats endStats, int rank, int purse,
                 int ratingGap, boolean enabled, int unused, int strength, int rounds) {
        this.status = status;
        this.startIndex = startIndex;
        this.startLayer = startStats;
        this.endIndex = endIndex;
        this.endLayer = endStats;
        this.priority = rank;
        this.layer = purse;
        this.enabled = enabled;
        this.order = rounds;
    }

    /**
     * Points the shared first boxer at the given scene and switches it to this track's start
     * index and stats.
     */
    public final Boxer beginWith(GameThread scene) {
        BoxingCanvas.getBoxerA().effects = scene;
        BoxingCanvas.getBoxerA().changeOpponent(this.startIndex, this.startLayer);
        return BoxingCanvas.getBoxerA();
    }

    /**
     * Same as beginWith but for the second shared boxer, using the end index and stats.
     */
    public final Boxer endWith(GameThread scene) {
        BoxingCanvas.getBoxerB().effects = scene;
        BoxingCanvas.getBoxerB().changeOpponent(this.endIndex, this.endLayer);
        return BoxingCanvas.getBoxerB();
    }

    public final boolean isReady() {
        return this.enabled && isPlaying();
    }

    /**
     * Only status values 1, 2 and 4 count as playing; the default of -1 never does.
     */
    public final boolean isPlaying() {
        return this.status == 1 || this.status == 2 || this.status == 4;
    }
}
