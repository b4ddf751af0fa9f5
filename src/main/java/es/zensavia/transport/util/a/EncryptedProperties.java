/*
 * Stores string properties in a Properties table with both keys and values passed through a cipher
 * and a Base64 text step, so the table itself holds only encoded text. The constructor builds a
 * secret key from the given bytes and initializes one encrypting and one decrypting Cipher. Every
 * overridden accessor then encrypts the caller's key before touching the parent table and decrypts
 * what comes back. Each cryptographic and Base64 step is reached through a private static wrapper
 * that links a method handle on first use via bootstrap and caches it in a slot of Linkage.cells.
 * Cipher failures surface as IllegalStateException.
 */
package es.zensavia.transport.util.a;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Clase que encapsula un {@link Properties} que protege los datos encriptandolos.
 *
 */

public final class EncryptedProperties extends Properties {

    /**
     * Built once at class initialization through the cell 0 link. The cell 2 link for the decoder
     * on the next field runs after it, and both reuse the bootstrap handle cached in cell 1.
     */
    private static Base64.Encoder encoder = getEncoder();

    private static Base64.Decoder decoder = getDecoder();

    /**
     * Shared by every encrypt call on this instance. A Cipher keeps internal state between calls,
     * which is why encrypt and decrypt are synchronized.
     */
    private Cipher encryptCipher;

    /**
     * Initialized in DECRYPT_MODE with the same key as encryptCipher, so text produced by encrypt
     * can be read back by decrypt.
     */
    private Cipher decryptCipher;

