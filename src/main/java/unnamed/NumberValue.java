/*
 * JSON number value tied to a tree node. Equality and hashing use both the Double and the node,
 * while compareValue orders by the number alone.
 */
package unnamed;

public class NumberValue extends JsonValue<NumberValue> {
   public final Double value;

   public NumberValue(Double value, TreeNode node) {
      super(node);
      this.value = value;
   }

   @Override
   public NumberValue withContext(TreeNode node) {
      Utilities.assertTrue(Path.isValid(node));
      return new NumberValue(this.value, node);
   }

   @Override
   public String describe(TreeNode.Variant variant) {
      StringBuilder description = new StringBuilder();
      description.append(this.describeContext(variant));
      description.append("number:");
      description.append(Utilities.doubleToString(this.value));
      return description.toString();
   }

   /**
    * Double.equals treats NaN as equal to NaN and 0.0 as unequal to -0.0, so values that differ
    * only in the sign of zero are unequal.
    */
   @Override
   public boolean equals(Object other) {
      boolean matches = other instanceof NumberValue;
      boolean result = false;
      if(!matches) {
         matches = false;
      } else if(this.value.equals(((NumberValue)other).value) && this.node.equals(((NumberValue)other).node)) {
         matches = true;
      } else {
         matches = false;
      }

      if(matches) {
         result = true;
      }

      return result;
   }

   @Override
   public Object getValue() {
      return this.value;
   }

   @Override
   public int hashCode() {
      return this.value.hashCode() + this.node.hashCode();
   }

   @Override
   public JsonValue.ValueType getValueType() {
      return JsonValue.ValueType.Number;
   }

   /**
    * Double.compareTo puts -0.0 below 0.0 and NaN above every other number; the nodes play no
    * part.
    */
   @Override
   public int compareValue(NumberValue other) {
      return this.value.compareTo(other.value);
   }
}
