/*
 * Shows gallery images in a RecyclerView with at most one item selected. The constructor copies
 * the given items into the adapter's own list in reverse order. Each bind shows a bitmap scaled by
 * 0.5 and chooses the check or circle icon from the item's selected flag. It also wires a click
 * that moves the selection to that item and rebinds every row.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mimero.bmonitor.R;
import com.mimero.bmonitor.util.ImageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter {
    public Context context;
    public List<ImageItem> items = new ArrayList<>();
    public Listener listener;

    public ImageAdapter(Context context, List<ImageItem> items) {
        this.context = context;
        this.items.addAll(items);
        // Reversing the copy leaves the caller's list order untouched; the last given item becomes
        // position 0.
        Collections.reverse(this.items);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
        ImageItem item = this.items.get(position);
        Bitmap bitmap = ImageUtil.scaleBitmap(item.bitmap, 0.5f);
        imageViewHolder.image.setImageBitmap(bitmap);
        // Clearing every flag before setting this one keeps a single selection.
        // notifyDataSetChanged rebinds all rows, so the previous check icon reverts to the circle.
        imageViewHolder.image.setOnClickListener(view -> {
            Iterator<ImageItem> i = items.iterator();
            while (i.hasNext()) {
                ImageItem currentItem = i.next();
                currentItem.selected = false;
            }
            item.selected = true;
            // Refresh the list
            notifyDataSetChanged();
        });

        if (item.selected) {
            imageViewHolder.selectIcon.setImageResource(R.drawable.ic_baseline_check_circle_24);
        }
        else {
            imageViewHolder.selectIcon.setImageResource(R.drawable.shape_circle);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View imageView = LayoutInflater.from(this.context).inflate(R.layout.images_item, parent, false);
        ImageViewHolder holder = new ImageViewHolder(imageView);
        return holder;
    }

    public interface Listener {
    }
}
