/**
 * The script state of the stage shown: which script frame runs.
 */
public final class Scene {

    // The running script frame, -1 when none runs.
    public int frameId = -1;
}
