/*
 * Keeps a GCM registration id and the app version it was obtained under by Java-serializing this
 * object into a private app file. The constructor loads at once, so a new instance holds the saved
 * values, or null and 0 if nothing could be read. save rewrites the whole file, and the context is
 * transient so it is never written.
 */
package cc.alnerex.gcm;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcmInfo implements Serializable {

  private static final String BK_GCMINFO_FILE_NAME = "Ox63xjL8olkZ3";

  private static final Logger log = LoggerFactory.getLogger(GcmInfo.class);

  public String regId;
  public int appVersion;

  private transient Context context;

  public GcmInfo(Context ctx) {
    this.context = ctx;
    load();
  }

  /**
   * Deserialization yields a separate instance with no context, so only its two fields are copied
   * into this live object.
   */
  private synchronized void copyFrom(GcmInfo other) {
    this.regId = other.regId;
    this.appVersion = other.appVersion;
  }

  private synchronized void load() {
    FileInputStream fis;
    try {
      fis = context.openFileInput(BK_GCMINFO_FILE_NAME);
      // The whole file is read into memory first, with the buffer sized by available(), and then
      // deserialized from that buffer.
      byte[] buffer = new byte[fis.available()];
      fis.read(buffer);
      fis.close();
      ByteArrayInputStream bai = new ByteArrayInputStream(buffer);
      ObjectInputStream ois = new ObjectInputStream(bai);
      copyFrom((GcmInfo) ois.readObject());
      ois.close();
      bai.close();
    } catch (java.io.FileNotFoundException e) {
      log.warn("GCM data file not found when loading " + e);
    } catch (java.io.IOException e) {
      log.warn("GCM data file not found when loading " + e);
    } catch (ClassNotFoundException e) {
      log.debug("BKGCMInfo class error when loading " + e);
    }
  }

  public synchronized void save() {
    try {
      ByteArrayOutputStream bao = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bao);
      // Only regId and appVersion are written, because context is transient.
      oos.writeObject(this);
      byte[] buffer = bao.toByteArray();
      oos.close();
      bao.close();

      // MODE_PRIVATE replaces any earlier contents, and the sync call pushes the bytes to storage
      // before the stream closes.
      FileOutputStream fos = context.openFileOutput(BK_GCMINFO_FILE_NAME, Context.MODE_PRIVATE);
      try {
        fos.write(buffer);
        fos.getFD().sync();
      } finally {
        fos.close();
      }
    } catch (java.io.FileNotFoundException e) {
      log.debug("BKGCMInfo not found when saving " + e);
    } catch (java.io.IOException e) {
      log.debug("BKGCMInfo not found when saving " + e);
    }
  }

}
