/*
 * Static fields hold group data as process-wide state. Latitude and Longitude are boxed Doubles,
 * so they are null until set.
 */
package com.taldario.hiup.util;

import java.util.ArrayList;

public final class ParametrosGrupo {
/*Dados que serão enviados personalizados*/
    public static String Nome;
    public static String geolocation;
    public static Double Latitude;
    public static Double Longitude;
    public static ArrayList<String> Integrantes;
    public static String caminhoImagem;
}
