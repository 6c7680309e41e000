/*
 * Records calls on an interface into the buffer and replays them on construction. Each call
 * becomes an entry of a signature hash, an argument length and the serialized arguments. The
 * constructor maps hashes to Builder callbacks before build runs them.
 */
package com.github.caldebex.stash;

import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.TypeName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/** Dynamic proxy backed object stash. */
public class ProxyStash<P> extends DefaultStash<P> implements InvocationHandler {

  @SuppressWarnings("unchecked")
  public static <P> P create(Class<P> prevalentInterface, P prevalent, ByteBuffer buffer) {
    assert prevalentInterface.isInterface();
    // The proxy also implements Stash, so callers can cast it to reach age, buffer, flush and
    // close on this handler.
    return (P)
        Proxy.newProxyInstance(
            ProxyStash.class.getClassLoader(),
            new Class[] {prevalentInterface, Stash.class},
            new ProxyStash<>(prevalentInterface, prevalent, buffer));
  }

  protected final Class<P> prevalentInterface;

  public ProxyStash(Class<P> prevalentInterface, P prevalent, ByteBuffer buffer) {
    super(prevalent, buffer);
    this.prevalentInterface = prevalentInterface;

    Map<Long, Runnable> builders = new LinkedHashMap<>();
    // Two methods with one key would make replay ambiguous, so construction fails instead.
    for (Method method : prevalentInterface.getMethods()) {
      MethodSpec spec = buildMethodSpec(method);
      long hash = buildMethodHash(spec);
      if (builders.put(hash, new Builder(method)) != null) {
        throw new IllegalStateException("Hash collision detected!");
      }
    }
    // Replay runs before any proxy exists, so rebuilt calls go straight to the prevalent object
    // and are not recorded again.
    build(builders);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    Object target = prevalent;
    // Stash and Object methods run on this handler, are never recorded and never raise the count.
    if (method.getDeclaringClass() == Stash.class || method.getDeclaringClass() == Object.class) {
      target = this;
    }
    // The saved position lets a failed write or a throwing call be rolled back, so the next call
    // overwrites that entry.
    int position = buffer.position();
    if (target == prevalent) {
      // Store method hash and arguments in system buffer
      MethodSpec spec = buildMethodSpec(method);
      buffer.putLong(buildMethodHash(spec));
      try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
          ObjectOutput oo = new ObjectOutputStream(baos)) {
        oo.writeObject(args);
        byte[] bytes = baos.toByteArray();
        // The argument array is null for methods without arguments. A buffer overflow here is
        // caught as well and rewinds.
        buffer.putInt(bytes.length);
        buffer.put(bytes);
      } catch (Exception e) {
        buffer.position(position);
        throw new RuntimeException("Writing arguments " + args + " failed!", e);
      }
    }
    Object result;
    try {
      result = method.invoke(target, args);
    } catch (InvocationTargetException e) {
      buffer.position(position);
      throw e.getCause();
    }
    if (target == prevalent) {
      // The count rises only after success, so an entry that was written but not committed is
      // skipped on replay.
      commit();
      if (result == prevalent) {
        // Returning the proxy instead of the bare object keeps chained calls recorded.
        result = proxy;
      }
    }
    return result;
  }

  public MethodSpec buildMethodSpec(Method method) {
    MethodSpec.Builder builder = MethodSpec.methodBuilder(method.getName());
    builder.returns(TypeName.get(method.getGenericReturnType()));
    for (Parameter parameter : method.getParameters()) {
      builder.addParameter(
          ParameterSpec.builder(TypeName.get(parameter.getParameterizedType()), parameter.getName())
              .build());
    }
    return builder.build();
  }

  public long buildMethodHash(MethodSpec spec) {
    CRC32 crc32 = new CRC32();
    crc32.update(spec.name.getBytes());
    // The return type and parameter names are left out, so only the name and parameter types
    // identify a method.
    spec.parameters.forEach(parameter -> crc32.update(parameter.type.toString().getBytes()));
    return crc32.getValue();
  }

  public String buildMethodHashString(MethodSpec spec) {
    String value = Long.toHexString(buildMethodHash(spec)).toUpperCase();
    // Pads to eight hex digits: hash 0x1A2B gives "00001A2B", and the result is "0x00001A2BL", a
    // Java long literal.
    value = ("00000000" + value).substring(value.length());
    return "0x" + value + "L";
  }

  class Builder implements Runnable {

    final Method method;

    Builder(Method method) {
      this.method = method;
    }

    @Override
    public void run() {
      // build has already consumed the hash, so this reads the length and argument bytes that
      // follow it.
      int length = buffer.getInt();
      byte[] bytes = new byte[length];
      buffer.get(bytes);
      try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
          ObjectInput oi = new ObjectInputStream(bais)) {
        Object[] arguments = (Object[]) oi.readObject();
        method.invoke(prevalent, arguments);
      } catch (Exception e) {
        throw new RuntimeException("Reading object from " + bytes + " failed!", e);
      }
    }
  }
}
