/*
 * Holds the meeting room shown in a banner as static state and tells one listener whenever it
 * changes.
 */
package cc.torbevex.app;

/** 会议横幅状态：set 记下当前房间，clear 置空，变化时通知 listener。 */
public final class MeetingBanner {
    public interface Listener { void onBannerChanged(); }
    private MeetingBanner() {}

    private static MeetingEngine.Room room = null;
    private static Listener listener = null;

    /**
     * Only one listener is kept; a new one replaces the old and null removes it.
     */
    public static void setListener(Listener l) { listener = l; }
    public static MeetingEngine.Room get() { return room; }

    public static void set(MeetingEngine.Room r) {
        room = r;
        fire();
    }

    public static void clear() {
        // Clearing an empty banner sends no notice, while set notifies even for the same room.
        if (room == null) return;
        room = null;
        fire();
    }

    private static void fire() {
        Listener l = listener;
        if (l != null) l.onBannerChanged();
    }
}
