/*
 * Binds a two-level chat list to an ExpandableListView: a top-level item is shown as a
 * call-session summary (type 0) or as a single message (the listed message types), and entries
 * that are ChatEntryGroup instances carry child messages. getGroupView and getChildView pick a
 * layout by sender id: 0 means a system message, the account's uid means an own message on the
 * right, and any other id goes on the left. Each call fills a fresh holder. Message text goes
 * through setMessageText, which turns inline anchors and web URLs into in-app clickable spans
 * through linkifyUrlSpan. The account, the loaders and the pixel sizes are captured once in the
 * constructor and shared by every row, and long presses on message content are forwarded to the
 * hosting activity.
 */
package cc.alnerex.ui.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.core.Constants;
import cc.alnerex.core.model.Message2;
import cc.alnerex.core.model.Session;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.core.model2.User;
import cc.alnerex.avatar.ContactIconLoader;
import cc.alnerex.avatar.ImageLoader;
import cc.alnerex.service.contacts.MeetupConverter;
import cc.alnerex.ui.BaseActivity;
import cc.alnerex.ui.BaseBackendActivity;
import cc.alnerex.ui.ContactIcon;
import cc.alnerex.ui.cc.ProgressIndicatorView;
import cc.alnerex.ui.cc.RoundRectWithArrowImageView;
import cc.alnerex.ui.settings.ActivityBalance;
import cc.alnerex.ui.settings.ActivitySettings;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.DensityUtil;
import cc.alnerex.util.PhoneUtils;
import cc.alnerex.util.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group positions map straight onto items, while child lookups cast the item at that position to
 * ChatEntryGroup, so children may only be requested where getChildrenCount reported some.
 */
public class ChatAdapter extends BaseExpandableListAdapter {

    /**
     * Used only to report a session summary whose members include no creator.
     */
    private static final Logger logger = LoggerFactory.getLogger(ChatAdapter.class);

    /**
     * The caller's list is kept as given and read on every call, so changes to it appear once the
     * list view is told the data changed.
     */
    private List<ChatEntry> items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Party returned by getCallSession(); its uid decides which messages count as own (right-hand
     * layout, status icon, no sender label).
     */
    private Follower account;
    /**
     * May be null, and the four-argument constructor passes null; image thumbnails are then
     * decoded synchronously inside getGroupView.
     */
    private ImageLoader imageLoader;
    /**
     * Avatar loader handed to ContactIcon.setUsers for every sender and session creator; it shows
     * a fixed loading image until a real one arrives.
     */
    private ContactIconLoader placeholderLoader;

    /**
     * Both sizes are pixel offsets read once from dimension resources: thumbnailMaxSize bounds
     * image decoding, and statusIndicatorSize is used when offsetting the upload progress
     * indicator.
     */
    int thumbnailMaxSize;
    int statusIndicatorSize;

    /**
     * The hosting activity itself, which receives long presses on message rows.
     */
    private MessageLongClickListener listener;

    /**
     * As the code reads it, true hides the sender label for every sender; false shows it only for
     * senders other than the account.
     */
    boolean showSenderName;

    public ChatAdapter(BaseBackendActivity activity, ExpandableListView listView,
            List<ChatEntry> items, boolean showSenderName) {

        // Delegates with a null image loader, so image thumbnails fall back to synchronous
        // decoding.
        this(activity, listView, items, null, showSenderName);
    }

    public ChatAdapter(BaseBackendActivity activity, ExpandableListView listView,
            List<ChatEntry> items, ImageLoader imageLoader, boolean showSenderName) {
        this.items = items;
        this.context = activity;
        // The activity must implement MessageLongClickListener; otherwise this cast throws
        // ClassCastException at construction time.
        this.listener = (MessageLongClickListener) activity;
        this.inflater = activity.getLayoutInflater();
        this.account = activity.getCallSession();
        this.imageLoader = imageLoader;
        thumbnailMaxSize = activity.getResources().getDimensionPixelOffset(R.dimen.chat_content_thumbnail_max);
        statusIndicatorSize = activity.getResources().getDimensionPixelOffset(R.dimen.status_indicator_size);
        this.showSenderName = showSenderName;

        // The loader's cache is set up through the activity's fragment manager with a 0.1f
        // argument, so the context must be an Activity, which the cast on the next lines also
        // assumes.
        placeholderLoader = new ContactIconLoader(context);
        placeholderLoader.setLoadingImage(R.drawable.icon_header_pstn);
        Activity act = (Activity) context;
        placeholderLoader.initCache(act.getFragmentManager(), 0.1f);
    }

    private String getString(int resId, Object... formatArgs) {
        // Formats a string resource with arguments; used for the end-reason labels of session
        // summaries.
        return context.getResources().getString(resId, formatArgs);
    }

