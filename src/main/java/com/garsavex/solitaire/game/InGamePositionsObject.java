/*
 * Records where the foundation piles, the two heap spots and the seven tableau columns sit on
 * screen, read once from a laid-out view tree, and turns a drop coordinate into a game destination
 * and back into a point. The constructor looks each spot up by resource name, taking x from its
 * on-screen location and y from its top summed up to the enclosing DragLayer.
 * getIntDestinationForXY tests hit boxes in a fixed order, getPointForInt maps a destination to
 * its stored point, and getPointDestination chains the two. The setters replace whole arrays
 * without checks.
 */
package com.garsavex.solitaire.game;

import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garsavex.solitaire.game.dragndrop.DragLayer;
import com.garsavex.solitaire.options.Options;
import com.garsavex.solitaire.utils.Tools;

public class InGamePositionsObject {

    private Point[] stackPoints;
    private Point[] heapPoints;
    private Point[] boardPoints;
    /**
     * Bottom edge of the content view in its parent's coordinates; board column hit areas reach
     * down to it.
     */
    private int yEndLayer;

    public InGamePositionsObject(ViewGroup content) {
        // With a null layout every point array stays null, so the lookups below need a layout to
        // have been passed in.
        if (content == null) {
            return;
        }

        stackPoints = new Point[4];
        for (int i = 0; i < 4; i++) {
            String name = "column_stack_" + (i + 1);
            RelativeLayout column = (RelativeLayout)content.findViewById(Tools.getResId(content.getContext(), name, "id"));
            // A spot whose view is not found leaves its array entry null.
            if (column != null) {
                int[] location = new int[2];
                column.getLocationOnScreen(location);
                stackPoints[i] = new Point(location[0], getRelativeTop(column));
            }
        }

        heapPoints = new Point[2];
        for (int i = 0; i < 2; i++) {
            // Index 0 holds the visible heap and index 1 the deck, matching getPointForInt.
            String name = "heap_" + (i == 0 ? "visible" : "deck");
            RelativeLayout column = (RelativeLayout)content.findViewById(Tools.getResId(content.getContext(), name, "id"));
            if (column != null) {
                int[] location = new int[2];
                column.getLocationOnScreen(location);
                heapPoints[i] = new Point(location[0], getRelativeTop(column));
            }
        }

        boardPoints = new Point[7];
        for (int i = 0; i < 7; i++) {
            String name = "column_board_" + (i + 1);
            RelativeLayout column = (RelativeLayout)content.findViewById(Tools.getResId(content.getContext(), name, "id"));
            if (column != null) {
                int[] location = new int[2];
                column.getLocationOnScreen(location);
                // When Options.isRightHandedEnabled() is true, column_board_N lands at index N-1;
                // otherwise the order is mirrored, e.g. column_board_1 goes to index 6 and
                // column_board_7 to index 0.
                if (Options.isRightHandedEnabled()) {
                    boardPoints[i] = new Point(location[0], getRelativeTop(column));
                } else {
                    boardPoints[6 - i] = new Point(location[0], getRelativeTop(column));
                }
            }
        }

        yEndLayer = (int)content.getY() + content.getHeight();
    }

    public Point[] getStackPoints() {
        // Logging reads all four entries, so every stack point must have been found.
        Log.d("stackPoints", stackPoints[0].x + "/" + stackPoints[0].y + "," + stackPoints[1].x + "/" + stackPoints[1].y + ","
                + stackPoints[2].x + "/" + stackPoints[2].y + "," + stackPoints[3].x + "/" + stackPoints[3].y);
        return stackPoints;
    }

    public void setStackPoints(Point[] stackPoints) {
        this.stackPoints = stackPoints;
    }

    public Point[] getHeapPoints() {
        Log.d("heapPoints", heapPoints[0].x + "/" + heapPoints[0].y + "," + heapPoints[1].x + "/" + heapPoints[1].y);
        return heapPoints;
    }

    public void setHeapPoints(Point[] heapPoints) {
        this.heapPoints = heapPoints;
    }

    public Point[] getBoardPoints() {
        return boardPoints;
    }

    public void setBoardPoints(Point[] boardPoints) {
        this.boardPoints = boardPoints;
    }

