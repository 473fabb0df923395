package app.bottomnav;

import android.content.Context;

import com.google.android.material.navigation.a_2;
import com.mimero.bmonitor.R;

/**
 * Item view that supplies the design bottom-navigation item layout and default margin resources to
 * a_2.
 */
public class DefaultBottomNavigationItem extends a_2 {
    public DefaultBottomNavigationItem(Context context) {
        super(context);
    }

    @Override
    public int getItemLayoutResId() {
        return R.layout.design_bottom_navigation_item;
    }

    @Override
    public int getItemDefaultMarginResId() {
        return R.dimen.design_bottom_navigation_margin;
    }
}
