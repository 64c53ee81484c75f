/*
 * Sorts messages in ascending order, first by seq and then by creation time.
 */
package unnamed;

import com.stringee.messaging.Message;

import java.util.Comparator;

/**
 * Orders messages by sequence number, then by creation time.
 */
public final class MessageComparator implements Comparator<Message> {
    @Override
    public int compare(Message first, Message second) {
        int bySeq = Long.compare(first.seq, second.seq);
        // A tie on seq falls back to createdAt, so seq 5 at 1000 ms sorts before seq 5 at 2000 ms;
        // equal seq and time give 0.
        return bySeq != 0 ? bySeq : Long.compare(first.getCreatedAt(), second.getCreatedAt());
    }
}
