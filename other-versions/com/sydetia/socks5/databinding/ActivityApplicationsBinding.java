/*
 * Binds the applications screen's layout, a LinearLayout holding a list view and a toolbar.
 * inflate loads activity_applications and passes its root to bind. bind finds both children by ID
 * and wraps them, or it throws with the name of the first one missing.
 */
package com.sydetia.socks5.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydetia.socks5.R;

public final class ActivityApplicationsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ListView listView;

    @NonNull
    public final Toolbar toolbarApps;

    private ActivityApplicationsBinding(@NonNull LinearLayout rootView, @NonNull ListView listView,
            @NonNull Toolbar toolbarApps) {
        this.rootView = rootView;
        this.listView = listView;
        this.toolbarApps = toolbarApps;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityApplicationsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityApplicationsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToRoot false keeps the returned view as the layout root, which is
        // the view bind needs. The parent must be non-null if attachToParent is true.
        View root = inflater.inflate(R.layout.activity_applications, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityApplicationsBinding bind(@NonNull View rootView) {
        // Leaves the block with the ID of the first missing view.
        int id;
        missingId: {
            // listView is checked before toolbarApps, so if both are missing, the reported name is
            // listView's.
            id = R.id.listView;
            ListView listView = ViewBindings.findChildViewById(rootView, id);
            if (listView == null) {
                break missingId;
            }

            id = R.id.toolbarApps;
            Toolbar toolbarApps = ViewBindings.findChildViewById(rootView, id);
            if (toolbarApps == null) {
                break missingId;
            }

            // The LinearLayout cast is reached only when both lookups succeed. Any other root type
            // throws ClassCastException here.
            return new ActivityApplicationsBinding((LinearLayout) rootView, listView, toolbarApps);
        }
        // id holds the failed lookup's ID, and getResourceName turns it into a readable name for
        // the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
