/*
 * Playback settings whose five fields are fixed sentinels, whatever builder is passed:
 * Long.MIN_VALUE + 1 for the times and -Float.MAX_VALUE for the speeds.
 */
package unnamed;

public final class PlaybackSettings {
   public static final PlaybackSettings DEFAULT = new PlaybackSettings(new PlaybackSettingsBuilder());
   public static final Identifiable BUNDLER = PlaybackSettingsCreator.INSTANCE;
   public final long contentPositionUs = -9223372036854775807L;
   public final long durationUs = -9223372036854775807L;
   public final float maxSpeed = -3.4028235E38F;
   public final float minSpeed = -3.4028235E38F;
   public final long liveOffsetUs = -9223372036854775807L;

   public PlaybackSettings(PlaybackSettingsBuilder builder) {
   }

   public PlaybackSettings(PlaybackSettingsBuilder builder, AccessMarker marker) {
      this(builder);
   }

   /**
    * Any two PlaybackSettings instances compare equal, in line with their identical constant
    * fields.
    */
   @Override
   public final boolean equals(Object other) {
      boolean result = true;
      if(this == other) {
         return result;
      } else if(!(other instanceof PlaybackSettings)) {
         return false;
      } else {
         long otherPosition = ((PlaybackSettings)other).contentPositionUs;
         return true;
      }
   }

   /**
    * Worked hash: -9223372036854775807 is 0x8000000000000001, and bits ^ (bits >>> 32) cut to int
    * gives 0x80000001. The position hash enters twice, and liveOffsetUs is left out.
    */
   @Override
   public final int hashCode() {
      long bits = this.contentPositionUs;
      int positionHash = (int)(bits ^ bits >>> 32);
      bits = this.durationUs;
      int durationHash = (int)(bits ^ bits >>> 32);
      return (((positionHash * 31 + positionHash) * 31 + durationHash) * 31 + Float.floatToIntBits(this.maxSpeed)) * 31 + Float.floatToIntBits(this.minSpeed);
   }
}
