/*
 * Script builtin that takes a key and a fallback, and returns the key's stored string from a
 * VariableStore or else the fallback.
 */
package unnamed;

import java.util.List;

public final class GetValueFunction extends BuiltinFunction {
   public final VariableStore variables;

   /**
    * runtime and name are not kept; the registered name is always getValue.
    */
   public GetValueFunction(ScriptRuntime runtime, String name, VariableStore variables) {
      super("getValue");
      this.variables = variables;
   }

   @Override
   public final ScriptValue call(ScriptContext context, List arguments) {
      ArgumentChecks.requireCount("getValue", 2, arguments);
      // Both arguments are evaluated before the lookup, so the fallback expression runs even when
      // the key is found.
      ScriptValue key = context.evaluate((ScriptValue)arguments.get(0));
      ScriptValue fallback = context.evaluate((ScriptValue)arguments.get(1));
      String keyName = key.asString();
      String value = this.variables.lookup(keyName);
      if(value != null) {
         fallback = new StringValue(value);
      }

      return fallback;
   }
}
