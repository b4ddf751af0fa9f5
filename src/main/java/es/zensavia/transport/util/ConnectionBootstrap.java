/*
 * Opens a JDBC connection through call sites resolved at run time, closes it at once, and sorts
 * any SQLException by its SQL state. Each private helper reads its own cell in Linkage.cells. On
 * first use it asks bootstrap to decode a descriptor into a method handle wrapped in a
 * ConstantCallSite, caches that site or the linkage error, and then calls the target with
 * invokeExact. connect drives the flow: open, and on failure sqlState, stateCode, one of two
 * comparison helpers and detail. The seven cells are shared by all threads, and the first entry
 * stored in each one stays.
 */
package es.zensavia.transport.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a {@link Connection} through dynamically linked call sites.
 */
public class ConnectionBootstrap {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionBootstrap.class);

    /**
     * Opens a connection for the given URL and closes it; two known SQL states are only logged, others are rethrown.
     */
    public static void connect(String url) {
        try {
            logger.info(e$DailyRollingFileAppender.k(""));
            // The connection is closed as soon as it opens, so only whether opening succeeds
            // matters here; an SQLException from close lands in the same handler.
            open(url).close();
        } catch (SQLException exception) {
            String sqlState = sqlState(exception);
            // The integer from stateCode picks a case first, and the string test inside that case
            // confirms the match; if the test fails, break drops to the error path below.
            switch (stateCode(sqlState)) {
                // Known states are logged and ignored.
                case 46044974:
                    if (isState(sqlState, e$DailyRollingFileAppender.k(""))) {
                        logger.info(e$DailyRollingFileAppender.k(""), detail(exception));
                        return;
                    }
                    break;

                case 83522082:
                    if (isOtherState(sqlState, e$DailyRollingFileAppender.k(""))) {
                        logger.info(e$DailyRollingFileAppender.k(""), detail(exception));
                        return;
                    }
                    break;
            }

            // Any other state is logged and rethrown, although the method declares no exceptions.
            logger.error(e$DailyRollingFileAppender.k(""), exception);
            // pass throws the new SQLException unchecked and never returns, so the throw keyword
            // only gives the compiler a statement that ends the method.
            throw Linkage.pass(new SQLException(e$DailyRollingFileAppender.k(""), exception));
        }
    }

    /**
     * Bootstrap that decodes call-site descriptors into concrete method handles.
     *
     * @throws BootstrapMethodError if the descriptor data cannot be decoded or resolved.
     */
    private static Object bootstrap(Object caller, Object name, Object callSiteType, Object descriptorData) {
        // The caller must be a MethodHandles.Lookup, and name and descriptorData may each be a
        // String or a char[]; any exception while decoding or looking up becomes a
        // BootstrapMethodError with no cause attached.
        try {
            // The first eight characters of the name form the key.
            int[] key = new int[4];
            // The name needs at least eight characters; a shorter one raises an index exception,
            // which the catch turns into BootstrapMethodError.
            char[] keyData = name instanceof char[] ? (char[]) name : ((String) name).toCharArray();
            // Each key word packs two characters, the odd-indexed one in the high 16 bits; for
            // characters 0x61 and 0x62 at indexes 0 and 1, key[0] is 0x00620061.
            key[0] = (keyData[1] << 16) | keyData[0];
            key[1] = (keyData[3] << 16) | keyData[2];
            key[2] = (keyData[5] << 16) | keyData[4];
            key[3] = (keyData[7] << 16) | keyData[6];

            // The descriptor is decoded in place with the keystream.
            char[] payload = descriptorData instanceof char[] ? (char[]) descriptorData : ((String) descriptorData).toCharArray();

            // Four keystream accumulators.
            int y0 = 0;
            int y1 = 0;
            int z0 = 0;
            int z1 = 0;

            // Every eight characters the accumulators run 48 mixing rounds.
            int limit = payload.length;
            // XOR with the keystream is its own inverse, so the same routine both encodes and
            // decodes; when descriptorData is a char[], the caller's array itself is overwritten.
            for (int i = 0; i < limit; i++) {
                // The rounds run before characters 0, 8, 16 and so on, and the accumulators carry
                // over between blocks, so each block's stream depends on all earlier ones.
                if (i % 8 == 0) {
                    int counter = 0;
                    do {
                        // The counter runs from 0 to 47, cycling through the key words by counter
                        // % 4 and adding the counter itself; int overflow wraps silently, and >>
                        // keeps the sign bit.
                        y1 += y0 + ((y0 << 6) ^ (y0 >> 8)) + (key[counter % 4] + counter);
                        y0 += y1 + ((y1 << 6) ^ (y1 >> 8)) + (key[counter % 4] + counter);
                        z1 += z0 + ((z0 << 6) ^ (z0 >> 8)) + (key[counter % 4] + counter);
                        z0 += z1 + ((z1 << 6) ^ (z1 >> 8)) + (key[counter % 4] + counter);
                    } while (++counter <= 47);
                }
                // The compound ^= narrows to char, so y1 and z1 contribute their low 16 bits,
                // while y0 and z0 are shifted first so that their high 16 bits are used.
                switch (i % 8) {
                    case 0:
                        payload[i] ^= y0 >> 16;
                        break;
                    case 1:
                        payload[i] ^= y1;
                        break;
                    case 2:
                        payload[i] ^= z0 >> 16;
                        break;
                    case 3:
                        payload[i] ^= z1;
                        break;
                    case 4:
                        payload[i] ^= y0 >> 16;
                        break;
                    case 5:
                        payload[i] ^= y1;
                        break;
                    case 6:
                        payload[i] ^= z0 >> 16;
                        break;
                    case 7:
                        payload[i] ^= z1;
                        break;
                    default:
                        break;
                }
            }

            // The decoded descriptor holds the kind, owner class, member name and method descriptor;
            // kind 0xB8 resolves a static method, anything else a virtual one.
            Class<?> targetClass = Class.forName(new String(payload, 2, payload[1]));
            // Layout: with n = payload[1] and m = payload[n + 2], the class name is at 2..n+1, the
            // member name is at n+3..n+m+2, and the method descriptor runs from n+m+3 to the end;
            // for n = 5 and m = 3, these are 2..6, 8..10 and 11 onward.
            MethodHandle methodHandle;
            switch (payload[0]) {
                case 0xB8:
                    // Resolution uses the caller's lookup, so access checks follow that lookup,
                    // and descriptor types are loaded through this class's loader.
                    methodHandle = ((MethodHandles.Lookup) caller).findStatic(targetClass, new String(payload, payload[1] + 3, payload[payload[1] + 2]), MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1] + 2] + 3, payload.length - (payload[1] + payload[payload[1] + 2] + 3)), ConnectionBootstrap.class.getClassLoader()));
                    break;
                default:
                    methodHandle = ((MethodHandles.Lookup) caller).findVirtual(targetClass, new String(payload, payload[1] + 3, payload[payload[1] + 2]), MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1] + 2] + 3, payload.length - (payload[1] + payload[payload[1] + 2] + 3)), ConnectionBootstrap.class.getClassLoader()));
                    break;
            }

            // asType adapts the found handle to the call-site type, for example by casting an
            // Object parameter to the target's real type; an impossible adaptation throws and is
            // reported as BootstrapMethodError.
            return new ConstantCallSite(methodHandle.asType((MethodType) callSiteType));
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }

    private static Connection open(Object url) throws SQLException {
        // Cell 0 holds the site for opening; two threads may both link it, but keep stores only
        // the first result.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The arguments follow bootstrap's order (lookup, name, type, descriptor), and
                // site compares the linked target's type with openType.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", openType(), ""), null);
            } catch (LinkageError e) {
                // A linkage failure is cached, so every later call rethrows that same error
                // without trying to link again.
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call shape to be exactly (Object)Connection; the cast and the
            // Object parameter make it match openType.
            return (Connection) ((CallSite) linkage.get()).getTarget().invokeExact(url);
        } catch (Throwable thrown) {
            // Every throwable, including SQLException, escapes unchanged even though it is not
            // declared.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap itself, which every other cell needs while it
        // links.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(ConnectionBootstrap.class, "bootstrap", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are turned into LinkageErrors so that a cell only ever
                // stores that one error type.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapMethodType() {
        // This must match bootstrap's declared signature exactly, or findStatic fails with
        // NoSuchMethodException.
        return MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class, Object.class, Object.class});
    }

    private static MethodType openType() {
        return MethodType.methodType(Connection.class, new Class<?>[]{Object.class});
    }

    private static String sqlState(Object exception) {
        // Cell 2; stringType is shared with cell 6, but each cell links its own descriptor.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(exception);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[]{Object.class});
    }

    private static int stateCode(Object state) {
        // Cell 3; the (int) cast on the result keeps invokeExact's expected return type as
        // primitive int.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(state);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType intType() {
        return MethodType.methodType(int.class, new Class<?>[]{Object.class});
    }

    private static boolean isState(Object actual, Object expected) {
        // Cells 4 and 5 share pairType yet link separately, so each can resolve a different
        // target.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(actual, expected);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType pairType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class});
    }

    private static boolean isOtherState(Object actual, Object expected) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(actual, expected);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String detail(Object exception) {
        // Cell 6 supplies the text logged for the two known states.
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(exception);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        /**
         * One cell per call site: 0 open, 1 bootstrap handle, 2 sqlState, 3 stateCode, 4 isState,
         * 5 isOtherState, 6 detail.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        /**
         * Callers set either value or error; get rethrows error when it is present.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer to a cell succeeds; a losing thread gets back the winner's
            // entry, so all threads see one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested call-site type, and the linked target must equal
                // it exactly, not merely be convertible to it.
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflective) {
            // A LinkageError cause is returned as it is, without wrapping.
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            // IncompatibleClassChangeError is the default, and the later checks replace it; for
            // example, NoSuchMethodException becomes NoSuchMethodError.
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflective.getMessage());
            }
            // The cause is the original cause when there is one, and otherwise the reflective
            // exception itself.
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        // Rethrows any throwable without the compiler requiring it to be declared.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so the original throwable is thrown as it is;
            // the RuntimeException return type lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