    // Gets Y of {@param v} relative to parenting {@code DragLayer}
    private int getRelativeTop(View v) {
        // Recurses up the parent chain adding each top, stopping at a DragLayer or the root view;
        // e.g. a column with top 20 inside a container with top 30 whose parent is the DragLayer
        // gives 50.
        if (v.getParent() instanceof DragLayer || v.getParent() == v.getRootView()) {
            return v.getTop();
        }

        return v.getTop() + getRelativeTop((View)v.getParent());
    }

    // returns -1 if (x, y) is not inside any spot
    // returns the destination of the card if it's in a heap spot or stack spot
    // returns 7 + the index of the destination board column (0 is the leftmost one) if it's in a board column
    public int getIntDestinationForXY(float x, float y, Point runnerBounds) {
        // Stack boxes are checked first, then board columns, then heaps, and the first hit wins;
        // bounds are strict, so a point exactly on an edge misses. runnerBounds.x and .y act as
        // width and height, e.g. stack point (100, 50) with bounds (80, 120) accepts (150, 100)
        // and returns Action.STACK1.
        for (int i = 0; i < 4; i++) {
            if (x < (stackPoints[i].x + runnerBounds.x) && x > stackPoints[i].x && y < (stackPoints[i].y + runnerBounds.y) && y > stackPoints[i].y) {
                return i + Action.STACK1;
            }
        }
        for (int i = 0; i < 7; i++) {
            // A board column accepts any y from its top down to yEndLayer, not just one card
            // height, so drops onto long piles still hit the column.
            if (x < (boardPoints[i].x + runnerBounds.x) && x > boardPoints[i].x && y < yEndLayer && y > boardPoints[i].y) {
                return i + Action.COLUMN1;
            }
        }
        // The visible heap at index 0 yields 1 and the deck at index 1 yields 0.
        for (int i = 0; i < 2; i++) {
            if (x < (heapPoints[i].x + runnerBounds.x) && x > heapPoints[i].x && y < (heapPoints[i].y + runnerBounds.y) && y > heapPoints[i].y) {
                return 1 - i; // inverted because in the case of heap destination we actually want the other heap
            }
        }
        return -1;
    }

    // Returns a destination point for a given pair of (x, y) coordinates
    public Point getPointDestination(float x, float y, Point runnerBounds) {
        int index = getIntDestinationForXY(x, y, runnerBounds);
        // -1 means no spot was hit, reported as null.
        if (index != -1) {
            return getPointForInt(index);
        }
        return null;
    }

    // Returns a point in the layout from a given integer for a destination (in the application logic)
    public Point getPointForInt(int destination) {
        switch (destination) {
            // HEAP maps to the deck spot at index 1 and VISIBLE_HEAP to index 0; any value not
            // listed yields null.
            case Action.HEAP: return heapPoints[1];
            case Action.VISIBLE_HEAP: return heapPoints[0];

            case Action.STACK1: return stackPoints[0];
            case Action.STACK2: return stackPoints[1];
            case Action.STACK3: return stackPoints[2];
            case Action.STACK4: return stackPoints[3];

            case Action.COLUMN1: return boardPoints[0];
            case Action.COLUMN2: return boardPoints[1];
            case Action.COLUMN3: return boardPoints[2];
            case Action.COLUMN4: return boardPoints[3];
            case Action.COLUMN5: return boardPoints[4];
            case Action.COLUMN6: return boardPoints[5];
            case Action.COLUMN7: return boardPoints[6];
        }
        return null;
    }

    public int getYEndLayer() {
        return yEndLayer;
    }

    public boolean isABoardPoint(Point p) {
        // True when p's x equals any column's x and p lies at or below the first column's top,
        // which also accepts points of cards placed lower in a column.
        return (p.x == getBoardPoints()[0].x || p.x == getBoardPoints()[1].x ||
                p.x == getBoardPoints()[2].x || p.x == getBoardPoints()[3].x ||
                p.x == getBoardPoints()[4].x || p.x == getBoardPoints()[5].x ||
                p.x == getBoardPoints()[6].x) &&
                p.y >= getBoardPoints()[0].y;
    }

    public boolean isAStackPoint(Point p) {
        // x must match a stack column and y must equal the top of the first or the fourth stack
        // point.
        return (p.x == getStackPoints()[0].x || p.x == getStackPoints()[1].x ||
                p.x == getStackPoints()[2].x || p.x == getStackPoints()[3].x) &&
                (p.y == getStackPoints()[0].y || p.y == getStackPoints()[3].y);
    }
}
