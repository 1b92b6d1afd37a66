/**
 * One animation set of modelanims.3da, indexed by action id: each action's length, active phase and
 * event windows, all in milliseconds at normal speed. ModelLoader fills the tables.
 */
public final class ModelPart {
    // action names, null where none is stored
    public String[] names;
    // length of each action
    public short[] lengths;
    // start and end of the active phase; -1 and -1 when the action has none
    public short[] activeStarts;
    public short[] activeEnds;
    // start and end of event k of each action; null when the action has no events
    public short[][] eventStarts;
    /**
     * Indexed like eventStarts: eventEnds[a][k] closes the window that eventStarts[a][k] opens.
     */
    public short[][] eventEnds;

    public ModelPart(short numActions) {
    }
}
