/*
 * Converts between bitmaps and two-level byte grids in which a nonzero cell marks ink and 0 marks
 * background, with the first index as the row and the second as the column. img2Byte thresholds a
 * bitmap, crops it to the bounding box of its ink and passes the result to sizeCompress, which
 * rescales it so its area is near MAX_PIX using the factor from getNearestMulti. writeBytesToPng
 * and writeBytesToBmp go the other way, drawing nonzero cells black and zero cells white and then
 * saving the image.
 */
package cn.welvimex.tech.activity.util;

import android.graphics.Bitmap;

import cn.welvimex.tech.AppConfig;

import java.io.FileOutputStream;

/**
 * Compressor
 *
 * @Description: compress the image
 */
public class Compressor {
    /**
     * tag
     */
    private static final String TAG = Compressor.class.getSimpleName();

    /**
     * 此参数用来控制图片的最终像素点, 为最终像素点的面积(如定为1600,则图片像素点为40*40像素点)
     */
    public static final int MAX_PIX = 12800;

    /**
     * write bytes to png
     *
     * @param data 二维数组
     * @param img  文件
     * @return 字节数组
     */
    public static byte[] writeBytesToPng(byte[][] data, FileOutputStream img) {
        byte[] mpicData = null;
        Bitmap bi;
        int x = data.length;
        int y = data[0].length;
        // Width is the column count and height the row count; data needs at least one row, and
        // every row is read up to data[0].length.
        bi = Bitmap.createBitmap(data[0].length, data.length, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < x; i++) {
            for (int j = 0; j < y; j++) {
                if (data[i][j] != 0)
                    bi.setPixel(j, i, 0xFF000000);
                else
                    bi.setPixel(j, i, 0xFFFFFFFF);
            }
        }

        try {
            if (img != null) {
                bi.compress(Bitmap.CompressFormat.PNG, 90, img);
                // The caller's stream is closed here; with a null stream the file step is skipped
                // and only the byte array is produced, which stays null if anything in this block
                // throws.
                img.close();
            }
            mpicData = FormatTools.getInstance().Bitmap2Bytes(bi);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mpicData;
    }

    /**
     * write bytes to bmp
     *
     * @param data     二维数组
     * @param pathName 文件名称
     */
    public static void writeBytesToBmp(byte[][] data, String pathName) {
        Bitmap bi;
        int x = data.length;
        int y = data[0].length;
        bi = Bitmap.createBitmap(data[0].length, data.length, Bitmap.Config.ARGB_8888);
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] pixels = new int[w * h];
        int index;
        for (int i = 0; i < x; i++) {
            for (int j = 0; j < y; j++) {
                index = i * w + j;
                if (data[i][j] != 0)
                    pixels[index] = 0xFF000000;
                else {
                    // pixels starts as all zeros, so r, g and b begin at 0, and OR with 0xFF makes
                    // each 255, giving opaque white 0xFFFFFFFF.
                    int r = (pixels[index] >> 16) & 0xFF;
                    int g = (pixels[index] >> 8) & 0xFF;
                    int b = pixels[index] & 0xFF;
                    r |= 0xFF;
                    g |= 0xFF;
                    b |= 0xFF;
                    pixels[index] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            }
        }

        bi.setPixels(pixels, 0, w, 0, 0, w, h);
        try {
            PicTools.saveBmp(bi, pathName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * img to byte
     *
     * @param bi bi
     * @return 字节数组
     */
    public static byte[][] img2Byte(Bitmap bi) {

        int width = bi.getWidth();
        int height = bi.getHeight();

        AppConfig.i(TAG, "width=" + width + " height=" + height);

        // 签名区域的边界
        int minx = width;
        int maxx = 0;
        int miny = height;
        int maxy = 0;

        // Opaque white and fully transparent (0) pixels count as background; any other colour
        // becomes ink 1.
        byte[][] imgData = new byte[height][width];
        for (int x = 0; x < height; x++)
            for (int y = 0; y < width; y++) {
                int pixel = bi.getPixel(y, x);     // 注意此处的(y,x) (y ,x)
                if (pixel == 0xffffffff || pixel == 0) {
                    continue;
                }
                imgData[x][y] = 1;
                if (minx > y)
                    minx = y;
                if (miny > x)
                    miny = x;
                if (maxx < y)
                    maxx = y;
                if (maxy < x)
                    maxy = x;
            }
        // 求其签名边框（没有笔迹时为一个空白点）
        if (maxx < minx)
            minx = maxx = miny = maxy = 0;
        // Bounds are inclusive, hence the +1 sizes below. For ink spanning columns 10 to 59 and
        // rows 5 to 24, the crop is 20 rows by 50 columns; a blank image collapses to the single
        // cell (0,0) and gives a 1 by 1 grid.
        int netWidth = (maxx - minx);
        int netHeight = (maxy - miny);
        AppConfig.i(TAG, "net width=" + (maxx - minx) + " net height=" + (maxy - miny));
        AppConfig.i(TAG, "begin (" + minx + "," + miny + ") end (" + maxx + "," + maxy + ")");
        byte[][] newImage = new byte[netHeight + 1][netWidth + 1];
        for (int yy = 0; yy < height; yy++) {
            for (int xx = 0; xx < width; xx++) {
                // Copies only the cells inside the box, shifted so that the top-left corner of the
                // ink lands at [0][0].
                if (yy >= miny && xx >= minx && yy <= maxy && xx <= maxx)
                    newImage[yy - miny][xx - minx] = imgData[yy][xx];
            }
        }
        // 合并画质，压缩到指定的像素点
        return sizeCompress(newImage);
    }

    /**
     * size compress
     *
     * @param old 原字节数组
     * @return 字节数组
     */
    public static byte[][] sizeCompress(byte[][] old) {
        int oldWidth = old[0].length;
        int oldHeight = old.length;
        // The same factor scales both axes, so the aspect ratio is kept. Example: 160 rows by 320
        // columns (area 51200) gives sqrt(12800 / 51200) = 0.5, so the result is 81 rows by 161
        // columns.
        double nKC = getNearestMulti(oldHeight, oldWidth, MAX_PIX);
        int realWidth = (int) (oldWidth * nKC) + 1;
        int realHeight = (int) (oldHeight * nKC) + 1;
        AppConfig.i(TAG, "realHeight=" + realHeight + " realWidth=" + realWidth);
        byte[][] realImgData = new byte[realHeight][realWidth];
        for (int x = 0; x < oldHeight; x++) {
            for (int y = 0; y < oldWidth; y++) {
                if (old[x][y] == 1) {
                    // Each ink cell maps to the floor of its scaled position, so when shrinking,
                    // several cells merge into one; when the factor exceeds 1 the grid grows, but
                    // each ink cell still sets a single cell.
                    int hLocation = (int) (x * nKC);
                    int wLocation = (int) (y * nKC);
                    if (hLocation < realHeight && wLocation < realWidth)
                        realImgData[hLocation][wLocation] = 1;
                }
            }
        }
        return realImgData;

    }

    // 求最接近的常数，和面积

    /**
     * get nearest multi
     *
     * @param multiA   multiA
     * @param multiB   multiB
     * @param MAX_PIXS MAX_PIXS
     * @return 常数面积
     */
    public static double getNearestMulti(int multiA, int multiB, int MAX_PIXS) {
        // 对于给定的面积值，最近的常数
        int realProduct = multiA * multiB;
        // Adding 0.0 forces floating-point division; the square root turns the area ratio into a
        // per-side factor, because scaling both sides by k scales the area by k squared.
        double nKC = (MAX_PIXS + 0.0) / realProduct;
        return Math.sqrt(nKC);
    }
}
