// Stand-in for haibison.android.lockpattern.LockPatternActivity (android-lockpattern library, not
// served): a pattern screen on a 3x3 grid of cells, drawn by touch. ACTION_CREATE_PATTERN asks for
// a pattern of at least four cells twice; when both match it returns RESULT_OK with the pattern
// (SHA-1 of the cell sequence) in EXTRA_PATTERN, saving it first when auto-save is on.
// ACTION_COMPARE_PATTERN compares a drawn pattern with EXTRA_PATTERN, or else with the saved one;
// a match returns RESULT_OK, and five misses return RESULT_FAILED; both carry EXTRA_RETRY_COUNT.
// The layout is built in code: a RelativeLayout with the info text (id
// R.id.alp_42447968_textview_info of this package, made by aapt from the app's resources) above
// the grid.
package haibison.android.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import haibison.android.lockpattern.utils.AlpSettings;

/**
 * Takes each drawing as soon as the finger lifts, with no button bar: in create mode a first
 * drawing of four or more cells is held for confirmation and a matching second one finishes with
 * the result at once, whereas the library waits for its Continue and Confirm buttons before moving
 * on, and there is no Cancel button here either.
 */
public class LockPatternActivity extends Activity {

    public static final String ACTION_CREATE_PATTERN = "haibison.android.lockpattern.create_pattern";
    public static final String ACTION_COMPARE_PATTERN = "haibison.android.lockpattern.compare_pattern";
    public static final String EXTRA_PATTERN = "haibison.android.lockpattern.pattern";
    public static final String EXTRA_RETRY_COUNT = "haibison.android.lockpattern.retry_count";
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

    private static final int MIN_CELLS = 4;
    private static final int MAX_RETRIES = 5;

    private TextView info;
    private char[] firstPattern;
    private int retryCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout root = new RelativeLayout(this);
        info = new TextView(this);
        info.setId(R.id.alp_42447968_textview_info);
        info.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        infoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        root.addView(info, infoParams);

        PatternView grid = new PatternView(this, AlpSettings.Display.isStealthMode(this));
        RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        gridParams.addRule(RelativeLayout.BELOW, info.getId());
        root.addView(grid, gridParams);
        setContentView(root);

        info.setText(ACTION_CREATE_PATTERN.equals(getIntent().getAction())
                ? "Draw an unlock pattern" : "Draw your unlock pattern");
    }

    /** The SHA-1 (hex) of the cell sequence. */
    static char[] encode(List<Integer> cells) {
        StringBuilder sequence = new StringBuilder();
        for (int cell : cells) {
            sequence.append(cell);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(sequence.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().toCharArray();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Called by the grid when a pattern has been drawn. */
    void onPatternDrawn(List<Integer> cells) {
        if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
            createPattern(cells);
        } else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
            comparePattern(cells);
        }
    }

    private void createPattern(List<Integer> cells) {
        if (cells.size() < MIN_CELLS) {
            info.setText("Connect at least " + MIN_CELLS + " dots, try again");
            return;
        }
        char[] pattern = encode(cells);
        if (firstPattern == null) {
            firstPattern = pattern;
            info.setText("Draw the pattern again to confirm");
            return;
        }
        if (!Arrays.equals(firstPattern, pattern)) {
            firstPattern = null;
            info.setText("The patterns differ, draw an unlock pattern");
            return;
        }
        if (AlpSettings.Security.isAutoSavePattern(this)) {
            AlpSettings.Security.setPattern(this, pattern);
        }
        Intent result = new Intent();
        result.putExtra(EXTRA_PATTERN, pattern);
        setResult(RESULT_OK, result);
        finish();
    }

    private void comparePattern(List<Integer> cells) {
        char[] expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
        if (expected == null) {
            expected = AlpSettings.Security.getPattern(this);
        }
        Intent result = new Intent();
        if (expected != null && Arrays.equals(expected, encode(cells))) {
            result.putExtra(EXTRA_RETRY_COUNT, retryCount);
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        retryCount++;
        if (retryCount >= MAX_RETRIES) {
            result.putExtra(EXTRA_RETRY_COUNT, retryCount);
            setResult(RESULT_FAILED, result);
            finish();
            return;
        }
        info.setText("Wrong pattern, try again");
    }

    /** The 3x3 grid: touches join the cells they pass over; lifting the finger ends the pattern. */
    static final class PatternView extends View {

        private final boolean stealthMode;
        private final List<Integer> cells = new ArrayList<Integer>();
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PatternView(Context context, boolean stealthMode) {
            super(context);
            this.stealthMode = stealthMode;
            dotPaint.setColor(Color.GRAY);
            pathPaint.setColor(Color.BLUE);
            pathPaint.setStrokeWidth(8f);
        }

        private float cellSize() {
            return Math.min(getWidth(), getHeight()) / 3f;
        }

        /** The cell (0..8, row by row) under the point, or -1 when it is not near a cell's centre. */
        int cellAt(float x, float y) {
            float size = cellSize();
            if (size <= 0) {
                return -1;
            }
            int column = (int) (x / size);
            int row = (int) (y / size);
            if (column < 0 || column > 2 || row < 0 || row > 2) {
                return -1;
            }
            float dx = x - (column + 0.5f) * size;
            float dy = y - (row + 0.5f) * size;
            return dx * dx + dy * dy <= (size * 0.4f) * (size * 0.4f) ? row * 3 + column : -1;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    cells.clear();
                    // fall through
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        addCell(cellAt(event.getHistoricalX(i), event.getHistoricalY(i)));
                    }
                    addCell(cellAt(event.getX(), event.getY()));
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    addCell(cellAt(event.getX(), event.getY()));
                    List<Integer> drawn = new ArrayList<Integer>(cells);
                    cells.clear();
                    invalidate();
                    if (!drawn.isEmpty()) {
                        ((LockPatternActivity) getContext()).onPatternDrawn(drawn);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    cells.clear();
                    invalidate();
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        private void addCell(int cell) {
            if (cell >= 0 && !cells.contains(cell)) {
                cells.add(cell);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float size = cellSize();
            for (int cell = 0; cell < 9; cell++) {
                canvas.drawCircle((cell % 3 + 0.5f) * size, (cell / 3 + 0.5f) * size, size * 0.08f, dotPaint);
            }
            if (stealthMode) {
                return;
            }
            for (int i = 1; i < cells.size(); i++) {
                int from = cells.get(i - 1);
                int to = cells.get(i);
                canvas.drawLine((from % 3 + 0.5f) * size, (from / 3 + 0.5f) * size,
                        (to % 3 + 0.5f) * size, (to / 3 + 0.5f) * size, pathPaint);
            }
        }
    }
}
