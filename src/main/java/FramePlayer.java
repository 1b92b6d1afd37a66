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
    public static final void advanceTime(FramePlayer player, long millis)
    {
        // Returns early when stopped or when there is no animation to step through.
        if (!player.playing || player.animation == null)
        {
            return;
        }
        player.elapsed += millis;
        // The frame changes once elapsed exceeds the current frame's duration; at most one frame
        // step happens per call.
        if (player.elapsed > SpriteSet.getPartDuration(player.animation, player.sequence, player.frame))
        {
            if (player.reversed)
            {
                previousFrame(player);
            }
            else
            {
                nextFrame(player);
            }
        }
    }

    // Hurrengo frameera aurreratu
    public static final void nextFrame(FramePlayer player)
    {
        player.frame++;
        // Past the last frame a looping player wraps to 0; otherwise it holds on the last frame
        // and stops.
        if (player.frame >= player.animation.getPartCount(player.sequence))
        {
            if (player.looping)
            {
                player.frame = 0;
            }
            else
            {
                player.frame = player.animation.getPartCount(player.sequence) - 1;
                player.playing = false;
            }
        }
        // Elapsed is reset rather than reduced, so any time beyond the frame duration is dropped.
        player.elapsed = 0;
    }

    // Aurrekora aurreratu
    public static final void previousFrame(FramePlayer player)
    {
        player.frame--;
        // Stepping back past frame 0 wraps to the last frame when looping, else stops on frame 0.
        if (player.frame < 0)
        {
            if (player.looping)
            {
                player.frame = player.animation.getPartCount(player.sequence) - 1;
            }
            else
            {
                player.frame = 0;
                player.playing = false;
            }
        }
        player.elapsed = 0;
    }

    // Animazioak aldatu
    public static final void setSequence(FramePlayer player, int sequence, boolean restart, boolean looping)
    {
        // Re-requesting the current sequence without restart keeps frame and elapsed, only pulling
        // an out-of-range frame back into range.
        if (!restart && player.sequence == sequence)
        {
            if (player.frame >= player.animation.getPartCount(player.sequence))
            {
                player.frame = 0;
            }
            else if (player.frame < 0)
            {
                player.frame = player.animation.getPartCount(player.sequence) - 1;
            }
        }
        else
        {
            player.sequence = sequence;
            // A fresh sequence starts at its last frame when reversed so playback runs toward 0;
            // call setReversed before this.
            if (player.reversed)
            {
                player.frame = player.animation.getPartCount(player.sequence) - 1;
            }
            else
            {
                player.frame = 0;
            }
            player.elapsed = 0;
        }
        // Every call starts playing, even when the sequence is unchanged.
        player.playing = true;
        player.looping = looping;
    }

    // Frame bat grafikoan grafikatu (default keepClip active)
    public static final void paintAt(FramePlayer player, Graphics graphics, int x, int y)
    {
        paintFrame(player, graphics, x, y, true);
    }

    // Frame bat grafikoan grafikatu
    public static final void paintFrame(FramePlayer player, Graphics graphics, int x, int y, boolean keepClip)
    {
        if (player.animation == null)
        {
            return;
        }
        player.animation.drawFrame(graphics, player.sequence, player.frame, x, y, keepClip);
    }

    public static final void setReversed(FramePlayer player, boolean reverse)
    {
        player.reversed = reverse;
    }

    public static final int getSequenceIndex(FramePlayer player)
    {
        return player.sequence;
    }

    public static final boolean isPlaying(FramePlayer player)
    {
        return player.playing;
    }

    public static final void setPlaying(FramePlayer player, boolean playing)
    {
        player.playing = playing;
    }
}
