/*
 * Splits a source bitmap into a 3 by 3 grid and redraws it at any size, keeping the four corners
 * at their source size while the edges and centre are stretched or tiled. The constructor checks
 * the margin rectangle, works out each cell's size and cuts the nine parts; get lays out target
 * rectangles for the requested size and draws every part, using repeatPart when tiling. get clears
 * the parts after drawing, so each instance produces one real image and later calls return a blank
 * bitmap.
 */
package com.garsavex.solitaire.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class FlexibleBitmap {

    private Bitmap[] parts;
    private Dimension[] measures;
    /**
     * Holds x coordinates of the inner column boundaries in left and right and y coordinates of
     * the inner row boundaries in top and bottom, not widths.
     */
    private Rect margin;
    private boolean stretch;
    private int sourceWidth;
    private int sourceHeight;

    public FlexibleBitmap(Bitmap source, Rect margin, boolean stretchPart) {
        sourceWidth = source.getWidth();
        sourceHeight = source.getHeight();
        this.margin = margin;
        stretch = stretchPart;

        // Requires 0 ≤ left ≤ right ≤ width and 0 ≤ top ≤ bottom ≤ height; otherwise construction
        // stops with parts left null, and get then returns a transparent bitmap.
        if (margin.left < 0 || margin.left > margin.right) {
            return;
        }
        if (margin.right > sourceWidth) {
            return;
        }
        if (margin.top < 0 || margin.top > margin.bottom) {
            return;
        }
        if (margin.bottom > sourceHeight) {
            return;
        }

        // dimension
        measures = new Dimension[9];
        // Cell i sits in column i%3 and row i/3, e.g. i = 5 is the right middle cell. A 100 px
        // wide source with left 20 and right 80 gives column widths 20, 60 and 20.
        for (int i = 0; i < 9; i++) {
            int width = 0;
            int height = 0;
            // width
            int column = i%3;
            if (column == 0) {
                width = margin.left;
            } else if (column == 1) {
                width = margin.right - margin.left;
            } else if (column == 2) {
                width = sourceWidth - margin.right;
            }
            // height
            int row = i/3;
            if (row == 0) {
                height = margin.top;
            } else if (row == 1) {
                height = margin.bottom - margin.top;
            } else if (row == 2) {
                height = sourceHeight - margin.bottom;
            }
            // push
            measures[i] = new Dimension(width, height);
        }

        // parts creation
        this.parts = new Bitmap[9];
        for (int i = 0; i < 9; i++) {
            // left
            int x = 0;
            int column = i%3;
            if (column == 0) {
                x = 0;
            } else if (column == 1) {
                x = margin.left;
            } else if (column == 2) {
                x = margin.right;
            }
            // top
            int y = 0;
            int row = i/3;
            if (row == 0) {
                y = 0;
            } else if (row == 1) {
                y = margin.top;
            } else if (row == 2) {
                y = margin.bottom;
            }
            // dimension
            Dimension dim = measures[i];
            // creating part
            this.parts[i] = Bitmap.createBitmap(source, x, y, dim.width, dim.height);
        }
    }

    /**
     * Corner columns keep their source width and the middle column takes the rest: with margins 20
     * and 80 on a 100 px source and finalWidth 300, the columns span 0–20, 20–280 and 280–300;
     * rows are computed the same way.
     */
    public Bitmap get(int finalWidth, int finalHeight) {
        // error
        if (parts == null) {
           return Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
        }
        // corps de la méthode
        Bitmap res = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(res);
        for (int i = 0; i < 9; i++) {
            Rect rect = new Rect(0, 0, 0, 0);
            // position x
            int column = i%3;
            if (column == 0) {
                rect.left = 0;
                rect.right = margin.left;
            } else if (column == 1) {
                rect.left = margin.left;
                rect.right = finalWidth - (sourceWidth - margin.right);
            } else if (column == 2) {
                rect.left = finalWidth - (sourceWidth - margin.right);
                rect.right = finalWidth;
            }
            // position y
            int row = i/3;
            if (row == 0) {
                rect.top = 0;
                rect.bottom = margin.top;
            } else if (row == 1) {
                rect.top = margin.top;
                rect.bottom = finalHeight - (sourceHeight - margin.bottom);
            } else if (row == 2) {
                rect.top = finalHeight - (sourceHeight - margin.bottom);
                rect.bottom = finalHeight;
            }

            // Stretching scales the whole part into its rectangle; tiling repeats it at native
            // size, and since corner rectangles match their part's size they draw once either way.
            if (stretch) {
                canvas.drawBitmap(parts[i], null, rect, null);
            } else {
                this.repeatPart(i, rect, canvas);
            }
        }

        // Dropping the parts lets their memory be reclaimed, so this instance cannot render again.
        parts = null;
        return res;
    }

    /**
     * Walks the rectangle column by column, counting down the remaining tiles as fractions in
     * repeatX and repeatY. Whole tiles are drawn at native size; the last partial tile is drawn
     * with a null source rectangle, so the full tile is squeezed into the smaller area instead of
     * cropped. A 50 px width with 20 px tiles gives 2.5: tiles at 0 and 20, then the whole tile
     * scaled into 10 px at 40.
     */
    private void repeatPart(int i, Rect rect, Canvas canvas) {
        Bitmap bmp = parts[i];
        int tileWidth = bmp.getWidth();
        int tileHeight = bmp.getHeight();

        int currentX = 0;
        float repeatX = (float)rect.width()/tileWidth;
        float repeatY = (float)rect.height()/tileHeight;
        while (repeatX > 0) {
            int currentY = 0;
            while (repeatY > 0) {
                float width = tileWidth;
                float height = tileHeight;
                if (repeatX < 1) {
                    width = tileWidth*repeatX;
                }
                if (repeatY < 1) {
                    height = tileHeight*repeatY;
                }
                if (repeatX < 1 || repeatY < 1) {
                    int x = rect.left + currentX*tileWidth;
                    int y = rect.top + currentY*tileHeight;
                    Paint paint = new Paint();
                    paint.setAlpha(40);
                    if(i!=4){
                        canvas.drawBitmap(bmp, null, new Rect(x, y, (int) Math.ceil(x + width), (int) Math.ceil(y + height)), null);
                    }else{
                        canvas.drawBitmap(bmp, null, new Rect(x, y, (int) Math.ceil(x + width), (int) Math.ceil(y + height)), null);
                    }


                } else {
                    if(i!=4){
                        canvas.drawBitmap(bmp,  rect.left + currentX*tileWidth, rect.top + currentY*tileHeight, null);
                    }else{
                        canvas.drawBitmap(bmp,  rect.left + currentX*tileWidth, rect.top + currentY*tileHeight, null);
                    }

                }

                repeatY -= 1;
                currentY++;
            }
            repeatX -= 1;
            currentX++;
            // Resets the row count for the next column, since the inner loop has counted it down
            // below zero.
            repeatY = (float)rect.height()/bmp.getHeight();
        }
    }

    private class Dimension {
        public int width;
        public int height;

        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
