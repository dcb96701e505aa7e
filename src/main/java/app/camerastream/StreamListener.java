package app.camerastream;

/**
 * What a camera implementation reports to its view: the picture taken (notifyBytes), a preview
 * frame (notifyData), camera ready (notifyResume), opened (notifyStart), closed (notifyStop) and
 * the recorded video file (notifyText).
 */
public interface StreamListener {
    void notifyBytes(byte[] payload, int protocolFlags);

    void notifyData(byte[] buffer, int offset, int length, int flag);

    void notifyResume();

    void notifyStart();

    void notifyStop();

    void notifyText(String payload, int left, int top);
}
