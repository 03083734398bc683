// Stand-in for DecoView (a chart view, not served): it draws each series as a ring whose arc
// shows the series' position in its range, and runs its events after their delay.
package com.hookedonplay.decoviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {

    private final List<SeriesItem> series = new ArrayList<>();
    private final List<Float> positions = new ArrayList<>();
    private final List<Boolean> visible = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public int addSeries(SeriesItem item) {
        series.add(item);
        positions.add(item.getInitialValue());
        visible.add(item.getInitialVisibility());
        invalidate();
        return series.size() - 1;
    }

    public void addEvent(final DecoEvent event) {
        // Each event takes effect at once when its delay passes and its duration is never read,
        // while DecoView animates a move over it.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < series.size(); i++) {
                    if (event.getIndex() == -1 || event.getIndex() == i) {
                        if (event.getEventType() == DecoEvent.EventType.EVENT_SHOW) {
                            visible.set(i, true);
                        } else {
                            positions.set(i, event.getEndPosition());
                        }
                    }
                }
                invalidate();
            }
        }, event.getDelay());
    }

    /** The position of a series in its range. */
    public float getPosition(int index) {
        return positions.get(index);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < series.size(); i++) {
            SeriesItem item = series.get(i);
            if (!visible.get(i)) {
                continue;
            }
            float inset = item.getLineWidth() / 2;
            bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
            paint.setColor(item.getColor());
            paint.setStrokeWidth(item.getLineWidth());
            float range = item.getMaxValue() - item.getMinValue();
            float sweep = range <= 0 ? 0 : 360f * (positions.get(i) - item.getMinValue()) / range;
            canvas.drawArc(bounds, -90f, sweep, false, paint);
        }
    }
}
