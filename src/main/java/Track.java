public final class Track {
    public int status = -1;
    private int startIndex = -1;
    public FighterStats startStats;
    private int endIndex = -1;
    public FighterStats endStats;
    public int rank = -1;
    public int purse = -1;
    public int rounds = -1;
    public boolean titleFight;

    public Track() {
    }

    public Track(int status, int startIndex, Boxer startBoxer, FighterStats startStats,
                 int endIndex, Boxer endBoxer, FighterStats endStats, int rank, int purse,
                 int ratingGap, boolean titleFight, int unused, int strength, int rounds) {
        this.status = status;
        this.startIndex = startIndex;
        this.startStats = startStats;
        this.endIndex = endIndex;
        this.endStats = endStats;
        this.rank = rank;
        this.purse = purse;
        this.titleFight = titleFight;
        this.rounds = rounds;
    }

    /**
     * Points the shared first boxer at the given scene and switches it to this track's start
     * index and stats.
     */
    public final Boxer beginWith(GameThread scene) {
        BoxingCanvas.getBoxerA().scene = scene;
        BoxingCanvas.getBoxerA().changeCharacter(this.startIndex, this.startStats);
        return BoxingCanvas.getBoxerA();
    }

    /**
     * Same as beginWith but for the second shared boxer, using the end index and stats.
     */
    public final Boxer endWith(GameThread scene) {
        BoxingCanvas.getBoxerB().scene = scene;
        BoxingCanvas.getBoxerB().changeCharacter(this.endIndex, this.endStats);
        return BoxingCanvas.getBoxerB();
    }

    public final boolean isTitleFight() {
        return this.titleFight && isCareerFight();
    }

    /**
     * Only status values 1, 2 and 4 are career fights; an exhibition (0) and the default of -1
     * are not.
     */
    public final boolean isCareerFight() {
        return this.status == 1 || this.status == 2 || this.status == 4;
    }
}
