/*
 * Loads a named set of images from the folder image/<groupName>_<imageName> under the app's
 * external files directory, creating the folder if it is absent. Each file becomes an ImageItem
 * whose scale or offset is parsed from the file name. Two sets are equal when both names match,
 * and each set carries its own GattManager, serialized with it.
 */
package bluetooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.gallery.ImageItem;

import com.mimero.bmonitor.util.ImageUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class ScanImageSet implements Serializable {

    public static int WARNING_HEIGHT = 60;
    public static int WARNING_VOLUME = 150;

    public String label;

    public int index;

    public int sequence = 1;

    public String groupName;
    public String imageName;

    public List<ImageItem> images;

    public int count;

    public Date createdAt;

    public GattManager connection = new GattManager();


    public ScanImageSet(Context context, String groupName, String imageName)
    {
        this.groupName = groupName;
        this.imageName = imageName;

        String folderName = groupName + "_" + imageName;

        String imageDirectory = ImageUtil.directory;
        ArrayList<ImageItem> list = new ArrayList<>();
        File externalFilesDir = context.getExternalFilesDir(null);
        File folder = new File(externalFilesDir, "image/" + folderName);
        // A newly created folder is empty, so the loop below finds no files and images is an empty
        // list.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // File names look like "<prefix>_<value>.jpg"; a value starting with 'v' goes to vValue
        for (File imageFile : folder.listFiles()) {
            // decodeFile returns null for a file it cannot decode, which leaves the item without a
            // bitmap.
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
            ImageItem item = new ImageItem();
            item.bitmap = bitmap;
            String name = imageFile.getName();
            // For "img_v1.5.jpg", valueText is "v1.5" and scale becomes 1.5; for "img_o2.jpg" it
            // is "o2" and offset becomes 2. The first character is always dropped before parsing,
            // and a name without ".jpg" or with a non-numeric rest throws.
            String valueText = name.substring(name.indexOf("_") + 1, name.indexOf(".jpg"));
            boolean isVValue = valueText.startsWith("v");
            float parsedValue = Float.parseFloat(valueText.substring(1));
            if (isVValue) {
                item.scale = parsedValue;
            } else {
                item.offset = parsedValue;
            }
            list.add(item);
        }
        this.images = list;
    }

    /**
     * Equality and the hash use only groupName and imageName, the same pair that names the folder.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Compares exact classes, so a subclass instance never equals a ScanImageSet; a null name
        // on this object throws below.
        if (obj == null || ScanImageSet.class != obj.getClass())
            return false;

        ScanImageSet that = (ScanImageSet) obj;
        if (!this.groupName.equals(that.groupName)) {
            return false;
        }
        if (!this.imageName.equals(that.imageName)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupName, imageName);
    }
}
