package EvriVex;

/**
 * Receives the progress of NewVersionUpdateControl: state 1 with stage "0", "1", "2" (finding the
 * file, connecting, downloading), 0 with the file path (done), 2 failed, 5 cancelled.
 */
public interface NewVersionUpdateInterface {
    void updateState(int state);

    void updateState(int state, String message);

    void updateProgress(int percent);
}
