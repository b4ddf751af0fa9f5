package es.zensavia.transport.util.a;

/*
 * Sustituto del decodificador de cadenas ocultas: no decodifica nada y
 * devuelve, sin cambios, la cadena que recibe.
 */
final class m {

    /**
     * Returns its argument unchanged; a null input yields null.
     */
    static String n(String s) {
        return s;
    }
}