    /**
     * Show status icon for sent messages
     */
    private void setStatusIcon(ImageView imageView, int status) {
        // Status 0 shows a spinning icon, 1 hides the view, -1 shows the failure icon, and any
        // other value leaves the view as it was. Callers keep the last applied status in the
        // view's tag and call this only when it differs.
        switch (status) {
            // Sending
            case 0:
                imageView.setImageResource(R.drawable.loading_blue);
                imageView.setVisibility(View.VISIBLE);

                final Animation animation = AnimationUtils.loadAnimation(context, R.anim.refresh_rotate);
                // Repeating forever keeps the spinner turning until a later status clears the
                // animation.
                animation.setRepeatCount(Animation.INFINITE);
                imageView.startAnimation(animation);
                break;

            // Sent
            case 1:
                // The rotation is cleared first so that an icon which was spinning does not keep
                // rotating once the message is sent or has failed.
                imageView.clearAnimation();
                imageView.setVisibility(View.GONE);
                break;

            // Failed
            case -1:
                imageView.clearAnimation();
                imageView.setImageResource(R.drawable.ic_send_msg_fail);
                imageView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Needs a holder filled from the right-hand text_message layout, the only one here that sets
     * imageThumbnail and progressIndicator; other holders would throw a NullPointerException.
     */
    private void showTextContent(MessageHolder holder) {

        holder.imageThumbnail.setVisibility(View.GONE);
        holder.progressIndicator.setVisibility(View.GONE);
        holder.contentView.setVisibility(View.VISIBLE);
    }

    /**
     * The progress indicator is left unchanged; getGroupView makes it visible only when upload
     * progress is above zero.
     */
    private void showImageContent(MessageHolder holder) {

        holder.contentView.setVisibility(View.GONE);
        holder.imageThumbnail.setVisibility(View.VISIBLE);
    }

    @Override
    public long getGroupId(int groupPosition) {
        final ChatEntry item = (ChatEntry) getGroup(groupPosition);
        return item.getPayload()
                .hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Unlike getChild, this indexes into items directly, with the same requirement that the
        // group is a ChatEntryGroup.
        final ChatEntry item = ( (ChatEntryGroup) items.get(groupPosition) ).children.get(childPosition);
        return item.getPayload()
                .hashCode();
    }

    protected void linkifyUrlSpan(Spannable spannable, final URLSpan urlSpan) {
        int start = spannable.getSpanStart(urlSpan);
        int end = spannable.getSpanEnd(urlSpan);
        int spanFlags = spannable.getSpanFlags(urlSpan);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String uri = urlSpan.getURL();
                if (uri.startsWith("bkpage://")) {
                    // After the prefix is removed, only "settings" and "balance" map to screens;
                    // any other bkpage target leaves the intent null and the tap does nothing.
                    uri = uri.replace("bkpage://", "");
                    Intent intent = null;
                    if (PhoneUtils.equalsNullSafe(uri, "settings")) {
                        intent = new Intent(context, ActivitySettings.class);

                    } else if (PhoneUtils.equalsNullSafe(uri, "balance")) {
                        intent = new Intent(context, ActivityBalance.class);
                    }
                    if (intent != null) {
                        context.startActivity(intent);
                    }

                } else if (uri.startsWith("syspage://")) {
                    // The remainder becomes the intent action as it stands. The finished intent is
                    // started for result with request code 19386 on the hosting activity, so the
                    // context must be a BaseBackendActivity.
                    uri = uri.replace("syspage://", "");
                    Intent intent = new Intent();
                    intent.setAction(uri);

                    // For this one action the intent is tried as given, then as an explicit
                    // component launch, and finally as a plain home-screen intent. Each step runs
                    // only if isIntentResolvable rejected the step before it.
                    if (PhoneUtils.equalsNullSafe(uri, "miui.intent.action.OP_AUTO_START")) {
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (!((BaseBackendActivity) context).isIntentResolvable(intent)) {
                            intent = new Intent(Intent.ACTION_MAIN);
                            intent.setComponent(new ComponentName("com.android.settings",
                                    "com.miui.securitycenter.Main"));
                        }
                        if (!((BaseBackendActivity) context).isIntentResolvable(intent)) {
                            intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                        }
                    } else if (PhoneUtils.equalsNullSafe(uri, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
                        // The app-details screen needs a package: URI naming this app, or the
                        // system would not know which app's details to show.
                        intent.setData(Uri.parse("package:" + context.getPackageName()));

                    } else if (PhoneUtils.equalsNullSafe(uri, Intent.ACTION_MAIN)) {
                        // A bare main action gets the home category so it opens the launcher.
                        intent.addCategory(Intent.CATEGORY_HOME);

                    }
                    ((BaseBackendActivity) context).startActivityForResult(intent, 19386);
                } else {
                    ((BaseActivity) context).openWebPage(uri, "");
                }
            }

        }, start, end, spanFlags);
        // The link colour is a separate span with exclusive bounds, so text typed at either edge
        // does not take on the colour.
        spannable.setSpan(new ForegroundColorSpan(context.getResources()
                .getColor(R.color.url_color_in_chat)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Removing the original URLSpan leaves the new ClickableSpan as the only clickable span
        // over the range, so LinkMovementMethod dispatches taps to it and not to the URLSpan's
        // default action.
        spannable.removeSpan(urlSpan);
    }

    /**
     * Anchor markup is parsed only when the third argument is true, and callers pass true when the
     * sender is Constants.systemContact. Other text is shown as written, with Linkify still
     * finding plain web URLs. Every resulting URLSpan is then routed through linkifyUrlSpan.
     */
    protected void setMessageText(TextView textView, String str, boolean isLocalSender) {

        // Each bundle holds one parsed URLSpan with its start and end offsets in the rebuilt text,
        // not in the raw markup.
        ArrayList<Bundle> aBundles = new ArrayList<>(3);
        StringBuilder sb;
        // Turn <a href="..">..</a> anchors into link text and remember their spans
        if (isLocalSender) {
            sb = new StringBuilder();
            while (!PhoneUtils.isBlank(str)) {
                int begin = str.indexOf("<a href=\"");
                int beginEnd = str.indexOf("\">");
                int end = str.indexOf("</a>");
                // The link is accepted only when all three markers are found in order; otherwise
                // the rest of the text is appended verbatim and parsing stops.
                if (begin >= 0 && begin < beginEnd && beginEnd < end) {
                    // The offsets 9 and 2 are the lengths of the opening marker and of the
                    // quote-bracket that closes it.
                    String uri = str.substring(begin + 9, beginEnd);
                    String linkText = str.substring(beginEnd + 2, end);
                    sb.append(str.substring(0, begin));
                    sb.append(linkText);
                    URLSpan urlSpan = new URLSpan(uri);
                    Bundle aBundle = new Bundle();
                    aBundle.putParcelable("span", urlSpan);
                    // The offsets are taken after appending, so the span covers exactly the link
                    // text just added.
                    aBundle.putInt("start", sb.length() - linkText.length());
                    aBundle.putInt("end", sb.length());
                    aBundles.add(aBundle);
                    // Only the leading consumed prefix is dropped from the remaining text.
                    str = str.substring(end + 4);
                } else {
                    sb.append(str);
                    break;
                }
            }
        } else {
            // Text from other senders is not parsed, so any markup in it stays visible as literal
            // characters.
            sb = new StringBuilder(str);
        }

        textView.setText(sb);
        // Linkify runs on the text already set on the view and attaches its own URLSpans for plain
        // web addresses.
        Linkify.addLinks(textView, Linkify.WEB_URLS);

        CharSequence text = textView.getText();
        // The view's text is copied into an editable builder so that spans can be added and
        // swapped before it is set again.
        SpannableStringBuilder sequence = new SpannableStringBuilder(text);
        // Apply the spans parsed from the anchors
        for (Bundle aBundle : aBundles) {
            // The anchor spans are added after Linkify and before the getSpans query below, so
            // they are converted together with Linkify's spans.
            sequence.setSpan(aBundle.getParcelable("span"), aBundle.getInt("start"),
                    aBundle.getInt("end"), 0);
        }
        // Update default url span
        URLSpan[] spans = sequence.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan preEntry : spans) {
            linkifyUrlSpan(sequence, preEntry);
        }
        // Without a link movement method, clickable spans in a TextView do not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(sequence);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Casts the item at groupPosition to ChatEntryGroup, so it throws for plain message
        // entries.
        return ( (ChatEntryGroup) items.get(groupPosition) ).children.get(childPosition);
    }

    /**
     * Child rows are session messages. A new layout is inflated on every call and convertView is
     * not reused, so no state carries over between rows.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final ChatEntry entry = (ChatEntry) getChild(groupPosition, childPosition);
        final ChatEntryGroup group = (ChatEntryGroup) getGroup(groupPosition);
        final Message2 m2 = (Message2) entry.getPayload();
        final int type = entry.getType();
        // Sender id 0 marks a system message; any id other than the account's uid goes on the left
        // side.
        final boolean isSystemMessage = (m2.getSender() == 0);
        final boolean inflateLeft = m2.getSender() != account.getUid();
        MessageHolder holder = new MessageHolder();

        if (isSystemMessage) {
            // The system layout fills only the timestamp, margin and content views; the other
            // holder fields stay null.
            convertView = inflater.inflate(R.layout.system_message, parent, false);
            holder.timestampView = (TextView) convertView.findViewById(R.id.message_timestamp);
            holder.marginView = convertView.findViewById(R.id.vertical_margin);
            holder.contentView = (TextView) convertView.findViewById(R.id.message_content);

        } else if (!inflateLeft) {
            convertView = inflater.inflate(R.layout.session_message_right, parent, false);
            holder.timestampView = (TextView) convertView.findViewById(R.id.message_timestamp);
            holder.marginView = convertView.findViewById(R.id.vertical_margin);
            holder.thumbnailView = (ContactIcon) convertView.findViewById(R.id.message_thumbnail_right);
            holder.senderView = (TextView) convertView.findViewById(R.id.message_sender);
            holder.contentView = (TextView) convertView.findViewById(R.id.message_content);
            holder.statusView = (ImageView) convertView.findViewById(R.id.message_status);

        } else {
            convertView = inflater.inflate(R.layout.session_message_left, parent, false);
            holder.timestampView = (TextView) convertView.findViewById(R.id.message_timestamp);
            holder.marginView = convertView.findViewById(R.id.vertical_margin);
            holder.thumbnailView = (ContactIcon) convertView.findViewById(R.id.message_thumbnail_left);
            holder.senderView = (TextView) convertView.findViewById(R.id.message_sender);
            holder.contentView = (TextView) convertView.findViewById(R.id.message_content);
        }

        // The first child never shows a timestamp header, even when its entry asks for one.
        if (entry.isShowHeader() && childPosition > 0) {
            holder.timestampView.setText(TimeUtils.formatMessageTimestamp(entry.getTimestamp()));
            holder.timestampView.setVisibility(View.VISIBLE);
            holder.marginView.setVisibility(View.GONE);
        } else {
            holder.timestampView.setVisibility(View.GONE);
            holder.marginView.setVisibility(View.VISIBLE);
        }

        final String content = m2.getBody();
        final User sender;

        // Only own messages force the content view visible here; the other layouts keep their own
        // default visibility.
        if (!(inflateLeft || isSystemMessage)) {
            holder.contentView.setVisibility(View.VISIBLE);
        }
        // Anchor parsing is enabled only when the sender is the system contact.
        setMessageText(holder.contentView, content, m2.getSender() == Constants.systemContact.getUid());
        holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Types below 90 forward the long press with the enclosing session group as the
                // first argument; returning false for other types lets the view handle the press
                // normally.
                if (type < 90) {
                    listener.onMessageLongClick(group, entry);
                    return true;

                } else {
                    return false;
                }
            }
        });

        final View container = convertView.findViewById(R.id.container);
        // The last child gets a different container background, which ends the session block
        // visually.
        container.setBackgroundResource(isLastChild ? R.drawable.bos_meetuppage_fonts_left_3 : R.drawable.bos_meetuppage_fonts_left_2);

        // statusView
        if (m2.getSender() == account.getUid()) {
            sender = account;
            // Own messages carry a send status. The tag comparison avoids calling setStatusIcon
            // again for a status that was already applied.
            final int status = m2.getStatus();
            final Integer previousTag = (Integer) holder.statusView.getTag();

            if (previousTag == null || previousTag.intValue() != status) {
                setStatusIcon(holder.statusView, status);
                holder.statusView.setTag(Integer.valueOf(status));
            }

            /*
             * Bubble style for own messages
             */
            holder.contentView.setBackgroundResource(R.drawable.bubble_top_blue);
            // Own bubbles pad 13dp on the left and 9dp on the right, while left-side bubbles
            // reverse this. The container also gets 14dp bottom padding only on the last child.
            holder.contentView.setPadding(DensityUtil.dpToPx(context, 13.0f), DensityUtil.dpToPx(context, 8.0f), DensityUtil.dpToPx(context, 9.0f), DensityUtil.dpToPx(context, 4.0f));
            container.setPadding(DensityUtil.dpToPx(context, 16.0f), 0, DensityUtil.dpToPx(context, 10.0f), isLastChild ? DensityUtil.dpToPx(context, 14.0f) : 0);

        } else if (m2.getSender() == 0) {
            sender = null;

        } else {
            // For other senders, the entry's tag must hold a User, or this cast throws.
            sender = (User) entry.getTag();

            holder.contentView.setBackgroundResource(R.drawable.bubble_top);
            holder.contentView.setPadding(DensityUtil.dpToPx(context, 9.0f), DensityUtil.dpToPx(context, 8.0f), DensityUtil.dpToPx(context, 13.0f), DensityUtil.dpToPx(context, 4.0f));
            container.setPadding(DensityUtil.dpToPx(context, 10.0f), 0, DensityUtil.dpToPx(context, 16.0f), isLastChild ? DensityUtil.dpToPx(context, 14.0f) : 0);
        }

