/*
 * Turns a PCM wav file into an AAC-LC stream of ADTS frames. convertToAac parses the RIFF chunks
 * into a sample format and raw bytes, derives the duration and widens 8-bit samples to 16-bit.
 * encode then feeds those bytes through a MediaCodec encoder and writes each encoded buffer behind
 * a header from writeAdtsHeader. No state is kept between calls: each call opens and closes its
 * own file handles and codec.
 */
package calvovio.app.gears3navigation;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Converts the wav written by the speech engine into an AAC-LC file of ADTS frames, which the
 * watch plays, with the platform's MediaCodec encoder.
 */
public class AudioConverter {

    public static class ConversionResult {
        /**
         * Length of the clip, taken from the wav: data bytes / byte rate.
         */
        public double durationSeconds;
    }

    private static final String MIME_AAC = "audio/mp4a-latm";
    private static final int BIT_RATE = 64000;
    /**
     * Each dequeue waits up to 10 ms for a buffer.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * The position in this array is the ADTS sampling frequency index, e.g. 16000 Hz is index 8.
     */
    private static final int[] ADTS_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * Reads the wav (RIFF header, "fmt " chunk with PCM channels, sample rate and bits, "data"
     * chunk), encodes its samples to AAC-LC and writes them as ADTS frames to aacPath. Throws
     * IOException when the wav can't be read or encoded; nothing is written then.
     */
    public static ConversionResult convertToAac(String wavPath, String aacPath) throws IOException {
        int channels = 0;
        int sampleRate = 0;
        int bitsPerSample = 0;
        int byteRate = 0;
        byte[] pcm = null;

        RandomAccessFile wav = new RandomAccessFile(wavPath, "r");
        try {
            byte[] header = new byte[12];
            wav.readFully(header);
            if (!new String(header, 0, 4, "US-ASCII").equals("RIFF") || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
                throw new IOException("not a wav file: " + wavPath);
            }
            byte[] chunkHeader = new byte[8];
            // The loop stops at the data chunk, so a fmt chunk placed after data is never read and
            // the check below then throws.
            while (pcm == null && wav.getFilePointer() + 8 <= wav.length()) {
                wav.readFully(chunkHeader);
                ByteBuffer chunk = ByteBuffer.wrap(chunkHeader).order(ByteOrder.LITTLE_ENDIAN);
                String id = new String(chunkHeader, 0, 4, "US-ASCII");
                // The size is unsigned in RIFF; the mask keeps sizes above 2 GB from turning
                // negative.
                long size = chunk.getInt(4) & 0xffffffffL;
                long remaining = wav.length() - wav.getFilePointer();
                if (id.equals("fmt ")) {
                    // The read is clamped to what the file still holds, so a truncated fmt chunk
                    // doesn't run past the end.
                    byte[] fmt = new byte[(int) Math.min(size, remaining)];
                    wav.readFully(fmt);
                    ByteBuffer format = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    int audioFormat = format.getShort(0) & 0xffff;
                    channels = format.getShort(2) & 0xffff;
                    sampleRate = format.getInt(4);
                    byteRate = format.getInt(8);
                    bitsPerSample = format.getShort(14) & 0xffff;
                    if (audioFormat != 1 || (bitsPerSample != 8 && bitsPerSample != 16)) {
                        throw new IOException("unsupported wav format " + audioFormat + "/" + bitsPerSample + " bits");
                    }
                    // RIFF pads odd-sized chunks with one byte, which must be skipped to land on
                    // the next chunk header.
                    if (size % 2 == 1) wav.skipBytes(1);
                } else if (id.equals("data")) {
                    // a streamed wav may leave the size open (0 or too large): the rest of the file
                    if (size == 0 || size > remaining) size = remaining;
                    pcm = new byte[(int) size];
                    wav.readFully(pcm);
                } else {
                    // Unknown chunks are skipped together with their pad byte.
                    wav.seek(wav.getFilePointer() + size + (size % 2));
                }
            }
        } finally {
            wav.close();
        }
        if (pcm == null || channels == 0 || sampleRate == 0) {
            throw new IOException("wav without fmt or data chunk: " + wavPath);
        }
        if (byteRate == 0) {
            // A header byte rate of 0 is rebuilt from the format, e.g. 16000 Hz × 1 channel × 16
            // bits / 8 = 32000 bytes per second.
            byteRate = sampleRate * channels * bitsPerSample / 8;
        }

        ConversionResult result = new ConversionResult();
        // Measured before any widening, e.g. 96000 data bytes at 32000 bytes per second give 3.0
        // s.
        result.durationSeconds = (double) pcm.length / byteRate;

        // the encoder takes 16 bit samples
        if (bitsPerSample == 8) {
            byte[] pcm16 = new byte[pcm.length * 2];
            for (int i = 0; i < pcm.length; i++) {
                // 8-bit wav is unsigned, centred on 128. Subtracting 128 and storing it as the
                // high byte of a little-endian 16-bit sample, with the low byte left 0, gives e.g.
                // 200 → 72 → 18432.
                pcm16[2 * i + 1] = (byte) ((pcm[i] & 0xff) - 128);
            }
            pcm = pcm16;
        }

        encode(pcm, sampleRate, channels, aacPath);
        Log.i("AudioConverter", wavPath + " -> " + aacPath + " " + result.durationSeconds + " s");
        return result;
    }

