/*
 * Static fields hold image-picking, theme colour and recipient values as process-wide mutable
 * state. All are null or zero until assigned, except Fragment.
 */
package com.taldario.hiup.util;

import android.widget.ImageView;

import java.util.ArrayList;

public final class Parametros {
    public static ImageView imageView;
    public static int REQ_CODE_PICK_IMAGE;
    public static String TEMP_PHOTO_FILE;
    public static ArrayList<String> enviarPara;
    public static String image;
    public static int theme;
    public static int colorPrimary;
    public static int colorPrimaryDark;
    public static String Fragment = "";
    public static String image_grupo;
}
