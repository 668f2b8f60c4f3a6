/**
 * Started on the first splash frame: loads the shared animations, then builds the dialogue view,
 * whose sprites need them.
 */
public final class LoaderThread extends Thread {
    public LoaderThread(Screen screen) {
    }

    public final void run() {
        // Must run before setScene, since the dialogue view builds sprites from Screen.tiles.
        Screen.initTiles();
        Screen.setScene(new DialogueView());
    }
}
