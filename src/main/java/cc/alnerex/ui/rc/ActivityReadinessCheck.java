package cc.alnerex.ui.rc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.core.CallServiceThread;
import cc.alnerex.core.Message2;
import cc.alnerex.core.model.Session;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.ui.BaseBackendActivity;
import cc.alnerex.ui.chat.ActivityChat;
import cc.alnerex.ui.chat.ChatEntryGroup;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.PhoneUtils;

/**
 * The incoming-call screen that CallServiceThread's readiness thread starts with the extras
 * "session" and "incoming_call_flag". Answering joins the session and opens its chat; declining
 * turns it down; the timeout and the session ending unanswered count as a missed call. However the
 * screen ends (answer, decline, the 50 s timeout, code 114, or the session ending), it releases the
 * readiness thread so the next queued call can show.
 */
public class ActivityReadinessCheck extends BaseBackendActivity implements View.OnClickListener {

    private Session session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        session = (Session) getIntent().getSerializableExtra("session");
        if (session == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_readiness_check);
        ((TextView) findViewById(R.id.rc_caller)).setText(getCallerName());
        findViewById(R.id.rc_answer).setOnClickListener(this);
        findViewById(R.id.rc_decline).setOnClickListener(this);
        registerEventCallback2(16 | 1024 | 16384);
    }

    private String getCallerName() {
        String name = "";
        if (session.getMembers() != null) {
            for (Participant member : session.getMembers()) {
                if (member.getUid() == session.getCreator()) {
                    name = AvatarUtils.getDisplayName(member, false);
                }
            }
        }
        return name + getString(R.string.is_calling);
    }

    @Override
    public void onClick(View v) {
        CallServiceThread appThread = getAppThread();
        if (appThread == null) {
            finish();
            return;
        }
        if (v.getId() == R.id.rc_answer) {
            // the chat opens on the join result (16384), with way 2 for the call now in progress
            appThread.joinSessionWithId(getEventTypeId(), session.getSessionId(),
                    String.valueOf(session.getChannel()));
            return;
        } else if (v.getId() == R.id.rc_decline) {
            appThread.declineJoinSession(getEventTypeId(), session.getSessionId());
            appThread.stopAllTasks();
        }
        finish();
    }

    @Override
    public boolean dispatchEvent(int category, int event, Object... args) {
        if (event == 16384 && category == getEventTypeId()) {
            if (args[0] instanceof Session) {
                Intent chat = new Intent(this, ActivityChat.class);
                chat.putExtra("meetup_id", session.getMeetupId());
                chat.putExtra("session", (Session) args[0]);
                chat.putExtra("active_call_launch_way", 2);
                startActivity(chat);
            }
            finish();
        } else if (event == 16 && args.length > 0 && args[0] instanceof Message2
                && ((Message2) args[0]).code == 114) {
            getAppThread().missCall(session);
            finish();
        } else if (event == 1024 && args.length > 0 && args[0] instanceof ChatEntryGroup) {
            Object ended = ((ChatEntryGroup) args[0]).getPayload();
            if (ended instanceof Session && PhoneUtils.equalsNullSafe(
                    ((Session) ended).getSessionId(), session.getSessionId())) {
                getAppThread().missCall(session);
                finish();
            }
        }
        return super.dispatchEvent(category, event, args);
    }

    @Override
    protected void onDestroy() {
        if (session != null) {
            unregisterEventCallback2(16 | 1024 | 16384);
        }
        CallServiceThread appThread = getAppThread();
        if (appThread != null) {
            appThread.unlockReadinessCheck();
        }
        super.onDestroy();
    }

    @Override
    protected int getEventTypeId() {
        return ActivityReadinessCheck.class.getSimpleName().hashCode();
    }
}
