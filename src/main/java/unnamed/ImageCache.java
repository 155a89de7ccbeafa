/*
 * Caches decoded MIDP images by short id in an IntHashMap and keeps a running memory estimate at
 * two bytes per pixel. Images come from a whole byte array, from a slice of one, or from a
 * classpath resource read in 1 KB chunks. Every loader skips an id that is already cached, so the
 * first image stored under an id stays until unloadImage or clear. getImage is the lookup used by
 * drawing code and returns null for ids never loaded.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    private static IntHashMap images = new IntHashMap();
    /**
     * Sum of width * height * 2 over cached images; for example, a 16 by 16 image adds 512.
     */
    private static int totalBytes = 0;

    public static void loadImage(short id, int width, int height, byte[] data) {
        if (images.get(id) != null) {
            return;
        } else {
            Image image;
            if ((image = Image.createImage(data, 0, data.length)) != null) {
                images.put(id, image);
                // This estimate uses the caller's width and height, not the size of the decoded
                // image.
                totalBytes += width * height << 1;
            }
        }
    }

    public static void loadImage(short id, int width, int height, byte[] data, int offset, int length) {
        if (images.get(id) != null) {
            return;
        } else {
            Image image;
            if ((image = Image.createImage(data, offset, length)) != null) {
                images.put(id, image);
                totalBytes += width * height << 1;
            }
        }
    }

    public static void loadResourceImage(short id, int width, int height, String path) {
        if (images.get(id) != null) {
            return;
        } else {
            // Serves as the read buffer and, once the resource has yielded data, is replaced by
            // the full resource bytes.
            byte[] data = new byte[1024];
            InputStream input;
            if ((input = "".getClass().getResourceAsStream(path)) == null) {
                return;
            } else {
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                try {
                    int bytesRead;
                    // read returns -1 only at end of stream; zero-length reads are skipped rather
                    // than written.
                    while ((bytesRead = input.read(data, 0, 1024)) >= 0) {
                        if (bytesRead > 0) {
                            output.write(data, 0, bytesRead);
                        }
                    }

                    input.close();
                    // Nulling input tells the catch block that the stream is already closed.
                    input = null;
                    if (output.size() > 0) {
                        data = output.toByteArray();
                    }

                    output.close();
                } catch (Exception ex) {
                    // Any failure while reading closes whatever is still open and returns without
                    // caching anything.
                    try {
                        if (input != null) {
                            input.close();
                        }

                        output.close();
                        return;
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                        return;
                    }
                }

                Image image;
                if ((image = Image.createImage(data, 0, data.length)) != null) {
                    images.put(id, image);
                    // Unless both width and height are positive, the decoded image's own
                    // dimensions are used instead.
                    if (width > 0 && height > 0) {
                        totalBytes += width * height << 1;
                    } else {
                        totalBytes += image.getWidth() * image.getHeight() << 1;
                    }
                }
            }
        }
    }

    public static void unloadImage(short id) {
        Image image;
        if ((image = (Image) images.remove(id)) != null) {
            // Subtracts using the decoded image's dimensions; an unknown id changes nothing.
            totalBytes -= image.getHeight() * image.getWidth() << 1;
        }
    }

    public static Image getImage(short id) {
        return (Image) images.get(id);
    }

    public static void clear() {
        images.clear();
        totalBytes = 0;
    }
}
