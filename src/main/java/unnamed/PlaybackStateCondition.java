/*
 * Job constraint check driven by a Boolean tracker from TrackerRegistry. It applies to jobs whose
 * constraints report isSet, and such a job is constrained while the tracked value is false.
 */
package unnamed;

import android.content.Context;

public class PlaybackStateCondition extends TrackedCondition<Boolean> {
   public PlaybackStateCondition(Context context, TaskRunner runner) {
      super(TrackerRegistry.getInstance(context, runner).getTracker());
   }

   @Override
   public boolean hasConstraint(JobSpec spec) {
      return spec.constraints.isSet();
   }

   @Override
   public boolean isConstrained(Boolean value) {
      boolean constrained;
      if(!value.booleanValue()) {
         constrained = true;
      } else {
         constrained = false;
      }

      return constrained;
   }
}
