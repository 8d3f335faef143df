/*
 * Stores game state in one MIDP record store as three records and reads them back. Each public
 * method other than delete opens the store by name, creating it when absent, does its work and
 * closes it before returning, so no handle stays open between calls. Saves serialize values with
 * DataOutputStream and append them with addRecord. Loads read fixed record ids 1, 2 and 3, so on a
 * new or deleted store saveIntRecord, saveBooleans and saveIntArrays must run in that order for
 * each load to find its data. Caught errors are printed, not rethrown, and outputs keep their
 * earlier values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreWrapper {
    /**
     * Read on every open and delete, so changing this public field between calls switches which
     * store later calls use.
     */
    public String name;
    /**
     * Handle from the latest successful open. close does not clear it, and a failed open leaves it
     * unchanged.
     */
    public RecordStore store = null;

    public RecordStoreWrapper(String recordStoreName){
        name = recordStoreName;
    }

    /**
     * Passing true makes openRecordStore create a missing store, so a load on a store that never
     * existed sees zero records instead of failing.
     */
    private void open(){
        try {
            store = RecordStore.openRecordStore(name,true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    private void close(){
        try {
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * Counts records on a handle opened here. Returns true only when the count is zero, and false
     * when the count cannot be read. The handle is closed on both paths.
     */
    public final boolean isEmpty(){
        open();
        try {
            if(store.getNumRecords() == 0){
                close();
                return true;
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        }
        close();
        return false;
    }

    /**
     * deleteRecordStore throws RecordStoreException while the store is open. The other public
     * methods close their handle before returning, so the store can be deleted between calls. A
     * store created after deletion numbers its records from 1 again.
     */
    public final void delete() {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the 13 ints big-endian, 4 bytes each, into one 52-byte record. On a fresh store that
     * record gets id 1, which is the id loadInts reads.
     */
    public final void saveIntRecord(int level, int playerLevel, int health, int maxHealth, int basePower,
                                    int defense, int critChance, int exp, int nextExp, int shotsLeft, int healCharges, int reserved1, int reserved2) {
        open();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(level);
            dataOutputStream.writeInt(playerLevel);
            dataOutputStream.writeInt(health);
            dataOutputStream.writeInt(maxHealth);
            dataOutputStream.writeInt(basePower);
            dataOutputStream.writeInt(defense);
            dataOutputStream.writeInt(critChance);
            dataOutputStream.writeInt(exp);
            dataOutputStream.writeInt(nextExp);
            dataOutputStream.writeInt(shotsLeft);
            dataOutputStream.writeInt(healCharges);
            dataOutputStream.writeInt(reserved1);
            dataOutputStream.writeInt(reserved2);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // DataOutputStream has no buffer of its own, so every int is already in the byte array
        // when it is copied, before the streams are closed.
        byte[] buffer = byteArrayOutputStream.toByteArray();

        try {
            byteArrayOutputStream.close();
            dataOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // addRecord never overwrites. Saving twice without delete adds a second copy at the
            // next id, and loadInts keeps reading id 1.
            store.addRecord(buffer,0,buffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        close();
    }

    /**
     * Each flag becomes one byte, 1 for true and 0 for false, so 6 flags give a 6-byte record. No
     * length is stored, so loadBooleans must pass an array of the same size. On a fresh store this
     * record is id 2 only if saveIntRecord ran first.
     */
    public final void saveBooleans(boolean[] flags){
        open();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for(int i = 0 ; i < flags.length ; i++ ) {
                dataOutputStream.writeBoolean(flags[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] buffer = byteArrayOutputStream.toByteArray();

        try {
            byteArrayOutputStream.close();
            dataOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            store.addRecord(buffer,0,buffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        close();
    }

    /**
     * Fills the caller's array in place. The array is left untouched when the store is empty or
     * has no record 2, because getRecord then throws and the outer catch takes it.
     */
    public final void loadBooleans(boolean[] flags){
        open();
        try {
            // The count is read on the handle opened above. isEmpty's own close would end that
            // handle on a platform that does not count opens of one store.
            if(store.getNumRecords() != 0){
                // the booleans are stored in record 2
                byte[] save = store.getRecord(2);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(save);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                try {
                    // If the record is shorter than flags, readBoolean throws EOFException.
                    // Entries read before that point keep their new values, and the rest keep
                    // their old ones. Bytes beyond flags.length are ignored.
                    for (int i = 0 ; i < flags.length; i++) {
                        flags[i] = dataInputStream.readBoolean();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    dataInputStream.close();
                    byteArrayInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        close();
    }

    /**
     * Returns 13 zeros when the store is empty. Otherwise it holds the 13 ints of record 1, in
     * saveIntRecord's parameter order.
     */
    public final int[] loadInts(){
        int[] intarray = new int[13];
        open();
        try {
            if(store.getNumRecords() != 0){
                byte[] save = store.getRecord(1);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(save);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                // A record shorter than 52 bytes ends in EOFException and leaves the unread tail
                // entries at 0. A missing record 1 throws before any read, and the outer catch
                // takes it.
                try {
                    intarray[0]= dataInputStream.readInt();
                    intarray[1]= dataInputStream.readInt();
                    intarray[2]= dataInputStream.readInt();
                    intarray[3]= dataInputStream.readInt();
                    intarray[4]= dataInputStream.readInt();
                    intarray[5]= dataInputStream.readInt();
                    intarray[6]= dataInputStream.readInt();
                    intarray[7]= dataInputStream.readInt();
                    intarray[8]= dataInputStream.readInt();
                    intarray[9]= dataInputStream.readInt();
                    intarray[10]= dataInputStream.readInt();
                    intarray[11]= dataInputStream.readInt();
                    intarray[12]= dataInputStream.readInt();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    dataInputStream.close();
                    byteArrayInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        close();
        return intarray;
    }

    /**
     * The three arrays are written back to back with no lengths. For example, 4 ball counters, 10
     * item counts and 4 damage values give (4+10+4)*4 = 72 bytes.
     */
    public final void saveIntArrays(int[] ballCounters,int[] blockedTypes, int[] damageTable){
        open();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for(int i = 0 ; i < ballCounters.length ; i++ ) {
                dataOutputStream.writeInt(ballCounters[i]);
            }
            for(int i = 0 ; i < blockedTypes.length ; i++ ) {
                dataOutputStream.writeInt(blockedTypes[i]);
            }
            for(int i = 0 ; i < damageTable.length ; i++ ) {
                dataOutputStream.writeInt(damageTable[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] buffer = byteArrayOutputStream.toByteArray();

        try {
            byteArrayOutputStream.close();
            dataOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // On a fresh store this record is id 3 only after saveIntRecord and saveBooleans.
            // loadIntArrays reads id 3 whatever order the saves ran in.
            store.addRecord(buffer,0,buffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        close();
    }

    /**
     * Reads record 3 into the three arrays in place and takes their current lengths as the counts
     * to read. The arrays are unchanged when the store is empty or the record is missing.
     */
    public final void loadIntArrays(int[] ballCounters,int[] blockedTypes, int[] damageTable){
        open();
        try {
            if(store.getNumRecords() != 0){
                byte[] save = store.getRecord(3);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(save);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                try {
                    // The lengths must match those given to saveIntArrays. For example, data saved
                    // with 4, 10 and 4 but loaded with 5, 10 and 4 puts the first blocked type
                    // into the fifth ball counter and shifts every later value by one. The last
                    // damage entry then runs past the 72 bytes and keeps its old value.
                    for (int i = 0 ; i < ballCounters.length; i++) {
                        ballCounters[i] = dataInputStream.readInt();
                    }
                    for (int i = 0 ; i < blockedTypes.length; i++) {
                        blockedTypes[i] = dataInputStream.readInt();
                    }
                    for (int i = 0 ; i < damageTable.length; i++) {
                        damageTable[i] = dataInputStream.readInt();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    dataInputStream.close();
                    byteArrayInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        close();
    }
}
