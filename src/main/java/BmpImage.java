/*
 * Reads 8-bit palette bitmaps from a stream into a palette of RGB triplets and an array of one
 * index byte per pixel, writes that state back out as a complete BMP file, and merges a region of
 * another image into this one. load must run first, and the constructor does this, because
 * readPalette, toBytes and copyRegionFrom all use the palette, colour count and pixels it sets up.
 * Pixels are kept top row first with no row padding, while the file stores rows bottom first, each
 * padded to a multiple of four bytes, so load and toBytes both flip the row order and handle the
 * padding. load and readPalette log failures instead of throwing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class BmpImage
{
    public int width;
    public int height;
    // pixelak
    private byte[] pixels;
    // koloreak
    private int nColors;
    // Paleta
    private byte[] palette;

    public BmpImage(InputStream inputStream)
    {
        // Fitxategia mota bitmap baten bezala kargatzen du.
        load(inputStream);
    }

    /**
     * Overwrites the palette with raw bytes in stream order, with no BGR swap and no fourth byte
     * skipped, unlike load; it needs the palette array and colour count that load set up.
     */
    public final void readPalette(InputStream inputStream)
    {
        try
        {
            // Reads nColors * 3 bytes into the existing palette, however many reads that takes.
            new DataInputStream(inputStream).readFully(palette, 0, nColors * 3);
        }
        catch (Exception ex)
        {
            // A read error, including the stream ending early, is only logged, so part of the
            // palette may already be overwritten.
            BoxingCanvas.log("ImageExt::readPalette() failed");
        }
    }

    private static final int readLittleEndianInt(DataInputStream inputStream) throws Exception
    {
        // Java evaluates operands left to right, so the first byte read becomes the lowest byte.
        return inputStream.readUnsignedByte() | inputStream.readUnsignedByte() << 8 | inputStream.readUnsignedByte() << 16 | inputStream.readUnsignedByte() << 24;
    }

    private static final short readLittleEndianShort(DataInputStream inputStream) throws Exception
    {
        return (short)(inputStream.readUnsignedByte() | inputStream.readUnsignedByte() << 8);
    }

    // Fitxategia mota bitmap baten bezala kargatzen du.
    public final void load(InputStream inputStream)
    {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try
        {
            // The two signature bytes are read and discarded without being checked.
            dataInputStream.readByte();
            dataInputStream.readByte();
            // These fields are the file size, two reserved shorts, the pixel data offset and the
            // info header size, all skipped; pixel data is read right after the palette rather
            // than at the stored offset.
            readLittleEndianInt(dataInputStream);
            readLittleEndianShort(dataInputStream);
            readLittleEndianShort(dataInputStream);
            readLittleEndianInt(dataInputStream);
            readLittleEndianInt(dataInputStream);
            int nWidth = readLittleEndianInt(dataInputStream);
            int nHeight = readLittleEndianInt(dataInputStream);
            // Plane count, skipped.
            readLittleEndianShort(dataInputStream);
            short nBitCount = readLittleEndianShort(dataInputStream);
            // Compression, image size and the two resolution fields, all skipped.
            readLittleEndianInt(dataInputStream);
            readLittleEndianInt(dataInputStream);
            readLittleEndianInt(dataInputStream);
            readLittleEndianInt(dataInputStream);
            // The colour count is taken from this header field; 0 there means the full
            // 1 << nBitCount colours.
            int nColorUsed = readLittleEndianInt(dataInputStream);
            // Important-colour count, skipped; the palette entries follow directly.
            readLittleEndianInt(dataInputStream);
            // Only 8-bit images are read; otherwise width, height, palette and pixels stay at
            // their defaults.
            if (nBitCount == 8)
            {
                // 8 bitekoa kargatzen du
                nColors = nColorUsed == 0 ? 1 << nBitCount : nColorUsed;
                palette = new byte[nColors * 3];
                for (int i = 0; i < nColors; i++)
                {
                    // Each file entry is blue, green, red and then a reserved byte, so the first
                    // three bytes are stored in reverse and the fourth is skipped.
                    palette[i * 3 + 2] = (byte)dataInputStream.readUnsignedByte();
                    palette[i * 3 + 1] = (byte)dataInputStream.readUnsignedByte();
                    palette[i * 3 + 0] = (byte)dataInputStream.readUnsignedByte();
                    dataInputStream.skipBytes(1);
                }
                width = nWidth;
                height = nHeight;
                pixels = new byte[width * nHeight];
                // Padding that brings a row up to a multiple of four bytes, e.g. width 5 gives (4
                // - 1) & 3 = 3, and width 8 gives 4 & 3 = 0.
                int rest = (4 - (width & 3)) & 3;
                if (rest > 0)
                {
                    // Beharren bat du
                    for (int i = nHeight - 1; i >= 0; i--)
                    {
                        // File rows run bottom to top, so the first row read goes to the last row
                        // of the array.
                        dataInputStream.readFully(pixels, i * width, width);
                        dataInputStream.skipBytes(rest);
                    }
                }
                else
                {
                    // Beharrik ez
                    for (int i = nHeight - 1; i >= 0; i--)
                    {
                        dataInputStream.readFully(pixels, i * width, width);
                    }
                }
            }
            else
            {
                // Ez dugu beste motak kargatzen
                BoxingCanvas.log("loading a non 8 bit image is not supported");
            }
        }
        catch (Exception ex)
        {
            BoxingCanvas.log("ImageExt::loadImage() failed");
        }
    }

    private static final void writeLittleEndianInt(byte[] byteArray, int index, int value)
    {
        byteArray[index + 0] = (byte)(value & 0xff);
        byteArray[index + 1] = (byte)((value >> 8) & 0xff);
        byteArray[index + 2] = (byte)((value >> 16) & 0xff);
        byteArray[index + 3] = (byte)((value >> 24) & 0xff);
    }

    private static final void writeLittleEndianShort(byte[] byteArray, int index, short value)
    {
        byteArray[index + 0] = (byte)(value & 0xff);
        byteArray[index + 1] = (byte)((value >> 8) & 0xff);
    }

    public final byte[] toBytes()
    {
        // Same padding rule as load, so a file written here can be read back by load.
        int align = ((4 - (width & 3)) & 3);
        // Size is the 54-byte header, 4 bytes per palette entry and padded rows, e.g. width 5,
        // height 2, 256 colours gives 54 + 1024 + 16 = 1094.
        int dataLength = 54 + nColors * 4 + (width + align) * height;
        int imageDataOffset = 54 + nColors * 4;
        byte[] byteArray = new byte[dataLength];
        byteArray[0] = (byte)'B';
        byteArray[1] = (byte)'M';
        // The BMP header fields at their standard offsets: file size, two reserved shorts and the
        // offset of the pixel data.
        writeLittleEndianInt(byteArray, 2, dataLength);
        writeLittleEndianShort(byteArray, 6, (short)0);
        writeLittleEndianShort(byteArray, 8, (short)0);
        writeLittleEndianInt(byteArray, 10, imageDataOffset);
        // Info header size 40, then width, height, one plane and 8 bits per pixel.
        writeLittleEndianInt(byteArray, 14, 40);
        writeLittleEndianInt(byteArray, 18, width);
        writeLittleEndianInt(byteArray, 22, height);
        writeLittleEndianShort(byteArray, 26, (short)1);
        writeLittleEndianShort(byteArray, 28, (short)8);
        // No compression and a zero image size, then the two resolution fields.
        writeLittleEndianInt(byteArray, 30, 0);
        writeLittleEndianInt(byteArray, 34, 0);
        writeLittleEndianInt(byteArray, 38, 2835);
        writeLittleEndianInt(byteArray, 42, 2835);
        // The colour count is written as both the used and the important colour count.
        writeLittleEndianInt(byteArray, 46, nColors);
        writeLittleEndianInt(byteArray, 50, nColors);
        int destPos = 54;
        for (int i = 0; i < nColors; i++)
        {
            // Converts back to blue, green, red and a zero reserved byte, four bytes per entry.
            byteArray[destPos + 0] = palette[i * 3 + 2];
            byteArray[destPos + 1] = palette[i * 3 + 1];
            byteArray[destPos + 2] = palette[i * 3 + 0];
            byteArray[destPos + 3] = 0;
            destPos += 4;
        }
        // Rows are written bottom to top; the padding bytes after each row stay zero from the
        // array allocation.
        for (int i = height - 1; i >= 0; i--)
        {
            System.arraycopy(pixels, i * width, byteArray, destPos, width);
            destPos += width + align;
        }
        return byteArray;
    }

    /**
     * Merges the source palette into this one, then writes the source's top-left regionWidth by
     * regionHeight pixels at (x, y) here, translating each index through the merged palette.
     */
    public final void copyRegionFrom(BmpImage bmpImage, int x, int y, int regionWidth, int regionHeight)
    {
        int[] indexMapping = new int[bmpImage.nColors];
        // The new palette has room for every source colour in case none of them already exists
        // here.
        byte[] newPalette = new byte[(bmpImage.nColors + nColors) * 3];
        System.arraycopy(palette, 0, newPalette, 0, nColors * 3);
        palette = newPalette;
        for (int i = 0; i < bmpImage.nColors; i++)
        {
            byte red = bmpImage.palette[i * 3 + 0];
            byte green = bmpImage.palette[i * 3 + 1];
            byte blue = bmpImage.palette[i * 3 + 2];
            int colorIndex = 0;
            // Searches existing entries from the end; when nothing matches, the loop ends at -1
            // and the colour is appended.
            for (colorIndex = nColors - 1; colorIndex >= 0; colorIndex--)
            {
                if (red == palette[colorIndex * 3 + 0] && green == palette[colorIndex * 3 + 1]
                        && blue == palette[colorIndex * 3 + 2])
                {
                    break;
                }
            }
            if (colorIndex < 0)
            {
                colorIndex = nColors;
                palette[colorIndex * 3 + 0] = bmpImage.palette[i * 3 + 0];
                palette[colorIndex * 3 + 1] = bmpImage.palette[i * 3 + 1];
                palette[colorIndex * 3 + 2] = bmpImage.palette[i * 3 + 2];
                nColors++;
            }
            indexMapping[i] = colorIndex;
        }
        // The first entry whose bytes are 0xFF, 0x00, 0xFF marks pixels that are skipped, which
        // leaves the destination pixel unchanged.
        int magentaPaletteIndex = -1;
        for (int i = 0; i < nColors; i++)
        {
            if (palette[i * 3 + 0] == -1 && palette[i * 3 + 1] == 0 && palette[i * 3 + 2] == -1)
            {
                magentaPaletteIndex = i;
                break;
            }
        }
        // Pixels are only written when the merged palette has at most 256 colours, because each
        // pixel byte holds an index from 0 to 255.
        if (nColors <= 256)
        {
            // Clips the region to the destination edge, e.g. height 10, y 8 and regionHeight 5
            // gives 10 - 8 = 2 rows.
            regionHeight = (y + regionHeight < height ? regionHeight : height - y);
            regionWidth = (x + regionWidth < width ? regionWidth : width - x);
            for (int i = 0; i < regionHeight; i++)
            {
                int srcOffset = i * bmpImage.width;
                int dstOffset = (y + i) * width + x;
                for (int j = regionWidth - 1; j >= 0; j--)
                {
                    // The mask with 0xff turns the signed byte into an index from 0 to 255 in the
                    // source palette.
                    int colorIndex = indexMapping[bmpImage.pixels[srcOffset + j] & 0xff];
                    if (colorIndex != magentaPaletteIndex)
                    {
                        pixels[dstOffset + j] = (byte)colorIndex;
                    }
                }
            }
        }
    }

}
