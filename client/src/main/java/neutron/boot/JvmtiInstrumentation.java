/*
 * The Instrumentation of the attach paths that have no -javaagent (Boot.run and Boot.runOwned,
 * called by an injector inside the game). It forwards every call to the JVMTI-backed
 * Instrumentation that Byte Buddy's agent obtains by attaching to this very JVM; the first
 * instance in a JVM performs that attach, later ones reuse its result.
 */
package neutron.boot;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import net.bytebuddy.agent.ByteBuddyAgent;

public final class JvmtiInstrumentation implements Instrumentation {
    private final Instrumentation jvmti;

    /**
     * Throws IllegalStateException when the JVM refuses the attach (no jdk.attach module, or
     * attaching disabled).
     */
    public JvmtiInstrumentation() {
        this.jvmti = ByteBuddyAgent.install();
    }

    @Override public void addTransformer(ClassFileTransformer transformer, boolean canRetransform) {
        jvmti.addTransformer(transformer, canRetransform);
    }
    @Override public void addTransformer(ClassFileTransformer transformer) { jvmti.addTransformer(transformer); }
    @Override public boolean removeTransformer(ClassFileTransformer transformer) {
        return jvmti.removeTransformer(transformer);
    }
    @Override public boolean isRetransformClassesSupported() { return jvmti.isRetransformClassesSupported(); }
    @Override public void retransformClasses(Class<?>... classes) throws UnmodifiableClassException {
        jvmti.retransformClasses(classes);
    }
    @Override public boolean isRedefineClassesSupported() { return jvmti.isRedefineClassesSupported(); }
    @Override public void redefineClasses(ClassDefinition... definitions)
            throws ClassNotFoundException, UnmodifiableClassException {
        jvmti.redefineClasses(definitions);
    }
    @Override public boolean isModifiableClass(Class<?> type) { return jvmti.isModifiableClass(type); }
    @Override @SuppressWarnings("rawtypes") public Class[] getAllLoadedClasses() { return jvmti.getAllLoadedClasses(); }
    @Override @SuppressWarnings("rawtypes") public Class[] getInitiatedClasses(ClassLoader loader) {
        return jvmti.getInitiatedClasses(loader);
    }
    @Override public long getObjectSize(Object object) { return jvmti.getObjectSize(object); }
    @Override public void appendToBootstrapClassLoaderSearch(JarFile jar) { jvmti.appendToBootstrapClassLoaderSearch(jar); }
    @Override public void appendToSystemClassLoaderSearch(JarFile jar) { jvmti.appendToSystemClassLoaderSearch(jar); }
    @Override public boolean isNativeMethodPrefixSupported() { return jvmti.isNativeMethodPrefixSupported(); }
    @Override public void setNativeMethodPrefix(ClassFileTransformer transformer, String prefix) {
        jvmti.setNativeMethodPrefix(transformer, prefix);
    }
    @Override public void redefineModule(Module module, Set<Module> extraReads, Map<String, Set<Module>> extraExports,
            Map<String, Set<Module>> extraOpens, Set<Class<?>> extraUses, Map<Class<?>, List<Class<?>>> extraProvides) {
        jvmti.redefineModule(module, extraReads, extraExports, extraOpens, extraUses, extraProvides);
    }
    @Override public boolean isModifiableModule(Module module) { return jvmti.isModifiableModule(module); }
}
