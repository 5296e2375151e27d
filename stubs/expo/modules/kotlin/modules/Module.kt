// Stand-in for the Expo modules runtime (expo-modules-core): only what BravodexWidgetsModule calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

/** A native module; the host sets [appContext] before it reads the definition. */
abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    // Functions with arguments. As extensions they rank below the builder's own Function, so
    // that a lambda with no declared argument means a function without arguments.
    @Suppress("UNCHECKED_CAST", "FunctionName")
    fun <R, P0> ModuleDefinitionBuilder.Function(name: String, body: (P0) -> R) =
        function(name) { args -> body(args.getOrNull(0) as P0) }

    @Suppress("UNCHECKED_CAST", "FunctionName")
    fun <R, P0, P1> ModuleDefinitionBuilder.Function(name: String, body: (P0, P1) -> R) =
        function(name) { args -> body(args.getOrNull(0) as P0, args.getOrNull(1) as P1) }
}
