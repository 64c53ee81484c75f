package unnamed;

import com.stringee.listener.StatusListener;

/**
 * A StatusListener that is also told how far a file upload has got, in percent.
 */
public abstract class UploadListener extends StatusListener {
    public abstract void onProgress(int progress);
}
