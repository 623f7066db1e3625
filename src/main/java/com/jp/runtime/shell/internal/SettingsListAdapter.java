/*
 * Turns parallel arrays of labels, optional sublabels and optional icons into setting rows for a
 * player control panel. create inflates each row from the settings list-item layout, and bind
 * fills that row by position, collapsing any row whose player command is unavailable. The row
 * count follows labels, so icons must be at least as long as labels.
 */
package com.jp.runtime.shell.internal;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jp.app.R;

public final class SettingsListAdapter extends ListAdapterBase {
    public final Drawable[] icons;
    public final ControlPanel owner;
    public final String[] labels;
    public final String[] subLabels;

    public SettingsListAdapter(ControlPanel owner, String[] labels, Drawable[] icons) {
        super();
        this.owner = owner;
        this.labels = labels;
        // Every sublabel starts null, so each subtitle stays hidden until its array entry is set.
        this.subLabels = new String[labels.length];
        this.icons = icons;
    }

    @Override
    public final int itemCount() {
        return this.labels.length;
    }

    @Override
    public final void bind(RowHolder rowHolder, int position) {
        SettingRowHolder holder = (SettingRowHolder) rowHolder;
        // Unavailable rows get 0 by 0 layout params instead of being removed, so adapter positions
        // still line up with the label arrays.
        if (isSettingAvailable(position)) {
            holder.root.setLayoutParams(new RowLayoutParams(-1, -2));
        } else {
            holder.root.setLayoutParams(new RowLayoutParams(0, 0));
        }
        holder.titleView.setText(this.labels[position]);
        String str = this.subLabels[position];
        TextView textView = holder.subtitleView;
        if (str == null) {
            // 8 is View.GONE, so a missing subtitle takes no space in the row.
            textView.setVisibility(8);
        } else {
            textView.setText(str);
            // 0 is View.VISIBLE.
            textView.setVisibility(0);
        }
        Drawable drawable = this.icons[position];
        ImageView imageView = holder.iconView;
        if (drawable == null) {
            // Icons follow the same rule: a null drawable hides the image view.
            imageView.setVisibility(8);
        } else {
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(0);
        }
    }

    @Override
    public final RowHolder create(ViewGroup parent) {
        ControlPanel owner = this.owner;
        // Inflates without attaching to parent; the holder also receives the owning panel.
        return new SettingRowHolder(owner, LayoutInflater.from(owner.getContext()).inflate(R.layout.exo_styled_settings_list_item, parent, false));
    }

    public final boolean isSettingAvailable(int position) {
        ComposeExoPlayer player = this.owner.player;
        // With no player attached, every row counts as unavailable and collapses.
        if (player == null) {
            return false;
        }
        // Row 0 depends on command 13 alone, row 1 needs both 30 and 29, and any other position is
        // always available.
        if (position == 0) {
            return ((PlaybackSession) player).isCommandAvailable(13);
        }
        if (position != 1 || ((PlaybackSession) player).isCommandAvailable(30) && ((PlaybackSession) this.owner.player).isCommandAvailable(29)) {
            return true;
        }
        return false;
    }
}
