// Stand-in for the profile installer's progress callback.
package messaging;

public interface ProgressListener {
    void onStart();

    void onResult(int op, Object data);
}
