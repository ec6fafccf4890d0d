package new_build.models.common.data;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

/**
 * A file attached to a message, with its bytes.
 */
public class SepFile implements Sendable, Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private byte[] byteData;
    /**
     * False unless setImage is called; neither constructor sets it.
     */
    private boolean image;

    /**
     * Reads the file's bytes; they stay null when the file cannot be read.
     */
    public SepFile(File file, String name) {
        this.name = name;
        try {
            // On a read failure the name is kept but byteData stays null, so callers of
            // getByteData must handle null.
            byteData = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A file whose bytes are already at hand, e.g. read back from the database.
     */
    public SepFile(String name, byte[] byteData) {
        this.name = name;
        this.byteData = byteData;
    }

    public String getName() {
        return name;
    }

    public byte[] getByteData() {
        // The array itself is returned, not a copy.
        return byteData;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    @Override
    public Class getType() {
        return SepFile.class;
    }
}
