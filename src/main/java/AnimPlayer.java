import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;

/**
 * Plays the actions of a figure in milliseconds, at speed / 80 of normal, with the lengths, event
 * windows and active phases of a ModelPart. A null player is taken as nothing playing.
 */
public final class AnimPlayer
{
    // action timings
    private ModelPart part;
    // figure posed by applyPose
    private Figure figure;
    // its actions
    private ActionTable table;
    // current action
    private int action = -1;
    // time in the action
    private int time = 0;
    // time before the last update
    private int prev = 0;
    // time left over from the last update, in 1/80 ms
    private int remainder = 0;
    // speed, 80 = normal
    private int speed = 80;
    // playing
    private boolean playing = false;
    // looping
    private boolean looping = false;
    // reverse
    private boolean reversed = false;

    public AnimPlayer(ModelPart part, Figure figure, ActionTable table)
    {
        this.part = part;
        this.figure = figure;
        this.table = table;
    }

    // Re-requesting the current action without restart keeps its time; every call starts playing.
    // The speed is kept, so it may be set before this.
    public static final void play(AnimPlayer player, int action, boolean restart, boolean looping)
    {
        if (player == null)
        {
            return;
        }
        if (restart || player.action != action)
        {
            player.action = action;
            // A reversed action starts at its end and runs toward 0; call setReversed before this.
            player.time = player.reversed ? getDuration(player) : 0;
            // The span before the first update reaches back past the start, so an event at the
            // start is reported.
            player.prev = player.reversed ? player.time + 1 : -1;
            // Time left over from the previous action is dropped, so the new one starts exactly at
            // 0 or at its end.
            player.remainder = 0;
        }
        player.playing = true;
        // Looping is taken from every call, even one that keeps the current time.
        player.looping = looping;
    }

    public static final void setSpeed(AnimPlayer player, int speed)
    {
        if (player == null)
        {
            return;
        }
        player.speed = speed;
    }

    // Past the end a looping action wraps; otherwise it holds its last pose and stops.
    public static final void update(AnimPlayer player, long millis)
    {
        if (player == null)
        {
            return;
        }
        // The span starts where the last one ended. A stopped player keeps a span of one point, so
        // hasEvent reports only windows that hold the stopped time.
        player.prev = player.time;
        if (!player.playing)
        {
            return;
        }
        int length = getDuration(player);
        // Time is counted in 1/80 ms so that speeds below 80 still move the action. At speed 40, a
        // 33 ms tick gives 1320, which is 16 ms with 40 kept for the next tick.
        long step = millis * player.speed + player.remainder;
        player.remainder = (int) (step % 80);
        if (player.reversed)
        {
            player.time -= (int) (step / 80);
            if (player.time <= 0)
            {
                if (player.looping)
                {
                    // Java's % keeps the sign of the time, so adding length brings it back into
                    // range. Length 1000 and time -150 give 850, and exactly 0 becomes 1000. A
                    // looping action needs a length above 0.
                    player.time = player.time % length + length;
                }
                else
                {
                    player.time = 0;
                    player.playing = false;
                }
            }
        }
        else
        {
            player.time += (int) (step / 80);
            if (player.time >= length)
            {
                if (player.looping)
                {
                    // Time 1150 of a 1000 ms action wraps to 150.
                    player.time %= length;
                }
                else
                {
                    player.time = length;
                    player.playing = false;
                }
            }
        }
    }

    public static final int getAction(AnimPlayer player)
    {
        return player == null ? -1 : player.action;
    }

    public static final boolean isPlaying(AnimPlayer player)
    {
        return player != null && player.playing;
    }

    public static final boolean isLooping(AnimPlayer player)
    {
        return player != null && player.looping;
    }

    public static final int getDuration(AnimPlayer player)
    {
        // Needs an action set by play, since lengths is indexed by it.
        return player == null ? 0 : player.part.lengths[player.action];
    }

    public static final int getTime(AnimPlayer player)
    {
        return player == null ? 0 : player.time;
    }

    // Jumps without reporting the events in between; a jump to the end ends a non-looping action.
    public static final void seek(AnimPlayer player, long millis)
    {
        if (player == null)
        {
            return;
        }
        setTime(player, millis);
        if (!player.looping && millis >= getDuration(player))
        {
            player.playing = false;
        }
    }

    public static final void setTime(AnimPlayer player, long millis)
    {
        if (player == null)
        {
            return;
        }
        // The time is clamped to 0..duration: -5 gives 0, and a time past the end gives the
        // duration.
        player.time = (int) Math.max(0L, Math.min(millis, getDuration(player)));
        player.prev = player.time;
        player.remainder = 0;
    }

    // True while the window of the event meets the span the last update went through, so a long
    // tick does not step over a short window.
    public static final boolean hasEvent(AnimPlayer player, int event)
    {
        if (player == null || player.part.eventStarts[player.action] == null || event >= player.part.eventStarts[player.action].length)
        {
            return false;
        }
        // A window runs from its start up to, but not including, its end, and the span includes
        // both of its ends. A 200..250 window meets a tick that went from 180 to 270.
        return player.part.eventStarts[player.action][event] <= Math.max(player.prev, player.time)
                && player.part.eventEnds[player.action][event] > Math.min(player.prev, player.time);
    }

    public static final boolean hasEventPassed(AnimPlayer player, int event)
    {
        if (player == null || player.part.eventEnds[player.action] == null || event >= player.part.eventEnds[player.action].length)
        {
            return false;
        }
        return player.time > player.part.eventEnds[player.action][event];
    }

    public static final boolean isActivePhase(AnimPlayer player)
    {
        // Both ends of the active phase count as inside it.
        return player != null && player.part.activeStarts[player.action] <= player.time && player.time <= player.part.activeEnds[player.action];
    }

    public static final void setPlaying(AnimPlayer player, boolean playing)
    {
        if (player == null)
        {
            return;
        }
        player.playing = playing;
    }

    public static final void setReversed(AnimPlayer player, boolean reverse)
    {
        if (player == null)
        {
            return;
        }
        // Only the direction changes; the time stays where it is.
        player.reversed = reverse;
    }

    public static final void setFigure(AnimPlayer player, Figure figure)
    {
        if (player == null)
        {
            return;
        }
        player.figure = figure;
    }

    // The time is handed to the figure in the frames of its action table.
    public static final void applyPose(AnimPlayer player)
    {
        if (player == null || player.action < 0)
        {
            return;
        }
        // The product is taken in long so it cannot overflow. 500 ms of a 1000 ms action with 30
        // frames gives frame 15, and the end gives the frame count itself.
        player.figure.setPosture(player.table, player.action, (int) ((long) player.time * player.table.getNumFrames(player.action) / getDuration(player)));
    }
}
