/*
 * Server addresses and storage paths kept as public static fields. None is final, so any code can
 * reassign them.
 */
package com.taldario.hiup.util;

public final class URLs {
    public static String getMyInfo = "http://server.example/~app/V2/getMyInfo.php";
    /*Servidor*/
    public static String SITE = "http://www.company.example";
    /**
     * Ends with a slash so callers append a script name, for example SERVER + "searchAmigos.php".
     */
    public static String SERVER = "http://server.example/~app/V2/";
    public static String SERVER1 = "http://server.example/~app/";
    /*Diretórios */
    public static String DEFAULT_PATH = "/sdcard/.Hiup/";
    public static String PROFILE_PICTURES_PATH = "/sdcard/.Hiup/ProfilesPictures/";
    public static String MIDIAS_PATH = "/sdcard/Hiup/Midia/";
    public static String ROOT_PATH = "/sdcard/Hiup/";
    public static String Wallpaper_PATH = "/data/data/com.taldario.hiup/WallPapers/";


}
