package interrupt;

/**
 * What MainActivity forwards: calls and window focus as interrupts, and headset changes.
 */
public interface InterruptListener {
    void onInterrupt(boolean running);

    void onHeadsetStatus();
}
