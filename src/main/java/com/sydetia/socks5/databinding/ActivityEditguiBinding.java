/*
 * Binds the editing screen's layout, which holds four text inputs, four text views and a toolbar
 * under a ConstraintLayout root. inflate loads activity_editgui and passes its root to bind. bind
 * looks up all nine views by ID in a fixed order and builds the holder, or it throws naming the
 * first ID not found. The fields are final and non-null once constructed, so callers can read and
 * write the inputs directly.
 */
package com.sydetia.socks5.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydetia.socks5.R;

public final class ActivityEditguiBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * The four EditText fields are the text inputs in this layout, each bound separately by its
     * own ID.
     */
    @NonNull
    public final EditText editTextAddress;

    @NonNull
    public final EditText editTextPort;

    @NonNull
    public final EditText editTextSocksPass;

    @NonNull
    public final EditText editTextSocksUser;

    /**
     * The TextView fields are separate lookups from the EditText fields. Each is required on its
     * own, even where the names suggest pairs.
     */
    @NonNull
    public final TextView textViewAddress;

    @NonNull
    public final TextView textViewPort;

    @NonNull
    public final TextView textViewSocksPass;

    @NonNull
    public final TextView textViewSocksUser;

    @NonNull
    public final Toolbar toolbarEditGui;

    /**
     * Private, so instances come only from bind. The first four view parameters are EditTexts and
     * the next four are TextViews, so two arguments of the same type in the wrong order would
     * compile but bind the wrong views.
     */
    private ActivityEditguiBinding(@NonNull ConstraintLayout rootView, @NonNull EditText editTextAddress,
            @NonNull EditText editTextPort, @NonNull EditText editTextSocksPass, @NonNull EditText editTextSocksUser,
            @NonNull TextView textViewAddress, @NonNull TextView textViewPort, @NonNull TextView textViewSocksPass,
            @NonNull TextView textViewSocksUser, @NonNull Toolbar toolbarEditGui) {
        this.rootView = rootView;
        this.editTextAddress = editTextAddress;
        this.editTextPort = editTextPort;
        this.editTextSocksPass = editTextSocksPass;
        this.editTextSocksUser = editTextSocksUser;
        this.textViewAddress = textViewAddress;
        this.textViewPort = textViewPort;
        this.textViewSocksPass = textViewSocksPass;
        this.textViewSocksUser = textViewSocksUser;
        this.toolbarEditGui = toolbarEditGui;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returned as a ConstraintLayout, so callers need no cast to use it.
        return rootView;
    }

    @NonNull
    public static ActivityEditguiBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityEditguiBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so the layout root is what bind receives. A true attachToParent
        // then needs a non-null parent for the addView call.
        View root = inflater.inflate(R.layout.activity_editgui, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityEditguiBinding bind(@NonNull View rootView) {
        // Leaves the block with the ID of the first missing view.
        int id;
        missingId: {
            // Inputs are checked before the text views. If editTextPort and textViewPort are both
            // missing, editTextPort is the name reported.
            id = R.id.editTextAddress;
            EditText editTextAddress = ViewBindings.findChildViewById(rootView, id);
            if (editTextAddress == null) {
                break missingId;
            }

            id = R.id.editTextPort;
            EditText editTextPort = ViewBindings.findChildViewById(rootView, id);
            if (editTextPort == null) {
                break missingId;
            }

            id = R.id.editTextSocksPass;
            EditText editTextSocksPass = ViewBindings.findChildViewById(rootView, id);
            if (editTextSocksPass == null) {
                break missingId;
            }

            id = R.id.editTextSocksUser;
            EditText editTextSocksUser = ViewBindings.findChildViewById(rootView, id);
            if (editTextSocksUser == null) {
                break missingId;
            }

            id = R.id.textViewAddress;
            TextView textViewAddress = ViewBindings.findChildViewById(rootView, id);
            if (textViewAddress == null) {
                break missingId;
            }

            id = R.id.textViewPort;
            TextView textViewPort = ViewBindings.findChildViewById(rootView, id);
            if (textViewPort == null) {
                break missingId;
            }

            id = R.id.textViewSocksPass;
            TextView textViewSocksPass = ViewBindings.findChildViewById(rootView, id);
            if (textViewSocksPass == null) {
                break missingId;
            }

            id = R.id.textViewSocksUser;
            TextView textViewSocksUser = ViewBindings.findChildViewById(rootView, id);
            if (textViewSocksUser == null) {
                break missingId;
            }

            // This is the last lookup, so getting past it means all nine views exist under the
            // root.
            id = R.id.toolbarEditGui;
            Toolbar toolbarEditGui = ViewBindings.findChildViewById(rootView, id);
            if (toolbarEditGui == null) {
                break missingId;
            }

            // The argument order follows the constructor's parameters. The ConstraintLayout cast
            // runs only after every lookup has passed, and a different root type throws
            // ClassCastException.
            return new ActivityEditguiBinding((ConstraintLayout) rootView, editTextAddress, editTextPort,
                    editTextSocksPass, editTextSocksUser, textViewAddress, textViewPort, textViewSocksPass,
                    textViewSocksUser, toolbarEditGui);
        }
        // Only reachable through a break, so id holds the missing view's resource ID, which
        // getResourceName turns into its full name.
        String missingId = rootView.getResources().getResourceName(id);
        // The exception stops construction, so no caller ever receives a binding with a null
        // field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
