/*
 * Binds the activity_rfid layout to typed references to its start button and title text. Both
 * inflate overloads end in bind, which looks each child up by ID, fails fast if either is absent,
 * and wraps them with the root in one immutable object. Callers read the views through the public
 * fields and the root through getRoot.
 */
package com.teltevia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltevia.app.R;

public final class ActivityRfidBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btnStart;

    @NonNull
    public final TextView tvTitle;


    private ActivityRfidBinding(@NonNull ConstraintLayout rootView,
                                @NonNull Button btnStart,
                                @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnStart = btnStart;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityRfidBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityRfidBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Passes false even when attaching, because inflate with true would return the parent
        // rather than the layout's root. The explicit addView below then attaches it, and bind
        // always receives the ConstraintLayout itself.
        View root = inflater.inflate(R.layout.activity_rfid, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityRfidBinding bind(@NonNull View view) {
        // One id variable is reused for every lookup, so each error message names the resource
        // whose lookup just failed.
        int id;
        id = R.id.btn_start;
        Button btnStart = ViewBindings.findChildViewById(view, id);
        if (btnStart == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        }

        id = R.id.tv_title;
        TextView tvTitle = ViewBindings.findChildViewById(view, id);
        if (tvTitle == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        }

        // The cast requires the given view to be the layout's ConstraintLayout root; any other
        // view type throws ClassCastException here.
        return new ActivityRfidBinding((ConstraintLayout) view, btnStart, tvTitle);
    }
}
