import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import prinemex.jcbf.CbfImageReadParam;
import prinemex.jcbf.CbfMetadata;

/**
 * Decodes the CBF images in a folder and prints image and metadata
 * information, as in the class comment of {@code CbfImageReader}. Run after
 * the build with
 * {@code java -cp target/jcbf-1.2.0.jar examples/CbfInfo.java examples}.
 */
public class CbfInfo {
    /**
     * Prints the information of each CBF file in a folder.
     * 
     * @param args
     *            the folder to read; "." if none is given
     * @throws IOException
     *             if a file cannot be read or decoded
     */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".");

        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("cbf");
        assert readers.hasNext();

        ImageReader reader = readers.next();

        for (String file : folder.list()) {
            if (file.endsWith(".cbf")) {
                ImageInputStream stream = ImageIO.createImageInputStream(new File(
                        folder, file));
                reader.setInput(stream);

                System.out.format("Filename: %s\n", file);
                System.out.format("Image Type: %s\n", reader.getRawImageType(0));
                System.out.format("Image Width: %s\n", reader.getWidth(0));
                System.out.format("Image Height: %s\n", reader.getHeight(0));

                CbfImageReadParam param = (CbfImageReadParam) reader
                        .getDefaultReadParam();
                param.setMinimizeMemoryUse(true);
                BufferedImage image = reader.read(0, param);

                CbfMetadata metadata = (CbfMetadata) reader.getImageMetadata(0);

                System.out.format("Detector: %s\n", metadata.getHeaderDetector());
                System.out.format("Date: %s\n", metadata.getHeaderDate());
                System.out.println();

                image.flush();
                stream.close();
            }
        }

        reader.dispose();
    }
}
