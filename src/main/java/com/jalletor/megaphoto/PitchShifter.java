package com.jalletor.megaphoto;

/**
 * Phase-vocoder pitch shifter. The FIFOs, phases and rover persist between chunks, so frames
 * overlap across call boundaries.
 */
public class PitchShifter extends AudioFilter {

    private static final String TAG = "PitchShifter";
    
    /**
     * Every buffer is sized for this frame length; any frame size passed in must not exceed it.
     */
    private static final int  MAX_FRAME_LENGTH = 8192;

    private final float pitchShift;
    private float inFIFO[];
    private float outFIFO[];
    private float fftWorksp[];
    private float lastPhase[];
    private float sumPhase[];
    private float outputAccum[];
    private float anaFreq[];
    private float anaMagn[];
    private float synFreq[];
    private float synMagn[];
    /**
     * Write index into inFIFO. Once started it stays within [inFifoLatency, fftFrameSize); 0 means
     * no chunk has been processed yet.
     */
    private long rover;
    
    public PitchShifter(float shift) {
        this.pitchShift = shift;
        inFIFO = new float[MAX_FRAME_LENGTH];
		outFIFO = new float[MAX_FRAME_LENGTH];
		fftWorksp = new float[2*MAX_FRAME_LENGTH];
		lastPhase = new float[MAX_FRAME_LENGTH/2+1];
		sumPhase = new float[MAX_FRAME_LENGTH/2+1];
		outputAccum = new float[2*MAX_FRAME_LENGTH];
		anaFreq = new float[MAX_FRAME_LENGTH];
		anaMagn = new float[MAX_FRAME_LENGTH];
		synFreq = new float[MAX_FRAME_LENGTH];
		synMagn = new float[MAX_FRAME_LENGTH];
		rover=0L;
		for (int i = 0; i < MAX_FRAME_LENGTH; i++) {
            inFIFO[i] = 0;
            outFIFO[i] = 0;
            anaFreq[i] = 0;
            anaMagn[i] = 0;
            synFreq[i] = 0;
            synMagn[i] = 0;
			if (i < 2 * MAX_FRAME_LENGTH) {
				fftWorksp[i] = 0;
				outputAccum[i] = 0;
			}
			if (i < MAX_FRAME_LENGTH/2+1) {
				lastPhase[i] = 0;
				sumPhase[i] = 0;
			}
		}
    }
    
    private void smbFft(float[] fftBuffer, long fftFrameSize, int sign) {
        /* 
           FFT routine. Sign = -1 is FFT, 1 is iFFT (inverse).
           Fills fftBuffer[0...2*fftFrameSize-1] with the Fourier transform of the
           time domain data in fftBuffer[0...2*fftFrameSize-1]. The FFT array takes
           and returns the cosine and sine parts in an interleaved manner, ie.
           fftBuffer[0] = cosPart[0], fftBuffer[1] = sinPart[0], asf. fftFrameSize
           must be a power of 2. It expects a complex input signal,
           ie. when working with 'common' audio signals our input signal has to be
           passed as {in[0],0.,in[1],0.,in[2],0.,...} asf. In that case, the transform
           of the frequencies of interest is in fftBuffer[0...fftFrameSize].
        */
    
        float wr, wi, arg, temp;
        float tr, ti, ur, ui;
        int i, j, le, le2;
        long bitm, k;
    
        // Bit-reversal permutation over complex pairs. The first and last pairs map to themselves
        // and are skipped.
        for (i = 2; i < 2 * fftFrameSize - 2; i += 2) {
            for (bitm = 2, j = 0; bitm < 2 * fftFrameSize; bitm <<= 1) {
                if ((i & (int) bitm) != 0) {
                    j++;
                }
                j <<= 1;
            }
            if (i < j) {
                temp = fftBuffer[i];
                fftBuffer[i] = fftBuffer[j];
                fftBuffer[j] = temp;
                temp = fftBuffer[i + 1];
                fftBuffer[i + 1] = fftBuffer[j + 1];
                fftBuffer[j + 1] = temp;
            }
        }
        // Number of butterfly stages, log2 of the frame size. The +.5 rounds away floating error:
        // 1024 gives 10.
        long max = (long) (Math.log(fftFrameSize) / Math.log(2) + .5);
        for (k = 0, le = 2; k < max; k++) {
            le <<= 1;
            le2 = le >> 1;
            ur = 1.0F;
            ui = 0.0F;
            // le2 counts floats, so le2>>1 is the butterfly span in complex elements.
            arg = (float) (Math.PI / (le2 >> 1));
            wr = (float) Math.cos(arg);
            wi = (float) (sign * Math.sin(arg));
            for (j = 0; j < le2; j += 2) {
                for (i = j; i < 2 * fftFrameSize; i += le) {
                    tr = fftBuffer[i + le2] * ur - fftBuffer[i + le2 + 1] * ui;
                    ti = fftBuffer[i + le2] * ui + fftBuffer[i + le2 + 1] * ur;
                    fftBuffer[i + le2] = fftBuffer[i] - tr;
                    fftBuffer[i + le2 + 1] = fftBuffer[i + 1] - ti;
                    fftBuffer[i] += tr;
                    fftBuffer[i + 1] += ti;
                }
                tr = ur * wr - ui * wi;
                ui = ur * wi + ui * wr;
                ur = tr;
            }
        }
    }

