/*
 * Shared UI constants: drawable id tables, a channel flag and a hash-based tag.
 */
package cc.alnerex.ui;

import cc.alnerex.MyApplication;
import cc.alnerex.R;
import cc.alnerex.ui.home.ActivityHome;

public class UiConstants {

    /**
     * Evaluated once at class load: true unless MyApplication.channel equals "GP", and the channel
     * must be non-null by then.
     */
    public static final boolean IS_NON_GOOGLE_PLAY = !MyApplication.channel.equals("GP");

    public static String MESSAGE_CONTENT_ACTION = "cc.alnerex.message_content";

    /**
     * Index 0 is icon_signal_unknown; indices 1 to 5 map to icon_signal_5 down to icon_signal_1.
     */
    public final static int SIGNAL_ICONS[] = {
            R.drawable.icon_signal_unknown, R.drawable.icon_signal_5, R.drawable.icon_signal_4, R.drawable.icon_signal_3,
            R.drawable.icon_signal_2, R.drawable.icon_signal_1
    };

    public final static int SIGNAL_ICONS_WHITE[] = {
            R.drawable.icon_signal_white_1, R.drawable.icon_signal_white_6,R.drawable.icon_signal_white_5, R.drawable.icon_signal_white_4, R.drawable.icon_signal_white_3,
            R.drawable.icon_signal_white_1
    };

    public final static int BADGE_ICONS[] = new int[] {
            R.drawable.badge_google_play,
            R.drawable.badge_wechat_pay
    };

    public final static int WECHAT_PAY_BADGE[] = new int[] {
            R.drawable.badge_wechat_pay
    };
    public static class HomeActivityTag {
        /**
         * String.hashCode is fixed by the Java spec, so this value is the same on every run.
         */
        public static final int TAG =ActivityHome.class.getSimpleName().hashCode();
    }
}
