package com.velvevan.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that matches the width and/or height of its container to maintain the aspect ratio of the image
 * in its drawable.
 */
public class AspectRatioImageView extends ImageView
{
   private final boolean matchWidth;
   private final boolean matchHeight;
   private final int referenceViewId;
   private final double widthRatio;
   private final double heightRatio;
   
   public AspectRatioImageView(Context context, AttributeSet attrs) 
   {
      this(context, attrs, 0);
   }
   
   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      
      TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      
      // matchDimension is a flag set: bit 0x01 matches the width, bit 0x02 matches the height
      this.matchWidth  = (styledAttrs.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x01) == 0x01;
      // Both flags come from the same attribute, so a value of 0x03 matches width and height
      // together.
      this.matchHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x02) == 0x02;
      
      // -1 means no reference view, and the ancestor search below is skipped.
      this.referenceViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
      this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
      this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
      
      // Recycle only after every value has been read; the TypedArray must not be used after this
      // call.
      styledAttrs.recycle();
   }
   
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      int widthMeasureMode       = MeasureSpec.getMode(widthMeasureSpec);
      int heightMeasureMode      = MeasureSpec.getMode(heightMeasureSpec);
      int widthMeasureSize       = MeasureSpec.getSize(widthMeasureSpec);
      int heightMeasureSize      = MeasureSpec.getSize(heightMeasureSpec);
      int widthPadding           = this.getPaddingLeft() + this.getPaddingRight();
      int heightPadding          = this.getPaddingTop() + this.getPaddingBottom();
      // Available space excludes padding. The padding is added back when the exact measure specs
      // are built.
      double availableWidth      = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
      double availableHeight     = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
      
      // If the user set a reference view, attempt to use this width and/or height to help determine how much
      // to scale this view. The width and/or height can be scaled by: widthRatio = expectedWidth / width, and
      // heightRatio = expectedHeight / height. By setting widthRatio and heightRatio, we expect that this
      // ratio will still hold true after allowing this view to resize.
      if (this.referenceViewId != -1 && (this.widthRatio != 1 || this.heightRatio != 1))
      {
         // Walk up the ancestors until one has referenceViewId. The walk ends at the window root,
         // whose parent is no View. If none matches, the available size stays at the spec size
         // minus padding.
         View parent = this.getParent() instanceof View ? (View) this.getParent() : null;
         
         while (parent != null)
         {
            if (parent.getId() == this.referenceViewId)
            {
               ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
               
               if (layoutParams != null)
               {
                  // A positive layout width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
                  // are negative, so the ancestor's measured width is used instead. Example: width
                  // 400, widthRatio 0.5, padding 20 gives 400 * 0.5 - 20 = 180.
                  double expectedWidth  = (layoutParams.width  > 0 ? layoutParams.width  : parent.getMeasuredWidth()) * this.widthRatio - widthPadding;
                  double expectedHeight = (layoutParams.height > 0 ? layoutParams.height : parent.getMeasuredHeight()) * this.heightRatio - heightPadding; 
                  
                  // Set the available width and/or height if the view can fit within an area smaller than the available space,
                  // keep the available width/height the same if the view is wider/taller than the available space
                  if (expectedWidth > 0 && availableWidth > expectedWidth)
                     availableWidth = expectedWidth;
                  // The reference ratio can only shrink the available space, never grow it.
                  if (expectedHeight > 0 && availableHeight > expectedHeight)
                     availableHeight = expectedHeight; 
               }
               
               // Only the nearest matching ancestor is used.
               break;
            }
            
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
         }
      }

      Drawable drawable = this.getDrawable();
      
      if (drawable != null)
      {
            if (this.matchWidth && this.matchHeight)
            {
               double intrinsicWidth  = drawable.getIntrinsicWidth();
               double intrinsicHeight = drawable.getIntrinsicHeight();
               
               // Drawables without an intrinsic size report -1, so the default measurement is used
               // for them.
               if (intrinsicWidth > 0 && intrinsicHeight > 0)
               {
                  double scaleW = Math.abs(availableWidth / intrinsicWidth);
                  double scaleH = Math.abs(availableHeight / intrinsicHeight);
                  // The smaller scale keeps the whole image inside both limits. Example: a 200x100
                  // image in 300x300 gives scaleW 1.5 and scaleH 3, so the scale is 1.5 and the
                  // result is 300x150.
                  double scale = Math.min(scaleW, scaleH);
                  
                  // Adding 0.5 before the int cast rounds to the nearest pixel.
                  widthMeasureSize = (int) (intrinsicWidth * scale + 0.5) + widthPadding;
                  heightMeasureSize = (int) (intrinsicHeight * scale + 0.5) + heightPadding;
                  widthMeasureMode  = MeasureSpec.EXACTLY;
                  heightMeasureMode = MeasureSpec.EXACTLY;
                  
                  super.onMeasure( MeasureSpec.makeMeasureSpec(widthMeasureSize, widthMeasureMode),
                                   MeasureSpec.makeMeasureSpec(heightMeasureSize, heightMeasureMode) );
               }
               else
                  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (this.matchWidth)
            {
               double intrinsicWidth  = drawable.getIntrinsicWidth();
               
               if (intrinsicWidth > 0)
               {
                  // The height follows the width at the drawable's aspect ratio. Example:
                  // available width 300 with a 200x100 drawable gives a height of 150.
                  availableHeight = availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth;
                  
                  heightMeasureSize = (int) (availableHeight + 0.5) + heightPadding;
                  heightMeasureMode = MeasureSpec.EXACTLY;
                  
                  // The incoming width spec is passed on unchanged; only the height is forced.
                  super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightMeasureSize, heightMeasureMode));
               }
               else
                  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (this.matchHeight)
            {
               double intrinsicHeight  = drawable.getIntrinsicHeight();
               
               if (intrinsicHeight > 0)
               {
                  availableWidth = availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight; 
                  
                  widthMeasureSize = (int) (availableWidth + 0.5) + widthPadding;
                  widthMeasureMode = MeasureSpec.EXACTLY;
                  
                  // The incoming height spec is passed on unchanged; only the width is forced.
                  super.onMeasure(MeasureSpec.makeMeasureSpec(widthMeasureSize, widthMeasureMode), heightMeasureSpec);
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
