// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg), which the registry does not serve.
// It runs the one command the app builds, frame extraction from a video, decoding the video with
// JCodec and writing the frames as JPEG files.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Runs ffmpeg command lines of the form {@code -i <video> -vf "fps=<rate>" <dir>/<name>%0Nd.jpg}:
 * the frame on screen at every 1/rate second of the video is written to the numbered file
 * (numbers from 1). Other options fail with return code 1.
 */
public class FFmpeg {
    private static final String TAG = "mobile-ffmpeg";
    private static final Pattern FPS = Pattern.compile("fps=(\\d+(?:\\.\\d+)?)(?:/(\\d+))?");
    private static final Pattern NUMBER = Pattern.compile("%(0\\d+)?d");
    private static final AtomicLong executions = new AtomicLong(3000);
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ffmpeg");
        t.setDaemon(true);
        return t;
    });

    /**
     * Runs the command on a background thread; the callback gets the return code on the main
     * looper. Returns the execution id passed to the callback.
     */
    public static long executeAsync(String command, ExecuteCallback callback) {
        final long id = executions.incrementAndGet();
        worker.execute(() -> {
            int rc = execute(command);
            new Handler(Looper.getMainLooper()).post(() -> callback.apply(id, rc));
        });
        return id;
    }

    private static int execute(String command) {
        String input = null;
        String filter = null;
        String output = null;
        List<String> args = split(command);
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            if (a.equals("-i") && i + 1 < args.size()) {
                input = args.get(++i);
            } else if (a.equals("-vf") && i + 1 < args.size()) {
                filter = args.get(++i);
            } else if (a.startsWith("-") || output != null) {
                // Real ffmpeg accepts many more options and more than one output; this stub gives
                // return code 1 for any argument other than -i, -vf and a single output pattern.
                Log.e(TAG, "Unsupported argument: " + a);
                return Config.RETURN_CODE_FAILURE;
            } else {
                output = a;
            }
        }
        Matcher fps = filter == null ? null : FPS.matcher(filter);
        // Real ffmpeg runs without a -vf filter and accepts other filters; here a missing or
        // non-fps filter, like a missing input or output, also gives return code 1.
        if (input == null || output == null || fps == null || !fps.matches()) {
            Log.e(TAG, "Expected -i <input> -vf fps=<rate> <output pattern>: " + command);
            return Config.RETURN_CODE_FAILURE;
        }
        double rate = Double.parseDouble(fps.group(1)) / (fps.group(2) == null ? 1 : Integer.parseInt(fps.group(2)));
        try {
            int written = extract(new File(input), rate, output);
            Log.i(TAG, written + " frames written to " + output);
            return Config.RETURN_CODE_SUCCESS;
        } catch (Exception e) {
            Log.e(TAG, "Frame extraction failed: " + command, e);
            return Config.RETURN_CODE_FAILURE;
        }
    }

    /** Splits a command line on spaces, keeping quoted parts together without their quotes. */
    private static List<String> split(String command) {
        List<String> out = new ArrayList<>();
        StringBuilder current = null;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                if (current == null) {
                    current = new StringBuilder();
                }
            } else if (Character.isWhitespace(c)) {
                if (current != null) {
                    out.add(current.toString());
                    current = null;
                }
            } else {
                if (current == null) {
                    current = new StringBuilder();
                }
                current.append(c);
            }
        }
        if (current != null) {
            out.add(current.toString());
        }
        return out;
    }

    /**
     * Output frame k shows the video at k/rate seconds: the last frame whose time is not later.
     * Frames are taken up to the end of the last frame.
     */
    private static int extract(File input, double rate, String pattern) throws Exception {
        Matcher number = NUMBER.matcher(pattern);
        if (!number.find()) {
            throw new IOException("no frame number in " + pattern);
        }
        File dir = new File(pattern).getParentFile();
        if (dir != null && !dir.isDirectory()) {
            throw new IOException("no directory " + dir);
        }
        int k = 0;
        try (FileChannelWrapper channel = NIOUtils.readableChannel(input)) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            Picture shown = null;
            BufferedImage shownImage = null;
            double end = 0;
            PictureWithMetadata frame;
            while ((frame = grab.getNativeFrameWithMetadata()) != null) {
                double time = frame.getTimestamp();
                while (shown != null && k / rate < time - 1e-6) {
                    if (shownImage == null) {
                        shownImage = toImage(shown);
                    }
                    write(shownImage, name(pattern, number, ++k));
                }
                shown = frame.getPicture().cloneCropped();
                shownImage = null;
                end = time + frame.getDuration();
            }
            while (shown != null && k / rate < end - 1e-6) {
                if (shownImage == null) {
                    shownImage = toImage(shown);
                }
                write(shownImage, name(pattern, number, ++k));
            }
        }
        return k;
    }

    private static String name(String pattern, Matcher number, int n) {
        String digits = number.group(1) == null ? "" : number.group(1);
        return pattern.substring(0, number.start()) + String.format("%" + digits + "d", n) + pattern.substring(number.end());
    }

    private static BufferedImage toImage(Picture picture) {
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        int w = rgb.getWidth();
        int h = rgb.getHeight();
        byte[] data = rgb.getPlaneData(0);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // JCodec keeps samples as signed bytes, value - 128
            pixels[i] = ((data[3 * i] + 128) << 16) | ((data[3 * i + 1] + 128) << 8) | (data[3 * i + 2] + 128);
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        return image;
    }

    private static void write(BufferedImage image, String file) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.9f);
        File out = new File(file);
        out.delete();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
    }
}