    /**
     * DESKeySpec takes the first eight bytes of cPublicKey and throws InvalidKeyException when
     * fewer than eight are given.
     */
    public EncryptedProperties(final byte[] cPublicKey) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        super();
        // Order matters: the factory must exist before generateSecret, and both ciphers must be
        // created before the init calls give them their mode and key. A Cipher used before init
        // throws IllegalStateException.
        final SecretKeyFactory skf = getSecretKeyFactory(gy.x(""));
        final SecretKey kClave =
                generateSecret(skf, new DESKeySpec(cPublicKey));
        encryptCipher = newEncryptCipher(gy.x(""));
        decryptCipher = newDecryptCipher(gy.x(""));
        initEncryptCipher(encryptCipher, Cipher.ENCRYPT_MODE, kClave);
        initDecryptCipher(decryptCipher, Cipher.DECRYPT_MODE, kClave);
    }

    @Override
    public final String getProperty(final String key) {
        try {
            final String value = super.getProperty(encrypt(key));
            if (value == null) {
                return null;
            }
            return decrypt(value);
        } catch (final IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            throw new IllegalStateException(m.n(""), e);
        }
    }

    @Override
    public final String getProperty(final String key, final String defaultValue) {
        try {
            final String value = super.getProperty(encrypt(key));
            if (value == null) {
                return defaultValue;
            }
            return decrypt(value);
        } catch (final IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            throw new IllegalStateException(gy.x(""), e);
        }
    }

    @Override
    public final synchronized Object setProperty(final String key, final String value) {
        try {
            return super.setProperty(encrypt(key), encrypt(value));
        } catch (final IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            throw new IllegalStateException(gy.x(""), e);
        }
    }

    @Override
    public final Set stringPropertyNames() {
        final Set<String> encryptedNames = super.stringPropertyNames();
        final Set<String> names = new HashSet<>();
        for (final String encryptedName : encryptedNames) {
            try {
                names.add(decrypt(encryptedName));
            } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
                throw new IllegalStateException(gy.x(""), e);
            }
        }
        return names;
    }

    @Override
    public final synchronized boolean containsKey(final Object key) {
        try {
            return super.containsKey(encrypt((String) key));
        } catch (UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException e) {
            throw new IllegalStateException(gy.x(""), e);
        }
    }

    @Override
    public final synchronized Object remove(final Object key) {
        try {
            return super.remove(encrypt((String) key));
        } catch (UnsupportedEncodingException | IllegalBlockSizeException |
        BadPaddingException e) {
                throw new IllegalStateException(m.n(""), e);
            }
    }

    /**
     * Reverses encrypt. The stored text and the shared decoder go to the cell 9 link, the
     * resulting bytes and decryptCipher go to the cell 10 link, and the output bytes become a
     * String using the charset name returned by gy.x. Synchronized so two threads never run
     * decryptCipher at once.
     */
    private synchronized String decrypt(final String clave)
            throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        final byte[] claveDecod = (byte[]) decodeBase64(decoder, clave);
        final byte[] claveDecript = (byte[]) decryptBytes(decryptCipher, claveDecod);
        return new String(claveDecript, gy.x(""));
    }

    /**
     * The string and a charset name go to the cell 11 link to get bytes, and those bytes with
     * encryptCipher go to the cell 12 link. The output and the shared encoder then go to the cell
     * 13 link, yielding the text used as a table key or value.
     */
    private synchronized String encrypt(final String clave)
            throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        final byte[] claveEncode = (byte[]) toBytes(clave, gy.x(""));
        final byte[] claveEncript = (byte[]) encryptBytes(encryptCipher, claveEncode);
        return encodeToString(encoder, claveEncript);
    }

    /*
     * Metodo de arranque de los enlaces dinamicos: descifra el descriptor recibido
     * (clase, nombre y tipo del metodo destino) y devuelve un CallSite constante hacia el.
     */
    private static Object bootstrap(Object lookup, final Object name, Object type, final Object data) {
        // intento is set to 2 as soon as the try starts, so the loop runs once. Any exception
        // reaches continue, the condition then fails, and BootstrapMethodError is thrown instead
        // of returning a CallSite.
        int intento = 0;
        while (intento == 0) {
            MethodHandle resultado;
            try {
                intento = 2;
                int r1 = 0, r2 = 0, r3 = 0, r4 = 0;
                int[] key = new int[4];
                char[] semilla;
                // name and data may arrive as char[] or String; a failed char[] cast falls back to
                // toCharArray.
                try {
                    semilla = (char[]) name;
                } catch (final Exception notChars) {
                    semilla = ((String) name).toCharArray();
                }
                // The first eight chars of name form four 32-bit key words, with the odd-position
                // char in the high half. For chars 0x0041 and 0x0042 at positions 0 and 1, key[0]
                // is 0x00420041. Fewer than eight chars throws an index exception, which ends in
                // BootstrapMethodError.
                key[0] = semilla[1] << 16 | semilla[0];
                key[1] = semilla[3] << 16 | semilla[2];
                key[2] = semilla[5] << 16 | semilla[4];
                key[3] = semilla[7] << 16 | semilla[6];
                char[] clave;
                // When data arrives as a char[], that same array is changed in place by the XOR
                // loop below.
                try {
                    clave = (char[]) data;
                } catch (final Exception notChars) {
                    clave = ((String) data).toCharArray();
                }
                final int length = clave.length;
                // Each char of data is XORed with 16 bits of a key stream held in r1 to r4. The
                // registers are not reset between blocks, so the second block's stream depends on
                // the first block's rounds.
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) { // cada 8 caracteres se regenera el flujo de clave con 48 rondas
                        // Round j adds key word j % 4 plus j, so each key word takes part in 12 of
                        // the 48 rounds.
                        for (int j = 0; j <= 47; j++) {
                            r2 += r1 + ((r1 << 6) ^ (r1 >> 8)) + (key[j % 4] + j);
                            r1 += r2 + ((r2 << 6) ^ (r2 >> 8)) + (key[j % 4] + j);
                            r4 += r3 + ((r3 << 6) ^ (r3 >> 8)) + (key[j % 4] + j);
                            r3 += r4 + ((r4 << 6) ^ (r4 >> 8)) + (key[j % 4] + j);
                        }
                    }
                    // Positions 0 and 4 use the top 16 bits of r1, 1 and 5 the low 16 bits of r2,
                    // 2 and 6 the top of r3, and 3 and 7 the low of r4. The char cast keeps only
                    // 16 bits, which also drops the sign extension from >>.
                    switch (i % 8) {
                      case 0: clave[i] = (char)(clave[i] ^ (r1 >> 16));
                        break;
                      case 1: clave[i] = (char)(clave[i] ^ r2);
                        break;
                      case 2: clave[i] = (char)(clave[i] ^ (r3 >> 16));
                        break;
                      case 3: clave[i] = (char)(clave[i] ^ r4);
                        break;
                      case 4: clave[i] = (char)(clave[i] ^ (r1 >> 16));
                        break;
                      case 5: clave[i] = (char)(clave[i] ^ r2);
                        break;
                      case 6: clave[i] = (char)(clave[i] ^ (r3 >> 16));
                        break;
                      case 7: clave[i] = (char)(clave[i] ^ r4);
                        break;
                      default:
                        break;
                    }
                }
                // The decoded chars are laid out as follows: clave[0] selects the lookup kind,
                // clave[1] is the class name length n, and the class name starts at index 2.
                // clave[n + 2] is the method name length m, the method name starts at n + 3, and
                // the rest is the method descriptor. With n = 16 and m = 5, the class name is
                // chars 2 to 17, the method name is chars 19 to 23, and the descriptor starts at
                // 24.
                Class<?> targetClass = Class.forName(new String(clave, 2, clave[1]));
                MethodHandle mh;
                // When clave[0] is 0xB8, a static method is looked up. Any other value looks up a
                // virtual method, whose handle takes the receiver as its first parameter.
                switch (clave[0]) {
                  case 0xB8:
                    // The descriptor text is resolved with this class's loader, while the lookup
                    // passed in decides which methods are accessible.
                    mh = ((MethodHandles.Lookup)lookup).findStatic(
                        targetClass, new String(clave, clave[1] + 3, clave[clave[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(clave,
                            clave[1] + clave[clave[1] + 2] + 3, clave.length -
                            (clave[1] + clave[clave[1] + 2] + 3)),
                            EncryptedProperties.class.getClassLoader()));
                    break;
                  default:
                    mh = ((MethodHandles.Lookup)lookup).findVirtual(
                        targetClass, new String(clave, clave[1] + 3, clave[clave[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(clave,
                            clave[1] + clave[clave[1] + 2] + 3, clave.length -
                            (clave[1] + clave[clave[1] + 2] + 3)),
                            EncryptedProperties.class.getClassLoader()));
                    break;
                }
                // asType adapts the found handle to the call type requested by the wrapper, for
                // example a parameter declared as Object. An impossible conversion throws and ends
                // in BootstrapMethodError.
                resultado = mh.asType((MethodType)type);
            } catch (Exception exception) {
                continue;
            }
            // A ConstantCallSite fixes the target, so each linked cell keeps calling the same
            // method.
            return new ConstantCallSite(resultado);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Must match the parameter and return types of bootstrap exactly. Otherwise findStatic in
     * bootstrapHandle fails, and failure turns that into NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] classes = new Class<?>[] { Object.class, Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, classes);
    }

    /**
     * Each wrapper below uses one fixed slot in Linkage.cells, linked on first use and reused
     * afterwards. A LinkageError from linking is stored, so later calls rethrow it instead of
     * retrying. invokeExact needs the call's symbolic type, set by the cast and arguments, to
     * equal the MethodType given to link; here that is no parameters returning Base64.Encoder.
     */
    private static Base64.Encoder getEncoder() {
        Linkage l = Linkage.cells.get(0);
        if (l == null) {
            try {
                l = Linkage.store(0, Linkage.link(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.encoderType() , ""), null);
            } catch (LinkageError error) {
                l = Linkage.store(0, null, error);
            }
        }
        try {
            return (Base64.Encoder) ((CallSite) l.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            // Linkage.rethrow lets checked exceptions from the target pass out unchanged, even
            // though this wrapper declares none.
            throw Linkage.rethrow(throwable);
        }
    }

    /*
     * Obtiene, y guarda en cache, el MethodHandle del metodo de arranque que usan
     * todos los enlaces dinamicos de la clase.
     */
    private static MethodHandle bootstrapHandle() {
        // Whichever wrapper links first fills cell 1. A failed findStatic is converted by failure
        // into a LinkageError and stored, so every later call rethrows it.
        Linkage l = Linkage.cells.get(1);
        if (l == null) {
            try {
                l = Linkage.store(1, MethodHandles.lookup().findStatic(EncryptedProperties.class, "bootstrap", EncryptedProperties.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                l = Linkage.store(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                l = Linkage.store(1, null, error);
            }
        }
        return (MethodHandle) l.get();
    }

    /**
     * Zero parameters match the no-argument invokeExact in getEncoder; changing one without the
     * other throws WrongMethodTypeException.
     */
    private static MethodType encoderType() {
        final Class<?>[] classes = new Class<?>[] { };
        return MethodType.methodType(Base64.Encoder.class, classes);
    }

    private static Base64.Decoder getDecoder() {
        Linkage l = Linkage.cells.get(2);
        if (l == null) {
            try {
                l = Linkage.store(2, Linkage.link(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.decoderType() , ""), null);
            } catch (LinkageError error) {
                l = Linkage.store(2, null, error);
            }
        }
        try {
            return (Base64.Decoder) ((CallSite) l.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static MethodType decoderType() {
        final Class<?>[] classes = new Class<?>[] { };
        return MethodType.methodType(Base64.Decoder.class, classes);
    }

    /**
     * Both arguments are typed Object, so the call type is (Object, Object)SecretKey. The asType
     * step in bootstrap casts them to the target's real parameter types at call time, so a wrong
     * argument type fails there with ClassCastException.
     */
    private static SecretKey generateSecret(final Object arg0, final Object arg1) {
        Linkage l = Linkage.cells.get(3);
        if (l == null) {
            try {
                l = Linkage.store(3, Linkage.link(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.generateSecretType() , ""), null);
            } catch (LinkageError error) {
                l = Linkage.store(3, null, error);
            }
        }
        try {
            return (SecretKey) ((CallSite) l.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static MethodType generateSecretType() {
        final Class<?>[] classes = new Class<?>[] { Object.class, Object.class };
        return MethodType.methodType(SecretKey.class, classes);
    }

    private static SecretKeyFactory getSecretKeyFactory(final Object arg0) {
        Linkage l = Linkage.cells.get(4);
        if (l == null) {
            try {
                l = Linkage.store(4, Linkage.link(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.factoryType() , ""), null);
            } catch (LinkageError error) {
                l = Linkage.store(4, null, error);
            }
        }
        try {
            return (SecretKeyFactory) ((CallSite) l.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static MethodType factoryType() {
        final Class<?>[] classes = new Class<?>[] { Object.class };
        return MethodType.methodType(SecretKeyFactory.class, classes);
    }

    private static Cipher newEncryptCipher(final Object arg0) {
        Linkage l = Linkage.cells.get(5);
        if (l == null) {
            try {
                l = Linkage.store(5, Linkage.link(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.cipherType() , ""), null);
            } catch (LinkageError error) {
                l = Linkage.store(5, null, error);
            }
        }
        try {
            return (Cipher) ((CallSite) l.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Shared by cells 5 and 6. Each cell still links and caches its own call site.
     */
    private static MethodType cipherType() {
        final Class<?>[] classes = new Class<?>[] { Object.class };
        return MethodType.methodType(Cipher.class, classes);
    }

    private static Cipher newDecryptCipher(final Object arg0) {
        Linkage l = Linkage.cells.get(6);
        if (l == null) {
            try {
                l = Linkage.store(6, Linkage.link(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.cipherType() , ""), null);
            } catch (LinkageError error) {
                l = Linkage.store(6, null, error);
            }
        }
        try {
            return (Cipher) ((CallSite) l.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * The mode stays a primitive int, matching the int slot in initType.
     */
    private static void initEncryptCipher(final Object arg0, final int arg1, final Object arg2) {
        Linkage l = Linkage.cells.get(7);
        if (l == null) {
            try {
                l = Linkage.store(7, Linkage.link(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.initType() , ""), null);
            } catch (LinkageError error) {
                l = Linkage.store(7, null, error);
            }
        }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Shared by cells 7 and 8. The void return type is why the invokeExact calls in both init
     * wrappers are plain statements with no cast.
     */
    private static MethodType initType() {
        final Class<?>[] classes = new Class<?>[] { Object.class, int.class, Object.class };
        return MethodType.methodType(void.class, classes);
    }

    private static void initDecryptCipher(final Object arg0, final int arg1, final Object arg2) {
        Linkage l = Linkage.cells.get(8);
        if (l == null) {
            try {
                l = Linkage.store(8, Linkage.link(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.initType() , ""), null);
            } catch (LinkageError error) {
                l = Linkage.store(8, null, error);
            }
        }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Returns Object, so decrypt must cast the result to byte[]. A target returning anything else
     * fails there with ClassCastException.
     */
    private static Object decodeBase64(final Object arg0, final Object arg1) {
        Linkage l = Linkage.cells.get(9);
        if (l == null) {
            try {
                l = Linkage.store(9, Linkage.link(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.objectObjectType() , ""), null);
            } catch (LinkageError error) {
                l = Linkage.store(9, null, error);
            }
        }
        try {
            return ((CallSite) l.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Shared by cells 9 and 11.
     */
    private static MethodType objectObjectType() {
        final Class<?>[] classes = new Class<?>[] { Object.class, Object.class };
        return MethodType.methodType(Object.class, classes);
    }

    private static Object decryptBytes(final Object arg0, final byte[] arg1) {
        Linkage l = Linkage.cells.get(10);
        if (l == null) {
            try {
                l = Linkage.store(10, Linkage.link(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.objectBytesType() , ""), null);
            } catch (LinkageError error) {
                l = Linkage.store(10, null, error);
            }
        }
        try {
            return ((CallSite) l.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Shared by cells 10 and 12. The byte[] slot must stay byte[] to match the declared parameter
     * of decryptBytes and encryptBytes under invokeExact.
     */
    private static MethodType objectBytesType() {
        final Class<?>[] classes = new Class<?>[] { Object.class, byte[].class };
        return MethodType.methodType(Object.class, classes);
    }

    private static Object toBytes(final Object arg0, final Object arg1) {
        Linkage l = Linkage.cells.get(11);
        if (l == null) {
            try {
                l = Linkage.store(11, Linkage.link(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.objectObjectType() , ""), null);
            } catch (LinkageError error) {
                l = Linkage.store(11, null, error);
            }
        }
        try {
            return ((CallSite) l.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static Object encryptBytes(final Object arg0, final byte[] arg1) {
        Linkage l = Linkage.cells.get(12);
        if (l == null) {
            try {
                l = Linkage.store(12, Linkage.link(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.objectBytesType() , ""), null);
            } catch (LinkageError error) {
                l = Linkage.store(12, null, error);
            }
        }
        try {
            return ((CallSite) l.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * The String cast on invokeExact fixes the call's return type to String, as encodeType
     * requires.
     */
    private static String encodeToString(final Object arg0, final byte[] arg1) {
        Linkage l = Linkage.cells.get(13);
        if (l == null) {
            try {
                l = Linkage.store(13, Linkage.link(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.encodeType() , ""), null);
            } catch (LinkageError error) {
                l = Linkage.store(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static MethodType encodeType() {
        final Class<?>[] classes = new Class<?>[] { Object.class, byte[].class };
        return MethodType.methodType(String.class, classes);
    }

    /**
     * Each instance records the outcome of one link attempt: the linked value, or the LinkageError
     * that stopped it.
     */
    private static final class Linkage {
        /**
         * Slot numbers 0 to 13 are hard-coded in the wrappers, so the length 14 must stay above
         * the highest index used.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, and the method returns whatever the slot then
         * holds. When threads race, every caller gets the first stored outcome, even if a success
         * arrives after an error was stored.
         */
        static Linkage store(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on each call, so a failed link stays failed for the life
         * of the class.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals args[2], the requested
         * MethodType. Errors pass through as they are, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object link(final MethodHandle bootstrap, final Object... args) {
            final Object value;
            try {
                value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return value;
        }

        /**
         * Requires a bootstrap taking at least two parameters, the first a Lookup. Its result goes
         * through an identity handle for the class in args[2], which converts the value to that
         * type or fails.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps the reflective exception to the matching LinkageError, defaulting to
         * IncompatibleClassChangeError; for example, NoSuchMethodException becomes
         * NoSuchMethodError. When the exception's own cause is a LinkageError, that cause is
         * returned instead.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
            // The inner cause is preferred, so the chain skips the reflective wrapper when one
            // exists.
            e.initCause((cause.getCause() == null) ? cause : cause.getCause());
            if (cause.getCause() instanceof LinkageError) e = (LinkageError) cause.getCause();
            return e;
        }

        /**
         * T is erased, so the cast does nothing at run time and any Throwable, checked or not, is
         * thrown as is. The RuntimeException return type only lets callers write throw
         * Linkage.rethrow(...) so the compiler sees that path end.
         */
        static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
