/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * from XML which dimension to adjust, an optional ancestor id and two ratio factors. onMeasure
 * works out the space left inside the padding, may cap it by a fraction of the named ancestor's
 * size, then derives the adjusted size and passes exact specs to ImageView. With no drawable, no
 * usable intrinsic size or no adjust bit, ImageView measures as usual.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Id of the ancestor whose size caps this view; -1, the default, turns the ancestor search
     * off.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height used as caps. Both default to 1, and when both
     * are 1 the ancestor is not consulted at all.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit mask: bit 1 adjusts the width and bit 2 the height, so 3 adjusts
        // both. 0 leaves measuring entirely to ImageView.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        // When the width adjusts and the height is unspecified there is no height limit, so in the
        // both-bits case the scale comes from the width alone.
        double maxHeight = (adjustWidth && heightMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE
                : MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            android.view.View parent = (android.view.View)getParent();
            while (parent != null)
            {
                if (parent.getId() == parentId)
                {
                    ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                    if (parentLayoutParams != null)
                    {
                        double parentWidth;
                        // A positive layout size is an explicit pixel value, while MATCH_PARENT
                        // and WRAP_CONTENT are negative, so the ancestor's last measured size is
                        // used for them. Example: layout width 400, widthRatio 0.5 and padding 20
                        // give a cap of 180.
                        if (parentLayoutParams.width > 0)
                            parentWidth = parentLayoutParams.width * widthRatio - hPadding;
                        else
                            parentWidth = parent.getMeasuredWidth() * widthRatio - hPadding;

                        double parentHeight;
                        if (parentLayoutParams.height > 0)
                            parentHeight = parentLayoutParams.height * heightRatio - vPadding;
                        else
                            parentHeight = parent.getMeasuredHeight() * heightRatio - vPadding;

                        // Caps can only shrink the limits, and a cap of zero or less, such as from
                        // an ancestor not yet measured, is ignored.
                        if (parentHeight > 0 && maxHeight > parentHeight)
                            maxHeight = parentHeight;
                        if (parentWidth > 0 && maxWidth > parentWidth)
                            maxWidth = parentWidth;
                    }
                    // The search stops at the first ancestor with the id, even when that ancestor
                    // has no layout params.
                    break;
                }

                parent = (android.view.View)parent.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null)
        {
            if (adjustWidth && adjustHeight)
            {
                double dwidth = d.getIntrinsicWidth();
                double dheight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, which skips scaling here and in
                // both branches below.
                if (dwidth > 0 && dheight > 0)
                {
                    // The smaller factor keeps the whole drawable inside both limits. Example:
                    // limits of 300x300 and a 100x50 drawable give factors 3 and 6, so 3 is used
                    // and the view becomes 300x150 plus padding.
                    double widthRatio = Math.abs(maxWidth / dwidth);
                    double heightRatio = Math.abs(maxHeight / dheight);
                    double ratio = Math.min(widthRatio, heightRatio);
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    int width = (int)(ratio * dwidth + 0.5) + hPadding;
                    int height = (int)(ratio * dheight + 0.5) + vPadding;
                    width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(width, height);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (adjustWidth)
            {
                double dwidth = d.getIntrinsicWidth();
                double dheight = d.getIntrinsicHeight();
                if (dwidth > 0)
                {
                    // The parent's width spec is kept and the height follows the drawable's aspect
                    // ratio. Example: maxWidth 200 and a 400x300 drawable give a height of 150
                    // plus vertical padding.
                    double ratio = maxWidth * dheight / dwidth;
                    int height = (int)(ratio + 0.5) + vPadding;
                    height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, height);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (adjustHeight)
            {
                double dwidth = d.getIntrinsicWidth();
                double dheight = d.getIntrinsicHeight();
                if (dheight > 0)
                {
                    // The width is derived from the height the same way: maxHeight 100 and a
                    // 400x300 drawable give a width of 133 plus horizontal padding.
                    double ratio = maxHeight * dwidth / dheight;
                    int width = (int)(ratio + 0.5) + hPadding;
                    width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    super.onMeasure(width, heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
