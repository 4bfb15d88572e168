/*
 * Sizes an image view from its drawable's aspect ratio during measuring, with the available room
 * optionally capped by a named ancestor's size times width and height ratios. The constructor
 * reads the adjust flags, ancestor id and ratios from styled attributes into final fields.
 * onMeasure first works out the content room (spec size minus padding), then may shrink it to the
 * ancestor cap. It then derives one or both sides from the drawable's intrinsic size and passes
 * EXACTLY specs to ImageView.onMeasure, falling back to default measuring otherwise.
 */
package com.Dravodex.Adam.Songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} that sizes itself to its drawable's aspect ratio, optionally limited
 * by a ratio of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Holds the ancestor id, or NO_ID when none is named; it is used only when at least one ratio
     * differs from 1.0.
     */
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defaultStyle, 0 /* defaultStyleResourceId */);

        // Retrieve the attributes from the custom style: adjust flags, height ratio, source view
        // id and width ratio
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        // Bit 1 of the adjust value sets adjustWidth and bit 2 sets adjustHeight, so a value of 3
        // sets both flags.
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor is named; onMeasure skips the ancestor lookup in that case.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Recycling must come after every attribute read, because the TypedArray cannot be used
        // once it is recycled.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int padding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // These values are the room for content, with padding taken out; padding is added back
        // when the final specs are built.
        double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parentView = null;
            for (ViewParent svp = getParent(); svp != null; svp = svp.getParent()) {
                // The topmost parent is not a View
                if (!(svp instanceof View))
                    continue;
                View vp = (View) svp;
                if (vp.getId() == parentViewId) {
                    parentView = vp;
                    break;
                }
            }

            if (parentView != null) {
                ViewGroup.LayoutParams params = parentView.getLayoutParams();
                if (params != null) {
                    double wScale = 0.0;
                    double hScale = 0.0;

                    // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so the ancestor's measured width is used instead. Example: width
                    // 400, widthRatio 0.5 and padding 20 give a cap of 180.
                    wScale = params.width > 0 ? params.width : parentView.getMeasuredWidth();
                    wScale *= widthRatio;
                    wScale -= padding;

                    hScale = params.height > 0 ? params.height : parentView.getMeasuredHeight();
                    hScale *= heightRatio;
                    hScale -= verticalPadding;

                    // The cap can only shrink the room, never grow it; a non-positive cap, such as
                    // one from an ancestor that has not been measured yet, is ignored.
                    if (wScale > 0 && parentWidth > wScale)
                        parentWidth = wScale;
                    if (hScale > 0 && parentHeight > hScale)
                        parentHeight = hScale;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double iWidth = d.getIntrinsicWidth();
                double iHeight = d.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, which sends them to default
                // measuring.
                if (iWidth > 0 && iHeight > 0 && (widthMode != MeasureSpec.UNSPECIFIED
                        || heightMode != MeasureSpec.UNSPECIFIED)) {
                    // Scale the height to the max; an UNSPECIFIED side, as in a scroll, sets no
                    // limit, and with both UNSPECIFIED default measuring applies.
                    double scaleFactor = heightMode == MeasureSpec.UNSPECIFIED
                            ? Math.abs(parentWidth / iWidth)
                            : widthMode == MeasureSpec.UNSPECIFIED
                                    ? Math.abs(parentHeight / iHeight)
                                    : Math.min(Math.abs(parentWidth / iWidth),
                                            Math.abs(parentHeight / iHeight));

                    // Example: a 200x100 image with room of 300x100 on two bounded sides gives
                    // min(1.5, 1.0) = 1.0, which keeps it at 200x100.
                    iWidth *= scaleFactor;
                    iHeight *= scaleFactor;
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (iWidth + 0.5) + padding,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (iHeight + 0.5) + verticalPadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double iWidth = d.getIntrinsicWidth();
                if (iWidth > 0) {
                    double width = parentWidth;
                    double iHeight = d.getIntrinsicHeight();

                    // Example: a room width of 300 and a 200x100 image give a height of 150.
                    double height = width * iHeight / iWidth;

                    // The width spec is passed through unchanged, so only the height is forced.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (height + 0.5) + verticalPadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double iHeight = d.getIntrinsicHeight();
                if (iHeight > 0) {
                    double width = parentHeight;
                    double iWidth = d.getIntrinsicWidth();

                    // Example: a room height of 100 and a 200x100 image give a width of 200.
                    width = width * iWidth / iHeight;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (width + 0.5) + padding,
                                    MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // With no drawable there is no ratio to keep, so default measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