    private static void encode(byte[] pcm, int sampleRate, int channels, String aacPath) throws IOException {
        int rateIndex = -1;
        for (int i = 0; i < ADTS_SAMPLE_RATES.length; i++) {
            if (ADTS_SAMPLE_RATES[i] == sampleRate) rateIndex = i;
        }
        // The ADTS channel configuration has only 3 bits, so more than 7 channels can't be
        // written.
        if (rateIndex < 0 || channels > 7) {
            throw new IOException("not allowed in ADTS: " + sampleRate + " Hz, " + channels + " channels");
        }
        MediaFormat format = MediaFormat.createAudioFormat(MIME_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);

        MediaCodec codec = MediaCodec.createEncoderByType(MIME_AAC);
        File aacFile = new File(aacPath);
        OutputStream out = new FileOutputStream(aacFile);
        boolean done = false;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // One frame is one 16-bit sample per channel, because encode always receives 16-bit
            // data.
            int bytesPerFrame = 2 * channels;
            int offset = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            int idleAfterInput = 0;
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer input = codec.getInputBuffer(inIndex);
                        input.clear();
                        int length = Math.min(input.remaining(), pcm.length - offset);
                        // Only whole frames are queued, so a sample is never split between two
                        // input buffers.
                        length -= length % bytesPerFrame;
                        // The timestamp comes from the frames already queued, e.g. offset 4096 in
                        // mono gives 2048 frames, which at 16000 Hz is 128000 µs.
                        long presentationUs = (long) (offset / bytesPerFrame) * 1000000L / sampleRate;
                        if (length <= 0) {
                            // An empty buffer flagged end of stream tells the encoder to flush its
                            // remaining output.
                            codec.queueInputBuffer(inIndex, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            input.put(pcm, offset, length);
                            codec.queueInputBuffer(inIndex, 0, length, presentationUs, 0);
                            offset += length;
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    ByteBuffer output = codec.getOutputBuffer(outIndex);
                    // the codec config (AudioSpecificConfig) is carried by the ADTS headers
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        // 7 header bytes come first, then the encoded payload; the frame length
                        // written into the header includes them.
                        byte[] frame = new byte[info.size + 7];
                        writeAdtsHeader(frame, frame.length, rateIndex, channels);
                        output.position(info.offset);
                        output.get(frame, 7, info.size);
                        out.write(frame);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                } else if (inputDone && ++idleAfterInput > 300) {
                    throw new IOException("AAC encoder gave no end of stream");
                }
            }
            done = true;
        } catch (IllegalStateException e) {
            // MediaCodec reports failures as IllegalStateException; wrapping them keeps
            // IOException the only checked failure callers handle.
            throw new IOException("AAC encoding failed", e);
        } finally {
            out.close();
            // The stream is closed first, so a failed run leaves no partial AAC file behind.
            if (!done) aacFile.delete();
            try {
                // stop can throw when the codec never started; release must still run.
                codec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            codec.release();
        }
    }

    /**
     * 7 byte ADTS header without CRC: MPEG-4, AAC LC, sample rate index, channel configuration
     * and the frame length including the header.
     */
    private static void writeAdtsHeader(byte[] frame, int frameLength, int rateIndex, int channels) {
        // ADTS stores the object type minus one, so AAC LC (2) becomes 1.
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1;
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) ((profile << 6) | (rateIndex << 2) | (channels >> 2));
        // The 13-bit frame length is spread over bytes 3 to 5, e.g. 207 gives 0 in byte 3, 207 >>
        // 3 = 25 in byte 4 and (7 << 5) | 0x1F = 255 in byte 5.
        frame[3] = (byte) (((channels & 3) << 6) | (frameLength >> 11));
        frame[4] = (byte) ((frameLength & 0x7FF) >> 3);
        frame[5] = (byte) (((frameLength & 7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
    }
}
