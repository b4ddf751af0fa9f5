/*
 * Sends one text message to a host and port and returns the reply as text. When the flag a is true
 * the socket is TLS, built from a key store that is decoded into memory; otherwise it is a plain
 * socket. Either way each call opens a fresh socket, passes it with 30000 to the connect and
 * timeout wrappers, and hands it to exchange, which writes the message and gathers reply lines.
 * The socket and stream calls go through small static wrappers. On first use, each wrapper links a
 * ConstantCallSite through bootstrap, which decrypts the target class, method name and descriptor,
 * and caches the result, or the failure, in its own slot of Linkage.cells.
 */
package es.zensavia.transport.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilidad para enviar mensajes por socket.
 */
public class g {

  private static final Logger LOG = LoggerFactory.getLogger(g.class);
  /** Si es true, la petición se envía por SSL usando el almacén de claves embebido. */
  public static boolean a = true;

  /**
   * Envía el mensaje al host y puerto indicados y devuelve la respuesta recibida.
   */
  public static String a(String host, int port, String message) throws IOException {
    String response = null;
    if (a) {
      try {
        // The same password array opens the store here and unlocks its private keys at kmf.init,
        // so both need the one secret.
        char[] clave = (e$DailyRollingFileAppender.k("")).toCharArray();
        // The result of the k call is Base64-decoded fully into memory, and ByteArrayInputStream
        // then feeds those bytes to KeyStore.load.
        byte[] datos = Base64.decodeBase64(e$DailyRollingFileAppender.k(""));
        ByteArrayInputStream bis = new ByteArrayInputStream(datos);
        // KeyStore.getInstance throws KeyStoreException when no provider supports the type; the
        // catch below turns that into an IOException.
        KeyStore ks = KeyStore.getInstance(e$DailyRollingFileAppender.k(""));
        ks.load(bis, clave);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(e$DailyRollingFileAppender.k(""));
        kmf.init(ks, clave);
        // The same store is used as trust material, so the peer's chain is checked against
        // certificates in this store rather than the JVM's default trust store.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(e$DailyRollingFileAppender.k(""));
        tmf.init(ks);
        SSLContext context = SSLContext.getInstance(e$DailyRollingFileAppender.k(""));
        // Passing null as the SecureRandom makes the context use its default source of randomness.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLSocketFactory sf = context.getSocketFactory();
        // createSocket() with no arguments yields an unconnected socket, so connect below can
        // apply its own timeout; try-with-resources closes the socket on every exit.
        try (SSLSocket sock = (SSLSocket) sf.createSocket()) {
          // The wrappers take the socket as a plain Object; the call site each one links must
          // accept an SSLSocket at run time.
          connect(sock, new InetSocketAddress(host, port), 30000);
          setTimeout(sock, 30000);
          // exchange is a direct private call, not a wrapper, and it closes the streams it opened
          // before the socket itself is closed here.
          response = exchange(sock, message);
        }
      } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException
          | KeyManagementException e) {
        // Only the listed checked security exceptions land here; IOExceptions from load, connect
        // or exchange leave a(...) unchanged. The first log call passes host, port and message as
        // format arguments, and the second logs the stack trace.
        LOG.error(e$DailyRollingFileAppender.k(""), host, port, message);
        LOG.error(e$DailyRollingFileAppender.k(""), e);
        // Wrapping keeps IOException as the method's only declared exception, with the original
        // kept as the cause.
        throw new IOException(e);
      }
    } else {
      // This path uses no key material but shares the same exchange routine, so reply handling is
      // identical on both paths.
      response = plainRequest(host, port, message);
    }
    return response;
  }

  /**
   * Both streams come from the wrappers for slots 17 and 18, and try-with-resources closes them in
   * reverse order, input first. The output is wrapped in a PrintStream and passed to print and
   * flush. The input is then read line by line until readLine yields null.
   */
  private static String exchange(Socket socket, String message) throws IOException {
    try (OutputStream outputStream = getOutputStream(socket); InputStream inputStream = getInputStream(socket)) {
      // The second argument turns on auto-flush. The explicit flush after printing still runs, so
      // the whole message is pushed out before reading starts.
      PrintStream out = new PrintStream(outputStream, true, e$DailyRollingFileAppender.k(""));
      print(out, message);
      flush(out);
      // The reply is always decoded as UTF-8, whatever charset was used for writing.
      InputStreamReader isr = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
      BufferedReader br = new BufferedReader(isr);
      StringBuilder response = new StringBuilder();
      String line;
      while ((line = readLine(br)) != null) {
        // A separator goes in only when length reports a non-empty builder, so lines A and B give
        // A, separator, B, with none before A. An empty first line leaves the length at 0, so the
        // next line follows with no separator.
        if (length(response) > 0) {
          append(response, lineSeparator());
        }
        appendLine(response, line);
      }
      return toString(response);
    }
  }

  /**
   * A plain unconnected Socket, closed by try-with-resources once exchange returns or throws.
   */
  private static String plainRequest(String host, int port, String message) throws IOException {
    try (Socket socket = new Socket()) {
      // Uses the same 30000 values as the TLS path, but through separate wrappers with their own
      // cache slots, 35 and 36.
      connect2(socket, new InetSocketAddress(host, port), 30000);
      setTimeout2(socket, 30000);
      return exchange(socket, message);
    }
  }

  /**
   * Resuelve el destino de una llamada: descifra con la clave dada la clase, el nombre y el
   * descriptor del método y devuelve un CallSite constante adaptado al tipo pedido.
   */
  private static Object bootstrap(Object lookup, Object name, Object type, Object cipher) {
    // Passed to fromMethodDescriptorString so that class names inside the descriptor resolve
    // against this class's loader.
    ClassLoader loader = g.class.getClassLoader();
    MethodHandle mh;
    try {
      char[] temp_key;
      // name and cipher may arrive as char[] or String. The cast to char[] throws
      // ClassCastException for a String, and the catch then falls back to toCharArray.
      try {
        temp_key = (char[]) name;
      } catch (Exception e) {
        temp_key = ((String) name).toCharArray();
      }
      // Packs eight chars into four ints, two per int, with the higher index in the upper 16 bits.
      // Chars 1 and 2 at positions 0 and 1 give key[0] = 2 << 16 | 1 = 131073. A name shorter than
      // eight chars throws an index exception, which ends as BootstrapMethodError.
      int key [] = new int [ 4 ];
      key[0] = temp_key[1] << (Short.SIZE ) | temp_key[0];
      key[1] = temp_key[3] << (Short.SIZE ) | temp_key[2];
      key[2] = temp_key[5] << (Short.SIZE ) | temp_key[4];
      key[3] = temp_key[7] << (Short.SIZE ) | temp_key[6];
      // A char[] cipher is used as is and decrypted in place in the caller's array; a String is
      // copied by toCharArray first.
      char [] payload;
      try {
        payload = (char[]) cipher;
      } catch (Exception e) {
        payload = ((String) cipher).toCharArray();
      }
      // The state starts at zero on every call, so the same key and payload always decrypt to the
      // same text.
      int state0 = 0, state1 = 0, state2 = 0, state3 = 0;
      for (int idx = 0; idx < payload.length; idx++) {
        // At the start of each block of eight chars, 48 rounds mix the four ints with shifts,
        // xors, the key words taken in turn (k % 4) and the round counter. Overflow wraps as Java
        // int arithmetic defines. The state carries over between blocks, so block two depends on
        // block one's rounds.
        if (idx % 8 == 0) {
          for (int k = 0; k <= 47; k += 1) {
            state1 += state0 + ((state0 << 6) ^ (state0 >> 8)) + (key[k % key.length] + k);
            state0 += state1 + ((state1 << 6) ^ (state1 >> 8)) + (key[k % key.length] + k);
            state3 += state2 + ((state2 << 6) ^ (state2 >> 8)) + (key[k % key.length] + k);
            state2 += state3 + ((state3 << 6) ^ (state3 >> 8)) + (key[k % key.length] + k);
          }
        }
        // Each char is XORed with 16 bits of state. Positions 0, 2, 4 and 6 take the upper half of
        // state0 or state2 through >> 16; positions 1, 3, 5 and 7 take the low 16 bits of state1
        // or state3 through the char cast. Positions 4 to 7 reuse the words of 0 to 3 because the
        // state changes only at block starts. The default case cannot be reached, since idx % 8 is
        // always between 0 and 7 here.
        switch (idx % 8) {
          case 0: payload[idx] = (char)((state0 >> 16) ^ payload[idx]);
          break;
          case 1: payload[idx] = (char)(state1 ^ payload[idx]);
          break;
          case 2: payload[idx] = (char)((state2 >> 16) ^ payload[idx]);
          break;
          case 3: payload[idx] = (char)(state3 ^ payload[idx]);
          break;
          case 4: payload[idx] = (char)((state0 >> 16) ^ payload[idx]);
          break;
          case 5: payload[idx] = (char)(state1 ^ payload[idx]);
          break;
          case 6: payload[idx] = (char)((state2 >> 16) ^ payload[idx]);
          break;
          case 7: payload[idx] = (char)(state3 ^ payload[idx]);
          break;
          default:
          break;
        }
      }
      // The decrypted layout is length-prefixed. With payload[1] = 5, the class name is chars 2 to
      // 6 and the method name length sits at index 7. The method name starts at index 8, and the
      // descriptor runs from index 8 plus that length to the end.
      Class clazz = Class.forName(new String(payload, 2, payload[1]));
      // findStatic is chosen when payload[0] equals 184 and findVirtual otherwise; findVirtual
      // puts the receiver first. asType then converts parameter and return types, for example
      // Object to the receiver class, and fails when no conversion exists.
      mh = (payload[0] == 184 ? ((MethodHandles.Lookup) lookup).findStatic(clazz, new String(payload, payload[1]+3, payload[payload[1]+2]), MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1]+2] + 3, payload.length - (payload[1] + payload[payload[1]+2] + 3)), loader)) : ((MethodHandles.Lookup) lookup).findVirtual(clazz, new String(payload, payload[1]+3, payload[payload[1]+2]), MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1]+2] + 3, payload.length - (payload[1] + payload[payload[1]+2] + 3)), loader))).asType((MethodType)type);
    } catch (Exception e) {
      // Every failure here, such as a bad cast, index, class name or lookup, is reported as a
      // BootstrapMethodError without a cause.
      throw new BootstrapMethodError();
    }
    // A ConstantCallSite never changes its target, which fits the per-slot caching, where each
    // slot is linked at most once.
    return new ConstantCallSite(mh);
  }

  /**
   * Holds one link outcome: either the linked value or the LinkageError raised while linking, with
   * the other field null.
   */
  private static final class Linkage {
    final Object value; final LinkageError error;
    /**
     * 41 slots, indexes 0 to 40, one per wrapper method; slot 1 holds the handle to bootstrap
     * itself.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(41);
    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

    /**
     * compareAndSet stores only while the slot is still null. If two threads link at once, the
     * first stored outcome wins, both threads return it, and the other result is dropped.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    /**
     * A cached error is rethrown on every later use, so a failed link is never retried while the
     * class stays loaded.
     */
    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    /**
     * args[2] must be the MethodType the caller expects. The bootstrap result is accepted only if
     * it is a CallSite whose target has exactly that type, since the wrappers call it with
     * invokeExact.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      Object cs;
      try {
        cs = bootstrap.invokeWithArguments(args);
        if (!(cs instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)cs).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
      return cs;
    }

    /**
     * Requires a bootstrap that takes at least two parameters with Lookup first, and args[2] must
     * be a Class. The identity handle for that class casts the bootstrap result, and a result of
     * the wrong class fails with ClassCastException, wrapped as BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Turns a reflective lookup failure into the matching LinkageError. For example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message and
     * the exception as its cause. Types not listed become IncompatibleClassChangeError, and a
     * cause that is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      } else {
        LinkageError le = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          le = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          le = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          le = new NoSuchFieldError(e.getMessage());
        }
        le.initCause(e.getCause() == null ? e : e.getCause());
        return le;
      }
    }

    /**
     * The cast to T is erased, so any throwable, checked or not, is rethrown unchanged without
     * being declared. The RuntimeException return type only lets callers write throw
     * Linkage.pass(t); the method never returns.
     */
    static <T extends Throwable>  RuntimeException pass(Throwable t) throws T {throw (T) t;}
  }

  /**
   * Slot 0 shows the pattern every wrapper follows. The wrapper reads its slot and, if the slot is
   * empty, links through site with this class's lookup and its type helper, caching either the
   * call site or the LinkageError. It then calls the target with invokeExact, whose static
   * argument and result types must equal that helper's type.
   */
  private static Object passThrough(Object object) {
    Linkage linkage0 = Linkage.cells.get(0);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(0, null, error);
      }
    }
    try {
      // Whatever the target throws, checked or not, reaches the caller unchanged through pass.
      return ((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 1 caches the handle to bootstrap, found by name and bootstrapType. A
   * ReflectiveOperationException is mapped by failure before caching, so a missing method is
   * cached as NoSuchMethodError. Renaming bootstrap or changing its signature needs this lookup
   * changed to match.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage0 = Linkage.cells.get(1);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(1, MethodHandles.lookup().findStatic(g.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage0 = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linkage0.get();
  }

  /**
   * Four Object parameters and an Object result, exactly as bootstrap is declared, because
   * findStatic matches the type exactly.
   */
  private static MethodType bootstrapType() {
    Class<?>[] params = { Object.class, Object.class, Object.class, Object.class };
    return MethodType.methodType(Object.class, params);
  }

  /**
   * Shared by slots 0, 10 and 11, whose calls pass one Object and leave the result uncast.
   */
  private static MethodType objectToObject() {
    Class<?>[] params = { Object.class };
    return MethodType.methodType(Object.class, params);
  }

  /**
   * Slot 2. Because the invokeExact call is a statement, its type has a void return, which must
   * match objectObjectCharArray.
   */
  private static void loadStore(Object object, Object object2, char[] object3) {
    Linkage linkage0 = Linkage.cells.get(2);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectCharArray(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(2, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object, object2, object3);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by slots 2 and 4; the char[] parameter stays typed so the exact call matches.
   */
  private static MethodType objectObjectCharArray() {
    Class<?>[] params = { Object.class, Object.class, char[].class };
    return MethodType.methodType(void.class, params);
  }

  /**
   * Slot 3. The cast to KeyStore gives invokeExact a KeyStore return type matching
   * objectToKeyStore; without it the return type would be Object and the call would throw
   * WrongMethodTypeException.
   */
  private static KeyStore getKeyStore(Object object) {
    Linkage linkage0 = Linkage.cells.get(3);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToKeyStore(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(3, null, error);
      }
    }
    try {
      return (KeyStore)((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToKeyStore() {
    Class<?>[] params = { Object.class };
    return MethodType.methodType(KeyStore.class, params);
  }

  /**
   * Slot 4 has the same type as slot 2 but its own call site, so each slot can link a different
   * target.
   */
  private static void initKeyManagers(Object object, Object object2, char[] object3) {
    Linkage linkage0 = Linkage.cells.get(4);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectCharArray(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(4, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object, object2, object3);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 5; the cast to KeyManagerFactory matches the return type of objectToKeyManagerFactory.
   */
  private static KeyManagerFactory getKeyManagerFactory(Object object) {
    Linkage linkage0 = Linkage.cells.get(5);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToKeyManagerFactory(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(5, null, error);
      }
    }
    try {
      return (KeyManagerFactory)((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToKeyManagerFactory() {
    Class<?>[] params = { Object.class };
    return MethodType.methodType(KeyManagerFactory.class, params);
  }

  /**
   * Slot 6, two Object arguments with a void result.
   */
  private static void initTrustManagers(Object object, Object object2) {
    Linkage linkage0 = Linkage.cells.get(6);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(6, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object, object2);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by slots 6, 19, 28, 32 and 38.
   */
  private static MethodType objectObjectVoid() {
    Class<?>[] params = { Object.class, Object.class };
    return MethodType.methodType(void.class, params);
  }

  /**
   * Slot 7; the cast to TrustManagerFactory matches objectToTrustManagerFactory.
   */
  private static TrustManagerFactory getTrustManagerFactory(Object object) {
    Linkage linkage0 = Linkage.cells.get(7);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToTrustManagerFactory(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(7, null, error);
      }
    }
    try {
      return (TrustManagerFactory)((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToTrustManagerFactory() {
    Class<?>[] params = { Object.class };
    return MethodType.methodType(TrustManagerFactory.class, params);
  }

  /**
   * Slot 8. The array parameters are declared as KeyManager[] and TrustManager[], so the static
   * types of the exact call match contextInitType.
   */
  private static void initContext(Object object, KeyManager[] object2, TrustManager[] object3, Object object4) {
    Linkage linkage0 = Linkage.cells.get(8);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", contextInitType(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(8, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object, object2, object3, object4);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType contextInitType() {
    Class<?>[] params = { Object.class, KeyManager[].class, TrustManager[].class, Object.class };
    return MethodType.methodType(void.class, params);
  }

  /**
   * Slot 9; the cast to SSLContext matches objectToSslContext.
   */
  private static SSLContext getSslContext(Object object) {
    Linkage linkage0 = Linkage.cells.get(9);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToSslContext(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(9, null, error);
      }
    }
    try {
      return (SSLContext)((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToSslContext() {
    Class<?>[] params = { Object.class };
    return MethodType.methodType(SSLContext.class, params);
  }

  /**
   * Slot 10; the result is returned without a cast, matching the Object return of objectToObject.
   */
  private static Object keyManagers(Object object) {
    Linkage linkage0 = Linkage.cells.get(10);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(10, null, error);
      }
    }
    try {
      return ((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 11, the same type as slot 10 with its own call site.
   */
  private static Object trustManagers(Object object) {
    Linkage linkage0 = Linkage.cells.get(11);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(11, null, error);
      }
    }
    try {
      return ((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 12, used by a(...) with the SSLSocket, its address and 30000; the int travels unboxed to
   * match objectObjectIntVoid.
   */
  private static void connect(Object object, Object object2, int n) {
    Linkage linkage0 = Linkage.cells.get(12);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectIntVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(12, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object, object2, n);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by slots 12 and 35.
   */
  private static MethodType objectObjectIntVoid() {
    Class<?>[] params = { Object.class, Object.class, int.class };
    return MethodType.methodType(void.class, params);
  }

  /**
   * Slot 13; the cast to Socket matches objectToSocket.
   */
  private static Socket createSocket(Object object) {
    Linkage linkage0 = Linkage.cells.get(13);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToSocket(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(13, null, error);
      }
    }
    try {
      return (Socket)((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToSocket() {
    Class<?>[] params = { Object.class };
    return MethodType.methodType(Socket.class, params);
  }

  /**
   * Slot 14; the cast to SSLSocketFactory matches objectToSslSocketFactory.
   */
  private static SSLSocketFactory getSocketFactory(Object object) {
    Linkage linkage0 = Linkage.cells.get(14);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToSslSocketFactory(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(14, null, error);
      }
    }
    try {
      return (SSLSocketFactory)((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToSslSocketFactory() {
    Class<?>[] params = { Object.class };
    return MethodType.methodType(SSLSocketFactory.class, params);
  }

  /**
   * Slot 15, used by a(...) right after connect with the same socket and 30000.
   */
  private static void setTimeout(Object object, int n) {
    Linkage linkage0 = Linkage.cells.get(15);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(15, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object, n);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by slots 15 and 36.
   */
  private static MethodType objectIntVoid() {
    Class<?>[] params = { Object.class, int.class };
    return MethodType.methodType(void.class, params);
  }

  /**
   * Slot 16. It takes a primitive int and casts the result to Integer, matching intToInteger
   * exactly.
   */
  private static Integer boxInt(int n) {
    Linkage linkage0 = Linkage.cells.get(16);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(16, null, error);
      }
    }
    try {
      return (Integer)((CallSite)linkage0.get()).getTarget().invokeExact(n);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType intToInteger() {
    Class<?>[] params = { int.class };
    return MethodType.methodType(Integer.class, params);
  }

  /**
   * Slot 17. exchange calls it and closes the returned stream through its try-with-resources.
   */
  private static OutputStream getOutputStream(Object object) {
    Linkage linkage0 = Linkage.cells.get(17);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToOutputStream(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(17, null, error);
      }
    }
    try {
      return (OutputStream)((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToOutputStream() {
    Class<?>[] params = { Object.class };
    return MethodType.methodType(OutputStream.class, params);
  }

  /**
   * Slot 18. exchange reads the reply from the returned stream through a UTF-8 reader.
   */
  private static InputStream getInputStream(Object object) {
    Linkage linkage0 = Linkage.cells.get(18);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInputStream(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(18, null, error);
      }
    }
    try {
      return (InputStream)((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToInputStream() {
    Class<?>[] params = { Object.class };
    return MethodType.methodType(InputStream.class, params);
  }

  /**
   * Slot 19. exchange passes the PrintStream first and the message second.
   */
  private static void print(Object object, Object object2) {
    Linkage linkage0 = Linkage.cells.get(19);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(19, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object, object2);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 20. exchange calls it once after print, before any reading.
   */
  private static void flush(Object object) {
    Linkage linkage0 = Linkage.cells.get(20);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(20, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by slots 20, 27, 29, 30, 31, 33, 34, 37, 39 and 40.
   */
  private static MethodType objectVoid() {
    Class<?>[] params = { Object.class };
    return MethodType.methodType(void.class, params);
  }

  /**
   * Slot 21. A null result ends the read loop in exchange.
   */
  private static String readLine(Object object) {
    Linkage linkage0 = Linkage.cells.get(21);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(21, null, error);
      }
    }
    try {
      return (String)((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToString() {
    Class<?>[] params = { Object.class };
    return MethodType.methodType(String.class, params);
  }

  /**
   * Slot 22. The (int) cast gives the exact call an int return, matching objectToInt; exchange
   * compares the result with 0.
   */
  private static int length(Object object) {
    Linkage linkage0 = Linkage.cells.get(22);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(22, null, error);
      }
    }
    try {
      return (int)((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToInt() {
    Class<?>[] params = { Object.class };
    return MethodType.methodType(int.class, params);
  }

  /**
   * Slot 23. exchange uses it to insert the separator and ignores the StringBuilder it returns.
   */
  private static StringBuilder append(Object object, Object object2) {
    Linkage linkage0 = Linkage.cells.get(23);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToStringBuilder(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(23, null, error);
      }
    }
    try {
      return (StringBuilder)((CallSite)linkage0.get()).getTarget().invokeExact(object, object2);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectObjectToStringBuilder() {
    Class<?>[] params = { Object.class, Object.class };
    return MethodType.methodType(StringBuilder.class, params);
  }

  /**
   * Slot 24. It calls invokeExact with no arguments, matching noArgsToString.
   */
  private static String lineSeparator() {
    Linkage linkage0 = Linkage.cells.get(24);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToString(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(24, null, error);
      }
    }
    try {
      return (String)((CallSite)linkage0.get()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType noArgsToString() {
    Class<?>[] params = { };
    return MethodType.methodType(String.class, params);
  }

  /**
   * Slot 25 has the same type as slot 23 but is linked separately; exchange uses it to add each
   * line read.
   */
  private static StringBuilder appendLine(Object object, Object object2) {
    Linkage linkage0 = Linkage.cells.get(25);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToStringBuilder(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(25, null, error);
      }
    }
    try {
      return (StringBuilder)((CallSite)linkage0.get()).getTarget().invokeExact(object, object2);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 26. It shares objectToString with slot 21, and exchange returns its result as the reply.
   */
  private static String toString(Object object) {
    Linkage linkage0 = Linkage.cells.get(26);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(26, null, error);
      }
    }
    try {
      return (String)((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 27, one Object argument with a void result.
   */
  private static void close(Object object) {
    Linkage linkage0 = Linkage.cells.get(27);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(27, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 28, two Object arguments with a void result.
   */
  private static void addSuppressed(Object object, Object object2) {
    Linkage linkage0 = Linkage.cells.get(28);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(28, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object, object2);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 29, same type as slot 27 with its own call site.
   */
  private static void close2(Object object) {
    Linkage linkage0 = Linkage.cells.get(29);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(29, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 30, same type as slot 27 with its own call site.
   */
  private static void close3(Object object) {
    Linkage linkage0 = Linkage.cells.get(30);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(30, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 31, same type as slot 27 with its own call site.
   */
  private static void close4(Object object) {
    Linkage linkage0 = Linkage.cells.get(31);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(31, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 32, same type as slot 28 with its own call site.
   */
  private static void addSuppressed2(Object object, Object object2) {
    Linkage linkage0 = Linkage.cells.get(32);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(32, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object, object2);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 33, same type as slot 27.
   */
  private static void close5(Object object) {
    Linkage linkage0 = Linkage.cells.get(33);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(33, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 34, same type as slot 27.
   */
  private static void close6(Object object) {
    Linkage linkage0 = Linkage.cells.get(34);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(34, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 35, used by plainRequest with the plain socket. It is kept apart from slot 12 even though
   * the type is the same.
   */
  private static void connect2(Object object, Object object2, int n) {
    Linkage linkage0 = Linkage.cells.get(35);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectIntVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(35, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object, object2, n);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 36, used by plainRequest after connect2 with the same socket and 30000.
   */
  private static void setTimeout2(Object object, int n) {
    Linkage linkage0 = Linkage.cells.get(36);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(36, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object, n);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 37, same type as slot 27.
   */
  private static void close7(Object object) {
    Linkage linkage0 = Linkage.cells.get(37);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(37, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 38, same type as slot 28.
   */
  private static void addSuppressed3(Object object, Object object2) {
    Linkage linkage0 = Linkage.cells.get(38);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(38, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object, object2);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 39, same type as slot 27.
   */
  private static void close8(Object object) {
    Linkage linkage0 = Linkage.cells.get(39);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(39, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 40 is the last index of Linkage.cells. A new wrapper at index 41 would make cells.get
   * throw IndexOutOfBoundsException unless the array grows.
   */
  private static void close9(Object object) {
    Linkage linkage0 = Linkage.cells.get(40);
    if (linkage0 == null) {
      try {
        linkage0 = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoid(), ""), null);
      } catch (LinkageError error) {
        linkage0 = Linkage.keep(40, null, error);
      }
    }
    try {
      ((CallSite)linkage0.get()).getTarget().invokeExact(object);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
}
