/*
 * Keeps what the engine stand-in (stubs/native/game.c) received, one line per native call, so
 * that tests can read it.
 */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EngineRecorder {

    public static final List<String> lines = new CopyOnWriteArrayList<>();

    private EngineRecorder() {
    }

    static void record(String line) {
        lines.add(line);
    }
}