    private void smbPitchShift(float pitchShift, long numSampsToProcess,
            long fftFrameSize, long osamp, float sampleRate, float[] indata,
            float[] outdata) {
        /* 
           Purpose: doing pitch shifting while maintaining duration using the Short
           Time Fourier Transform.
           
           Parameters:
           float pitchShift - factor by which each input frequency is multiplied
           long numSampsToProcess - number of input (and output) samples to process
           long fftFrameSize - size of FFT frame (has to be power of 2)
           long osamp - STFT oversampling factor
           float sampleRate - Sample rate of the signal in Hz
           float indata - Input buffer containing audio data
           float outdata - Output buffer which must be equal in size to indata
        */
    
        double magn, phase, tmp, window, real, imag;
        double freqPerBin, expct;
        long i, k, qpd, index, inFifoLatency, stepSize, fftFrameSize2;
    
        /* 
           Set up some handy variables.
        */
        fftFrameSize2 = fftFrameSize / 2;
        stepSize = fftFrameSize / osamp;
        freqPerBin = sampleRate / (double) fftFrameSize;
        // Expected phase advance per bin per hop. With 1024 and osamp 4, stepSize is 256 and expct
        // is 2*pi*256/1024 = pi/2.
        expct = 2.0 * Math.PI * (double) stepSize / (double) fftFrameSize;
        // With the same numbers the latency is 768 samples, so the first 768 output samples of a
        // stream are zeros.
        inFifoLatency = fftFrameSize - stepSize;
        if (rover == 0L)
            rover = inFifoLatency;
        /* 
           main processing loop
        */
        for (i = 0; i < numSampsToProcess; i++) {
            /* 
               As long as we have not yet collected enough data just read in
            */
            inFIFO[(int) rover] = indata[(int) i];
            // Output lags input by inFifoLatency, reading outFIFO indices 0 to stepSize-1.
            outdata[(int) i] = outFIFO[(int) (rover - inFifoLatency)];
            rover++;
    
            /* 
               now we have enough data for processing
            */
            if (rover >= fftFrameSize) {
                rover = inFifoLatency;
    
                /* 
                   do windowing and re,im interleave
                */
                for (k = 0; k < fftFrameSize; k++) {
                    window = -.5 * Math.cos(2.0 * Math.PI * (double) k
                            / (double) fftFrameSize) + .5;
                    fftWorksp[(int) (2 * k)] = (float) (inFIFO[(int) k] * window);
                    fftWorksp[(int) (2 * k + 1)] = 0.0F;
                }
    
                /* 
                   ***************** ANALYSIS *******************
                   do transform
                */
                smbFft(fftWorksp, fftFrameSize, -1);
    
                /* 
                   this is the analysis step
                */
                for (k = 0; k <= fftFrameSize2; k++) {
                    /* 
                       de-interlace FFT buffer
                    */
                    real = fftWorksp[(int) (2 * k)];
                    imag = fftWorksp[(int) (2 * k + 1)];
    
                    /* 
                       compute magnitude and phase
                    */
                    magn = 2.0 * Math.sqrt(real * real + imag * imag);
                    phase = Math.atan2(imag, real);
    
                    /* 
                       compute phase difference
                    */
                    tmp = phase - lastPhase[(int) k];
                    lastPhase[(int) k] = (float) phase;
    
                    /* 
                       subtract expected phase difference
                    */
                    tmp -= (double) k * expct;
    
                    /* 
                       map delta phase into +/- Pi interval
                    */
                    if (tmp >= 0) {
                        qpd = (long) (tmp / Math.PI);
                        // Rounds qpd up to even, so subtracting qpd*pi brings the phase into plus
                        // or minus pi.
                        qpd += qpd & 1;
                        tmp -= Math.PI * qpd;
                    } else {
                        qpd = (long) (tmp / (-Math.PI));
                        qpd += qpd & 1;
                        tmp += Math.PI * qpd;
                    }
    
                    /* 
                       get deviation from bin frequency from the +/- Pi interval
                    */
                    tmp = osamp * tmp / (2.0 * Math.PI);
    
                    /* 
                       compute the k-th partials' true frequency
                    */
                    tmp = (double) k * freqPerBin + tmp * freqPerBin;
    
                    /* 
                       store magnitude and true frequency in analysis arrays
                    */
                    anaMagn[(int) k] = (float) magn;
                    anaFreq[(int) k] = (float) tmp;
                }
    
                /* 
                   ***************** PROCESSING *******************
                   this does the actual pitch shifting
                */
                for (k = 0; k < synMagn.length; k++) {
                    synMagn[(int) k] = 0.0F;
                    synFreq[(int) k] = 0.0F;
                }
                for (k = 0; k <= fftFrameSize2; k++) {
                    // Target bin is floor(k*shift). With a shift above 1, bins past Nyquist are
                    // dropped. With a shift below 1, several bins share one target: magnitudes add
                    // up and the last frequency written wins.
                    index = (long) (k * pitchShift);
                    if (index <= fftFrameSize2) {
                        synMagn[(int) index] += anaMagn[(int) k];
                        synFreq[(int) index] = (float) (anaFreq[(int) k] * pitchShift);
                    }
                }
    
                /* 
                   ***************** SYNTHESIS *******************
                   this is the synthesis step
                */
                for (k = 0; k <= fftFrameSize2; k++) {
                    /* 
                       get magnitude and true frequency from synthesis arrays
                    */
                    magn = synMagn[(int) k];
                    tmp = synFreq[(int) k];
    
                    /* 
                       subtract bin mid frequency
                    */
                    tmp -= (double) k * freqPerBin;
    
                    /* 
                       get bin deviation from freq deviation
                    */
                    tmp /= freqPerBin;
    
                    /* 
                       take oversampling factor into account
                    */
                    tmp = 2.0 * Math.PI * tmp / osamp;
    
                    /* 
                       add the overlap phase advance back in
                    */
                    tmp += (double) k * expct;
    
                    /* 
                       accumulate delta phase to get bin phase
                    */
                    sumPhase[(int) k] += (float) tmp;
                    phase = sumPhase[(int) k];
    
                    /* 
                       get real and imag part and re-interleave
                    */
                    fftWorksp[(int) (2 * k)] = (float) (magn * Math.cos(phase));
                    fftWorksp[(int) (2 * k + 1)] = (float) (magn * Math.sin(phase));
                }
    
                /* 
                   zero negative frequencies
                */
                for (k = fftFrameSize + 2; k < 2 * fftFrameSize; k++)
                    fftWorksp[(int) k] = 0.0F;
    
                /* 
                   do inverse transform
                */
                smbFft(fftWorksp, fftFrameSize, 1);
    
                /* 
                   do windowing and add to output accumulator
                */
                for (k = 0; k < fftFrameSize; k++) {
                    window = -.5 * Math.cos(2.0 * Math.PI * (double) k
                            / (double) fftFrameSize) + .5;
                    // Undoes the window overlap and FFT gain: 2*window/(fftFrameSize2*osamp).
                    outputAccum[(int) k] += (float) (2.0 * window
                            * fftWorksp[(int) (2 * k)] / (fftFrameSize2 * osamp));
                }
                for (k = 0; k < stepSize; k++)
                    outFIFO[(int) k] = outputAccum[(int) k];
    
                /* 
                   shift accumulator
                */
                System.arraycopy(outputAccum, (int) stepSize, outputAccum, 0, (int) fftFrameSize);
    
                /* 
                   move input FIFO
                */
                System.arraycopy(inFIFO, (int) stepSize, inFIFO, 0, (int) inFifoLatency);
            }
        }
    }

    @Override
	protected short[] processChunk(short[] in, int sampleRate) {
		// Reads in[0], so an empty chunk throws.
		String message = "process chunk "+in.length+" "+in[0];
		float fSampleRate = sampleRate;
		float din[] = new float[in.length];
		float dout[] = new float[in.length];
		for (int i = 0; i != in.length; i++)
			din[i] = in[i]/32768f;
		// Fixed 1024-sample frame with 4x overlap.
		smbPitchShift(pitchShift, in.length, 1024, 4, fSampleRate, din, dout);
		short sout[] = new short[in.length];
		for (int i = 0; i != sout.length; i++) {
			int val = ((int) (dout[i]*32767f));
			// Shifted and overlapped output can exceed full scale, so it is clamped to the short
			// range.
			if (val > 32767) val = 32767;
			if (val < -32768) val = -32768;
			sout[i] = (short) val;
		}
		return sout;
	}
}
