/*
 * Static fields holding mutable state shared process-wide.
 */
package com.taldario.hiup.util;

public final class ActivityAtual {
    public static boolean Activity;
    public static boolean Atualiza = false;
    public static String num;
}