        // system_message has no thumbnail
        if (holder.thumbnailView != null) {
            // Avatars are always hidden in child rows; only the system layout has no thumbnail
            // view, hence the null check.
            holder.thumbnailView.setVisibility(View.GONE);
        }
        // System messages have a null sender and no sender view, so the label logic is skipped for
        // them.
        if (sender != null) {
            if (showSenderName || sender.getUid() == account.getUid()) {
                holder.senderView.setVisibility(View.GONE);
            } else {
                holder.senderView.setVisibility(View.VISIBLE);
                holder.senderView.setText(AvatarUtils.getDisplayName(sender, false));
            }
        }

        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Renders either a session summary (type 0) or a top-level message. A layout is inflated
        // on every call, and any type outside the listed cases returns null.
        final ChatEntry entry = (ChatEntry) getGroup(groupPosition);
        final int type = entry.getType();
        int status;

        switch (type) {
            // Session summary
            case 0: {

                // A type 0 entry must be a ChatEntryGroup whose payload is a Session.
                final ChatEntryGroup group = (ChatEntryGroup) entry;
                final Session session = (Session) group.getPayload();
                final Participant[] members = session.getMembers();

                User chairman = null;
                List<User> attendeeList = new ArrayList<>();

                // Get attendees
                if (members != null) {
                    // Every member counts as an attendee, and the member whose uid equals the
                    // session creator becomes the row's avatar and sender label.
                    for (Participant member : members) {
                        attendeeList.add(member);
                        if (member.getUid() == session.getCreator()) {
                            chairman = member;
                        }
                    }
                }

                SessionSummaryHolder holder = new SessionSummaryHolder();
                convertView = inflater.inflate(R.layout.session_summary_message, parent, false);
                holder.timestampView = (TextView) convertView.findViewById(R.id.message_timestamp);
                holder.dividerView = convertView.findViewById(R.id.vertical_margin);
                holder.thumbnailView = (ContactIcon) convertView.findViewById(R.id.session_thumbnail_left);
                holder.endFlagView = convertView.findViewById(R.id.end_flag_line);
                holder.startTimeView = (TextView) convertView.findViewById(R.id.session_start_time);
                holder.durationRow = convertView.findViewById(R.id.line_2);
                holder.attendeeContainer = convertView.findViewById(R.id.attendee_container);
                holder.seeMoreView = (ImageView) convertView.findViewById(R.id.session_see_more);
                holder.senderView = (TextView) convertView.findViewById(R.id.message_sender);
                holder.timestampView.setVisibility(View.GONE);
                holder.dividerView.setVisibility(View.VISIBLE);

                long startTime = session.getStartTime();
                long endTime = session.getEndTime();
                long duration;

                // A start time at or below the fixed constant gives a duration of zero; otherwise
                // duration is end minus start, for example 60000 for a session from 1000 to 61000
                // when the start exceeds the constant.
                if (startTime > 1411627105257L) {
                    duration = endTime - startTime;
                } else {
                    duration = 0L;
                }

                if (chairman != null) {
                    // The creator is shown with the same placeholder loader and fixed arguments as
                    // message avatars.
                    holder.thumbnailView.setUsers(chairman, placeholderLoader, false, -99, -99, false, false, false, 0, -99);
                    if (showSenderName || chairman.getUid() == account.getUid()) {
                        holder.senderView.setVisibility(View.GONE);

                    } else {
                        holder.senderView.setVisibility(View.VISIBLE);
                        holder.senderView.setText(AvatarUtils.getDisplayName(chairman, false));
                    }
                } else {
                    // With no creator among the members, the avatar and sender label keep their
                    // layout defaults.
                    logger.error("creator should not be null for session");
                }

                // End flag
                final String reason;
                final int iconId;
                // The session flag picks the end reason: 1 and 2 mean missed call with the
                // missed-call icon; 3, 5, 6 and 7 have their own labels; any other value has no
                // label.
                status = session.getFlag();

                switch (status) {
                    case 3:
                        iconId = R.drawable.icon_point;
                        reason = getString(R.string.label_end_flag_rejected);
                        break;

                    case 5:
                        iconId = R.drawable.icon_point;
                        reason = getString(R.string.label_end_flag_cancelled);
                        break;

                    case 6:
                        iconId = R.drawable.icon_point;
                        reason = getString(R.string.label_end_flag_no_answering);
                        break;

                    case 7:
                        iconId = R.drawable.icon_point;
                        reason = getString(R.string.label_end_flag_peer_rejected);
                        break;

                    // Missed call
                    case 1:
                    case 2:
                        iconId = R.drawable.icon_misscall_l;
                        reason = getString(R.string.label_end_flag_missed_call);
                        break;

                    default:
                        iconId = R.drawable.icon_point;
                        reason = null;
                }

                // Only flag 0 hides the end-reason row. Other unlisted flags still show the row
                // with a null label, which renders as empty text.
                if (status == 0) {
                    holder.endFlagView.setVisibility(View.GONE);

                } else {
                    holder.endFlagView.setVisibility(View.VISIBLE);

                    TextView textView = (TextView) holder.endFlagView.findViewById(R.id.end_flag_text);
                    textView.setText(reason);

                    // Missed calls (flags 1 and 2) are drawn in red, and every other reason in
                    // grey.
                    final int colorId = (status == 2 ||
                            status == 1)
                                    ? R.color.new_theme_red : R.color.grey_a;
                    textView.setTextColor(context.getResources().getColor(colorId));

                    ImageView imageView = (ImageView) holder.endFlagView.findViewById(R.id.end_flag_icon);
                    imageView.setImageResource(iconId);
                }

                // The shown start time comes from the session's create time, not from
                // getStartTime().
                holder.startTimeView.setText(String.valueOf(TimeUtils.formatDateTime(session.getCreateTime())));

                // The expandable part appears when there is more than one attendee or the group's
                // getGroupId() is positive; that same value is shown as the message count.
                final boolean showExpandView = attendeeList.size() > 1
                        || group.getGroupId() > 0;
                if (showExpandView) {
                    holder.durationRow.setVisibility(View.VISIBLE);
                    TextView textView = (TextView) holder.durationRow.findViewById(R.id.session_duration);
                    textView.setText(TimeUtils.formatDuration(duration));
                    textView = (TextView) holder.durationRow.findViewById(R.id.session_attendee_count);
                    textView.setText(Integer.toString(attendeeList.size()));

                    textView = (TextView) holder.durationRow.findViewById(R.id.session_message_count);
                    textView.setText(Integer.toString(group.getGroupId()));

                    View seeMoreContainer = convertView.findViewById(R.id.session_summary_container);
                    // The see-more button's layout params are changed in place: expanded pins it
                    // to the parent's right edge with the shrink icon, collapsed places it right
                    // of the lines view with the unfold icon.
                    RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) holder.seeMoreView.getLayoutParams();

                    if (isExpanded) {
                        // New background of bubble
                        seeMoreContainer.setBackgroundResource(R.drawable.bos_meetuppage_fonts_left_1);
                        // The attendee list is shown only when expanded and there are at least two
                        // attendees, joined by MeetupConverter.
                        if (attendeeList.size() > 1) {
                            holder.attendeeContainer.setVisibility(View.VISIBLE);
                            textView = (TextView) holder.attendeeContainer.findViewById(R.id.attendee);
                            textView.setText(MeetupConverter.joinUserNames(attendeeList, true));

                        } else {
                            holder.attendeeContainer.setVisibility(View.GONE);
                        }

                        if (group.getGroupId() > 0) {
                            // With a positive message count the attendee block takes the
                            // continuing background, because child rows follow it; otherwise it
                            // takes the closing one.
                            holder.attendeeContainer.setBackgroundResource(R.drawable.bos_meetuppage_fonts_left_2);

                        } else {
                            holder.attendeeContainer.setBackgroundResource(R.drawable.bos_meetuppage_fonts_left_3);
                        }

                        holder.attendeeContainer.setPadding(DensityUtil.dpToPx(context, 16.0f), 0, DensityUtil.dpToPx(context, 16.0f), 0);

                        // Expand see more button
                        lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        holder.seeMoreView.setImageResource(R.drawable.btn_meetuppage_shrink);

                    } else {
                        // Collapsed summaries use a plain left bubble and leave the attendee
                        // container as the layout defines it.
                        seeMoreContainer.setBackgroundResource(R.drawable.bubble_left);

                        // Collapse see more button
                        lp1.addRule(RelativeLayout.RIGHT_OF, R.id.lines);
                        holder.seeMoreView.setImageResource(R.drawable.btn_meetuppage_unfold);
                    }
                    holder.seeMoreView.setLayoutParams(lp1);
                    holder.seeMoreView.setVisibility(View.VISIBLE);

                } else {
                    // With one attendee and no messages, neither the duration row nor the see-more
                    // button is shown.
                    holder.durationRow.setVisibility(View.GONE);
                    holder.seeMoreView.setVisibility(View.GONE);
                }

                break;
            }

