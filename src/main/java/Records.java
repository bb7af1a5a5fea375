/*
 * Reads game data saved in RMS record stores by store name. refreshNames must run before any other
 * method, because they all search the cached names vector. Each store is read by taking its last
 * record, the one with ID getNextRecordID() - 1; openStream wraps that byte array in a stream.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class Records {

  public static Vector names;
  public static boolean loading = false;

  public static boolean exists(String recordName)
  {
    return names.contains(recordName);
  }

  public static InputStream openStream(String recordName) {
    byte[] arr = readRecord(recordName);
    if(arr == null) {
      return null;
    }
    else {
      return new ByteArrayInputStream(arr);
    }
  }

  /**
   * Replaces the cache wholesale, so stores created or deleted later stay unseen until the next
   * call.
   */
  public static void refreshNames() {
    names = new Vector();
    String[] arr = RecordStore.listRecordStores();
    if(arr != null){
      for(int i = 0; i < arr.length; ++i) {
        names.addElement(arr[i]);
      }
    }
  }

  public static int getSize(String recordName) {
    int size = 0;
    // A leading slash is stripped before the lookup. This method keeps the name's case, unlike
    // readRecord.
    if(recordName.charAt(0) == '/') {
      recordName = recordName.substring(1);
    }

    if(!names.contains(recordName)) {
      return 0;
    }
    else {
      RecordStore record = null;
      try {
        record = RecordStore.openRecordStore(recordName, false);
        // If that last ID was deleted, getRecord throws and the size stays 0.
        size = record.getRecord(record.getNextRecordID() - 1).length;
        record.closeRecordStore();
      }
      catch(Exception e) {
        closeStore(record);
      }
      return size;
    }
  }

  /**
   * Lowercases before stripping the slash, so "/Level1" is looked up as "level1". Any failure to
   * open or read returns null.
   */
  public static byte[] readRecord(String recordName) {
    String name = recordName.toLowerCase();
    if(name.charAt(0) == '/') {
      name = name.substring(1);
    }

    if(!names.contains(name)) {
      return null;
    }
    else {

      RecordStore record = null;
      try {
        record = RecordStore.openRecordStore(name, false);
        byte[] lastRecord = record.getRecord(record.getNextRecordID() - 1);
        record.closeRecordStore();
        return lastRecord;
      }
      catch(Exception e) {
        closeStore(record);
        return null;
      }
    }

  }

  // A read that failed still closes the store it opened.
  private static void closeStore(RecordStore record) {
    try {
      if(record != null) {
        record.closeRecordStore();
      }
    }
    catch(Exception e) {
    }
  }

}
