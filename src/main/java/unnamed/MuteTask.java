package unnamed;

import com.stringee.call.f;

/**
 * Applies a call's mute state to its media session.
 */
public final class MuteTask implements Runnable {
    public final f session;
    public final boolean mute;

    public MuteTask(f session, boolean mute) {
        this.session = session;
        this.mute = mute;
    }

    @Override
    public void run() {
        session.setMute(mute);
    }
}
