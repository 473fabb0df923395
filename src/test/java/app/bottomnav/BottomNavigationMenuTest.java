/*
 * Builds a BottomNavigationMenu with three items inside a 300 by 100 space and checks how wide
 * each item is measured and where it is placed. The helper sets up the presenter and the view
 * before initialize and buildMenuView create the item views, then measures. The tests check equal
 * widths, right-to-left placement, and a wider selected item in mode 0.
 */
package app.bottomnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.navigation.NavigationBarPresenter;
import com.mimero.bmonitor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BottomNavigationMenuTest {

    BottomNavigationMenu menu(int labelMode) {
        // Material components need a Material theme on the context to inflate.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);
        BottomNavigationMenu view = new BottomNavigationMenu(context);
        MenuBuilder items = new MenuBuilder(context);
        items.add("a");
        items.add("b");
        items.add("c");
        NavigationBarPresenter presenter = new NavigationBarPresenter();
        // Presenter and view are linked both ways before the menu is built from the items.
        presenter.setMenuView(view);
        view.setPresenter(presenter);
        view.setLabelVisibilityMode(labelMode);
        view.initialize(items);
        view.buildMenuView();
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void equalWidthsLaidOutLeftToRightOrFromTheRight() {
        BottomNavigationMenu view = menu(1);
        assertEquals(3, view.getChildCount());
        // 300 px split over three items gives 100 each.
        assertEquals(100, view.getChildAt(0).getMeasuredWidth());
        assertEquals(100, view.getChildAt(2).getMeasuredWidth());
        assertEquals(300, view.getMeasuredWidth());
        view.layout(0, 0, 300, 56);
        assertEquals(0, view.getChildAt(0).getLeft());
        // After switching to right-to-left the view is measured and laid out again; the first item
        // then sits at the right end, at 300 − 100 = 200.
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 56);
        assertEquals(200, view.getChildAt(0).getLeft());
    }

    @Test
    public void shiftingWidensTheSelectedItem() {
        BottomNavigationMenu view = menu(0);
        // In mode 0 with horizontal translation on, the selected first item must take more of the
        // 200 px than the others.
        view.setItemHorizontalTranslationEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertTrue(view.getChildAt(0).getMeasuredWidth() > view.getChildAt(1).getMeasuredWidth());
    }
}
