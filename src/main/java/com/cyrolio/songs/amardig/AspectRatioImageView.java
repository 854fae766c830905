/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio, optionally capped by the
 * size of a chosen ancestor. The constructor reads the ratio flags, the ancestor id and two scale
 * factors from XML attributes once. onMeasure first shrinks the available width and height to the
 * ancestor's size times those factors. It then derives one or both sides from the drawable's
 * intrinsic size, depending on which flags are set, and hands EXACTLY specs to
 * ImageView.onMeasure. Without a drawable, without flags, or without a positive intrinsic size to
 * scale by, the view falls back to ImageView's own measurement.
 */
package com.cyrolio.songs.amardig;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
        /**
         * Read from ratioParent and compared with getId() of each ancestor during measure; only
         * the nearest ancestor that matches is used.
         */
        private final int ratioParentId;
        /**
         * Bit 1 of ratioFlags lets the width drive the height, and bit 2 lets the height drive the
         * width; a value of 3 sets both and fits the image into both limits.
         */
        private final boolean useWidthRatio;
        private final boolean useHeightRatio;
        /**
         * Factors applied to the ancestor's width and height before they cap this view; both
         * default to 1.0, and when both are exactly 1.0 the ancestor cap is skipped.
         */
        private final double widthRatio;
        private final double heightRatio;

        public AspectRatioImageView(final Context context, final AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
            super(context, attrs, defStyle);
            // defStyle is passed as the default style attribute and 0 as the default style
            // resource, so unset attributes fall back to the theme's style or to the defaults
            // given below.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

            this.useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_ratioFlags, 0) & 1) == 1;
            this.useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_ratioFlags, 0) & 2) == 2;
            // View.NO_ID means there is no ancestor cap. The check at the start of onMeasure relies
            // on this value.
            this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
            this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
            this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
            
            // Hands the TypedArray back for reuse, so it must not be read after this line.
            a.recycle();
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            final int horizPadding = getPaddingLeft() + getPaddingRight();
            final int verticalPadding = getPaddingTop() + getPaddingBottom();

            // Available content size is the spec size minus padding; it goes negative when the
            // padding exceeds the spec size, as with an UNSPECIFIED size of 0.
            double limitedWidthSize = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
            double limitedHeightSize = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

            if(ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
                // Walks up from the direct parent and stops at the first ancestor with the
                // matching id, or at the root, whose parent in a window is no View.
                for(ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                    final View parentView = (View) parent;

                    if(parentView.getId() == ratioParentId) {

                        final ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();

                        if(layoutParams != null) {
                            final int layoutParamsWidth = layoutParams.width;
                            final int layoutParamsHeight = layoutParams.height;

                            // A positive layout width is a fixed size. MATCH_PARENT and
                            // WRAP_CONTENT are negative, so they fall back to the measured width,
                            // which is 0 before the ancestor is measured and then sets no cap.
                            // Example: an ancestor width of 400, widthRatio 0.5 and 20 of
                            // horizontal padding give 180, so an available 300 shrinks to 180.
                            final double testWidthSize = (layoutParamsWidth > 0 ? layoutParamsWidth :  parentView.getMeasuredWidth()) * widthRatio - horizPadding;
                            double testHeightSize;

                            if(layoutParamsHeight > 0) {
                                testHeightSize = layoutParamsHeight * heightRatio - verticalPadding;
                            }
                            else {
                                testHeightSize = parentView.getMeasuredHeight() * heightRatio - verticalPadding; 
                            }

                            // keep the predefined size if we have one
                            if(testWidthSize > 0 && limitedWidthSize > testWidthSize) {
                                limitedWidthSize = testWidthSize;
                            }

                            if(testHeightSize > 0 && limitedHeightSize > testHeightSize) {
                                limitedHeightSize = testHeightSize;
                            }
                        }
                        // The search ends at the first matching ancestor even when it had no
                        // layout params to cap with.
                        break;
                    }
                }
            }

            final Drawable drawable = getDrawable();

            if (drawable != null) {
                if (this.useWidthRatio && this.useHeightRatio) {
                    final double intrinsicWidth = drawable.getIntrinsicWidth();
                    final double intrinsicHeight = drawable.getIntrinsicHeight();
                    if((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                        // The smaller scale keeps the image inside both limits. Example: a 200x100
                        // drawable in 300x300 gives min(1.5, 3.0) = 1.5, so it measures 300x150.
                        // An UNSPECIFIED side, as a scrolling container passes with size 0, sets no
                        // limit: the other side's scale alone counts.
                        final double widthScale = Math.abs(limitedWidthSize / intrinsicWidth);
                        final double heightScale = Math.abs(limitedHeightSize / intrinsicHeight);
                        final double ratio = heightMode == MeasureSpec.UNSPECIFIED ? widthScale : widthMode == MeasureSpec.UNSPECIFIED ? heightScale : Math.min(widthScale, heightScale);

                        // Adding 0.5 before the cast rounds to the nearest pixel, and padding is
                        // added back so each spec covers the whole view.
                        final int scaledWidth = (int) ((intrinsicWidth * ratio) + 0.5);
                        final int scaledHeight = (int) ((intrinsicHeight * ratio) + 0.5);

                        // Both specs are forced to EXACTLY, so the modes the parent passed in count
                        // only in the ratio above.
                        super.onMeasure(
                            MeasureSpec.makeMeasureSpec(scaledWidth + horizPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(scaledHeight + verticalPadding, MeasureSpec.EXACTLY)
                        );
                    }
                    else {
                        // A drawable without a positive intrinsic size, such as a color, has no
                        // ratio to keep.
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                else if (this.useWidthRatio) {
                    final double intrinsicWidth = drawable.getIntrinsicWidth();
                    if(intrinsicWidth > 0) {
                        final double intrinsicHeight = drawable.getIntrinsicHeight();

                        // Height follows the available width. Example: a width of 300 and a
                        // 200x100 drawable give 0.5 + 300*100/200 = 150.5, truncated to 150. The
                        // width spec is passed on unchanged.
                        final int scaledHeight = (int) (0.5 + (limitedWidthSize * intrinsicHeight / intrinsicWidth));

                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight + verticalPadding, MeasureSpec.EXACTLY));
                    }
                    else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                else if (this.useHeightRatio) {
                    final double intrinsicHeight = drawable.getIntrinsicHeight();
                    // An UNSPECIFIED height has no size to drive the width with.
                    if(intrinsicHeight > 0 && heightMode != MeasureSpec.UNSPECIFIED) {
                        final double intrinsicWidth = drawable.getIntrinsicWidth();

                        // Width follows the available height. Example: a height of 150 and a
                        // 200x100 drawable give 300, while the height spec is kept as given.
                        final int scaledWidth = (int) (0.5 + (limitedHeightSize * intrinsicWidth / intrinsicHeight));

                        super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + horizPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    }
                    else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                else {
                    // With neither ratio flag set, plain ImageView measurement applies.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
}
