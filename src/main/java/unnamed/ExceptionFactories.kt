/*
 * Builds, for a Throwable subclass, a function that makes a new instance of that subclass around a
 * given cause, using its public constructors; recoverException uses RecoverableException.recover
 * or the cloner's function for the runtime class. A type whose instance field count differs from
 * Throwable's gets IdentityFunction.IDENTITY, which yields null. Any failure while building or
 * invoking yields null instead of throwing.
 */
package unnamed

import java.lang.reflect.Constructor
import java.lang.reflect.Modifier

@JvmField
val baseDepth: Int = safeInstanceFieldCount(java.lang.Throwable::class.java, -1)

@JvmField
val cloner: ExceptionCloner = try {
    // If the platform check itself throws, ReflectionCloner is used.
    if (PlatformCheck.isSupported()) ReflectionCloner else FallbackCloner
} catch (ignored: Throwable) {
    ReflectionCloner
}

fun getExceptionFactory(type: Class<out Throwable>): (Throwable) -> Throwable? {
    return createExceptionFactory(type)
}

fun createExceptionFactory(type: Class<out Throwable>): (Throwable) -> Throwable? {
    val defaultFactory = IdentityFunction.IDENTITY
    // Only types with the same instance field count as Throwable are copied through a constructor
    if (baseDepth != safeInstanceFieldCount(type, 0)) return defaultFactory
    // Sorted by parameter count, largest first: constructors taking 0, 2 and 1 parameters are
    // tried as 2, 1, 0, so (String, Throwable) is chosen before message-only or no-arg forms.
    val constructors = type.constructors.sortedWith(Comparator { a, b ->
        compareValues(b.parameterTypes.size, a.parameterTypes.size)
    })
    for (constructor in constructors) {
        val factory = constructorFactory(constructor)
        if (factory != null) {
            return factory
        }
    }
    return defaultFactory
}

/**
 * Returns null for arities above 2, for a single parameter other than Throwable or String, and for
 * a pair other than (String, Throwable); the built functions return null if construction or
 * initCause throws.
 */
fun constructorFactory(constructor: Constructor<*>): ((Throwable) -> Throwable?)? {
    val params = constructor.parameterTypes
    return when (params.size) {
        0 -> ({ cause: Throwable ->
            runCatching {
                (constructor.newInstance() as Throwable).apply { initCause(cause) }
            }.getOrNull()
        })
        1 -> when (val param = params[0]) {
            java.lang.Throwable::class.java -> ({ cause: Throwable ->
                runCatching { constructor.newInstance(cause) as Throwable }.getOrNull()
            })
            String::class.java -> ({ cause: Throwable ->
                runCatching {
                    (constructor.newInstance(cause.message) as Throwable).apply {
                        initCause(cause)
                    }
                }.getOrNull()
            })
            else -> null
        }
        2 -> (params[0] == String::class.java && params[1] == Throwable::class.java).let { ok ->
            if (!ok) null else ({ cause: Throwable ->
                runCatching {
                    constructor.newInstance(cause.message, cause) as Throwable
                }.getOrNull()
            })
        }
        else -> null
    }
}

fun countInstanceFields(type: Class<*>, initial: Int = 0): Int {
    var count = initial
    var c: Class<*>? = type
    do {
        // Adds the fields declared directly on each class while walking up the superclass chain.
        count += c!!.declaredFields.count { !Modifier.isStatic(it.modifiers) }
        c = c.superclass
    } while (c != null)
    return count
}

fun safeInstanceFieldCount(type: Class<*>, fallback: Int): Int {
    // Resolves the Kotlin class of the type; the result is not used
    type.kotlin
    return runCatching { countInstanceFields(type) }.getOrDefault(fallback)
}

@Suppress("UNCHECKED_CAST")
fun <E : Throwable> E.recoverException(): E? {
    return if (this is RecoverableException) {
        runCatching { this.recover() as E }.getOrNull()
    } else {
        cloner.get(this::class.java)(this) as E?
    }
}
