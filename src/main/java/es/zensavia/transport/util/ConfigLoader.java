/*
 * Loads a properties file from a directory and, while the static verify flag is set, a second
 * property set read through an EncryptedProperties built from key bytes, then keeps the directory
 * and both sets for the getters. Most library calls in load go through private static wrappers. On
 * first use, each wrapper links a java.lang.invoke CallSite and caches it in its own slot of
 * Linkage.cells, then calls the site's target with invokeExact. Linking runs bootstrap, which
 * unmixes a char payload with a key into an owner class, method name and descriptor. Failed links
 * are cached as well, so every later call through that wrapper throws the same error.
 */
package es.zensavia.transport.util;

import es.zensavia.transport.util.a.EncryptedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.NoSuchPaddingException;

/*
 * Esta clase se usa para cargar las configuraciones
 */
public final class ConfigLoader {

    /**
     * Assigned at the very start of load, before any file is read, so it stays set even when a
     * later step fails; null until load runs.
     */
    private File dir;
    /**
     * Static, so it applies to every instance at once; when false, load returns right after the
     * plain config and secrets stays null.
     */
    private static boolean verify = true;
    /**
     * Assigned only after the reader has been read and passed to finishReader without a throw, so
     * a failed load leaves any earlier value in place.
     */
    private Properties config;
    /**
     * Set only on the verify path, after the secret stream is fully read and passed to
     * finishStream; otherwise it keeps its previous value, null at first.
     */
    private Properties secrets;
    /**
     * Filled by decoder() in the constructor and passed to openStream as its first argument,
     * together with the raw secret file stream.
     */
    private Base64.Decoder decoder;
    /**
     * Final segment of the config file path, resolved under dir plus one more segment in load.
     */
    private String configName;
    /**
     * Second element of the segment array given to resolvePath when the secret file path is built.
     */
    private String secretName;

    /**
     * encoder() is called only to link call-site slot 0, and its result is dropped; decoder() then
     * links slot 2. A LinkageError in either one propagates out of the constructor.
     */
    public ConfigLoader() {
        encoder();
        decoder = decoder();
        configName = e$DailyRollingFileAppender.k("");
        secretName = e$DailyRollingFileAppender.k("");
    }

    /**
     * Any Throwable, checked or not, leaves through rethrow unchanged and unwrapped; only the four
     * crypto exceptions caught in the verify block are first wrapped in IllegalStateException.
     */
    public final void load() {
        try {
            dir = new File(dirName(a$b.j("")));
            // The Path comes from toPath(dir). One fixed segment is resolved onto it, then
            // configName, to give the config file.
            Path path = toPath(dir);
            Path configPath = path.resolve(a$b.j("")).resolve(configName);

            Properties props = new Properties();
            // readError records a throw from reading, so the close step can tell a failed read
            // from a failed close.
            BufferedReader reader = openReader(configPath, StandardCharsets.UTF_8);
            Throwable readError = null;
            try {
                try {
                    // The read goes through loadProperties(props, reader); a throw here is
                    // recorded and rethrown to the outer handler.
                    loadProperties(props, reader);
                } catch (Throwable thrown) {
                    readError = thrown;
                    throw thrown;
                }
            } catch (Throwable thrown) {
                // After a read failure the reader is still closed. A throw from that close is
                // attached to the read error with addSuppressed instead of replacing it, and the
                // read error is what propagates.
                if (reader != null) {
                    if (readError != null) {
                        try {
                            closeQuietly(reader);
                        } catch (Throwable closeError) {
                            addSuppressed(readError, closeError);
                        }
                    } else {
                        closeReader(reader);
                    }
                }
                throw thrown;
            }
            // On success the reader goes to finishReader before config is assigned, so a throw
            // there leaves config unchanged.
            if (reader != null) {
                finishReader(reader);
            }
            this.config = props;

            if (!verify) {
                return;
            }
            // The Object result is cast to byte[]; any other type raises ClassCastException, which
            // leaves load through rethrow.
            byte[] keyBytes = (byte[]) readKeyBytes(a$b.j(""), StandardCharsets.UTF_8);
            try {
                // Only this block can raise the four checked crypto exceptions named in the catch
                // below.
                EncryptedProperties secretProps = new EncryptedProperties(keyBytes);
                // The secret path starts from the String returned by parentPath(dir) and adds two
                // segments, the last being secretName.
                Path secretPath = resolvePath(parentPath(dir),
                        new String[]{a$b.j(""), secretName});
                // The decoder field and a new FileInputStream on the secret file are handed to
                // openStream; the stream it returns is the one read and closed below.
                InputStream in = openStream(decoder,
                        new FileInputStream(secretPath.toFile()));
                Throwable streamError = null;
                try {
                    try {
                        readSecrets(secretProps, in);
                    } catch (Throwable thrown) {
                        streamError = thrown;
                        throw thrown;
                    }
                } catch (Throwable thrown) {
                    // Same close rule as for the reader: a close failure after a read failure is
                    // attached to the read error, and the read error is rethrown.
                    if (in != null) {
                        if (streamError != null) {
                            try {
                                closeStreamQuietly(in);
                            } catch (Throwable closeError) {
                                addStreamSuppressed(streamError, closeError);
                            }
                        } else {
                            closeStream(in);
                        }
                    }
                    throw thrown;
                }
                if (in != null) {
                    finishStream(in);
                }
                // Reached only after readSecrets and finishStream both return normally.
                this.secrets = secretProps;
            } catch (NoSuchAlgorithmException
                    | InvalidKeyException
                    | InvalidKeySpecException
                    | NoSuchPaddingException e) {
                // Keeps the crypto exception as the cause. This IllegalStateException then leaves
                // load through the outer rethrow.
                throw new IllegalStateException(a$b.j(""), e);
            }
        } catch (Throwable thrown) {
            // rethrow never returns; the throw keyword here only satisfies the compiler, and
            // thrown escapes exactly as caught.
            throw rethrow(thrown);
        }
    }

