/*
 * A tile built in code: a centre-cropped image filling the frame, with a single-line,
 * end-ellipsized title laid over its bottom edge. setSubcategoryData sets the name, the selected
 * state and the alpha, and loads the image with Picasso only when the url differs from the one
 * bound before.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

/**
 * A tile of the subcategory selector: the subcategory's image with its name along the bottom;
 * the selected tile is drawn at full strength, the others dimmed.
 */
public class SubcategoryTile extends FrameLayout {
    /**
     * Alpha of every tile except the selected one, which is drawn at 1.
     */
    private static final float UNSELECTED_ALPHA = 0.6f;

    private final ImageView image;
    private final TextView title;
    private String imageUrl;

    public SubcategoryTile(Context context) {
        super(context);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(0x99000000);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Six density-independent pixels converted to pixels and rounded. At density 2 this is 12
        // px of padding on each side.
        int padding = Math.round(6 * context.getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    public void setSubcategoryData(Subcategory subcategory, boolean selected) {
        title.setText(subcategory.getName());
        setSelected(selected);
        setAlpha(selected ? 1f : UNSELECTED_ALPHA);

        String url = subcategory.getImageUrl();
        // Skips the load when the url equals the one bound last, so rebinding the same subcategory
        // on a selection change does not restart its image.
        if (!Strings.isNullOrEmpty(url) && !url.equals(imageUrl)) {
            Picasso.get().load(url).fit().centerCrop().into(image);
        } else if (Strings.isNullOrEmpty(url)) {
            // No url clears the image, so a reused tile does not keep the previous subcategory's
            // picture.
            image.setImageDrawable(null);
        }
        // Stored even when null or empty, so the next non-empty url always counts as new.
        imageUrl = url;
    }
}
