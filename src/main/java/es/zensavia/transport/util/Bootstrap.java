package es.zensavia.transport.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bootstrap {

	private static final Logger LOG = LoggerFactory.getLogger(Bootstrap.class);

	public static String decode( String type, String value ) {
		String[] types = (String[]) callDecode(type, a$b.j(""));
		String name = types[0];
		int pos = parseIndex(types[1]);
		LOG.debug(a$b.j(""), name, boxIndex(pos), value );
		String ret = resolve(name, pos, value);
		LOG.debug( a$b.j(""), ret );
		return ret;
	}

	// Bootstrap method: decodes the packed owner class, member name and descriptor and links a constant call site to that member.
	private static Object bootstrap(Object lookup, Object keySource, Object callType, Object encoded)
	{
		int attempted = 0;
		while (attempted == 0)
		{
			MethodHandle handle;
			try
			{
				attempted = 2;
				int hash1 = 0;
				int hash2 = 0;
				int hash3 = 0;
				int hash4 = 0;
				int[] key = new int[4];
				int keyTried = 0;
				char[] keyChars;
				while (true)
				{
					if (keyTried != 0) {
						keyChars = ((String)keySource).toCharArray();
						break;
					}
					try
					{
						keyTried = 2;
						keyChars = (char[])keySource;
					} catch (Exception castFailure) {
						continue;
					}
					break;
				}
				key[0] = (keyChars[1] << 16 | keyChars[0]);
				key[1] = (keyChars[3] << 16 | keyChars[2]);
				key[2] = (keyChars[5] << 16 | keyChars[4]);
				key[3] = (keyChars[7] << 16 | keyChars[6]);
				int dataTried = 0;
				char[] chars;
				while (true)
				{
					if (dataTried != 0) {
						chars = ((String)encoded).toCharArray();
						break;
					}
					try
					{
						dataTried += 2;
						chars = (char[])encoded;
					} catch (Exception castFailure) {
						continue;
					}
					break;
				}
				int length = chars.length;
				for (int index = 0; index < length; index++)
				{
					// the key stream is regenerated every eight characters
					if (index % 8 == 0) {
						for (int round = 0; round <= 47; round++)
						{
							hash2 += hash1 + ((hash1 << 6) ^ hash1 >> 8) + (key[(round % 4)] + round);
							hash1 += hash2 + ((hash2 << 6) ^ hash2 >> 8) + (key[(round % 4)] + round);
							hash4 += hash3 + ((hash3 << 6) ^ hash3 >> 8) + (key[(round % 4)] + round);
							hash3 += hash4 + ((hash4 << 6) ^ hash4 >> 8) + (key[(round % 4)] + round);
						}
					}
					switch (index % 8)
					{
					case 0: 
						chars[index] = (char)(hash1 >> 16 ^ chars[index]);
						break;
					case 1: 
						chars[index] = (char)(hash2 ^ chars[index]);
						break;
					case 2: 
						chars[index] = (char)(hash3 >> 16 ^ chars[index]);
						break;
					case 3: 
						chars[index] = (char)(hash4 ^ chars[index]);
						break;
					case 4: 
						chars[index] = (char)(hash1 >> 16 ^ chars[index]);
						break;
					case 5: 
						chars[index] = (char)(hash2 ^ chars[index]);
						break;
					case 6: 
						chars[index] = (char)(hash3 >> 16 ^ chars[index]);
						break;
					case 7: 
						chars[index] = (char)(hash4 ^ chars[index]);
						break;
					default:
						break;
					}
				}
				Class owner = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle target;
				switch (chars[0])
				{
				case '\u00b8': 
					target = ((MethodHandles.Lookup)lookup).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), Bootstrap.class.getClassLoader()));
					break;
				default: 
					target = ((MethodHandles.Lookup)lookup).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), Bootstrap.class.getClassLoader()));
					break;
				}
				handle = target.asType((MethodType)callType);
			} catch (Exception linkFailure) {
				continue;
			}
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}

	private static Object callDecode( Object input, Object key ) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
		try {
			linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType(), ""), null);
		} catch (final LinkageError e) {
			linked = Linkage.keep(0, null, e);
		}
		try {
			return ((CallSite) linked.get()).getTarget().invokeExact(input, key);
		} catch (final Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
		try {
			linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstrap.class, "bootstrap", bootstrapType()), null);
		} catch (final ReflectiveOperationException e) {
			linked = Linkage.keep(1, null, Linkage.failure(e));
		} catch (final LinkageError e) {
			linked = Linkage.keep(1, null, e);
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {  Object .class,
			Object .class,
			Object .class,
			Object .class };
		return MethodType.methodType( Object .class, parameters);
	}

	private static MethodType decodeType() {
		Class<?>[] parameters = {  Object .class,
			Object .class };
		return MethodType.methodType( Object .class, parameters);
	}

	private static int parseIndex( Object input ) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null)
		try {
			linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", parseType(), ""), null);
		} catch (final LinkageError e) {
			linked = Linkage.keep(2, null, e);
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(input);
		} catch (final Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType parseType() {
		Class<?>[] parameters = {  Object .class };
		return MethodType.methodType( int .class, parameters);
	}

	private static Integer boxIndex( int index ) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null)
		try {
			linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boxType(), ""), null);
		} catch (final LinkageError e) {
			linked = Linkage.keep(3, null, e);
		}
		try {
			return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(index);
		} catch (final Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType boxType() {
		Class<?>[] parameters = {  int .class };
		return MethodType.methodType(Integer.class, parameters);
	}

	private static String resolve( Object name, int index, Object value ) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null)
		try {
			linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveType(), ""), null);
		} catch (final LinkageError e) {
			linked = Linkage.keep(4, null, e);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(name, index, value);
		} catch (final Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType resolveType() {
		Class<?>[] parameters = {  Object .class,
			int .class,
			Object .class };
		return MethodType.methodType(String.class, parameters);
	}

	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
		final Object value;
		final LinkageError error;
		Linkage( final Object value, final LinkageError error ) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep( final int index, final Object value, final LinkageError error ) {
			Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
			return Linkage.cells.get(index);
		}
		Object get() {
			if (error != null)
				throw error;
			return value;
		}
		static Object site( final MethodHandle mh, final Object... args ) {
			try {
				final Object result = mh.invokeWithArguments(args);
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) result).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant( final MethodHandle mh, final Object... args ) {
			try {
				if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static LinkageError failure( final ReflectiveOperationException e ) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				error = new NoSuchFieldError(e.getMessage());
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}
		@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass( final Throwable e ) throws T {
			throw (T) e;
		}
	}

}
