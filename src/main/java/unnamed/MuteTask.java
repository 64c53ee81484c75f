package unnamed;

import com.stringee.call.MediaSession;

/**
 * Applies a call's mute state to its media session.
 */
public final class MuteTask implements Runnable {
    public final MediaSession session;
    public final boolean mute;

    public MuteTask(MediaSession session, boolean mute) {
        this.session = session;
        this.mute = mute;
    }

    @Override
    public void run() {
        session.setMute(mute);
    }
}
