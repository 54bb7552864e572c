// Stand-in for com.github.javiersantos:material-styled-dialogs (not served): the Builder members the app
// calls, handed on to afollestad's MaterialDialog.Builder. The header becomes the dialog's icon and title colour.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;

public class MaterialStyledDialog {

    public static class Builder {
        private final Context context;
        private CharSequence title, description, positive, negative;
        private Style style = Style.HEADER_WITH_ICON;
        private int icon, header, headerColor;
        private boolean headerColorSet, cancelable = true;
        private MaterialDialog.SingleButtonCallback onPositive, onNegative;
        private View custom;
        private int[] pad;

        public Builder(Context context) { this.context = context; }

        public Builder setTitle(CharSequence t) { title = t; return this; }
        public Builder setDescription(CharSequence d) { description = d; return this; }
        public Builder setStyle(Style s) { style = s; return this; }
        public Builder setIcon(int res) { icon = res; return this; }
        public Builder setHeaderDrawable(int res) { header = res; return this; }
        /**
         * Ignored in this stub; the library applies the scale type to the header image.
         */
        public Builder setHeaderScaleType(ImageView.ScaleType t) { return this; }
        public Builder setHeaderColor(int colorRes) { return setHeaderColorInt(context.getResources().getColor(colorRes)); }
        public Builder setHeaderColorInt(int color) { headerColor = color; headerColorSet = true; return this; }
        /**
         * Ignored in this stub; the library darkens the header when this is true.
         */
        public Builder withDarkerOverlay(boolean b) { return this; }
        public Builder setCancelable(boolean b) { cancelable = b; return this; }
        public Builder setPositiveText(CharSequence t) { positive = t; return this; }
        public Builder setNegativeText(CharSequence t) { negative = t; return this; }
        public Builder onPositive(MaterialDialog.SingleButtonCallback c) { onPositive = c; return this; }
        public Builder onNegative(MaterialDialog.SingleButtonCallback c) { onNegative = c; return this; }
        public Builder setCustomView(View v, int l, int t, int r, int b) { custom = v; pad = new int[]{l, t, r, b}; return this; }

        /**
         * Gives afollestad's MaterialDialog here, whereas the library's build returns a
         * MaterialStyledDialog.
         */
        public MaterialDialog build() {
            MaterialDialog.Builder b = new MaterialDialog.Builder(context).cancelable(cancelable);
            if (title != null && title.length() > 0) b.title(title);
            if (headerColorSet) b.titleColor(headerColor);
            int ic = style == Style.HEADER_WITH_ICON && icon != 0 ? icon : header;
            if (ic != 0) b.iconRes(ic);
            if (positive != null) b.positiveText(positive);
            if (negative != null) b.negativeText(negative);
            if (onPositive != null) b.onPositive(onPositive);
            if (onNegative != null) b.onNegative(onNegative);
            boolean hasText = description != null && description.length() > 0;
            if (custom == null) {
                if (hasText) b.content(description);
            } else {
                // afollestad refuses content together with a custom view: the description goes above it.
                LinearLayout box = new LinearLayout(context);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(pad[0], pad[1], pad[2], pad[3]);
                if (hasText) {
                    TextView tv = new TextView(context);
                    tv.setText(description);
                    box.addView(tv);
                }
                if (custom.getParent() instanceof ViewGroup) ((ViewGroup) custom.getParent()).removeView(custom);
                box.addView(custom);
                b.customView(box, true);
            }
            return b.build();
        }

        public MaterialDialog show() {
            MaterialDialog d = build();
            d.show();
            return d;
        }
    }
}
