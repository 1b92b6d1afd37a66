import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Packs a readable data file into the little-endian binary the game reads in one 4096-byte read.
 * Usage: java src/tools/PackData.java in.txt out.bin
 * Tokens, separated by white space; '#' starts a comment:
 *   123      a 16-bit word
 *   b:123    one byte
 *   i:123    a 32-bit int
 *   "text"   a 16-bit length, then the text, one byte a character
 */
public class PackData {
    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.ISO_8859_1)) {
            int i = 0;
            while (i < line.length()) {
                char c = line.charAt(i);
                if (c == '#') {
                    break;
                } else if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '"') {
                    // Quoted text is taken before any '#' check, so '#' inside quotes is kept; a
                    // missing closing quote gives -1 and substring throws.
                    int end = line.indexOf('"', i + 1);
                    // Characters above 255 become '?'.
                    byte[] text = line.substring(i + 1, end).getBytes(StandardCharsets.ISO_8859_1);
                    word(out, text.length);
                    out.write(text);
                    i = end + 1;
                } else {
                    int end = i;
                    // A token ends at white space or '#', so "12#x" packs 12.
                    while (end < line.length() && !Character.isWhitespace(line.charAt(end)) && line.charAt(end) != '#') {
                        end++;
                    }
                    String tok = line.substring(i, end);
                    if (tok.startsWith("b:")) {
                        // Only the low 8 bits go out: b:300 gives 44, b:-1 gives 255.
                        out.write(Integer.parseInt(tok.substring(2)));
                    } else if (tok.startsWith("i:")) {
                        int v = Integer.parseInt(tok.substring(2));
                        // Low word first: i:70000 gives 70 11 01 00.
                        word(out, v);
                        word(out, v >> 16);
                    } else {
                        // Only the low 16 bits go out: 65536 gives 00 00, -1 gives FF FF.
                        word(out, Integer.parseInt(tok));
                    }
                    i = end;
                }
            }
        }
        // The packed file must fit one 4096-byte read.
        if (out.size() >= 4096) {
            throw new IllegalStateException(args[0] + ": " + out.size() + " bytes, the game reads at most 4096");
        }
        try (FileOutputStream f = new FileOutputStream(args[1])) {
            out.writeTo(f);
        }
        System.out.println(args[1] + ": " + out.size() + " bytes");
    }

    private static void word(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }
}
