package xyz.beltevio.donutscoreboard.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class AtomicFiles {
    private AtomicFiles() {}

    /**
     * Writes "name.tmp" beside the target and moves it over, so the target never holds a
     * half-written file. The plain move is the fallback where an atomic move is unsupported.
     */
    public static void write(Path target, byte[] data) throws IOException {
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(temporary, data);
        try { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (IOException atomicUnsupported) { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING); }
    }
}
