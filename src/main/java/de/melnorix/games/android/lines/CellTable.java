/*
 * Arranges a square grid of Ball views in a square area and draws grid lines over them. setBalls
 * must run first: it adds the balls as children and sets fieldSize, which the measure, layout and
 * cell size code loop over or divide by. onMeasure picks the smaller offered side and measures
 * each ball to one cell size; onLayout places the balls with the same spacing formula the lines in
 * dispatchDraw follow.
 */
package de.melnorix.games.android.lines;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CellTable extends ViewGroup {
    private static final String LOG_TAG = CellTable.class.getName();

    /**
     * gap inserted to separate cells
     */
    private static final int GAP = 3;
    /**
     * margin around grid
     */
    public static final int MARGIN = GAP - 1;
    /**
     * paint - for grid lines
     */
    private Paint paint;

    /**
     * cell width and height
     */
    private int cellHeight;
    /**
     * Set only in onLayout from the actual bounds, so both stay 0 until the first layout with
     * changed bounds.
     */
    private int cellWidth;

    /**
     * size of the field along first dimension
     */
    private int fieldSize;

    /**
     * frames that hold the balls
     */
    private View frames[][];



    private CellTable(Context context) {
        super(context);
        setupPaint(context);
    }

    public CellTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaint(context);
    }

    private void setupPaint(Context context) {
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.foreground));
        paint.setStrokeWidth(GAP);
    }

    public CellTable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupPaint(context);
    }

    /**
     * balls must be at least fieldSize by fieldSize, fieldSize being the outer array length; all
     * cells share one MATCH_PARENT params object, so the exact spec from onMeasure fixes their
     * size.
     */
    public void setBalls(Ball balls[][]) {
        fieldSize = balls.length;
        // intantiate frames with same dimensions
        frames = new View[fieldSize][fieldSize];
        // layout differs not at all
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        );

        for(int i =0;i<fieldSize;i++) {
            for(int j =0;j<fieldSize;j++) {
                final Ball ball = balls[i][j];
                ball.setLayoutParams(lp);
                addView(ball);
                frames[i][j] = ball;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(LOG_TAG,"field:  requested width:"+View.MeasureSpec.toString(widthMeasureSpec)
                + " height:"+View.MeasureSpec.toString(heightMeasureSpec));

        // extractCandidateSize keeps the smaller value in either spec mode, so both specs shrink
        // this start value to the smaller side; example: exact width 480 and at-most height 700
        // give a 480 square.
        int measuredSize = Integer.MAX_VALUE;
        measuredSize = extractCandidateSize(widthMeasureSpec, measuredSize);
        measuredSize = extractCandidateSize(heightMeasureSpec, measuredSize);

        // if no maximal size found -> revert to default
        if (measuredSize < Integer.MAX_VALUE && measuredSize > 0) {
            Log.d(LOG_TAG, "field: setting  size:" + measuredSize);
            setMeasuredDimension(measuredSize, measuredSize);
        } else {
            // Reached when the chosen size is 0, as with an unspecified spec of size 0; the
            // default View sizing then applies.
            Log.d(LOG_TAG, "field:  fallback to default");
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        Log.d(LOG_TAG,"selected dimenstions "+getMeasuredWidth()+":"+getMeasuredHeight());

        // compute child measured specification
        int childMeasureSpec = View.MeasureSpec.makeMeasureSpec(computeCellSize(measuredSize), View.MeasureSpec.EXACTLY);
        Log.d(LOG_TAG,"child size:"+View.MeasureSpec.toString(childMeasureSpec));

        // process child views

        for(int i = 0;i<fieldSize;i++) {
            for(int j = 0;j<fieldSize;j++) {
                // perform measure on every child
                View child = frames[i][j];
                measureChild(child,childMeasureSpec,childMeasureSpec);
            }
        }
    }

    /**
     * compute single cell size from overall table size
     * @param overallSize size of table including margins and gaps
     * @return size of single cell
     */
    private int computeCellSize(int overallSize) {
        // Subtracts one GAP before, between and after the cells plus 4 pixels per cell, then
        // divides evenly; with fieldSize 9 and 300 pixels: (300 - 30 - 36) / 9 = 26, the remainder
        // dropped by integer division.
        return (overallSize-(fieldSize+1)*GAP - 4*fieldSize)/fieldSize;
    }

    /**
     * extracts candidate size from measured specification using provides minimal size
     * @param specSize measure specification
     * @param measuredSize currently determined measured size
     * @return measured size based on specs
     */
    private int extractCandidateSize(int specSize, int measuredSize) {
        int candidateSize = View.MeasureSpec.getSize(specSize);
        if (View.MeasureSpec.getMode(specSize) == View.MeasureSpec.EXACTLY) {
            candidateSize = candidateSize < measuredSize ? candidateSize : measuredSize;
        } else {
            candidateSize = candidateSize >= measuredSize ? measuredSize : candidateSize;
        }
        return candidateSize;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d(LOG_TAG,"layouting cells,  changed: "+changed + " l:"+l+ " r:"+r+" t: "+t+" b:"+b);


        // Cell sizes and positions are recomputed only when the bounds changed; otherwise children
        // keep their last layout.
        if(changed) {
            int mySize = r-l;
            cellWidth = computeCellSize(mySize);
            mySize = b-t;
            cellHeight = computeCellSize(mySize);

            Log.d(LOG_TAG,"computed cell sizes:"+cellWidth+"x"+cellHeight);

            for(int i = 0;i<fieldSize;i++) {
                // Each earlier row takes its height plus 4 pixels, each row adds one GAP and the
                // grid is offset by MARGIN; with cellHeight 26, row 0 starts at 5 and row 1 at 30
                // + 6 + 2 = 38.
                int childTop = (cellHeight+4)*i+(i+1)*GAP + MARGIN;
                for(int j = 0;j<fieldSize;j++) {
                    int childLeft = (cellWidth+4)*j + (j+1)*GAP + MARGIN;
                    frames[i][j].layout(childLeft, childTop, childLeft + cellWidth, childTop + cellHeight);
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Lines are drawn after the children so they lie on top of the balls.
        super.dispatchDraw(canvas);

        float width = (float)((cellWidth+GAP+4)*fieldSize+GAP/2d);

        //  draw horizontal lines
        for(int i =0;i<10;i++)
        {
            final float y =(float)((cellHeight+GAP+4)*i+GAP/2d);
            canvas.drawLine(0,y,width,y,paint);
        }

        float height = (float)((cellHeight+GAP+4)*fieldSize+GAP/2d);

        // draw vertical lines
        for(int i =0;i<10;i++)
        {
            final float x =(float)((cellWidth+GAP+4)*i+GAP/2d);
            canvas.drawLine(x,0,x, height,paint);
        }
    }


    public int getCellHeight() {
        return cellHeight;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    @Override
    public void invalidate() {
        // Overridden only to log each invalidation before the normal one.
        Log.d(LOG_TAG, "cell table invalidates");
        super.invalidate();
    }
}
