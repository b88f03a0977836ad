/*
 * Converts objects to and from bytes with standard Java object serialization; deserialize expects
 * the bytes that serialize produces.
 */
package cc.alnerex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Serializer {

    public static Object deserialize(byte[] objectBytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(objectBytes);
        // Reads exactly one object; a class missing from this runtime throws
        // ClassNotFoundException.
        return new ObjectInputStream(bais).readObject();
    }

    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        // An object that is not Serializable throws NotSerializableException here.
        os.writeObject(obj);
        return out.toByteArray();
    }


}
