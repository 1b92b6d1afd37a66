import javax.microedition.lcdui.Graphics;

/**
 * Plays frames of one sequence of a SpriteSet, advancing forward or backward once a frame's
 * duration has passed.
 */
public final class FramePlayer
{
    // frame animation data
    private SpriteSet animation;
    // uneko sequence ID
    private int sequence = -1;
    // uneko frame
    private int frame = 0;
    // denbora elapsed
    private int elapsed = 0;
    // playing
    private boolean playing = false;
    // looping
    private boolean looping = false;
    // reverse
    private boolean reversed = false;

    public FramePlayer(SpriteSet animation)
    {
        sequence = -1;
        frame = 0;
        elapsed = 0;
        playing = false;
        looping = false;
        reversed = false;
        this.animation = animation; // Frame animation data
    }

    // Denbora aurreratu eta behar denean framea aldatu
    public static final void advanceTime(FramePlayer gamePlayer, long millis)
    {
        // Returns early when stopped or when there is no animation to step through.
        if (!gamePlayer.playing || gamePlayer.animation == null)
        {
            return;
        }
        gamePlayer.elapsed += millis;
        // The frame changes once elapsed exceeds the value SpriteSet.getHeader gives for the
        // current frame; at most one frame step happens per call.
        if (gamePlayer.elapsed > SpriteSet.getHeader(gamePlayer.animation, gamePlayer.sequence, gamePlayer.frame))
        {
            if (gamePlayer.reversed)
            {
                previousFrame(gamePlayer);
            }
            else
            {
                nextFrame(gamePlayer);
            }
        }
    }

    // Hurrengo frameera aurreratu
    public static final void nextFrame(FramePlayer gamePlayer)
    {
        gamePlayer.frame++;
        // Past the last frame a looping player wraps to 0; otherwise it holds on the last frame
        // and stops.
        if (gamePlayer.frame >= gamePlayer.animation.getPartCount(gamePlayer.sequence))
        {
            if (gamePlayer.looping)
            {
                gamePlayer.frame = 0;
            }
            else
            {
                gamePlayer.frame = gamePlayer.animation.getPartCount(gamePlayer.sequence) - 1;
                gamePlayer.playing = false;
            }
        }
        // Elapsed is reset rather than reduced, so any time beyond the frame duration is dropped.
        gamePlayer.elapsed = 0;
    }

    // Aurrekora aurreratu
    public static final void previousFrame(FramePlayer gamePlayer)
    {
        gamePlayer.frame--;
        // Stepping back past frame 0 wraps to the last frame when looping, else stops on frame 0.
        if (gamePlayer.frame < 0)
        {
            if (gamePlayer.looping)
            {
                gamePlayer.frame = gamePlayer.animation.getPartCount(gamePlayer.sequence) - 1;
            }
            else
            {
                gamePlayer.frame = 0;
                gamePlayer.playing = false;
            }
        }
        gamePlayer.elapsed = 0;
    }

    // Animazioak aldatu
    public static final void setSequence(FramePlayer gamePlayer, int sequence, boolean assign, boolean looping)
    {
        // Re-requesting the current sequence without assign keeps frame and elapsed, only pulling
        // an out-of-range frame back into range.
        if (!assign && gamePlayer.sequence == sequence)
        {
            if (gamePlayer.frame >= gamePlayer.animation.getPartCount(gamePlayer.sequence))
            {
                gamePlayer.frame = 0;
            }
            else if (gamePlayer.frame < 0)
            {
                gamePlayer.frame = gamePlayer.animation.getPartCount(gamePlayer.sequence) - 1;
            }
        }
        else
        {
            gamePlayer.sequence = sequence;
            // A fresh sequence starts at its last frame when reversed so playback runs toward 0;
            // call setReversed before this.
            if (gamePlayer.reversed)
            {
                gamePlayer.frame = gamePlayer.animation.getPartCount(gamePlayer.sequence) - 1;
            }
            else
            {
                gamePlayer.frame = 0;
            }
            gamePlayer.elapsed = 0;
        }
        // Every call starts playing, even when the sequence is unchanged.
        gamePlayer.playing = true;
        gamePlayer.looping = looping;
    }

    // Frame bat grafikoan grafikatu (default mirror active)
    public static final void paintAt(FramePlayer gamePlayer, Graphics graphics, int x, int y)
    {
        paintFrame(gamePlayer, graphics, x, y, true);
    }

    // Frame bat grafikoan grafikatu
    public static final void paintFrame(FramePlayer gamePlayer, Graphics graphics, int x, int y, boolean mirror)
    {
        if (gamePlayer.animation == null)
        {
            return;
        }
        gamePlayer.animation.drawFrame(graphics, gamePlayer.sequence, gamePlayer.frame, x, y, mirror);
    }

    public static final void setReversed(FramePlayer gamePlayer, boolean reverse)
    {
        gamePlayer.reversed = reverse;
    }

    public static final int getSequenceIndex(FramePlayer gamePlayer)
    {
        return gamePlayer.sequence;
    }

    public static final boolean isPlaying(FramePlayer gamePlayer)
    {
        return gamePlayer.playing;
    }

    public static final void setPlaying(FramePlayer gamePlayer, boolean playing)
    {
        gamePlayer.playing = playing;
    }
}