    /**
     * Null before load has run.
     */
    public final File getDir() {
        return dir;
    }

    /**
     * Returns the stored Properties object itself, so changes made by one caller are seen by every
     * holder; null before a successful read.
     */
    public final Properties getConfig() {
        return config;
    }

    /**
     * Null when verify is off or before the secret read completes; like getConfig it returns the
     * shared object itself.
     */
    public final Properties getSecrets() {
        return secrets;
    }

    /*
     * Decodes the packed owner class, method name and descriptor with the key
     * and links the resolved method as a constant call site.
     */
    private static Object bootstrap(Object lookup, Object key, Object type, Object data) {
        try {
            int mixA = 0;
            int mixB = 0;
            int mixC = 0;
            int mixD = 0;
            // The first eight key chars are packed into four ints, with the even-indexed char in
            // the low 16 bits. For example, chars 0x41 and 0x42 at positions 0 and 1 give seed[0]
            // = 0x00420041. A shorter key throws ArrayIndexOutOfBoundsException, which ends as
            // BootstrapMethodError.
            int[] seed = new int[4];
            char[] keyChars;
            // The key may arrive as char[] or String; the ClassCastException from the first cast
            // chooses the String path.
            try {
                keyChars = (char[]) key;
            } catch (Exception e) {
                keyChars = ((String) key).toCharArray();
            }
            seed[0] = keyChars[1] << 16 | keyChars[0];
            seed[1] = keyChars[3] << 16 | keyChars[2];
            seed[2] = keyChars[5] << 16 | keyChars[4];
            seed[3] = keyChars[7] << 16 | keyChars[6];
            char[] chars;
            try {
                // A char[] payload is decoded in place, so the caller's array is changed; a String
                // is copied by toCharArray first.
                chars = (char[]) data;
            } catch (Exception e) {
                chars = ((String) data).toCharArray();
            }
            int length = chars.length;
            for (int index = 0; index < length; index++) {
                // Every eight chars, the four mix words get 48 more rounds on top of their current
                // state, so each block of eight depends on all earlier rounds. Round r adds seed[r
                // % 4] + r; round 5, for example, adds seed[1] + 5.
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        mixB += mixA +
                            ((mixA << 6) ^ (mixA >> 8)) +
                            (seed[round % 4] + round);
                        mixA += mixB +
                            ((mixB << 6) ^ (mixB >> 8)) +
                            (seed[round % 4] + round);
                        mixD += mixC +
                            ((mixC << 6) ^ (mixC >> 8)) +
                            (seed[round % 4] + round);
                        mixC += mixD +
                            ((mixD << 6) ^ (mixD >> 8)) +
                            (seed[round % 4] + round);
                    }
                }
                // Each char is XORed with 16 bits of one mix word, and the char cast keeps only
                // the low 16 bits. Positions 0 and 4 use the high half of mixA, 1 and 5 the low
                // half of mixB, 2 and 6 the high half of mixC, 3 and 7 the low half of mixD.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) ((mixA >> 16) ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (mixB ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) ((mixC >> 16) ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (mixD ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) ((mixA >> 16) ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (mixB ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) ((mixC >> 16) ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (mixD ^ chars[index]);
                        break;
                    // Never taken, because index is non-negative and index % 8 is always 0 to 7.
                    default:
                        break;
                }
            }
            // Decoded layout: chars[0] is a kind tag, chars[1] the class-name length n with the
            // name from index 2, and chars[n+2] the method-name length m with the name from n+3;
            // the descriptor fills the rest from n+m+3. With n=3 and m=2, the class is at 2..4,
            // the name length at 5, the name at 6..7 and the descriptor from 8.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle target;
            // Tag value 0xB8 selects findStatic; every other value uses findVirtual with the same
            // name and descriptor, both resolved through the supplied lookup.
            switch (chars[0]) {
                case 0xB8: {
                    target = ((MethodHandles.Lookup) lookup).findStatic(owner,
                        new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                            new String(chars,
                                chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                            ConfigLoader.class.getClassLoader()));
                    break;
                }
                default: {
                    target = ((MethodHandles.Lookup) lookup).findVirtual(owner,
                        new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                            new String(chars,
                                chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                            ConfigLoader.class.getClassLoader()));
                    break;
                }
            }
            // asType adapts the resolved handle to the requested call-site type. An impossible
            // adaptation throws WrongMethodTypeException, which the catch below turns into a
            // BootstrapMethodError.
            return new ConstantCallSite(target.asType((MethodType) type));
        } catch (Exception e) {
            // Every Exception, including class, method, cast and index failures, becomes the same
            // BootstrapMethodError with no message or cause; Errors pass through unchanged.
            throw new BootstrapMethodError();
        }
    }

    /**
     * T is inferred as RuntimeException at the call, and the cast is erased, so a checked
     * Throwable is thrown without being declared or checked.
     */
    private static <T extends Throwable> RuntimeException rethrow(
            Throwable thrown) throws T {
        throw (T) thrown;
    }
    /**
     * Holds the result of one link attempt, either a value or a LinkageError; get decides which
     * one the caller sees.
     */
    private static final class Linkage {

        /**
         * Twenty fixed slots, 0 to 19. bootstrapHandle uses slot 1, encoder 0, decoder 2, and each
         * later wrapper its own index from 3 to 19.
         */
        static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<>(20);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError
                error) {
            this.value = value;
            this.error = error;
        }

        /*
         * Stores the linkage result in the given cell unless one is already
         * there, and returns the cell's content.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet lets the first writer win a race. A losing thread drops its own result
            // and returns the stored one, so every caller sees one Linkage per slot, and a stored
            // error never clears.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /*
         * Returns the linked value, or throws the stored LinkageError if
         * linking failed.
         */
        Object get() {
            // The error is checked first, so a failed slot never yields its null value.
            if (error != null)
                throw error;
            else
                return value;
        }

        /*
         * Returns a CallSite for a given invoker.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            // The wrappers pass arguments as lookup, name, type and payload, so arguments[2] is
            // the expected MethodType.
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                // The target type must equal arguments[2] exactly, since the wrappers call
                // invokeExact with exactly that type.
                if (!(((CallSite) made).getTarget().type().equals(arguments[2])))
                    throw new WrongMethodTypeException();
                return made;
            } catch (final Error error) {
                // Errors, including a BootstrapMethodError from bootstrap itself, pass unchanged;
                // any other Throwable is wrapped once.
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /*
         * Invokes a constant bootstrap method and returns its value.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup before
                // it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) !=
                        MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Passing the result through an identity handle for the class in arguments[2]
                // casts it to that class, or unboxes it when that class is primitive.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /*
         * Retrieves a LinkageError for a given ReflectiveOperationException.
         */
        static LinkageError failure(final ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as is. Otherwise the exception type selects
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
            // IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause
            // becomes a NoSuchMethodError whose cause is that exception.
            if (reflectiveOperationException.getCause() instanceof LinkageError)
                return (LinkageError) reflectiveOperationException.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            linkageError.initCause(reflectiveOperationException.getCause() == null ?
                    reflectiveOperationException :
                    reflectiveOperationException.getCause());
            return linkageError;
        }

        /*
         * Throws the given Throwable as an unchecked throwable.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // Same unchecked rethrow as ConfigLoader.rethrow; the wrappers call it to pass on
            // whatever their target throws.
            throw (T) thrown;
        }

    }
    /**
     * Resolves this class's private static bootstrap with a fresh lookup and caches the handle, or
     * the failure, in slot 1; every wrapper calls it while linking.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConfigLoader.class,
                        "bootstrap", bootstrapType()), null);
            } catch (final ReflectiveOperationException reflectiveOperationException) {
                // A reflective failure is stored as the matching LinkageError, so later calls
                // throw that error instead of retrying the lookup.
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match bootstrap's declared signature of four Object parameters returning Object;
     * otherwise findStatic fails and slot 1 keeps a NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType encoderType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Base64.Encoder.class, parameters);
    }

    /**
     * Only LinkageError is caught while linking, but site wraps other failures as
     * BootstrapMethodError, which is a LinkageError, so every link failure is cached; other Errors
     * propagate uncached.
     */
    private static Base64.Encoder encoder() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", encoderType(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        try {
            // The Base64.Encoder cast fixes the symbolic return type of invokeExact, which must
            // equal encoderType exactly; site already checked the target against that type.
            return (Base64.Encoder) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Base64.Decoder.class, parameters);
    }

    /**
     * Same link-then-invoke pattern on slot 2, with an empty parameter list and a Base64.Decoder
     * result.
     */
    private static Base64.Decoder decoder() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decoderType(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        try {
            return (Base64.Decoder) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by dirName and parentPath, but they keep separate slots, 3 and 13, so each links on
     * its own and may reach a different method.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 3. The argument stays typed Object so the call's symbolic type matches stringType.
     */
    private static String dirName(final Object obj) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringType(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType pathType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Path.class, parameters);
    }

    /**
     * Slot 4, linked to type (Object)Path; load passes it the dir File.
     */
    private static Path toPath(final Object obj) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", pathType(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType readerType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(BufferedReader.class, parameters);
    }

    /**
     * Slot 5, linked with two Object parameters and a BufferedReader result; load passes it the
     * config path and UTF_8.
     */
    private static BufferedReader openReader(final Object obj, final Object obj1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", readerType(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        try {
            return (BufferedReader) ((CallSite) linked.get()).getTarget().invokeExact(obj, obj1);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by four wrappers: loadProperties, addSuppressed, readSecrets and addStreamSuppressed.
     */
    private static MethodType voidType2() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 6. invokeExact is called without a cast or assignment, so its symbolic return type is
     * void, matching voidType2.
     */
    private static void loadProperties(final Object obj, final Object obj1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidType2(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj, obj1);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by six wrappers: closeQuietly, closeReader, finishReader, closeStreamQuietly,
     * closeStream and finishStream.
     */
    private static MethodType voidType1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 7; load calls it only after a read failure, with the reader.
     */
    private static void closeQuietly(final Object obj) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null)
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidType1(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(7, null, linkageError);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8. Its two Objects are the read error and the close error.
     */
    private static void addSuppressed(final Object obj, final Object obj1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null)
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidType2(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(8, null, linkageError);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj, obj1);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 9; reached in load only when reading failed and no read error was recorded.
     */
    private static void closeReader(final Object obj) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null)
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidType1(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(9, null, linkageError);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 10; load calls it once after a successful read and before assigning config.
     */
    private static void finishReader(final Object obj) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null)
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidType1(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(10, null, linkageError);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectType2() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 11. The return is left as Object, matching objectType2, and load casts it to byte[].
     */
    private static Object readKeyBytes(final Object obj, final Object obj1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null)
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", objectType2(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(11, null, linkageError);
            }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(obj, obj1);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The second parameter is typed String[], so the array built in load is passed without
     * adaptation.
     */
    private static MethodType pathArrayType() {
        Class<?>[] parameters = {Object.class, String[].class};
        return MethodType.methodType(Path.class, parameters);
    }

    /**
     * Slot 12; the payload decides which method receives the base object and the segment array.
     */
    private static Path resolvePath(final Object obj, final String[] arr) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null)
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", pathArrayType(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(12, null, linkageError);
            }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(obj, arr);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 13, linked independently of dirName even though both use stringType.
     */
    private static String parentPath(final Object obj) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null)
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringType(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(13, null, linkageError);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType streamType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(InputStream.class, parameters);
    }

    /**
     * Slot 14. Its two Objects are the decoder field and the raw FileInputStream.
     */
    private static InputStream openStream(final Object obj, final Object obj1) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null)
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", streamType(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(14, null, linkageError);
            }
        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(obj, obj1);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 15; load passes the EncryptedProperties and the stream from openStream.
     */
    private static void readSecrets(final Object obj, final Object obj1) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null)
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidType2(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(15, null, linkageError);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj, obj1);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 16; the stream counterpart of closeQuietly, called after a secret read failure.
     */
    private static void closeStreamQuietly(final Object obj) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null)
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidType1(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(16, null, linkageError);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 17; attaches the stream close error to the stream read error.
     */
    private static void addStreamSuppressed(final Object obj, final Object obj1) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null)
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidType2(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(17, null, linkageError);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj, obj1);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 18; reached only when reading failed and no stream error was recorded.
     */
    private static void closeStream(final Object obj) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null)
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidType1(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(18, null, linkageError);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 19; called once after a successful secret read, just before secrets is assigned.
     */
    private static void finishStream(final Object obj) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null)
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidType1(), ""), null);
            } catch (final LinkageError linkageError) {
                linked = Linkage.keep(19, null, linkageError);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

}
