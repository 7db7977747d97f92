/*
 * Splits its padded area into equal cells and turns each child's cell position into pixels.
 * onMeasure works out the cell size, has each child's LayoutParams.setup compute that child's
 * exact size and position, and measures the child at that size. onLayout then places children at
 * the positions setup stored, so it relies on a measure pass having run first. The helper methods
 * convert between cells, rectangles and points, test whether cells overlap, and find free room;
 * Folder children are skipped when checking for occupied cells and are drawn through
 * FolderAnimator.
 */
package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * One home page: a grid of Launcher.NUMBER_CELLS_X by NUMBER_CELLS_Y cells that share its size.
 * Each child stands on the cells its LayoutParams name.
 */
public class CellLayout extends ViewGroup {

    /**
     * Pixel size of one cell, set on each measure pass; it is 0 until the first one.
     */
    private int mCellWidth;
    private int mCellHeight;

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAlwaysDrawnWithCacheEnabled(false);
    }

    int getCountX() {
        return Launcher.NUMBER_CELLS_X;
    }

    int getCountY() {
        return Launcher.NUMBER_CELLS_Y;
    }

    int getCellWidth() {
        return mCellWidth;
    }

    int getCellHeight() {
        return mCellHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // Integer division leaves any remainder unused at the right or bottom: with 4 columns, a
        // width of 481 and no padding gives cells of 120 px and one spare pixel.
        mCellWidth = (width - getPaddingLeft() - getPaddingRight()) / getCountX();
        mCellHeight = (height - getPaddingTop() - getPaddingBottom()) / getCountY();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // setup writes the child's width, height, x and y; onLayout reads x and y, so it only
            // sees positions from the latest measure.
            lp.setup(mCellWidth, mCellHeight, getPaddingLeft(), getPaddingTop());
            child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
        }
        // The spec sizes are taken as they are, whatever the measure mode.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // The l, t, r, b arguments are not used; positions come only from setup.
            child.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
        }
    }

    /**
     * An opening or closing user folder is drawn by its FolderAnimator animation.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // When FolderAnimator reports that it drew the folder, the normal child drawing is
        // skipped.
        if (child instanceof Folder
                && FolderAnimator.drawFolderAnimation(this, canvas, (Folder) child, drawingTime)) {
            return true;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * The rectangle of the cells, in this view's coordinates.
     */
    void cellToRect(int cellX, int cellY, int cellHSpan, int cellVSpan, RectF out) {
        // Margins are ignored here, unlike in setup: cell (1,2) with a 2x1 span, 120x150 cells and
        // no padding gives (120, 300, 360, 450).
        final float x = getPaddingLeft() + cellX * mCellWidth;
        final float y = getPaddingTop() + cellY * mCellHeight;
        out.set(x, y, x + cellHSpan * mCellWidth, y + cellVSpan * mCellHeight);
    }

    /**
     * The cell under a point of this view, kept inside the grid.
     */
    void pointToCell(int x, int y, int[] result) {
        // Dividing by max(size, 1) avoids a division by zero before the first measure, and
        // clamping maps points in the padding or past the grid to the edge cells.
        result[0] = Math.max(0, Math.min(getCountX() - 1,
                (x - getPaddingLeft()) / Math.max(mCellWidth, 1)));
        result[1] = Math.max(0, Math.min(getCountY() - 1,
                (y - getPaddingTop()) / Math.max(mCellHeight, 1)));
    }

    /**
     * Whether a child other than the one given covers any of the cells.
     */
    boolean isOccupied(int cellX, int cellY, int spanX, int spanY, View ignore) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Folder children never block cells.
            if (child == ignore || child instanceof Folder) {
                continue;
            }
            // Overlap test on half-open ranges: a one-cell item at column 2 does not collide with
            // one that starts at column 0 and spans 2, because 2 < 0 + 2 is false.
            if (cellX < lp.cellX + lp.cellHSpan && lp.cellX < cellX + spanX
                    && cellY < lp.cellY + lp.cellVSpan && lp.cellY < cellY + spanY) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first free cells of the span, row by row, in out; false when none is free.
     */
    boolean findCellForSpan(int[] out, int spanX, int spanY) {
        // Scans rows from the top and columns from the left, so the first fit found is the
        // topmost, then the leftmost. The loop bounds keep the span inside the grid, and a span
        // larger than the grid returns false without testing any cell.
        for (int y = 0; y + spanY <= getCountY(); y++) {
            for (int x = 0; x + spanX <= getCountX(); x++) {
                if (!isOccupied(x, y, spanX, spanY, null)) {
                    out[0] = x;
                    out[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // A default child sits in one cell at (0,0).
        return new LayoutParams(0, 0, 1, 1);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        /**
         * The cell of the child's top-left corner, and the cells it spans.
         */
        public int cellX;
        public int cellY;
        public int cellHSpan;
        public int cellVSpan;

        /**
         * The child's place in pixels, from setup.
         */
        int x;
        int y;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            cellHSpan = 1;
            cellVSpan = 1;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            cellHSpan = 1;
            cellVSpan = 1;
        }

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            // The MATCH_PARENT sizes are replaced by the pixel sizes that setup computes on the
            // next measure.
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }

        void setup(int cellWidth, int cellHeight, int left, int top) {
            // Margins shrink the child inside its cells and shift it inward: with 120 px cells, a
            // span of 2 and 5 px side margins, the width is 230 and x is left + cellX * 120 + 5.
            width = cellHSpan * cellWidth - leftMargin - rightMargin;
            height = cellVSpan * cellHeight - topMargin - bottomMargin;
            x = left + cellX * cellWidth + leftMargin;
            y = top + cellY * cellHeight + topMargin;
        }
    }
}
