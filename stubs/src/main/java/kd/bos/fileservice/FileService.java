// Stand-in for the host platform (kd.bos): the file service, keeping each file under
// <data folder>/files/<service>/<path>.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import kd.bos.stub.Store;

public class FileService {

    private final String name;

    FileService(String name) {
        this.name = name;
    }

    /** Keeps the content under the path (the host's upload) and answers the path. */
    public String upload(String path, InputStream in) {
        try {
            Path file = file(path);
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(String path) {
        return Store.dataDir().resolve("files").resolve(name).resolve(path.replaceFirst("^[/\\\\]+", ""));
    }
}