            // Message
            case 1:
            case 3:
            case 4:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121: {

                // Message groups carry a Message2 payload. Layouts follow the same sender rules as
                // child rows, but use the text_message layouts.
                final Message2 m2 = (Message2) entry.getPayload();
                MessageHolder holder = new MessageHolder();

                final boolean inflateLeft = m2.getSender() != account.getUid();
                final boolean isSystemMessage = m2.getSender() == 0;

                if (isSystemMessage) {
                    convertView = inflater.inflate(R.layout.system_message, parent, false);
                    holder.timestampView = (TextView) convertView.findViewById(R.id.message_timestamp);
                    holder.marginView = convertView.findViewById(R.id.vertical_margin);
                    holder.contentView = (TextView) convertView.findViewById(R.id.message_content);

                } else if (!inflateLeft) {
                    // Only the right-hand layout has the image thumbnail and progress indicator,
                    // so image handling below is limited to own messages.
                    convertView = inflater.inflate(R.layout.text_message_right, parent, false);
                    holder.timestampView = (TextView) convertView.findViewById(R.id.message_timestamp);
                    holder.marginView = convertView.findViewById(R.id.vertical_margin);
                    holder.thumbnailView = (ContactIcon) convertView.findViewById(R.id.message_thumbnail_right);
                    holder.senderView = (TextView) convertView.findViewById(R.id.message_sender);
                    holder.contentView = (TextView) convertView.findViewById(R.id.message_content);
                    holder.statusView = (ImageView) convertView.findViewById(R.id.message_status);
                    holder.imageThumbnail = (RoundRectWithArrowImageView) convertView.findViewById(R.id.message_content_thumbnail);
                    holder.progressIndicator = (ProgressIndicatorView) convertView.findViewById(R.id.message_content_thumbnail_progress);

                } else {
                    convertView = inflater.inflate(R.layout.text_message_left, parent, false);
                    holder.timestampView = (TextView) convertView.findViewById(R.id.message_timestamp);
                    holder.marginView = convertView.findViewById(R.id.vertical_margin);
                    holder.thumbnailView = (ContactIcon) convertView.findViewById(R.id.message_thumbnail_left);
                    holder.senderView = (TextView) convertView.findViewById(R.id.message_sender);
                    holder.contentView = (TextView) convertView.findViewById(R.id.message_content);
                }

                // Unlike child rows, a top-level message shows its timestamp whenever the entry
                // asks for it, including at position 0.
                if (entry.isShowHeader()) {
                    holder.timestampView.setText(TimeUtils.formatMessageTimestamp(entry.getTimestamp()));
                    holder.timestampView.setVisibility(View.VISIBLE);
                    holder.marginView.setVisibility(View.GONE);
                } else {
                    holder.timestampView.setVisibility(View.GONE);
                    holder.marginView.setVisibility(View.VISIBLE);
                }

                String content = m2.getBody();
                final User sender;

                // Image attachment
                if (type == 4) {
                    // Type 4 is an image, drawn only for own messages; for others the content view
                    // is left untouched.
                    if (!(inflateLeft || isSystemMessage)) {
                        showImageContent(holder);
                        holder.imageThumbnail.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                if (type < 90) {
                                    // Group-level long presses pass the entry as both the group
                                    // and the entry.
                                    listener.onMessageLongClick(entry, entry);
                                    return true;

                                } else {
                                    return false;
                                }
                            }
                        });
                        // The body is split on the literal sequence plus, space, plus. A thumbnail
                        // is loaded only when there is no separator, for example a single content
                        // URI; a body holding two parts loads nothing.
                        String uriStr[] = content.split("\\+ \\+");
                        if (uriStr.length == 1) {
                            String uri = uriStr[0];
                            if (imageLoader != null) {
                                imageLoader.load(holder.imageThumbnail, uri, thumbnailMaxSize);

                            } else {
                                // Without an async loader the bitmap is decoded on the calling
                                // thread. An IOException is swallowed, which leaves the thumbnail
                                // empty.
                                Bitmap bitmap = null;
                                try {
                                    bitmap = ImageLoader.decodeSampledBitmap(context, Uri.parse(uri), thumbnailMaxSize);
                                } catch (IOException e) {}

                                if (bitmap != null) {
                                    holder.imageThumbnail.setImageBitmap(bitmap);
                                }
                            }
                        }

