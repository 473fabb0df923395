package storage;

import java.io.Serializable;

import bluetooth.ScanImageSet;

/**
 * The stored form of one patient, serialized into save_data.db_patient. index is the row's real_id
 * and is filled in again when the row is read.
 */
public class PatientRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    public String groupName;
    public String imageName;
    public int count;
    public long createdAt;
    public int index;
    public String label;
    public String deviceName;

    public PatientRecord(ScanImageSet set) {
        groupName = set.groupName;
        imageName = set.imageName;
        count = set.count;
        createdAt = set.createdAt.getTime();
        index = set.index;
        label = set.label;
        deviceName = set.connection.deviceName;
    }
}
