/*
 * Applies a channel vocoder to chunks of 16-bit audio. The incoming samples are the modulator, and
 * the summed FFT magnitude of each of its frequency bands scales the matching band of a looped
 * carrier decoded from little-endian 16-bit bytes. processChunk moves a window of windowLength
 * samples forward one hop (windowLength - windowOverlap) at a time and runs vocodeWindow on each
 * window. It then crossfades the overlap between consecutive outputs, which are held in two
 * swapped buffers. inputPos and outputPos reset at the end of every call, but carrierPos carries
 * on, so the carrier resumes where it stopped.
 */
package com.jalletor.megaphoto;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Vocoder extends AudioFilter {
    private static final String TAG = "Vocoder";
    private static final double PI = Math.PI;
    private static final int DEFAULT_WINDOW_TIME = 20;
    private int windowLength; // in samples; must be a power of 2
    private int windowOverlap; // in samples
    /**
     * Number of frequency bands; vocodeWindow splits the lower half of the spectrum into this many
     * equal bins, and the top bin takes any remainder.
     */
    private int bandCount;
    /**
     * Gain applied before clamping to [-1, 1] in complexToSampleArray.
     */
    private double volume;
    /**
     * When true, each band's modulator sum is divided by the band's summed carrier magnitude, so
     * the carrier's own level in that band cancels out.
     */
    private boolean normalize;

    private int modulatorRate;
    /**
     * Full-scale values used to map samples to and from [-1, 1]; setCarrierData sets all three to
     * Short.MAX_VALUE, so they stay zero until that call.
     */
    private short modulatorMaxMagnitude;

    private short carrierMaxMagnitude;
    private int carrierLength;
    /**
     * Carrier samples read cyclically by loop, with carrierPos as the read cursor.
     */
    private short[] carrierData;

    private short outputMaxMagnitude;

    private FFT fft;

    /**
     * After each window, the last windowOverlap samples of these buffers are shifted to the front.
     */
    private short[] modulatorSampleBuffer;
    private short[] carrierSampleBuffer;
    private short[] outputSampleBuffer1;
    private short[] outputSampleBuffer2;

    /**
     * realFftMag overwrites modulator in place and the forward FFT overwrites loopedCarrier, so
     * both are refilled before every window.
     */
    private double[] modulator;
    private double[][] loopedCarrier;
    private double[][] output;

    /**
     * Both positions at zero marks a new chunk, which triggers the priming window.
     */
    private int inputPos;
    private int carrierPos;
    private int outputPos;

    private short[] outputOld;
    private short[] outputNew;

    public Vocoder(Context context, int windowLength, int windowOverlap, int bandCount, double volume,
                   boolean normalize) throws IOException {
        this.windowLength = windowLength;
        this.windowOverlap = windowOverlap;
        this.bandCount = bandCount;
        this.volume = volume;
        this.normalize = normalize;

        this.modulatorRate = 44100;

        allocateMemory();
        this.fft = new FFT(windowLength);

        this.carrierPos = 0;
        this.inputPos = 0;
        this.outputPos = 0;
        this.outputOld = outputSampleBuffer1;
        this.outputNew = outputSampleBuffer2;

        // load default carrier data
        InputStream stream = context.getResources().openRawResource(AppResources.raw.white512);
        byte[] bytes = new byte[stream.available()];
        stream.read(bytes);
        stream.close();
        // setCarrierData also sets the max-magnitude scales that processChunk divides by.
        this.setCarrierData(bytes);
    }

    private void allocateMemory() {
        this.modulatorSampleBuffer = new short[windowLength];
        this.carrierSampleBuffer = new short[windowLength];
        this.outputSampleBuffer1 = new short[windowLength];
        this.outputSampleBuffer2 = new short[windowLength];
        this.modulator = new double[windowLength];
        this.loopedCarrier = new double[windowLength][2];
        this.output = new double[windowLength][2];
    }

    /**
     * Takes only the real part, scales it by volume, clamps it to [-1, 1] and multiplies by
     * maxMagnitude. For example 0.6 with volume 2 becomes 1.2, is clamped to 1 and yields 32767.
     */
    private void complexToSampleArray(double[][] input, short[] output, int length, short maxMagnitude,
                                      double volume) {
        for (int i = 0; i < length; i++) {
            double val = input[i][0] * volume;
            if (val < -1) {
                val = -1;
            } else if (val > 1) {
                val = 1;
            }
            val *= maxMagnitude;
            output[i] = (short) val;
        }
    }

    /**
     * Copies length carrier samples, wrapping to the start of carrierData when carrierPos reaches
     * carrierLength. With carrierLength 1000, carrierPos 900 and length 256, it copies 100
     * samples, wraps, copies 156 more and leaves carrierPos at 156. It needs carrierLength > 0 to
     * advance.
     */
    private void loop(short[] out, int startIdx, int length) {
        while (length > 0) {
            int thisTime = Math.min(length, carrierLength - carrierPos);
            System.arraycopy(carrierData, carrierPos, out, startIdx, thisTime);
            startIdx += thisTime;
            length -= thisTime;
            carrierPos += thisTime;
            if (carrierPos >= carrierLength) carrierPos = 0;
        }
    }

    /**
     * Dividing by the length here means the unscaled inverse transform in vocodeWindow does not
     * multiply the level by length.
     */
    private void normalizeFft(double[][] data, int length) {
        for (int i = 0; i < length; i++) {
            data[i][0] /= length;
            data[i][1] /= length;
        }
    }

    /*
     * The length-N FFT of a real sequence can be trivially converted to a length-N/2
     * FFT of complex numbers (each pair of samples is a single complex number).
     * This function does that and then returns only the magnitude part of the
     * length-N/2 frequency domain.
     */
    private void realFftMag(double[] data, int length) {
        // Packing leaves ffts complex points, so a half-size transform with its own tables is
        // built on each call.
        final int ffts = length / 2;
        double[][] cdata = new double[ffts][2];
        for (int i = 0; i < length; i++) {
            if (i % 2 == 0) cdata[i / 2][0] = data[i];
            else cdata[i / 2][1] = data[i];
        }
        FFT fft = new FFT(ffts);
        fft.fft(cdata, ffts);
        // The DC bin is the sum of all samples divided by length; it is stored signed, not as a
        // magnitude.
        data[0] = (cdata[0][0] + cdata[0][1]) / length;
        for (int i = 1; i < ffts; i++) {
            double c = Math.cos(i * 2 * PI / length);
            double s = Math.sin(i * 2 * PI / length);
            // Bins i and ffts - i of the packed transform are combined with the angle
            // 2*PI*i/length to recover bin i of the full real transform, and its magnitude
            // replaces data[i].
            double x = (cdata[i][1] + cdata[ffts - i][1]) / 2;
            double y = (cdata[i][0] - cdata[ffts - i][0]) / 2;
            double real = ((cdata[i][0] + cdata[ffts - i][0]) / 2 + c * x - s * y) / ffts;
            double imag = ((cdata[i][1] - cdata[ffts - i][1]) / 2 - s * x - c * y) / ffts;
            data[i] = Math.sqrt(real * real + imag * imag);
        }
        // The Nyquist bin is the even sum minus the odd sum, also signed. Entries above ffts keep
        // their time-domain values; vocodeWindow reads only indices below windowLength / 2.
        data[ffts] = (cdata[0][0] - cdata[0][1]) / length;
    }

    /**
     * Scales each sample to a fraction of full scale, e.g. 16384 / 32767 ≈ 0.5, with a zero
     * imaginary part ready for the complex FFT.
     */
    private void sampleToComplexArray(short[] input, double[][] output, int length, short maxMagnitude) {
        for (int i = 0; i < length; i++) {
            output[i][0] = (double) input[i] / maxMagnitude;
            output[i][1] = 0;
        }
    }

    private void sampleToRealArray(short[] input, double[] output, int length, short maxMagnitude) {
        for (int i = 0; i < length; i++) {
            output[i] = (double) input[i] / maxMagnitude;
        }
    }

    /*
     * Performs a channel vocoder operation on one window: each band of the carrier spectrum is
     * scaled by the modulator's summed magnitude in that band, then transformed back to the time domain.
     * Since FFT coefficients are symmetrical (complex conjugates), both the lower and the mirrored
     * upper half are filled.
     */
    private void vocodeWindow(double[] modulator, double[][] carrier, double[][] output) {
        // With windowLength 1024 and bandCount 10, w is 1024 / 20 = 51 and w1 is 512 - 9 * 51 =
        // 53, so the top band absorbs the bins lost to integer division.
        final int w = windowLength / (bandCount * 2); // width of each filter bin
        final int w1 = windowLength / 2 - (bandCount - 1) * w; // width of top filter bin
        realFftMag(modulator, windowLength);
        fft.fft(carrier, windowLength);
        normalizeFft(carrier, windowLength);

        for (int m = 0; m < bandCount; m++) {
            int mw = (m == (bandCount - 1)) ? w1 : w;
            // i walks up from the band start while i1 walks down from windowLength - 1 by the same
            // offset, so together the bands write every output index.
            int i = m * w, i1 = windowLength - i - 1;
            double avg = 0;
            double divisor = 0;
            int ii = 0;
            while (ii < mw) { // just compute 1 upper and 1 lower (symmetric)
                // avg is a running sum over the band, not a mean.
                avg += modulator[i];
                if (normalize) {
                    divisor += Math.sqrt(carrier[i][0] * carrier[i][0] + carrier[i][1] * carrier[i][1]) +
                            Math.sqrt(carrier[i1][0] * carrier[i1][0] + carrier[i1][1] * carrier[i1][1]);
                }
                i++;
                i1--;
                ii++;
            }
            if (!normalize) divisor = 1;
            // A zero carrier sum is raised to 0.0001 so the division stays finite.
            if (divisor == 0) divisor = 0.0001;
            i = m * w;
            i1 = windowLength - i - 1;
            ii = 0;
            while (ii < mw) { // now fill in respective parts of complex output
                output[i][0] = carrier[i][0] * avg / divisor;
                output[i][1] = carrier[i][1] * avg / divisor;
                output[i1][0] = carrier[i1][0] * avg / divisor;
                output[i1][1] = carrier[i1][1] * avg / divisor;
                i++;
                i1--;
                ii++;
            }
        }
        fft.invFft(output, windowLength);
    }


    /**
     * Returns a block the same length as the input, lagging it by one hop. The first hop comes
     * from a priming window whose modulator is all zeros, so its band sums, and therefore those
     * samples, are zero. Output for the last hop of input falls past the returned array and is
     * dropped.
     */
    @Override
    protected short[] processChunk(short[] input, int sampleRate) {
        this.modulatorRate = sampleRate;
        int inputTotalLength = input.length;
        short[] output = new short[inputTotalLength];

        // initial handling before processing window: fill the complete first slide window by looping carrier
        if (inputPos == 0 && outputPos == 0) { // fresh data
            Arrays.fill(this.modulatorSampleBuffer, (short) 0); // clear the modulator buffer
            // Fills the whole carrier window so it is complete before the first real window.
            loop(this.carrierSampleBuffer, 0, windowLength);
            sampleToRealArray(modulatorSampleBuffer, modulator, windowLength, modulatorMaxMagnitude);
            sampleToComplexArray(carrierSampleBuffer, loopedCarrier, windowLength, carrierMaxMagnitude);
            vocodeWindow(modulator, loopedCarrier, this.output);
            complexToSampleArray(this.output, outputOld, windowLength, outputMaxMagnitude, volume);
            int primed = Math.min(windowLength - windowOverlap, inputTotalLength);
            System.arraycopy(outputOld, 0, output, outputPos, primed);
            outputPos += primed;
            // move overlapping portion in windows for next time
            for (int i=0; i<windowOverlap; i++) {
                this.modulatorSampleBuffer[i] = this.modulatorSampleBuffer[windowLength - windowOverlap + i];
                this.carrierSampleBuffer[i] = this.carrierSampleBuffer[windowLength - windowOverlap + i];
            }
        }

        // process one chunk of input at a time and store output; double buffer to ensure smooth transitions between input blocks
        while (inputPos < input.length) {
            int thisTime = Math.min(windowLength - windowOverlap, input.length - inputPos);
            System.arraycopy(input, inputPos, modulatorSampleBuffer, windowOverlap, thisTime);
            // Pads a short final hop with zeros so samples left from earlier windows do not enter
            // the transform.
            if (thisTime < windowLength - windowOverlap) {
                // not enough data to fill a complete sample window
                Arrays.fill(this.modulatorSampleBuffer, windowOverlap + thisTime, windowLength, (short) 0);
            }
            // loop the carrier data to get the required length
            loop(this.carrierSampleBuffer, windowOverlap, windowLength - windowOverlap);
            sampleToRealArray(modulatorSampleBuffer, modulator, windowLength, modulatorMaxMagnitude);
            sampleToComplexArray(carrierSampleBuffer, loopedCarrier, windowLength, carrierMaxMagnitude);
            vocodeWindow(modulator, loopedCarrier, this.output);
            complexToSampleArray(this.output, outputNew, windowLength, outputMaxMagnitude, volume);
            // Over the overlap, the new window ramps in linearly while the previous window's tail
            // ramps out; with windowOverlap 256 and j 64, the new sample weighs 0.25 and the old
            // one 0.75.
            for (int j=0; j<windowOverlap; j++) {
                if (outputPos + j >= inputTotalLength) break;
                double fracOld = (double) (windowOverlap - j) / windowOverlap;
                double fracNew = (double) j / windowOverlap;
                this.outputNew[j] = (short) (this.outputNew[j] * fracNew + this.outputOld[windowLength - windowOverlap + j] * fracOld);
            }
            // Limits the copy to the space left in the returned array, never below zero.
            thisTime = Math.max(0, Math.min(windowLength - windowOverlap, inputTotalLength - outputPos));
            System.arraycopy(outputNew, 0, output, outputPos, thisTime);
            outputPos += thisTime;
            // Advances by a full hop even after a short one, which ends the loop.
            inputPos += windowLength - windowOverlap;
            // move overlapping portion in windows for next time
            for (int i = 0; i < windowOverlap; i++) {
                this.modulatorSampleBuffer[i] = this.modulatorSampleBuffer[windowLength - windowOverlap + i];
                this.carrierSampleBuffer[i] = this.carrierSampleBuffer[windowLength - windowOverlap + i];
            }
            // The window just written becomes the old one for the next crossfade.
            short[] swap = outputNew;
            outputNew = outputOld;
            outputOld = swap;
        }
        // The loop exits only once inputPos reaches input.length, so both positions always reset
        // and the next call primes again.
        if (inputPos >= input.length) {
            inputPos = 0;
            outputPos = 0;
        }
        return output;
    }

    /**
     * Decodes the bytes as little-endian signed 16-bit samples, ignoring an odd trailing byte;
     * carrierPos is kept if it still falls inside the new carrier.
     */
    public void setCarrierData(byte[] data) throws IOException {
        this.modulatorMaxMagnitude = Short.MAX_VALUE;
        this.carrierMaxMagnitude = Short.MAX_VALUE;
        this.outputMaxMagnitude = Short.MAX_VALUE;
        this.carrierLength = data.length / 2;
        if (this.carrierPos >= this.carrierLength) this.carrierPos = 0;
        this.carrierData = new short[this.carrierLength];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < this.carrierLength; i++) {
            this.carrierData[i] = byteBuffer.getShort();
        }
    }

    /**
     * Floor of log base 2: 8 gives 3, 12 gives 3, 1 gives 0.
     */
    private int ilog2(int x) {
        int nb = 0;

        while (x > 0) {
            x >>= 1;
            nb++;
        }
        return --nb;
    }

    /**
     * In-place radix-2 complex FFT on [real, imaginary] pairs; its tables are rebuilt whenever a
     * call passes a different size.
     */
    private static class FFT {
        private int size;
        private double[] cosTable;
        private double[] sinTable;
        private int[] rev;

        public FFT(int size) {
            this.size = size;
            createArrays();
        }

        private void createArrays() {
            final int nb = ilog2(this.size);
            this.cosTable = new double[this.size];
            this.sinTable = new double[this.size];
            this.rev = new int[this.size];
            for (int i = 0; i < this.size; i++) {
                double theta = 2 * PI * i / this.size;
                this.cosTable[i] = Math.cos(theta);
                this.sinTable[i] = Math.sin(theta);
                this.rev[i] = bitrev(i, nb);
            }
        }

        /**
         * Each of the nb stages halves the span n and pairs element r with r + n, rotating the
         * second by exp(-i*theta) taken from the bit-reversed table index. The results come out in
         * bit-reversed order, and the final loop puts them back in natural order.
         */
        public void fft(double x[][], int size) {
            if (this.size != size || this.cosTable == null) {
                this.size = size;
                createArrays();
            }

            final int nb = ilog2(this.size);
            int n = this.size;
            int m = nb;
            for (int k = 0; k < nb; k++) {
                n /= 2;
                m--;
                for (int r = 0; r < this.size;) {
                    for (int j = 0; j < n; j++) {
                        int p = this.rev[r >> m];
                        double tmp_real = x[r + n][0] * cosTable[p] + x[r + n][1] * sinTable[p];
                        double tmp_imag = x[r + n][1] * cosTable[p] - x[r + n][0] * sinTable[p];
                        x[r + n][0] = x[r][0] - tmp_real;
                        x[r + n][1] = x[r][1] - tmp_imag;
                        x[r][0] += tmp_real;
                        x[r][1] += tmp_imag;
                        r++;
                    }
                    r += n;
                }
            }

            for (int i = 0; i < this.size; i++) {
                int j = this.rev[i];
                // Swapping only when j > i exchanges each pair once; a second swap would undo the
                // first.
                if (j <= i)
                    continue;
                double tmp = x[i][0];
                x[i][0] = x[j][0];
                x[j][0] = tmp;
                tmp = x[i][1];
                x[i][1] = x[j][1];
                x[j][1] = tmp;
            }
        }

        /**
         * Negating the sine table turns the rotation into exp(+i*theta) and is undone afterwards
         * so later forward calls are unaffected; no 1/size scaling is applied.
         */
        public void invFft(double x[][], int size) {
            if (this.size != size || this.cosTable == null) {
                this.size = size;
                createArrays();
            }

            for (int j = 0; j < size; j++) { // invert sin table to do inverse FFT
                this.sinTable[j] = -this.sinTable[j];
            }
            fft(x, size);
            for (int j = 0; j < size; j++) {
                this.sinTable[j] = -this.sinTable[j];
            }
        }

        // bit reversal expects size to be a power of 2
        private int bitrev(int j, int nb) {
            // Appends the low bit of j1 to k at each step; with nb 3, j 1 (001) gives 4 (100) and
            // j 6 (110) gives 3 (011).
            int j2;
            int j1 = j;
            int k = 0;
            for (int i = 0; i < nb; i++) {
                j2 = j1 / 2;
                k = 2 * k + j1 - 2 * j2;
                j1 = j2;
            }
            return k;
        }

        private int ilog2(int x) {
            // Starting at -1 makes the shift count floor(log2 x): 1024 gives 10 and 0 gives -1.
            int i = -1;
            while (x != 0) {
                x >>= 1;
                ++i;
            }
            return i;
        }
    }
}
