import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

// Maven puts no AAR on a class path: this copies the classes.jar entries of each AAR in
// args[1] (a class path) into the folder args[0].
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        for (String aar : args.length > 1 ? args[1].split(File.pathSeparator) : new String[0]) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes == null) continue;
                try (ZipInputStream in = new ZipInputStream(zip.getInputStream(classes))) {
                    for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                        if (entry.isDirectory()) continue;
                        Path out = Path.of(args[0], entry.getName());
                        Files.createDirectories(out.getParent());
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
