package new_build.models.common.data;

/**
 * Wrapper class for the transfer of Pictures
 */
public class SepPic implements Sendable {
    private byte[] picture;

    /**
     * Constructor for the Wrapper class
     * @param picture pic-file
     */
    public SepPic(byte[] picture) {
        this.picture = picture;
    }

    public byte[] getFile() {
        return picture;
    }

    public void setFile(byte[] picture) {
        this.picture = picture;
    }

    @Override
    public Class getType() {
        return SepPic.class;
    }
}
