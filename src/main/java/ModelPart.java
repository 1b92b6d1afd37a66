/**
 * One animation set of modelanims.3da, indexed by action id: each action's length, active phase and
 * event windows, all in milliseconds at normal speed. ModelLoader fills the tables.
 */
public final class ModelPart {
    // action names, null where none is stored
    public String[] names;
    // length of each action
    public short[] parents;
    // start and end of the active phase; -1 and -1 when the action has none
    public short[] offsetX;
    public short[] offsetY;
    // start and end of event k of each action; null when the action has no events
    public short[][] vertexIndices;
    public short[][] normalIndices;

    public ModelPart(short numActions) {
    }
}
