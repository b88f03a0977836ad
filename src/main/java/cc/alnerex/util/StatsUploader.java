/*
 * Builds call-quality records for each participant from loss, discard and repair counters kept per
 * index, and enqueues them on the client's service queue as msgpack batch packets.
 * incrementCounters fills a participant's map. flush or flushAll later turn each entry into one
 * record, add a closing record, then clear the map. All three public methods synchronize on one
 * shared lock, so counting cannot interleave with a batch being read and cleared. flush and
 * flushAll do nothing unless the session reports isNew().
 */
package cc.alnerex.util;

import cc.alnerex.analytics.CallQualityEvent;
import cc.alnerex.core.Session;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.service.client.ServiceClient;

import java.util.HashMap;
import java.util.Map;

public class StatsUploader {
    private static final byte[] lock = new byte[0];

    public static final void flush(Session session, Participant p, ServiceClient client) {
        if (!session.isNew()) return;
        synchronized (lock) {
            sendBatch(session, p, client);
        }
    }
    public static final void flushAll(Session session, ServiceClient client) {
        if (!session.isNew()) return;
        synchronized (lock) {
            for (Participant p : session.getUserList()) {
                sendBatch(session, p, client);
            }
        }
    }

    /**
     * An existing entry grows by one for each counter whose argument is positive, so it counts
     * occurrences rather than summing amounts. A missing index is instead stored with the three
     * values as given.
     */
    public static final void incrementCounters(HashMap<Integer, Short[]> hmRemote,
            final int idx, final short lost, final short discarded, final short repaired) {
        synchronized (lock) {
            Short[] ary = hmRemote.get(idx);
            if (ary != null) {
                if (lost > 0) ++ary[0];
                if (discarded > 0) ++ary[1];
                if (repaired > 0) ++ary[2];
            }
            else {
                hmRemote.put(idx, new Short[] {
                    lost,
                    discarded,
                    repaired,
                });
            }
        }
    }


    private static final void sendBatch(Session session, Participant p, ServiceClient client)
    {
        final long now = System.currentTimeMillis();
        final int sid = System.identityHashCode(session.getSessionId());
        final int uid = p.getUid();
        final int status = p.getStatus();
        final HashMap<Integer, Short[]> hmRemote = p.getParamsByIndex();
        // Whole seconds since the getParticipantId() value, read as a millisecond timestamp.
        // nQualityRecords rounds this up to 30-second slots: 95 s gives remainder 5 and 4 records.
        final int callIntv = (int) ((now - p.getParticipantId()) / 1000);
        int batchIntv = 30;
        int remainder = callIntv % 30;
        int nQualityRecords = callIntv / 30;
        // number of per-index entries written before the closing record
        int rowsInPacket = 0;
        if (remainder > 0) ++nQualityRecords;

        // One slot for each counter entry plus one, so after the loop the closing record lands at
        // index rowsInPacket.
        CallQualityEvent events[] = new CallQualityEvent[
            (hmRemote != null ? hmRemote.size() : 0) + 1];
        if (hmRemote != null && hmRemote.size() > 0) {
            batchIntv = 30;
            int nr = hmRemote.size();
            for (Map.Entry<Integer, Short[]> e : hmRemote.entrySet()) {
                int idx = e.getKey();
                // Only the last entry in HashMap iteration order is shortened: with 4 entries and
                // 95 s, 120 > 95, so it reports 5 seconds instead of 30.
                if (rowsInPacket == nr - 1 && (nr * 30) > callIntv) {
                    batchIntv = remainder;
                }
                events[rowsInPacket++] = new CallQualityEvent(
                    client.accountId,
                    now,
                    p.getCallType(),
                    sid,
                    session.getName(),
                    status == 1 ? Integer.valueOf(uid) : p.getPhoneNumber(),
                    1,
                    idx,
                    e.getValue()[0],
                    e.getValue()[1],
                    e.getValue()[2],
                    // duration of the current entry or remaining seconds
                    batchIntv
                );
            }
            hmRemote.clear();
        }
        int nRemaining = nQualityRecords - rowsInPacket;
        // With 2 entries and 95 s, nRemaining is 4 - 2 = 2 and batchOffs is 95 - 60 = 35. When the
        // entries fill every slot, the closing record carries 0.
        int batchOffs = (nRemaining == 0 ? 0 : callIntv - rowsInPacket * 30);
        events[rowsInPacket] = new CallQualityEvent(
            client.accountId,
            now,
            p.getCallType(),
            sid,
            session.getName(),
            status == 1 ? Integer.valueOf(uid) : p.getPhoneNumber(),
            nRemaining,
            -1,
            (short) 0,
            (short) 0,
            (short) 0,
            // seconds not covered by the entries above
            batchOffs
        );
        // send in groups of five records, plus whatever is left at the end
        for (int i = 0; i <= rowsInPacket; ++i) {
            // Fires at every fifth record and at the closing record, and offs is the start of that
            // group. With 7 records, i=4 sends 0-4 and i=6 sends 5-6, so each record is enqueued
            // once.
            if (((i + 1) % 5) != 0 && i != rowsInPacket) continue;
            int offs = i - i % 5;
            for (int j = offs; j <= i; j++)
                client.getArgusService().enqueue(PacketUtils.toMsgpackBatchPkt(events[j].getData()));
        }
    }

}
