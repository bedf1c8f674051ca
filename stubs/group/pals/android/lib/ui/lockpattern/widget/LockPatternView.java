/*
 * Stand-in for the lock pattern library's LockPatternView, which no registry serves here: a 3x3
 * grid of cells that follows touch and reports the pattern drawn to its listener.
 */
package group.pals.android.lib.ui.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends View {

	public static class Cell {
		final int row;
		final int column;

		Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}
	}

	/**
	 * Only two modes here; the real view also has Animate.
	 */
	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private final Cell[][] cells = new Cell[3][3];
	private final List<Cell> pattern = new ArrayList<Cell>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPatternListener listener;
	private DisplayMode displayMode = DisplayMode.Correct;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				cells[r][c] = new Cell(r, c);
		paint.setStrokeWidth(8);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	public void setDisplayMode(DisplayMode mode) {
		displayMode = mode;
		invalidate();
	}

	/** Empties the view without telling the listener. */
	public void clearPattern() {
		pattern.clear();
		displayMode = DisplayMode.Correct;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			// falls through: the cell under the finger is the first one
		case MotionEvent.ACTION_MOVE:
			// Any point within a cell's third of the view hits that cell; the real view registers
			// a hit only near the dot.
			int column = (int) (event.getX() * 3 / getWidth());
			int row = (int) (event.getY() * 3 / getHeight());
			if (event.getX() < 0 || event.getY() < 0 || row > 2 || column > 2
					|| pattern.contains(cells[row][column]))
				return true;
			if (pattern.isEmpty() && listener != null)
				listener.onPatternStart();
			// Only the cell under the finger is added; the real view also fills in a skipped cell
			// lying between the last cell and the new one, such as 1 between 0 and 2.
			pattern.add(cells[row][column]);
			if (listener != null)
				listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			if (listener != null) {
				if (pattern.isEmpty())
					listener.onPatternCleared();
				else
					listener.onPatternDetected(new ArrayList<Cell>(pattern));
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() / 3f, h = getHeight() / 3f;
		int on = displayMode == DisplayMode.Wrong ? Color.RED : Color.GREEN;
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++) {
				paint.setColor(pattern.contains(cells[r][c]) ? on : Color.GRAY);
				canvas.drawCircle((c + .5f) * w, (r + .5f) * h, Math.min(w, h) / 6, paint);
			}
		paint.setColor(on);
		for (int i = 1; i < pattern.size(); i++) {
			Cell a = pattern.get(i - 1), b = pattern.get(i);
			canvas.drawLine((a.column + .5f) * w, (a.row + .5f) * h, (b.column + .5f) * w, (b.row + .5f) * h, paint);
		}
	}
}
