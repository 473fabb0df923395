/*
 * Looks up the image view and selection icon of an inflated images_item row once per holder, so
 * ImageAdapter binds them directly.
 */
package app.gallery;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mimero.bmonitor.R;

public class ImageViewHolder extends RecyclerView.ViewHolder {
    public ImageView image;
    public ImageView selectIcon;
    public ImageViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.imageview);
        selectIcon = itemView.findViewById(R.id.image_select);
    }
}
