package vn.garritia.sdk.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import vn.garritia.sdk.R;

public class MaxHeightLinearLayout extends LinearLayout {
  private int maxHeight = -1;

  public MaxHeightLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightLinearLayout);
    maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightLinearLayout_maxHeight, -1);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // A maxHeight of 0 or less, including the default -1, means no cap.
    if (maxHeight > 0) {
      int maxSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
      // The height becomes AT_MOST the smaller of the parent size and the cap. For example, parent
      // 800 px and cap 500 px gives at most 500 px. A parent that gives no size (UNSPECIFIED, as a
      // scrolling parent does) leaves the cap alone.
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(
          MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? maxHeight
              : Math.min(MeasureSpec.getSize(heightMeasureSpec), maxHeight),
          MeasureSpec.getMode(maxSpec)
      );
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
