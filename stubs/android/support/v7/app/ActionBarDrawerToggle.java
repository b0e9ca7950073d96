/*
 * Stand-in for the support library's ActionBarDrawerToggle (not served by a registry here): the
 * toolbar's navigation button opens the start drawer, or closes it when open.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Toolbar toolbar;
    private final int openDescription;

    public ActionBarDrawerToggle(Activity activity, final DrawerLayout drawerLayout,
                                 Toolbar toolbar, int openDescription, int closeDescription) {
        this.toolbar = toolbar;
        this.openDescription = openDescription;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) drawerLayout.closeDrawer(Gravity.START);
                else drawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    /** Shows the navigation button that opens the drawer. */
    public void syncState() {
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
        // Always the open description; the library's uses the close one while open.
        toolbar.setNavigationContentDescription(openDescription);
    }
}
