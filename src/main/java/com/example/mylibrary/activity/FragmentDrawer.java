/*
 * Builds a RecyclerView whose anonymous adapter reads the items field on every bind and count, so
 * a list swapped in by setMenuItems appears after the adapter is notified. setUp must run after
 * the activity's layout exists, because it looks up the drawer's container view and installs the
 * toolbar toggle. A row tap goes through RowHolder to the listener and then closes the drawer.
 * Until setUp has run, a tap only notifies the listener.
 */
package com.example.mylibrary.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.mylibrary.R;
import com.example.mylibrary.model.NavDrawerItem;

import java.util.ArrayList;

/**
 * The drawer of NavigationDrawerActivity: lists the items' titles; a tap tells the listener the
 * row's position and closes the drawer. A subclass may set its own rows with setMenuItems.
 */
public class FragmentDrawer extends Fragment {

    /**
     * The list starts empty, so the adapter shows zero rows until setMenuItems is called.
     * setMenuItems stores the caller's list itself, so later changes the caller makes to it show
     * up on the next redraw.
     */
    protected ArrayList<NavDrawerItem> items = new ArrayList<>();
    protected RecyclerView recyclerView;
    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;
    protected View containerView;
    private FragmentDrawerListener drawerListener;

    public FragmentDrawer() {
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    /**
     * Takes the rows to show; when the list is already on screen it is redrawn.
     */
    public void setMenuItems(ArrayList<NavDrawerItem> items) {
        this.items = items;
        // Before onCreateView there is no adapter to notify; the new list is read once the view is
        // built.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        recyclerView = (RecyclerView) layout.findViewById(R.id.drawerList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RecyclerView.Adapter<RowHolder>() {
            @Override
            public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RowHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.nav_drawer_row, parent, false));
            }

            @Override
            public void onBindViewHolder(RowHolder holder, int position) {
                holder.title.setText(items.get(position).getTitle());
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
        return layout;
    }

    /**
     * Links the drawer to the toolbar's menu button. Called again on every addMenu, so the toggle
     * of the previous call is dropped first.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        // This view is the one closeDrawer targets on a tap. It comes from the activity's layout,
        // so the activity must have set its content view first.
        containerView = getActivity().findViewById(fragmentId);
        if (mDrawerLayout != null && mDrawerToggle != null) {
            // Without this removal, each repeated setUp would leave one more old toggle listening
            // to drawer events.
            mDrawerLayout.removeDrawerListener(mDrawerToggle);
        }
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState is deferred to a later pass of the UI thread, so the toolbar icon is matched
        // to the drawer's open or closed state after the current work finishes.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    protected class RowHolder extends RecyclerView.ViewHolder {
        TextView title;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (drawerListener != null) {
                        // getAdapterPosition can be -1 while the list is being changed, and the
                        // listener receives that value unchanged.
                        drawerListener.onDrawerItemSelected(view, getAdapterPosition());
                    }
                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawer(containerView);
                    }
                }
            });
        }
    }

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }
}
