/*
 * Builds a navigation-drawer screen on top of BaseActivity. onCreate inflates the drawer layout
 * into BaseActivity's body, binds the header views, and connects the FragmentDrawer to a list of
 * NavDrawerItem entries through init. Each addMenu call updates the list and runs init again so
 * the drawer gets the new list. Selecting a drawer entry replaces the fragment in container_body
 * and sets the toolbar title from that item.
 */
package com.example.mylibrary.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.mylibrary.R;
import com.example.mylibrary.model.NavDrawerItem;

import java.util.ArrayList;

/**
 * <p> A classe NavigationDrawerActivity é a base / superclasse / classe mãe de todas as Activities
 * que possuam o NavigationDrawer.
 * Esta classe é a base para que se possa construir um NavigationDrawer de maneira simples e rápida.</p>
 *
 */
public class NavigationDrawerActivity extends BaseActivity implements FragmentDrawer.FragmentDrawerListener {

    protected ImageView picture;
    protected RelativeLayout NavHeader;
    private FragmentDrawer drawerFragment;
    /**
     * displayView reads the selected position from this list.
     */
    private ArrayList<NavDrawerItem> menus = new ArrayList<>();

    public NavigationDrawerActivity(){
        super();
    }

    /**
     * super(theme) already stored and keeps the theme; this second call leaves it as it is.
     */
    public NavigationDrawerActivity(int theme) {
        super(theme);
        setTheme(theme);
    }

    /**
     * super already stored both colours; these calls store the same values again.
     */
    public NavigationDrawerActivity(int colorPrimary, int colorPrimaryDark) {
        super(colorPrimary, colorPrimaryDark);
        setColorPrimary(colorPrimary);
        setColorPrimaryDark(colorPrimaryDark);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This goes through BaseActivity's setContentView, so the drawer layout ends up inside
        // body, and the lookups below search only body.
        setContentView(R.layout.activity_navigation_drawer);

        NavHeader = (RelativeLayout) findViewById(R.id.nav_header_container);
        picture = (ImageView) findViewById(R.id.ic_header);

        init();



    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        displayView(position);
    }

    /**
     * An item with a null fragment changes neither the content nor the title. commit schedules the
     * replacement, so the new fragment appears later, not immediately.
     */
    private void displayView(int position) {
        NavDrawerItem item = menus.get(position);
        String title = getString(R.string.app_name);
        Fragment fragment = item.getFragment();
        title = item.getTitle();

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, fragment);
            fragmentTransaction.commit();

            // set the toolbar title
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Call only after onCreate: init uses findViewById, which needs body to be bound.
     */
    public void addMenu(NavDrawerItem menu_item){
        menus.add(menu_item);
        init();
    }

    public void addMenu(int position, NavDrawerItem menu_item){
        menus.add(position, menu_item);
        init();
    }

    /**
     * Passes the current menus list and BaseActivity's toolbar to the drawer fragment, and
     * registers this activity as its listener.
     */
    public void init(){
        drawerFragment = (FragmentDrawer)
                getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setMenuItems(menus);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
        drawerFragment.setDrawerListener(this);
    }

}
