package app.bottomnav;

import android.content.Context;

import com.google.android.material.navigation.NavigationBarItemView;
import com.mimero.bmonitor.R;

/**
 * Item view that supplies the design bottom-navigation item layout and default margin resources to
 * NavigationBarItemView.
 */
public class DefaultBottomNavigationItem extends NavigationBarItemView {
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
