/*
 * Plain container of five TextView fields and one ImageView, with no behavior.
 */
package app.gallery;

import android.widget.ImageView;
import android.widget.TextView;

public class ItemLabels {
    public TextView title;
    public TextView subtitle;
    public TextView detail;
    public TextView footer;
    public ImageView thumbnail;
    public TextView caption;
}
