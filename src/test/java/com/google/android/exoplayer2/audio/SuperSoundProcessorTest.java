/*
 * Checks an audio processor on one-second stereo 16-bit sines at 44.1 kHz. The cases cover
 * pass-through with the default config, level and frequency-selective changes, mixing between
 * channels, level normalisation over several buffers, a JSON round trip of the config and refusal
 * of float PCM. Each run configures, flushes and feeds one whole buffer, then reads the output.
 * RMS is measured only on the second half of that output, so filter start-up does not skew the
 * levels.
 */
package com.google.android.exoplayer2.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class SuperSoundProcessorTest {
    private static final int RATE = 44100;

    /** One second of a stereo 16-bit sine, at the given amplitude on each side. */
    private static short[] sine(double hz, double left, double right) {
        // Samples are interleaved, with left sample i at index 2i and right at 2i+1, so one second
        // is 88200 shorts. Amplitude 1.0 maps to 32767, the largest positive 16-bit value.
        short[] pcm = new short[2 * RATE];
        for (int i = 0; i < RATE; i++) {
            double s = Math.sin(2 * Math.PI * hz * i / RATE);
            pcm[2 * i] = (short) Math.round(s * left * 32767);
            pcm[2 * i + 1] = (short) Math.round(s * right * 32767);
        }
        return pcm;
    }

    private static short[] run(SuperSoundProcessor processor, short[] pcm) throws Exception {
        processor.configure(new AudioProcessor.AudioFormat(RATE, 2, C.ENCODING_PCM_16BIT));
        // Calling flush after configure makes the new format take effect before the first input is
        // queued.
        processor.flush();
        return feed(processor, pcm);
    }

    private static short[] feed(SuperSoundProcessor processor, short[] pcm) {
        // The direct buffer uses native byte order, as the player's PCM does. getOutput is read
        // straight after queueInput, so each feed expects all output for its input at once.
        ByteBuffer in = ByteBuffer.allocateDirect(pcm.length * 2).order(ByteOrder.nativeOrder());
        in.asShortBuffer().put(pcm);
        processor.queueInput(in);
        ByteBuffer out = processor.getOutput();
        short[] result = new short[out.remaining() / 2];
        out.asShortBuffer().get(result);
        return result;
    }

    /** RMS of one channel over the last half second (past the filters' settling). */
    private static double rms(short[] pcm, int channel) {
        double sum = 0;
        int n = 0;
        // Starting at half the length plus the channel keeps the channel parity. For an
        // 88200-sample buffer the left channel reads 44100, 44102 and so on. The result is scaled
        // by 32768, so a full-scale sine measures about 0.707.
        for (int i = pcm.length / 2 + channel; i < pcm.length; i += 2, n++)
            sum += (double) pcm[i] * pcm[i];
        return Math.sqrt(sum / n) / 32768;
    }

    private static SuperSoundProcessor.Config.a config() {
        return new SuperSoundProcessor.Config.a();
    }

    @Test
    public void defaultConfigPassesPcmThroughAndPreampRaisesLevel() throws Exception {
        short[] pcm = sine(1000, 0.2, 0.1);
        assertArrayEquals(pcm, run(new SuperSoundProcessor(config().a()), pcm));

        // +6 dB preamp counts only with the equaliser on
        assertArrayEquals(pcm, run(new SuperSoundProcessor(config().f(6).a()), pcm));
        short[] louder = run(new SuperSoundProcessor(config().f(6).e(true).a()), pcm);
        // A 0.2 sine has an RMS of 0.2/√2 ≈ 0.141 in these units. The expected level is twice
        // that, about 0.283, within 0.01.
        assertEquals(2 * 0.2 / Math.sqrt(2), rms(louder, 0), 0.01);
    }

    @Test
    public void equaliserBandAndBassBoostChangeOnlyTheirFrequencies() throws Exception {
        SuperSoundProcessor.Config band1k = config().e(true).c(5, 12).a();
        // The 1 kHz tone is expected at four times its input RMS (0.1·4/√2 ≈ 0.283), while a 60 Hz
        // tone stays at 0.1/√2 ≈ 0.071.
        assertEquals(0.1 * 4 / Math.sqrt(2), rms(run(new SuperSoundProcessor(band1k), sine(1000, 0.1, 0.1)), 0), 0.01);
        assertEquals(0.1 / Math.sqrt(2), rms(run(new SuperSoundProcessor(band1k), sine(60, 0.1, 0.1)), 0), 0.01);

        SuperSoundProcessor.Config bass = config().b(true).a();
        assertTrue(rms(run(new SuperSoundProcessor(bass), sine(40, 0.1, 0.1)), 0) > 1.8 * 0.1 / Math.sqrt(2));
        assertEquals(0.1 / Math.sqrt(2), rms(run(new SuperSoundProcessor(bass), sine(5000, 0.1, 0.1)), 0), 0.005);
    }

    @Test
    public void stereoModes() throws Exception {
        short[] leftOnly = sine(200, 0.3, 0);
        // widening leaves a centred (mono) signal alone but spreads a one-sided one
        short[] mono = sine(200, 0.3, 0.3);
        assertArrayEquals(mono, run(new SuperSoundProcessor(config().h(1).a()), mono));
        short[] wide = run(new SuperSoundProcessor(config().h(1).a()), leftOnly);
        assertTrue(rms(wide, 1) > 0.05 && rms(wide, 0) > 0.3 / Math.sqrt(2));

        // each crossfeed feeds the low left signal into the right, Jan Meier the least
        double[] fed = new double[3];
        // Modes 2 to 4 go to indices 0 to 2. The right channel of a left-only input measures how
        // much crossed over, and the asserted order falls strictly.
        for (int mode = 2; mode <= 4; mode++)
            fed[mode - 2] = rms(run(new SuperSoundProcessor(config().h(mode).a()), leftOnly), 1);
        assertTrue(fed[0] > fed[1] && fed[1] > fed[2] && fed[2] > 0.01);
    }

    @Test
    public void loudnessNormalisationRaisesQuietAudioUpToItsLimits() throws Exception {
        SuperSoundProcessor processor = new SuperSoundProcessor(config().a());
        short[] quiet = sine(440, 0.01, 0.01);
        assertArrayEquals(quiet, run(processor, quiet));

        // the new config counts from the next buffer; over seconds the gain rises to its 11 dB cap
        processor.j(config().g(-16, 11, -1.5).a());
        short[] raised = feed(processor, quiet);
        assertTrue(rms(raised, 0) > 1.2 * rms(quiet, 0));
        for (int second = 0; second < 5; second++)
            raised = feed(processor, quiet);
        // The gain in decibels comes from the RMS ratio: a ratio of about 3.55 gives
        // 20·log10(3.55) ≈ 11 dB.
        double gainDb = 20 * Math.log10(rms(raised, 0) / rms(quiet, 0));
        assertEquals(11, gainDb, 0.3);

        // a loud signal is pulled under the -1.5 dBFS ceiling
        short[] loud = run(new SuperSoundProcessor(config().g(-16, 11, -1.5).a()), sine(440, 1, 1));
        // The bound is 10^(−1.5/20)·32768 ≈ 27571, plus one for rounding.
        for (short s : loud)
            assertTrue(Math.abs(s) <= Math.pow(10, -1.5 / 20) * 32768 + 1);
    }

    @Test
    public void configRoundTripsThroughJson() {
        SuperSoundProcessor.Config config = config().e(true).f(-3).c(2, 4.5).b(true).h(3).g(-16, 11, -1.5).a();
        SuperSoundProcessor.Config back = SuperSoundProcessor.Config.fromJson(config.toJson());
        assertEquals(config.toJson(), back.toJson());
        assertEquals(4.5, back.getEqBandGains()[2], 0);
        assertEquals(3, back.getMode());
        assertTrue(back.getBassBoost() && back.isEqEnabled());
        // Text that is not a config yields null rather than an exception.
        assertNull(SuperSoundProcessor.Config.fromJson("not a config"));
    }

    @Test(expected = AudioProcessor.UnhandledAudioFormatException.class)
    public void refusesFloatPcm() throws Exception {
        new SuperSoundProcessor(config().a()).configure(new AudioProcessor.AudioFormat(RATE, 2, C.ENCODING_PCM_FLOAT));
    }
}
