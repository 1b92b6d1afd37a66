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

    public Track(int status, int startIdx, Boxer start, FighterStats startLyr,
                 int endIdx, Boxer end, FighterStats endLyr, int pri, int layer,
                 int unused, boolean enabled, int unused3, int unused4, int order) {
        this.status = status;
        this.startIndex = startIdx;
        this.startLayer = startLyr;
        this.endIndex = endIdx;
        this.endLayer = endLyr;
        this.priority = pri;
        this.layer = layer;
        this.enabled = enabled;
        this.order = order;
    }

    /**
     * Points the shared first boxer at the given effects and switches it to this track's start
     * index and layer.
     */
    public final Boxer beginWith(GameThread effects) {
        BoxingCanvas.getSpriteA().effects = effects;
        BoxingCanvas.getSpriteA().changeOpponent(this.startIndex, this.startLayer);
        return BoxingCanvas.getSpriteA();
    }

    /**
     * Same as beginWith but for the second shared boxer, using the end index and layer.
     */
    public final Boxer endWith(GameThread effects) {
        BoxingCanvas.getSpriteB().effects = effects;
        BoxingCanvas.getSpriteB().changeOpponent(this.endIndex, this.endLayer);
        return BoxingCanvas.getSpriteB();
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
