/*
 * Lays out bottom-navigation items in one row whose width is the sum of its items, not the
 * parent's width. onMeasure fills workingWidths with one width per child: equal shares, or, in
 * shifting mode with horizontal translation enabled, a wider selected item and the rest splitting
 * what is left. It then measures each child exactly to that width. onLayout places the visible
 * children edge to edge in child order, right to left under RTL. New items are
 * DefaultBottomNavigationItem views.
 */
package app.bottomnav;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.navigation.NavigationBarMenuView;
import com.mimero.bmonitor.R;

public class BottomNavigationMenu extends NavigationBarMenuView {
    public final int itemHeight;
    public final int activeItemMaxWidth;
    public final int activeItemMinWidth;
    public final int itemMaxWidth;
    public final int itemMinWidth;
    public int[] workingWidths;
    public boolean itemHorizontalTranslationEnabled;

    public BottomNavigationMenu(Context context) {
        super(context);
        // -2 is WRAP_CONTENT, so the row takes the width onMeasure reports, and centre gravity
        // places it in the middle of a FrameLayout parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);
        Resources res = this.getResources();
        this.itemMaxWidth = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_item_max_width);
        this.itemMinWidth = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_item_min_width);
        this.activeItemMaxWidth = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_active_item_max_width);
        this.activeItemMinWidth = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_active_item_min_width);
        this.itemHeight = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_height);
        // Indexed by child position, so it has slots for five children; gone children get 0.
        this.workingWidths = new int[5];
    }

    @Override
    public NavigationBarItemView createNavigationBarItemView(Context context) {
        return new DefaultBottomNavigationItem(context);
    }

    public void setItemHorizontalTranslationEnabled(boolean value) {
        this.itemHorizontalTranslationEnabled = value;
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        MenuBuilder menu = this.getMenu();
        int width = MeasureSpec.getSize(widthSpec);
        int visibleCount = menu.getVisibleItems().size();
        int childCount = this.getChildCount();
        // 1073741824 is MeasureSpec.EXACTLY, so every child is measured at exactly itemHeight.
        int minItemHeight = MeasureSpec.makeMeasureSpec(this.itemHeight, 1073741824);
        // Equal widths are used unless isShifting(...) is true and horizontal translation is enabled.
        if (!this.isShifting((int) this.getLabelVisibilityMode(), visibleCount) || !this.itemHorizontalTranslationEnabled) {
            // Example: width 1000, 3 visible and an activeItemMaxWidth of 400 give smallSize 333
            // and extra 1, so the first visible child gets 334. When the cap binds, each child
            // still gains at most one pixel: 2 items capped at 300 give 301 each.
            int smallSize = Math.min(width / (visibleCount == 0 ? 1 : visibleCount), this.activeItemMaxWidth);
            int extra = width - visibleCount * smallSize;

            for(int i = 0; i < childCount; ++i) {
                // 8 is View.GONE.
                if (this.getChildAt(i).getVisibility() != 8) {
                    this.workingWidths[i] = smallSize;
                    if (extra > 0) {
                        ++this.workingWidths[i];
                        --extra;
                    }
                } else {
                    this.workingWidths[i] = 0;
                }
            }
        } else {
            View activeChild = this.getChildAt(this.getSelectedItemPosition());
            int activeSize = this.activeItemMinWidth;
            if (activeChild.getVisibility() != 8) {
                // -2147483648 is MeasureSpec.AT_MOST, so the selected child reports its natural
                // width up to activeItemMaxWidth; activeItemMinWidth is the floor. The selected
                // position is used directly as a child index.
                activeChild.measure(MeasureSpec.makeMeasureSpec(this.activeItemMaxWidth, -2147483648), minItemHeight);
                activeSize = Math.max(activeSize, activeChild.getMeasuredWidth());
            }

            int inactiveCount = visibleCount - (activeChild.getVisibility() != 8 ? 1 : 0);
            // Example: width 1000, 4 visible, natural width 200, activeItemMaxWidth 250 and
            // itemMinWidth 100 give min(700, 200) = 200. The other 800 split as 266 each, given an
            // itemMaxWidth of 400. The 2 leftover pixels go to the first two visible children, the
            // selected one included.
            int activeMaxAvailable = Math.min(width - this.itemMinWidth * inactiveCount, Math.min(activeSize, this.activeItemMaxWidth));
            int inactiveMaxAvailable = width - activeMaxAvailable;
            int minSize = Math.min(inactiveMaxAvailable / (inactiveCount == 0 ? 1 : inactiveCount), this.itemMaxWidth);
            int extra = inactiveMaxAvailable - minSize * inactiveCount;

            for(int i = 0; i < childCount; ++i) {
                if (this.getChildAt(i).getVisibility() != 8) {
                    this.workingWidths[i] = i == this.getSelectedItemPosition() ? activeMaxAvailable : minSize;
                    if (extra > 0) {
                        ++this.workingWidths[i];
                        --extra;
                    }
                } else {
                    this.workingWidths[i] = 0;
                }
            }
        }

        int totalWidth = 0;

        for(int i = 0; i < childCount; ++i) {
            View child = this.getChildAt(i);
            if (child.getVisibility() != 8) {
                child.measure(MeasureSpec.makeMeasureSpec(this.workingWidths[i], 1073741824), minItemHeight);
                // Writing the width back into the layout params keeps each child at its computed
                // size.
                child.getLayoutParams().width = child.getMeasuredWidth();
                totalWidth += child.getMeasuredWidth();
            }
        }

        // Resolving against an EXACTLY spec of totalWidth reports the sum of child widths;
        // widthSpec only bounded the split above.
        this.setMeasuredDimension(resolveSizeAndState(totalWidth, MeasureSpec.makeMeasureSpec(totalWidth, 1073741824), 0), resolveSizeAndState(this.itemHeight, minItemHeight, 0));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = this.getChildCount();
        int width = r - l;
        int height = b - t;
        int used = 0;

        for(int i = 0; i < count; ++i) {
            View child = this.getChildAt(i);
            if (child.getVisibility() != 8) {
                // Layout direction 1 is RTL, so the first child ends at the right edge. Each
                // visible child spans the full height, and gone ones take no space.
                if (this.getLayoutDirection() == 1) {
                    child.layout(width - used - child.getMeasuredWidth(), 0, width - used, height);
                } else {
                    child.layout(used, 0, used + child.getMeasuredWidth(), height);
                }

                used += child.getMeasuredWidth();
            }
        }

    }
}
