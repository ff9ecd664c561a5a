/*
 * Copies Robolectric's default class-loader configuration into a builder and rebuilds it from the
 * same lists, changing only shouldAcquire.
 */
package helium314.keyboard

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric's runner, except that the app's own class in the kotlin package (NotNullVar) is
 * loaded in the sandbox with the rest of the app; Robolectric leaves kotlin.* to the JVM.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration {
        // super's configuration seeds the builder, so every default list is kept.
        val b = InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        return object : InstrumentationConfiguration(
            b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages, b.instrumentedClasses,
            b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
            b.classesToNotInstrumentRegex,
        ) {
            // The prefix test also catches any class whose name continues NotNullVar's, such as
            // its nested classes, so they share the sandbox loader with it.
            override fun shouldAcquire(name: String) = name.startsWith("kotlin.properties.NotNullVar") || super.shouldAcquire(name)
        }
    }
}