                        // For upload message progress
                        float progress = entry.getSectionIndexValue() * 1.0f / 100.0f;
                        // The section index value is read as a percentage: 45 gives 0.45, and 0
                        // keeps the indicator hidden.
                        if (progress > 0.0f) {
                            // The right margin is half the drawable width minus the indicator
                            // size; for example a 300px drawable and a 40px indicator give 130px.
                            int width = holder.imageThumbnail.getDrawable().getIntrinsicWidth();

                            if (holder.progressIndicator.getVisibility() != View.VISIBLE) {
                                // The image is dimmed only on the first progress update, while the
                                // indicator is not yet visible.
                                holder.imageThumbnail.setAlpha(150);
                            }

                            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.progressIndicator.getLayoutParams();
                            lp.setMargins(0, 0, (width - statusIndicatorSize) / 2, 0);
                            holder.progressIndicator.setProgress(progress);
                            holder.progressIndicator.setVisibility(View.VISIBLE);
                        }
                        // At exactly 100 percent the image is returned to full opacity; the
                        // indicator itself is not hidden here.
                        if (progress == 1.0f) {
                            holder.imageThumbnail.setAlpha(255);
                        }
                    }
                } else {
                    if (!(inflateLeft || isSystemMessage)) {
                        showTextContent(holder);
                    }

                    // Types 52 to 56 show a not-supported label instead of their body.
                    switch(type) {
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                            holder.contentView.setText(context.getString(R.string.msg_type_not_support));
                            break;

                        default: {
                            // Types of 100 and above are set as plain text, without anchor
                            // parsing, link conversion or a movement method.
                            if (type >= 100) {
                                holder.contentView.setText(content);

                            } else {
                                setMessageText(holder.contentView, content, m2.getSender() == Constants.systemContact.getUid());
                            }
                            break;
                        }
                    }
                    holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            if (type < 90) {
                                listener.onMessageLongClick(entry, entry);
                                return true;

                            } else {
                                return false;
                            }
                        }
                    });
                }

                // Own messages show their send status through setStatusIcon, with the tag guard as
                // in child rows.
                if (m2.getSender() == account.getUid()) {
                    sender = account;
                    status = m2.getStatus();
                    Integer previousTag = (Integer) holder.statusView.getTag();

                    if (previousTag == null || previousTag.intValue() != status) {
                        setStatusIcon(holder.statusView, status);
                        holder.statusView.setTag(status);
                    }
                } else if (m2.getSender() == 0) {
                    sender = null;

                } else {
                    // For other senders the entry's tag must hold a User.
                    sender = (User) entry.getTag();
                }

                if (sender != null) {
                    // Unlike child rows, top-level messages show the sender's avatar.
                    holder.thumbnailView.setUsers(sender, placeholderLoader, false, -99, -99, false, false, false, 0, -99);

                    // Non-image messages get the standard text size in pixels; images have no text
                    // to size.
                    if (type != 4) {
                        holder.contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                                .getDimension(R.dimen.message_text_size));
                    }

                    if (showSenderName || sender.getUid() == account.getUid()) {
                        holder.senderView.setVisibility(View.GONE);

                    } else {
                        holder.senderView.setVisibility(View.VISIBLE);
                        holder.senderView.setText(AvatarUtils.getDisplayName(sender, false));
                    }

                } else {
                    // System messages take their text colour from their type; types not listed
                    // keep the layout's colour.
                    final int colorId;
                    final TextView textView = holder.contentView;

                    // Text color of system messages
                    switch (type) {
                        case 102:
                        case 106:
                        case 109:
                        case 111:
                        case 112:
                        case 119:
                            colorId = R.color.new_theme_grey_g;
                            textView.setTextColor(context.getResources().getColor(colorId));
                            break;

                        case 103:
                        case 104:
                        case 107:
                        case 108:
                        case 110:
                        case 113:
                        case 116:
                        case 117:
                        case 118:
                        case 120:
                            colorId = R.color.new_theme_grey_a;
                            textView.setTextColor(context.getResources().getColor(colorId));
                            break;

                        case 114:
                        case 115:
                        case 121:
                            colorId = R.color.new_theme_blue_b;
                            textView.setTextColor(context.getResources().getColor(colorId));
                            break;
                    }
                }

                break;
            }

            default:
                // Unknown types return no view.
                return null;
        }

        return convertView;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // (sender == me) ? 0 : 1
        final Message2 m2 = (Message2) ((ChatEntry) getChild(groupPosition, childPosition)).getPayload();
        // Own messages report type 0 and all others type 1, matching getChildTypeCount; system
        // messages also report 1.
        return (m2.getSender() == account.getUid()) ? 0 : 1;
    }

    @Override
    public int getGroupType(int groupPosition) {
        final ChatEntry entry = (ChatEntry) getGroup(groupPosition);
        final int type = entry.getType();

        // Types other than 1 and 3 up to 50 report type 2, so type 0 summaries and type 4 images
        // both do; types 1, 3 and those above 50 report 0 or 1 by sender.
        if (type != 1 && type != 3 && type <= 50) {
            return 2;

        } else {
            // (sender == me) ? 0 : 1
            final Message2 m2 = (Message2) entry.getPayload();
            return (m2.getSender() == account.getUid()) ? 0 : 1;
        }
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        final ChatEntry entry = items.get(groupPosition);
        // Plain entries that are not ChatEntryGroup have no children.
        return (entry instanceof ChatEntryGroup) ? ( (ChatEntryGroup) entry ).children.size() : 0;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getGroupTypeCount() {
        // Must cover every value getGroupType returns, which is 0 to 2.
        return 3;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        // The list view trusts the hashCode-based ids from getGroupId and getChildId to identify
        // the same item across data changes.
        return true;
    }

    /**
     * The fields filled depend on the inflated layout: the system layout sets three, the left
     * layouts add thumbnail, sender and content, and the right text layout also sets status, image
     * and progress.
     */
    public static final class MessageHolder {
        public TextView timestampView;
        public View marginView;
        public ContactIcon thumbnailView;
        public TextView senderView;
        public RoundRectWithArrowImageView imageThumbnail;
        public ProgressIndicatorView progressIndicator;
        public TextView contentView;
        public ImageView statusView;
    }

    /**
     * Filled only from the session_summary_message layout; the header views are set in
     * getGroupView to a hidden timestamp and a visible divider.
     */
    public static final class SessionSummaryHolder {
        public TextView timestampView;      // Header
        public View dividerView;            // Header
        public ContactIcon thumbnailView;
        public TextView startTimeView;
        public View durationRow;
        public View attendeeContainer;
        public View endFlagView;
        public ImageView seeMoreView;
        public TextView senderView;
    }

    /**
     * Implemented by the activity passed to the constructor. Child rows pass their session group
     * and the message, while top-level rows pass the same entry twice.
     */
    public interface MessageLongClickListener {

        /**
         * Called when a chat message was long clicked.
         */
        void onMessageLongClick(ChatEntry group, ChatEntry entry);
    }
}
