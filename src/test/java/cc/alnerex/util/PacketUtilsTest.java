package cc.alnerex.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.msgpack.MessagePack;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

public class PacketUtilsTest {

    @Test
    public void eventBatchPacksBehindAHeaderThatGivesItsLength() throws Exception {
        // The fields of a call-quality event, as BaseEvent and its subclasses put them.
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("_n", "call_quality");
        event.put("uid", 5);
        event.put("_lts", 1700000000L);
        event.put("drop", (short) 2);

        byte[] payload = PacketUtils.toMsgpackBatchPkt(event);
        byte[] packet = PacketUtils.buildPacket(payload);

        int length = (packet[0] & 0xFF) | (packet[1] & 0xFF) << 8;
        assertEquals(packet.length, length);
        assertEquals(payload.length + 12, length);
        for (int i = 2; i < 12; i++) {
            assertEquals(0, packet[i]);
        }

        byte[] body = new byte[payload.length];
        System.arraycopy(packet, 12, body, 0, body.length);
        Value batch = new MessagePack().read(body);
        assertEquals(1, batch.asArrayValue().size());
        MapValue fields = batch.asArrayValue().get(0).asMapValue();
        assertEquals("call_quality", fields.get(ValueFactory.createRawValue("_n")).asRawValue().getString());
        assertEquals(2, fields.get(ValueFactory.createRawValue("drop")).asIntegerValue().getInt());
        assertEquals(1700000000L, fields.get(ValueFactory.createRawValue("_lts")).asIntegerValue().getLong());
    }

    @Test
    public void payloadOverThirtyTwoKilobytesStillGetsAPacket() {
        byte[] payload = new byte[40000];
        byte[] packet = PacketUtils.buildPacket(payload);

        int length = (packet[0] & 0xFF) | (packet[1] & 0xFF) << 8;
        assertEquals(payload.length + 12, packet.length);
        assertEquals(packet.length, length);
    }
}
