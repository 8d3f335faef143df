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

/**
 * Save slot over one MIDP record store. Each save appends one record, and loads read fixed ids: 1
 * for the ints, 2 for the flags, 3 for the int arrays. MIDP numbers records in a new store from 1
 * and never reuses ids, so the three saves must run once each, in that order, on a new or freshly
 * deleted store.
 */
public final class RecordStoreWrapper {
    public String name;
    public RecordStore store = null;

    public RecordStoreWrapper(String recordStoreName){
        name = recordStoreName;
    }

    /**
     * Passing true creates the store if it does not exist. On failure, store keeps its previous
     * value.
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
     * Also returns false when the record count cannot be read.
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
     * Removes the store and all its records, so the next open starts record ids at 1 again. MIDP
     * refuses this while the store is open; that exception is caught and printed.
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
     * Writes the 13 values in parameter order as 4-byte big-endian ints, 52 bytes in one record.
     */
    public final void saveIntRecord(int Level, int ButtonAction, int AiToDrawX, int AiToDrawY, int ManagerLevel,
                                    int ManagerLifePoints, int ManagerStatus, int FearX, int FearY, int FearTimer, int BubbleX, int BubbleY, int Rotation) {
        open();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(Level);
            dataOutputStream.writeInt(ButtonAction);
            dataOutputStream.writeInt(AiToDrawX);
            dataOutputStream.writeInt(AiToDrawY);
            dataOutputStream.writeInt(ManagerLevel);
            dataOutputStream.writeInt(ManagerLifePoints);
            dataOutputStream.writeInt(ManagerStatus);
            dataOutputStream.writeInt(FearX);
            dataOutputStream.writeInt(FearY);
            dataOutputStream.writeInt(FearTimer);
            dataOutputStream.writeInt(BubbleX);
            dataOutputStream.writeInt(BubbleY);
            dataOutputStream.writeInt(Rotation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The bytes are taken before the streams are closed.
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
     * Writes one byte per flag with no length stored, so loadBooleans needs an array of the same
     * length.
     */
    public final void saveBooleans(boolean[] gamerunning){
        open();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for(int i = 0 ; i < gamerunning.length ; i++ ) {
                dataOutputStream.writeBoolean(gamerunning[i]);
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

    public final void loadBooleans(boolean[] gamerunning){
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
                    // If the record is shorter than the array, reading stops at the end-of-file
                    // exception. Earlier flags are loaded and later ones keep their old values.
                    for (int i = 0 ; i < gamerunning.length; i++) {
                        gamerunning[i] = dataInputStream.readBoolean();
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
     * The three arrays are written back to back with no lengths. For example, two 10-element wall
     * arrays and a 2-element position array give (10+10+2)*4 = 88 bytes.
     */
    public final void saveIntArrays(int[] manager_wall_x,int[] manager_wall_y, int[] active_man_position){
        open();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for(int i = 0 ; i < manager_wall_x.length ; i++ ) {
                dataOutputStream.writeInt(manager_wall_x[i]);
            }
            for(int i = 0 ; i < manager_wall_y.length ; i++ ) {
                dataOutputStream.writeInt(manager_wall_y[i]);
            }
            for(int i = 0 ; i < active_man_position.length ; i++ ) {
                dataOutputStream.writeInt(active_man_position[i]);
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

    public final void loadIntArrays(int[] manager_wall_x,int[] manager_wall_y, int[] active_man_position){
        open();
        try {
            if(store.getNumRecords() != 0){
                byte[] save = store.getRecord(3);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(save);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                try {
                    // Reads back in write order, so each array must have the length it had when
                    // saved. One different length shifts every value after it.
                    for (int i = 0 ; i < manager_wall_x.length; i++) {
                        manager_wall_x[i] = dataInputStream.readInt();
                    }
                    for (int i = 0 ; i < manager_wall_y.length; i++) {
                        manager_wall_y[i] = dataInputStream.readInt();
                    }
                    for (int i = 0 ; i < active_man_position.length; i++) {
                        active_man_position[i] = dataInputStream.readInt();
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
