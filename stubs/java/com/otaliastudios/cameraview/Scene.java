// Stand-in for CameraView 1.x (com.otaliastudios.cameraview), which the registry does not serve
// (it has only 2.x); the camera is a device. This is what the camera sees: the image files named
// by the system property snapanimal.camera.images, else a plain frame.
package com.otaliastudios.cameraview;

import android.util.Log;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * The scene in front of the camera. The property holds image files separated by the path
 * separator (':' here); the camera faces them in turn. With no usable file it faces a plain field.
 */
class Scene {
    static final String IMAGES_PROPERTY = "snapanimal.camera.images";
    static final int PLAIN_COLOR = 0x6E8C5A;
    private static final String TAG = "CameraView";
    /** Magnification at zoom 1. */
    private static final float MAX_ZOOM = 4f;

    private final Map<String, BufferedImage> cache = new HashMap<>();

    /** The files named by the property, in order. */
    static List<File> files() {
        List<File> out = new ArrayList<>();
        String value = System.getProperty(IMAGES_PROPERTY, "");
        for (String name : value.split(File.pathSeparator)) {
            if (!name.trim().isEmpty()) {
                out.add(new File(name.trim()));
            }
        }
        return out;
    }

    /** The file seen at the given turn, or null for the plain field. */
    static File fileAt(int turn) {
        List<File> files = files();
        if (files.isEmpty()) {
            return null;
        }
        return files.get(Math.floorMod(turn, files.size()));
    }

    /** The image seen at the given turn, or null for the plain field. */
    BufferedImage imageAt(int turn) {
        File file = fileAt(turn);
        if (file == null) {
            return null;
        }
        String key = file.getAbsolutePath() + "@" + file.lastModified();
        if (!cache.containsKey(key)) {
            BufferedImage image = null;
            try {
                image = ImageIO.read(file);
            } catch (IOException e) {
                Log.w(TAG, "cannot read " + file, e);
            }
            if (image == null) {
                Log.w(TAG, "no image in " + file + ", the camera sees a plain field");
            }
            cache.put(key, image);
        }
        return cache.get(key);
    }

    /**
     * One frame of the given size: the image scaled to cover it, centred, magnified by the zoom
     * (0 to 1) and brightened or darkened by the exposure correction in EV.
     */
    static BufferedImage frame(BufferedImage image, int width, int height, float zoom, float exposure) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        if (image == null) {
            g.setColor(new Color(PLAIN_COLOR));
            g.fillRect(0, 0, width, height);
        } else {
            float scale = Math.max((float) width / image.getWidth(), (float) height / image.getHeight());
            scale *= 1f + (MAX_ZOOM - 1f) * zoom;
            float cw = width / scale;
            float ch = height / scale;
            float cx = (image.getWidth() - cw) / 2f;
            float cy = (image.getHeight() - ch) / 2f;
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, width, height,
                    Math.round(cx), Math.round(cy), Math.round(cx + cw), Math.round(cy + ch), null);
        }
        g.dispose();
        if (exposure != 0f) {
            out = new RescaleOp((float) Math.pow(2, exposure), 0f, null).filter(out, null);
        }
        return out;
    }

    static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.9f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }
}
