/*
 * Grid view that measures tall enough to show all of its rows when its height is wrap_content.
 */
package com.example.fourdliveresults.functions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class GridViewDrawDate extends GridView {

    public GridViewDrawDate(Context context) {
        super(context);
    }

    public GridViewDrawDate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewDrawDate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With wrap_content, let the grid take the full height of all its rows
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // MeasureSpec keeps its mode in the top two bits, so the size is shifted right by two
            // to fit in the low 30 bits.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
