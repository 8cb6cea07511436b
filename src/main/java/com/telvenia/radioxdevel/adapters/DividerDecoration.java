package com.telvenia.radioxdevel.adapters;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reserves spacing pixels under every item and draws a grey line, of the same width, per visible
 * child.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final float spacing;
    private final Paint paint;

    /**
     * Cree un item decoration que dibuja un spacing de 2px entre cada item.
     */
    public DividerDecoration() {
        this(2f);
    }

    /**
     * Cree una decoracion que dibuja un spacing.
     * @param spacing el spacing a aplicar entre items.
     */
    public DividerDecoration(float spacing) {
        this.spacing = spacing;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(spacing);
        paint.setColor(Color.GRAY);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The offset is floored while the stroke keeps the exact width. Spacing 2.5 reserves 2 px
        // and draws a 2.5 px line.
        outRect.set(0, 0, 0, (int) Math.floor(spacing));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // Only attached children are visited. Both line ends share the y value from
        // getDecoratedBottom(child), so each line is horizontal.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            c.drawLine(layoutManager.getDecoratedLeft(child), layoutManager.getDecoratedBottom(child),
                    layoutManager.getDecoratedRight(child), layoutManager.getDecoratedBottom(child), paint);
        }
    }
}
