package es.zensavia.transport.util.a;

/*
 * Sustituto del decodificador de cadenas ocultas: no decodifica nada y
 * devuelve, sin cambios, la cadena que recibe.
 */
final class gy {

    /**
     * Identity function: the result is the argument itself, including null.
     */
    static String x(String s) {
        return s;
    }
}
